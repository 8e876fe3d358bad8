package net.telvaza.common.binary;

/**
 * Writes and reads objects of one type (and its subtypes) for {@link BinaryStream}.
 */
public interface BinarySerializer<T> {

	/**
	 * Runs after the tag and class name are written, and writes the object's content itself.
	 */
	void serialize(BinaryOutput os, T obj) throws Exception;

	/**
	 * clazz is the exact class named in the stream, possibly a subtype of T.
	 */
	T deserialize(BinaryInput is, Class<? extends T> clazz) throws Exception;
}
