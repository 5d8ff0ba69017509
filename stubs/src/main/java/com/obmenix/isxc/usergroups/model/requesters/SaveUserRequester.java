// Stand-in for the product's request that saves an existing user on the server (synchronous).
package com.obmenix.isxc.usergroups.model.requesters;

import com.obmenix.isxc.stubs.Server;
import com.obmenix.varlib.model.usergroup.User;

public class SaveUserRequester implements Runnable {

	private final User user;
	private boolean success;

	public SaveUserRequester(User user) {
		this.user = user;
	}

	@Override
	public void run() {
		success = Server.getInstance().saveUser(user);
	}

	/** False if the server refused the save (unknown id, blank or taken username). */
	public boolean isSuccess() {
		return success;
	}
}
