package net.telvaza.remote.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.telvaza.common.binary.BinaryInputStream;
import net.telvaza.common.binary.BinaryOutputStream;
import net.telvaza.common.binary.BinaryStream;
import net.telvaza.common.binary.ProtocolException;
import net.telvaza.remote.ExpectedException;
import net.telvaza.remote.Remote;
import net.telvaza.remote.RemoteUtil;
import net.telvaza.remote.UnexpectedException;

/**
 * Implementation of the client
 * 
 */
public class Client {

	/** Debugging */
	private static final boolean DEBUG = false;

	/** Set of registered classes */
	private static final Set<Class<?>> CLASSES = Collections.synchronizedSet(new HashSet<Class<?>>());

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/** Set of registered local objects */
	private static final Map<String, Object> LOCAL = new HashMap<String, Object>();

	private static int outputBufferSize;
	private static int inputBufferSize;
	private static int timeout;
	private static SSLSocketFactory secureSocketFactory;
	private static SocketFactory socketFactory;

	private final Socket socket;

	private final String host;

	private final int port;

	/**
	 * Registers a local object to use instead of making a remote request
	 * 
	 * @param host
	 * @param service
	 */
	public static void register(String host, Object service) {
		LOCAL.put(host, service);
	}

	/**
	 * Connect to a particular hosts. Must be a host:port combo.
	 * This will cycle through the URLs randomly until a connection can be made (or none can be)
	 * 
	 * @param urls an array of hostnames and ports to try to connect to
	 * @param secure if true, connect using SSL
	 * @param clazz
	 * @return a new instance of clazz that points to the remote implementation
	 */
	public static <T> T connect(String[] urls, boolean secure, Class<T> clazz) {
		// Each entry must contain a colon; with none, indexOf gives -1 and substring throws. The
		// text after the colon must parse as an int.
		String[] hosts = new String[urls.length];
		int[] ports = new int[urls.length];

		for (int i = 0; i < urls.length; i++) {
			int idx = urls[i].indexOf(':');
			hosts[i] = urls[i].substring(0, idx);
			ports[i] = Integer.parseInt(urls[i].substring(idx + 1));
		}
		return connect(hosts, ports, secure, clazz);
	}

	/**
	 * Connect to a particular hosts. Must be a host:port combo
	 * 
	 * @param url the host and port to connect to
	 * @param clazz
	 * @return a new instance of clazz that points to the remote implementation
	 */
	public static <T> T connect(String url, boolean secure, Class<T> clazz) {
		int idx = url.indexOf(':');
		String[] hosts = new String[1];
		int[] ports = new int[1];

		hosts[0] = url.substring(0, idx);
		ports[0] = Integer.parseInt(url.substring(idx + 1));
		return connect(hosts, ports, secure, clazz);
	}

	private static <T> T connect(String[] hosts, int[] ports, final boolean secure, Class<T> clazz) {
		// Local substitutes are looked up only for a single host, keyed as "host:port", matching
		// the key passed to register.
		if (hosts.length == 1) {
			Object local = LOCAL.get(hosts[0] + ":" + ports[0]);
			if (local != null) {
				return (T) local;
			}
		}

		boolean find = false;
		// The check and add happen under one lock so that only the first proxy made for a class
		// registers its types with BinaryStream.
		synchronized (CLASSES) {
			if (CLASSES.contains(clazz) == false) {
				CLASSES.add(clazz);
				find = true;
			}
		}
		// Requires clazz to carry @Remote; without it the annotation lookup yields null and this
		// line throws.
		final String name = clazz.getAnnotation(Remote.class).value();
		final String[] fHosts = hosts;
		final int[] fPorts = ports;

		InvocationHandler handler = new InvocationHandler() {

			// Starts at a random host so that proxies spread their first attempts across the list;
			// the same index is shared by every call through this proxy.
			int index = (int) (Math.random() * fHosts.length);

			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

				long start = System.currentTimeMillis();

				try {
					for (int i = 0; i < fHosts.length; i++) {
						try {
							// Each call opens a fresh Client, because readResponse closes the
							// socket after one reply, so a connection carries exactly one request.
							Client client = new Client(fHosts[index], fPorts[index], secure);
							return client.invoke(name, method, args);
						} catch (ExpectedException e) {
							// Expected serverside exception, throw the wrapped one
							throw e.getCause();
						} catch (UnexpectedException e) {
							throw e;
						} catch (ProtocolException e) {
							throw e;
						} catch (IOException e) {
							// Ignore - try next host
							if (i < fHosts.length - 1 && DEBUG) {
								System.err.println("IOException occurred talking to " + fHosts[index] + ":" + fPorts[index]
										+ " - will retry to other AMs");
							}
							// Only an IOException moves on to the next host; the advanced index
							// persists in this handler, so later calls start from the last host
							// tried.
							index = (index + 1) % fHosts.length;
						} catch (RuntimeException e) {
							// Check if this is an allowed exception for this method
							for (Class<?> clazz : method.getExceptionTypes()) {
								if (clazz.isAssignableFrom(e.getClass())) {
									throw e;
								}
							}
							throw new UnexpectedException(e);
						}
					}
					// Reached only when every host failed with an IOException; with an empty host
					// list the loop never runs and the index reads past the end.
					throw new ProtocolException("Failed to execute remote method " + fHosts[index] + ":" + fPorts[index] + "/" + name + "."
							+ method.getName() + " after " + fHosts.length + " attempts");
				} finally {
					if (DEBUG) {
						System.out.println(name + "." + method.getName() + " completed (total = " + (System.currentTimeMillis() - start) + "ms).");
					}
				}
			}
		};

