// Stand-in for the product's request that saves an existing user group on the server (synchronous).
package com.obmenix.isxc.usergroups.model.requesters;

import com.obmenix.isxc.stubs.Server;
import com.obmenix.varlib.model.usergroup.Group;

public class SaveGroupRequester implements Runnable {

	private final Group group;

	public SaveGroupRequester(Group group) {
		this.group = group;
	}

	/** Saves the group (refused for an unknown id, a blank or taken name). */
	@Override
	public void run() {
		Server.getInstance().saveGroup(group);
	}
}
