/*
 * Starts real servers on local ports and calls them through Client proxies. The tests cover
 * forwarding, services passed as references, pinned TLS certificates, failover, payload limits and
 * abuse handlers. Servers are started through Server.main with a config file built by
 * RemoteTesting, and each test talks to its own ports.
 */
package net.telvaza.remote;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;

import net.telvaza.common.SensitiveDataDir;
import net.telvaza.common.binary.ProtocolException;
import net.telvaza.remote.api.AbuseHandler;
import net.telvaza.remote.api.Service;
import net.telvaza.remote.client.Client;
import net.telvaza.remote.example.Greeter;
import net.telvaza.remote.example.GreeterService;
import net.telvaza.remote.server.Server;

import riven.classpath.Json;

public class RemoteFeaturesTest {

	/**
	 * A remote interface whose methods return and take the service itself, used to check how
	 * services travel.
	 */
	@Remote("links")
	public interface Links {
		Links self();

		boolean isSelf(Links other);
	}

	public static class LinksService implements Links, Service {
		@Override
		public void init(Json config, String host, int port) {
		}

		@Override
		public void cleanup() {
		}

		@Override
		public Links self() {
			return this;
		}

		@Override
		public boolean isSelf(Links other) {
			// Compares identity, so the result is true only when the proxy passed in reaches the
			// server as this very service object.
			return other == this;
		}
	}

	/**
	 * The server builds its own handler from the class name in the config, so the test reads what
	 * was recorded through static fields. The queues let the test wait with a timeout for reports
	 * made on server threads.
	 */
	public static class RecordingAbuseHandler implements AbuseHandler {
		static Json config;
		static final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
		static final BlockingQueue<String> logs = new LinkedBlockingQueue<>();

		@Override
		public void init(Json config) {
			RecordingAbuseHandler.config = config;
		}

		@Override
		public void report(String message) {
			reports.add(message);
		}

		@Override
		public void log(String message) {
			logs.add(message);
		}

		@Override
		public void cleanup() {
		}
	}

	private static int startForwarder(String... remotes) throws Exception {
		// Writes a config that serves GreeterService with the given host:port remotes, starts a
		// server from it on a free port, and returns that port.
		int port = RemoteTesting.freePort();
		Path config = RemoteTesting.config(null, "\"port\": " + port + ", \"services\": [{\"class\": \"" + GreeterService.class.getName()
				+ "\", \"remotes\": [\"" + String.join("\", \"", remotes) + "\"]}]");
		Server.main(new String[] { "config=" + config });
		return port;
	}

	@Test
	public void forwardsCallsToTheFirstRemoteThatAnswers() throws Exception {
		// Nothing is started on this free port, so it acts as a dead remote.
		String dead = "127.0.0.1:" + RemoteTesting.freePort();
		int forwarder = startForwarder(dead, "127.0.0.1:" + RemoteTesting.start(GreeterService.class));
		Greeter greeter = Client.connect("localhost:" + forwarder, false, Greeter.class);

		assertEquals("Hello, Ann!", greeter.greet("Ann"));
		assertEquals("Hello, Bob!", greeter.greet("Bob"));
		try {
			// The service's NobodyException comes back through the forwarder as the declared
			// exception, with its message.
			greeter.greet();
			fail();
		} catch (Greeter.NobodyException ex) {
			assertEquals("Nobody to greet", ex.getMessage());
		}
		try {
			// A forwarder whose only remote is dead fails the call with an UnexpectedException
			// whose cause mentions the internal server.
			Client.connect("localhost:" + startForwarder(dead), false, Greeter.class).greet("Ann");
			fail();
		} catch (UnexpectedException ex) {
			assertTrue(ex.getCause().getMessage(), ex.getCause().getMessage().contains("internal server"));
		}
	}

	@Test
	public void servicesAreSentAsReferencesToTheirServer() throws Exception {
		int port = RemoteTesting.start(LinksService.class);
		Links local = Client.connect("127.0.0.1:" + port, false, Links.class);
		Links remote = Client.connect("localhost:" + port, false, Links.class);

		assertSame(local, remote.self());
		assertTrue(remote.isSelf(local));
	}

	@Test
	public void tlsCallsNeedThePinnedCertificate() throws Exception {
		Path dir = Files.createTempDirectory("keys");
		Path keyStore = dir.resolve("server.jks");
		// Creates a fresh RSA key pair with a self-signed certificate for CN=localhost, valid for
		// two days, in a JKS store whose password is secret.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keyStore.toString(),
				"-storetype", "JKS", "-storepass", "secret", "-keypass", "secret", "-alias", "server", "-keyalg", "RSA", "-dname",
				"CN=localhost", "-validity", "2").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		Files.write(dir.resolve("pass.txt"), "secret\n".getBytes());
		int port = RemoteTesting.freePort();
		Path config = RemoteTesting.config(null, "\"port\": " + port + ", \"keyStore\": \"server.jks\", \"keyPass\": \"pass.txt\", "
				+ "\"services\": [{\"class\": \"" + GreeterService.class.getName() + "\"}]");
		// Passes SensitiveDataDir's property to the server, so the relative names server.jks and
		// pass.txt are looked up in the temporary folder.
		Server.main(new String[] { "config=" + config, "-J" + SensitiveDataDir.PROPERTY + "=" + dir });

