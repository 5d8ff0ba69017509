/*
 * Shows the authentication servers held by the user-and-group service in a sorted one-column tree,
 * with Add, Edit and Delete buttons and a spinner that sets the LDAP connect and read timeout in
 * whole seconds. The constructor registers the composite as a service listener and unregisters it
 * on disposal. Every service callback re-reads the server list on the UI thread and expands the
 * tree again. Selecting an LdapAuthServerConfig enables Edit and Delete; double-click and Edit
 * open the modify wizard for that server, Add opens it empty, and both the Delete key and the
 * Delete button go through deleteRemoteServer. The global auth config is fetched once at
 * construction and is shared by the spinner, the Apply button and updateAuthConfig.
 */
package com.obmenix.isxc.usergroups.ui.users51.composites;

import com.obmenix.isxc.login.ServerConnectionData;
import com.obmenix.isxc.usergroups.model.IUserAndUserGroupListener;
import com.obmenix.isxc.usergroups.model.IUserAndUserGroupsService;
import com.obmenix.isxc.usergroups.ui.DirectResourceBundle;
import com.obmenix.isxc.usergroups.ui.Messages;
import com.obmenix.isxc.usergroups.ui.labelproviders.RemoteServerContentProvider;
import com.obmenix.isxc.usergroups.ui.labelproviders.UserGroupLabelProvider;
import com.obmenix.isxc.usergroups.ui.labelproviders.UserNameLabelProvider;
import com.obmenix.isxc.usergroups.ui.labelproviders.UsersAndGroupsWithServer;
import com.obmenix.isxc.usergroups.ui.wizards.ModifyRemoteUserWizard;
import com.obmenix.varlib.model.usergroup.Group;
import com.obmenix.varlib.model.usergroup.User;
import com.netbotz.model.usergroup.GlobalAuthConfig;
import com.netbotz.model.usergroup.IRemoteUser;
import com.netbotz.model.usergroup.LdapAuthListData;
import com.netbotz.model.usergroup.LdapAuthServerConfig;
import com.netbotz.model.usergroup.RemoteUser;

import java.text.Collator;
import java.util.List;
import java.util.Observable;

import org.eclipse.jface.dialogs.IPageChangingListener;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * The composite is both the panel and the service's listener, so its callbacks can arrive from
 * threads other than the UI thread; each one therefore only queues work through Display.asyncExec.
 */
@SuppressWarnings("restriction")
public final class AuthenticationServersComposite extends Composite implements IUserAndUserGroupListener
{
    /**
     * Its input is whatever getAuthServers returns, and it is replaced on every refresh rather
     * than updated in place.
     */
    private final TreeViewer remoteServersViewer;
    private final IUserAndUserGroupsService userAndUserGroupsService = PlatformUI.getWorkbench().getService(IUserAndUserGroupsService.class);
    /**
     * Read once in the constructor and possibly null; when null, the spinner keeps its 15 second
     * default and Apply stays disabled, and updateAuthConfig, which dereferences it, must not be
     * called.
     */
    private final GlobalAuthConfig authConfig;
    /**
     * Assigned only by addRemoteServerButtons, so that method must run before the user can select
     * anything, because the tree's selection listener enables this button and the Delete button.
     */
    private Button editRemoteAuthenticationButton;
    private Button deleteRemoteAuthenticationButton;
    /**
     * Holds seconds, while authConfig stores milliseconds, so every comparison and write
     * multiplies the spinner value by 1000.
     */
    private Spinner timeoutSpinner;
    private Button applyTimeoutButton;

    public AuthenticationServersComposite(Composite parent, int style)
    {
        super(parent, style);

        userAndUserGroupsService.addUserAndUserGroupListener(this);
        // Unregistered on disposal, also when the parent's disposal takes this composite along
        // without calling its dispose(), so the service stops calling into it once its widgets
        // are gone.
        addDisposeListener(new DisposeListener()
        {
            @Override
            public void widgetDisposed(final DisposeEvent e)
            {
                userAndUserGroupsService.removeUserAndUserGroupListener(AuthenticationServersComposite.this);
            }
        });

        authConfig = userAndUserGroupsService.getGlobalAuthConfig();

        {
            final GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);

            setLayoutData(data);
        }

        setLayout(new GridLayout(1, false));

