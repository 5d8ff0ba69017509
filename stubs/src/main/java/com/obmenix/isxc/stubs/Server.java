// Stand-in for the server's user and user-group service: users, groups, sessions and authentication servers, in memory.
package com.obmenix.isxc.stubs;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

import com.netbotz.model.usergroup.GlobalAuthConfig;
import com.netbotz.model.usergroup.LdapAuthListData;
import com.netbotz.model.usergroup.LdapAuthServerConfig;
import com.netbotz.model.usergroup.LdapRemoteUser;
import com.netbotz.model.usergroup.LoginListData;
import com.netbotz.model.usergroup.RemoteGroup;
import com.netbotz.model.usergroup.RemoteUser;
import com.obmenix.isxc.logging.Logger;
import com.obmenix.isxc.usergroups.model.IUserAndUserGroupListener;
import com.obmenix.isxc.usergroups.model.IUserAndUserGroupsService;
import com.obmenix.isxc.usergroups.model.LdapNameType;
import com.obmenix.varlib.model.security.Role;
import com.obmenix.varlib.model.usergroup.Group;
import com.obmenix.varlib.model.usergroup.User;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;

/**
 * Keeps its state to itself and hands out copies, so an edit reaches it only through the requesters and the
 * methods that store; each stored change is announced to every listener with a copy of what changed.
 * Group membership is kept in the groups (member usernames); a user copy carries copies of its groups.
 */
public class Server implements IUserAndUserGroupsService {

	private static volatile Server instance;

	private final DeviceGroups deviceGroups;
	private final Map<Integer, User> users = new TreeMap<>();
	private final Map<Integer, Group> groups = new TreeMap<>();
	private final Map<Integer, LdapAuthServerConfig> servers = new TreeMap<>();
	/** Remote group id to the id of the authentication server it was imported from. */
	private final Map<Integer, Integer> remoteGroupServers = new HashMap<>();
	private final List<LoginListData> sessions = new ArrayList<>();
	private final List<IUserAndUserGroupListener> listeners = new CopyOnWriteArrayList<>();
	private GlobalAuthConfig authConfig = new GlobalAuthConfig();
	private int nextUserId = 1;
	private int nextGroupId = 1;
	private int nextServerId = 1;

	Server(DeviceGroups deviceGroups) {
		this.deviceGroups = deviceGroups;
	}

	/** The running server (set by the activator), which the requesters call. */
	public static Server getInstance() {
		return instance;
	}

	static void setInstance(Server server) {
		instance = server;
	}

