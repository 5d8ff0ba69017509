// Stand-in for the product's server event handler: holds this desktop client's event session.
package com.obmenix.isxc.eventsystem;

public class ServerEventHandler {

	private static volatile ServerEventHandler instance;

	private final String sessionId;

	public ServerEventHandler(String sessionId) {
		this.sessionId = sessionId;
	}

	/** Null until the client has signed in. */
	public static ServerEventHandler getInstance() {
		return instance;
	}

	public static void setInstance(ServerEventHandler handler) {
		instance = handler;
	}

	public String getSessionId() {
		return sessionId;
	}
}
