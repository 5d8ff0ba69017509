/*
 * Names an array of RoleItem entries; the array reference is kept as passed, so later changes to
 * it show through getItems.
 */
package com.obmenix.isxc.usergroups.ui.users51;

public class RoleItemGroup {

	private final String groupName;
	private final RoleItem[] roleItems;
	
	public RoleItemGroup(String groupName, RoleItem[] roleItems) {
		this.groupName = groupName;
		this.roleItems = roleItems;
	}

	public String getName() {
		return groupName;
	}

	public RoleItem[] getItems() {
		return roleItems;
	}
	
}
