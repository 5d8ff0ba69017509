// Stand-in for the product's request that creates a user on the server (synchronous).
package com.obmenix.isxc.usergroups.model.requesters;

import com.obmenix.isxc.stubs.Server;
import com.obmenix.varlib.model.usergroup.User;

public class NewUserRequester implements Runnable {

	private final User user;
	private boolean success;

	public NewUserRequester(User user) {
		this.user = user;
	}

	/** Creates the user; on success the given user gets its new id. */
	@Override
	public void run() {
		success = Server.getInstance().addUser(user);
	}

	/** False if the server refused the user (blank or taken username). */
	public boolean isSuccess() {
		return success;
	}
}
