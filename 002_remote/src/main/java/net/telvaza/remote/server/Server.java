/*
 * Runs a socket server that takes one length-prefixed, gzip-compressed call per connection, finds
 * the target service by name, and either invokes the named method on a local object by reflection
 * or forwards the raw payload to another host. main turns key=value arguments into Properties and
 * calls init once per port. init reads the JSON configuration, builds the abuse handler, registers
 * services from @Remote-annotated types, binds the optionally SSL server socket and starts a
 * thread running the accept loop. Each accepted socket goes to a worker pool, where process reads
 * the request, dispatches it and writes one reply through result. CURRENT_CLIENT holds the
 * caller's address for each worker thread so logs and abuse reports can name it.
 */
package net.telvaza.remote.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

import net.telvaza.common.ImprovedStringTokenizer;
import net.telvaza.common.SensitiveDataDir;
import net.telvaza.common.binary.BinaryInput;
import net.telvaza.common.binary.BinaryInputStream;
import net.telvaza.common.binary.BinaryOutput;
import net.telvaza.common.binary.BinaryOutputStream;
import net.telvaza.common.binary.BinarySerializer;
import net.telvaza.common.binary.BinaryStream;
import net.telvaza.common.binary.ProtocolException;
import net.telvaza.remote.Remote;
import net.telvaza.remote.RemoteStub;
import net.telvaza.remote.RemoteUtil;
import net.telvaza.remote.api.AbuseHandler;
import net.telvaza.remote.api.Service;
import net.telvaza.remote.client.Client;

import riven.classpath.Json;

/**
 * A simple JEE-style server
 */
public class Server {

	/**
	 * When false, both debug overloads skip logging entirely; the other log levels are unaffected.
	 */
	private static final boolean DEBUG = true;

	/**
	 * Defaults for the configuration keys of the same meaning read in init: SOCKET_TIMEOUT is
	 * milliseconds as setSoTimeout takes, SOCKET_LINGER is seconds as setSoLinger takes, and the
	 * two throttle values are sleep milliseconds used by the accept loop.
	 */
	private static final int BACKLOG = 4096;
	private static final int MAX_THREADS = 100;
	private static final int INPUT_BUFFER_SIZE = 1024;
	private static final int OUTPUT_BUFFER_SIZE = 4096;
	private static final int INITIAL_THROTTLE = 100;
	private static final int THROTTLE_INCREMENT = 100;
	private static final int SOCKET_TIMEOUT = 5000;
	private static final int SOCKET_LINGER = 5;

	/**
	 * Sends a Service over the wire as a RemoteStub holding its registered name plus this server's
	 * host and port, so the reference travels instead of the object's state; initRemoteExport
	 * registers it with BinaryStream.
	 */
	private class ServiceSerializer implements BinarySerializer<Service> {

		@Override
		public void serialize(BinaryOutput os, Service obj) throws Exception {
			System.out.println("Serializing service " + obj);
			// Matches by identity against registered local objects; entries that forward to other
			// hosts hold a null service, so they can never match.
			for (Map.Entry<String, Svc> entry : services.entrySet()) {
				if (entry.getValue().service == obj) {
					RemoteStub stub = new RemoteStub(entry.getKey(), host, port);
					os.writeObject(stub);
					return;
				}
			}
			throw new Exception("Can't serialize " + obj);

		}

		@Override
		public Service deserialize(BinaryInput is, Class<? extends Service> clazz) throws Exception {
			RemoteStub stub = (RemoteStub) is.readObject();
			System.out.println("Deserializing service " + stub);
			// A stub that names this exact host string and port resolves back to the local object;
			// any other address goes to Client.connect.
			if (stub.getHost().equals(host) && stub.getPort() == port) {
				for (Map.Entry<String, Svc> entry : services.entrySet()) {
					if (entry.getKey().equals(stub.getName())) {
						return entry.getValue().service;
					}
				}
				throw new Exception("Failed to deserialize " + stub);
			} else {
				// The caller receives whatever Service Client.connect produces for the stub's
				// "host:port" and the requested class, rather than a local object.
				return Client.connect(stub.getHost() + ":" + stub.getPort(), false, clazz);
			}
		}
	}

	/**
	 * Set at the start of process(Socket) on the worker thread and read by getClient; pool threads
	 * are reused, so each request overwrites the previous caller's value.
	 */
	private static final ThreadLocal<InetSocketAddress> CURRENT_CLIENT = new ThreadLocal<InetSocketAddress>();

