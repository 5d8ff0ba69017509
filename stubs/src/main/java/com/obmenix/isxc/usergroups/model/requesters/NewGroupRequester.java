// Stand-in for the product's request that creates a user group on the server (synchronous).
package com.obmenix.isxc.usergroups.model.requesters;

import com.obmenix.isxc.stubs.Server;
import com.obmenix.varlib.model.usergroup.Group;

public class NewGroupRequester implements Runnable {

	private final Group group;

	public NewGroupRequester(Group group) {
		this.group = group;
	}

	/** Creates the group (refused for a blank or taken name); on success the given group gets its new id. */
	@Override
	public void run() {
		Server.getInstance().addGroup(group);
	}
}
