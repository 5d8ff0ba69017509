/*
 * Orders remote entries before local ones: an LdapRemoteUser sorts before any other user, and a
 * RemoteGroup before any other group. Two remote or two local entries compare equal, so this key
 * alone does not order them.
 */
package com.obmenix.isxc.usergroups.ui.labelproviders.sorters;

import com.obmenix.varlib.model.usergroup.Group;
import com.obmenix.varlib.model.usergroup.User;
import com.netbotz.model.usergroup.LdapRemoteUser;
import com.netbotz.model.usergroup.RemoteGroup;

public class AuthenticationTypeSorter extends AbstractUserAndGroupSorter {

	@Override
	public int compareUser(User user1, User user2) {
		if (!(user1 instanceof LdapRemoteUser) && (user2 instanceof LdapRemoteUser))
			return 1;
		if (!(user2 instanceof LdapRemoteUser) && (user1 instanceof LdapRemoteUser))
			return -1;

		return 0;
	}

	@Override
	public int compareGroup(Group group1, Group group2) {
		if (!(group1 instanceof RemoteGroup) && (group2 instanceof RemoteGroup))
			return 1;
		if (!(group2 instanceof RemoteGroup) && (group1 instanceof RemoteGroup))
			return -1;

		return 0;
	}
}
