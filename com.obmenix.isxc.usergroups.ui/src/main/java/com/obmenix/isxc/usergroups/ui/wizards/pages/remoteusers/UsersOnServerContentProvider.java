package com.obmenix.isxc.usergroups.ui.wizards.pages.remoteusers;

import com.obmenix.isxc.usergroups.model.IUserAndUserGroupsService;
import com.netbotz.model.usergroup.LdapAuthServerConfig;

import javax.naming.ldap.LdapName;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.PlatformUI;

/**
 * Rows of the select page's table: the LDAP users and groups directly inside the container that
 * is the viewer's input, read from the given server.
 */
public class UsersOnServerContentProvider implements IStructuredContentProvider {

	private final LdapAuthServerConfig serverConfig;

	public UsersOnServerContentProvider(LdapAuthServerConfig serverConfig) {
		this.serverConfig = serverConfig;
	}

	@Override
	public Object[] getElements(Object inputElement) {
		IUserAndUserGroupsService service = PlatformUI.getWorkbench().getService(IUserAndUserGroupsService.class);
		return service.getLdapEntries(this.serverConfig, (LdapName) inputElement).toArray();
	}

	/**
	 * The rows of the last container go first: in the virtual check table a cleared row keeps its
	 * element, and the viewer would put that element's check mark back on a row of the new container.
	 */
	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		((TableViewer) viewer).getTable().removeAll();
	}
}
