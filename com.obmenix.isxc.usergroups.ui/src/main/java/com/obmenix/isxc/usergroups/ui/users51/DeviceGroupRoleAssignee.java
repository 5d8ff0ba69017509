package com.obmenix.isxc.usergroups.ui.users51;

import com.obmenix.isxc.device.model.group.IDeviceGroupService;
import com.obmenix.varlib.model.devices.DeviceGroup;
import com.obmenix.varlib.model.security.Role;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Wraps a user or user group so device-group role lookups and edits go through one API. Subclasses
 * choose the key used in DeviceGroup role tables through getName.
 */
public abstract class DeviceGroupRoleAssignee {
	/**
	 * Single-role set holding only ROLE_NBC_ADMIN, shared by every system-admin assignment entry.
	 */
	protected static final Set<Role> SYS_ADMIN_ROLE_SET = new HashSet<Role>();
	
	static {
		SYS_ADMIN_ROLE_SET.add(Role.ROLE_NBC_ADMIN);
	}

	/**
	 * One entry of an aggregated role list. A null device group marks a system-admin entry that is
	 * not tied to any one device group.
	 */
	public static class DeviceGroupRoleAssignment {
		private final DeviceGroup deviceGroup;
		private final DeviceGroupRoleAssignee assignee;
		private final Set<Role> roles;

		public DeviceGroupRoleAssignment(DeviceGroup deviceGroup, DeviceGroupRoleAssignee assignee, Set<Role> roles) {
			this.deviceGroup = deviceGroup;
			this.assignee = assignee;
			this.roles = roles;
		}

		public DeviceGroup getDeviceGroup() {
			return deviceGroup;
		}

		public DeviceGroupRoleAssignee getAssignee() {
			return assignee;
		}

		public Set<Role> getRoles() {
			return roles;
		}
	}

	private final Object assignee;

	/**
	 * Callers must pass a non-null user or group.
	 */
	public DeviceGroupRoleAssignee(Object userOrGroup) {
		assert (null != userOrGroup);
		assignee = userOrGroup;
	}

	public Object getAssignee() {
		return assignee;
	}
	
	public boolean hasSysAdminRole() {
		final Set<Role> roles = getRoles();
		// A null role set counts as not holding the admin role.
		return roles != null && roles.contains(Role.ROLE_NBC_ADMIN);
	}

	public abstract Set<Role> getRoles();

	public boolean isMemberOfDeviceGroup(DeviceGroup deviceGroup) {
		boolean result = false;

		if (deviceGroup != null) {
			Set<Role> roles = getDeviceGroupRoles(deviceGroup);
			// Membership means holding at least one role on that device group; null or empty role
			// sets mean not a member.
			result = roles != null && !roles.isEmpty();
		}

		return result;
	}

	public abstract void setDeviceGroupRoles(DeviceGroup group, Set<Role> roles);

	public abstract String getName();

	public abstract Set<Role> getDeviceGroupRoles(DeviceGroup deviceGroup);

	/**
	 * Returns the first item, in array order, whose role the assignee holds on the device group,
	 * so array order sets priority. Returns null when nothing matches or the array is null.
	 */
	public RoleItem getActiveDeviceGroupRoleItem(DeviceGroup deviceGroup, RoleItem[] roleItems) {
		RoleItem result = null;

		final Set<Role> activeRoles = getDeviceGroupRoles(deviceGroup);
		if (activeRoles != null && !activeRoles.isEmpty() && roleItems != null) {
			for (final RoleItem roleItem : roleItems) {
				final Role role = roleItem.getRole();
				// Items with a null role never match.
				if (role != null && activeRoles.contains(role)) {
					result = roleItem;
					break;
				}
			}
		}

		return result;
	}

	public Role getActiveDeviceGroupRole(DeviceGroup deviceGroup, RoleItem[] roleItems) {
		Role result = null;

		final RoleItem roleItem = getActiveDeviceGroupRoleItem(deviceGroup, roleItems);
		if (roleItem != null)
			result = roleItem.getRole();

		return result;
	}

	/**
	 * @param groupRoleItems
	 *            roles of interest to the caller. If this parameter is
	 *            null, then any role will do
	 */
	public DeviceGroup getNearestMemberGroup(IDeviceGroupService groupModel, DeviceGroup deviceGroup, RoleItem[] groupRoleItems, boolean inclusive) {
		// Checks the ancestor chain nearest first, then the root, and returns the first group
		// where the assignee qualifies. With inclusive false, the starting group is skipped by id.
		DeviceGroup result = null;

		if (null != deviceGroup && null != groupModel) {
			// ancestor chain of the device group
			final List<DeviceGroup> deviceGroups = groupModel.getParentGroupChain(deviceGroup);
			for (DeviceGroup dg : deviceGroups) {
				if (!inclusive && dg.getId().equals(deviceGroup.getId()))
					continue;

				// A null groupRoleItems accepts any role; otherwise one of the listed roles must
				// be held.
				if (null == groupRoleItems && isMemberOfDeviceGroup(dg)) {
					result = dg;
					break;
				}
				if (null != groupRoleItems && null != getActiveDeviceGroupRoleItem(dg, groupRoleItems)) {
					result = dg;
					break;
				}
			}

			// root itself
			if (null == result) {
				// The root is checked last, as the furthest candidate.
				final DeviceGroup dg = groupModel.getRoot();
				
				// Nothing is returned when the root is the starting group itself and inclusive is
				// false.
				if (!inclusive && dg.getId().equals(deviceGroup.getId()))
					return result;
				
				if (null == groupRoleItems && isMemberOfDeviceGroup(dg)) {
					result = dg;
					return result;
				}
				if (null != groupRoleItems && null != getActiveDeviceGroupRoleItem(dg, groupRoleItems)) {
					result = dg;
					return result;
				}
			}
		}

		return result;
	}

	/**
	 * This is used to generate a list of all role assignments applicable to a device group for this assignee.
	 * In other words, if this method were to be invoked against a device group for user "joe",
	 * the list would return the device group and the roles assigned to user "joe" including those inherited from
	 * groups (both user and device groups) and from parent device groups. Among the entries in the list there would also
	 * be role assignments to those same groups but not the user.
	 */
	public abstract List<DeviceGroupRoleAssignment> getAggregateDeviceGroupRoles(IDeviceGroupService groupService, DeviceGroup deviceGroup);
}