	/**
	 * Assigned in init; the static log helpers below dereference it, so they must not run before
	 * some init call has set it.
	 */
	private static Logger logger;

	private Properties properties;

	private ServerSocket serverSocket;

	private ThreadPoolExecutor executor;

	/**
	 * One registered endpoint, either a local object (service set, remote arrays null) or a list
	 * of host:port targets to forward to (service null). methods maps RemoteUtil.calcMethodName
	 * keys to reflected methods and is filled by addService; index is the round-robin cursor that
	 * every thread calling invoke advances.
	 */
	private class Svc {
		final Map<String, Method> methods = new HashMap<>();
		final Service service;
		final String[] remoteAddresses;
		final int[] remotePorts;
		final AtomicInteger index = new AtomicInteger();
		Svc(Service service) {
			this.service = service;
			this.remoteAddresses = null;
			this.remotePorts = null;
		}
		Svc(String[] addresses, Class<?> intf) {
			if (addresses == null) {
				throw new IllegalArgumentException("addresses cannot be null");
			}
			if (intf == null) {
				throw new IllegalArgumentException("intf cannot be null");
			}
			if (addresses.length == 0) {
				throw new IllegalArgumentException("addresses must have at least one entry");
			}
			this.service = null;
			remoteAddresses = new String[addresses.length];
			remotePorts = new int[addresses.length];
			for (int i=0; i<addresses.length; i++) {
				int idx = addresses[i].indexOf(':');
				if (idx == -1) {
					throw new IllegalArgumentException("Missing : in address specification " + addresses[i]);
				}
				remoteAddresses[i] = addresses[i].substring(0, idx);
				remotePorts[i] = Integer.parseInt(addresses[i].substring(idx + 1));
			}
		}
		/**
		 * Whether an entry forwards depends only on remoteAddresses, which only the address-list
		 * constructor sets.
		 */
		boolean isRemote() {
			if (remoteAddresses != null) {
				return true;
			}
			return false;
		}
		/**
		 * Makes at most one attempt per target, starting at the next round-robin slot: with 3
		 * targets and the counter at 4, attempts go to slots 1, 2 and 0. The first reply received
		 * is returned unchanged. An IOException is logged and the next slot tried, and only when
		 * every attempt has failed does the method throw.
		 */
		byte[] invoke(byte[] payload) throws IOException {
			for (int i=0; i<remoteAddresses.length; i++) {
				// floorMod keeps the index valid once the counter wraps around
				final int idx = Math.floorMod(index.getAndIncrement(), remoteAddresses.length);
				String host = remoteAddresses[idx];
				int port = remotePorts[idx];
				try {
					Client client = new Client(host, port, false);
					return client.invoke(payload, 0, payload.length);
				} catch (IOException ex) {
					info("Failed to make remote call to " + host + ":" + port + " attempt " + i + " due to " + ex);
				}
			}
			throw new IOException("Failed to invoke internal server communications");
		}
		void send(Socket socket, byte[] payload) throws IOException {
			// The buffer is sized to hold the whole frame, a 4-byte big-endian length followed by
			// the reply, which is the same framing the client used for its request.
			BufferedOutputStream bos = new BufferedOutputStream(socket.getOutputStream(), payload.length + Integer.BYTES);
			DataOutputStream dos = new DataOutputStream(bos);
			try {
				dos.writeInt(payload.length);
				dos.write(payload);
				dos.flush();
			} catch (IOException ex) {
				severe("An internal call to " + remoteAddresses[0] + ":" + remotePorts[0] + " failed", ex);
			}
		}
	}
	private final Map<String, Svc> services = new HashMap<>();

	private int port;
	private String host;

	private int backlog;
	private int maxThreads;
	private int inputBufferSize;
	private int outputBufferSize;
	private int initialThrottle;
	private int throttleIncrement;
	private int socketTimeout;
	private int socketLinger;
	private String keyStoreFile;
	private String keyPassFile;

	private boolean secure;

	private AbuseHandler abuseHandler;

	/**
	 * Incremented for each accepted socket and decremented when its worker task ends or the pool
	 * rejects it; it is read only for log messages.
	 */
	private final AtomicInteger socketsInUse = new AtomicInteger();