		KeyStore ks = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(keyStore.toFile())) {
			ks.load(in, "secret".toCharArray());
		}
		StringBuilder fingerprint = new StringBuilder();
		// The pin is the certificate's SHA-1 in lowercase hex, two digits per byte (a byte 0x0a
		// gives "0a"), 40 characters in all.
		for (byte b : MessageDigest.getInstance("SHA-1").digest(ks.getCertificate("server").getEncoded())) {
			fingerprint.append(String.format("%02x", b));
		}
		Client.init(fingerprint.toString(), 4096, 4096, 5000);
		assertEquals("Hello, Ann!", Client.connect("localhost:" + port, true, Greeter.class).greet("Ann"));
		// The reversed fingerprint is a wrong pin. The handshake fails, and the caller gets an
		// SSLHandshakeException two causes deep inside an UndeclaredThrowableException.
		Client.init(fingerprint.reverse().toString(), 4096, 4096, 5000);
		try {
			Client.connect("localhost:" + port, true, Greeter.class).greet("Ann");
			fail();
		} catch (UndeclaredThrowableException ex) {
			assertTrue(ex.getCause().getCause() instanceof SSLHandshakeException);
		}
	}

	@Test
	public void failsOverToTheLiveServer() throws Exception {
		String[] urls = { "127.0.0.1:" + RemoteTesting.freePort(), "127.0.0.1:" + RemoteTesting.start(GreeterService.class) };
		Greeter greeter = Client.connect(urls, false, Greeter.class);
		// All four calls must reach the live server, even though the first address is dead.
		for (int i = 0; i < 4; i++) {
			assertEquals("Hello, Ann!", greeter.greet("Ann"));
		}
	}

	@Test(timeout = 10000)
	public void payloadsOverTheLimitAreRefused() throws Exception {
		int port = RemoteTesting.start(GreeterService.class);
		// Three times MAX_PAYLOAD characters of random letters, with a fixed seed so each run
		// sends the same text.
		char[] text = new char[3 * RemoteUtil.MAX_PAYLOAD];
		Random random = new Random(1);
		for (int i = 0; i < text.length; i++) {
			text[i] = (char) ('a' + random.nextInt(26));
		}
		try {
			Client.connect("localhost:" + port, false, Greeter.class).greet(new String(text));
			fail();
		} catch (UndeclaredThrowableException ex) {
			// greet declares only NobodyException, so the ProtocolException arrives wrapped in an
			// UndeclaredThrowableException.
			assertTrue(ex.getCause() instanceof ProtocolException);
			assertTrue(ex.getCause().getMessage().contains("Payload too large"));
		}
		try (Socket socket = new Socket("127.0.0.1", port)) {
			// A bare length prefix one over the limit: the server closes the connection without
			// sending anything, so the first read gives -1.
			new DataOutputStream(socket.getOutputStream()).writeInt(RemoteUtil.MAX_PAYLOAD + 1);
			assertEquals(-1, new DataInputStream(socket.getInputStream()).read());
		}
		// An answer over MAX_RETURN_PAYLOAD, 65536 by default: a greeting as long as the text
		int greetingPort = RemoteTesting.start(GreeterService.class, "config=" + RemoteTesting.config(null, "\"port\": 1, \"services\": [{\"class\": \""
				+ GreeterService.class.getName() + "\", \"greeting\": \"" + new String(text) + "\"}]"));
		try {
			// The greeting is the oversized text, so the call itself is small but its answer goes
			// over the return limit.
			Client.connect("localhost:" + greetingPort, false, Greeter.class).greet("Ann");
			fail();
		} catch (UndeclaredThrowableException ex) {
			assertTrue(ex.getCause().getMessage().contains("Payload size exceeded for return value"));
		}
	}

	@Test
	public void theConfiguredAbuseHandlerHearsOfAbuseAndCalls() throws Exception {
		// The abuseHandler entry names the handler class and carries an extra level setting, which
		// the handler's init must receive.
		int port = RemoteTesting.start(GreeterService.class, "config=" + RemoteTesting.config(null, "\"port\": 1, \"services\": [{\"class\": \""
				+ GreeterService.class.getName() + "\"}], \"abuseHandler\": {\"class\": \"" + RecordingAbuseHandler.class.getName()
				+ "\", \"level\": \"high\"}"));
		assertEquals("high", RecordingAbuseHandler.config.getString("level"));
		try (Socket socket = new Socket("127.0.0.1", port)) {
			new DataOutputStream(socket.getOutputStream()).writeInt(RemoteUtil.MAX_PAYLOAD + 1);
			assertEquals(-1, new DataInputStream(socket.getInputStream()).read());
			// The oversized prefix is reported with the caller's address, written as host:port.
			assertEquals("127.0.0.1:" + socket.getLocalPort(), RecordingAbuseHandler.reports.poll(5, TimeUnit.SECONDS));
		}
		assertEquals("Hello, Ann!", Client.connect("localhost:" + port, false, Greeter.class).greet("Ann"));
		// An ordinary call is logged with a message that starts with the caller's address.
		assertTrue(RecordingAbuseHandler.logs.poll(5, TimeUnit.SECONDS).startsWith("127.0.0.1:"));

		List<LogRecord> logged = new ArrayList<>();
		Logger logger = Logger.getLogger(Server.class.getName());
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				logged.add(record);
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		// Captures the records of Server's logger; the handler is removed in finally so it doesn't
		// stay on that shared logger.
		logger.addHandler(handler);
		try {
			Server.main(new String[] { "port=" + RemoteTesting.freePort(), "config=" + RemoteTesting.config(null,
					"\"services\": [], \"abuseHandler\": {\"class\": \"no.such.AbuseHandler\"}") });
			fail();
		} catch (ClassNotFoundException ex) {
			// An unknown handler class must be logged, and then thrown out of Server.main as a
			// ClassNotFoundException.
			assertTrue(logged.stream().anyMatch(r -> r.getMessage().equals("Failed to create abuse handler")));
		} finally {
			logger.removeHandler(handler);
		}
	}
}
