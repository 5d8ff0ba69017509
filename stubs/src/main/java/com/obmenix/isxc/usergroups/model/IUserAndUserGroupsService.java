// Stand-in for the product's user and user-group service (workbench service backed by the server).
package com.obmenix.isxc.usergroups.model;

import java.util.List;
import java.util.Map;

import javax.naming.ldap.LdapName;

import com.netbotz.model.usergroup.GlobalAuthConfig;
import com.netbotz.model.usergroup.LdapAuthListData;
import com.netbotz.model.usergroup.LdapAuthServerConfig;
import com.netbotz.model.usergroup.LoginListData;
import com.obmenix.varlib.model.usergroup.Group;
import com.obmenix.varlib.model.usergroup.User;

public interface IUserAndUserGroupsService {

	void addUserAndUserGroupListener(IUserAndUserGroupListener listener);

	void removeUserAndUserGroupListener(IUserAndUserGroupListener listener);

	/** All users, local and remote. */
	List<User> getUsers();

	/** All groups, as a fresh mutable ArrayList. */
	List<Group> getGroups();

	List<User> getLocalUsers();

	List<Group> getLocalGroups();

	boolean deleteUser(User user);

	boolean deleteGroup(Group group);

	boolean isUniqueUsername(String username);

	boolean isUniqueGroupname(String groupName);

	List<LoginListData> getLoggedInUsers();

	boolean terminateSession(String sessionId, LoginListData.ClientType clientType, String username, String loginFrom);

	GlobalAuthConfig getGlobalAuthConfig();

	void setGlobalAuthConfig(GlobalAuthConfig config);

	List<LdapAuthServerConfig> getAuthServers();

	/** The server whose imported users (or groups) include the one with that id, or null. */
	LdapAuthServerConfig getAuthServer(Integer id, Enum<LdapNameType.Type> type);

	/** A new configuration object on every call. */
	LdapAuthServerConfig getDefaultLdapServerConfig();

	boolean deleteAuthServer(LdapAuthServerConfig config);

	boolean updateAuthServer(LdapAuthServerConfig config, List<LdapAuthListData> users, List<LdapAuthListData> groups);

	/** Container DNs under the config's search base, as a mutable list. */
	List<LdapName> getContainers(LdapAuthServerConfig config);

	/** The LDAP users and groups directly inside that container. */
	List<LdapNameType> getLdapEntries(LdapAuthServerConfig config, LdapName container);

	/** Entries imported for that server: a mutable map with a mutable list for each type. */
	Map<Enum<LdapNameType.Type>, List<LdapAuthListData>> getSelectedOnServer(int serverId);

	boolean isDuplicateGroupName(String name);

	boolean isDuplicateName(String name, LdapAuthServerConfig config);
}
