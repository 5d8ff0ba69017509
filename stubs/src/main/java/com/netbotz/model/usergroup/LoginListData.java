// Stand-in for the product's login session entry (one signed-in client).
package com.netbotz.model.usergroup;

import java.util.Date;

public class LoginListData {

	public enum ClientType {
		DESKTOP, WEB, REST_API
	}

	private final String sessionId;
	private final String username;
	private final ClientType clientType;
	private final String loginFrom;
	private final Date loginTime;

	public LoginListData(String sessionId, String username, ClientType clientType, String loginFrom, Date loginTime) {
		this.sessionId = sessionId;
		this.username = username;
		this.clientType = clientType;
		this.loginFrom = loginFrom;
		this.loginTime = loginTime;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getUsername() {
		return username;
	}

	public ClientType getClientType() {
		return clientType;
	}

	/** Address the client signed in from. */
	public String getLoginFrom() {
		return loginFrom;
	}

	public Date getLoginTime() {
		return loginTime;
	}
}
