/*
 * Payload size limits plus helpers for length-prefixed strings and reflected method keys.
 */
package net.telvaza.remote;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

public class RemoteUtil {

	public static final int DEFAULT_MAX_PAYLOAD = 65536;
	/**
	 * Set at class load from the same-named system property, defaulting when it is absent or
	 * unparsable.
	 */
	public static final int MAX_PAYLOAD = Integer.getInteger("net.telvaza.remote.RemoteUtil.MAX_PAYLOAD", DEFAULT_MAX_PAYLOAD);

	public static final int DEFAULT_MAX_RETURN_PAYLOAD = 65536;
	public static final int MAX_RETURN_PAYLOAD = Integer.getInteger("net.telvaza.remote.RemoteUtil.MAX_RETURN_PAYLOAD", DEFAULT_MAX_RETURN_PAYLOAD);

	private RemoteUtil() {}

	/**
	 * Writes the string's length followed by its chars.
	 */
	public static void writeString(String s, DataOutputStream dos) throws IOException {
		// Length counts chars; each char then takes two bytes, so a reader needs 2×length bytes.
		dos.writeInt(s.length());
		dos.writeChars(s);
	}

	/**
	 * @return a key built from the method's class, name and parameter types
	 */
	public static String calcMethodName(Method method) {
		StringBuilder sb = new StringBuilder(method.getName().length());
		sb.append(method.getDeclaringClass().getName());
		sb.append(":");
		sb.append(method.getName());
		// Types follow the name directly, each trailed by a comma: foo(int) in a.B gives
		// a.B:fooint,.
		for (Class<?> param : method.getParameterTypes()) {
			sb.append(param.getName());
			sb.append(',');
		}
		return sb.toString();
	}

}
