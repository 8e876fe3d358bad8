package net.telvaza.common.binary;

import java.io.IOException;

/**
 * Thrown when a peer breaks the protocol: bad frames, unknown services or methods, classes that
 * are not allowed.
 */
public class ProtocolException extends IOException {

	private static final long serialVersionUID = 1L;

	public ProtocolException(String message) {
		// An IOException, so code that handles I/O failures also handles a broken protocol.
		super(message);
	}

	public ProtocolException(String message, Throwable cause) {
		super(message, cause);
	}
}
