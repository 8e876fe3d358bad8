package net.telvaza.common.binary;

import java.io.IOException;

/**
 * Writes objects for a {@link BinaryInput} to read back.
 */
public interface BinaryOutput {

	/**
	 * Null is accepted and reads back as null.
	 */
	void writeObject(Object obj) throws IOException;
}
