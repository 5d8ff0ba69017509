package com.obmenix.isxc.launcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

/**
 * Starts Equinox in-process with every bundle jar in {@code <home>/plugins} and runs an Eclipse
 * application ({@code -application <id>}, default com.obmenix.isxc.host.application). {@code <home>} is the
 * directory of launcher.jar. Exit code = the application's Integer result (13 if there is none).
 */
public final class Launcher {
	/** Bundles to start eagerly, with start level; all others are resolved and activated lazily. */
	private static final Map<String, String> START = Map.of(
			"org.eclipse.equinox.common", "@2:start",
			"org.apache.felix.scr", "@2:start",
			"org.eclipse.equinox.event", "@2:start",
			"org.eclipse.core.runtime", "@start");

	public static void main(String[] args) throws Exception {
		Path home = Path.of(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
		Path plugins = Path.of(System.getProperty("isxc.plugins", home.resolve("plugins").toString()));
		List<String> bundles = new ArrayList<>();
		try (Stream<Path> jars = Files.list(plugins)) {
			for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
				String bsn = symbolicName(jar);
				if (bsn == null) {
					System.err.println("[launcher] not an OSGi bundle, ignored: " + jar.getFileName());
				} else {
					bundles.add("reference:" + jar.toUri() + START.getOrDefault(bsn, ""));
				}
			}
		}
		setDefault("osgi.bundles", String.join(",", bundles));
		setDefault("osgi.bundles.defaultStartLevel", "4");
		setDefault("osgi.install.area", home.toUri().toString());
		setDefault("osgi.configuration.area", home.resolve("configuration").toUri().toString());
		setDefault("osgi.instance.area", home.resolve("workspace").toUri().toString());
		setDefault("osgi.clean", "true");
		setDefault("eclipse.consoleLog", "true");
		// JUnit/Hamcrest are on the launcher's class path (jar manifest Class-Path): boot-delegate them
		setDefault("osgi.parentClassloader", "app");
		setDefault("org.osgi.framework.bootdelegation", "org.junit,org.junit.*,org.hamcrest,org.hamcrest.*,junit.*");

		List<String> appArgs = new ArrayList<>(List.of(args));
		if (!appArgs.contains("-application")) {
			appArgs.addAll(0, List.of("-application", "com.obmenix.isxc.host.application"));
		}
		Object result = EclipseStarter.run(appArgs.toArray(new String[0]), null);
		System.exit(result instanceof Integer code ? code : 13);
	}

	private static void setDefault(String key, String value) {
		if (System.getProperty(key) == null) {
			System.setProperty(key, value);
		}
	}

	private static String symbolicName(Path jar) throws IOException {
		try (JarFile jf = new JarFile(jar.toFile())) {
			String bsn = jf.getManifest() == null ? null
					: jf.getManifest().getMainAttributes().getValue("Bundle-SymbolicName");
			return bsn == null ? null : bsn.split(";")[0].trim();
		}
	}
}
