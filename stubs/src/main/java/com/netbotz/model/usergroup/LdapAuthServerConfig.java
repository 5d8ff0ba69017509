// Stand-in for the product's LDAP authentication server configuration.
package com.netbotz.model.usergroup;

import javax.naming.ldap.LdapName;

import com.obmenix.isxc.util.Host;

public class LdapAuthServerConfig {

	private int serverId;
	private String label = "";
	private Host host;
	private int ldapType;
	private LdapName bindDN;
	private String bindPassword;
	private LdapName searchBase;
	private boolean enabled = true;
	private int serverType;

	public LdapAuthServerConfig() {
	}

	public int getServerId() {
		return serverId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Host getHost() {
		return host;
	}

	public void setHost(Host host) {
		this.host = host;
	}

	/** 0 = OpenLDAP, 1 = Active Directory. */
	public int getLdapType() {
		return ldapType;
	}

	public void setLdapType(int ldapType) {
		this.ldapType = ldapType;
	}

	public LdapName getBindDN() {
		return bindDN;
	}

	public void setBindDN(LdapName bindDN) {
		this.bindDN = bindDN;
	}

	public String getBindPassword() {
		return bindPassword;
	}

	public void setBindPassword(String bindPassword) {
		this.bindPassword = bindPassword;
	}

	public LdapName getSearchBase() {
		return searchBase;
	}

	public void setSearchBase(LdapName searchBase) {
		this.searchBase = searchBase;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getServerType() {
		return serverType;
	}

	public void setServerType(int serverType) {
		this.serverType = serverType;
	}
}
