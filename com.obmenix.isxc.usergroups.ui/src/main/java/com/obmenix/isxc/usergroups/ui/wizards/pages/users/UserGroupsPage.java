/*
 * Shows a checkable flat tree of groups so the wizard can work out which group memberships to add
 * to or remove from a user. The constructor builds the group list once: the user's current groups,
 * then the local groups the user is not already in. createControl feeds that list to the tree and
 * pre-checks current memberships. getAddedGroups and getRemovedGroups compare each row's check
 * state with the user's membership, so they rely on createControl having run first; the page has
 * no next page and goes back to the roles page.
 */
package com.obmenix.isxc.usergroups.ui.wizards.pages.users;

import com.obmenix.isxc.usergroups.model.IUserAndUserGroupsService;
import com.obmenix.isxc.usergroups.ui.Messages;
import com.obmenix.varlib.model.usergroup.Group;
import com.obmenix.varlib.model.usergroup.IUser;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;

public class UserGroupsPage extends WizardPage {
	public final static String NAME = "userGroupsPage"; //$NON-NLS-1$
	
	private final IUser user;
	
	private TreeViewer groupsViewer;
	/**
	 * Built once in the constructor and used as the viewer input, so its order sets the row order:
	 * current groups first, then the remaining local groups.
	 */
	private final List<Group> allGroups;
	
	public UserGroupsPage(IUser user) {
		super(NAME);
		this.user = user;
		
		setTitle(Messages.userGroupsPageTitle); 
		setMessage(Messages.userGroupsPageMessage); 
		allGroups = new ArrayList<Group>();
		for (Group group : user.getGroups()) {
			allGroups.add(group);
		}
		IUserAndUserGroupsService userAndUserGroupsService = 
			PlatformUI.getWorkbench().getService(IUserAndUserGroupsService.class);
		
		// Add+Combine all local groups and the user's current groups
		// ...filtering out duplicates
		for (Group group : userAndUserGroupsService.getLocalGroups()) {
			// Membership is tested by name, so a local group whose name matches one of the user's
			// groups is skipped; e.g. a user in A and B with local groups B and C gives the list
			// A, B, C.
			if (!user.memberOf(group.getName())) {
				allGroups.add(group);
			}
		}
	}
	
	@Override
	public void createControl(Composite parent) {
		Composite pageArea = new Composite(parent, SWT.NONE);
		
		pageArea.setLayout(new GridLayout(2, false));
		pageArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Composite groupsComp = new Composite(pageArea, SWT.NONE);
		groupsComp.setLayout(new GridLayout(1, false));
		groupsComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		groupsViewer = new TreeViewer(groupsComp, SWT.CHECK | SWT.BORDER);
		groupsViewer.setLabelProvider(new GroupsLabelProvider());
		groupsViewer.setContentProvider(new GroupsContentProvider());
		groupsViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// The content provider turns the list into top-level rows only, and hasChildren is false
		// for a Group, so each TreeItem below maps to one Group through getData.
		groupsViewer.setInput(allGroups);
		
		// Check the groups that the user is in.
		TreeItem[] items = groupsViewer.getTree().getItems();
		for (int i=0; i < items.length; i++) {
			// Uses the memberOf overload taking a Group, while the constructor and the diff
			// methods pass the group name.
			if (user.memberOf(((Group)items[i].getData()))) {
				items[i].setChecked(true);
			}
		}
		
		setControl(pageArea);
	}
	
	@Override
	public IWizardPage getPreviousPage() {
		return getWizard().getPage(UserRolesPage.NAME);
	}
	
	@Override
	public IWizardPage getNextPage() {
		// Returning null makes this the final page of the wizard.
		return null;
	}
	
	/**
	 * Return a list of the groups that were newly checked.
	 */
	public List<Group> getAddedGroups() {
		// Reads check state straight from the tree, so the viewer must already exist. With the
		// user in A and B, unchecking A and checking C gives [C] here and [A] from
		// getRemovedGroups.
		List<Group> addedGroups = new ArrayList<Group>();
		
		TreeItem[] items = groupsViewer.getTree().getItems();
		for (int i=0; i < items.length; i++) {
			if (items[i].getChecked() && 
				!user.memberOf(((Group)items[i].getData()).getName())
			) {
				addedGroups.add((Group)items[i].getData());
			}
		}
		return addedGroups;
	}

	/**
	 * Return a list of the user's groups that were unchecked.
	 */
	public List<Group> getRemovedGroups() {
		// Mirror of getAddedGroups: rows left unchecked whose group name the user currently
		// belongs to; checked current groups and unchecked non-members are both ignored.
		List<Group> removedGroups = new ArrayList<Group>();
		
		TreeItem[] items = groupsViewer.getTree().getItems();
		for (int i=0; i < items.length; i++) {
			if (!items[i].getChecked() && 
				user.memberOf(((Group)items[i].getData()).getName())
			) {
				removedGroups.add((Group)items[i].getData());
			}
		}
		return removedGroups;
	}
	
	/**
	 * Provide the text and image for the group rows.
	 */
	private static class GroupsLabelProvider implements ILabelProvider {
		public Image getImage(Object element) {
			return null;
		}
		
		public String getText(Object element) {
			String text = ""; //$NON-NLS-1$
			
			// Anything other than a Group is labelled with the empty string.
			if (element instanceof Group) {
				text = ((Group)element).getName();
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
	 * Provide the content of the tree with the list of groups.
	 */
	private class GroupsContentProvider implements ITreeContentProvider {
		/**
		 * Not asked for the children of a Group, because hasChildren answers false for it; the
		 * tree has no second level.
		 */
		public Object[] getChildren(Object parentElement) {
			return null;
		}
		
		public Object getParent(Object element) {
			if (element instanceof Group) {
				// A group's parent is the input list itself, matching getElements, which returns
				// the list's groups as the roots.
				return groupsViewer.getInput();
			}
			return null;
		}
		
		/**
		 * Only the input List reports children, which keeps every group row a leaf with no expand
		 * control.
		 */
		public boolean hasChildren(Object element) {
			if (element instanceof List) {
				return true;
			}
			return false;
		}
		
		public Object[] getElements(Object inputElement) {
			Object[] elements = null;
			if (inputElement instanceof List) {
				// Copies the list into a Group array sized to the list; any input that is not a
				// List yields null.
				elements = ((List<Group>)inputElement).toArray(new Group[((List<Group>)inputElement).size()]);
			}
			return elements;
		}
		
		public void dispose() {}
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
	}
}
