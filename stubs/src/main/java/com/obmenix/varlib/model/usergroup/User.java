// Stand-in for the product's user model: a local user with its roles and group memberships.
package com.obmenix.varlib.model.usergroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.obmenix.varlib.model.security.Role;

public class User implements IUser {

	private Integer userId;
	private String username = "";
	private String fullName = "";
	private String password = "";
	private String emailAddress;
	private String description;
	private String phoneNumber;
	private String phoneCountryCode;
	private boolean enabled = true;
	private List<Group> groups = new ArrayList<>();
	private Set<Role> roles = new HashSet<>();

	public User() {
	}

	@Override
	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	@Override
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getPhoneCountryCode() {
		return phoneCountryCode;
	}

	public void setPhoneCountryCode(String phoneCountryCode) {
		this.phoneCountryCode = phoneCountryCode;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public List<Group> getGroups() {
		return groups;
	}

	public void setGroups(List<Group> groups) {
		this.groups = new ArrayList<>(groups);
	}

	public void addGroup(Group group) {
		if (!memberOf(group)) {
			groups.add(group);
		}
	}

	/** Removes every group with the name of the given one. */
	public void removeGroup(Group group) {
		groups.removeIf(g -> g.getName() != null && g.getName().equals(group.getName()));
	}

	@Override
	public Set<Role> getRoles() {
		return roles;
	}

	public void setRoles(Set<Role> roles) {
		this.roles = new HashSet<>(roles);
	}

	@Override
	public boolean memberOf(String groupName) {
		for (Group g : groups) {
			if (g.getName() != null && g.getName().equals(groupName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean memberOf(Group group) {
		return memberOf(group.getName());
	}

	/** Users with the same non-null id are equal; users without an id only equal themselves. */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (userId == null || !(obj instanceof User)) {
			return false;
		}
		return userId.equals(((User) obj).userId);
	}

	@Override
	public int hashCode() {
		return userId != null ? userId.hashCode() : System.identityHashCode(this);
	}
}
