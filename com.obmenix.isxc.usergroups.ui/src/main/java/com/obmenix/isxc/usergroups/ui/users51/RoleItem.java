/*
 * Holds a role with a tag and a display label, all fixed at construction; DeviceGroupRoleAssignee
 * matches role items against assigned roles through getRole.
 */
package com.obmenix.isxc.usergroups.ui.users51;

import com.obmenix.varlib.model.security.Role;

public class RoleItem {

	private final Role role;
	private final String tag;
	private final String label;

	public RoleItem(Role role, String tag, String label) {
		this.role = role;
		this.tag = tag;
		this.label = label;
	}

	public Role getRole() {
		return role;
	}

	public String getTag() {
		return tag;
	}

	public String getLabel() {
		return label;
	}

}
