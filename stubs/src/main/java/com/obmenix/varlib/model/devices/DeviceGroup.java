// Stand-in for the product's device group: a node of the device tree holding per-user and per-group roles.
package com.obmenix.varlib.model.devices;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.obmenix.varlib.model.security.Role;

public class DeviceGroup {

	private final Integer id;
	private final String label;
	private final boolean unassigned;
	private final Map<String, Set<Role>> userRoles = new HashMap<>();
	private final Map<String, Set<Role>> groupRoles = new HashMap<>();

	public DeviceGroup(Integer id, String label, boolean unassigned) {
		this.id = id;
		this.label = label;
		this.unassigned = unassigned;
	}

	/** Copies the id, label, flag and both role maps (with their sets). */
	public DeviceGroup(DeviceGroup other) {
		this(other.id, other.label, other.unassigned);
		other.userRoles.forEach((k, v) -> userRoles.put(k, new HashSet<>(v)));
		other.groupRoles.forEach((k, v) -> groupRoles.put(k, new HashSet<>(v)));
	}

	public Integer getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public boolean isUnassigned() {
		return unassigned;
	}

	/** The roles stored for that username, or a new empty set. */
	public Set<Role> getUserRoles(String username) {
		Set<Role> roles = userRoles.get(username);
		return roles != null ? roles : new HashSet<>();
	}

	public void setUserRoles(String username, Set<Role> roles) {
		userRoles.put(username, new HashSet<>(roles));
	}

	public void removeUserRoles(String username) {
		userRoles.remove(username);
	}

	/** The roles stored for that user-group name, or a new empty set. */
	public Set<Role> getGroupRoles(String groupName) {
		Set<Role> roles = groupRoles.get(groupName);
		return roles != null ? roles : new HashSet<>();
	}

	public void setGroupRoles(String groupName, Set<Role> roles) {
		groupRoles.put(groupName, new HashSet<>(roles));
	}

	public void removeGroupRoles(String groupName) {
		groupRoles.remove(groupName);
	}

	/** Device groups with the same id are equal (the server hands out copies; viewers match them by equals). */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof DeviceGroup && id.equals(((DeviceGroup) obj).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
