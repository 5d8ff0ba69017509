// Stand-in for the product's remote user: a user authenticated by a remote server.
package com.netbotz.model.usergroup;

import com.obmenix.varlib.model.usergroup.User;

public class RemoteUser extends User implements IRemoteUser {

	private int authServerId;

	@Override
	public int getAuthServerId() {
		return authServerId;
	}

	public void setAuthServerId(int authServerId) {
		this.authServerId = authServerId;
	}
}
