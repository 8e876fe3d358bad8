package net.telvaza.common.binary;

import java.io.IOException;

/**
 * Reads objects written by a {@link BinaryOutput}.
 */
public interface BinaryInput {

	/**
	 * May return null, for an object written as null.
	 */
	Object readObject() throws IOException;
}
