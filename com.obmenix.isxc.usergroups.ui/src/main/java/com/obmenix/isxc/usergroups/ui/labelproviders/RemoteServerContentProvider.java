/*
 * Supplies a tree to a JFace viewer: the input collection's elements are the roots, each
 * LdapAuthServerConfig expands into a users node and a groups node that carry its server id, and
 * each of those nodes expands into the entries that the workbench's IUserAndUserGroupsService
 * holds for that server, picked by the node's type. Any other element is a leaf.
 */
package com.obmenix.isxc.usergroups.ui.labelproviders;

import com.obmenix.isxc.usergroups.model.IUserAndUserGroupsService;
import com.obmenix.isxc.usergroups.model.LdapNameType;
import com.netbotz.model.usergroup.LdapAuthServerConfig;

import java.util.Collection;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.ui.PlatformUI;

/**
 * Tree of the authentication servers: under each server a Users and a Groups node, under those the
 * users and groups imported from that server.
 */
public class RemoteServerContentProvider implements ITreeContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		// The input must be a Collection; any other object throws ClassCastException, and a null
		// input throws NullPointerException.
		return ((Collection<?>) inputElement).toArray();
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof LdapAuthServerConfig) {
			int serverId = ((LdapAuthServerConfig) parentElement).getServerId();
			return new Object[] { new UsersAndGroupsWithServer(serverId, LdapNameType.Type.users),
					new UsersAndGroupsWithServer(serverId, LdapNameType.Type.groups) };
		}
		if (parentElement instanceof UsersAndGroupsWithServer) {
			UsersAndGroupsWithServer node = (UsersAndGroupsWithServer) parentElement;
			IUserAndUserGroupsService service = PlatformUI.getWorkbench().getService(IUserAndUserGroupsService.class);
			// The service's result is looked up by the node's type, so the Users node shows only
			// that server's users and the Groups node only its groups.
			return service.getSelectedOnServer(node.getServerId()).get(node.getType()).toArray();
		}
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		// The tree is only walked from the roots downward; null tells the viewer that the parent
		// is unknown.
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		// Works out the children in order to answer, so each check on a Users or Groups node calls
		// the service again. A server config always answers true, because it always has its two
		// nodes.
		return getChildren(element).length > 0;
	}
}
