// Stand-in for the product's sign-in state: who is logged in to which server.
package com.obmenix.isxc.login;

import com.obmenix.varlib.model.usergroup.User;

public final class ServerConnectionData {

	private static final ServerConnectionData INSTANCE = new ServerConnectionData();

	private volatile User user;
	private volatile String server;
	private volatile String host;
	private volatile boolean usingSSL;

	private ServerConnectionData() {
	}

	public static ServerConnectionData getInstance() {
		return INSTANCE;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	/** The server as shown to the user. */
	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public boolean getIsUsingSSL() {
		return usingSSL;
	}

	public void setIsUsingSSL(boolean usingSSL) {
		this.usingSSL = usingSSL;
	}
}
