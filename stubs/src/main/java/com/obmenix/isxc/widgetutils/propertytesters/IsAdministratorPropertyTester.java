// Stand-in for the product's test whether the logged-in user is an administrator.
package com.obmenix.isxc.widgetutils.propertytesters;

import com.obmenix.isxc.login.ServerConnectionData;
import com.obmenix.varlib.model.security.Role;
import com.obmenix.varlib.model.usergroup.Group;
import com.obmenix.varlib.model.usergroup.User;

public class IsAdministratorPropertyTester {

	/** True if the logged-in user has the system administrator role itself or through one of its groups. */
	public static boolean isAdmin() {
		final User user = ServerConnectionData.getInstance().getUser();
		if (user.getRoles().contains(Role.ROLE_NBC_ADMIN)) {
			return true;
		}
		for (Group group : user.getGroups()) {
			if (group.getRoles().contains(Role.ROLE_NBC_ADMIN)) {
				return true;
			}
		}
		return false;
	}
}