	/**
	 * Reads settings, creates the abuse handler, sets up Client, registers the serializer and
	 * services, and binds the socket, all before the accept thread starts, so the first request
	 * already finds every service. A "config" property of null means "../config.json" relative to
	 * the working directory, and "*" builds a configuration in memory with one service named by
	 * the "class" property, with no file read.
	 */
	private Thread init(Properties p) throws Exception {
		this.properties = p;
		logger = Logger.getLogger(Server.class.getName());
		logger.setLevel(Level.ALL);

		// Get configuration (may be contained within the config file or defaults apply)
		Json configJson = null;
		String configFile = properties.getProperty("config");
		info("Configuration file loaded: " + configFile);
		if (configFile == null) {
			info("Current working directory: " + System.getProperty("user.dir"));
			configFile = "../config.json";
		} else if (configFile.equals("*")) {
			// Wildcard
			configJson = new Json();
			Json childJson = new Json();
			List<Json> childArray = new ArrayList<>(1);
			childJson.put("class", properties.getProperty("class"));
			childArray.add(childJson);
			configJson.put("services", childArray);
		}
		if (configJson == null) {
			Path configFilePath = FileSystems.getDefault().getPath(configFile);
			try (BufferedReader br = Files.newBufferedReader(configFilePath, StandardCharsets.UTF_8)) {
				// The file size in bytes only sets the initial builder capacity; getAttribute
				// returns an Object, so it is cast to Long.
				StringBuilder sb = new StringBuilder(((Long) Files.getAttribute(configFilePath, "size")).intValue());
				String line;
				while ((line = br.readLine()) != null) {
					// Lines whose first non-blank character is # are dropped, and the rest are
					// joined without newlines, so the JSON must not depend on line breaks.
					if (!line.trim().startsWith("#")) {
						sb.append(line);
					}
				}
				configJson = Json.parse(sb.toString());
				info(configJson.toString());
			}
		}

		// Allow overriding the host and port
		if (p.getProperty("host") == null) {
			host = configJson.getString("host", "127.0.0.1");
		} else {
			host = p.getProperty("host");
		}
		if (p.getProperty("port") == null) {
			port = configJson.getInt("port");
		} else {
			port = Integer.parseInt(p.getProperty("port"));
		}

		backlog = configJson.getInt("backlog", BACKLOG);
		maxThreads = configJson.getInt("maxThreads", MAX_THREADS);
		inputBufferSize = configJson.getInt("inputBufferSize", INPUT_BUFFER_SIZE);
		outputBufferSize = configJson.getInt("outputBufferSize", OUTPUT_BUFFER_SIZE);
		initialThrottle = configJson.getInt("initialThrottle", INITIAL_THROTTLE);
		throttleIncrement = configJson.getInt("throttleIncrement", THROTTLE_INCREMENT);
		socketTimeout = configJson.getInt("socketTimeout", SOCKET_TIMEOUT);
		socketLinger = configJson.getInt("socketLinger", SOCKET_LINGER);

		keyStoreFile = configJson.getString("keyStore", null);
		keyPassFile = configJson.getString("keyPass", null);

		// Abuse configuration
		Json abuseConfig = configJson.getObject("abuseHandler", null);
		// The handler class is built through its no-argument constructor, made accessible even if
		// not public, and given its own JSON block; any failure is logged and rethrown, which
		// aborts init.
		if (abuseConfig != null) {
			String abuseClass = abuseConfig.getString("class", null);
			try {
				@SuppressWarnings("unchecked")
				Class<? extends AbuseHandler> clazz = (Class<? extends AbuseHandler>) Class.forName(abuseClass);
				Constructor<? extends AbuseHandler> ctor = clazz.getDeclaredConstructor();
				ctor.setAccessible(true);
				abuseHandler = ctor.newInstance();
				abuseHandler.init(abuseConfig);
			} catch (Exception ex) {
				severe("Failed to create abuse handler", ex);
				throw ex;
			}
		}

		// SSL is used only when both keyStore and keyPass are configured; either one alone leaves
		// the server on a plain socket.
		this.secure = keyStoreFile != null && keyPassFile != null;

		// Forwarding and service references for other hosts make calls of their own
		Client.init(null, outputBufferSize, inputBufferSize, socketTimeout);

		// Register the Service serializer
		initRemoteExport();

		// Services must be set up before initServer binds the socket, so no connection arrives
		// while the services map is still being filled.
		info("Starting server");

		try {
			initServices(configJson);
		} catch (Exception ex) {
			severe("Failed to start service", ex);
			throw ex;
		}

		try {
			initServer();
		} catch (Exception ex) {
			severe("Failed to start server", ex);
			throw ex;
		}

		// Go
		Thread ret = new Thread("Server Instance " + host + ":" + port) {
			@Override
			public void run() {
				try {
					Server.this.run();
				} finally {
					info("Server shutting down");
				}
			}
		};
		// The new thread inherits non-daemon status from main, so the JVM keeps running after main
		// returns.
		ret.start();
		return ret;
	}

