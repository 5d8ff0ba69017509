/*
 * Builds a user and permissions panel: a tree of user groups with their members, beside a device
 * group tree whose columns show the monitoring and surveillance access of the selected user or
 * group. Each selection change replaces the shared assignee field. The access label providers read
 * that field, and the modify-access dialog edits it through processButtonAction. Two pairs of
 * radio actions, one for the toolbar and one for the context menu, set viewDetails and call
 * displayView to show or hide the access tree. Service callbacks reload the matching tree on the
 * UI thread, and after an add started here the user may be offered the access view.
 */
package com.obmenix.isxc.usergroups.ui.users51.composites;

import com.obmenix.isxc.device.model.group.IDeviceGroupModelListener;
import com.obmenix.isxc.device.model.group.IDeviceGroupService;
import com.obmenix.isxc.login.ServerConnectionData;
import com.obmenix.isxc.permissions.model.IRolesService;
import com.obmenix.isxc.usergroups.model.IUserAndUserGroupListener;
import com.obmenix.isxc.usergroups.model.IUserAndUserGroupsService;
import com.obmenix.isxc.usergroups.model.LdapNameType;
import com.obmenix.isxc.usergroups.ui.Messages;
import com.obmenix.isxc.usergroups.ui.labelproviders.FullUserNameLabelProvider;
import com.obmenix.isxc.usergroups.ui.labelproviders.UserAndUserGroupsDecorator;
import com.obmenix.isxc.usergroups.ui.labelproviders.sorters.AuthenticationTypeSorter;
import com.obmenix.isxc.usergroups.ui.labelproviders.sorters.FullNameSorter;
import com.obmenix.isxc.usergroups.ui.labelproviders.sorters.NameSorter;
import com.obmenix.isxc.usergroups.ui.users51.DeviceGroupRoleAssignee;
import com.obmenix.isxc.usergroups.ui.users51.DeviceGroupRoleUserAssignee;
import com.obmenix.isxc.usergroups.ui.users51.DeviceGroupRoleUserGroupAssignee;
import com.obmenix.isxc.usergroups.ui.users51.RoleItem;
import com.obmenix.isxc.usergroups.ui.users51.RoleItemsModel;
import com.obmenix.isxc.usergroups.ui.users51.dialogs.GroupDialog;
import com.obmenix.isxc.usergroups.ui.users51.dialogs.ModifyDeviceGroupAccessDialog;
import com.obmenix.isxc.usergroups.ui.users51.dialogs.UserDialog;
import com.obmenix.isxc.widgetutils.sorters.AbstractInvertableViewerSorter;
import com.obmenix.isxc.widgetutils.sorters.GenericTextSorter;
import com.obmenix.isxc.widgetutils.sorters.TreeSortSelectionListener;
import com.obmenix.varlib.model.devices.DeviceGroup;
import com.obmenix.varlib.model.security.Role;
import com.obmenix.varlib.model.usergroup.Group;
import com.obmenix.varlib.model.usergroup.IUser;
import com.obmenix.varlib.model.usergroup.User;
import com.netbotz.model.usergroup.LdapRemoteUser;
import com.netbotz.model.usergroup.RemoteGroup;
import com.netbotz.model.usergroup.RemoteUser;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 *
 * This is the parent composite for managing users and their device/group
 * permissions (i.e., accesses). Its layout is a single column, with the view
 * toggle toolbar along the top, two viewers in a sash form below it, and the
 * add/edit/delete buttons at the bottom. UserViewer is shown always. On the
 * direction of the user, a viewer switch can be toggled, such that either the
 * user details are shown, or the device accesses of the currently selected
 * user or group are shown in the second tree viewer.
 */
public class UsersAndAccessComposite extends Composite implements IDeviceGroupModelListener, IUserAndUserGroupListener {
    // Empty string
    private static final String EMPTY = "";
    // Special group for identifying users in the NBC database that do not belong to any user groups
    private static final String UNASSIGNED = Messages.unassigned;
    // Special group for identifying Remote users discovered on an LDAP server
    private static final String REMOTE_USERS = Messages.remoteUsers;
    // Role labels
    private static final String ADMIN_ACCESS = Messages.administrationAccess;
    /**
     * Labels returned by MonitoringAccessLabelProvider and SurveillanceAccessLabelProvider when
     * the assignee holds the matching role directly on the device group being labelled.
     */
    private static final String VIEW_TAG_ACCESS = Messages.viewAndTagAccess;
    private static final String VIEW_CONTROL_ACCESS = Messages.viewAndControlAccess;
    private static final String VIEW_ACCESS = Messages.viewAccess;
    private static final String VIEW_NO_CLIPS = Messages.viewNoClips;
    private static final String VIEW_NO_CAMERAS = Messages.viewAccessNoCameras;
    private static final String NO_ACCESS = Messages.noAccess;
    /**
     * Title and the two questions for the dialog that switchViews shows after a local user or
     * group added from this composite appears in the tree.
     */
    private static final String SWITCH_VIEWS_DIALOG_TITLE = Messages.switchViewsDialogTitle;
    private static final String SWITCH_VIEWS_DIALOG_MESSAGE_USER = Messages.switchViewsUserQuestion;
    private static final String SWITCH_VIEWS_DIALOG_MESSAGE_GROUP = Messages.switchViewsGroupQuestion;
    /**
     * Image resources
     */
    private final ImageDescriptor noAccessImageDescriptor = AbstractUIPlugin.imageDescriptorFromPlugin("com.obmenix.isxc.usergroups.ui", "resources/images/nonmember.png");
    private final ImageDescriptor inheritedImageDescriptor = AbstractUIPlugin.imageDescriptorFromPlugin("com.obmenix.isxc.usergroups.ui", "resources/images/inheritedmember.png");
    private final ImageDescriptor nonInheritedImageDescriptor = AbstractUIPlugin.imageDescriptorFromPlugin("com.obmenix.isxc.usergroups.ui", "resources/images/member.png");
    /**
     * Created from the descriptors above in the constructor and freed by its dispose listener. The
     * legend and both access label providers share these three instances, so the images must stay
     * alive as long as those controls do.
     */
    private final Image noAccessImage;
    private final Image inheritedImage;
    private final Image nonInheritedImage;
    // service instances
    private final IUserAndUserGroupsService userAndUserGroupsService;
    /**
     * Used only by RolesLabelProvider, to turn a role's family and name into display text.
     */
    private final IRolesService rolesService;
    private final IDeviceGroupService deviceGroupModel;
    // The sash form with two views
    final SashForm viewersComp;
    // The tree viewer that shows the users
    private final TreeViewer userViewer;
    // The tree viewer that shows device/group accesses of a user/user group
    private final TreeViewer deviceAccessViewer;
    /**
     * Legend for viewing device permissions for a group
     */
    private Composite modifyAccessLegend;
    // The button that displays a permissions editor
    private final Button modifyAccessButton;
    // buttons
    private Button addUserButton;
    /**
     * Created in addUserButtons. The user tree's selection listener enables and disables the edit
     * and remove buttons, so these buttons must exist before that listener is attached.
     */
    private Button addGroupButton;
    private Button editButton;
    private Button removeButton;
    // Actions for handling the toggle to switch viewer
    private final DetailsAction detailsAction;
    /**
     * The toolbar pair, with images, and the context menu pair, text only, are four separate
     * actions. DetailsAction.run and AccessAction.run set the checked state of all four so that
     * the toolbar and the menu always agree.
     */
    private final AccessAction accessAction;
    private final DetailsAction detailsActionContext;
    private final AccessAction accessActionContext;
    // The current state of the viewer (true for details or false for access)
    private boolean viewDetails = true;
    /**
     * Created by addViewButtons from a ToolBarManager; it holds the two toolbar toggle items.
     */
    private ToolBar toolBarControl;
    // Column widths
    private final int[] usersWidths = {30, 20, 20, 30};
    /**
     * usersWidths gives one column weight per userViewer column in the details view, indexed by
     * column, so it needs an entry for every column that setupUsersColumns creates. accessWidths
     * gives pixel widths that setupAccessColumns reads, one per access column.
     */
    private final int[] accessWidths = {200, 200, 200, 100, 100};
    // The user/group whose device/group accesses are presently being shown
    private DeviceGroupRoleAssignee assignee;
    // Groups used for special handling
    private Group unassignedGroup;
    /**
     * unassignedGroup and remoteUsersGroup are assigned only when UserGroupsContentProvider
     * appends the synthetic group to the input list, and they stay null until then. The
     * constructor and the removal callback select these exact objects.
     */
    private Group remoteUsersGroup;
    // Indicates whether a user or group was just added from this composite. At other times, this is false.
    private boolean justAdded;

