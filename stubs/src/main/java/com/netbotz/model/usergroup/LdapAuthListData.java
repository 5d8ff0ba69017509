// Stand-in for the product's LDAP import entry: a user or group selected on an authentication server.
package com.netbotz.model.usergroup;

import javax.naming.ldap.LdapName;

public class LdapAuthListData {

	private Integer id;
	private final String name;
	private final boolean group;
	private final boolean enabled;
	private final LdapName ldapName;

	public LdapAuthListData(Integer id, String name, boolean group, boolean enabled, LdapName ldapName) {
		this.id = id;
		this.name = name;
		this.group = group;
		this.enabled = enabled;
		this.ldapName = ldapName;
	}

	/** Id of the matching user or group, null until imported. */
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public boolean isGroup() {
		return group;
	}
}
