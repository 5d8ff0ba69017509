// Stand-in for the product's client logger: writes errors to standard error.
package com.obmenix.isxc.logging;

public final class Logger {

	private static final Logger INSTANCE = new Logger();

	private Logger() {
	}

	public static Logger getInstance() {
		return INSTANCE;
	}

	public void logError(String message, Throwable t) {
		System.err.println(message);
		if (t != null) {
			t.printStackTrace();
		}
	}
}
