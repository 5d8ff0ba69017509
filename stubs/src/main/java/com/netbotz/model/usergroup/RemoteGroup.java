// Stand-in for the product's remote group: a user group imported from an LDAP server.
package com.netbotz.model.usergroup;

import com.obmenix.varlib.model.usergroup.Group;

public class RemoteGroup extends Group {

	public RemoteGroup() {
	}

	public RemoteGroup(String name) {
		super(name);
	}
}
