// Stand-in for the server's database: loads the first state of the in-memory server from seed.txt.
package com.obmenix.isxc.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.netbotz.model.usergroup.GlobalAuthConfig;
import com.netbotz.model.usergroup.LoginListData;
import com.obmenix.varlib.model.devices.DeviceGroup;
import com.obmenix.varlib.model.security.Role;
import com.obmenix.varlib.model.usergroup.Group;
import com.obmenix.varlib.model.usergroup.User;

/** One record a line, fields split by |; the comments in seed.txt name the fields. */
final class Seed {

	private Seed() {
	}

	static void load(Roles roles, DeviceGroups deviceGroups, Server server) throws IOException {
		try (BufferedReader in = new BufferedReader(
				new InputStreamReader(Seed.class.getResourceAsStream("/seed.txt"), StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null;) {
				if (line.isBlank() || line.startsWith("#")) {
					continue;
				}
				String[] f = line.split("\\|", -1);
				switch (f[0]) {
				case "user":
					User user = new User();
					user.setUsername(f[1]);
					user.setPassword(f[2]);
					user.setFullName(f[3]);
					user.setEmailAddress(f[4]);
					user.setEnabled(Boolean.parseBoolean(f[5]));
					user.setRoles(roles(roles, f[6]));
					server.addUser(user);
					break;
				case "group":
					Group group = new Group(f[1]);
					group.setUsers(new LinkedHashSet<>(List.of(f[2].split(","))));
					group.setRoles(roles(roles, f[3]));
					server.addGroup(group);
					break;
				case "device":
					deviceGroups.add(new DeviceGroup(Integer.valueOf(f[1]), f[3], Boolean.parseBoolean(f[4])),
							"0".equals(f[2]) ? null : Integer.valueOf(f[2]));
					break;
				case "userroles":
					deviceGroups.stored(Integer.valueOf(f[1])).setUserRoles(f[2], roles(roles, f[3]));
					break;
				case "grouproles":
					deviceGroups.stored(Integer.valueOf(f[1])).setGroupRoles(f[2], roles(roles, f[3]));
					break;
				case "auth":
					GlobalAuthConfig config = new GlobalAuthConfig();
					config.setConnectTimeout(Integer.parseInt(f[1]));
					config.setReadTimeout(Integer.parseInt(f[2]));
					server.setGlobalAuthConfig(config);
					break;
				case "session":
					server.addSession(f[2], LoginListData.ClientType.valueOf(f[1]), f[3],
							new Date(System.currentTimeMillis() - Long.parseLong(f[4]) * 60_000));
					break;
				default:
					throw new IOException("Unknown seed record: " + line);
				}
			}
		}
	}

	private static Set<Role> roles(Roles roles, String names) {
		Set<Role> result = new HashSet<>();
		for (String name : names.split(",")) {
			result.add(roles.byName(name));
		}
		return result;
	}
}
