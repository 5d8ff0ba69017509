/*
 * Builds the editor panel for one user group: a name field and one check button per displayed
 * role, both filled from the passed Group. The constructor first resolves the two SMA family
 * roles, because the role buttons use them to tie the read-write box to the read-only box. Each
 * edit of the name reruns the name checks, which report to the owning GroupDialog under fixed
 * error IDs, and toggles its OK button. Callers read the edited values back through getGroupName
 * and getRoles.
 */
package com.obmenix.isxc.usergroups.ui.users51.composites.groups;

import com.obmenix.isxc.permissions.model.IRolesService;
import com.obmenix.isxc.usergroups.model.IUserAndUserGroupsService;
import com.obmenix.isxc.usergroups.ui.Messages;
import com.obmenix.isxc.usergroups.ui.users51.RoleItemsModel;
import com.obmenix.isxc.usergroups.ui.users51.dialogs.GroupDialog;
import com.obmenix.varlib.model.security.Role;
import com.obmenix.varlib.model.usergroup.Group;
import com.netbotz.model.usergroup.RemoteGroup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class GroupInfoComposite extends Composite {
	private static final String EMPTY = ""; //$NON-NLS-1$

	private static final String ROLE_SMA_READ_ONLY_STR = "ROLE_SMA_READONLY";
	private static final String ROLE_SMA_READ_WRITE_STR = "ROLE_SMA_READWRITE";
	private static final String ROLE_SMA_FAMILY_STR = "ROLE_SMA";


	private static final String ERROR_BLANK_USER_GROUP_NAME = Messages.errorBlankGroupname;
	private static final String ERROR_DUPLICATE_USER_GROUP_NAME = Messages.errorDuplicateGroupname;
	private static final String ERROR_SPACES_IN_USER_GROUP_NAME = Messages.groupNameCannotContainSpaces;
	private static final String BLANK_GROUPNAME_ID = "groupNameMustNotBeBlank";
	private static final String DUPLICATE_GROUPNAME_ID = "groupNameMustBeUnique";
	private static final String GROUP_NAME_ILLEGAL_CHAR_ID = "groupNameCannotContainSpaces";
	private static final int NAME_CHAR_LIMIT = 32;
	private static final String SPACE = " ";
	private static final String UNASSIGNED = Messages.unassigned;
	private static final String UNASSIGNED_ERROR_ID = "unassignedError";
	private static final String ERROR_UNASSIGNED_NAME = Messages.unassignedGroupError;
	private static final String REMOTE_USERS = Messages.remoteUsers;
	private static final String REMOTEUSERS_ERROR_ID = "remoteusersError";
	private static final String ERROR_REMOTEUSERS_NAME = Messages.remoteusersGroupError;

	private final Text name;
	/**
	 * Filled by addRoleButtons with one entry per displayed role; getRoles and the admin listener
	 * look buttons up here, so it must be complete before either runs.
	 */
	private final Map<Role, Button> buttonRoleMap = new HashMap<>();

	private Role ccmAdminRole;
	private Role ccmViewerRole;

	private final Group group;
	private final IRolesService rolesService;
	private final IUserAndUserGroupsService userAndGroupsService = PlatformUI.getWorkbench()
			.getService(IUserAndUserGroupsService.class);
	private final GroupDialog dialog;

	/**
	 * Used to add or edit a group.
	 * @param parent
	 * @param style
	 * @param group
	 *            if it is a RemoteGroup the name is not editable
	 */
	public GroupInfoComposite(final Composite parent, final int style, final Group group, final GroupDialog dialog) {
		super(parent, style);
		rolesService = PlatformUI.getWorkbench().getService(IRolesService.class);
		// This must finish before addRoleButtons, which compares each displayed role with
		// ccmAdminRole to decide which button gets the viewer-linking listener.
		List<Role> roles = rolesService.getRolesInFamily(ROLE_SMA_FAMILY_STR);
		for (Role role : roles) 
		{
			if (role.getFamily().equals(ROLE_SMA_FAMILY_STR) && role.getName().equals(ROLE_SMA_READ_ONLY_STR)) 
			{
				ccmViewerRole = role;
			}
			
			if (role.getFamily().equals(ROLE_SMA_FAMILY_STR) && role.getName().equals(ROLE_SMA_READ_WRITE_STR))
			{
				ccmAdminRole = role;
			}
		}
		this.group = group;
		this.dialog = dialog;

		setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		setLayout(new GridLayout(1, false));

		final Composite credentialsGroup = new Composite(this, SWT.FILL);
		credentialsGroup.setLayout(new GridLayout(2, false));
		credentialsGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		final Label groupNameLabel = new Label(credentialsGroup, SWT.READ_ONLY);
		groupNameLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		groupNameLabel.setText(Messages.groupNameLabel);

		name = new Text(credentialsGroup, SWT.BORDER);
		name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// A RemoteGroup keeps its name, so the field shows it but cannot be edited.
		if (group instanceof RemoteGroup) {
			name.setEnabled(false);
		}

		name.setTextLimit(NAME_CHAR_LIMIT);

		final org.eclipse.swt.widgets.Group rolesGroup = new org.eclipse.swt.widgets.Group(this, SWT.FILL);
		rolesGroup.setLayout(new GridLayout(1, false));
		rolesGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		rolesGroup.setText(Messages.configGroupRolesTabTitle);

		addRoleButtons(rolesGroup);

		// The text is filled before the modify listener is attached, so loading the existing name
		// neither runs validation nor touches the dialog's OK button.
		setGroup();

		name.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				verifyUserGroupNameText();
				// OK enablement here depends only on whether the field is empty; the other checks
				// reach the dialog only through its error IDs.
				dialog.enableOkButton(!name.getText().isEmpty());
			}
		});
	}

	/**
	 * Creates all buttons in display order, then makes a second pass to apply the
	 * admin-implies-viewer rule; the pass is separate because the viewer button may come after the
	 * admin button, and setSelection does not fire the selection listener.
	 */
	private void addRoleButtons(Composite parent) 
	{
		// Add a check button for each displayed role.
		
		List<Role> roles = RoleItemsModel.getOrderedDisplayRoles(); 
		for (final Role role : roles) 
		{
			final Button button = new Button(parent, SWT.CHECK);
			button.setText(rolesService.getDisplayString(role.getFamily(), role.getName()));
			
			// if the admin is being set, the viewer should also be set.
			if ( role.equals(ccmAdminRole) )
			{
				button.addSelectionListener(new SelectionListener() 
				{
					@Override
					public void widgetDefaultSelected(SelectionEvent e) 
					{
					}
	
					@Override
					public void widgetSelected(SelectionEvent e) 
					{
						// Example: checking read-write checks read-only and disables it;
						// unchecking read-write also unchecks read-only and enables it again.
						Button ccmViewerButton = buttonRoleMap.get(ccmViewerRole);
						ccmViewerButton.setSelection(button.getSelection() );  // always select the viewer role if the button is checked.
						ccmViewerButton.setEnabled(!button.getSelection()); // if the admin is selected, the viewer cannot be unselected
					}
				});
			}
			
			if (group.getRoles().contains(role)) 
			{
				button.setSelection(true);		
			}			
			
			buttonRoleMap.put(role, button);
		}
		
		// Update all selections
		for (Role role : roles) 
		{
			Button button = buttonRoleMap.get(role);
			if (group.getRoles().contains(role)) 
			{
				button.setSelection(true);
				
				// if admin is set, the viewer is set and disabled.
				if ( role.equals(ccmAdminRole) )
				{
					Button ccmViewerButton = buttonRoleMap.get(ccmViewerRole);
					ccmViewerButton.setSelection(button.getSelection());  // always select the viewer role if the button is checked.
					ccmViewerButton.setEnabled(!button.getSelection()); // if the admin is selected, the viewer cannot be unselected
				}
			}						
		}
	}

	private void setGroup() {
		name.setText(group.getName() != null ? group.getName() : EMPTY);
	}

	public String getGroupName() {
		return name.getText();
	}

	/**
	 * Returns a new set with ROLE_NBC_USER plus every displayed role whose box is checked; a
	 * checked but disabled viewer box still counts, since only the selection is read.
	 */
	public Set<Role> getRoles() 
	{
		Set<Role> roles = new HashSet<>();
		
		roles.add(Role.ROLE_NBC_USER);  // the NBC user role is always included.

		List<Role> buttonRoles = RoleItemsModel.getOrderedDisplayRoles(); 
		for (Role role : buttonRoles) 
		{
				Button button = buttonRoleMap.get(role);
				if (button.getSelection()) {
					roles.add(role);
				}
		}

		return roles;
	}

	/**
	 * Runs five independent checks, each setting or clearing its own error ID, so several errors
	 * can show at once and fixing one clears only that one.
	 */
	private void verifyUserGroupNameText() {
		if (this.name.getText().equals(EMPTY)) {
			this.dialog.setError(BLANK_GROUPNAME_ID, ERROR_BLANK_USER_GROUP_NAME);
		} else {
			this.dialog.removeError(BLANK_GROUPNAME_ID);
		}

		// The uniqueness query is skipped while the text equals the group's current name, so an
		// edited group is not reported as a duplicate of itself; with a null name the query always
		// runs.
		if (!this.name.getText().equals(this.group.getName())) {
			if (!this.userAndGroupsService.isUniqueGroupname(this.name.getText())) {
				this.dialog.setError(DUPLICATE_GROUPNAME_ID, ERROR_DUPLICATE_USER_GROUP_NAME);
			} else {
				this.dialog.removeError(DUPLICATE_GROUPNAME_ID);
			}
		} else {
			this.dialog.removeError(DUPLICATE_GROUPNAME_ID);
		}

		// Only leading or trailing spaces are rejected: "ops team" passes, while " ops" and "ops "
		// fail.
		if (this.name.getText().startsWith(SPACE) || this.name.getText().endsWith(SPACE)) {
			this.dialog.setError(GROUP_NAME_ILLEGAL_CHAR_ID, ERROR_SPACES_IN_USER_GROUP_NAME);
		} else {
			this.dialog.removeError(GROUP_NAME_ILLEGAL_CHAR_ID);
		}

		// Compared ignoring case, so any capitalisation of the reserved Messages.unassigned text
		// is refused; the same holds for Messages.remoteUsers below.
		if (this.name.getText().equalsIgnoreCase(UNASSIGNED)) {
			this.dialog.setError(UNASSIGNED_ERROR_ID, ERROR_UNASSIGNED_NAME);
		} else {
			this.dialog.removeError(UNASSIGNED_ERROR_ID);
		}

		if (this.name.getText().equalsIgnoreCase(REMOTE_USERS)) {
			this.dialog.setError(REMOTEUSERS_ERROR_ID, ERROR_REMOTEUSERS_NAME);
		} else {
			this.dialog.removeError(REMOTEUSERS_ERROR_ID);
		}
	}
}
