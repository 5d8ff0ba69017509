package com.obmenix.isxc.usergroups.ui.users51.dialogs;

import com.obmenix.isxc.usergroups.model.IUserAndUserGroupListener;
import com.obmenix.isxc.usergroups.model.IUserAndUserGroupsService;
import com.obmenix.isxc.usergroups.model.requesters.NewUserRequester;
import com.obmenix.isxc.usergroups.model.requesters.SaveUserRequester;
import com.obmenix.isxc.usergroups.ui.Messages;
import com.obmenix.isxc.usergroups.ui.users51.composites.users.MembershipsComposite;
import com.obmenix.isxc.usergroups.ui.users51.composites.users.UserInfoComposite;
import com.obmenix.isxc.widgetutils.ObservableErrorList;
import com.obmenix.isxc.widgetutils.WidgetUtils;
import com.obmenix.varlib.model.security.Role;
import com.obmenix.varlib.model.usergroup.Group;
import com.obmenix.varlib.model.usergroup.IUser;
import com.obmenix.varlib.model.usergroup.User;
import com.netbotz.model.usergroup.RemoteUser;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.PlatformUI;

/**
 * This class implements a dialog that will edit/create a user.
 */
public class UserDialog extends TitleAreaDialog {
    /** Title of Error message when there's a concurrent modification */
    private static final String ERROR_CONCURRENT_DELETE_TITLE = Messages.errorConcurrentModelChangeTitle;
    /** Message of Error message when there's a concurrent modification */
    private static final String ERROR_CONCURRENT_DELETE_MESSAGE = Messages.errorConcurrentUserDeleteMessage;

    /**
     * Registered with the workbench's user and group service in the constructor and only
     * unregistered in close(), which also sets the observer field to null.
     */
    private final IUserAndUserGroupsService userAndUserGroupsService;
    private UserGroupModelObserver userGroupModelObserver;
    private UserInfoComposite userInfoComposite;
    private MembershipsComposite membershipsComposite;
    private User user;
    private final boolean isNew;
    private final Group parentGroup;
    private final ObservableErrorList errorList = new ObservableErrorList();

    @Override
    public boolean close() {
        // Unregistering here stops the service from calling back into a closed dialog. Nulling the
        // field makes a repeated close() skip the removal.
        if (userAndUserGroupsService != null && userGroupModelObserver != null) {
            userAndUserGroupsService.removeUserAndUserGroupListener(userGroupModelObserver);
            userGroupModelObserver = null;
        }
        return super.close();
    }