        // Starts with the parent's current size; the grid layout data set above then governs later
        // resizing.
        setSize(parent.getSize());

        // remoteServersViewer
        {
            remoteServersViewer = new TreeViewer(this, SWT.BORDER);
            remoteServersViewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            remoteServersViewer.setContentProvider(new RemoteServerContentProvider());

            remoteServersViewer.getTree().setHeaderVisible(true);

            // Only pairs of LdapAuthListData are ordered, by lowercased name with the
            // default-locale Collator, so "alpha" and "Beta" compare as "alpha" against "beta" and
            // alpha sorts first. Any other pair returns 1, which reports the first element as
            // greater.
            remoteServersViewer.setComparator(new ViewerComparator()
            {
                @Override
                public int compare(final Viewer viewer, final Object first, final Object second)
                {
                    if (first instanceof LdapAuthListData && second instanceof LdapAuthListData)
                    {
                        return Collator.getInstance().compare(((LdapAuthListData) first).getName().toLowerCase(), ((LdapAuthListData) second).getName().toLowerCase());
                    }

                    return 1;
                }
            });
            // Columns must exist before setInput, since the label provider for the column renders
            // the rows.
            setupRemoteServerColumns(remoteServersViewer);

            // The input set here is also replaced by update and resetInput whenever the service
            // reports a change.
            remoteServersViewer.setInput(userAndUserGroupsService.getAuthServers());

            remoteServersViewer.addSelectionChangedListener(new ISelectionChangedListener()
            {
                @Override
                public void selectionChanged(final SelectionChangedEvent event)
                {
                    // Only the first selected element decides the state, and an empty selection
                    // yields null, which disables both buttons.
                    final Object selected = ((IStructuredSelection) event.getSelection()).getFirstElement();
                    if (selected instanceof LdapAuthServerConfig)
                    {
                        editRemoteAuthenticationButton.setEnabled(true);
                        deleteRemoteAuthenticationButton.setEnabled(true);
                    }
                    else
                    {
                        editRemoteAuthenticationButton.setEnabled(false);
                        deleteRemoteAuthenticationButton.setEnabled(false);
                    }
                }
            });
            remoteServersViewer.addDoubleClickListener(new IDoubleClickListener()
            {
                @Override
                public void doubleClick(final DoubleClickEvent event)
                {
                    // The selection is re-read from the viewer for the cast, after the event's own
                    // selection passed the type check.
                    if (event.getSelection() instanceof IStructuredSelection && ((IStructuredSelection) event.getSelection()).getFirstElement() instanceof LdapAuthServerConfig)
                    {
                        openRemoteUserWizard((LdapAuthServerConfig) ((IStructuredSelection) remoteServersViewer.getSelection()).getFirstElement());
                    }
                }
            });
            remoteServersViewer.getTree().addKeyListener(new KeyListener()
            {
                @Override
                public void keyReleased(final KeyEvent e)
                {
                    // Do nothing
                }

                @Override
                public void keyPressed(final KeyEvent e)
                {
                    // The Delete key deletes only without Alt or Ctrl held; Shift is still
                    // accepted.
                    if ((e.keyCode == SWT.DEL) && ((e.stateMask & SWT.ALT) == 0) && ((e.stateMask & SWT.CTRL) == 0))
                    {
                        deleteRemoteServer();
                    }
                }
            });
        }

        addRemoteServerButtons(this);

