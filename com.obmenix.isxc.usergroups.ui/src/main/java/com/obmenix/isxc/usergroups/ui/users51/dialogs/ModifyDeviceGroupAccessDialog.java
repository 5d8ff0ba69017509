/*
 * Lets the user choose, for one device group, one role per role-item group with radio buttons,
 * read back with getRoles. The constructor builds a DeviceGroupRolesControlGroup for each
 * RoleItemGroup and registers an observer with the device group service that close removes; if the
 * edited group is removed, the dialog warns and closes with CANCEL. When its controls are built,
 * each control group preselects the assignee's explicit role on this group or else the last item,
 * labels that item with any inherited role, and disables radios outside a range set by ancestors
 * and child groups. All sets share one tag-to-button map that the surveillance check reads.
 */
package com.obmenix.isxc.usergroups.ui.users51.dialogs;

import com.obmenix.isxc.device.model.group.IDeviceGroupModelListener;
import com.obmenix.isxc.device.model.group.IDeviceGroupService;
import com.obmenix.isxc.usergroups.ui.Messages;
import com.obmenix.isxc.usergroups.ui.users51.DeviceGroupRoleAssignee;
import com.obmenix.isxc.usergroups.ui.users51.RoleItem;
import com.obmenix.isxc.usergroups.ui.users51.RoleItemGroup;
import com.obmenix.isxc.usergroups.ui.users51.RoleItemsModel;
import com.obmenix.isxc.widgetutils.WidgetUtils;
import com.obmenix.varlib.model.devices.DeviceGroup;
import com.obmenix.varlib.model.security.Role;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * This dialog class allows a user to modify device group roles.
 */
public class ModifyDeviceGroupAccessDialog extends TitleAreaDialog {

    /* message constants */
    private static final String DIALOG_TITLE =
            Messages.configDeviceGroupDialogTitle;

    private static final String DEFAULT_TITLE =
            Messages.configDeviceGroupTitle;

    private static final String DEFAULT_MESSAGE =
            Messages.configDeviceGroupDefaultMessage;

    private static final String INHERITED_ACCESS =
            Messages.configDeviceGroupInheritedAccess;
    
    private static final String MODEL_CHANGE_ERROR_TITLE =
        Messages.errorConcurrentModelChangeTitle;

    private static final String MODEL_CHANGE_ERROR_MESSAGE =
        Messages.errorConcurrentModelDeleteMessage;

    private static final String EMPTY = "";

    private static final String SPACE = " ";
    
    /**
     * Data key under which each radio button keeps its RoleItem; the selection listener reads the
     * role back through it.
     */
    private static final String ROLE_KEY = "ROLE";

    /**
     * Answers which device group nearest to deviceGroup holds a role and which RoleItem matches
     * it; preselection, labels and the enabled range all come from these answers.
     */
    private DeviceGroupRoleAssignee assignee;

    private String title;

    private IDeviceGroupService groupModel;

    private DeviceGroup deviceGroup;

    private DeviceGroupRolesControlGroup[] rolesControlGroups;
    
    private DeviceGroupModelObserver deviceGroupModelObserver;

    private Button okButton;

    /**
     * Shared by all control groups and keyed by RoleItem tag, so a later set's button replaces an
     * earlier one with the same tag; checkForErrors looks up surveillance and device tags from
     * different sets here.
     */
    private final Map<String, Button> buttonMap =
            new HashMap<String, Button>();

    public ModifyDeviceGroupAccessDialog(Shell parentShell,
            DeviceGroupRoleAssignee assignee, DeviceGroup deviceGroup,
            IDeviceGroupService groupModel, RoleItemGroup[] roleItemGroups) {
        this(parentShell, assignee, deviceGroup, groupModel, roleItemGroups, DIALOG_TITLE);
    }

