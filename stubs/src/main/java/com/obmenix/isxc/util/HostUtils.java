// Stand-in for the product's host helpers: reachability test and Host construction.
package com.obmenix.isxc.util;

import java.net.InetSocketAddress;
import java.net.Socket;

public final class HostUtils {

	private static final int CONNECT_TIMEOUT_MS = 3000;

	private HostUtils() {
	}

	/** True if a TCP connection to host:port succeeds within 3 seconds. */
	public static boolean isHostPingable(String host, int port) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static Host resolve(String host, int port, boolean ssl) {
		return new Host(host, port, ssl);
	}
}