    /**
     * Constructor - sets up the composite, which displays all the users and
     * user groups in the NBC database on a tree viewer, and allows user
     * actions via buttons.
     *
     * @param parent
     *            The parent composite in the system registry.
     * @param style
     *            SWT style for the composite.
     * @param showDetails
     *            true if the user details viewer is initially showing, or
     *            false if the device accesses viewer is shown.
     */
    public UsersAndAccessComposite(Composite parent, int style, boolean showDetails) {
        super(parent, style);

        // Stored before any control is built, because displayView at the end of the constructor
        // and the sash resize listener both read it to choose the layout.
        this.viewDetails = showDetails;

        // Set up the actions for toggling the viewers (one pair is for a context
        // menu, and the other pair is for the toolbar)
        this.accessActionContext = new AccessAction(false);
        // Both pairs start with their radio state matching showDetails, so the toolbar and the
        // menu agree before any toggle is used.
        this.detailsActionContext = new DetailsAction(false);
        this.detailsActionContext.setChecked(showDetails);
        this.accessActionContext.setChecked(!showDetails);
        this.detailsAction = new DetailsAction(true);
        this.accessAction = new AccessAction(true);
        this.detailsAction.setChecked(showDetails);
        this.accessAction.setChecked(!showDetails);
        // Prepare the bitmaps
        this.noAccessImage = this.noAccessImageDescriptor.createImage();
        this.inheritedImage = this.inheritedImageDescriptor.createImage();
        this.nonInheritedImage = this.nonInheritedImageDescriptor.createImage();

        // Access OSGi services
        this.userAndUserGroupsService = PlatformUI.getWorkbench()
                .getService(IUserAndUserGroupsService.class);
        // Registers for user and group changes. The callbacks below hand their work to the UI
        // thread with asyncExec before they touch the viewers.
        this.userAndUserGroupsService.addUserAndUserGroupListener(this);

        this.rolesService = PlatformUI.getWorkbench().getService(IRolesService.class);

        this.deviceGroupModel = PlatformUI.getWorkbench().getService(IDeviceGroupService.class);
        // Device group changes arrive through deviceGroupAdded, deviceGroupRemoved and
        // deviceGroupUpdated, and each of these reloads the access tree.
        this.deviceGroupModel.addDeviceGroupModelListener(this);
        // On disposal, also when the parent's disposal takes this composite along without calling
        // its dispose(), unregisters from both services so no further callbacks reach this
        // composite, then frees the three images it created.
        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                UsersAndAccessComposite.this.userAndUserGroupsService.removeUserAndUserGroupListener(UsersAndAccessComposite.this);
                UsersAndAccessComposite.this.deviceGroupModel.removeDeviceGroupModelListener(UsersAndAccessComposite.this);
                UsersAndAccessComposite.this.noAccessImage.dispose();
                UsersAndAccessComposite.this.inheritedImage.dispose();
                UsersAndAccessComposite.this.nonInheritedImage.dispose();
            }
        });

        // One column, top to bottom: the toolbar and legend row, the sash with both viewers, then
        // the button row.
        setLayout(new GridLayout(1, false));
        setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // The top composite contains the display switch toolbar and a legend
        // for the modify access button when in groups display
        final Composite topComp = new Composite(this, SWT.NONE);
        // Two columns: the view toggle toolbar on the left and the access legend on the right.
        topComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        final GridLayout topgl = new GridLayout(2, false);
        topgl.marginWidth = 0;
        topgl.marginHeight = 0;
        topComp.setLayout(topgl);

        /**
         * Start with the display switch toolbar.
         */
        addViewButtons(topComp);

        /**
         * Next, the legend
         */
        addLegend(topComp);

        /**
         * Now the viewersComp sash form, which holds the two viewers side by
         * side.
         */
        this.viewersComp = new SashForm(this, SWT.HORIZONTAL | SWT.SMOOTH);
        // Both trees are children of this sash. displayView later sets the sash weights, which
        // lets the access tree shrink to zero width in the details view.
        this.viewersComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        final GridLayout gl = new GridLayout(2, false);
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        this.viewersComp.setLayout(gl);

        // In the access view, the collapsed single-column layout of the user tree is applied again
        // on every resize of the sash. In the details view a resize does nothing here.
        this.viewersComp.addControlListener(new ControlListener() {

            @Override
            public void controlMoved(ControlEvent e) {
            }

            @Override
            public void controlResized(ControlEvent e) {
                if (!UsersAndAccessComposite.this.viewDetails) {
                    displayView();
                }
            }
        });

        // Create the userViewer
        this.userViewer = new TreeViewer(this.viewersComp, SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        // set-up the providers
        this.userViewer.setContentProvider(new UserGroupsContentProvider());
        // grid lines visible
        this.userViewer.getTree().setLinesVisible(true);
        // headers visible
        this.userViewer.getTree().setHeaderVisible(true);
        // add the columns
        setupUsersColumns(this.userViewer);
        // The service's group list becomes the input. Rendering it runs UserGroupsContentProvider,
        // which appends the Unassigned group, and Remote Users when auth servers exist, to this
        // same list. On that path it also sets the unassignedGroup field that the selection below
        // uses.
        this.userViewer.setInput(this.userAndUserGroupsService.getGroups());
        // Add listener for double-clicking on user/group that will display the
        // edit dialog for that user/group
        this.userViewer.addDoubleClickListener(new IDoubleClickListener() {

            @Override
            public void doubleClick(DoubleClickEvent event) {
                // A double-click opens the edit dialog for the first selected element. The
                // Unassigned and Remote Users groups, recognised by name, never open GroupDialog,
                // but the assignee is still updated for any group.
                if (((IStructuredSelection) UsersAndAccessComposite.this.userViewer.getSelection())
                        .getFirstElement() instanceof Group) {
                    final Group selectedGroup = (Group) ((IStructuredSelection) UsersAndAccessComposite.this.userViewer
                            .getSelection()).getFirstElement();
                    UsersAndAccessComposite.this.assignee = new DeviceGroupRoleUserGroupAssignee(selectedGroup);

                    if (!selectedGroup.getName().equals(UNASSIGNED)
                            && !selectedGroup.getName().equals(REMOTE_USERS)) {
                        editSelected();
                    }
                } else {
                    // Users, and an empty selection, fall through to editSelected, which does
                    // nothing when the first element is neither a User nor a Group.
                    editSelected();
                }
            }
        });

        // The Delete key behaves like the remove button, with the same exclusion of special groups
        // as a double-click. The modifier test keeps Ctrl+Del and Alt+Del from deleting anything.
        this.userViewer.getTree().addKeyListener(new KeyListener() {

            @Override
            public void keyReleased(KeyEvent e) {
                // Do nothing
            }

            @Override
            public void keyPressed(KeyEvent e) {
                // If delete key is pressed (without Ctrl or Alt) while an item is selected....
                if (e.keyCode == SWT.DEL && ((e.stateMask & SWT.CTRL) == 0) && ((e.stateMask & SWT.ALT) == 0)) {

                    if (((IStructuredSelection) UsersAndAccessComposite.this.userViewer.getSelection())
                            .getFirstElement() instanceof Group) {
                        final Group selectedGroup = (Group) ((IStructuredSelection) UsersAndAccessComposite.this.userViewer
                                .getSelection()).getFirstElement();
                        UsersAndAccessComposite.this.assignee = new DeviceGroupRoleUserGroupAssignee(selectedGroup);

                        if (!selectedGroup.getName().equals(UNASSIGNED)
                                && !selectedGroup.getName().equals(REMOTE_USERS)) {
                            removeSelected();
                        }
                    } else {
                        removeSelected();
                    }
                }
            }
        });

        // select the unassigned group by default
        this.userViewer.setSelection(new StructuredSelection(this.unassignedGroup));
        // The assignee must exist before the access viewer receives its input below, because that
        // viewer's label providers call assignee methods while they render. The selection listener
        // that normally sets the assignee is not attached until later in the constructor.
        if (((IStructuredSelection) this.userViewer.getSelection()).getFirstElement() instanceof User) {
            final IUser selectedUser = (IUser) ((IStructuredSelection) this.userViewer.getSelection()).getFirstElement();
            this.assignee = new DeviceGroupRoleUserAssignee(selectedUser);
        } else if (((IStructuredSelection) this.userViewer.getSelection()).getFirstElement() instanceof Group) {
            final Group selectedGroup = (Group) ((IStructuredSelection) this.userViewer.getSelection())
                    .getFirstElement();
            this.assignee = new DeviceGroupRoleUserGroupAssignee(selectedGroup);
        }

        // Create the deviceAccessViewer
        this.deviceAccessViewer = new TreeViewer(this.viewersComp, SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        final GridData gd2 = new GridData(SWT.FILL, SWT.FILL, true, true);
        this.deviceAccessViewer.getTree().setLayoutData(gd2);
        this.deviceAccessViewer.getTree().setLayout(new GridLayout());
        // set-up the providers
        this.deviceAccessViewer.setContentProvider(new GroupListContentProvider());
        // Puts any unassigned device group first, then sorts the rest by label, compared in lower
        // case with the default locale's Collator. For example, the labels Zeta and alpha sort as
        // alpha, Zeta.
        this.deviceAccessViewer.setComparator(new ViewerComparator() {
            @Override
            public int compare(Viewer viewer, Object e1, Object e2) {
                if (e1 instanceof DeviceGroup && ((DeviceGroup) e1).isUnassigned()) {
                    return -1;
                } else if (e2 instanceof DeviceGroup && ((DeviceGroup) e2).isUnassigned()) {
                    return 1;
                } else {
                    // The casts require every compared sibling to be a DeviceGroup, which is what
                    // GroupListContentProvider returns below the root.
                    return Collator.getInstance().compare(((DeviceGroup) e1).getLabel().toLowerCase(),
                            ((DeviceGroup) e2).getLabel().toLowerCase());
                }
            }
        });
        // headers visible
        this.deviceAccessViewer.getTree().setHeaderVisible(true);
        // Hidden until displayView runs with viewDetails false.
        this.deviceAccessViewer.getTree().setVisible(false);
        // add the columns
        setupAccessColumns(this.deviceAccessViewer);
        // Wrapping the root in an array makes GroupListContentProvider.getElements return that
        // array as it is. The root itself therefore appears as the single top-level node, rather
        // than only its children.
        this.deviceAccessViewer.setInput(new Object[] { this.deviceGroupModel.getRoot() });
        // Start with all groups expanded
        this.deviceAccessViewer.expandAll();
        // Always start with root node selected
        this.deviceAccessViewer.getTree().setSelection(this.deviceAccessViewer.getTree().getItem(0));

        // An open event on a device group, such as a double-click or Enter, opens the same
        // modify-access dialog as the button.
        this.deviceAccessViewer.addOpenListener(new IOpenListener() {

            @Override
            public void open(OpenEvent event) {
                openModifyAccessDialog();
            }
        });

        /**
         * Now the composite for the buttons. First comes the composite itself,
         * with a one row GridLayout that holds the action buttons.
         */
        final Composite buttonsComposite = new Composite(this, SWT.NONE);
        buttonsComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        // Two columns: the group of add, edit and remove buttons on the left, and the
        // modify-access button aligned to the end.
        final GridLayout buttonsLayout = new GridLayout(2, false);
        buttonsLayout.marginWidth = 0;
        buttonsLayout.marginHeight = 0;
        buttonsComposite.setLayout(buttonsLayout);

        /**
         * Add the user addition buttons to the button composite
         */
        addUserButtons(buttonsComposite);

        // Add the button for the edit of group device permissions
        this.modifyAccessButton = new Button(buttonsComposite, SWT.PUSH);
        this.modifyAccessButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        this.modifyAccessButton.setText(Messages.modifyDeviceGroupAccessButton);
        // Only displayView shows this button, and only in the access view. Its enabled state comes
        // from the user tree's selection listener.
        this.modifyAccessButton.setVisible(false);
        this.modifyAccessButton.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // Do nothing
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                openModifyAccessDialog();
            }
        });

        // Always start with root node selected
        this.userViewer.getTree().setSelection(this.userViewer.getTree().getItem(0));

        // With focus on the user tree, the Delete key listener above receives key presses without
        // a click first.
        this.userViewer.getTree().setFocus();

        // Start with all groups expanded
        this.userViewer.expandAll();

        // Relayout the tree whenever it is resized
        this.userViewer.getTree().addControlListener(new ControlListener() {

            @Override
            public void controlMoved(ControlEvent e) {
            }

            @Override
            public void controlResized(ControlEvent e) {
                // Lays out the tree again so its TableLayout recomputes the column widths from
                // their weights for the new size.
                UsersAndAccessComposite.this.userViewer.getTree().layout();
            }

        });

        // Runs on every selection change in the user tree. It rebuilds the assignee from the first
        // selected element, sets the enabled state of the edit, remove and modify-access buttons,
        // and refreshes the access tree so its labels and icons are recomputed for the new
        // assignee.
        this.userViewer.addSelectionChangedListener(new ISelectionChangedListener() {

            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                if (((IStructuredSelection) UsersAndAccessComposite.this.userViewer.getSelection())
                        .getFirstElement() instanceof User) {
                    final IUser selectedUser = (IUser) ((IStructuredSelection) UsersAndAccessComposite.this.userViewer
                            .getSelection()).getFirstElement();
                    UsersAndAccessComposite.this.assignee = new DeviceGroupRoleUserAssignee(selectedUser);
                    // Force enabling edit and removeSelected buttons if a User
                    // is selected
                    UsersAndAccessComposite.this.editButton.setEnabled(true);
                    UsersAndAccessComposite.this.removeButton.setEnabled(true);
                    // Assignees with the system administration role cannot be edited here:
                    // openModifyAccessDialog and processButtonAction also turn them away. Their
                    // access columns show RoleItemsModel.SYS_ADMIN_ACCESS.
                    UsersAndAccessComposite.this.modifyAccessButton
                            .setEnabled(!UsersAndAccessComposite.this.assignee.hasSysAdminRole());
                } else if (((IStructuredSelection) UsersAndAccessComposite.this.userViewer.getSelection())
                        .getFirstElement() instanceof Group) {
                    final Group selectedGroup = (Group) ((IStructuredSelection) UsersAndAccessComposite.this.userViewer
                            .getSelection()).getFirstElement();
                    // For groups, the synthetic Unassigned and Remote Users groups disable all
                    // three buttons. They are matched by name, so a real group that has either
                    // name is treated the same way.
                    UsersAndAccessComposite.this.assignee = new DeviceGroupRoleUserGroupAssignee(selectedGroup);
                    // Force disabling edit and removeSelected buttons if
                    // selected Group is: 'unassigned group' or 'remote users
                    // group'
                    UsersAndAccessComposite.this.editButton.setEnabled(!selectedGroup.getName().equals(UNASSIGNED)
                            && !selectedGroup.getName().equals(REMOTE_USERS));
                    UsersAndAccessComposite.this.removeButton.setEnabled(!selectedGroup.getName().equals(UNASSIGNED)
                            && !selectedGroup.getName().equals(REMOTE_USERS));
                    UsersAndAccessComposite.this.modifyAccessButton
                            .setEnabled(!selectedGroup.getName().equals(UNASSIGNED)
                                    && !selectedGroup.getName().equals(REMOTE_USERS)
                                    && !UsersAndAccessComposite.this.assignee.hasSysAdminRole());
                }
                // Update the access labels for the new assignee
                UsersAndAccessComposite.this.deviceAccessViewer.refresh();
            }
        });

        // select the unassigned group by default
        this.userViewer.setSelection(new StructuredSelection(this.unassignedGroup));

        // The context menu is attached after the selection listener. The final displayView call
        // then applies viewDetails once every control it touches exists.
        registerContextMenu();

        // Display the view (need to set this view in response to the setting of
        // the controls)
        displayView();
    }

    /**
     * This method is where we specify the events that respond to a mouse
     * right-click.
     */
    private void registerContextMenu() {
        final MenuManager menuManager = new MenuManager();
        // Emptying the menu before each showing lets menuAboutToShow add only the entries that are
        // valid for the selection at that moment.
        menuManager.setRemoveAllWhenShown(true);

        menuManager.addMenuListener(new IMenuListener() {

            // Builds the menu entries for the current selection
            @Override
            public void menuAboutToShow(IMenuManager manager) {
                // An empty selection gives null. Null fails every instanceof test below, so only
                // the two add entries and a separator appear.
                final Object selectedElement = ((StructuredSelection) UsersAndAccessComposite.this.userViewer
                        .getSelection()).getFirstElement();
                manager.add(new GroupMarker("additions"));
                manager.add(new AddGroupAction());
                manager.add(new AddUserAction());
                manager.add(new Separator());

                // Add user to group is offered for local groups, the Unassigned group included,
                // but not for remote groups or the Remote Users group.
                if (selectedElement instanceof Group && !(selectedElement instanceof RemoteGroup)
                        && !((Group) selectedElement).getName().equals(REMOTE_USERS)) {
                    manager.add(new AddUserToGroupAction());
                }

                // Edit, delete and the two view toggles appear for any user and for groups other
                // than Unassigned and Remote Users. The first clause rules out Remote Users; the
                // second rules out Unassigned and anything that is neither a User nor a Group.
                if ((!(selectedElement instanceof Group) || !((Group) selectedElement).getName().equals(REMOTE_USERS))
                        && (selectedElement instanceof User || (selectedElement instanceof Group
                                && !((Group) selectedElement).getName().equals(UNASSIGNED)))) {
                    manager.add(new EditAction());
                    manager.add(new DeleteAction());
                    manager.add(new Separator());
                    manager.add(UsersAndAccessComposite.this.detailsActionContext);
                    manager.add(UsersAndAccessComposite.this.accessActionContext);
                }
            }
        });

        // The menu is attached to the user tree's control, so it opens only over that tree.
        final Menu contextMenu = menuManager.createContextMenu(this.userViewer.getControl());
        this.userViewer.getControl().setMenu(contextMenu);
    }

    /**
     * Open the dialog to edit the device permissions of the item selected in
     * the device access tree viewer
     */
    private void openModifyAccessDialog() {
        // The user tree's selection decides whether the dialog may open at all. The access tree's
        // selection decides which device group the dialog edits.
        boolean isUnassigned = false;
        boolean isRemote = false;
        if (((IStructuredSelection) UsersAndAccessComposite.this.userViewer.getSelection())
                .getFirstElement() instanceof Group) {
            final Group userGroup = (Group) ((IStructuredSelection) UsersAndAccessComposite.this.userViewer
                    .getSelection()).getFirstElement();
            isUnassigned = UNASSIGNED.equals(userGroup.getName());
            isRemote = REMOTE_USERS.equals(userGroup.getName());
        }

        // SysAdmin, the unassigned group and the remote users group do not get this dialog
        if (!this.assignee.hasSysAdminRole() && !isUnassigned && !isRemote) {
            // The cast requires the access tree to hold only DeviceGroup elements. With nothing
            // selected, getFirstElement returns null and no dialog opens.
            final DeviceGroup selectedGroup = (DeviceGroup) ((IStructuredSelection) UsersAndAccessComposite.this.deviceAccessViewer
                    .getSelection()).getFirstElement();
            if (selectedGroup != null) {
                // The dialog works on the current assignee and the chosen device group, and offers
                // the role items of RoleItemsModel.ROLE_ITEM_GROUPS.
                final ModifyDeviceGroupAccessDialog accessDialog = new ModifyDeviceGroupAccessDialog(
                        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), this.assignee, selectedGroup,
                        this.deviceGroupModel, RoleItemsModel.ROLE_ITEM_GROUPS);
                accessDialog.open();

                // Cancelling the dialog leaves the roles unchanged.
                if (Window.OK == accessDialog.getReturnCode()) {
                    processButtonAction(accessDialog.getRoles(), selectedGroup);
                }
            }
        }
    }

    /**
     * This is the method to set the assignee access.
     *
     * @param wantedRoles
     * @param selectedGroup
     */
    private void processButtonAction(Set<Role> wantedRoles, DeviceGroup selectedGroup) {
        // Assignees with the system administration role keep their device group roles unchanged.
        if (this.assignee.hasSysAdminRole()) {
            return;
        }

        // The new set starts as a copy of the current roles, so roles outside
        // RoleItemsModel.ALL_ROLES are carried over untouched.
        final Set<Role> activeRoles = this.assignee.getDeviceGroupRoles(selectedGroup);
        final Set<Role> resultingRoles = new HashSet<Role>(activeRoles);

        boolean changed = false;
        // Each managed role ends up present exactly when wantedRoles contains it, and a null
        // wantedRoles removes every managed role. Example: current roles {A, B} and wanted roles
        // {B, C}, all three managed, give {B, C}: A is removed, C is added, B is kept, and changed
        // is true.
        for (Role role : RoleItemsModel.ALL_ROLES) {
            if (null != wantedRoles && wantedRoles.contains(role)) {
                if (!resultingRoles.contains(role)) {
                    resultingRoles.add(role);
                    changed = true;
                }
            } else{
                if (resultingRoles.contains(role)) {
                    resultingRoles.remove(role);
                    changed = true;
                }
            }
        }
        // Nothing is written when the loop found no difference. Otherwise the assignee gets the
        // new set, and the device group service is told that the group was updated.
        if (changed) {
            this.assignee.setDeviceGroupRoles(selectedGroup, resultingRoles);
            this.deviceGroupModel.updateGroup(selectedGroup);
        }
    }

    /**
     * Create the legend for viewing relative and inherited device permissions
     * for the selected group.
     *
     * @param parent
     *            - the parent composite in which to add the legend.
     */
    private void addLegend(Composite parent) {
        // A two-column grid of text and icon: Personal pairs with the member icon and Inherited
        // with the inherited-member icon. These are the same image instances that the access
        // columns use.
        this.modifyAccessLegend = new Composite(parent, SWT.NONE);
        // Right-aligned in the top row. displayView shows it only in the access view.
        GridData gd = new GridData(SWT.END, SWT.CENTER, true, true);
        this.modifyAccessLegend.setLayoutData(gd);
        GridLayout groupLayout = new GridLayout(2, false);
        groupLayout.marginWidth = 0;
        groupLayout.marginHeight = 0;
        this.modifyAccessLegend.setLayout(groupLayout);

        // Add "Personal" access description
        final Label personalPrivText = new Label(this.modifyAccessLegend, SWT.NONE);
        personalPrivText.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        personalPrivText.setText(Messages.personalAccess);
        final Label personalPrivImage = new Label(this.modifyAccessLegend, SWT.NONE);
        personalPrivImage.setImage(this.nonInheritedImage);

        // Add "Inherited" description
        final Label inheritedPrivText = new Label(this.modifyAccessLegend, SWT.NONE);
        inheritedPrivText.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        inheritedPrivText.setText(Messages.inheritedAccess);
        final Label inheritedPrivImage = new Label(this.modifyAccessLegend, SWT.NONE);
        inheritedPrivImage.setImage(this.inheritedImage);

        // Make the legend invisible for now
        this.modifyAccessLegend.setVisible(false);
    }

    /**
     * Creates the composite holding the toggle switch between details display
     * and access display in viewersComp
     *
     * @param parent
     *            - the parent composite in which to add the view switch toggle.
     */
    private void addViewButtons(Composite parent) {
        // The toolbar sits in its own one-column composite inside the top row.
        final Composite composite = new Composite(parent, SWT.NONE);
        final GridLayout gridLayout = new GridLayout(1, true);
        gridLayout.verticalSpacing = 1;
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 2;
        composite.setLayout(gridLayout);

        final ToolBarManager toolBar = new ToolBarManager(SWT.FLAT | SWT.RIGHT);
        this.toolBarControl = toolBar.createControl(composite);
        this.toolBarControl.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));

        // Create the action buttons to switch viewers
        final ActionContributionItem detailsActionItem = new ActionContributionItem(this.detailsAction);
        final ActionContributionItem accessActionItem = new ActionContributionItem(this.accessAction);
        // Forcing text mode shows each toggle's label beside its image on the toolbar.
        detailsActionItem.setMode(ActionContributionItem.MODE_FORCE_TEXT);
        accessActionItem.setMode(ActionContributionItem.MODE_FORCE_TEXT);
        toolBar.add(detailsActionItem);
        toolBar.add(accessActionItem);
        // update(true) creates the toolbar items now, so the toolbar is populated before the first
        // layout.
        toolBar.update(true);
    }

    /**
     * Creates the composite holding the user/ group add, edit, and remove
     * buttons
     *
     * @param parent
     *            - the parent composite in which to add the buttons.
     */
    private void addUserButtons(Composite parent) {
        final Composite buttonComposite = new Composite(parent, SWT.NONE);
        buttonComposite.setLayoutData(new GridData(SWT.BEGINNING, SWT.END, true, false));
        // Four columns, one per button: add user, add group, edit and remove.
        final GridLayout gl = new GridLayout(4, false);
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        buttonComposite.setLayout(gl);

        this.addUserButton = new Button(buttonComposite, SWT.PUSH);
        this.addUserButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        this.addUserButton.setText(Messages.addUserButtonText);
        this.addUserButton.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // Do nothing
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                addUser();
                // Set after addUser returns. switchViews reads the flag when the add callback
                // arrives and then clears it, so only adds started here can offer the view switch.
                justAdded = true;
            }
        });

        this.addGroupButton = new Button(buttonComposite, SWT.PUSH);
        this.addGroupButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        this.addGroupButton.setText(Messages.addGroupButtonText);
        this.addGroupButton.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // Do nothing
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                // A fresh Group is passed with true, the same flag addUser passes with a fresh
                // User. editSelected passes false with an existing object.
                final GroupDialog groupDialog = new GroupDialog(
                        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), new Group(), true);
                groupDialog.open();
                justAdded = true;
            }
        });

        this.editButton = new Button(buttonComposite, SWT.PUSH);
        this.editButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        this.editButton.setText(Messages.editButton);
        this.editButton.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // Do nothing
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                editSelected();
            }
        });

        this.removeButton = new Button(buttonComposite, SWT.PUSH);
        this.removeButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        this.removeButton.setText(Messages.delete);
        this.removeButton.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // Do nothing
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                removeSelected();
            }
        });
    }

    /**
     * Method to create the dialog for adding a user
     */
    private void addUser() {
        // Opens the user dialog for a new User with no preselected group. addUserToGroup passes
        // the selected group instead.
        final UserDialog userDialog = new UserDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                new User(), true, null);
        userDialog.open();
    }

    /**
     * Method to create the dialog for adding a user to a group (only available
     * when a group is selected in userViewer).
     */
    private void addUserToGroup() {
        // Does nothing unless the first selected element is a Group. The context menu offers this
        // action only for local groups.
        if (((IStructuredSelection) this.userViewer.getSelection()).getFirstElement() instanceof Group) {
            final Group selectedGroup = (Group) ((IStructuredSelection) this.userViewer.getSelection())
                    .getFirstElement();
            final UserDialog userDialog = new UserDialog(
                    PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), new User(), true, selectedGroup);
            userDialog.open();
        }
    }

    /*
     * Method to delete/remove a user or user group from the NBC database and
     * lists.
     */
    private void removeSelected() {
        // Users: the user this session is connected as, matched by user id, cannot be deleted. Any
        // other user is deleted only after confirmation, and a failed delete is reported.
        if (((IStructuredSelection) this.userViewer.getSelection()).getFirstElement() instanceof User) {
            final User user = (User) ((IStructuredSelection) this.userViewer.getSelection()).getFirstElement();
            if (user.getUserId().equals(ServerConnectionData.getInstance().getUser().getUserId())) {
                MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.deleteUser,
                        Messages.cannotDeleteYourself);
            } else {
                if (MessageDialog.openQuestion(Display.getDefault().getActiveShell(), Messages.deleteUser,
                        Messages.deleteUserOk + " " + user.getUsername() + Messages.question)) {
                    final boolean success = this.userAndUserGroupsService.deleteUser(user);
                    if (!success) {
                        MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.deleteUser,
                                Messages.errorDeletingUser);
                    }
                }
            }
        } else if (((IStructuredSelection) this.userViewer.getSelection()).getFirstElement() instanceof Group) {
            final Group group = (Group) ((IStructuredSelection) this.userViewer.getSelection()).getFirstElement();
            // Groups: deletion is refused when the connected user's username is a member of the
            // group.
            if (group.hasMember(ServerConnectionData.getInstance().getUser().getUsername())) {
                MessageDialog.openInformation(Display.getDefault().getActiveShell(), Messages.cannotDeleteGroup,
                        Messages.cannotDeleteGroupYoureIn);
            } else {
                String question = Messages.deleteGroupOk + " " + group.getName() + Messages.question;
                // A group that still has members gets an extra warning appended to the
                // confirmation question.
                if (!group.getUsers().isEmpty()) {
                    question += Messages.deleteGroupWarning;
                }
                if (MessageDialog.openQuestion(Display.getDefault().getActiveShell(), Messages.deleteGroup, question)) {
                    // Nothing in the tree is changed here. A false result from deleteUser or
                    // deleteGroup produces only a warning.
                    final boolean success = this.userAndUserGroupsService.deleteGroup(group);
                    if (!success) {
                        MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.deleteGroup,
                                Messages.errorDeletingGroup);
                    }
                }
            }
        }
    }

    /**
     * Method to bring up edit dialog for selected users or groups
     */
    private void editSelected() {
        // The edit dialogs receive the selected object itself with false, the flag that the add
        // paths set to true.
        if (((IStructuredSelection) this.userViewer.getSelection()).getFirstElement() instanceof User) {
            final User selectedUser = (User) ((IStructuredSelection) this.userViewer.getSelection()).getFirstElement();
            final UserDialog userDialog = new UserDialog(
                    PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), selectedUser, false, null);
            userDialog.open();
        } else if (((IStructuredSelection) this.userViewer.getSelection()).getFirstElement() instanceof Group) {
            final Group selectedGroup = (Group) ((IStructuredSelection) this.userViewer.getSelection())
                    .getFirstElement();
            final GroupDialog groupDialog = new GroupDialog(
                    PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), selectedGroup, false);
            groupDialog.open();
        }
    }

    /**
     * Set the displayed view to details or device accesses, and adjust user
     * column widths based on displayed column number.
     */
    private void displayView() {
        // Details view: the access tree is hidden and gets sash weight 0, and every user column
        // takes its weight from usersWidths and can be resized.
        if (this.viewDetails) {
            // Hide the access viewer and give it width 0, and make the bitmap
            // legend and modify button invisible
            this.deviceAccessViewer.getTree().setVisible(false);
            this.viewersComp.setWeights(new int[] { 100, 0 });

            // Show user viewer details with adjusted column widths
            final TreeColumn[] columns = this.userViewer.getTree().getColumns();
            final TableLayout layout = new TableLayout();
            // The tree stays hidden while the new layout is set and applied, and is shown again
            // after layout().
            this.userViewer.getTree().setVisible(false);
            for (int i = 0; i < columns.length; i++) {
                // With weights 30, 20, 20 and 30, the four columns share the tree width in that
                // proportion, and each column has a minimum of 100 pixels.
                layout.addColumnData(new ColumnWeightData(this.usersWidths[i], 100, true));
                this.userViewer.getTree().getColumn(i).setResizable(true);
            }
            this.userViewer.getTree().setLayout(layout);
            this.userViewer.getTree().layout();
            this.userViewer.getTree().setVisible(true);
            this.modifyAccessButton.setVisible(false);
            this.modifyAccessLegend.setVisible(false);
        } else {
            // Show access viewer, make modify button and legend visible,
            // display access viewer, and hide user details
            this.deviceAccessViewer.getTree().setVisible(true);
            // Access view: weights 30 and 90 give the user tree 30/120 of the sash, a quarter, and
            // the access tree the remaining three quarters.
            this.viewersComp.setWeights(new int[] { 30, 90 });

            // Collapse user viewer column widths
            final TreeColumn[] columns = this.userViewer.getTree().getColumns();
            this.userViewer.getTree().setVisible(false);
            final TableLayout layout = new TableLayout();
            // Only the name column keeps any width, with weight 100 and a minimum of 100. Every
            // other column gets weight and minimum 0 and cannot be resized, so the user tree shows
            // names alone.
            layout.addColumnData(new ColumnWeightData(100, 100, true));
            for (int i = 1; i < columns.length; i++) {
                layout.addColumnData(new ColumnWeightData(0, 0, false));
                this.userViewer.getTree().getColumn(i).setResizable(false);
            }
            this.userViewer.getTree().setLayout(layout);
            this.userViewer.getTree().layout();
            this.userViewer.getTree().setVisible(true);
            // Enable modify button and legend
            this.modifyAccessButton.setVisible(true);
            this.modifyAccessLegend.setVisible(true);
        }
    }

    /**
     * This method adds the user details columns to the user viewer.
     *
     * @param viewer
     *            This is the userViewer.
     */
    private void setupUsersColumns(TreeViewer viewer) {
        // Here define the column labels, widths, label providers, and sorters
        final ColumnLabelProvider[] clps = { new UserOrGroupLabelProvider(), new FullUserNameLabelProvider(),
                new UserAuthenticationLabelProvider(), new IsAdminLabelProvider() };

        final String[] titles = { Messages.userOrUserGroupNameColumnLabel, Messages.fullName, Messages.type,
                Messages.isxcAdminUserRole };

        final AbstractInvertableViewerSorter[] sorters = {
                new NameSorter(),
                new FullNameSorter(),
                new AuthenticationTypeSorter(),
                new GenericTextSorter(new IsAdminLabelProvider())
        };

        final TableLayout layout = new TableLayout();

        // Column data is added in the same index order as the columns created below, so
        // usersWidths[i] sizes column i.
        for (int i = 0; i < clps.length; i++) {
            layout.addColumnData(new ColumnWeightData(this.usersWidths[i], 100, true));
        }

        viewer.getTree().setLayout(layout);
        viewer.getTree().layout();

        // Each column gets its label provider, title and sorter at the same index, so clps, titles
        // and sorters must stay aligned.
        for (int i = 0; i < clps.length; i++) {
            final ColumnLabelProvider columnLabelProvider = clps[i];
            final String title = titles[i];
            final TreeViewerColumn tvc = new TreeViewerColumn(viewer, SWT.LEFT);
            tvc.setLabelProvider(columnLabelProvider);
            tvc.getColumn().setText(title);
            final TreeSortSelectionListener tssl = new TreeSortSelectionListener(viewer, tvc.getColumn(), sorters[i],
                    SWT.DOWN, false);
            // Only the name column is chosen as the initial sort column.
            if (i == 0) {
                tssl.chooseColumnForSorting();
            }
        }
    }

    /**
     * This method adds the device permission columns to the device access
     * viewer.
     *
     * @param viewer
     *            This is the deviceAccessViewer.
     */
    private void setupAccessColumns(TreeViewer viewer) {

        // titles, clps and accessWidths are read index by index, so they must stay aligned. The
        // loop runs once per label provider.
        final String[] titles = { Messages.deviceGroupColumnLabel, Messages.monitoringColumnLabel,
                Messages.surveillanceColumnLabel };

        final ColumnLabelProvider[] clps = {
                new DeviceGroupLabelProvider(),
                new MonitoringAccessLabelProvider(),
                new SurveillanceAccessLabelProvider() };

        for (int i = 0; i < clps.length; i++) {
            final String title = titles[i];
            final TreeViewerColumn tvc = new TreeViewerColumn(viewer, SWT.LEFT);
            tvc.setLabelProvider(clps[i]);
            tvc.getColumn().setText(title);
            // Fixed pixel widths of 200 each for the device group, monitoring and surveillance
            // columns.
            tvc.getColumn().setWidth(this.accessWidths[i]);
        }
    }

    /**
     * Content provider for the device group tree of deviceAccessViewer.
     */
    private class GroupListContentProvider implements ITreeContentProvider {

        @Override
        public void dispose() {
            // Do nothing
        }

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            // Do nothing
        }

        @Override
        public Object[] getElements(Object inputElement) {
            // The input is the Object[] that holds the root. getChildren returns it unchanged, so
            // the root is the only top-level item.
            return getChildren(inputElement);
        }

        @Override
        public Object[] getChildren(Object parentElement) {
            // A device group's children come from the device group service on every call. An empty
            // list becomes null, which hasChildren reads as no children.
            if (parentElement instanceof DeviceGroup) {
                final List<DeviceGroup> groupList = UsersAndAccessComposite.this.deviceGroupModel.getChildGroups(
                        (DeviceGroup) parentElement);
                return !groupList.isEmpty() ? groupList.toArray() : null;
            } else if (parentElement instanceof Object[]) {
                return (Object[]) parentElement;
            } else {
                return null;
            }
        }

        @Override
        public Object getParent(Object element) {
            // Returns null for every element; this provider only walks down from the input.
            return null;
        }

        @Override
        public boolean hasChildren(Object element) {
            // Calls getChildren, so every expander check asks the service for the group's
            // children.
            return getChildren(element) != null;
        }
    }

    /**
     * This is where we place all the methods that will get the content for each
     * column in to the userViewer.
     */
    private class UserGroupsContentProvider implements ITreeContentProvider {

        @Override
        public void dispose() {
            // Do nothing
        }

        @SuppressWarnings("unchecked")
        @Override
        public Object[] getChildren(Object parentElement) {
            // A group's children are Users from the service's full user list, picked by one of
            // three rules that depend on the group's name. A group with no matching users returns
            // null, so it gets no expander.
            if (parentElement instanceof Group) {
                final Group group = (Group) parentElement;
                final Set<String> userstrings = group.getUsers();
                final List<User> users = new ArrayList<User>();
                final List<User> allUsers = UsersAndAccessComposite.this.userAndUserGroupsService.getUsers();

                // determine if a group has members
                if (group.getName().equals(UNASSIGNED)) {
                    // Unassigned: every user whose group list is empty and that is not a
                    // RemoteUser.
                    for (User user : allUsers) {
                        // Skip remote users
                        if (user.getGroups().isEmpty() && !(user instanceof RemoteUser)) {
                            users.add(user);
                        }
                    }
                } else if (group.getName().equals(REMOTE_USERS)) {
                    // Remote Users: every RemoteUser, whatever its groups.
                    for (User user : allUsers) {
                        if (user instanceof RemoteUser) {
                            users.add(user);
                        }
                    }
                } else {
                    // Any other group: the users whose username is in the group's set of member
                    // names, in the order of the service's user list.
                    for (User user : allUsers) {
                        if (userstrings.contains(user.getUsername())) {
                            users.add(user);
                        }
                    }
                }

                if (users.isEmpty()) {
                    return null;
                } else {
                    return users.toArray();
                }
            } else if (parentElement instanceof ArrayList) {
                // The synthetic groups are appended to the input list itself. When getChildren
                // runs on that list again, the name checks find them and nothing is added twice.
                final List<Group> groups = (ArrayList<Group>) parentElement;

                boolean unassignedExists = false;
                for (Group group : groups) {
                    if (group.getName().equals(UNASSIGNED)) {
                        unassignedExists = true;
                    }
                }

                // The Unassigned group is added whenever no group by that name is present, and the
                // field records it for later selection.
                if (!unassignedExists) {
                    UsersAndAccessComposite.this.unassignedGroup = new Group(UNASSIGNED);
                    groups.add(UsersAndAccessComposite.this.unassignedGroup);
                }

                boolean remoteExists = false;
                for (Group group : groups) {
                    if (group.getName().equals(REMOTE_USERS)) {
                        remoteExists = true;
                    }
                }

                // Remote Users is added only while at least one auth server is configured. With
                // none, remoteUsersGroup is not assigned here.
                if (!remoteExists
                        && !UsersAndAccessComposite.this.userAndUserGroupsService.getAuthServers().isEmpty()) {
                    UsersAndAccessComposite.this.remoteUsersGroup = new Group(REMOTE_USERS);
                    groups.add(UsersAndAccessComposite.this.remoteUsersGroup);
                }

                // Groups appear in list order: the service's groups first, then Unassigned, then
                // Remote Users when it was added.
                return groups.toArray();
            } else {
                return null;
            }
        }

        @Override
        public Object[] getElements(Object inputElement) {
            // Top-level elements come from the same method, so an ArrayList input yields the
            // groups.
            return getChildren(inputElement);
        }

        @Override
        public Object getParent(Object element) {
            return null;
        }

        @Override
        public boolean hasChildren(Object element) {
            // Each expander check recomputes the member list, and for the synthetic groups that
            // means scanning every user.
            return getChildren(element) != null;
        }

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            // Do nothing
        }
    }

    /**
     * The Device Group LabelProvider. This provides the content for the device
     * group column of deviceAccessViewer
     */
    public class DeviceGroupLabelProvider extends ColumnLabelProvider {

        @Override
        public String getText(Object element) {
            // Elements that are not a DeviceGroup get null text.
            String result = null;
            if (element instanceof DeviceGroup) {
                final DeviceGroup group = (DeviceGroup) element;
                // The root group is labelled with Messages.allDevices instead of its own label.
                if (UsersAndAccessComposite.this.deviceGroupModel.isRoot(group)) {
                    result = Messages.allDevices;
                } else {
                    result = group.getLabel();
                }
            }
            return result;
        }
    }

    /**
     * The Monitoring LabelProvider. This provides the content for the
     * Monitoring column of deviceAccessViewer.
     */
    public class MonitoringAccessLabelProvider extends ColumnLabelProvider {

        @Override
        public String getText(Object element) {
            // Text precedence: the system administration role on the assignee overrides
            // everything. Next comes the strongest monitoring role held directly, from admin down
            // to view without cameras. Then comes the role item of the nearest device group that
            // gives a monitoring role, and otherwise no access.
            if (element instanceof DeviceGroup) {
                // If the role is SysAdmin, that trumps anything---returns.
                if (UsersAndAccessComposite.this.assignee.hasSysAdminRole()) {
                    return RoleItemsModel.SYS_ADMIN_ACCESS;
                }

                final DeviceGroup group = (DeviceGroup) element;
                // The roles that the current assignee, user or group, holds directly on this
                // device group.
                final Set<Role> roles = UsersAndAccessComposite.this.assignee.getDeviceGroupRoles(group);

                if (roles.contains(Role.ROLE_BOT_ADMIN)) {
                    return ADMIN_ACCESS;
                } else if (roles.contains(Role.ROLE_BOT_VIEW_CONTROL)) {
                    return VIEW_CONTROL_ACCESS;
                } else if (roles.contains(Role.ROLE_BOT_VIEW)) {
                    return VIEW_ACCESS;
                } else if (roles.contains(Role.ROLE_BOT_VIEW_NO_CAMERAS)) {
                    return VIEW_NO_CAMERAS;
                } else {
                    // if it has no monitoring role here, use the role of the
                    // nearest device group it is a member of
                    final DeviceGroup parentGroup = UsersAndAccessComposite.this.assignee
                            .getNearestMemberGroup(UsersAndAccessComposite.this.deviceGroupModel, group,
                                    RoleItemsModel.DEVICE_ROLES, true);
                    // getNearestMemberGroup searches from this group using DEVICE_ROLES. A
                    // non-null result supplies the label of the assignee's active monitoring role
                    // item in that group.
                    if (parentGroup != null) {
                        final RoleItem roleItem = UsersAndAccessComposite.this.assignee
                                .getActiveDeviceGroupRoleItem(parentGroup, RoleItemsModel.DEVICE_ROLES);
                        return roleItem.getLabel();
                    }
                    return NO_ACCESS;
                }
            }
            return null;
        }

        @Override
        public Image getImage(Object element) {
            // Unlike getText, this method casts without a type check, so every element of the
            // access tree must be a DeviceGroup.
            final DeviceGroup group = (DeviceGroup) element;
            final DeviceGroup parentGroup = UsersAndAccessComposite.this.assignee.getNearestMemberGroup(
                    UsersAndAccessComposite.this.deviceGroupModel, group, RoleItemsModel.DEVICE_ROLES, true);
            // permission inherited from another group
            if (parentGroup != null && !group.getId().equals(parentGroup.getId())) {
                // The inherited icon is used when the nearest group giving a monitoring role is a
                // different group, compared by id.
                return UsersAndAccessComposite.this.inheritedImage;
            }
            // Otherwise the no-access icon is used when the group has no active monitoring role
            // and the assignee is not a system administrator. The member icon covers every
            // remaining case, including all system administrators.
            if (UsersAndAccessComposite.this.assignee.getActiveDeviceGroupRole(group, RoleItemsModel.DEVICE_ROLES) == null
                    && !UsersAndAccessComposite.this.assignee.hasSysAdminRole()) {
                return UsersAndAccessComposite.this.noAccessImage;
            } else {
                return UsersAndAccessComposite.this.nonInheritedImage;
            }
        }
    }

    /**
     * The Surveillance LabelProvider. This provides the content for the
     * Surveillance column of deviceAccessViewer.
     */
    public class SurveillanceAccessLabelProvider extends ColumnLabelProvider {

        @Override
        public String getText(Object element) {
            if (element instanceof DeviceGroup) {
                // If the role is SysAdmin, that trumps anything---returns.
                if (UsersAndAccessComposite.this.assignee.hasSysAdminRole()) {
                    return RoleItemsModel.SYS_ADMIN_ACCESS;
                }

                final DeviceGroup group = (DeviceGroup) element;
                final Set<Role> roles = UsersAndAccessComposite.this.assignee.getDeviceGroupRoles(group);

                // Same precedence as the monitoring column, over surveillance roles: admin, view
                // and tag, view, view without clips, then the nearest group found with SURV_ROLES,
                // then no access.
                if (roles.contains(Role.ROLE_SURV_ADMIN)) {
                    return ADMIN_ACCESS;
                } else if (roles.contains(Role.ROLE_SURV_VIEW_TAG)) {
                    return VIEW_TAG_ACCESS;
                } else if (roles.contains(Role.ROLE_SURV_VIEW)) {
                    return VIEW_ACCESS;
                } else if (roles.contains(Role.ROLE_SURV_VIEW_NO_CLIPS)) {
                    return VIEW_NO_CLIPS;
                } else {
                    // if it has no surveillance role here, use the role of the
                    // nearest device group it is a member of
                    final DeviceGroup parentGroup = UsersAndAccessComposite.this.assignee.getNearestMemberGroup(
                            UsersAndAccessComposite.this.deviceGroupModel, group, RoleItemsModel.SURV_ROLES, true);
                    // Inherited surveillance access shows the label of the active surveillance
                    // role item in the nearest group found.
                    if (parentGroup != null) {
                        final RoleItem roleItem = UsersAndAccessComposite.this.assignee
                                .getActiveDeviceGroupRoleItem(parentGroup, RoleItemsModel.SURV_ROLES);
                        return roleItem.getLabel();
                    }
                    return NO_ACCESS;
                }
            }
            return null;
        }

        @Override
        public Image getImage(Object element) {
            // Same icon rules as the monitoring column, computed over SURV_ROLES.
            final DeviceGroup group = (DeviceGroup) element;
            final DeviceGroup parentGroup = UsersAndAccessComposite.this.assignee.getNearestMemberGroup(
                    UsersAndAccessComposite.this.deviceGroupModel, group, RoleItemsModel.SURV_ROLES, true);
            // permission inherited from another group
            if (parentGroup != null && !group.getId().equals(parentGroup.getId())) {
                return UsersAndAccessComposite.this.inheritedImage;
            }
            if (UsersAndAccessComposite.this.assignee.getActiveDeviceGroupRole(group, RoleItemsModel.SURV_ROLES) == null
                    && !UsersAndAccessComposite.this.assignee.hasSysAdminRole()) {
                return UsersAndAccessComposite.this.noAccessImage;
            } else {
                return UsersAndAccessComposite.this.nonInheritedImage;
            }
        }
    }

    /**
     * The IsAdmin LabelProvider. This provides the content for a user's
     * sysadmin rights of this application. This just displays whether the user
     * is a sysadmin or not.
     */
    public static class IsAdminLabelProvider extends ColumnLabelProvider {

        @Override
        public String getText(Object element) {
            // A user counts as admin when its own roles, or the roles of any of its groups,
            // contain ROLE_NBC_ADMIN; a null role or group list counts as none. A group counts as
            // admin only through its own roles. Any other element shows no.
            boolean isAdmin = false;
            Set<Role> roles = new HashSet<Role>();
            if (element instanceof User) {
                final IUser user = (IUser) element;
                final Set<Role> tempRoles = user.getRoles();
                if (tempRoles != null && tempRoles.contains(Role.ROLE_NBC_ADMIN)) {
                    isAdmin = true;
                }
                final List<Group> groups = user.getGroups();
                if (groups != null) {
                    for (Group group : groups) {
                        if (group.getRoles().contains(Role.ROLE_NBC_ADMIN)) {
                            isAdmin = true;
                        }
                    }
                }
            } else if (element instanceof Group) {
                final Group group = (Group) element;
                roles = group.getRoles();
                if (roles.contains(Role.ROLE_NBC_ADMIN)) {
                    isAdmin = true;
                }
            }
            return (isAdmin ? Messages.yes : Messages.no);
        }
    }

    /**
     * The User Authentication LabelProvider. This provides the content for Type
     * column of userViewer.
     */
    public class UserAuthenticationLabelProvider extends ColumnLabelProvider {

        @Override
        public String getText(Object element) {
            // The branch order tests LDAP users before plain users, and remote groups before plain
            // groups.
            String text = null;
            if (element instanceof LdapRemoteUser) {
                final LdapRemoteUser ldapUser = (LdapRemoteUser) element;
                // An LDAP user whose id is on no auth server's user list gets the label of the
                // default LDAP server configuration. Otherwise the text is the remote user label
                // followed by that server's label.
                if (UsersAndAccessComposite.this.userAndUserGroupsService.getAuthServer(
                        ldapUser.getUserId(), LdapNameType.Type.users) == null) {
                    // Use default LDAP server label if user is non-existent on user list of any LDAP server
                    text = UsersAndAccessComposite.this.userAndUserGroupsService.getDefaultLdapServerConfig()
                            .getLabel();
                } else if (UsersAndAccessComposite.this.userAndUserGroupsService.getAuthServer(
                        ldapUser.getUserId(), LdapNameType.Type.users) != null) {
                    // Use the LDAP server config label whose user list include the given user
                    text = Messages.remoteUserLabel + ": "
                            + UsersAndAccessComposite.this.userAndUserGroupsService.getAuthServer(
                                    ldapUser.getUserId().intValue(), LdapNameType.Type.users).getLabel();
                }
            } else if (element instanceof User) {
                text = Messages.localUserLabel;
            } else if (element instanceof RemoteGroup) {
                final RemoteGroup remoteGroup = (RemoteGroup) element;
                // Remote groups follow the same rule, using the auth servers' group lists.
                if (UsersAndAccessComposite.this.userAndUserGroupsService.getAuthServer(
                        remoteGroup.getGroupId(), LdapNameType.Type.groups) == null) {
                    text = UsersAndAccessComposite.this.userAndUserGroupsService.getDefaultLdapServerConfig()
                            .getLabel();
                } else {
                    text = Messages.remoteGroupLabel + ": "
                            + UsersAndAccessComposite.this.userAndUserGroupsService.getAuthServer(
                                    remoteGroup.getGroupId().intValue(), LdapNameType.Type.groups).getLabel();
                }
            } else if (element instanceof Group) {
                // Plain groups: the synthetic Unassigned and Remote Users groups, matched by name,
                // get their own type text; any other group is a local group.
                if (((Group) element).getName().equals(UNASSIGNED)) {
                    text = Messages.unassignedUsersGroup;
                } else if (((Group) element).getName().equals(REMOTE_USERS)) {
                    text = Messages.remoteUsersGroup;
                } else {
                    text = Messages.localGroupLabel;
                }
            }
            return text;
        }
    }

    /**
     * The User or User Group LabelProvider. This provides the content for name
     * column of userViewer.
     */
    public static class UserOrGroupLabelProvider extends ColumnLabelProvider {

        // Do the images
        private final ImageDescriptor groupImageDescriptor = AbstractUIPlugin.imageDescriptorFromPlugin(
                "com.obmenix.isxc.usergroups.ui", "resources/images/User Group Business.png");
        private final ImageDescriptor userImageDescriptor = AbstractUIPlugin.imageDescriptorFromPlugin(
                "com.obmenix.isxc.usergroups.ui", "resources/images/User Business Female.png");
        private final ImageDescriptor unassignedImageDescriptor = AbstractUIPlugin
                .imageDescriptorFromPlugin("com.obmenix.isxc.usergroups.ui", "resources/images/unassignedusers.png");
        private final ImageDescriptor remoteUsersImageDescriptor = AbstractUIPlugin
                .imageDescriptorFromPlugin("com.obmenix.isxc.usergroups.ui", "resources/images/remoteUsers.png");
        private final ImageDescriptor remoteUserImageDescriptor = AbstractUIPlugin
                .imageDescriptorFromPlugin("com.obmenix.isxc.usergroups.ui", "resources/images/remoteUser16_3.png");
        private final ImageDescriptor remoteGroupImageDescriptor = AbstractUIPlugin
                .imageDescriptorFromPlugin("com.obmenix.isxc.usergroups.ui", "resources/images/remoteUserGroup16.png");
        /**
         * The decorator adjusts both the text and the icon of every element, and it is disposed
         * together with the provider.
         */
        private final UserAndUserGroupsDecorator decorator = new UserAndUserGroupsDecorator();

        // The final images from each image descriptor
        private final Image groupImage;
        private final Image userImage;
        private final Image unassignedImage;
        private final Image remoteUsersImage;
        private final Image remoteUserImage;
        private final Image remoteGroupImage;

        /**
         * Creates the six images once per provider instance; dispose() frees them.
         */
        public UserOrGroupLabelProvider() {
            this.userImage = this.userImageDescriptor.createImage();
            this.groupImage = this.groupImageDescriptor.createImage();
            this.unassignedImage = this.unassignedImageDescriptor.createImage();
            this.remoteUsersImage = this.remoteUsersImageDescriptor.createImage();
            this.remoteUserImage = this.remoteUserImageDescriptor.createImage();
            this.remoteGroupImage = this.remoteGroupImageDescriptor.createImage();
        }

        @Override
        public String getText(Object element) {
            // Groups show their name and users their username, both passed through the decorator.
            // Any other element shows an empty string.
            String returnString = EMPTY;
            returnString = element instanceof Group ? this.decorator.decorateText(((Group) element).getName(), element)
                    : returnString;
            returnString = element instanceof User ? this.decorator.decorateText(((User) element).getUsername(),
                    element) : returnString;
            return returnString;
        }

        @Override
        public Image getImage(Object element) {
            Image image = null;
            // String elements also get the user icon, and LDAP remote users get the remote user
            // icon.
            if (element instanceof User || element instanceof String) {
                if (element instanceof LdapRemoteUser) {
                    image = this.decorator.decorateImage(this.remoteUserImage, element);
                } else {
                    image = this.decorator.decorateImage(this.userImage, element);
                }
            } else if (element instanceof Group) {
                // The synthetic groups are matched by name before the RemoteGroup test, so a
                // remote group named like one of them gets the synthetic icon.
                if (((Group) element).getName().equals(UNASSIGNED)) {
                    image = this.decorator.decorateImage(this.unassignedImage, element);
                } else if (((Group) element).getName().equals(REMOTE_USERS)) {
                    image = this.decorator.decorateImage(this.remoteUsersImage, element);
                } else if (element instanceof RemoteGroup) {
                    image = this.decorator.decorateImage(this.remoteGroupImage, element);
                } else {
                    image = this.decorator.decorateImage(this.groupImage, element);
                }
            }
            return image;
        }

        /**
         * Frees every image created in the constructor, and the decorator; none of them may be
         * used after this.
         */
        @Override
        public void dispose() {
            this.userImage.dispose();
            this.groupImage.dispose();
            this.unassignedImage.dispose();
            this.remoteUsersImage.dispose();
            this.remoteUserImage.dispose();
            this.remoteGroupImage.dispose();
            this.decorator.dispose();
        }
    }

    /**
     * The Roles LabelProvider. This provides the content for a User or Group
     * Role.
     */
    public class RolesLabelProvider extends ColumnLabelProvider {

        @Override
        public String getText(Object element) {

            // For a user, the roles are the union of its own roles and those of its groups, with
            // null lists skipped. For a group, they are its own role set.
            Set<Role> roles = new HashSet<Role>();
            if (element instanceof User) {
                final IUser user = (IUser) element;
                final Set<Role> tempRoles = user.getRoles();
                if (tempRoles != null) {
                    roles.addAll(tempRoles);
                }
                final List<Group> groups = user.getGroups();
                if (groups != null) {
                    for (Group group : groups) {
                        roles.addAll(group.getRoles());
                    }
                }
            } else if (element instanceof Group) {
                final Group group = (Group) element;
                roles = group.getRoles();
            }
            final StringBuilder sb = new StringBuilder();

            // Only roles in RoleItemsModel.getOrderedDisplayRoles() are shown, each as the roles
            // service's display string followed by the separator, in the role set's iteration
            // order.
            for (Role role : roles) {
                if (RoleItemsModel.getOrderedDisplayRoles().contains(role)) {
                    sb.append(UsersAndAccessComposite.this.rolesService.getDisplayString(role.getFamily(),
                            role.getName())).append(Messages.seperator);
                }
            }

            // A trailing separator is cut by removing one character. When no role is displayable,
            // the result is an empty string.
            String text = sb.toString();
            if (text.endsWith(Messages.seperator)) {
                text = text.substring(0, text.length() - 1);
            }
            return text;
        }
    }

    /**
     * The Member Of LabelProvider. This LabelProvider provides the group
     * membership content of a user or group.
     */
    public static class MemberOfLabelProvider extends ColumnLabelProvider {

        @Override
        public String getText(Object element) {
            // Joins a user's group names, or a group's member usernames, with the separator. The
            // result is null when there are none.
            String text = null;
            if (element instanceof User) {
                final IUser user = (IUser) element;
                final StringBuilder sb = new StringBuilder();
                for (Group group : user.getGroups()) {
                    sb.append(group.getName()).append(Messages.seperator);
                }
                // The last character, the trailing separator, is removed only when something was
                // appended. For groups A and B the text is A, the separator, then B.
                if (!user.getGroups().isEmpty()) {
                    final String s = sb.toString();
                    text = s.substring(0, s.length() - 1);
                }
            } else if (element instanceof Group) {
                final Group group = (Group) element;
                final StringBuilder sb = new StringBuilder();
                for (String user : group.getUsers()) {
                    sb.append(user).append(Messages.seperator);
                }
                if (!group.getUsers().isEmpty()) {
                    final String s = sb.toString();
                    text = s.substring(0, s.length() - 1);
                }
            }
            return text;
        }
    }

    /**
     * Custom action class to enable the view detail toggle on the context menu
     * and the toolbar.
     */
    private class DetailsAction extends Action {

        // Bitmap image for details and access viewer buttons
        private final ImageDescriptor detailsImageDescriptor = AbstractUIPlugin.imageDescriptorFromPlugin(
                "com.obmenix.isxc.usergroups.ui", "resources/images/userandusergroupdetails.png");
        // Flag to indicate button vs. action
        private boolean isButton;

        /**
         * isButton picks the toolbar label or the context menu label; both kinds are radio-style
         * actions.
         */
        public DetailsAction(boolean isButton) {
            super(isButton ? Messages.userDetailsButtonName : Messages.detailsActionContext, IAction.AS_RADIO_BUTTON);
            this.isButton = isButton;
        }

        @Override
        public ImageDescriptor getImageDescriptor() {
            // Only the toolbar instance has an image; the context menu entry is text only.
            return this.isButton ? this.detailsImageDescriptor : null;
        }

        @Override
        public void run() {
            // Sets the radio state of all four toggle actions, not just this one, so the toolbar
            // and the menu stay in step, then shows the details view.
            UsersAndAccessComposite.this.detailsActionContext.setChecked(true);
            UsersAndAccessComposite.this.accessActionContext.setChecked(false);
            UsersAndAccessComposite.this.detailsAction.setChecked(true);
            UsersAndAccessComposite.this.accessAction.setChecked(false);
            UsersAndAccessComposite.this.viewDetails = true;
            displayView();
        }
    }

    /**
     * Custom action class to enable the view device accesses toggle on the
     * context menu and the toolbar.
     */
    private class AccessAction extends Action {

        // Bitmap image for details and access viewer buttons
        private final ImageDescriptor accessImageDescriptor = AbstractUIPlugin.imageDescriptorFromPlugin(
                "com.obmenix.isxc.usergroups.ui", "resources/images/devicegroupaccess_2b.png");
        // Flag to indicate button vs. action
        private boolean isButton;

        /**
         * Built the same way as DetailsAction, with the access labels and image.
         */
        public AccessAction(boolean isButton) {
            super(isButton ? Messages.deviceAccessButtonName : Messages.deviceGroupAccessContext, IAction.AS_RADIO_BUTTON);
            this.isButton = isButton;
        }

        @Override
        public ImageDescriptor getImageDescriptor() {
            return this.isButton ? this.accessImageDescriptor : null;
        }

        @Override
        public void run() {
            // Mirrors DetailsAction.run: it checks both access actions, unchecks both details
            // actions and shows the access view. switchViews also calls this to change views from
            // code.
            UsersAndAccessComposite.this.detailsActionContext.setChecked(false);
            UsersAndAccessComposite.this.accessActionContext.setChecked(true);
            UsersAndAccessComposite.this.detailsAction.setChecked(false);
            UsersAndAccessComposite.this.accessAction.setChecked(true);
            UsersAndAccessComposite.this.viewDetails = false;
            displayView();
        }
    }

    /**
     * Custom action class to delete a user or group from the list viewer.
     */
    private class DeleteAction extends Action {

        // Constructor
        public DeleteAction() {
            super(Messages.deleteContext);
        }

        @Override
        public void run() {
            // Same path as the remove button and the Delete key.
            removeSelected();
        }
    }

    /**
     * Custom action class to edit a user or group from the list viewer.
     */
    private class EditAction extends Action {

        // Constructor
        public EditAction() {
            super(Messages.editContext);
        }

        @Override
        public void run() {
            // Same path as the edit button and a double-click.
            editSelected();
        }
    }

    /**
     * Custom action class to add a user to the NBC database and to userViewer.
     */
    private class AddUserAction extends Action {

        // Constructor
        public AddUserAction() {
            super(Messages.addUserContext);
        }

        @Override
        public void run() {
            UsersAndAccessComposite.this.addUser();
            // Marks the add as started here, so the resulting add callback may offer the view
            // switch. AddUserToGroupAction and AddGroupAction do the same.
            UsersAndAccessComposite.this.justAdded = true;
        }
    }

    /**
     * Custom action class to add a user to a group in the NBC database and to
     * userViewer.
     */
    private class AddUserToGroupAction extends Action {

        // Constructor
        public AddUserToGroupAction() {
            super(Messages.addUserToGroupContext);
        }

        @Override
        public void run() {
            UsersAndAccessComposite.this.addUserToGroup();
            UsersAndAccessComposite.this.justAdded = true;
        }
    }

    /**
     * Custom action class to add a group to the NBC database and to userViewer.
     */
    private class AddGroupAction extends Action {

        // Constructor
        public AddGroupAction() {
            super(Messages.addGroupContext);
        }

        @Override
        public void run() {
            // The same dialog call as the add group button.
            final GroupDialog groupDialog = new GroupDialog(
                    PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), new Group(), true);
            groupDialog.open();
            UsersAndAccessComposite.this.justAdded = true;
        }
    }

    /**
     * Implementations of IDeviceGroupModelListener & IUserAndUserGroupListener
     */
    @Override
    public void deviceGroupAdded(DeviceGroup group) {
        // Every kind of device group change takes the same full reload path.
        updateDeviceAccessViewer();
    }

    @Override
    public void deviceGroupRemoved(DeviceGroup group) {
        updateDeviceAccessViewer();
    }

    @Override
    public void deviceGroupUpdated(DeviceGroup group, Collection<String> devicesAdded,
            Collection<String> devicesRemoved) {
        updateDeviceAccessViewer();
    }

    private void updateDeviceAccessViewer() {
        // The reload runs later on the UI thread, so the viewer is only touched from the display
        // thread.
        Display.getDefault().asyncExec(new Runnable() {

            @Override
            public void run() {
                // Skips the reload once JFace has cleared the viewer's content provider, which it
                // does when the viewer is disposed.
                if (UsersAndAccessComposite.this.deviceAccessViewer.getContentProvider() != null) {
                    // Expansion state is captured before setInput, which recreates the items, and
                    // restored afterwards by element and by tree path.
                    final Object[] expandedElements = UsersAndAccessComposite.this.deviceAccessViewer
                            .getExpandedElements();
                    final TreePath[] expandedTreePaths = UsersAndAccessComposite.this.deviceAccessViewer
                            .getExpandedTreePaths();
                    UsersAndAccessComposite.this.deviceAccessViewer.setInput(
                            new Object[] { UsersAndAccessComposite.this.deviceGroupModel.getRoot() });
                    UsersAndAccessComposite.this.deviceAccessViewer.refresh();
                    UsersAndAccessComposite.this.deviceAccessViewer.setExpandedElements(expandedElements);
                    UsersAndAccessComposite.this.deviceAccessViewer.setExpandedTreePaths(expandedTreePaths);
                }
            }
        });
    }

    @Override
    public void userOrGroupAdded(final Object eventObject) {
        // Runs later on the UI thread; the event object is the new user or group.
        Display.getDefault().asyncExec(new Runnable() {

            @Override
            public void run() {
                if (UsersAndAccessComposite.this.userViewer.getContentProvider() != null) {
                    // A new remote group is appended to the current input list. A new remote user
                    // leaves the input as it is. Anything else reloads the group list from the
                    // service.
                    if (eventObject instanceof RemoteGroup) {
                        @SuppressWarnings("unchecked")
                        List<Group> input = (List<Group>) UsersAndAccessComposite.this.userViewer.getInput();
                        input.add((Group) eventObject);
                        UsersAndAccessComposite.this.userViewer.setInput(input);
                    } else if (!(eventObject instanceof RemoteUser)) {
                        UsersAndAccessComposite.this.userViewer.setInput(
                                UsersAndAccessComposite.this.userAndUserGroupsService.getGroups());
                    }
                    // Expanding everything creates the tree items, so the new element can then be
                    // selected.
                    UsersAndAccessComposite.this.userViewer.expandAll();
                    // select the item just added
                    UsersAndAccessComposite.this.userViewer.setSelection(new StructuredSelection(eventObject));
                    // Always passes true as an add event; switchViews decides whether to ask, and
                    // clears justAdded.
                    switchViews(true, eventObject);
                }
            }
        });
    }

    @Override
    public void userOrGroupRemoved(final Object eventObject) {
        Display.getDefault().asyncExec(new Runnable() {
            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                // The same disposal guard as the other callbacks.
                if (UsersAndAccessComposite.this.userViewer.getContentProvider() != null) {
                    if (eventObject instanceof RemoteGroup) {
                        List<Group> input = (List<Group>) UsersAndAccessComposite.this.userViewer.getInput();
                        Group toRemove = null;
                        // A removed remote group is found in the input by name, and the loop keeps
                        // the last match. Other removals, apart from remote users, reload the
                        // group list.
                        for (Group group : input) {
                            if (group.getName().equals(((Group) eventObject).getName())) {
                                toRemove = group;
                            }
                        }

                        // When no group matched, toRemove is null and the list is left unchanged.
                        input.remove(toRemove);
                        UsersAndAccessComposite.this.userViewer.setInput(input);

                    } else if (!(eventObject instanceof RemoteUser)) {
                        UsersAndAccessComposite.this.userViewer.setInput(
                                UsersAndAccessComposite.this.userAndUserGroupsService.getGroups());
                    }
                    // After the rebuild, the selection moves to Remote Users for a removed remote
                    // user and to Unassigned otherwise. The selection listener then updates the
                    // assignee and the buttons.
                    UsersAndAccessComposite.this.userViewer.expandAll();
                    // select the Unassigned group so new additions can be made, or if it a remote user that was deleted select Remote Users group
                    if ((eventObject instanceof RemoteUser)) {
                        UsersAndAccessComposite.this.userViewer.setSelection(
                                new StructuredSelection(UsersAndAccessComposite.this.remoteUsersGroup));
                    } else {
                        UsersAndAccessComposite.this.userViewer.setSelection(
                                new StructuredSelection(UsersAndAccessComposite.this.unassignedGroup));
                    }
                }
            }
        });
    }

    @Override
    public void userOrGroupUpdated(final Object userOrGroup) {
        Display.getDefault().asyncExec(new Runnable() {

            @Override
            public void run() {
                if (UsersAndAccessComposite.this.userViewer.getContentProvider() != null) {
                    // retrieve content
                    UsersAndAccessComposite.this.userViewer.setInput(
                            UsersAndAccessComposite.this.userAndUserGroupsService.getGroups());
                    // update the UI
                    UsersAndAccessComposite.this.userViewer.refresh();
                    // Any update reloads the group list and refreshes the labels. Expansion comes
                    // back by expanding everything, and the selection is not set here.
                    UsersAndAccessComposite.this.userViewer.expandAll();
                }
            }
        });
    }

    /**
     * Offers to change to the device access view upon adding a local user or
     * group.
     */
    private void switchViews(boolean isAddEvent, Object eventObject) {
        // Offers the switch only after an add started here, and only while the details view is
        // showing. The question is asked for a local user or a local group, and a yes answer runs
        // the access action as if its toggle had been pressed.
        if (isSwitchingAppropriate(isAddEvent) && (isNonRemoteUser(eventObject) || isNonRemoteGroup(eventObject))) {
            this.accessAction.run();
        }
        // justAdded is cleared whatever the outcome, so a later add started elsewhere does not
        // prompt.
        this.justAdded = false;
    }

    private boolean isSwitchingAppropriate(boolean isAddEvent) {
        // All three conditions must hold; in the access view there is nothing to switch to.
        return this.justAdded && isAddEvent && this.viewDetails;
    }

    private boolean isNonRemoteUser(Object obj) {
        // Short-circuit evaluation asks the question only for User objects that are not a
        // RemoteUser, and the result is the user's answer.
        return obj instanceof User && !(obj instanceof RemoteUser) && MessageDialog.openQuestion(
                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                SWITCH_VIEWS_DIALOG_TITLE,
                SWITCH_VIEWS_DIALOG_MESSAGE_USER);
    }

    private boolean isNonRemoteGroup(Object obj) {
        // The same for groups that are not a RemoteGroup, using the group question.
        return (obj instanceof Group) && !(obj instanceof RemoteGroup) && MessageDialog.openQuestion(
                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                SWITCH_VIEWS_DIALOG_TITLE,
                SWITCH_VIEWS_DIALOG_MESSAGE_GROUP);
    }
}
