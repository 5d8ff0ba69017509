/*
 * Shows the local groups from the user-and-groups service in a checkbox table with a name column
 * and a roles column, and lets the caller read back which groups are checked. The constructor
 * builds the table, sets the group list as input, and then pre-checks rows with setMemberships. A
 * row is pre-checked when its group ID matches one of the user's groups, or when its name matches
 * the optional parent group. getGroupMemberships later collects whatever rows are checked at that
 * moment.
 */
package com.obmenix.isxc.usergroups.ui.users51.composites.users;

import com.obmenix.isxc.permissions.model.IRolesService;
import com.obmenix.isxc.usergroups.model.IUserAndUserGroupsService;
import com.obmenix.isxc.usergroups.ui.Messages;
import com.obmenix.isxc.usergroups.ui.users51.RoleItemsModel;
import com.obmenix.varlib.model.security.Role;
import com.obmenix.varlib.model.usergroup.Group;
import com.obmenix.varlib.model.usergroup.IUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;

public class MembershipsComposite extends Composite {
   	private final IUserAndUserGroupsService userAndUserGroupsService;
	private final TableViewer groupsViewer;
	private final IRolesService rolesService;
	private final IUser user;
	/**
	 * May be null; when set, its row is checked by name even if the user is not yet a member.
	 */
	private final Group parentGroup;

	public MembershipsComposite(Composite parent, int style, IUser user, Group parentGroup) {
		super(parent, style);
		
		this.user  = user;
		this.parentGroup = parentGroup;

		// Set up layout
		setLayoutData(new GridData(SWT.FILL,SWT.FILL,false,false));
		setLayout(new GridLayout(1, false));

		// Services
		userAndUserGroupsService = PlatformUI.getWorkbench().getService(IUserAndUserGroupsService.class);
		rolesService = PlatformUI.getWorkbench().getService(IRolesService.class);

		// Create groups viewer
		groupsViewer = new TableViewer(this, SWT.SINGLE | SWT.CHECK | SWT.BORDER);
		GridData gd = new GridData(SWT.FILL,SWT.FILL,true,true);
		groupsViewer.getTable().setLayoutData(gd);
		groupsViewer.setContentProvider(new MembershipContentProvider());
		groupsViewer.getTable().setHeaderVisible(true);
		String[] titles = { Messages.groups, Messages.roles };
		ColumnLabelProvider[] clps = { new MembershipLabelProvider(), new RolesLabelProvider() };
		for(int i = 0; i < clps.length; i++) {
			String title = titles[i];
			TableViewerColumn tvc = new TableViewerColumn(groupsViewer,SWT.LEFT);
			tvc.setLabelProvider(clps[i]);
			tvc.getColumn().setText(title);
			tvc.getColumn().setWidth(200);
		}
		// Input must be set before setMemberships runs, because that method walks the table items
		// this call creates.
		groupsViewer.setInput(userAndUserGroupsService.getLocalGroups());

		setMemberships();
	}

	/**
	 * Only ever checks rows, never unchecks them; for each row it scans all of the user's groups,
	 * comparing IDs by int value. Example: the user is in groups 3 and 7 and the table holds 1, 3
	 * and 5, so only the row for 3 is checked.
	 */
	private void setMemberships() {
		List<Group> groups = user.getGroups();
		for (int i = 0; i < groupsViewer.getTable().getItemCount(); ++i) {
			Group groupFromList = (Group)groupsViewer.getElementAt(i);
			for (Group group : groups) {
				if (groupFromList.getGroupId().intValue() == group.getGroupId().intValue()) {
					groupsViewer.getTable().getItem(i).setChecked(true);
				}
			}
			if (parentGroup != null && groupFromList.getName().equals(parentGroup.getName())) {
				groupsViewer.getTable().getItem(i).setChecked(true);
			}
		}
	}

	/**
	 * Builds a new list of the checked rows' groups in table order; the list is empty when nothing
	 * is checked.
	 */
	public List<Group> getGroupMemberships() {
		List<Group> groups = new ArrayList<Group>();
		for (int i = 0; i < groupsViewer.getTable().getItemCount(); ++i) {
			Group groupFromList = (Group)groupsViewer.getElementAt(i);
			if (groupsViewer.getTable().getItem(i).getChecked()) {
				groups.add(groupFromList);
			}
		}
		return groups;
	}

	private static class MembershipContentProvider implements IStructuredContentProvider {
		public Object[] getElements(Object inputElement) {
			// Only an ArrayList input yields elements; any other input gives null.
			if (inputElement instanceof ArrayList) {
				return ((List) inputElement).toArray();
			}
			return null;
		}
		public void dispose() { }
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) { }
	}

	private static class MembershipLabelProvider extends ColumnLabelProvider {
		public String getText(Object element) {
			if (element instanceof Group) {
				return ((Group) element).getName();
			}
			return null;
		}
	}

	/**
	 * Non-static because it uses the enclosing rolesService. It joins the display strings of the
	 * group's roles that are also in the ordered display-role list, in the Set's iteration order.
	 * Example: roles {A, B, C} with B not displayed give "A" + delimiter + "C". Null roles give
	 * null text.
	 */
	private class RolesLabelProvider extends ColumnLabelProvider {
		public String getText(Object element) {
			if (element instanceof Group) {
				Set<Role> roles = ((Group) element).getRoles();
				if (roles != null) {
					StringBuilder sb = new StringBuilder();
					int count = 0;
					for (Role role : roles) {
						if (RoleItemsModel.getOrderedDisplayRoles().contains(role)) {
							// The count keeps the delimiter between entries only, with none
							// leading.
							if (count > 0) {
								sb.append(Messages.delimiter);
							}
							sb.append(rolesService.getDisplayString(role.getFamily(), role.getName()));
							count++;
						}
					}
					return sb.toString();
				}
			}
			return null;
		}
	}
}
