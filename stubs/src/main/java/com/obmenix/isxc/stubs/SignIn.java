// Stand-in for the product's sign-in: logs in as the user a system property names and opens that desktop session.
package com.obmenix.isxc.stubs;

import com.netbotz.model.usergroup.LoginListData;
import com.obmenix.isxc.eventsystem.ServerEventHandler;
import com.obmenix.isxc.login.ServerConnectionData;
import com.obmenix.varlib.model.usergroup.User;

public final class SignIn {

	private SignIn() {
	}

	/**
	 * Logs in as the user named by system property isxc.user (default admin), SSL as system property isxc.ssl
	 * says; an unknown or disabled user is refused (IllegalStateException).
	 */
	public static void logIn() {
		String username = System.getProperty("isxc.user", "admin");
		Server server = Server.getInstance();
		User user = server.user(username);
		if (user == null || !user.isEnabled()) {
			throw new IllegalStateException("User " + username + " cannot log in");
		}
		String host = Activator.host();
		String sessionId = server.openSession(username, LoginListData.ClientType.DESKTOP, host);
		ServerConnectionData data = ServerConnectionData.getInstance();
		data.setUser(user);
		data.setServer(host);
		data.setHost(host);
		data.setIsUsingSSL(Boolean.getBoolean("isxc.ssl"));
		ServerEventHandler.setInstance(new ServerEventHandler(sessionId));
	}
}
