// Stand-in for the product's request that has the server test a bind to an LDAP server (synchronous).
package com.obmenix.isxc.usergroups.model.requesters;

import com.netbotz.model.usergroup.LdapAuthServerConfig;
import com.obmenix.isxc.stubs.Server;

public class LdapBindTestRequester implements Runnable {

	private final LdapAuthServerConfig config;
	private boolean success;

	/** host is the server that runs the test; this stand-in has one server, in process. */
	public LdapBindTestRequester(LdapAuthServerConfig config, String host) {
		this.config = config;
	}

	/** Binds to the config's host with its bind DN and password and reads its search base. */
	@Override
	public void run() {
		success = Server.getInstance().bindTest(config);
	}

	public boolean isSuccess() {
		return success;
	}
}