	/**
	 * RemoteStub has to be an allowed class because ServiceSerializer writes and reads it with
	 * writeObject and readObject.
	 */
	private void initRemoteExport() {
		BinaryStream.addSerializer(Service.class, new ServiceSerializer());
		BinaryStream.addAllowedClass(RemoteStub.class);
	}

	/**
	 * The accept loop. throttle returns to initialThrottle after each successful hand-off and
	 * grows by throttleIncrement after each consecutive failure; with the defaults the sleeps are
	 * 200, 300, 400 ms and so on. shutdown is local, so only a caught Error ends the loop and
	 * leads to cleanup.
	 */
	private void run() {

		AtomicBoolean shutdown = new AtomicBoolean();
		int throttle = initialThrottle;
		while (!shutdown.get()) {
			Socket accepted = null;
			try {
				// The counter goes up before submit; the worker's finally block brings it back
				// down.
				final Socket socket = accepted = serverSocket.accept();
				socketsInUse.incrementAndGet();
				executor.submit(new Runnable() {
					@Override
					public void run() {
						try {
							process(socket);
						} catch (IOException ex) {
							debug("IO exception " + ex);
							return;
						} catch (Throwable t) {
							warning("Processing failed", t);
							return;
						} finally {
							// getAndDecrement logs the load including this socket.
							debug("Server " + host + ":" + port + " load " + socketsInUse.getAndDecrement());
						}
					}
				});
				// A successful hand-off ends any backoff in progress.
				throttle = initialThrottle;
			} catch (IOException ex) {
				// Accept failed, often after a shutdown (closed socket)
				warning("Failed to listen", ex);
				try {
					info("Throttling: " + (throttle + throttleIncrement));
					Thread.sleep(throttle += throttleIncrement);
				} catch (Exception ex2) {
				}
			} catch (RejectedExecutionException ex) {
				// The pool rejects a task when all maxThreads workers are busy and its queue of
				// maxThreads + backlog entries is full; the socket is then closed with no reply
				// and the loop sleeps.
				warning("Server overloaded " + socketsInUse.getAndDecrement() + "; throttling incoming " + (throttle + throttleIncrement));
				try {
					accepted.close();
					Thread.sleep(throttle += throttleIncrement);
				} catch (Exception ex2) {
				}
			} catch (Error ex) {
				// Errors such as OutOfMemoryError stop the loop; this clause must stay ahead of
				// the Throwable clause or it would never be reached.
				severe("Crashing out", ex);
				shutdown.set(true);
			} catch (Throwable t) {
				severe("Unexpected trouble", t);
				try {
					info("Throttling: " + (throttle + throttleIncrement));
					Thread.sleep(throttle += throttleIncrement);
				} catch (Exception ex2) {
				}
			}
		}
		cleanup();
	}

	/**
	 * shutdownNow interrupts running workers and drops queued sockets. Only local entries get
	 * cleanup, because forwarding entries have no service object.
	 */
	private void cleanup() {
		executor.shutdownNow();
		if (abuseHandler != null) {
			abuseHandler.cleanup();
		}
		for (Svc svc : services.values()) {
			if (svc.service != null) {
				svc.service.cleanup();
			}
		}
	}

	/**
	 * Static so that Svc and other classes can log; each helper needs logger to have been set by
	 * init.
	 */
	public static final void info(String msg) {
		logger.log(Level.INFO, msg);
	}

	public static final void warning(String msg) {
		logger.log(Level.WARNING, msg);
	}

	public static final void debug(String msg) {
		if (DEBUG) {
			logger.log(Level.FINEST, msg);
		}
	}

	public static final void warning(String msg, Throwable t) {
		logger.log(Level.WARNING, msg, t);
	}

	public static final void debug(String msg, Throwable t) {
		if (DEBUG) {
			logger.log(Level.FINEST, msg, t);
		}
	}

	public static final void severe(String msg, Throwable t) {
		logger.log(Level.SEVERE, msg, t);
	}

