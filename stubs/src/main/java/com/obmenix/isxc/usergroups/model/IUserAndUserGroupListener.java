// Stand-in for the product's listener on user and user-group changes.
package com.obmenix.isxc.usergroups.model;

import java.util.Observable;
import java.util.Observer;

@SuppressWarnings("deprecation")
public interface IUserAndUserGroupListener extends Observer {

	@Override
	default void update(Observable o, Object arg) {
	}

	/** arg is the User, RemoteUser, Group or RemoteGroup. */
	void userOrGroupAdded(Object arg);

	void userOrGroupRemoved(Object arg);

	void userOrGroupUpdated(Object arg);
}