		// Build up the classes for the proxy interface.
		// We are looking for clazz, and all superclasses.
		Set<Class<?>> interfaces = new HashSet<Class<?>>();

		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {

			// Look for @Remote annotation
			Remote remote = c.getAnnotation(Remote.class);
			if (remote != null) {
				interfaces.add(c);
				if (find) {
					allow(c);
				}
			}

			// Look for @Remote annotation on every implemented interface
			for (Class<?> iface : c.getInterfaces()) {
				remote = iface.getAnnotation(Remote.class);
				if (remote != null && iface.isInterface()) {
					interfaces.add(iface);
					if (find) {
						allow(iface);
					}
				}
			}
		}
		Class<?>[] classes = interfaces.toArray(new Class<?>[0]);
		return (T) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), classes, handler);
	}

	/**
	 * Allows all necesary classes for a particular remote interface, both for
	 * arguments (which are in this classloader) and return values (which may be
	 * from the other)
	 * 
	 * @param clazz The interface class
	 */
	private static void allow(Class<?> clazz) {
		if (DEBUG) {
			System.out.println("Allowing language sets for " + clazz);
		}
		for (Method method : clazz.getDeclaredMethods()) {
			for (Class<?> arg : method.getParameterTypes()) {
				// Work through arrays
				while (arg.isArray()) {
					arg = arg.getComponentType();
				}

				// Add final argument type
				if (arg.isPrimitive() == false) {
					BinaryStream.addAllowedClass(arg);
				}
			}
			Class<?> ret = method.getReturnType();
			// Work through arrays
			while (ret.isArray()) {
				ret = ret.getComponentType();
			}
			// Void.class is the boxed Void type, so a void method's return type, void.class, is
			// excluded by the primitive check instead.
			if (ret != Void.class && ret.isPrimitive() == false) {
				// Add final return type
				BinaryStream.addAllowedClass(ret);
			}

			for (Class<?> exc : method.getExceptionTypes()) {
				BinaryStream.addAllowedClass(exc);
			}
		}
	}

	/**
	 * @param host
	 * @param port
	 * @param secure if true creates an SSL Socket
	 */
	public Client(final String host, final int port, boolean secure) throws IOException, UnknownHostException {
		// init must run first; before that both factories are null and this throws. cleanup nulls
		// only the secure factory.
		socket = secure ? secureSocketFactory.createSocket() : socketFactory.createSocket();

		socket.setReuseAddress(true);
		// SO_LINGER takes seconds while timeout is milliseconds; e.g. 5500 ms gives 5 s, and
		// anything under 1000 ms gives 0.
		socket.setSoLinger(true, timeout / 1000);
		socket.setSendBufferSize(outputBufferSize);
		socket.setReceiveBufferSize(inputBufferSize);
		socket.setTcpNoDelay(true);
		// 0x10 is the IPTOS low-delay bit, matching setTcpNoDelay for short request/response
		// traffic.
		socket.setTrafficClass(0x10);
		socket.setSoTimeout(timeout); // socket read timeout in milliseconds
		this.host = host;
		this.port = port;
		SocketAddress address = new InetSocketAddress(host, port);
		try {
			socket.connect(address, timeout);
		} catch (IOException ex) {
			socket.close();
			throw ex;
		}

		if (DEBUG) {
			System.out.println("Established connection to " + host + ":" + port);
		}
	}

	/**
	 * Notifies the serverside that we which to abort the connection
	 * Sending a payloadLength of -1 will trigger the closing of a session
	 */
	public void disconnect() {
		if (DEBUG) {
			System.out.println("Disconnecting from " + host + ":" + port);
		}
		// This will cause serverside to close the session.
		try (OutputStream os = socket.getOutputStream();
				DataOutputStream dos = new DataOutputStream(os);) {
			// A length of -1 is the close signal, distinct from any real payload length, which is
			// never negative.
			dos.writeInt(-1);
			dos.flush();
		} catch (IOException e) { // fail silently
		}
	}

	/**
	 * Executes a remote method
	 */
	public Object invoke(String name, Method method, Object[] args) throws Exception {
		try {
			// Get a buffer of size MAX_PAYLOAD, or if MAX_PAYLOAD is 0 then 64K
			int i_payload_len = (RemoteUtil.MAX_PAYLOAD == 0) ? RemoteUtil.DEFAULT_MAX_PAYLOAD : RemoteUtil.MAX_PAYLOAD;
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream(i_payload_len);
					GZIPOutputStream gos = new GZIPOutputStream(baos, true);
					BinaryOutputStream bos = new BinaryOutputStream(gos)) {
				RemoteUtil.writeString(name, bos);
				RemoteUtil.writeString(RemoteUtil.calcMethodName(method), bos);
				bos.writeObject(args);
				// The flush pushes gzip output into baos before toByteArray; the stream is opened
				// with syncFlush true so the flush reaches baos.
				bos.flush();
				byte[] payload = baos.toByteArray();
				// The limit applies to the compressed bytes, since baos holds gzip output; a
				// MAX_PAYLOAD of 0 means no limit.
				if (RemoteUtil.MAX_PAYLOAD > 0 && payload.length > RemoteUtil.MAX_PAYLOAD) {
					throw new ProtocolException("Payload too large: " + payload.length + " vs " + RemoteUtil.MAX_PAYLOAD);
				}
				byte[] return_payload = invoke(payload, 0, payload.length);
				return interpret(return_payload);
			}
		} catch (IOException e) {
			try {
				// Closes the socket when the request failed before it was sent
				socket.close();
			} catch (IOException ignored) {
			}
			throw new ProtocolException("IO exception occurred clientside:" + e, e);
		}
	}

	/**
	 * Executes a remote method by sending across the payload and reading
	 * back the response payload.
	 * 
	 * @param data the data to send across
	 * @param offset The position to start sending data from
	 * @param length the length of data to send across
	 * @return the response payload
	 * @throws IOException on I/O error
	 */
	public byte[] invoke(byte[] data, int offset, int length) throws IOException {
		if (DEBUG) {
			System.out.println("Sending " + length + " bytes to " + host + ":" + port);
		}

		OutputStream os = socket.getOutputStream();
		BufferedOutputStream bos = new BufferedOutputStream(os, outputBufferSize);
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			// Frames are a four-byte big-endian length followed by that many bytes; the server
			// reads the same layout.
			dos.writeInt(length);
			dos.write(data, offset, length);
			dos.flush();
		} catch (IOException e) {
			try {
				// The socket is closed on a failed write so that it is released before the caller
				// retries another host.
				socket.close();
			} catch (IOException ignored) {
			}
			throw e;
		}

		// Read back the response
		return readResponse();

	}

	/**
	 * Reads a response back from the serverside
	 * Will always be gzipped serialization
	 * 
	 * @return
	 * @throws IOException
	 */
	private byte[] readResponse() throws IOException {
		try {
			InputStream inputStream = socket.getInputStream();
			BufferedInputStream bufferedInput = new BufferedInputStream(inputStream);
			DataInputStream dataInput = new DataInputStream(bufferedInput);
			// Read in the payload length
			int len = dataInput.readInt();

			// A negative length passes this check and makes the array allocation throw
			// NegativeArraySizeException.
			if (RemoteUtil.MAX_RETURN_PAYLOAD > 0 && len > RemoteUtil.MAX_RETURN_PAYLOAD) {
				throw new ProtocolException("Payload size exceeded for return value: " + len);
			}
			byte[] ret = new byte[len];
			dataInput.readFully(ret);
			return ret;
		} finally {
			try {
				// Always closed, whether or not the read succeeded, which makes each Client good
				// for one invoke only.
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Take the return payload, and decide whether to throw an exception, or pass back
	 * the return value.
	 * 
	 * @param return_payload
	 * @return the return value of the remote method
	 */
	private Object interpret(byte[] return_payload) throws ExpectedException, UnexpectedException, ProtocolException, IOException {
		if (DEBUG) {
			System.out.println("Received " + return_payload.length + " bytes");
		}

		try (ByteArrayInputStream bais = new ByteArrayInputStream(return_payload);
				GZIPInputStream gis = new GZIPInputStream(bais);
				BinaryInputStream bins = new BinaryInputStream(gis);) {
			byte b = bins.readByte();
			// The first byte is an ordinal into Remote.Protocol, so the order of that enum's
			// constants is part of the wire format.
			if (b < 0 || b >= Remote.Protocol.values().length) {
				throw new ProtocolException("Unexpected result code: " + b);
			}
			Remote.Protocol code = Remote.Protocol.values()[b];
			switch (code) {
			case SUCCESS:
				try {
					return bins.readObject();
				} catch (Exception e) {
					throw new ProtocolException("Clientside protocol error reading return value", e);
				}
			case EXPECTED_EXCEPTION:
				Throwable expected;
				try {
					expected = (Throwable) bins.readObject();
				} catch (Exception ex) {
					throw new ProtocolException("Clientside protocol error reading expected exception", ex);
				}
				throw new ExpectedException("Expected exception thrown serverside", expected);
			case UNEXPECTED_EXCEPTION:
				Throwable unexpected;
				try {
					unexpected = (Throwable) bins.readObject();
				} catch (Exception ex) {
					throw new ProtocolException("Clientside protocol error reading unexpected exception", ex);
				}
				throw new UnexpectedException("Unexpected serverside exception", unexpected);
			case ERROR:
				Throwable error;
				try {
					error = (Throwable) bins.readObject();
				} catch (Exception ex) {
					throw new ProtocolException("Clientside protocol error reading serverside protocol exception", ex);
				}
				throw new ProtocolException("Serverside protocol error", error);
			case ABORT:
				throw new ProtocolException("Protocol aborted");
			}
			// Cannot happen
			throw new IllegalStateException();
		}
	}

	public static void init(String fingerprint, int outputBufferSize, int inputBufferSize, int timeout) {
		SSLContext sslcontext;
		try {
			sslcontext = SSLContext.getInstance("SSL");
			Set<String> fingerPrints = new HashSet<>();
			fingerPrints.add(fingerprint);
			sslcontext.init(null, new TrustManager[] {
					createTrustManagerForFingerprints(fingerPrints) }, null);
		} catch (KeyManagementException | NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		secureSocketFactory = sslcontext.getSocketFactory();
		socketFactory = SocketFactory.getDefault();
		Client.outputBufferSize = outputBufferSize;
		Client.inputBufferSize = inputBufferSize;
		Client.timeout = timeout;
	}

	public static void cleanup() {
		secureSocketFactory = null;
	}

	/**
	 * Trust rests on pinned fingerprints rather than a CA store; getAcceptedIssuers is empty and
	 * client checks accept anything.
	 */
	private static TrustManager createTrustManagerForFingerprints(Set<String> fingerprints) {
		return new X509TrustManager() {
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}

			@Override
			public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
				// Loop over all the certificate in the chain
				for (int i = 0; i < certs.length; i++) {
					String fingerprint;
					try {
						fingerprint = getFingerprint(certs[i]);
					} catch (NoSuchAlgorithmException exc) {
						throw new CertificateException(exc);
					}
					if (fingerprints.contains(fingerprint)) {
						verifyChain(certs, i);
						return;
					}
				}
				// OK, build a message for the user
				StringBuilder sb = new StringBuilder();
				for (X509Certificate cert : certs) {
					String fingerprint;
					try {
						fingerprint = getFingerprint(cert);
					} catch (NoSuchAlgorithmException exc) {
						throw new CertificateException(exc);
					}
					sb.append(fingerprint);
					sb.append(' ');
				}

				// Lists every fingerprint in the chain so the expected value can be compared
				// against what the server presented.
				throw new CertificateException("Unexpected certificate fingerprint: " + sb);
			}

			@Override
			public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {

			}

			public String getFingerprint(X509Certificate cert) throws NoSuchAlgorithmException, CertificateEncodingException {

				// The fingerprint is the lowercase hex SHA-1 of the DER encoding, 40 characters
				// long; the pinned string must match exactly.
				return toHex(hash(cert.getEncoded(), "SHA-1"));

			}
		};
	}

	private static void verifyChain(X509Certificate[] certs, int anchor) throws CertificateException {
		// Each certificate up to the anchor must be signed by the next one; with an anchor of 0
		// the leaf itself is pinned and nothing is verified.
		for (int j = 0; j < anchor; j++) {
			try {
				certs[j].verify(certs[j + 1].getPublicKey());
			} catch (GeneralSecurityException exc) {
				throw new CertificateException("Certificate chain does not verify", exc);
			}
		}
	}

	private static byte[] hash(byte[] message, String algorithm) {
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			md.update(message);
			return md.digest();
		} catch (Exception exc) {
			throw new IllegalStateException(exc);
		}
	}

	private static String toHex(byte[] raw) {
		char[] hex = new char[raw.length * 2];
		int p = 0;

		for (int i = 0; i < raw.length; ++i) {
			// Splits each byte into high and low nibbles; the mask undoes sign extension, so 0xAB
			// becomes "ab".
			hex[p++] = HEX[(raw[i] >> 4) & 0xF];
			hex[p++] = HEX[(raw[i] >> 0) & 0xF];
		}

		return new String(hex);
	}
}
