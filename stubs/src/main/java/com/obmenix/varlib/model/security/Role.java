// Stand-in for the product's security role: a value identified by (family, name).
package com.obmenix.varlib.model.security;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class Role implements Comparable<Role> {

	public static final Role ROLE_NBC_ADMIN = new Role("ROLE_NBC", "ROLE_NBC_ADMIN");
	public static final Role ROLE_NBC_USER = new Role("ROLE_NBC", "ROLE_NBC_USER");

	public static final Role ROLE_BOT_ADMIN = new Role("ROLE_BOT", "ROLE_BOT_ADMIN");
	public static final Role ROLE_BOT_VIEW_CONTROL = new Role("ROLE_BOT", "ROLE_BOT_VIEW_CONTROL");
	public static final Role ROLE_BOT_VIEW = new Role("ROLE_BOT", "ROLE_BOT_VIEW");
	public static final Role ROLE_BOT_VIEW_NO_CAMERAS = new Role("ROLE_BOT", "ROLE_BOT_VIEW_NO_CAMERAS");

	public static final Role ROLE_SURV_ADMIN = new Role("ROLE_SURV", "ROLE_SURV_ADMIN");
	public static final Role ROLE_SURV_VIEW_TAG = new Role("ROLE_SURV", "ROLE_SURV_VIEW_TAG");
	public static final Role ROLE_SURV_VIEW = new Role("ROLE_SURV", "ROLE_SURV_VIEW");
	public static final Role ROLE_SURV_VIEW_NO_CLIPS = new Role("ROLE_SURV", "ROLE_SURV_VIEW_NO_CLIPS");

	private final String family;
	private final String name;

	public Role(String family, String name) {
		this.family = family;
		this.name = name;
	}

	public String getFamily() {
		return family;
	}

	public String getName() {
		return name;
	}

	/** Licence check for the optional roles: this stand-in has no licence, so nothing is licensed. */
	public static Set<Role> getLicensedNonCoreRoles() {
		return new HashSet<>();
	}

	@Override
	public int compareTo(Role other) {
		int c = family.compareTo(other.family);
		return c != 0 ? c : name.compareTo(other.name);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Role)) {
			return false;
		}
		Role other = (Role) obj;
		return family.equals(other.family) && name.equals(other.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(family, name);
	}
}
