package com.obmenix.isxc.tests.harness;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.testing.ITestHarness;
import org.eclipse.ui.testing.TestableObject;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.wiring.BundleWiring;

/**
 * Runs the product application and, once its workbench is up, this bundle's JUnit 4 test classes
 * (every *Test class, plus -Disxc.extraTests=a.B,c.D) on the UI thread via the workbench's
 * TestableObject (the hook PDE's UI test runner uses). Prints one closing line "N passed, M failed"
 * and returns 0 only if all passed.
 */
public class UiTestApplication implements IApplication, ITestHarness {
	private TestableObject testable;
	private volatile Result result;

	@Override
	public Object start(IApplicationContext context) throws Exception {
		startWatchdog(Long.getLong("isxc.test.timeout", 600));
		String appId = System.getProperty("isxc.test.application", "com.obmenix.isxc.host.application"); //$NON-NLS-1$ //$NON-NLS-2$
		IApplication application = createApplication(appId);
		testable = PlatformUI.getTestableObject();
		testable.setTestHarness(this);
		try {
			application.start(context); // returns when testingFinished() has closed the workbench
		} catch (Throwable t) { // e.g. no X display: SWTError from Display creation
			t.printStackTrace(System.out);
		}
		if (result == null) {
			System.out.println("tests did not run: the workbench did not start"); //$NON-NLS-1$
			System.out.println("0 passed, 1 failed"); //$NON-NLS-1$
			return Integer.valueOf(1);
		}
		for (Failure f : result.getFailures()) {
			System.out.println("--- FAILURE " + f.getTestHeader()); //$NON-NLS-1$
			System.out.println(f.getTrace());
		}
		int failed = result.getFailureCount();
		int passed = result.getRunCount() - failed;
		int skipped = result.getIgnoreCount();
		System.out.println(passed + " passed, " + failed + " failed" + (skipped > 0 ? ", " + skipped + " skipped" : "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		return Integer.valueOf(result.wasSuccessful() ? 0 : 1);
	}

	@Override
	public void stop() {
		// nothing: the wrapped application is closed by testingFinished()
	}

	/** Called by the workbench on a non-UI thread once the workbench is running. */
	@Override
	public void runTests() {
		testable.testingStarting();
		testable.runTest(() -> {
			JUnitCore junit = new JUnitCore();
			junit.addListener(new RunListener() {
				private boolean failed;

				@Override
				public void testStarted(Description d) {
					failed = false;
				}

				@Override
				public void testFailure(Failure f) {
					failed = true;
				}

				@Override
				public void testFinished(Description d) {
					System.out.println((failed ? "  FAIL " : "  ok   ") + d.getClassName() + '.' + d.getMethodName()); //$NON-NLS-1$ //$NON-NLS-2$
				}
			});
			try {
				result = junit.run(testClasses());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		});
		testable.testingFinished();
	}

	private Class<?>[] testClasses() throws ClassNotFoundException {
		Bundle bundle = FrameworkUtil.getBundle(getClass());
		List<String> names = new ArrayList<>();
		for (String r : bundle.adapt(BundleWiring.class).listResources("/", "*Test.class", //$NON-NLS-1$ //$NON-NLS-2$
				BundleWiring.LISTRESOURCES_RECURSE | BundleWiring.LISTRESOURCES_LOCAL)) {
			if (!r.contains("$")) { //$NON-NLS-1$
				names.add(r.substring(0, r.length() - ".class".length()).replace('/', '.')); //$NON-NLS-1$
			}
		}
		names.sort(null);
		Arrays.stream(System.getProperty("isxc.extraTests", "").split(",")).map(String::trim) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.filter(s -> !s.isEmpty()).forEach(names::add);
		Class<?>[] classes = new Class<?>[names.size()];
		for (int i = 0; i < classes.length; i++) {
			classes[i] = bundle.loadClass(names.get(i));
		}
		return classes;
	}

	private static IApplication createApplication(String id) throws CoreException {
		IExtension ext = Platform.getExtensionRegistry().getExtension(Platform.PI_RUNTIME, Platform.PT_APPLICATIONS, id);
		if (ext == null) {
			throw new IllegalArgumentException("no application " + id); //$NON-NLS-1$
		}
		for (IConfigurationElement app : ext.getConfigurationElements()) {
			for (IConfigurationElement run : app.getChildren("run")) { //$NON-NLS-1$
				return (IApplication) run.createExecutableExtension("class"); //$NON-NLS-1$
			}
		}
		throw new IllegalArgumentException("application " + id + " has no <run>"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static void startWatchdog(long seconds) {
		Thread t = new Thread(() -> {
			try {
				Thread.sleep(seconds * 1000);
			} catch (InterruptedException e) {
				return;
			}
			System.out.println("UI tests timed out after " + seconds + "s; threads:"); //$NON-NLS-1$ //$NON-NLS-2$
			Thread.getAllStackTraces().forEach((th, st) -> {
				System.out.println(th);
				for (StackTraceElement e : st) {
					System.out.println("    at " + e); //$NON-NLS-1$
				}
			});
			System.out.println("0 passed, 1 failed"); //$NON-NLS-1$
			Runtime.getRuntime().halt(124);
		}, "ui-test-watchdog"); //$NON-NLS-1$
		t.setDaemon(true);
		t.start();
	}
}