    public ModifyDeviceGroupAccessDialog(Shell parentShell,
            DeviceGroupRoleAssignee assignee, DeviceGroup deviceGroup,
            IDeviceGroupService groupModel, RoleItemGroup[] roleItemGroups, String title) {

        super(parentShell);

        setShellStyle(getShellStyle() | SWT.RESIZE);
        this.assignee = assignee;
        this.deviceGroup = deviceGroup;
        this.groupModel = groupModel;
        this.title = title;

        // One control group per RoleItemGroup, in the given order, which is also the order their
        // boxes appear in the dialog area.
        this.rolesControlGroups =
                new DeviceGroupRolesControlGroup[roleItemGroups.length];

        int idx = 0;

        for (RoleItemGroup roleItemGroup : roleItemGroups) {
            rolesControlGroups[idx++] =
                    new DeviceGroupRolesControlGroup(roleItemGroup);
        }

        deviceGroupModelObserver = new DeviceGroupModelObserver();
        // The observer is live from construction, before the dialog opens, until close removes it.
        groupModel.addDeviceGroupModelListener(deviceGroupModelObserver);
    }

    @Override
    protected void configureShell(Shell newShell) {

        super.configureShell(newShell);
        // A null title gives an empty shell title.
        newShell.setText(title == null ? EMPTY : title);
    }

    @Override
    protected Control createContents(Composite parent) {
        
        PlatformUI
            .getWorkbench()
                .getHelpSystem()
                    .setHelp(
                        parent,
                        "com.obmenix.isxc.usergroups.ui.ConfigureDeviceGroupRolesContextId");
        setHelpAvailable(true);

        // Title and message are set after super.createContents, once the title area exists.
        Control contents = super.createContents(parent);
        
        String allDevicesLabel = null;
        // The root group is titled with the all-devices label rather than its own label; either
        // value fills the placeholder in DEFAULT_TITLE.
        if (groupModel.isRoot(deviceGroup)) {
            allDevicesLabel = Messages.configDeviceGroupAllDevicesLabel;
        } else {
            allDevicesLabel = deviceGroup.getLabel();
        }
        
        setTitle(NLS.bind(DEFAULT_TITLE, allDevicesLabel));
        setMessage(DEFAULT_MESSAGE);

        return contents;
    }

    

    @Override
    protected Control createDialogArea(Composite parent) {

        Composite comp = (Composite) super.createDialogArea(parent);

        for (DeviceGroupRolesControlGroup rolesControlsGroup : rolesControlGroups) {
            // Each set adds a bordered box to the dialog area, in rolesControlGroups order, and
            // registers its buttons in buttonMap.
            rolesControlsGroup.createGroupControls(comp);
        }

        WidgetUtils.addTabHighlighting(parent);

        return comp;
    }

    @Override
    protected Control createButtonBar(Composite parent) {

        Control control = super.createButtonBar(parent);
        // okButton is kept for checkForErrors. JFace builds the dialog area before the button bar,
        // so okButton is still null while the radios are set up; nothing calls it then because
        // setSelection fires no selection event. OK therefore starts enabled whatever the
        // preselected roles are, until a radio is chosen.
        this.okButton = getButton(OK);
        this.okButton.setEnabled(true);

        return control;
    }

    /**
     * Collects the current role of each set, skipping sets with none; equal roles from different
     * sets collapse into one entry of the set.
     */
    public Set<Role> getRoles() {
        Set<Role> roles = new HashSet<Role>();
        
        for (DeviceGroupRolesControlGroup rolesControlsGroup : rolesControlGroups) {
            Role current = rolesControlsGroup.getCurrentRole();
            if(current!= null)
                roles.add(current);
        }
        
        return roles;
    }    
    
    @Override
    public boolean close() {
        // Clearing the observer makes repeated close calls, including the one from the removal
        // handler, skip the removal.
        if (groupModel != null && deviceGroupModelObserver != null) {
            groupModel.removeDeviceGroupModelListener(deviceGroupModelObserver);
            deviceGroupModelObserver = null;
        }

        return super.close();
    }

