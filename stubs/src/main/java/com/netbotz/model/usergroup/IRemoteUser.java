// Stand-in for the product's remote-user interface.
package com.netbotz.model.usergroup;

public interface IRemoteUser {

	/** Id of the authentication server the user came from. */
	int getAuthServerId();
}
