// Stand-in for the server's roles service: the role catalogue and display strings from roles.properties.
package com.obmenix.isxc.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import com.obmenix.isxc.permissions.model.IRolesService;
import com.obmenix.varlib.model.security.Role;

public class Roles implements IRolesService {

	private final Properties labels = new Properties();
	private final List<Role> roles = new ArrayList<>();

	public Roles() throws IOException {
		try (InputStream in = Roles.class.getResourceAsStream("/roles.properties")) {
			labels.load(in);
		}
		for (String key : labels.stringPropertyNames()) {
			int dot = key.indexOf('.');
			roles.add(new Role(key.substring(0, dot), key.substring(dot + 1)));
		}
		Collections.sort(roles);
	}

	/** The label of family.name, else of name, else the name itself. */
	@Override
	public String getDisplayString(String family, String name) {
		return labels.getProperty(family + '.' + name, labels.getProperty(name, name));
	}

	@Override
	public List<Role> getRolesInFamily(String family) {
		List<Role> result = new ArrayList<>();
		for (Role role : roles) {
			if (role.getFamily().equals(family)) {
				result.add(role);
			}
		}
		return result;
	}

	/** The known role with that name; unknown names are refused. */
	Role byName(String name) {
		for (Role role : roles) {
			if (role.getName().equals(name)) {
				return role;
			}
		}
		throw new IllegalArgumentException("Unknown role " + name);
	}
}
