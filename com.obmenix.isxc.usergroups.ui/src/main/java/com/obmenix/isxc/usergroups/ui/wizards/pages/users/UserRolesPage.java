/*
 * Lists the display roles as a checkable flat tree on the middle wizard page, pre-checked from the
 * user's current roles. createControl sets the input from RoleItemsModel and checks the matching
 * rows; getSelectedRoles later collects the checked rows into a set. Labels come from the roles
 * service looked up in the constructor. Navigation goes back to the info page and on to the groups
 * page, except for LDAP remote users, for whom this page has neither neighbour.
 */
package com.obmenix.isxc.usergroups.ui.wizards.pages.users;

import com.obmenix.isxc.permissions.model.IRolesService;
import com.obmenix.isxc.usergroups.ui.Messages;
import com.obmenix.isxc.usergroups.ui.users51.RoleItemsModel;
import com.obmenix.varlib.model.security.Role;
import com.obmenix.varlib.model.usergroup.IUser;
import com.netbotz.model.usergroup.LdapRemoteUser;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;

public class UserRolesPage extends WizardPage {
	public final static String NAME = "userRolesPage"; //$NON-NLS-1$
	
	public final static Color COLOR_BLACK = Display.getDefault().getSystemColor(SWT.COLOR_BLACK);
	public final static Color COLOR_GRAY = Display.getDefault().getSystemColor(SWT.COLOR_GRAY);
	
	private TreeViewer rolesViewer;
	
	private final IUser user;
	/**
	 * Used only by the label provider, to turn a role's family and name into display text.
	 */
	private final IRolesService rolesService;
	
	public UserRolesPage(IUser user) {
		super(NAME);
		this.user = user;
		
		setTitle(Messages.userRolesPageTitle); 
		setMessage(Messages.userRolesPageMessage); 
		rolesService = PlatformUI.getWorkbench().getService(IRolesService.class);
	}
	
	@Override
	public void createControl(Composite parent) {
		Composite pageArea = new Composite(parent, SWT.NONE);
		
		pageArea.setLayout(new GridLayout(1, false));
		pageArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		rolesViewer = new TreeViewer(pageArea, SWT.CHECK | SWT.BORDER);
		rolesViewer.setLabelProvider(new RolesLabelProvider());
		rolesViewer.setContentProvider(new RolesContentProvider());
		rolesViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// The input is the ordered display role list, so rows follow that order and each row's
		// data is one Role.
		rolesViewer.setInput(RoleItemsModel.getOrderedDisplayRoles());
		
		// Check the roles that the user has assigned.
		TreeItem[] items = rolesViewer.getTree().getItems();
		for (int i=0; i < items.length; i++) {
			// Uses contains on the user's roles, so a row is checked when an equal Role is already
			// assigned.
			if (user.getRoles().contains(items[i].getData())) {
				items[i].setChecked(true);
			}
		}
		
		rolesViewer.getTree().addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			
			public void widgetSelected(SelectionEvent e) {
			}
		});
		
		setControl(pageArea);
	}
	
	@Override
	public IWizardPage getPreviousPage() {
		// Returning null in both directions leaves an LDAP remote user with this page alone,
		// without the info and groups pages.
		if (user instanceof LdapRemoteUser)
			return null;
		
		return getWizard().getPage(UserInfoPage.NAME);
	}
	
	@Override
	public IWizardPage getNextPage() {
		if (user instanceof LdapRemoteUser)
			return null;
		
		return getWizard().getPage(UserGroupsPage.NAME);
	}
	
	public Set<Role> getSelectedRoles() {
		Set<Role> roleSet = new HashSet<Role>();
		// ROLE_NBC_USER is always in the result, even when no row is checked or it is not among
		// the rows; the set also drops duplicates.
		roleSet.add(Role.ROLE_NBC_USER);
		
		TreeItem[] treeItems = rolesViewer.getTree().getItems();
		for (int i=0; i < treeItems.length; i++) {
			// Reads live check state, so createControl must have run first.
			if (treeItems[i].getChecked()) {
				roleSet.add((Role)treeItems[i].getData());
			}
		}
		
		return roleSet;
	}
	
	/**
	 * Provide the text and image for the role rows.
	 */
	private class RolesLabelProvider implements ILabelProvider {
		public Image getImage(Object element) {
			return null;
		}
		
		public String getText(Object element) {
			String text = ""; //$NON-NLS-1$
			
			if (element instanceof Role) {
				Role role = (Role)element;
				// The display text is resolved by the service from the role's family and name
				// rather than taken from the Role itself.
				text = rolesService.getDisplayString(role.getFamily(), role.getName());
			}
			return text;
		}
		
		public void addListener(ILabelProviderListener listener) {}
		public void dispose() {}
		public boolean isLabelProperty(Object element, String property) {
			return false;
		}
		public void removeListener(ILabelProviderListener listener) {}
	}
	
	/**
	 * Provide the content of the tree with the list of roles.
	 */
	private class RolesContentProvider implements ITreeContentProvider {
		public Object[] getChildren(Object parentElement) {
			return null;
		}
		
		public Object getParent(Object element) {
			if (element instanceof Role) {
				// A role's parent is the input list, and hasChildren answers true only for that
				// list, so every role row is a leaf.
				return rolesViewer.getInput();
			}
			return null;
		}
		
		public boolean hasChildren(Object element) {
			if (element instanceof List) {
				return true;
			}
			return false;
		}
		
		public Object[] getElements(Object inputElement) {
			Object[] elements = null;
			if (inputElement instanceof List) {
				// Copies the list into a Role array; any input that is not a List yields null.
				elements = ((List<Role>)inputElement).toArray(new Role[((List<Role>)inputElement).size()]);
			}
			return elements;
		}
		
		public void dispose() {}
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
	}
}
