/*
 * Writes objects in BinaryStream's tagged format to any OutputStream; writeObject passes this
 * stream itself, so serializers can add DataOutputStream writes.
 */
package net.telvaza.common.binary;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BinaryOutputStream extends DataOutputStream implements BinaryOutput {

	public BinaryOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void writeObject(Object obj) throws IOException {
		BinaryStream.write(this, obj);
	}
}
