package net.telvaza.remote;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.telvaza.remote.server.Server;

/**
 * Starts real servers on 127.0.0.1 for the tests. A server initialises the Client and registers its
 * services with it under "127.0.0.1:port", so tests call over the network through "localhost:port".
 */
public class RemoteTesting {

	/**
	 * The socket is closed before the port is returned, so something else could take the port
	 * before the server binds it.
	 */
	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Writes a config file, after a comment line, holding the JSON object with these members
	 */
	public static Path config(Path dir, String members) throws IOException {
		// A null dir puts the file in the default temporary directory.
		Path file = dir == null ? Files.createTempFile("server", ".json") : Files.createTempFile(dir, "server", ".json");
		// Members "\"port\": 1" give the file text "# test config\n{\"port\": 1}\n".
		return Files.write(file, ("# test config\n{" + members + "}\n").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Starts a server of the service class on a free port
	 * @return its port
	 */
	public static int start(Class<?> service, String... extraArgs) throws Exception {
		int port = freePort();
		Server.startup(new String[] { "config=*", "class=" + service.getName(), "port=" + port }, extraArgs);
		return port;
	}
}
