/*
 * Wraps a user as a device-group role assignee: roles on a device group are stored and looked up
 * under the username, and the user's global roles and groups come from the wrapped user.
 * getAggregateDeviceGroupRoles collects every assignment that reaches the user for one device
 * group, through the user's groups and directly, across the parent chain and the root. The wrapped
 * object must be both an IUser and a User, since getRoles and getGroups cast to IUser while
 * getName casts to User.
 */
package com.obmenix.isxc.usergroups.ui.users51;

import com.obmenix.isxc.device.model.group.IDeviceGroupService;
import com.obmenix.varlib.model.devices.DeviceGroup;
import com.obmenix.varlib.model.security.Role;
import com.obmenix.varlib.model.usergroup.Group;
import com.obmenix.varlib.model.usergroup.IUser;
import com.obmenix.varlib.model.usergroup.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DeviceGroupRoleUserAssignee extends DeviceGroupRoleAssignee {

	public DeviceGroupRoleUserAssignee(IUser user) {
		super(user);
	}

	public Set<Role> getRoles() {
		return ((IUser) getAssignee()).getRoles();
	}

	/**
	 * A null set changes nothing; an empty set removes this user's entry from the device group
	 * instead of storing an empty one.
	 */
	public void setDeviceGroupRoles(DeviceGroup deviceGroup, Set<Role> roles) {
		if (null != roles) {
			if (roles.isEmpty()) {
				deviceGroup.removeUserRoles(getName());
			} else {
				deviceGroup.setUserRoles(getName(), roles);
			}
		}
	}

	public String getName() {
		return ((User) getAssignee()).getUsername();
	}

	/**
	 * Returns null for a null device group; otherwise whatever the device group holds under the
	 * username.
	 */
	public Set<Role> getDeviceGroupRoles(DeviceGroup deviceGroup) {
		Set<Role> result = null;

		if (null != deviceGroup) {
			result = deviceGroup.getUserRoles(getName());
		}

		return result;
	}

	@Override
	public List<DeviceGroupRoleAssignment> getAggregateDeviceGroupRoles(IDeviceGroupService groupService, DeviceGroup deviceGroup) {
		// Entries are added in this order: group sys admin entries, group roles per device group
		// top down, the user's own sys admin entry, then direct user roles top down.
		final List<DeviceGroupRoleAssignee.DeviceGroupRoleAssignment> result = new ArrayList<DeviceGroupRoleAssignee.DeviceGroupRoleAssignment>();

		// aggregate from sys admin roles assigned to groups
		final List<Group> sysAdminGroups = getAllSysAdminUserGroupsForUser();
		for (Group group : sysAdminGroups) {
			// Sys admin entries carry no device group (null) and share the SYS_ADMIN_ROLE_SET
			// instance.
			result.add(new DeviceGroupRoleAssignee.DeviceGroupRoleAssignment(null, new DeviceGroupRoleUserGroupAssignee(group), SYS_ADMIN_ROLE_SET));
		}

		// list of device groups from root to current device group, ordered top down
		List<DeviceGroup> deviceGroups = groupService.getParentGroupChain(deviceGroup);
		// The root is appended after the chain, so after the reversal below it comes first.
		deviceGroups.add(groupService.getRoot());
		{
			final List<DeviceGroup> reversedDeviceGroups = new ArrayList<DeviceGroup>();
			for (DeviceGroup dg : deviceGroups) {
				reversedDeviceGroups.add(0, dg);
			}

			deviceGroups = reversedDeviceGroups;
		}

		// aggregate from roles assigned to groups of current user
		for (DeviceGroup dg : deviceGroups) {
			// For each device group, user groups are visited in the user's group order, and only
			// non-empty role sets become entries.
			for (Group group : ((IUser) getAssignee()).getGroups()) {
				final Set<Role> roles = dg.getGroupRoles(group.getName());
				if (roles != null && !roles.isEmpty()) {
					result.add(new DeviceGroupRoleAssignee.DeviceGroupRoleAssignment(dg, new DeviceGroupRoleUserGroupAssignee(group), roles));
				}
			}
		}

		// aggregate from sys admin role assigned to current user
		final Set<Role> roles = getRoles();
		if (roles != null && roles.contains(Role.ROLE_NBC_ADMIN)) {
			result.add(new DeviceGroupRoleAssignee.DeviceGroupRoleAssignment(null, this, SYS_ADMIN_ROLE_SET));
		}

		// aggregate from roles assigned to current user
		for (DeviceGroup dg : deviceGroups) {
			final Set<Role> userRoles = dg.getUserRoles(getName());
			if (userRoles != null && !userRoles.isEmpty()) {
				result.add(new DeviceGroupRoleAssignee.DeviceGroupRoleAssignment(dg, this, userRoles));
			}
		}

		return result;
	}

	/**
	 * Keeps the user's groups whose global roles include ROLE_NBC_ADMIN, in the user's group
	 * order.
	 */
	public List<Group> getAllSysAdminUserGroupsForUser() {
		final List<Group> result = new ArrayList<Group>();

		final List<Group> groups = ((IUser) getAssignee()).getGroups();
		for (Group group : groups) {
			final Set<Role> roles = group.getRoles();

			if (roles != null && roles.contains(Role.ROLE_NBC_ADMIN)) {
				result.add(group);
			}
		}

		return result;
	}
}
