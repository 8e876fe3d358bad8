package net.telvaza.remote.api;

import riven.classpath.Json;

/**
 * A class that a server serves; its interfaces marked @Remote are what callers see.
 */
public interface Service {

	/**
	 * Initialise the service
	 * @param config the service's entry in the server's configuration
	 * @param host the server's host
	 * @param port the server's port
	 */
	public void init(Json config, String host, int port);

	/**
	 * Clean up the service
	 */
	public void cleanup();
}
