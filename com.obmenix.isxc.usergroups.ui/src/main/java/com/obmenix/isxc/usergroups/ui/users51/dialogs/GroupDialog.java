/*
 * Edits one user group in a modal, resizable dialog with an info tab and, unless the group is a
 * RemoteGroup, a members tab. A listener is registered with the workbench's
 * IUserAndUserGroupsService in the constructor and removed in close; if the edited group is
 * reported removed, it warns on the UI thread and closes the dialog with CANCEL. On OK, hasChanged
 * compares the composites' name, members and roles with the Group, and only when they differ are
 * the values copied into it and sent through a new-group or save-group requester. setError,
 * removeError and enableOkButton keep OK disabled while any error is recorded.
 */
package com.obmenix.isxc.usergroups.ui.users51.dialogs;

import com.obmenix.isxc.usergroups.model.IUserAndUserGroupListener;
import com.obmenix.isxc.usergroups.model.IUserAndUserGroupsService;
import com.obmenix.isxc.usergroups.model.requesters.NewGroupRequester;
import com.obmenix.isxc.usergroups.model.requesters.SaveGroupRequester;
import com.obmenix.isxc.usergroups.ui.Messages;
import com.obmenix.isxc.usergroups.ui.users51.composites.groups.GroupInfoComposite;
import com.obmenix.isxc.usergroups.ui.users51.composites.groups.MembersComposite;
import com.obmenix.isxc.widgetutils.ObservableErrorList;
import com.obmenix.isxc.widgetutils.WidgetUtils;
import com.obmenix.varlib.model.security.Role;
import com.obmenix.varlib.model.usergroup.Group;
import com.netbotz.model.usergroup.RemoteGroup;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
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

public class GroupDialog extends TitleAreaDialog {
    
    private final IUserAndUserGroupsService userAndUserGroupsService;
    
    /**
     * Non-null from construction until close, which uses null to tell that the listener has
     * already been removed.
     */
    private UserGroupModelObserver userGroupModelObserver;
    
    GroupInfoComposite groupInfoComposite;
    
    /**
     * Stays null when the group is a RemoteGroup, because no members tab is built for it.
     */
    MembersComposite membersComposite;
    
    /**
     * The Group being edited; it is mutated in place on OK and set to null once a removal of it
     * has been handled.
     */
    private Group group;
    
    private final boolean isNew;
    
    private static final String ERROR_CONCURRENT_DELETE_TITLE = Messages.errorConcurrentModelChangeTitle;
    
    private static final String ERROR_CONCURRENT_DELETE_MESSAGE = Messages.errorConcurrentUserDeleteMessage;

    private final ObservableErrorList errorList = new ObservableErrorList();    
    
    @Override
    public boolean close() {
        // Removal happens at most once: clearing the observer makes later close calls, including
        // the one from the removal handler, skip it.
        if (userAndUserGroupsService != null && userGroupModelObserver != null) {
            userAndUserGroupsService
                    .removeUserAndUserGroupListener(userGroupModelObserver);

            userGroupModelObserver = null;
        }

        return super.close();
    }

