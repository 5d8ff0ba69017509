// Stand-in for the product's roles service (workbench service).
package com.obmenix.isxc.permissions.model;

import java.util.List;

import com.obmenix.varlib.model.security.Role;

public interface IRolesService {

	/** Localized, non-null label of the role. */
	String getDisplayString(String family, String name);

	List<Role> getRolesInFamily(String family);
}
