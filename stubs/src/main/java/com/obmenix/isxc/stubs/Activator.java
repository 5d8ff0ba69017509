// Stand-in for the server's start-up: starts the in-memory LDAP directory, loads the seed and registers the three services.
package com.obmenix.isxc.stubs;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import com.obmenix.isxc.device.model.group.IDeviceGroupService;
import com.obmenix.isxc.logging.Logger;
import com.obmenix.isxc.permissions.model.IRolesService;
import com.obmenix.isxc.usergroups.model.IUserAndUserGroupsService;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

public class Activator implements BundleActivator {

	private final List<ServiceRegistration<?>> registrations = new ArrayList<>();
	private InMemoryDirectoryServer directory;

	/** The address of this machine's server and directory: system property isxc.host, default 127.0.0.1. */
	static String host() {
		return System.getProperty("isxc.host", "127.0.0.1");
	}

	@Override
	public void start(BundleContext context) throws Exception {
		try {
			directory = startDirectory();
		} catch (Exception e) {
			Logger.getInstance().logError("The LDAP directory did not start", e);
		}
		Roles roles = new Roles();
		DeviceGroups deviceGroups = new DeviceGroups();
		Server server = new Server(deviceGroups);
		Seed.load(roles, deviceGroups, server);
		Server.setInstance(server);
		registrations.add(context.registerService(IUserAndUserGroupsService.class, server, null));
		registrations.add(context.registerService(IRolesService.class, roles, null));
		registrations.add(context.registerService(IDeviceGroupService.class, deviceGroups, null));
	}

	@Override
	public void stop(BundleContext context) {
		registrations.forEach(ServiceRegistration::unregister);
		registrations.clear();
		Server.setInstance(null);
		if (directory != null) {
			directory.shutDown(true);
		}
	}

	/**
	 * The directory of directory.ldif (base dc=example,dc=com, bind cn=manager,dc=example,dc=com / secret) on
	 * host(), port from system property isxc.ldap.port (default 10389).
	 */
	private static InMemoryDirectoryServer startDirectory() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.addAdditionalBindCredentials("cn=manager,dc=example,dc=com", "secret");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName(host()),
				Integer.getInteger("isxc.ldap.port", 10389), null));
		InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
		try (LDIFReader ldif = new LDIFReader(Activator.class.getResourceAsStream("/directory.ldif"))) {
			directory.importFromLDIF(true, ldif);
		}
		directory.startListening();
		return directory;
	}
}
