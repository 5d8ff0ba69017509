// Stand-in for the product's LDAP entry reference: a DN and whether it names a user or a group.
package com.obmenix.isxc.usergroups.model;

import java.util.Objects;

import javax.naming.ldap.LdapName;

public class LdapNameType {

	public enum Type {
		users, groups
	}

	private final LdapName ldapName;
	private final Type type;

	public LdapNameType(LdapName ldapName, Type type) {
		this.ldapName = ldapName;
		this.type = type;
	}

	public Type getType() {
		return type;
	}

	public LdapName getLdapName() {
		return ldapName;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof LdapNameType)) {
			return false;
		}
		LdapNameType other = (LdapNameType) obj;
		return Objects.equals(ldapName, other.ldapName) && type == other.type;
	}

	@Override
	public int hashCode() {
		return Objects.hash(ldapName, type);
	}
}
