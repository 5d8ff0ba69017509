/*
 * Shows every local user in a checkbox table with a username column and a roles column, and checks
 * the rows of users already in the given group. After setInput loads the users, setMembers matches
 * rows against the group's usernames; getMembers later reads the check states back as the new
 * member list. Checking is separate from row selection, so SWT.SINGLE limits selection but not how
 * many users can be checked.
 */
package com.obmenix.isxc.usergroups.ui.users51.composites.groups;

import com.obmenix.isxc.permissions.model.IRolesService;
import com.obmenix.isxc.usergroups.model.IUserAndUserGroupsService;
import com.obmenix.isxc.usergroups.ui.Messages;
import com.obmenix.isxc.usergroups.ui.users51.RoleItemsModel;
import com.obmenix.varlib.model.security.Role;
import com.obmenix.varlib.model.usergroup.Group;
import com.obmenix.varlib.model.usergroup.IUser;
import com.obmenix.varlib.model.usergroup.User;

import java.util.ArrayList;
import java.util.LinkedHashSet;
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

public class MembersComposite extends Composite {

	private final IUserAndUserGroupsService userAndUserGroupsService;
	private final TableViewer membersViewer;
	private final IRolesService rolesService;

	private final Group group;
	
	/**
	 * Used to edit a group members.
	 * @param parent
	 * @param style
	 * @param group group to edit
	 */
	public MembersComposite(Composite parent, int style, Group group) {
		super(parent, style);
		this.group = group;

		setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		setLayout(new GridLayout(1, false));

		userAndUserGroupsService = PlatformUI.getWorkbench()
				.getService(IUserAndUserGroupsService.class);
		rolesService = PlatformUI.getWorkbench().getService(IRolesService.class);

		membersViewer = new TableViewer(this, SWT.BORDER | SWT.CHECK | SWT.SINGLE);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		membersViewer.getTable().setLayoutData(gd);
		membersViewer.setContentProvider(new MembersContentProvider());
		membersViewer.getTable().setHeaderVisible(true);
		String[] titles = { Messages.users, Messages.roles };

		// Paired by index with titles, so both arrays must keep the same length and order.
		ColumnLabelProvider[] clps = { new MembersLabelProvider(), new RolesLabelProvider() };

		for (int i = 0; i < clps.length; i++) {
			String title = titles[i];
			TableViewerColumn tvc = new TableViewerColumn(membersViewer, SWT.LEFT);
			tvc.setLabelProvider(clps[i]);
			tvc.getColumn().setText(title);
			tvc.getColumn().setWidth(200);
		}

		membersViewer.setInput(userAndUserGroupsService.getLocalUsers());

		// Must run after setInput, because it walks the table items that setInput creates.
		setMembers();
	}

	/**
	 * Checks a row when its username equals any name in the group's user set; group names with no
	 * matching local user are ignored. Row i is read with getElementAt(i), which matches table
	 * item i since no sorter or filter is set.
	 */
	private void setMembers() {
		Set<String> usernames = group.getUsers();
		for (int i = 0; i < membersViewer.getTable().getItemCount(); i++) {
			User userFromList = (User) membersViewer.getElementAt(i);
			for (String username : usernames) {
				if (userFromList.getUsername().equals(username)) {
					membersViewer.getTable().getItem(i).setChecked(true);
				}
			}
		}
	}

	/**
	 * Returns checked usernames in table order; the LinkedHashSet keeps that order and drops
	 * repeats.
	 */
	public Set<String> getMembers() {
		Set<String> usernames = new LinkedHashSet<>();
		for (int i = 0; i < membersViewer.getTable().getItemCount(); i++) {
			User userFromList = (User) membersViewer.getElementAt(i);
			if (membersViewer.getTable().getItem(i).getChecked()) {
				usernames.add(userFromList.getUsername());
			}
		}

		return usernames;
	}

	private static class MembersContentProvider implements IStructuredContentProvider {

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		@Override
		public Object[] getElements(Object inputElement) {
			// Only an ArrayList input yields elements; any other input makes getElements return
			// null.
			if (inputElement instanceof ArrayList) {
				return ((List<?>) inputElement).toArray();
			}
			return null;
		}
	}

	public static class MembersLabelProvider extends ColumnLabelProvider {

		public String getText(Object element) {
			if (element instanceof User) {
				return ((User) element).getUsername();
			}
			return null;
		}
	}

	/**
	 * Not static because it uses the enclosing rolesService to turn each role into its display
	 * string.
	 */
	private class RolesLabelProvider extends ColumnLabelProvider {

		@Override
		public String getText(Object element) {
			if (element instanceof User) {
				Set<Role> roles = ((IUser) element).getRoles();
				if (roles != null) {
					StringBuilder sb = new StringBuilder();
					int count = 0;
					for (Role role : roles) {
						// Roles outside RoleItemsModel's displayed list are left out, so a user
						// with only such roles gets an empty string, while null roles give null.
						if(RoleItemsModel.getOrderedDisplayRoles().contains(role)) 
						{						
							// The delimiter goes before every name but the first: roles A and B
							// give "A", delimiter, "B", in the order of the user's role set rather
							// than display order.
							if (count++ > 0) {
								sb.append(Messages.delimiter);
							}
							sb.append(rolesService.getDisplayString(role.getFamily(), role.getName()));
						}
					}
					return sb.toString();
				}
			}
			return null;
		}
	}
}