	/**
	 * An entry without "remotes" has its class instantiated, initialised with its JSON and this
	 * host and port, and registered with Client under "host:port". With "remotes" the class is
	 * never instantiated and serves only to find the interfaces. The loop then checks the class,
	 * each superclass and the interfaces each of them directly implements: for A extends B
	 * implements X, where B implements Y, it checks A, X, B and Y.
	 */
	private void initServices(Json config) throws Exception {
		List<Json> servicesJson = config.getObjectList("services");
		for (Json serviceJson : servicesJson) {

			String serviceClassName = serviceJson.getString("class");
			info("Initing service " + serviceClassName);
			Class<?> serviceClass = Class.forName(serviceClassName);
			Service service = null;
			Class<?> clazz;
			String[] remotes = serviceJson.getStringArray("remotes", null);
			if (remotes == null) {
				Constructor<?> ctor = serviceClass.getDeclaredConstructor();
				ctor.setAccessible(true);
				service = (Service) ctor.newInstance();
				service.init(serviceJson, host, port);

				// Register the local service with the client
				clazz = service.getClass();
				Client.register(host + ":" + port, service);
			} else {
				clazz = serviceClass;
			}
			while (clazz != null && clazz != Object.class) {
				check(remotes, service, clazz);
				for (Class<?> intf : clazz.getInterfaces()) {
					check(remotes, service, intf);
				}
				clazz = clazz.getSuperclass();
			}
		}
	}

	private void check(String[] remotes, Service service, Class<?> intf) throws Exception {
		Remote remote = intf.getAnnotation(Remote.class);
		if (remote == null) {
			return;
		}
		if (remotes != null) {
			addRemoteServices(remotes, intf);
		} else {
			addLocalService(service, intf);
		}
	}

	/**
	 * The concrete class and the interface are added to BinaryStream's allowed classes alongside
	 * the registration.
	 */
	private void addLocalService(Service service, Class<?> intf) throws Exception {
		addService(new Svc(service), intf);

		BinaryStream.addAllowedClass(service.getClass());
		BinaryStream.addAllowedClass(intf);
	}

	private void addRemoteServices(String[] remotes, Class<?> intf) throws Exception {
		addService(new Svc(remotes, intf), intf);
	}

	/**
	 * Only methods declared directly on intf are mapped, since getDeclaredMethods leaves out
	 * inherited ones. A name collision throws, which fails init.
	 */
	private void addService(Svc svc, Class<?> intf) throws Exception {
		Remote remote = intf.getAnnotation(Remote.class);
		if (services.containsKey(remote.value())) {
			throw new Exception("Services already contains " + remote.value());
		}
		services.put(remote.value(), svc);
		for (Method method : intf.getDeclaredMethods()) {
			svc.methods.put(RemoteUtil.calcMethodName(method), method);
		}
	}

	private void initServer() throws Exception {
		// Core and maximum size are both maxThreads, with a fair bounded queue of maxThreads +
		// backlog; the defaults give 100 workers and a queue of 4196. allowCoreThreadTimeOut lets
		// idle workers exit after one minute. Workers are daemon threads at one above normal
		// priority.
		executor = new ThreadPoolExecutor(maxThreads, maxThreads, 1L, TimeUnit.MINUTES, new ArrayBlockingQueue<Runnable>(maxThreads + backlog, true), new ThreadFactory() {
			final ThreadGroup group = new ThreadGroup("Workers");
			volatile int count;
			@Override
			public Thread newThread(Runnable r) {
				Thread ret = new Thread(group, r, "Worker-" + (++count));
				ret.setDaemon(true);
				ret.setPriority(Thread.NORM_PRIORITY + 1);
				return ret;
			}
		});
		executor.allowCoreThreadTimeOut(true);

		// SSL
		if (secure) {
			// The same password text opens the JKS store and recovers its keys.
			String keyPass = SensitiveDataDir.getFileAsUTF8(keyPassFile);
			SSLContext context = SSLContext.getInstance("SSL");
			KeyStore ks = KeyStore.getInstance("JKS");
			InputStream ksIs = new FileInputStream(SensitiveDataDir.getFile(keyStoreFile));
			try {
				ks.load(ksIs, keyPass.toCharArray());
			} finally {
				ksIs.close();
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, keyPass.toCharArray());

			// Null trust managers and a null SecureRandom make the SSLContext use its defaults.
			context.init(kmf.getKeyManagers(), null, null);
			SSLServerSocketFactory sslFactory = context.getServerSocketFactory();
			serverSocket = sslFactory.createServerSocket();
		} else {
			serverSocket = ServerSocketFactory.getDefault().createServerSocket();
		}
		// These options are set before bind, where they are sure to take effect, and accepted
		// sockets inherit the receive buffer size.
		serverSocket.setReuseAddress(true);
		serverSocket.setReceiveBufferSize(inputBufferSize);
		// The arguments are connectionTime, latency and bandwidth, so short connection time weighs
		// most and bandwidth least; an implementation may ignore them.
		serverSocket.setPerformancePreferences(2, 1, 0);
		InetSocketAddress address = new InetSocketAddress(host, port);
		serverSocket.bind(address, backlog);
		info("Server listening on " + address);

	}

