// Stand-in for the product's host address: host string, port and SSL flag.
package com.obmenix.isxc.util;

public class Host {

	private final String hostString;
	private final int port;
	private final boolean ssl;

	public Host(String hostString, int port, boolean ssl) {
		this.hostString = hostString;
		this.port = port;
		this.ssl = ssl;
	}

	/** The host name or address as typed. */
	public String getHostString() {
		return hostString;
	}

	public int getPort() {
		return port;
	}

	public boolean isSSL() {
		return ssl;
	}
}
