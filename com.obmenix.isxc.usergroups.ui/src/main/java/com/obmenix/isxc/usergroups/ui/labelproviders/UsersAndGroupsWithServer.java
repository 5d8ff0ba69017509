/*
 * Pairs a server id with an LdapNameType.Type constant so both travel as one value; the
 * constructor sets both and the getters return them as stored.
 */
package com.obmenix.isxc.usergroups.ui.labelproviders;

import com.obmenix.isxc.usergroups.model.LdapNameType;

public class UsersAndGroupsWithServer {

	int serverId;
	Enum<LdapNameType.Type> usersAndGroups;

	public UsersAndGroupsWithServer(int serverId, Enum<LdapNameType.Type> usersAndGroups) {
		this.serverId = serverId;
		this.usersAndGroups = usersAndGroups;
	}

	public int getServerId() {
		return this.serverId;
	}

	public Enum<LdapNameType.Type> getType() {
		return this.usersAndGroups;
	}
}
