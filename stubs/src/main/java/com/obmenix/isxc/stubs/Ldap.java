// Stand-in for the server's LDAP client: real LDAP (UnboundID SDK) to the authentication server a config names.
package com.obmenix.isxc.stubs;

import java.util.ArrayList;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.net.ssl.SSLSocketFactory;

import com.netbotz.model.usergroup.GlobalAuthConfig;
import com.netbotz.model.usergroup.LdapAuthServerConfig;
import com.obmenix.isxc.usergroups.model.LdapNameType;
import com.obmenix.isxc.util.Host;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

/** People are person entries, groups groupOfNames (or Active Directory group), containers organizational units. */
final class Ldap {

	private static final Filter PEOPLE = Filter.createEqualityFilter("objectClass", "person");
	private static final Filter GROUPS = Filter.createORFilter(Filter.createEqualityFilter("objectClass", "groupOfNames"),
			Filter.createEqualityFilter("objectClass", "group"));
	private static final Filter CONTAINERS = Filter.createORFilter(
			Filter.createEqualityFilter("objectClass", "organizationalUnit"),
			Filter.createEqualityFilter("objectClass", "container"));

	private Ldap() {
	}

	/** Connects to the config's host (SSL if its host says so) and binds with its bind DN and password. */
	static LDAPConnection connect(LdapAuthServerConfig config, GlobalAuthConfig timeouts) throws LDAPException {
		Host host = config.getHost();
		if (host == null) {
			throw new LDAPException(ResultCode.PARAM_ERROR, "The server has no host");
		}
		LDAPConnectionOptions options = new LDAPConnectionOptions();
		options.setConnectTimeoutMillis(timeouts.getConnectTimeout());
		options.setResponseTimeoutMillis(timeouts.getReadTimeout());
		LDAPConnection connection = host.isSSL()
				? new LDAPConnection(SSLSocketFactory.getDefault(), options, host.getHostString(), host.getPort())
				: new LDAPConnection(options, host.getHostString(), host.getPort());
		try {
			connection.bind(config.getBindDN() == null ? "" : config.getBindDN().toString(), config.getBindPassword());
		} catch (LDAPException e) {
			connection.close();
			throw e;
		}
		return connection;
	}

	/** The search base, then every container below it. */
	static List<LdapName> containers(LDAPConnection connection, LdapName searchBase)
			throws LDAPException, InvalidNameException {
		List<LdapName> result = new ArrayList<>();
		result.add((LdapName) searchBase.clone());
		DN base = new DN(searchBase.toString());
		for (SearchResultEntry entry : connection.search(base.toString(), SearchScope.SUB, CONTAINERS).getSearchEntries()) {
			if (!entry.getParsedDN().equals(base)) {
				result.add(new LdapName(entry.getDN()));
			}
		}
		return result;
	}

	/** The people and groups directly inside the container. */
	static List<LdapNameType> entries(LDAPConnection connection, LdapName container)
			throws LDAPException, InvalidNameException {
		List<LdapNameType> result = new ArrayList<>();
		for (SearchResultEntry entry : connection
				.search(container.toString(), SearchScope.ONE, Filter.createORFilter(PEOPLE, GROUPS)).getSearchEntries()) {
			result.add(new LdapNameType(new LdapName(entry.getDN()),
					entry.hasObjectClass("person") ? LdapNameType.Type.users : LdapNameType.Type.groups));
		}
		return result;
	}

	/** The person (or group) below the search base whose leftmost RDN value is name, or null. */
	static SearchResultEntry find(LDAPConnection connection, LdapAuthServerConfig config, String name, boolean group)
			throws LDAPException {
		Filter filter = Filter.createANDFilter(group ? GROUPS : PEOPLE, Filter.createORFilter(
				Filter.createEqualityFilter("uid", name), Filter.createEqualityFilter("cn", name)));
		for (SearchResultEntry entry : connection.search(config.getSearchBase().toString(), SearchScope.SUB, filter)
				.getSearchEntries()) {
			if (rdnValue(entry.getDN()).equals(name)) {
				return entry;
			}
		}
		return null;
	}

	/** The value of the DN's leftmost RDN: "uid=ann,ou=people,dc=x" gives "ann". */
	static String rdnValue(String dn) throws LDAPException {
		return new DN(dn).getRDN().getAttributeValues()[0];
	}
}
