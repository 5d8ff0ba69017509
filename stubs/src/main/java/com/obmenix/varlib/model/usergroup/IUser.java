// Stand-in for the product's user model interface.
package com.obmenix.varlib.model.usergroup;

import java.util.List;
import java.util.Set;

import com.obmenix.varlib.model.security.Role;

public interface IUser {

	Integer getUserId();

	String getUsername();

	String getFullName();

	Set<Role> getRoles();

	List<Group> getGroups();

	/** True if one of this user's groups has that name. */
	boolean memberOf(String groupName);

	boolean memberOf(Group group);
}
