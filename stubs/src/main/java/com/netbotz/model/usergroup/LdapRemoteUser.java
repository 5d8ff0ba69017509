// Stand-in for the product's LDAP user: a remote user imported from an LDAP server.
package com.netbotz.model.usergroup;

public class LdapRemoteUser extends RemoteUser {
}
