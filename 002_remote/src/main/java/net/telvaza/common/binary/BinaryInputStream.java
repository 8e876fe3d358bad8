/*
 * Reads objects in BinaryStream's tagged format from any InputStream; readObject passes this
 * stream itself, so serializers can use its DataInputStream reads.
 */
package net.telvaza.common.binary;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BinaryInputStream extends DataInputStream implements BinaryInput {

	public BinaryInputStream(InputStream in) {
		super(in);
	}

	@Override
	public Object readObject() throws IOException {
		return BinaryStream.read(this);
	}
}
