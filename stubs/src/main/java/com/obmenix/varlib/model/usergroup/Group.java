// Stand-in for the product's user-group model: a named group of usernames with its roles.
package com.obmenix.varlib.model.usergroup;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import com.obmenix.varlib.model.security.Role;

public class Group {

	private Integer groupId;
	private String name;
	private Set<String> users = new LinkedHashSet<>();
	private Set<Role> roles = new HashSet<>();

	public Group() {
	}

	public Group(String name) {
		this.name = name;
	}

	public Integer getGroupId() {
		return groupId;
	}

	public void setGroupId(Integer groupId) {
		this.groupId = groupId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The members' usernames. */
	public Set<String> getUsers() {
		return users;
	}

	public void setUsers(Set<String> users) {
		this.users = new LinkedHashSet<>(users);
	}

	public Set<Role> getRoles() {
		return roles;
	}

	public void setRoles(Set<Role> roles) {
		this.roles = new HashSet<>(roles);
	}

	public boolean hasMember(String username) {
		return users.contains(username);
	}

	/** Groups with the same non-null id are equal; groups without an id only equal themselves. */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (groupId == null || !(obj instanceof Group)) {
			return false;
		}
		return groupId.equals(((Group) obj).groupId);
	}

	@Override
	public int hashCode() {
		return groupId != null ? groupId.hashCode() : System.identityHashCode(this);
	}
}