	@Override
	public void addUserAndUserGroupListener(IUserAndUserGroupListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeUserAndUserGroupListener(IUserAndUserGroupListener listener) {
		listeners.remove(listener);
	}

	// ---- users and groups

	@Override
	public synchronized List<User> getUsers() {
		List<User> result = new ArrayList<>();
		users.values().forEach(u -> result.add(copy(u)));
		return result;
	}

	@Override
	public synchronized List<Group> getGroups() {
		List<Group> result = new ArrayList<>();
		groups.values().forEach(g -> result.add(copy(g)));
		return result;
	}

	@Override
	public synchronized List<User> getLocalUsers() {
		List<User> result = new ArrayList<>();
		users.values().stream().filter(u -> !(u instanceof RemoteUser)).forEach(u -> result.add(copy(u)));
		return result;
	}

	@Override
	public synchronized List<Group> getLocalGroups() {
		List<Group> result = new ArrayList<>();
		groups.values().stream().filter(g -> !(g instanceof RemoteGroup)).forEach(g -> result.add(copy(g)));
		return result;
	}

	@Override
	public synchronized boolean isUniqueUsername(String username) {
		return userNamed(username) == null;
	}

	@Override
	public synchronized boolean isUniqueGroupname(String groupName) {
		return groupNamed(groupName) == null;
	}

	/** Stores a new local user with its group memberships; refused for a blank or taken username. */
	public boolean addUser(User user) {
		User copy;
		synchronized (this) {
			if (isBlank(user.getUsername()) || userNamed(user.getUsername()) != null) {
				return false;
			}
			user.setUserId(nextUserId++);
			users.put(user.getUserId(), copy(user));
			setMemberships(user);
			copy = copy(user);
		}
		listeners.forEach(l -> l.userOrGroupAdded(copy));
		return true;
	}

	/**
	 * Stores an existing user, found by id. A remote user keeps its name, password and memberships; only its
	 * e-mail, description, phone and roles change. A local user is refused for a blank or taken username.
	 */
	public boolean saveUser(User user) {
		User old;
		User copy;
		synchronized (this) {
			old = user.getUserId() == null ? null : users.get(user.getUserId());
			if (old == null) {
				return false;
			}
			User stored = copy(old);
			stored.setEmailAddress(user.getEmailAddress());
			stored.setDescription(user.getDescription());
			stored.setPhoneCountryCode(user.getPhoneCountryCode());
			stored.setPhoneNumber(user.getPhoneNumber());
			stored.setRoles(user.getRoles());
			if (!(old instanceof RemoteUser)) {
				User other = userNamed(user.getUsername());
				if (isBlank(user.getUsername()) || other != null && other != old) {
					return false;
				}
				stored = copy(user);
				for (Group group : groups.values()) {
					if (group.getUsers().remove(old.getUsername())) {
						group.getUsers().add(user.getUsername());
					}
				}
				setMemberships(user);
			}
			users.put(user.getUserId(), stored);
			copy = copy(stored);
		}
		if (!old.getUsername().equals(copy.getUsername())) {
			deviceGroups.moveRoles(false, old.getUsername(), copy.getUsername());
		}
		listeners.forEach(l -> l.userOrGroupUpdated(copy));
		return true;
	}

	/** Removes the user, its memberships and its device-group roles. */
	@Override
	public boolean deleteUser(User user) {
		User copy;
		synchronized (this) {
			User old = user.getUserId() == null ? null : users.remove(user.getUserId());
			if (old == null) {
				return false;
			}
			copy = copy(old);
			groups.values().forEach(g -> g.getUsers().remove(old.getUsername()));
		}
		deviceGroups.moveRoles(false, copy.getUsername(), null);
		listeners.forEach(l -> l.userOrGroupRemoved(copy));
		if (copy instanceof RemoteUser) {
			serverChanged(((RemoteUser) copy).getAuthServerId());
		}
		return true;
	}

	/** Stores a new local group; refused for a blank or taken name. */
	public boolean addGroup(Group group) {
		Group copy;
		synchronized (this) {
			if (isBlank(group.getName()) || groupNamed(group.getName()) != null) {
				return false;
			}
			group.setGroupId(nextGroupId++);
			groups.put(group.getGroupId(), copy(group));
			copy = copy(group);
		}
		listeners.forEach(l -> l.userOrGroupAdded(copy));
		return true;
	}

	/**
	 * Stores an existing group, found by id. A remote group keeps its name and members; only its roles
	 * change. A local group is refused for a blank or taken name.
	 */
	public boolean saveGroup(Group group) {
		Group old;
		Group copy;
		synchronized (this) {
			old = group.getGroupId() == null ? null : groups.get(group.getGroupId());
			if (old == null) {
				return false;
			}
			Group stored = copy(old);
			stored.setRoles(group.getRoles());
			if (!(old instanceof RemoteGroup)) {
				Group other = groupNamed(group.getName());
				if (isBlank(group.getName()) || other != null && other != old) {
					return false;
				}
				stored.setName(group.getName());
				stored.setUsers(group.getUsers());
			}
			groups.put(group.getGroupId(), stored);
			copy = copy(stored);
		}
		if (!old.getName().equals(copy.getName())) {
			deviceGroups.moveRoles(true, old.getName(), copy.getName());
		}
		listeners.forEach(l -> l.userOrGroupUpdated(copy));
		return true;
	}

	/** Removes the group and its device-group roles. */
	@Override
	public boolean deleteGroup(Group group) {
		Group copy;
		Integer serverId;
		synchronized (this) {
			Group old = group.getGroupId() == null ? null : groups.remove(group.getGroupId());
			if (old == null) {
				return false;
			}
			copy = copy(old);
			serverId = remoteGroupServers.remove(old.getGroupId());
		}
		deviceGroups.moveRoles(true, copy.getName(), null);
		listeners.forEach(l -> l.userOrGroupRemoved(copy));
		if (serverId != null) {
			serverChanged(serverId);
		}
		return true;
	}

	// ---- sessions and settings

	@Override
	public synchronized List<LoginListData> getLoggedInUsers() {
		return new ArrayList<>(sessions);
	}

	/** Ends the session that matches all four values. */
	@Override
	public synchronized boolean terminateSession(String sessionId, LoginListData.ClientType clientType, String username,
			String loginFrom) {
		return sessions.removeIf(s -> s.getSessionId().equals(sessionId) && s.getClientType() == clientType
				&& s.getUsername().equals(username) && s.getLoginFrom().equals(loginFrom));
	}

	/** Opens a session that started now and returns its new id. */
	synchronized String openSession(String username, LoginListData.ClientType clientType, String loginFrom) {
		return addSession(username, clientType, loginFrom, new Date());
	}

	synchronized String addSession(String username, LoginListData.ClientType clientType, String loginFrom, Date loginTime) {
		String sessionId = UUID.randomUUID().toString();
		sessions.add(new LoginListData(sessionId, username, clientType, loginFrom, loginTime));
		return sessionId;
	}

	/** The stored user with that name, as a copy, or null. */
	synchronized User user(String username) {
		User user = userNamed(username);
		return user == null ? null : copy(user);
	}

	@Override
	public synchronized GlobalAuthConfig getGlobalAuthConfig() {
		return copy(authConfig);
	}

	@Override
	public synchronized void setGlobalAuthConfig(GlobalAuthConfig config) {
		authConfig = copy(config);
	}

	// ---- authentication servers

	@Override
	public synchronized List<LdapAuthServerConfig> getAuthServers() {
		List<LdapAuthServerConfig> result = new ArrayList<>();
		servers.values().forEach(s -> result.add(copy(s)));
		return result;
	}

	@Override
	public synchronized LdapAuthServerConfig getAuthServer(Integer id, Enum<LdapNameType.Type> type) {
		Integer serverId = null;
		if (id != null && type == LdapNameType.Type.users && users.get(id) instanceof RemoteUser) {
			serverId = ((RemoteUser) users.get(id)).getAuthServerId();
		} else if (id != null && type == LdapNameType.Type.groups) {
			serverId = remoteGroupServers.get(id);
		}
		LdapAuthServerConfig server = serverId == null ? null : servers.get(serverId);
		return server == null ? null : copy(server);
	}

	/** A new, unsaved configuration (server id 0, no host). */
	@Override
	public LdapAuthServerConfig getDefaultLdapServerConfig() {
		LdapAuthServerConfig config = new LdapAuthServerConfig();
		config.setLabel("LDAP Server");
		return config;
	}

	/** Removes the server with the users and groups imported from it. */
	@Override
	public boolean deleteAuthServer(LdapAuthServerConfig config) {
		LdapAuthServerConfig removed;
		List<Object> gone = new ArrayList<>();
		synchronized (this) {
			removed = servers.remove(config.getServerId());
			if (removed == null) {
				return false;
			}
			gone.addAll(dropImports(removed.getServerId(), Map.of(), Map.of()));
		}
		announceDropped(gone);
		announceServer(copy(removed));
		return true;
	}

	/**
	 * Stores the server (a new id when its id is 0) and makes the given entries its imported users and groups:
	 * new names become an LdapRemoteUser or a RemoteGroup (full name, e-mail and members read from the
	 * directory), names no longer listed are removed. False when the server does not answer or refuses the
	 * bind; IllegalArgumentException when a name is not in the directory or belongs to a user or group that
	 * was not imported from this server.
	 */
	@Override
	public boolean updateAuthServer(LdapAuthServerConfig config, List<LdapAuthListData> userData,
			List<LdapAuthListData> groupData) {
		Map<String, SearchResultEntry> people = new LinkedHashMap<>();
		Map<String, SearchResultEntry> teams = new LinkedHashMap<>();
		try (LDAPConnection connection = Ldap.connect(config, getGlobalAuthConfig())) {
			for (LdapAuthListData data : userData) {
				people.put(data.getName(), Ldap.find(connection, config, data.getName(), false));
			}
			for (LdapAuthListData data : groupData) {
				teams.put(data.getName(), Ldap.find(connection, config, data.getName(), true));
			}
		} catch (LDAPException e) {
			Logger.getInstance().logError("Import from " + config.getLabel() + " failed", e);
			return false;
		}
		List<Object> gone;
		List<Object> added = new ArrayList<>();
		LdapAuthServerConfig stored;
		synchronized (this) {
			int serverId = config.getServerId();
			if (serverId != 0 && !servers.containsKey(serverId)) {
				return false;
			}
			checkImport(people, serverId, false);
			checkImport(teams, serverId, true);
			if (serverId == 0) {
				serverId = nextServerId++;
			}
			stored = copy(config);
			stored.setServerId(serverId);
			servers.put(serverId, stored);
			gone = dropImports(serverId, people, teams);
			for (Map.Entry<String, SearchResultEntry> person : people.entrySet()) {
				User user = userNamed(person.getKey());
				if (user == null) {
					LdapRemoteUser remote = new LdapRemoteUser();
					remote.setUserId(nextUserId++);
					remote.setUsername(person.getKey());
					remote.setAuthServerId(serverId);
					remote.getRoles().add(Role.ROLE_NBC_USER);
					users.put(remote.getUserId(), user = remote);
					added.add(user);
				}
				user.setFullName(person.getValue().getAttributeValue("cn"));
				user.setEmailAddress(person.getValue().getAttributeValue("mail"));
			}
			for (Map.Entry<String, SearchResultEntry> team : teams.entrySet()) {
				Group group = groupNamed(team.getKey());
				if (group == null) {
					group = new RemoteGroup(team.getKey());
					group.setGroupId(nextGroupId++);
					group.getRoles().add(Role.ROLE_NBC_USER);
					groups.put(group.getGroupId(), group);
					remoteGroupServers.put(group.getGroupId(), serverId);
					added.add(group);
				}
				group.getUsers().clear();
				String[] members = team.getValue().getAttributeValues("member");
				for (int i = 0; members != null && i < members.length; i++) {
					try {
						group.getUsers().add(Ldap.rdnValue(members[i]));
					} catch (LDAPException e) {
						Logger.getInstance().logError("Member " + members[i] + " of " + team.getKey() + " skipped", e);
					}
				}
			}
			added.replaceAll(o -> o instanceof User ? copy((User) o) : copy((Group) o));
			stored = copy(stored);
		}
		announceDropped(gone);
		added.forEach(o -> listeners.forEach(l -> l.userOrGroupAdded(o)));
		announceServer(stored);
		return true;
	}

	/** A real bind with the config's DN and password, which must then be able to read the search base. */
	public boolean bindTest(LdapAuthServerConfig config) {
		try (LDAPConnection connection = Ldap.connect(config, getGlobalAuthConfig())) {
			return config.getSearchBase() != null && connection.getEntry(config.getSearchBase().toString()) != null;
		} catch (LDAPException e) {
			return false;
		}
	}

	/** The search base and the containers below it; empty when the server cannot be read. */
	@Override
	public List<LdapName> getContainers(LdapAuthServerConfig config) {
		if (config.getSearchBase() == null) {
			return new ArrayList<>();
		}
		try (LDAPConnection connection = Ldap.connect(config, getGlobalAuthConfig())) {
			return Ldap.containers(connection, config.getSearchBase());
		} catch (LDAPException | InvalidNameException e) {
			Logger.getInstance().logError("Containers of " + config.getLabel() + " could not be read", e);
			return new ArrayList<>();
		}
	}

	/** The people (Type.users) and groups (Type.groups) directly in the container; empty when it cannot be read. */
	@Override
	public List<LdapNameType> getLdapEntries(LdapAuthServerConfig config, LdapName container) {
		try (LDAPConnection connection = Ldap.connect(config, getGlobalAuthConfig())) {
			return Ldap.entries(connection, container);
		} catch (LDAPException | InvalidNameException e) {
			Logger.getInstance().logError("Entries of " + container + " could not be read", e);
			return new ArrayList<>();
		}
	}

	@Override
	public synchronized Map<Enum<LdapNameType.Type>, List<LdapAuthListData>> getSelectedOnServer(int serverId) {
		List<LdapAuthListData> importedUsers = new ArrayList<>();
		List<LdapAuthListData> importedGroups = new ArrayList<>();
		for (User user : users.values()) {
			if (user instanceof RemoteUser && ((RemoteUser) user).getAuthServerId() == serverId) {
				importedUsers.add(new LdapAuthListData(user.getUserId(), user.getUsername(), false, user.isEnabled(), null));
			}
		}
		remoteGroupServers.forEach((groupId, id) -> {
			if (id == serverId) {
				importedGroups.add(new LdapAuthListData(groupId, groups.get(groupId).getName(), true, true, null));
			}
		});
		Map<Enum<LdapNameType.Type>, List<LdapAuthListData>> result = new HashMap<>();
		result.put(LdapNameType.Type.users, importedUsers);
		result.put(LdapNameType.Type.groups, importedGroups);
		return result;
	}

	/** True if a local group has that name (a remote group of the same name may be re-imported). */
	@Override
	public synchronized boolean isDuplicateGroupName(String name) {
		Group group = groupNamed(name);
		return group != null && !(group instanceof RemoteGroup);
	}

	/** True if a user or group has that name and was not imported from this server. */
	@Override
	public synchronized boolean isDuplicateName(String name, LdapAuthServerConfig config) {
		User user = userNamed(name);
		Group group = groupNamed(name);
		return user != null && !importedFrom(user, config.getServerId())
				|| group != null && !Integer.valueOf(config.getServerId()).equals(remoteGroupServers.get(group.getGroupId()));
	}

	// ---- helpers (called with the lock held)

	private void checkImport(Map<String, SearchResultEntry> entries, int serverId, boolean group) {
		for (Map.Entry<String, SearchResultEntry> entry : entries.entrySet()) {
			String name = entry.getKey();
			if (entry.getValue() == null) {
				throw new IllegalArgumentException(name + " is not in the directory of this server.");
			}
			if (group) {
				Group existing = groupNamed(name);
				if (existing != null && !Integer.valueOf(serverId).equals(remoteGroupServers.get(existing.getGroupId()))) {
					throw new IllegalArgumentException("A group named " + name + " already exists.");
				}
			} else {
				User existing = userNamed(name);
				if (existing != null && !importedFrom(existing, serverId)) {
					throw new IllegalArgumentException("A user named " + name + " already exists.");
				}
			}
		}
	}

	/** Removes the users and groups imported from the server whose names are not kept; returns copies of them. */
	private List<Object> dropImports(int serverId, Map<String, ?> keptUsers, Map<String, ?> keptGroups) {
		List<Object> gone = new ArrayList<>();
		for (User user : new ArrayList<>(users.values())) {
			if (importedFrom(user, serverId) && !keptUsers.containsKey(user.getUsername())) {
				gone.add(copy(user));
				users.remove(user.getUserId());
				groups.values().forEach(g -> g.getUsers().remove(user.getUsername()));
			}
		}
		for (Map.Entry<Integer, Integer> entry : new ArrayList<>(remoteGroupServers.entrySet())) {
			Group group = groups.get(entry.getKey());
			if (entry.getValue() == serverId && !keptGroups.containsKey(group.getName())) {
				gone.add(copy(group));
				groups.remove(group.getGroupId());
				remoteGroupServers.remove(group.getGroupId());
			}
		}
		return gone;
	}

	private static boolean importedFrom(User user, int serverId) {
		return user instanceof RemoteUser && ((RemoteUser) user).getAuthServerId() == serverId;
	}

	/** Sets the local groups' members from the user's group list (by group name). */
	private void setMemberships(User user) {
		for (Group group : groups.values()) {
			if (group instanceof RemoteGroup) {
				continue;
			}
			if (user.memberOf(group.getName())) {
				group.getUsers().add(user.getUsername());
			} else {
				group.getUsers().remove(user.getUsername());
			}
		}
	}

	private User userNamed(String username) {
		return users.values().stream().filter(u -> u.getUsername().equals(username)).findFirst().orElse(null);
	}

	private Group groupNamed(String name) {
		return groups.values().stream().filter(g -> g.getName().equals(name)).findFirst().orElse(null);
	}

	private static boolean isBlank(String s) {
		return s == null || s.isBlank();
	}

	// ---- announcements (called without the lock)

	private void announceDropped(List<Object> gone) {
		for (Object o : gone) {
			String name = o instanceof User ? ((User) o).getUsername() : ((Group) o).getName();
			deviceGroups.moveRoles(o instanceof Group, name, null);
			listeners.forEach(l -> l.userOrGroupRemoved(o));
		}
	}

	private void serverChanged(int serverId) {
		LdapAuthServerConfig server;
		synchronized (this) {
			server = servers.get(serverId);
			if (server == null) {
				return;
			}
			server = copy(server);
		}
		announceServer(server);
	}

	/**
	 * Tells every listener that the server, or the set of users and groups imported from it, changed: update
	 * (the Observer call the server tree follows) and userOrGroupUpdated with the server's copy (the users tree
	 * does not re-read on remote user events, only on updates).
	 */
	private void announceServer(LdapAuthServerConfig server) {
		for (IUserAndUserGroupListener listener : listeners) {
			listener.update(null, server);
			listener.userOrGroupUpdated(server);
		}
	}

	// ---- copies

	private User copy(User user) {
		User copy;
		if (user instanceof RemoteUser) {
			RemoteUser remote = user instanceof LdapRemoteUser ? new LdapRemoteUser() : new RemoteUser();
			remote.setAuthServerId(((RemoteUser) user).getAuthServerId());
			copy = remote;
		} else {
			copy = new User();
		}
		copy.setUserId(user.getUserId());
		copy.setUsername(user.getUsername());
		copy.setFullName(user.getFullName());
		copy.setPassword(user.getPassword());
		copy.setEmailAddress(user.getEmailAddress());
		copy.setDescription(user.getDescription());
		copy.setPhoneCountryCode(user.getPhoneCountryCode());
		copy.setPhoneNumber(user.getPhoneNumber());
		copy.setEnabled(user.isEnabled());
		copy.setRoles(user.getRoles());
		List<Group> memberships = new ArrayList<>();
		for (Group group : groups.values()) {
			if (group.hasMember(user.getUsername())) {
				memberships.add(copy(group));
			}
		}
		copy.setGroups(memberships);
		return copy;
	}

	private static Group copy(Group group) {
		Group copy = group instanceof RemoteGroup ? new RemoteGroup() : new Group();
		copy.setGroupId(group.getGroupId());
		copy.setName(group.getName());
		copy.setUsers(group.getUsers());
		copy.setRoles(group.getRoles());
		return copy;
	}

	private static LdapAuthServerConfig copy(LdapAuthServerConfig server) {
		LdapAuthServerConfig copy = new LdapAuthServerConfig();
		copy.setServerId(server.getServerId());
		copy.setLabel(server.getLabel());
		copy.setHost(server.getHost());
		copy.setLdapType(server.getLdapType());
		copy.setBindDN(server.getBindDN() == null ? null : (LdapName) server.getBindDN().clone());
		copy.setBindPassword(server.getBindPassword());
		copy.setSearchBase(server.getSearchBase() == null ? null : (LdapName) server.getSearchBase().clone());
		copy.setEnabled(server.isEnabled());
		copy.setServerType(server.getServerType());
		return copy;
	}

	private static GlobalAuthConfig copy(GlobalAuthConfig config) {
		GlobalAuthConfig copy = new GlobalAuthConfig();
		copy.setConnectTimeout(config.getConnectTimeout());
		copy.setReadTimeout(config.getReadTimeout());
		return copy;
	}
}
