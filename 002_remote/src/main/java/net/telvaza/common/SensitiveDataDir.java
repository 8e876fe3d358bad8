package net.telvaza.common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Files kept out of the configuration, such as key stores and passwords, in one folder named by
 * the system property net.telvaza.common.SensitiveDataDir (the working directory when unset).
 */
public class SensitiveDataDir {

	public static final String PROPERTY = "net.telvaza.common.SensitiveDataDir";

	private SensitiveDataDir() {}

	public static File getFile(String name) {
		// The property is read on every call, so a later change still takes effect.
		return new File(System.getProperty(PROPERTY, "."), name);
	}

	/**
	 * @return the file's text, trimmed
	 */
	public static String getFileAsUTF8(String name) throws IOException {
		// Trimmed, so a trailing newline in a password file doesn't become part of the password.
		return new String(Files.readAllBytes(getFile(name).toPath()), StandardCharsets.UTF_8).trim();
	}
}
