package com.obmenix.isxc.usergroups.ui.contributions;

import com.obmenix.isxc.eventsystem.ServerEventHandler;
import com.obmenix.isxc.login.ServerConnectionData;
import com.obmenix.isxc.permissions.model.IVerifyPermissions;
import com.obmenix.isxc.usergroups.model.IUserAndUserGroupsService;
import com.obmenix.isxc.usergroups.ui.Messages;
import com.obmenix.isxc.util.FipsUtils;
import com.obmenix.isxc.widgetutils.propertytesters.IsAdministratorPropertyTester;
import com.obmenix.isxc.widgetutils.statusbar.StatusBarAction;
import com.ibm.icu.text.DateFormat;
import com.netbotz.model.usergroup.LoginListData;

import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/** Status bar contribution that shows the user logged into the server. */
public class LoggedInUserAction extends StatusBarAction implements IVerifyPermissions {
    private static final String EMPTY = "";
	/**
	 * Read once when the action is built, so the lock icon and tooltip keep reflecting the
	 * connection as it was at that moment.
	 */
	private final boolean ssl = ServerConnectionData.getInstance().getIsUsingSSL();
	/**
	 * imageDescriptorFromPlugin returns null if the plugin id or path does not resolve, and the
	 * SSL entry then has no icon.
	 */
	private final ImageDescriptor sslDesc = AbstractUIPlugin.imageDescriptorFromPlugin("com.obmenix.isxc.usergroups.ui", "resources/images/lock16.png");
	
	/** Constructs a new logged in user action, assigning it the relevant text and tooltip. */
	public LoggedInUserAction() {
		StringBuilder statusText = new StringBuilder();
		//append "User u's" to the message
        statusText.append(MessageFormat.format(Messages.userLoggedInLabel, ServerConnectionData.getInstance().getUser().getUsername())); 
        // Produces "<user part> | <server part>" in the status bar.
        statusText.append(" | ");
        //append "connected to server: s" to the message
        statusText.append(MessageFormat.format(Messages.connectedServerLabel, ServerConnectionData.getInstance().getServer()));
        
        StringBuilder toolTipText = new StringBuilder();
        if (ssl) {
        	setImageDescriptor(sslDesc);
        	toolTipText.append(Messages.loggedInSSL);
        }
        else {
        	toolTipText.append(Messages.loggedInUser);
        }
        
        // The FIPS suffix follows either tooltip text, for example loggedInSSL + " (" +
        // fipsEnabled + ")".
        if (FipsUtils.isFipsMode()) {
            toolTipText.append(" (").append(Messages.fipsEnabled).append(")");
        }
        
        setToolTipText(toolTipText.toString());
        
        setText(statusText.toString());
        
        //if not admin, disable the button
        if(!IsAdministratorPropertyTester.isAdmin()) {
        	// Must come after the tooltip is set above, because the empty tooltip overrides it for
        	// non-administrators.
        	setEnabled(false);
        	setToolTipText(EMPTY);
        }
	}
	
	
	/**
	 * Reached only while the action is enabled, which the constructor allows only for
	 * administrators.
	 */
	public void run() {
		Dialog dialog = new LoggedInUsersDialog(Display.getDefault().getActiveShell());
		dialog.open();
	}
	
	/** Dialog listing the sessions currently logged into the server. */
	public class LoggedInUsersDialog extends Dialog {
        private TableViewer viewer;
        private Button terminateButton;
        private IUserAndUserGroupsService service;

        /**
		 * Constructs a dialog specifying the parent shell.
		 * @param parentShell the parent shell.
		 */
		protected LoggedInUsersDialog(Shell parentShell) {
			super(parentShell);
		}
		
		/** 
		 * Creates the table of logged in sessions.
		 * @param parent the parent composite of the dialog area.
		 */
		@Override
		protected Control createDialogArea(Composite parent) {
			getShell().setText(Messages.loggedInUser);

            Composite composite = (Composite) super.createDialogArea(parent);
            composite.setLayout(new GridLayout(1, false));
            
            Table t = new Table(composite, SWT.BORDER | SWT.FULL_SELECTION);
            t.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

			viewer = new TableViewer(t);
            viewer.getTable().setLinesVisible(true);
            viewer.getTable().setHeaderVisible(true);
            viewer.setContentProvider(new UserLoginContentProvider());
            // Without this, the getToolTipText results of the column label providers are never
            // shown.
            ColumnViewerToolTipSupport.enableFor(viewer);
            
            // Columns are created before setInput so that rows are rendered through their label
            // providers.
            setupColumns(viewer);
            
            // Kept in a field because terminateSelectedSession uses the same service later.
            service = PlatformUI.getWorkbench().getService(IUserAndUserGroupsService.class);
            
            viewer.setInput(service.getLoggedInUsers());
			
            final Color grayColor = Display.getDefault().getSystemColor(SWT.COLOR_GRAY);
			// Grays the row of this client's own desktop session on every erase, matching the
			// disabled terminate button for that row. A reload reuses the rows for other sessions,
			// so a gray row that now holds another session is reset.
			t.addListener(SWT.EraseItem, new Listener() {
				public void handleEvent(Event event) {
					TableItem item = (TableItem)event.item;
					Object itemData = item.getData();
					if (itemData instanceof LoginListData) {
						LoginListData session = (LoginListData) itemData;
						if (isCurrentDesktopSession(session)) {
							item.setForeground(grayColor);
						} else if (grayColor.equals(item.getForeground())) {
							item.setForeground(null);
						}
					}
				}
			});

            viewer.addSelectionChangedListener(new ISelectionChangedListener() {
                @Override
                public void selectionChanged(SelectionChangedEvent event) {
                    updateTerminateButtonState();
                }
            });

			return composite;
		}

