/*
 * Wraps a user group as a device-group role assignee, storing and reading device-group roles under
 * the group name. getAggregateDeviceGroupRoles returns the group's own sys admin entry, when its
 * global roles include ROLE_NBC_ADMIN, followed by the group's roles on each device group from the
 * root down to the given one.
 */
package com.obmenix.isxc.usergroups.ui.users51;

import com.obmenix.isxc.device.model.group.IDeviceGroupService;
import com.obmenix.varlib.model.devices.DeviceGroup;
import com.obmenix.varlib.model.security.Role;
import com.obmenix.varlib.model.usergroup.Group;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DeviceGroupRoleUserGroupAssignee extends DeviceGroupRoleAssignee {
	public DeviceGroupRoleUserGroupAssignee(Group userGroup) {
		super(userGroup);
	}

	@Override
	public Set<Role> getRoles() {
		return ((Group) getAssignee()).getRoles();
	}

	@Override
	public void setDeviceGroupRoles(DeviceGroup deviceGroup, Set<Role> roles) {
		// A null set changes nothing; an empty set removes the group's entry from the device group
		// rather than storing an empty set.
		if (null != roles) {
			if (roles.isEmpty()) {
				deviceGroup.removeGroupRoles(getName());
			} else {
				deviceGroup.setGroupRoles(getName(), roles);
			}
		}
	}

	@Override
	public String getName() {
		return ((Group) getAssignee()).getName();
	}

	@Override
	public Set<Role> getDeviceGroupRoles(DeviceGroup deviceGroup) {
		Set<Role> result = null;

		if (null != deviceGroup) {
			result = deviceGroup.getGroupRoles(getName());
		}

		return result;
	}

	@Override
	public List<DeviceGroupRoleAssignment> getAggregateDeviceGroupRoles(IDeviceGroupService groupService, DeviceGroup deviceGroup) {
		final List<DeviceGroupRoleAssignee.DeviceGroupRoleAssignment> result = new ArrayList<DeviceGroupRoleAssignee.DeviceGroupRoleAssignment>();

		// aggregate from sys admin role assigned to current group
		if (hasSysAdminRole()) {
			// The sys admin entry has no device group (null) and uses the shared
			// SYS_ADMIN_ROLE_SET.
			result.add(new DeviceGroupRoleAssignee.DeviceGroupRoleAssignment(null, this, SYS_ADMIN_ROLE_SET));
		}

		// list of device groups from root to current device group, ordered top down
		List<DeviceGroup> deviceGroups = groupService.getParentGroupChain(deviceGroup);
		// Appending the root before reversing puts it at the head of the top-down list.
		deviceGroups.add(groupService.getRoot());
		{
			final List<DeviceGroup> reversedDeviceGroups = new ArrayList<DeviceGroup>();
			for (DeviceGroup dg : deviceGroups) {
				reversedDeviceGroups.add(0, dg);
			}

			deviceGroups = reversedDeviceGroups;
		}

		// aggregate from roles assigned to current group
		for (DeviceGroup dg : deviceGroups) {
			final Set<Role> userGroupRoles = dg.getGroupRoles(getName());
			// Device groups where this group has no roles, or an empty set, add no entry.
			if (userGroupRoles != null && !userGroupRoles.isEmpty()) {
				result.add(new DeviceGroupRoleAssignee.DeviceGroupRoleAssignment(dg, this, userGroupRoles));
			}
		}

		return result;
	}

}
