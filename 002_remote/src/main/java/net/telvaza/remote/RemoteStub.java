/*
 * Holds a service's name and its server's host and port, all fixed at construction. Being
 * Serializable, it can go through BinaryStream's Java-serialization branch.
 */
package net.telvaza.remote;

import java.io.Serializable;

/**
 * Names a service on a server: what a Service is sent as.
 */
public class RemoteStub implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String host;
	private final int port;

	public RemoteStub(String name, String host, int port) {
		this.name = name;
		this.host = host;
		this.port = port;
	}

	public String getName() {
		return name;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		// Gives, for example, "RemoteStub [greeter on localhost:4000]".
		return "RemoteStub [" + name + " on " + host + ":" + port + "]";
	}
}
