// Stand-in for the product's command permission check.
package com.obmenix.isxc.permissions.model;

import java.util.Map;

public interface IVerifyPermissions {

	/** True if the user has permission to execute the command. */
	boolean verifyPermissions(Map<String, Object> params);
}
