/*
 * Serves Greeter from configuration: init takes the greeting from the service's config entry,
 * using "Hello" when it is absent, and greet builds each sentence from it.
 */
package net.telvaza.remote.example;

import net.telvaza.remote.api.Service;

import riven.classpath.Json;

/**
 * The example's service; see example/server.json.
 */
public class GreeterService implements Greeter, Service {

	private String greeting;

	@Override
	public void init(Json config, String host, int port) {
		greeting = config.getString("greeting", "Hello");
	}

	@Override
	public void cleanup() {
	}

	@Override
	public String greet(String... names) throws NobodyException {
		if (names.length == 0) {
			throw new NobodyException("Nobody to greet");
		}
		String last = names[names.length - 1];
		if (names.length == 1) {
			return greeting + ", " + last + "!";
		}
		// The names Ann, Bob and Cy give "Hello, Ann, Bob and Cy!".
		return greeting + ", " + String.join(", ", java.util.Arrays.copyOf(names, names.length - 1)) + " and " + last + "!";
	}
}