    public GroupDialog(Shell parentShell, Group group, boolean isNew) {
        super(parentShell);
        // APPLICATION_MODAL blocks input to the application's other windows while the dialog is
        // open.
        setShellStyle(getShellStyle() | SWT.RESIZE | SWT.APPLICATION_MODAL);
        this.group = group;
        this.isNew = isNew;
        
        userAndUserGroupsService =
            PlatformUI.getWorkbench().getService(
                IUserAndUserGroupsService.class);
        
        // Add listener to watch for group deletion
        userGroupModelObserver = new UserGroupModelObserver();
        // The listener is live from construction, before the dialog is opened, and stays
        // registered until close.
        userAndUserGroupsService
                .addUserAndUserGroupListener(userGroupModelObserver);
    }
    
    
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(Messages.configGroupDialogTitle);
    }
    
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
        // A new group starts with OK disabled; setError, removeError and enableOkButton are what
        // change it afterwards.
        getButton(IDialogConstants.OK_ID).setEnabled(!isNew);
    }
    
    @Override
    protected Control createContents(Composite parent) {
        PlatformUI
            .getWorkbench()
                .getHelpSystem()
                    .setHelp(
                        parent,
                        "com.obmenix.isxc.usergroups.ui.GroupDialogContextId");
        setHelpAvailable(true);
        return super.createContents(parent);
    }
    
    
    @Override
    protected Control createDialogArea(Composite parent) {
        setMessage(Messages.configGroupDefaultMessage);
        setTitle(Messages.configGroupDialogTitle);
        Composite contents = new Composite(parent, SWT.NONE);
        contents.setLayout(new GridLayout(1,false));
        contents.setLayoutData(new GridData(SWT.FILL,SWT.FILL, true, true));

        TabFolder tabFolder = new TabFolder(contents, SWT.FILL);
        tabFolder.setLayoutData(new GridData(SWT.FILL,SWT.FILL, true, true));

        //add group info tab
        TabItem infoTab = new TabItem(tabFolder,256);
        infoTab.setText(Messages.configGroupInfoTabTitle);
        // The info composite gets the dialog itself, giving it access to the public error and
        // OK-button methods.
        this.groupInfoComposite = new GroupInfoComposite(tabFolder, SWT.FILL, group, this);
        infoTab.setControl(groupInfoComposite);
        
        // Only create members tab for non-remote groups.
        if (!(group instanceof RemoteGroup)) {
            //add members tab
            TabItem membersTab = new TabItem(tabFolder,SWT.NONE);
            membersTab.setText(Messages.configGroupMembersTabTitle);
            this.membersComposite = new MembersComposite(tabFolder, SWT.FILL,group);
            membersTab.setControl(membersComposite);
        }

        WidgetUtils.addTabHighlighting(parent);

        return contents;
    }

    @Override
    protected void okPressed() {
        // Nothing is written or sent when hasChanged is false, so pressing OK on an unchanged
        // group only closes the dialog.
        if (hasChanged()) {
            // Name and members are copied only for groups that are not RemoteGroup, since
            // membersComposite is null for those; roles are copied for every group.
            if (!(group instanceof RemoteGroup)) {
                group.setName(groupInfoComposite.getGroupName());
                group.setUsers(membersComposite.getMembers());
            }
            
            group.setRoles(groupInfoComposite.getRoles());
            
            // The requester is chosen by the isNew flag given to the constructor, not by any state
            // of the group.
            if (isNew) {
                NewGroupRequester newGroupReq = new NewGroupRequester(group);
                newGroupReq.run();
            } else {
                SaveGroupRequester saveGroupReq = new SaveGroupRequester(group);
                saveGroupReq.run();
            }
        }
        super.okPressed();
    }
    
    /**
     * Differences are accumulated with |= over name, member set and role set, so order does not
     * matter: users [a, b] against members [b, a] gives false, while [a, b] against [a, c] has
     * equal sizes but a is missing, giving true.
     */
    private boolean hasChanged() {
        boolean hasChanged = false;
        
        if (!(group instanceof RemoteGroup)) {
            hasChanged |= !groupInfoComposite.getGroupName().equals(group.getName());
            hasChanged |= group.getUsers().size()!=membersComposite.getMembers().size();
            for (String user : group.getUsers()) {
                hasChanged |= !membersComposite.getMembers().contains(user);
            }
        }
        
        // Roles are compared for every group, including a RemoteGroup, whose name and members are
        // skipped above.
        hasChanged |= group.getRoles().size()!=groupInfoComposite.getRoles().size();
        for (Role role : group.getRoles()) {
            hasChanged |= !groupInfoComposite.getRoles().contains(role);
        }
        
        return hasChanged;
    }
    
    /**
     * Return the group for this dialog
     */
    public Group getGroup() {
        return group;
    }
    
    /**
     * Sets an error on this dialog
     */
    public void setError(String id, String error) {
        errorList.addError(id, error);
        // The message shown is rebuilt from all recorded errors, and OK stays disabled while any
        // error remains under any id.
        setErrorMessage(errorList.getErrorMessage());
        getButton(IDialogConstants.OK_ID).setEnabled(
            errorList.getErrors().isEmpty());
    }

    /**
     * Removes an error from this dialog
     */
    public void removeError(String id) {
        errorList.remove(id);
        setErrorMessage(errorList.getErrorMessage());
        getButton(IDialogConstants.OK_ID).setEnabled(
            errorList.getErrors().isEmpty());
    }
    
    /**
     * Sets the ok button enabled state
     */
    public void enableOkButton(boolean enabled) {
        // A recorded error overrides a request to enable: enableOkButton(true) leaves OK disabled
        // until every error is removed.
        getButton(IDialogConstants.OK_ID).setEnabled(
            enabled && errorList.getErrors().isEmpty());
    }

    /**
     * Inner class for getting user/group listener events.
     */
    private class UserGroupModelObserver implements
            IUserAndUserGroupListener {

        public void userOrGroupAdded(Object userOrGroup) {
            // Not interested in this event.
        }

        public void userOrGroupRemoved(Object userOrGroup) {
            // Determine if group under test is the one deleted
            if (userOrGroup instanceof Group) {
                Group eventGroup = (Group)userOrGroup;
                // The field is read once into a local so the null check and the id comparison see
                // the same value, even if the UI thread clears the field meanwhile.
                Group editedGroup = group;
                if (editedGroup != null
                        && eventGroup.getGroupId().equals(editedGroup.getGroupId())) {
                    // Warn the user and close the dialog on the UI thread.
                    Display.getDefault().asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            // Skipped once the dialog is closed or an earlier removal was handled.
                            if (group == null || getShell() == null || getShell().isDisposed()) {
                                return;
                            }
                            // Cleared on the UI thread, so okPressed and hasChanged never see it
                            // cleared. getGroup returns null from here on.
                            group = null;
                            // The field is cleared before the MessageBox opens because other
                            // queued runnables can run while it is open; such a runnable then
                            // returns early.
                            MessageBox mb =
                                new MessageBox(GroupDialog.this.getShell(),
                                               SWT.OK | SWT.ICON_WARNING);
                            mb.setText(ERROR_CONCURRENT_DELETE_TITLE);
                            mb.setMessage(ERROR_CONCURRENT_DELETE_MESSAGE);
                            mb.open();
                            // CANCEL is set so that open returns it, before close also removes the
                            // listener.
                            GroupDialog.this.setReturnCode(IDialogConstants.CANCEL_ID);
                            GroupDialog.this.close();
                        }
                    });
                }
            }
        }

        public void userOrGroupUpdated(Object userOrGroup) {
            // Not interested in this event.
        }
    }
}
