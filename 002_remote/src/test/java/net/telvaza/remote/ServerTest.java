/*
 * Tests the remote-call server end to end over real loopback sockets. One GreeterService server,
 * started before any test, is shared through the static port, and each test gets a fresh Greeter
 * proxy from Client.connect. Other tests start their own servers from a config file, argument
 * overrides, a ports list or a tight thread limit. The tests check how declared, undeclared and
 * protocol errors reach the caller, and that connections get closed.
 */
package net.telvaza.remote;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import net.telvaza.common.binary.BinaryOutputStream;
import net.telvaza.common.binary.ProtocolException;
import net.telvaza.remote.client.Client;
import net.telvaza.remote.example.Greeter;
import net.telvaza.remote.example.GreeterService;
import net.telvaza.remote.server.Server;

public class ServerTest {

	/**
	 * The server registers no service under this name, so the call gets no answer; greet declares
	 * IOException, so the ProtocolException arrives unwrapped.
	 */
	@Remote("nowhere")
	public interface Missing {
		String greet(String... names) throws IOException;
	}

	/**
	 * Names the registered greeter service but a method it lacks; wave declares no checked
	 * exception, so the test expects the ProtocolException wrapped in
	 * UndeclaredThrowableException.
	 */
	@Remote("greeter")
	public interface OtherGreeter {
		String wave(String name);
	}

	/**
	 * Set once by startServer, then only read.
	 */
	private static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		port = RemoteTesting.start(GreeterService.class);
	}

	private static Greeter greeter() {
		return Client.connect("localhost:" + port, false, Greeter.class);
	}

	@Test
	public void startsFromConfigFileWithOverridesAndProperties() throws Exception {
		// The file's host and port are unreachable, so the greeting succeeds only if the
		// command-line host and port override them; the directory name's space is why the path is
		// quoted below.
		Path config = RemoteTesting.config(Files.createTempDirectory("with space"), "\"host\": \"nowhere.invalid\", \"port\": 1, "
				+ "\"services\": [{\"class\": \"" + GreeterService.class.getName() + "\", \"greeting\": \"Hi\"}]");
		int filePort = RemoteTesting.freePort();
		// All arguments arrive as one string, which main is expected to split while honouring
		// quotes, turning -J entries into system properties.
		Server.main(new String[] { "config=\"" + config + "\" host=127.0.0.1 port=" + filePort + " -Jremote.test.property=set" });

		assertEquals("set", System.getProperty("remote.test.property"));
		assertEquals("Hi, Ann and Bob!", Client.connect("localhost:" + filePort, false, Greeter.class).greet("Ann", "Bob"));
	}

	@Test
	public void servesOneClassOnEachOfSeveralPorts() throws Exception {
		int a = RemoteTesting.freePort();
		int b = RemoteTesting.freePort();
		Server.startup(new String[] { "config=*", "class=" + GreeterService.class.getName() }, new String[] { "ports=" + a + "," + b });

		assertEquals("Hello, Ann!", Client.connect("localhost:" + a, false, Greeter.class).greet("Ann"));
		assertEquals("Hello, Bob!", Client.connect("localhost:" + b, false, Greeter.class).greet("Bob"));
	}

	@Test
	public void declaredExceptionReachesTheCaller() {
		try {
			// No names: the declared NobodyException should reach the caller as itself, message
			// intact.
			greeter().greet();
			fail();
		} catch (Greeter.NobodyException ex) {
			assertEquals("Nobody to greet", ex.getMessage());
		}
	}

	@Test
	public void undeclaredExceptionIsUnexpected() throws Exception {
		try {
			// A null array makes the service throw NullPointerException, which is undeclared and
			// so arrives as the cause of an UnexpectedException.
			greeter().greet((String[]) null);
			fail();
		} catch (UnexpectedException ex) {
			assertTrue(ex.getCause() instanceof NullPointerException);
		}
	}

	@Test(timeout = 10000)
	public void missingServiceOrMethodGetsNoAnswer() {
		try {
			Client.connect("localhost:" + port, false, Missing.class).greet("Ann");
			fail();
		} catch (IOException ex) {
			assertTrue(ex instanceof ProtocolException);
		}
		try {
			Client.connect("localhost:" + port, false, OtherGreeter.class).wave("Ann");
			fail();
		} catch (UndeclaredThrowableException ex) {
			assertTrue(ex.getCause() instanceof ProtocolException);
		}
	}

	@Test(timeout = 30000)
	public void closesEachConnectionItIsDoneWith() throws Exception {
		// One worker and one queued connection: a third is turned away at once, silent ones time out
		int busyPort = RemoteTesting.start(GreeterService.class, "config=" + RemoteTesting.config(null, "\"port\": 1, \"maxThreads\": 1, "
				+ "\"backlog\": 0, \"socketTimeout\": 2000, \"services\": [{\"class\": \"" + GreeterService.class.getName() + "\"}]"));
		// Opened in this order: silent takes the one worker, queued waits, turnedAway finds no
		// room.
		try (Socket silent = new Socket("127.0.0.1", busyPort); Socket queued = new Socket("127.0.0.1", busyPort);
				Socket turnedAway = new Socket("127.0.0.1", busyPort)) {
			// Each socket should see end of stream, -1, well within the 10000 ms read limit:
			// turnedAway at once, the others after the 2000 ms socket timeout.
			for (Socket socket : new Socket[] { turnedAway, silent, queued }) {
				socket.setSoTimeout(10000);
				assertEquals(-1, socket.getInputStream().read());
			}
		}

		// A request built by hand: service name, method name and argument array, gzipped; closing
		// the stream writes the gzip trailer before the size is taken.
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		try (BinaryOutputStream out = new BinaryOutputStream(new GZIPOutputStream(request))) {
			RemoteUtil.writeString("greeter", out);
			RemoteUtil.writeString(RemoteUtil.calcMethodName(Greeter.class.getMethod("greet", String[].class)), out);
			out.writeObject(new Object[] { new String[] { "Ann" } });
		}
		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.setSoTimeout(10000);
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			// Framed as a 4-byte length, then the bytes; after one reply the server is expected to
			// close, so the next read gives -1.
			out.writeInt(request.size());
			request.writeTo(out);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			in.readFully(new byte[in.readInt()]);
			assertEquals(-1, in.read());
		}
	}

	@Test
	public void localServiceIsUsedInTheServersProcess() {
		assertTrue(Client.connect("127.0.0.1:" + port, false, Greeter.class) instanceof GreeterService);
	}
}