    /**
     * Inner class for getting device group listener events.
     */
    private class DeviceGroupModelObserver implements
            IDeviceGroupModelListener {

        public void deviceGroupAdded(DeviceGroup group) {
            // Not interested in this event.
        }

        /**
         * Matched by id. Nulling deviceGroup, on the UI thread, makes later removals of it skip
         * the warning, so only one warning and close are shown.
         */
        public void deviceGroupRemoved(DeviceGroup group) {
            // Determine if device group under test is the one deleted
            DeviceGroup editedGroup = deviceGroup;
            // deviceGroup is read once into a local so the null check and the id comparison see
            // the same value even if the UI thread clears the field meanwhile.
            if (editedGroup != null
                    && group.getId().equals(editedGroup.getId())) {
                // Warn the user and close the dialog on the UI thread.
                Display.getDefault().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        // Skipped once the dialog is closed or an earlier removal was handled.
                        if (deviceGroup == null || getShell() == null || getShell().isDisposed()) {
                            return;
                        }
                        // Cleared before the MessageBox opens, because other queued runnables can
                        // run while it is open; those then return early.
                        deviceGroup = null;
                        MessageBox mb =
                            new MessageBox(ModifyDeviceGroupAccessDialog.this.getShell(),
                                           SWT.OK | SWT.ICON_WARNING);
                        mb.setText(MODEL_CHANGE_ERROR_TITLE);
                        mb.setMessage(MODEL_CHANGE_ERROR_MESSAGE);
                        mb.open();
                        // CANCEL is set as the return code before close, so open reports the
                        // dialog as cancelled.
                        ModifyDeviceGroupAccessDialog.this.setReturnCode(IDialogConstants.CANCEL_ID);
                        ModifyDeviceGroupAccessDialog.this.close();
                    }
                });
            }
        }

        public void deviceGroupUpdated(DeviceGroup group, Collection<String> devicesAdded, Collection<String> devicesRemoved) {
            // Not interested in this event.
        }
    }

    protected class DeviceGroupRolesControlGroup {

        private final String groupName;
        private final RoleItem[] groupRoleItems;
        /**
         * Set only when this group's own explicit role is preselected or when a radio is newly
         * selected; it stays null when the last item is preselected, so getRoles then leaves this
         * set out.
         */
        private Role currentRole;


        public DeviceGroupRolesControlGroup(String groupName,
                RoleItem[] groupRoleItems) {

            this.groupName = groupName;
            this.groupRoleItems = groupRoleItems;
        }

        public DeviceGroupRolesControlGroup(RoleItemGroup roleItemGroup) {
            this.groupName = roleItemGroup.getName();
            this.groupRoleItems = roleItemGroup.getItems();
        }

        public void createGroupControls(Composite parentComposite) {

            // SWT radio buttons sharing this parent exclude each other, so each box holds one
            // selection.
            org.eclipse.swt.widgets.Group buttonGroup =
                    new org.eclipse.swt.widgets.Group(parentComposite, SWT.NONE);

            buttonGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
                                                   true));
            buttonGroup.setLayout(new GridLayout(1, true));
            buttonGroup.setText(groupName);

            for (RoleItem roleItem : groupRoleItems) {
                Button button = new Button(buttonGroup, SWT.RADIO);
                button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
                                                  false));
                button.setText(roleItem.getLabel());
                button.setData(ROLE_KEY, roleItem);
                button.addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
                        Button btn = (Button) e.getSource();
                        // Deselecting a radio also fires widgetSelected, so only the newly
                        // selected button updates currentRole.
                        if(btn.getSelection())
                        {
                            // The role may be null for an item without one, and getRoles then
                            // skips this set.
                            currentRole = ((RoleItem) button.getData(ROLE_KEY)).getRole();
                            checkForErrors();
                        }
                    }
                });

                buttonMap.put(roleItem.getTag(), button);
            }

            // Selection and labels are set first, then enablement; neither step runs
            // checkForErrors.
            configurePrivControls();
            enablePrivControls();
        }
        
        /**
         * Checks for viewer level permissions, and surveillance roles
         */
        private void checkForErrors() {
            // OK is blocked when any of the four surveillance radios is selected while the
            // NONE_BOT_KEY radio is selected and still carries the plain NO_ACCESS text.
            // configurePrivControls replaces that text with an inherited-role label when an
            // ancestor holds a role, so in that case the check passes. Each of these six tags must
            // have a button in buttonMap.
            if ((buttonMap.get(RoleItemsModel.ADMIN_SURV_KEY).getSelection() || 
                    buttonMap.get(RoleItemsModel.VIEW_SURV_KEY).getSelection() || 
                    buttonMap.get(RoleItemsModel.VIEW_SURV_NO_CLIPS_KEY).getSelection() ||
                    buttonMap.get(RoleItemsModel.VIEW_PLUS_SURV_KEY).getSelection()) &&
                    buttonMap.get(RoleItemsModel.NONE_BOT_KEY).getSelection() &&
                    buttonMap.get(RoleItemsModel.NONE_BOT_KEY).getText().equals(RoleItemsModel.NO_ACCESS)) {
                okButton.setEnabled(false);

                setErrorMessage(Messages.surveillanceUserNotDeviceViewerError);
            }
            else {
                okButton.setEnabled(true);
                // Any other state clears the error message and re-enables OK, including after a
                // change made in an unrelated set.
                setErrorMessage(null);
            }
        }

        private void configurePrivControls() {

            DeviceGroup nearestMember = null;
            StringBuffer buffer = null;
            RoleItem roleItem = null;

            // groupRoleItems must hold at least one item; the last one is the 'None' choice whose
            // text is rewritten below.
            final String noneKey =
                    groupRoleItems[groupRoleItems.length - 1].getTag(); // Remember
                                                                        // "None"
                                                                        // is
                                                                        // always
                                                                        // last.
            final String noneLabel =
                    groupRoleItems[groupRoleItems.length - 1].getLabel(); // Remember
                                                                          // "None"
                                                                          // is
                                                                          // always
                                                                          // last.
            nearestMember =
                    assignee.getNearestMemberGroup(groupModel, deviceGroup,
                                                   groupRoleItems, true);

            // Three cases follow: no group holds a role, so 'None' is selected with its plain
            // label; this group holds it, so its radio is selected and 'None' shows what an
            // ancestor grants; another group holds it, so 'None' is selected and labelled with
            // that inherited role.
            if (null == nearestMember) {
                // User does not have explicit role assigned to this group.

                buttonMap.get(noneKey).setSelection(true);
                buttonMap.get(noneKey).setText(noneLabel);
            }
            else {
                // User does have explicit role assigned to this group.

                if (nearestMember.getId().equals(deviceGroup.getId())) {
                    // It's 'this' group itself. Register the user's role as the
                    // active control.

                    roleItem =
                            assignee.getActiveDeviceGroupRoleItem(nearestMember,
                                                                  groupRoleItems);

                    if (roleItem != null) { // Sanity check
                        buttonMap.get(roleItem.getTag()).setSelection(true);
                        currentRole = roleItem.getRole();
                    }

                    // Now figure out what this group's parent defines and set
                    // the 'None' (inherited) control to that role.

                    nearestMember =
                            assignee.getNearestMemberGroup(groupModel,
                                                           deviceGroup,
                                                           groupRoleItems,
                                                           false);

                    // The second lookup passes false and supplies the group whose role is shown as
                    // inherited.
                    if (null == nearestMember) {
                        buttonMap.get(noneKey).setText(noneLabel); // No ancestor
                                                                    // defined.
                    }
                    else {
                        buffer = new StringBuffer();

                        roleItem =
                                assignee.getActiveDeviceGroupRoleItem(nearestMember,
                                                                      groupRoleItems);

                        if (roleItem != null) {
                            buffer.append(roleItem.getLabel());
                        }

                        // The label is the role's label, a space, then INHERITED_ACCESS with the
                        // group's label filling its placeholder; when no RoleItem matches, it
                        // starts with the space.
                        buffer.append(SPACE).append(MessageFormat.format(INHERITED_ACCESS,
                                                                         nearestMember.getLabel()));

                        buttonMap.get(noneKey).setText(buffer.toString());
                    }
                }
                else {
                    // It's not 'this' group itself. So set the 'None' (inherited)
                    // control to that role.
                    buffer = new StringBuffer();

                    roleItem =
                            assignee.getActiveDeviceGroupRoleItem(nearestMember,
                                                                  groupRoleItems);

                    if (roleItem != null) {
                        buffer.append(roleItem.getLabel());
                    }

                    buffer.append(SPACE).append(MessageFormat.format(INHERITED_ACCESS,
                                                                     nearestMember.getLabel()));

                    buttonMap.get(noneKey).setText(buffer.toString());

                    // Remember that we still want the 'None' control to be
                    // active,not our parent's role.
                    buttonMap.get(noneKey).setSelection(true);
                }
            }
        }

        private void enablePrivControls() {
            // Radios whose role sits later in groupRoleItems than leastAccess or earlier than
            // mostAccess are disabled; items with a null role keep their current state.
            Role leastAccess = getLeastAccess();
            Role mostAccess = getMostAccess(deviceGroup, groupRoleItems[0].getRole());

            for (RoleItem roleItem : groupRoleItems) {
                Role role = roleItem.getRole();
                if (role != null) {
                	// With items [A, B, C, D], an inherited role B and mostAccess A,
                	// compareRoles(C, B) is -1 so C is disabled, while A and B, which compare 0 or
                	// higher with B and 0 or lower with A, stay enabled. A null leastAccess lifts
                	// the lower bound.
                	if ((null != leastAccess && compareRoles(role, leastAccess) < 0) || compareRoles(role, mostAccess) > 0)
                	{
                		buttonMap.get(roleItem.getTag()).setEnabled(false);
                	}
                	else
                	{
                		buttonMap.get(roleItem.getTag()).setEnabled(true);
                	}
                }
            }
        }
        
        /**
        * For this device group and role item group, disable all roles.
        */
       public void disablePrivControls() {
           for (RoleItem roleItem : groupRoleItems) {
               buttonMap.get(roleItem.getTag()).setEnabled(false);
           }
       }

        /**
         * Returns the role of the group found by the false lookup, or null when there is none,
         * which leaves the lower bound open.
         */
        private Role getLeastAccess() {
            Role result = null;
            DeviceGroup nearestMember =
                    assignee.getNearestMemberGroup(groupModel, deviceGroup,
                                                   groupRoleItems, false);

            if (null != nearestMember) {
                result =
                        assignee.getActiveDeviceGroupRole(nearestMember,
                                                          groupRoleItems);
            }

            return result;
        }
        
        /**
         * Returns b's index minus a's index in groupRoleItems, so a result above 0 means a comes
         * earlier; a role not found gets the index length. Example: with [A, B, C],
         * compareRoles(A, C) is 2 - 0 = 2 and compareRoles(C, A) is -2.
         */
        private int compareRoles(Role a, Role b) {
        	//determine index of roles in groupRoleItems
            int aPos;
            for (aPos = 0;aPos < groupRoleItems.length;aPos++) {
            	Role role = groupRoleItems[aPos].getRole();
            	if (role!=null && role.equals(a))
            		break;
            }
            int bPos;
            for (bPos = 0;bPos < groupRoleItems.length;bPos++) {
            	Role role = groupRoleItems[bPos].getRole();
            	if (role!=null && role.equals(b))
            		break;
            }
            return (bPos - aPos);
        }
        
        /**
         * Starts from item 0 and walks child groups depth-first. A child without its own role is
         * searched through its children; a child with one is not descended into. A child's role
         * replaces the bound when it sits later in groupRoleItems than the bound so far, so the
         * lowest child role bounds the parent.
         */
        private Role getMostAccess(DeviceGroup dg, Role currentMax) {
            Role newMax = currentMax;
            Role role;
            
            // Example: items [A, B, C]; child X holds B and child Y holds no role but its child Z
            // holds C. The bound starts at A, X makes it B because compareRoles(B, A) is -1, and
            // Z, reached through Y, makes it C, the result.
            for (DeviceGroup child : groupModel.getChildGroups(dg)) {
	            role = assignee.getActiveDeviceGroupRole(child, groupRoleItems);
	            if (null == role) {
	            	newMax = getMostAccess(child,newMax);
	            }
	            else if (compareRoles(role, newMax) < 0) {
	            	newMax = role;
	            }
            }
            
        	return newMax;
        }

        public Role getCurrentRole()
        {
            return currentRole;
        }
    }
}
