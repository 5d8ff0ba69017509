// Stand-in for the product's FIPS helper: FIPS mode is a client setting (system property isxc.fips).
package com.obmenix.isxc.util;

public final class FipsUtils {

	private FipsUtils() {
	}

	public static boolean isFipsMode() {
		return Boolean.getBoolean("isxc.fips");
	}
}