	/**
	 * Gets a string description of the current client's IP and port
	 * @return String
	 */
	public static String getClient() {
		// Throws NullPointerException on any thread where process has not yet set CURRENT_CLIENT.
		return CURRENT_CLIENT.get().getHostString() + ":" + CURRENT_CLIENT.get().getPort();
	}

	/**
	 * Reports the current caller for a protocol violation; logCall below records a completed call
	 * instead.
	 */
	private void logAbuse() {
		if (abuseHandler != null) {
			abuseHandler.report(getClient());
		}
	}

	private void logCall() {
		if (abuseHandler != null) {
			abuseHandler.log(getClient());
		}
	}

	/**
	 * Handles exactly one request per connection: it sets socket options, records the caller,
	 * reads a 4-byte length and that many bytes, dispatches them, then closes. Timeouts and socket
	 * errors close quietly, ProtocolException also reports abuse, and other IOExceptions are only
	 * logged at debug level. Anything else thrown during dispatch propagates to the worker task.
	 */
	private void process(Socket socket) throws Exception {
		long then = System.currentTimeMillis();
		try {
			socket.setKeepAlive(false);
			socket.setSoLinger(true, socketLinger);
			// With the 5000 ms default, a client that sends fewer bytes than its length prefix
			// announced ends in SocketTimeoutException inside readFully.
			socket.setSoTimeout(socketTimeout);
			socket.setReceiveBufferSize(inputBufferSize);
			socket.setSendBufferSize(outputBufferSize);
			socket.setReuseAddress(true);
			socket.setTcpNoDelay(true);
			CURRENT_CLIENT.set((InetSocketAddress) socket.getRemoteSocketAddress());
			InputStream is;
			try {
				is = socket.getInputStream();
			} catch (IOException ex) {
				logAbuse();
				if (socket.isConnected() && !socket.isClosed()) {
					try {
						socket.close();
					} catch (IOException ex2) {
						// Ignore
					}
				}
				throw new ProtocolException("Couldn't get socket input stream", ex);
			}

			BufferedInputStream bis = new BufferedInputStream(is);
			DataInputStream dis = new DataInputStream(bis);

			// Read a remote call
			int payloadSize;
			try {
				payloadSize = dis.readInt();
				// A MAX_PAYLOAD of zero or less removes the upper bound, but negative sizes are
				// always rejected; a prefix of four 0xFF bytes reads as -1 and ends here.
				if ((RemoteUtil.MAX_PAYLOAD > 0 && payloadSize > RemoteUtil.MAX_PAYLOAD) || payloadSize < 0) {
					throw new ProtocolException("Maximum payload size exceeded: " + payloadSize + " vs " + RemoteUtil.MAX_PAYLOAD);
				}
				byte[] payload = new byte[payloadSize];
				dis.readFully(payload);

				// Process the whole message in one go, with no subsequent communication
				process(socket, payload);
				logCall();
				// This close keeps the linger set above, so it can wait up to socketLinger seconds
				// for the reply to drain.
				socket.close();
			} catch (SocketException | SocketTimeoutException ex) {
				// Large numbers of these is likely to indicated scrape attempts, or something else
				try {
					// Dropping linger lets close return immediately instead of waiting on unsent
					// data.
					socket.setSoLinger(false, 0);
					socket.close();
				} catch (IOException ex2) {
					// Ignore
				}
			} catch (ProtocolException ex) {
				logAbuse();
				try {
					socket.setSoLinger(false, 0);
					socket.close();
				} catch (IOException ex2) {
					// Ignore
				}
			} catch (IOException ex) {
				debug("Lost connection to client " + getClient() + " due to " + ex);
				try {
					socket.setSoLinger(false, 0);
					socket.close();
				} catch (IOException ex2) {
					// Ignore
				}
			}
		} finally {
			long now = System.currentTimeMillis();
			// The timing covers the whole exchange, including the close.
			debug("Handled client " + getClient() + " in " + (now - then) + "ms");
		}
	}

