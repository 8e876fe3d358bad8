/*
 * Stand-in for riven.classpath.Streams, outside code that no registry serves: the one helper this
 * project calls.
 */
package riven.classpath;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Streams {

	/**
	 * @return the class path resource at the path, as UTF-8 text
	 * @throws FileNotFoundException when there is no such resource
	 */
	public static String loadResourceAsString(String path) throws IOException {
		try (InputStream in = Streams.class.getClassLoader().getResourceAsStream(path)) {
			if (in == null) {
				throw new FileNotFoundException("No resource " + path);
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