    public UserDialog(final Shell parentShell, final User user, final boolean isNew, final Group parentGroup) {
        super(parentShell);
        setShellStyle(getShellStyle() | SWT.RESIZE | SWT.APPLICATION_MODAL);

        this.user = user;
        this.isNew = isNew;
        this.parentGroup = parentGroup;
        userAndUserGroupsService = PlatformUI.getWorkbench().getService(
                IUserAndUserGroupsService.class);
        // Registration happens at construction, not when the dialog opens, so close() is the only
        // place that undoes it.
        userGroupModelObserver = new UserGroupModelObserver();
        userAndUserGroupsService.addUserAndUserGroupListener(userGroupModelObserver);
    }

    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(Messages.configUserDialogTitle);
    }

    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        super.createButtonsForButtonBar(parent);
        // JFace builds the dialog area before the button bar, so userInfoComposite already exists
        // when this runs.
        if (isNew) {
            // all new users, local or remote, must have a username, password, and one role
            getButton(IDialogConstants.OK_ID).setEnabled(false);
        } else {
            //enable the OK button only if there is
            //at least one pass set and there is at least one role selected in the RolesTab
            if (!userInfoComposite.hasAllRequiredData()) {
                // This branch only ever disables OK. Re-enabling is left to setError, removeError
                // and enableOkButton.
                getButton(IDialogConstants.OK_ID).setEnabled(false);
            }
            if (!(user instanceof RemoteUser)) {
                //verify user's password under EDIT mode
                userInfoComposite.verifyPasswordText();
            }
        }
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.obmenix.isxc.usergroups.ui.UserDialogContextId");
        setHelpAvailable(true);
        setMessage(Messages.configUserDefaultMessage);
        setTitle(Messages.configUserDialogTitle);

        Composite contents = new Composite(parent, SWT.NONE);
        contents.setLayout(new GridLayout(1, false));
        contents.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        TabFolder tabFolder = new TabFolder(contents, SWT.FILL);
        tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        TabItem infoTab = new TabItem(tabFolder, 256);
        infoTab.setText(Messages.configUserInfoTabTitle);
        // The composite receives this dialog, which offers setError, removeError and
        // enableOkButton for driving the OK button.
        userInfoComposite = new UserInfoComposite(tabFolder, SWT.FILL, user, this, isNew);
        infoTab.setControl(userInfoComposite);

        // don't allow users to edit remote user group memberships
        if (!(user instanceof RemoteUser)) {
            TabItem membershipsTab = new TabItem(tabFolder, SWT.NONE);
            membershipsTab.setText(Messages.configUserMembershipsTabTitle);
            // Remote users never get this composite, so membershipsComposite stays null for them.
            // Every use of it sits behind the same RemoteUser check.
            membershipsComposite = new MembershipsComposite(tabFolder, SWT.FILL, user, parentGroup);
            membershipsTab.setControl(membershipsComposite);
        }

        WidgetUtils.addTabHighlighting(parent);

        return contents;
    }

    @Override
    protected void okPressed() {
        // When nothing differs, no request is sent, but the dialog still closes with OK.
        if (hasChanged()) {
            // The edited values are written into the same User object passed to the constructor,
            // so the caller's object changes before either requester runs.
            if (!(user instanceof RemoteUser)) {
                // the data validation is done.
                user.setUsername(userInfoComposite.getUsername());
                user.setFullName(userInfoComposite.getFullname());
                user.setPassword(userInfoComposite.getPassword());
                user.setEmailAddress(userInfoComposite.getEmail());
                user.setDescription(userInfoComposite.getDescription());
                user.setEnabled(userInfoComposite.getEnabledUserButton());
                user.setGroups(membershipsComposite.getGroupMemberships());
                // we'll always save the country code and the phone number even if the user enters text in the
                // disabled number field.
                user.setPhoneCountryCode(userInfoComposite.getPhoneNumberCountryCode());
                user.setPhoneNumber(userInfoComposite.getPhoneNumber());
            } else {
                // remote user, only e-mail, description and phone number can be updated.
                user.setEmailAddress(userInfoComposite.getEmail());
                user.setDescription(userInfoComposite.getDescription());
                user.setPhoneCountryCode(userInfoComposite.getPhoneNumberCountryCode());
                user.setPhoneNumber(userInfoComposite.getPhoneNumber());
            }
            // Roles are applied for both local and remote users, matching the role comparison at
            // the end of hasChanged().
            user.setRoles(userInfoComposite.getRoles());
            // A new user goes through NewUserRequester and an existing one through
            // SaveUserRequester. Both run before super.okPressed() closes the dialog.
            if (isNew) {
                final NewUserRequester newUserReq = new NewUserRequester(user);
                newUserReq.run();
            } else {
                final SaveUserRequester saveUserReq = new SaveUserRequester(user);
                saveUserReq.run();
            }
        }
        super.okPressed();
    }

    /**
     * Calls equals on the composite's values, so their getters are expected to return non-null
     * strings; only the password may be absent. The local branch reads membershipsComposite,
     * which exists only for non-remote users.
     */
    public boolean hasChanged() {
        boolean hasChanged = false;
        if (!(user instanceof RemoteUser)) {
            hasChanged |= !userInfoComposite.getUsername().equals(user.getUsername());
            hasChanged |= !userInfoComposite.getFullname().equals(user.getFullName());
            hasChanged |= userInfoComposite.getPassword() == null ? user.getPassword() != null
                    : !userInfoComposite.getPassword().equals(user.getPassword());
            hasChanged |= !userInfoComposite.getEmail().equals(user.getEmailAddress());
            hasChanged |= !userInfoComposite.getDescription().equals(user.getDescription());
            hasChanged |= !userInfoComposite.getPhoneNumber().equals(user.getPhoneNumber());
            hasChanged |= !userInfoComposite.getPhoneNumberCountryCode().equals(user.getPhoneCountryCode());
            hasChanged |= user.isEnabled() != userInfoComposite.getEnabledUserButton();
            hasChanged |= user.getGroups().size() != membershipsComposite.getGroupMemberships().size();
            // every current group must still be among the selected memberships
            final List<String> names = new ArrayList<String>();
            for (final Group group : membershipsComposite.getGroupMemberships()) {
                names.add(group.getName());
            }
            for (final Group group : user.getGroups()) {
                hasChanged |= !names.contains(group.getName());
            }
        } else {
            // remote user, only e-mail, description and phone number can be updated
            hasChanged |= !userInfoComposite.getEmail().equals(user.getEmailAddress());
            hasChanged |= !userInfoComposite.getDescription().equals(user.getDescription());
            hasChanged |= !userInfoComposite.getPhoneNumber().equals(user.getPhoneNumber());
            hasChanged |= !userInfoComposite.getPhoneNumberCountryCode().equals(user.getPhoneCountryCode());
        }

        // roles may change.
        hasChanged |= user.getRoles().size() != userInfoComposite.getRoles().size();
        for (final Role role : user.getRoles()) {
            hasChanged |= !userInfoComposite.getRoles().contains(role);
        }
        return hasChanged;
    }

    public IUser getUser() {
        return user;
    }

    /**
     * Sets an error message and disables the OK button.
     *
     * @param id
     *            ID of the widget that generated the error.
     * @param error
     *            The error message to be shown.
     */
    public void setError(final String id, final String error) {
        // Errors are keyed by widget id, so OK comes back only after every widget that reported an
        // error has called removeError.
        errorList.addError(id, error);
        setErrorMessage(errorList.getErrorMessage());
        getButton(IDialogConstants.OK_ID).setEnabled(errorList.getErrors().isEmpty());
    }

    /**
     * Removes an error message and enables the OK button when the error list is empty.
     *
     * @param id
     *            ID of the widget that triggered the error message.
     */
    public void removeError(final String id) {
        errorList.remove(id);
        setErrorMessage(errorList.getErrorMessage());
        getButton(IDialogConstants.OK_ID).setEnabled(errorList.getErrors().isEmpty());
    }

    /**
     * Enables or disables the OK button based on the enabled parameter, but it won't enable it if there is any error.
     *
     * @param enabled
     *            true if the OK button must be enabled, false otherwise
     */
    public void enableOkButton(final boolean enabled) {
        // An open error always wins, so a true argument cannot enable OK while errorList holds
        // entries.
        getButton(IDialogConstants.OK_ID).setEnabled(enabled && errorList.getErrors().isEmpty());
    }

    /** This class is used to handle deletions of the edited user (possibly due to concurrent model changes). */
    private class UserGroupModelObserver implements IUserAndUserGroupListener {

        @Override
        public void userOrGroupAdded(final Object userOrGroup) {
            //do nothing on add
        }

        @Override
        public void userOrGroupRemoved(final Object userOrGroup) {
            // Only User removals matter here. Group removals and other objects are ignored, and
            // users are matched by id.
            if (userOrGroup instanceof User) {
                final IUser eventUser = (IUser) userOrGroup;
                final User editedUser = user;
                if (editedUser != null && eventUser.getUserId().equals(editedUser.getUserId())) {
                    // The field is cleared, the warning shown and the dialog closed on the UI
                    // thread through asyncExec, so okPressed and hasChanged never see it cleared.
                    Display.getDefault().asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            // Skipped once the dialog is closed or an earlier removal was handled.
                            if (user == null || getShell() == null || getShell().isDisposed()) {
                                return;
                            }
                            user = null; // clear the deleted user
                            final MessageBox mb = new MessageBox(getShell(), SWT.ICON_WARNING | SWT.OK);
                            mb.setText(ERROR_CONCURRENT_DELETE_TITLE);
                            mb.setMessage(ERROR_CONCURRENT_DELETE_MESSAGE);
                            mb.open();
                            // CANCEL tells whoever opened the dialog that the edit did not
                            // complete.
                            setReturnCode(Window.CANCEL);
                            // close() also unregisters this observer, so no later removal event
                            // reaches the dialog.
                            close();
                        }
                    });
                }
            }
        }

        @Override
        public void userOrGroupUpdated(final Object userOrGroup) {
            //do nothing on update
        }
    }
}
