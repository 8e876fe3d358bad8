/*
 * Round-trips objects through a BinaryOutputStream and a BinaryInputStream over an in-memory
 * buffer, and checks what the allow list lets through.
 */
package net.telvaza.common.binary;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

import org.junit.Test;

public class BinaryStreamTest {

	static class Allowed implements Serializable {
		private static final long serialVersionUID = 1L;
		int value = 42;
	}

	static class NotAllowed implements Serializable {
		private static final long serialVersionUID = 1L;
	}

	private static Object roundTrip(Object obj) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The output is closed before reading, so every written byte is in the buffer.
		try (BinaryOutputStream out = new BinaryOutputStream(baos)) {
			out.writeObject(obj);
		}
		return new BinaryInputStream(new ByteArrayInputStream(baos.toByteArray())).readObject();
	}

	@Test
	public void roundTripsValuesArraysAndAllowedObjects() throws IOException {
		// The registration is static and stays for later tests. The numbers, strings, int[] and
		// exception need no registration, since boxed types, String, primitive arrays and
		// Throwables always pass.
		BinaryStream.addAllowedClass(Allowed.class);
		Object[] read = (Object[]) roundTrip(new Object[] { null, "text", 7, 2.5, new int[] { 1, 2 }, new String[] { "a", null },
				new Allowed(), new IllegalStateException("bad") });

		assertNull(read[0]);
		assertEquals("text", read[1]);
		assertEquals(7, read[2]);
		assertEquals(2.5, read[3]);
		assertArrayEquals(new int[] { 1, 2 }, (int[]) read[4]);
		assertArrayEquals(new String[] { "a", null }, (String[]) read[5]);
		assertEquals(42, ((Allowed) read[6]).value);
		assertEquals("bad", ((IllegalStateException) read[7]).getMessage());
	}

	@Test
	public void refusesClassesThatAreNotAllowed() throws IOException {
		// A bare object, one held in an Object[] whose elements are checked one by one, and an
		// array of the class itself must all be refused.
		for (Object obj : new Object[] { new NotAllowed(), new Object[] { new NotAllowed() }, new NotAllowed[0] }) {
			try {
				roundTrip(obj);
				fail("read " + obj);
			} catch (ProtocolException ex) {
				assertTrue(ex.getMessage(), ex.getMessage().contains("NotAllowed"));
			}
		}
	}
}