	/**
	 * Read a UTF-16 String (slowish and inefficient, but no built-in provision for UTF-16 encoding)
	 * @param dis
	 * @return String
	 * @throws IOException
	 * @throws ProtocolException
	 */
	private static String readString(DataInputStream dis) throws IOException, ProtocolException {
		// The prefix counts chars, not bytes, and each char is two big-endian bytes, so "abc"
		// arrives as the int 3 followed by 6 bytes; the same bound as for payloads applies.
		int length = dis.readInt();
		if ((RemoteUtil.MAX_PAYLOAD > 0 && length > RemoteUtil.MAX_PAYLOAD) || length < 0) {
			throw new ProtocolException("String length exceeds maximum allowed: " + length + " vs " + RemoteUtil.MAX_PAYLOAD);
		}
		StringBuilder sb = new StringBuilder(length);
		for (int i=0; i<length; i++) {
			sb.append(dis.readChar());
		}
		return sb.toString();
	}

	/**
	 * The payload is gzip data whose first string names the service. A forwarding entry sends the
	 * whole original compressed payload to another host and relays that host's reply as-is,
	 * without reading the method. A local entry reads the method name and an Object[] of
	 * arguments, invokes, and answers through result. ProtocolException propagates to the caller,
	 * which reports abuse and sends no reply.
	 */
	private void process(Socket socket, byte[] payload) throws Exception {
		try (ByteArrayInputStream bais = new ByteArrayInputStream(payload); GZIPInputStream gzis = new GZIPInputStream(bais)) {
			// We use ByteArrayInputStream so we can safely and cleanly handle any errors like Service not found or method not found
			try (BinaryInputStream bis = new BinaryInputStream(gzis)) {
				long then = System.currentTimeMillis();
				String serviceName = readString(bis);
				Svc svc = services.get(serviceName);
				if (svc == null) {
					throw new ProtocolException("service " + serviceName + " does not exist");
				}
				if (svc.isRemote()) {
					debug("Invoking remote method on " + serviceName + " on behalf of " + getClient());
					// Make an internal call to another host
					// We re-send the payload we read earlier since it saves a shed load of extra methods and complexity, and performance isn't a
					// complete disaster
					byte[] returnPayload;
					try {
						returnPayload = svc.invoke(payload);
					} catch (IOException ex) {
						result(socket, Remote.Protocol.UNEXPECTED_EXCEPTION, ex);
						return;
					}
					svc.send(socket, returnPayload);
					long now = System.currentTimeMillis();
					debug("Remote method invocation on " + serviceName + " took " + (now - then) + "ms");
				} else {
					String methodName = readString(bis);
					debug("Invoking " + methodName + " on " + serviceName + " from " + getClient());

					Method method = svc.methods.get(methodName);
					if (method == null) {
						throw new ProtocolException("method " + methodName + " does not exist");
					}
					method.setAccessible(true);
					// Method.invoke treats a null array the same as no arguments for a method that
					// takes none.
					Object[] args = (Object[]) bis.readObject();
					Object ret = null;
					try {
						// This is the "happy case"
						try {
							ret = method.invoke(svc.service, args);
						} catch (IllegalArgumentException ex) {
							// Wrong argument count or types from the client count as a protocol
							// violation, not a result.
							throw new ProtocolException("Illegal Argument: " + ex.getMessage());
						}
						result(socket, Remote.Protocol.SUCCESS, ret);
						long now = System.currentTimeMillis();
						debug("Invoked " + methodName + " in " + (now - then) + "ms");
					} catch (InvocationTargetException ite) {
						Throwable t = ite.getCause();
						// ProtocolException or IllegalArgumentException from the service itself is
						// handled as a protocol violation, so the client gets no reply.
						if (t instanceof ProtocolException) {
							throw (ProtocolException) t;
						} else if (t instanceof IllegalArgumentException) {
							throw new ProtocolException("Illegal Argument: " + t.getMessage());
						} else {
							// The rest are various kinds of exceptions
							// Verify that this is one that we threw
							for (Class<?> exception : method.getExceptionTypes()) {
								// An exception counts as expected when it is a subtype of a
								// declared throws type; a method declaring IOException that throws
								// FileNotFoundException sends EXPECTED_EXCEPTION, while an
								// undeclared RuntimeException falls through to
								// UNEXPECTED_EXCEPTION.
								if (exception.isAssignableFrom(t.getClass())) {
									// An expected exception
									// Send it back to the client and let them re-throw it
									result(socket, Remote.Protocol.EXPECTED_EXCEPTION, t);
									debug("Expected exception: " + t);
									return;
								}
							}
							// It's completely unexpected, so the client will likely want to log the exception
							result(socket, Remote.Protocol.UNEXPECTED_EXCEPTION, t);
							warning("Unexpected exception", t);
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Convenience method that converts results into bytes before sending
	 * @param socket
	 * @param code
	 * @param data
	 * @throws IOException
	 */
	private void result(Socket socket, Remote.Protocol code, Object data) throws IOException {
		// Write to socket
		OutputStream os;
		// The reply is built in memory first, so a serialization failure leaves nothing on the
		// socket and a fallback code can still go out. The fallbacks go in order: any code becomes
		// ERROR carrying the exception, a failed ERROR becomes ABORT with null, and a failed ABORT
		// closes the socket. A SUCCESS whose return value can't be serialized thus reaches the
		// client as ERROR.
		try {
			os = socket.getOutputStream();
		} catch (Exception ex) {
			// Can't even do that!  What a surprise.  We have to abort.
			debug("Totally failed to respond (" + code + "," + data + "): " + ex);
			if (socket.isConnected() && !socket.isClosed()) {
				try {
					socket.close();
				} catch (IOException ex2) {
					// Ignore
				}
			}
			return;
		}
		DataOutputStream dos = new DataOutputStream(os);
		ByteArrayOutputStream baos = new ByteArrayOutputStream(outputBufferSize);
		try {
			// Closing binos and then gzos at the end of this block writes the gzip trailer before
			// toByteArray reads the buffer.
			try (GZIPOutputStream gzos = new GZIPOutputStream(baos, true); BinaryOutputStream binos = new BinaryOutputStream(gzos)) {
				// The code goes out as its ordinal, so reordering the Remote.Protocol constants
				// changes the value sent on the wire.
				binos.writeByte(code.ordinal());
				binos.writeObject(data);
				binos.flush();
			}
		} catch (Exception ex) {
			// Forced to fail but could possibly write 'ERROR'
			if (code == Remote.Protocol.ERROR) {
				// Aborted response twice
				debug("Aborted response", ex);
				result(socket, Remote.Protocol.ABORT, null);
				return;
			} else if (code == Remote.Protocol.ABORT) {
				// Can't abort successfully
				debug("Totally failed to respond (" + code + "," + data + "): " + ex);
				if (socket.isConnected() && !socket.isClosed()) {
					try {
						socket.close();
					} catch (IOException ex2) {
						// Ignore
					}
				}
				return;
			} else {
				debug("Failed to write response", ex);
				result(socket, Remote.Protocol.ERROR, ex);
				return;
			}
		}

		// The frame matches the request framing: a 4-byte length, then the compressed bytes. dos
		// is not closed here, so closing the socket stays with the caller.
		byte[] payload = baos.toByteArray();
		dos.writeInt(payload.length);
		dos.write(payload);
		dos.flush();
	}

	/**
	 * Appends extraArgs after args and hands the combined array to main unchanged.
	 */
	public static void startup(String[] args, String[] extraArgs) throws Exception {
		List<String> allArgs = new ArrayList<String>(args.length + extraArgs.length);
		allArgs.addAll(Arrays.asList(args));
		allArgs.addAll(Arrays.asList(extraArgs));
		main(allArgs.toArray(new String[allArgs.size()]));
	}

	/**
	 * Each argument string may hold several tokens, and only tokens containing '=' are kept, split
	 * at the first '=', so "a=b=c" gives key a and value "b=c". A token starting with -J sets a
	 * JVM system property instead, as in "-Jfoo=bar".
	 */
	public static void main(String[] args) throws Exception {
		// Parse args
		Properties properties = new Properties();
		for (int i=0; i<args.length; i++) {
			ImprovedStringTokenizer st = new ImprovedStringTokenizer(args[i]);
			while (st.hasMoreTokens()) {
				String arg = st.nextToken();
				String key;
				String value;
				int idx = arg.indexOf('=');
				if (idx != -1) {
					if (arg.startsWith("-J")) {
						// Assume java system property
						key = arg.substring(2, idx);
						value = arg.substring(idx + 1);
						System.setProperty(key, value);
					} else {
						key = arg.substring(0, idx);
						value = arg.substring(idx + 1);
						properties.put(key, value);
					}
				}
			}
		}
		// A comma list such as "ports=8000,8001" starts one server per port. The single Properties
		// object is reused with "port" overwritten before each init, and init reads the port
		// before returning, so each server binds its own port and runs its own accept thread.
		String ports = properties.getProperty("ports");
		if (ports != null) {
			StringTokenizer st = new StringTokenizer(ports, ",", false);
			while (st.hasMoreTokens()) {
				final Server server = new Server();
				properties.put("port", st.nextToken());
				server.init(properties);
			}
		} else {
			final Server server = new Server();
			server.init(properties);
		}
	}
}