        @Override
        protected void createButtonsForButtonBar(Composite parent) {
            // CLIENT_ID keeps the button from closing the dialog, since Dialog.buttonPressed acts
            // only on OK and Cancel ids. A click just runs the listener below.
            terminateButton = createButton(parent, IDialogConstants.CLIENT_ID, Messages.terminateSession, false);
            // Disabled until a row is selected, because the dialog opens with no selection.
            terminateButton.setEnabled(false);
            terminateButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    terminateSelectedSession();
                }
            });

            createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        }

        private void updateTerminateButtonState() {
            // The dialog area, and with it the selection listener, is built before the button bar.
            // Selection events arriving before the button exists or after it is disposed are
            // ignored.
            if (terminateButton == null || terminateButton.isDisposed()) {
                return;
            }

            IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
            if (selection.isEmpty()) {
                terminateButton.setEnabled(false);
                return;
            }

            // The table has no SWT.MULTI, so at most one row can be selected.
            LoginListData selectedSession = (LoginListData) selection.getFirstElement();
            terminateButton.setEnabled(!isCurrentDesktopSession(selectedSession));
        }

        /**
         * Reached only through the terminate button, whose enabled state already excludes the
         * current desktop session. The session is not checked again here.
         */
        private void terminateSelectedSession() {
            IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
            if (selection.isEmpty()) {
                return;
            }

            LoginListData selectedSession = (LoginListData) selection.getFirstElement();
            String username = selectedSession.getUsername();

            boolean confirmed = MessageDialog.openConfirm(getShell(), Messages.terminateSessionTitle,
                    MessageFormat.format(Messages.terminateSessionConfirm, username));

            if (confirmed) {
                // The list is fetched again only on success. On failure the table is left as it
                // was.
                boolean success = service.terminateSession(
                        selectedSession.getSessionId(),
                        selectedSession.getClientType(),
                        username,
                        selectedSession.getLoginFrom());

                if (success) {
                    MessageDialog.openInformation(getShell(), Messages.terminateSessionTitle,
                            MessageFormat.format(Messages.terminateSessionSuccess, username));
                    viewer.setInput(service.getLoggedInUsers());
                } else {
                    MessageDialog.openError(getShell(), Messages.terminateSessionTitle,
                            MessageFormat.format(Messages.terminateSessionFailed, username));
                }
            }
        }

	}
    
    /**
     * The three arrays are parallel: index i gives the provider, title and width of column i, so
     * their lengths and orders must match.
     */
    private void setupColumns(TableViewer viewer) {
        ColumnLabelProvider[] clps = new ColumnLabelProvider[] {
                new UserNameLabelProvider(),
        		new LoginTimeLabelProvider(),
        		new LoginFromLabelProvider(),
        		new ClientTypeLabelProvider()};
        String[] titles = new String[] { Messages.userName, Messages.loginTime, Messages.loginFrom, Messages.clientType };
        // Widths in pixels, 600 in total across the four columns.
        int[] widths = new int[] { 100, 200, 200, 100 };
        for (int i = 0; i < clps.length; ++i) {
        	ColumnLabelProvider columnLabelProvider = clps[i];
        	String title = titles[i];
        	TableViewerColumn tvc = new TableViewerColumn(viewer, SWT.LEFT);
        	tvc.setLabelProvider(columnLabelProvider);
        	tvc.getColumn().setText(title);
        	tvc.getColumn().setWidth(widths[i]);
        }
    }
    

	public static class UserNameLabelProvider extends ColumnLabelProvider {
		@Override
        public String getText(Object element) {
        	// Returning null leaves the cell blank for elements that are not LoginListData.
        	return (element instanceof LoginListData) ? ((LoginListData) element).getUsername() : null;
        }

        @Override
        public String getToolTipText(Object element) {
            return getCurrentSessionToolTip(element);
        }
    }

	public static class LoginFromLabelProvider extends ColumnLabelProvider {
		@Override
        public String getText(Object element) {
        	return (element instanceof LoginListData) ? ((LoginListData) element).getLoginFrom() : null;
        }

        @Override
        public String getToolTipText(Object element) {
            return getCurrentSessionToolTip(element);
        }
    }
	
	public static class LoginTimeLabelProvider extends ColumnLabelProvider {
		@Override
        public String getText(Object element) {
			String text = EMPTY;
			Date date = null;
			if (element instanceof LoginListData) {
				date = ((LoginListData) element).getLoginTime();
			}
			if (date != null) {
				// Uses ICU's default date-time style for the default locale. A missing login time
				// leaves the cell empty.
				DateFormat df = DateFormat.getDateTimeInstance();
				text = df.format(date);
			}
        	return text;
        }

        @Override
        public String getToolTipText(Object element) {
            return getCurrentSessionToolTip(element);
        }
    }

	public static class ClientTypeLabelProvider extends ColumnLabelProvider {

		@Override
		public String getText(Object element) {
			if (element instanceof LoginListData) {
				LoginListData.ClientType clientType = ((LoginListData) element).getClientType();
				// getClientType must not be null, because switching on a null enum throws
				// NullPointerException. Every type other than WEB and REST_API, including DESKTOP,
				// is shown as desktop.
				switch (clientType) {
				case WEB:
					return Messages.webClient;
				case REST_API:
					return Messages.restApiClient;
				default:
					return Messages.desktopClient;
				}
			}
			return null;
		}

		@Override
        public String getToolTipText(Object element) {
            return getCurrentSessionToolTip(element);
        }

	}

    /**
     * Only the current desktop session row gets a tooltip explaining why it cannot be terminated.
     * Null means no tooltip for all other rows.
     */
    private static String getCurrentSessionToolTip(Object element) {
        if (element instanceof LoginListData) {
            LoginListData session = (LoginListData) element;
            if (isCurrentDesktopSession(session)) {
                return Messages.terminateSessionCurrentDisabled;
            }
        }
        return null;
    }

    /**
     * Only a DESKTOP session can match. It matches if its id equals this client's event session
     * id. When that id is unknown, it matches by user name instead, which marks every desktop
     * session of the logged in user.
     */
    private static boolean isCurrentDesktopSession(LoginListData session) {
        if (session.getClientType() != LoginListData.ClientType.DESKTOP) {
            return false;
        }

        String currentDesktopSessionId = getCurrentDesktopSessionId();
        if (currentDesktopSessionId != null) {
            return currentDesktopSessionId.equals(session.getSessionId());
        }

        // without a session id, fall back to matching the logged in user name
        String currentUsername = ServerConnectionData.getInstance().getUser().getUsername();
        return currentUsername != null && currentUsername.equals(session.getUsername());
    }

    /**
     * Null here, when no ServerEventHandler instance exists, sends the caller to the user name
     * fallback.
     */
    private static String getCurrentDesktopSessionId() {
        ServerEventHandler serverEventHandler = ServerEventHandler.getInstance();
        if (serverEventHandler == null) {
            return null;
        }

        return serverEventHandler.getSessionId();
    }
    
    public static class UserLoginContentProvider implements IStructuredContentProvider
    {
		/**
		 * Returns the elements to display in the viewer when its input is set to the given element.  These
		 * objects can be presented in any order.
		 *
		 * @param inputElement the input element
		 * @return the array of elements to display in the viewer
		 */
		@Override
		public Object[] getElements(Object inputElement)
		{
			// Any input other than a List yields null rather than an empty array.
			if( inputElement instanceof List<?>  )
				return ((List<?>)inputElement).toArray();
			
			return null;
		}

		/**
		 * Notifies this content provider that the given viewer's input has been switched to a
		 * different element.
		 * 
		 * @param viewer the viewer
		 * @param oldInput the old input element or null if the viewer did not previously have an input
		 * @param newInput the new input element or null if the viewer does not have an input
		 */
		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
		{
			//nothing to do
		}		
		
		/**
		 * Disposes of this content provider.  This is called by the viewer when it is disposed.
		 */
        @Override
		public void dispose()
		{
			//nothing to do		
		}

	}
    
    /**
     * @param params The property value input Map.
     * @return true if the user has permission to execute the command.
     */
    @Override
    public boolean verifyPermissions(Map<String, Object> params)
    {
    	// Always grants permission. Administrator-only access is enforced by disabling the action
    	// in the constructor.
    	return true;
    }

	/* (non-Javadoc)
	 * @see com.obmenix.isxc.widgetutils.statusbar.StatusBarAction#updateText()
	 */
	@Override
	protected void updateText()
	{
		//nothing to do when this is invoked
	};
}
