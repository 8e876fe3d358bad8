package net.telvaza.remote.api;

import riven.classpath.Json;

/**
 * Receives reports of abuse.
 */
public interface AbuseHandler {

	/**
	 * Report abuse
	 */
	public void report(String message);

	/**
	 * Log a message
	 */
	public void log(String message);

	/**
	 * Initialise the abuse handler
	 */
	public void init(Json config);

	/**
	 * Clean up the abuse handler
	 */
	public void cleanup();
}