        // Expanded after the buttons are built and the input is set, so every level of the initial
        // tree is visible.
        remoteServersViewer.expandAll();

    }

    private void addRemoteServerButtons(final Composite parent)
    {
        // A two-column row: the timeout controls on the left and the action buttons pushed to the
        // right end.
        final Composite bottomComposite = new Composite(parent, SWT.NONE);
        bottomComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        final GridLayout bottomLayout = new GridLayout(2, false);
        bottomLayout.marginWidth = 0;
        bottomLayout.marginHeight = 0;
        bottomComposite.setLayout(bottomLayout);

        //Add ldap timeout buttons
        final Composite spinnerComposite = new Composite(bottomComposite, SWT.NONE);
        spinnerComposite.setLayoutData(new GridData(SWT.BEGINNING, SWT.END, true, false));
        final GridLayout spinnerLayout = new GridLayout(3, false);
        spinnerLayout.marginWidth = 0;
        spinnerLayout.marginHeight = 0;
        spinnerComposite.setLayout(spinnerLayout);

        final Label timeoutLabel = new Label(spinnerComposite, SWT.PUSH);
        timeoutLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
        // Adds a colon after the localized label text.
        timeoutLabel.setText(Messages.ldapTimeoutLabel + ':');

        timeoutSpinner = new Spinner(spinnerComposite, SWT.BORDER);
        timeoutSpinner.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, true));
        // min is 1 seconds, max 5 minutes
        timeoutSpinner.setValues(15, 1 , 300, 0, 1, 5);
        // Without a config the spinner keeps the 15 second default set just above.
        if (authConfig != null)
        {
            // Integer division drops a fractional second: a stored 30500 ms shows as 30.
            timeoutSpinner.setValues(authConfig.getConnectTimeout() / 1000, 1 ,300, 0, 1 ,5);
        }

        applyTimeoutButton = new Button(spinnerComposite, SWT.PUSH);
        applyTimeoutButton.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
        applyTimeoutButton.setText(Messages.ldapTimeoutApply);
        applyTimeoutButton.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                updateAuthConfig();
            }
        });
        // Apply is enabled only when a config exists and the spinner's value in milliseconds
        // differs from the stored connect timeout; with 30500 ms stored and 30 shown, 30000
        // differs, so Apply starts out enabled even before the user changes anything.
        applyTimeoutButton.setEnabled(authConfig != null && timeoutSpinner.getSelection()*1000 != authConfig.getConnectTimeout());

        timeoutSpinner.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Same check as at construction, repeated on each spinner change, so returning to
                // the stored value disables Apply again.
                applyTimeoutButton.setEnabled(authConfig != null && timeoutSpinner.getSelection()*1000 != authConfig.getConnectTimeout());
            }
        });

        final Composite buttonComposite = new Composite(bottomComposite, SWT.NONE);
        buttonComposite.setLayoutData(new GridData(GridData.END, SWT.END, true, false));
        final GridLayout buttonLayout = new GridLayout(3, false);
        buttonLayout.marginWidth = 0;
        buttonLayout.marginHeight = 0;
        buttonComposite.setLayout(buttonLayout);

        //ADD
        final Button addRemoteAuthenticationButton = new Button(buttonComposite, SWT.PUSH);
        addRemoteAuthenticationButton.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
        addRemoteAuthenticationButton.setText(Messages.addRemoteUsersButton);

        addRemoteAuthenticationButton.addSelectionListener(new SelectionListener()
        {
            @Override
            public void widgetDefaultSelected(final SelectionEvent e)
            {
                // Do nothing
            }

            @Override
            public void widgetSelected(final SelectionEvent e)
            {
                // Null selects the wizard's no-argument constructor, used for adding a new server.
                openRemoteUserWizard(null);
            }
        });

        //EDIT
        editRemoteAuthenticationButton = new Button(buttonComposite, SWT.PUSH);
        editRemoteAuthenticationButton.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
        editRemoteAuthenticationButton.setText(Messages.editRemoteServer);
        editRemoteAuthenticationButton.setEnabled(false);
        editRemoteAuthenticationButton.addSelectionListener(new SelectionListener(){
            @Override
            public void widgetDefaultSelected(final SelectionEvent e)
            {
                //do nothing
            }
            @Override
            public void widgetSelected(final SelectionEvent e)
            {
                // Checked here as well, because the button state and the current selection can
                // differ when no selection event has fired since the last refresh.
                if (((IStructuredSelection)remoteServersViewer.getSelection()).getFirstElement() instanceof LdapAuthServerConfig)
                {
                    openRemoteUserWizard((LdapAuthServerConfig) ((IStructuredSelection)remoteServersViewer.getSelection()).getFirstElement());
                }
            }
        });

        //DELETE
        deleteRemoteAuthenticationButton = new Button(buttonComposite, SWT.PUSH);
        deleteRemoteAuthenticationButton.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
        deleteRemoteAuthenticationButton.setText(Messages.delete);
        deleteRemoteAuthenticationButton.setEnabled(false);
        deleteRemoteAuthenticationButton.addSelectionListener(new SelectionListener(){
            @Override
            public void widgetDefaultSelected(final SelectionEvent e)
            {
                //do nothing
            }
            @Override
            public void widgetSelected(final SelectionEvent e)
            {
                deleteRemoteServer();
            }
        });

    }

    /**
     * Builds the wizard for an existing server, or an empty one when given null, and opens it in a
     * dialog.
     */
    private void openRemoteUserWizard(LdapAuthServerConfig ldapAuthserver)
    {
        ModifyRemoteUserWizard wizard = null;
        if (ldapAuthserver == null)
        {
            wizard = new ModifyRemoteUserWizard();
        }
        else
        {
            wizard = new ModifyRemoteUserWizard(ldapAuthserver);
        }
        WizardDialog dialog = new WizardDialog(getShell(), wizard);
        // create() must come before getPages, since the dialog asks the wizard to add its pages
        // while building its contents, and before that the page list can be empty.
        dialog.create();
        for(IWizardPage p: wizard.getPages())
        {
            // Wizard pages that implement IPageChangingListener are told when the user tries to
            // change pages, so they can react before leaving.
            if (p instanceof IPageChangingListener)
            {
                dialog.addPageChangingListener((IPageChangingListener) p);
            }
        }
        dialog.addPageChangedListener(wizard);

        // Opens the dialog; the tree is not refreshed here but through the service callbacks
        // below.
        dialog.open();
    }

    /**
     * Shared by the Delete key and the Delete button, so the type check on the first selected
     * element guards both; anything other than a server, such as a user or group row, is ignored.
     */
    private void deleteRemoteServer()
    {
        if ((((IStructuredSelection) remoteServersViewer.getSelection()).getFirstElement() instanceof LdapAuthServerConfig))
        {
            final LdapAuthServerConfig server = (LdapAuthServerConfig) ((IStructuredSelection) remoteServersViewer.getSelection()).getFirstElement();

            // Refuses to delete the server that the current session's remote user was
            // authenticated through, showing an information dialog instead; the server ids are
            // compared with ==.
            if (ServerConnectionData.getInstance().getUser() instanceof RemoteUser && ((IRemoteUser) ServerConnectionData.getInstance().getUser()).getAuthServerId() == server.getServerId())
            {
                    MessageDialog.openInformation(Display.getDefault().getActiveShell(), Messages.authenticationServerDeletionErrorTitle, Messages.authenticationServerDeletionErrorMessage);
            } else if (MessageDialog.openQuestion(Display.getDefault().getActiveShell(), Messages.deleteAuthenticationServers,
                NLS.bind(Messages.deleteAuthenticationServersQuestion, server.getLabel())))
            {

                // Runs only after the user confirms; the question names the server by its label.
                final boolean success = userAndUserGroupsService.deleteAuthServer(server);
                if (!success)
                {
                    // A false result from the service is reported to the user; the tree itself is
                    // left as it is.
                    MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.deleteAuthenticationServers, Messages.deleteAuthenticationServerError);
                }
            }
        }
    }

    private void setupRemoteServerColumns(final TreeViewer viewer)
    {

        // The three arrays are parallel and indexed together, so each must have one entry per
        // column; the loop is bounded by the provider array.
        final ColumnLabelProvider[] columnLabelProviders =
        { new RemoteServerLabelProvider() };

        final String[] titles =
        { Messages.authenticationServers };

        final int[] widths =
        { 250 };

        for (int i = 0; i < columnLabelProviders.length; i++)
        {
            final ColumnLabelProvider columnLabelProvider = columnLabelProviders[i];
            final String title = titles[i];

            final TreeViewerColumn tvc = new TreeViewerColumn(viewer, SWT.LEFT);
            tvc.setLabelProvider(columnLabelProvider);
            tvc.getColumn().setText(title);
            tvc.getColumn().setWidth(widths[i]);

        }
    }

    /**
     * Label provider for the authentication server tree.
     */
    public class RemoteServerLabelProvider extends ColumnLabelProvider
    {
        /**
         * Used only to borrow icons for users and groups that match list entries by id.
         */
        UserNameLabelProvider userLabelProvider = new UserNameLabelProvider();
        UserGroupLabelProvider groupLabelProvider = new UserGroupLabelProvider();

        @Override
        public String getText(final Object element)
        {
            // Element kinds are tested in this order, and any kind not listed gets null text.
            if (element instanceof User)
            {
                return ((User) element).getUsername();
            }
            else if (element instanceof Group)
            {
                return ((Group) element).getName();
            } else if (element instanceof LdapAuthServerConfig)
            {
                    // Server rows show their label followed by " - " and the host string.
                    return ((LdapAuthServerConfig)element).getLabel() + " - " + ((LdapAuthServerConfig)element).getHost().getHostString();
            }
            else if (element instanceof UsersAndGroupsWithServer)
            {
                // Category nodes use the string form of their type as a key into the resource
                // bundle.
                return DirectResourceBundle.getStringDirect(((UsersAndGroupsWithServer)element).getType().toString());
            }
            else if (element instanceof LdapAuthListData)
            {
                    return ((LdapAuthListData)element).getName();
            }

            return null;
        }

        @Override
        public Image getImage(final Object element)
        {
            // Server nodes and their category nodes both show the workbench's shared folder icon.
            if ((element instanceof LdapAuthServerConfig) || (element instanceof UsersAndGroupsWithServer))
        {
                return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER);
            }
            else if (element instanceof LdapAuthListData)
            {
                // A list entry gets the icon of the local user or group that has the same id,
                // found by scanning the service's full list on every call; when nothing matches,
                // the method falls through to null.
                Integer id = ((LdapAuthListData)element).getId();
                if (((LdapAuthListData) element).isGroup()) {
                    List<Group> groups= userAndUserGroupsService.getGroups();
                    for (Group group : groups)
                    {
                        // Group ids can be null and are checked first; the user scan below calls
                        // equals on the user id directly.
                        if (group.getGroupId()!=null&&group.getGroupId().equals(id))
                        {
                            return groupLabelProvider.getImage(group);
                        }
                    }
                } else
                {
                    List<User> users = userAndUserGroupsService.getUsers();
                    for (User user : users)
                    {
                        if (user.getUserId().equals(id))
                        {
                            return userLabelProvider.getImage(user);
                        }
                    }
                }

            }
            return null;
        }


    }

    @Override
    public void update(Observable o, Object arg)
    {

        // Deferred to the UI thread, because the service may notify from another thread and SWT
        // widgets may only be touched on the UI thread.
        Display.getDefault().asyncExec(new Runnable()
        {
            @Override
            public void run()
            {
                // After the viewer is disposed, JFace clears its content provider, so this check
                // skips the refresh once the widgets are gone.
                if (remoteServersViewer.getContentProvider() != null)
                {
                    remoteServersViewer.setInput(userAndUserGroupsService.getAuthServers());
                    remoteServersViewer.expandAll();
                }
            }
        });

    }

    @Override
    public void userOrGroupAdded(Object userOrGroup)
    {
        // Any user or group change triggers a rebuild of the whole tree, since list entries and
        // their icons depend on the current users and groups.
        resetInput();

    }

    @Override
    public void userOrGroupRemoved(Object userOrGroup)
    {
        resetInput();
    }

    @Override
    public void userOrGroupUpdated(Object userOrGroup)
    {
        resetInput();
    }

    /**
     * Same deferred reload as update: fetches the server list again, replaces the input and
     * expands all levels.
     */
    private void resetInput()
    {
        Display.getDefault().asyncExec(new Runnable()
        {
            @Override
            public void run()
            {
                if (remoteServersViewer.getContentProvider() != null)
                {
                    remoteServersViewer.setInput(userAndUserGroupsService.getAuthServers());
                    remoteServersViewer.expandAll();
                }
            }
        });
    }

    /**
     * Writes the spinner's seconds as milliseconds into both timeouts (45 becomes 45000) and
     * passes the config to the service; it requires authConfig to be non-null.
     */
    public void updateAuthConfig() {
        authConfig.setConnectTimeout(timeoutSpinner.getSelection() * 1000);
        authConfig.setReadTimeout(timeoutSpinner.getSelection() * 1000);
        userAndUserGroupsService.setGlobalAuthConfig(authConfig);
        // The stored value now equals the spinner's value, so this always disables Apply until the
        // spinner moves again.
        applyTimeoutButton.setEnabled(timeoutSpinner.getSelection()*1000 != authConfig.getConnectTimeout());
    }

}
