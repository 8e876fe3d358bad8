package net.telvaza.common.binary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The object format of {@link BinaryOutputStream} and {@link BinaryInputStream}. Each object starts
 * with a tag byte: null; an object array, written as its class name, its length and each element
 * as an object; an object of a class with a registered serializer, written as its class name and
 * then by that serializer; or any other object, through Java serialization. Only allowed classes
 * are read back.
 */
public final class BinaryStream {

	private static final int NULL = 0;
	private static final int ARRAY = 1;
	private static final int CUSTOM = 2;
	private static final int SERIALIZED = 3;

	/**
	 * Shared by the whole JVM; classes added are never removed.
	 */
	private static final Set<Class<?>> ALLOWED = ConcurrentHashMap.newKeySet();

	private static final Map<Class<?>, BinarySerializer<?>> SERIALIZERS = new ConcurrentHashMap<>();

	private static final Set<Class<?>> BOXED = Set.of(Boolean.class, Byte.class, Character.class, Short.class, Integer.class, Long.class,
			Float.class, Double.class);

	/** Classes that a Throwable's own serialized form carries */
	private static final Set<Class<?>> THROWABLE_PARTS = Set.of(StackTraceElement.class, StackTraceElement[].class, ArrayList.class,
			Collections.emptyList().getClass());

	private BinaryStream() {}

	/**
	 * Allows reading objects of this class, its subclasses and its implementations
	 */
	public static void addAllowedClass(Class<?> clazz) {
		ALLOWED.add(clazz);
	}

	/**
	 * Registers the serializer for this class, its subclasses and its implementations
	 */
	public static <T> void addSerializer(Class<T> clazz, BinarySerializer<T> serializer) {
		SERIALIZERS.put(clazz, serializer);
	}

	static boolean isAllowed(Class<?> clazz) {
		if (clazz == Object[].class) {
			// The protocol's argument lists: each element is checked on its own
			return true;
		}
		// Arrays are judged by their innermost component, so String[][] is allowed because String
		// is.
		while (clazz.isArray()) {
			clazz = clazz.getComponentType();
		}
		// Every Throwable is allowed, so exceptions can be sent back to callers.
		if (clazz.isPrimitive() || clazz == String.class || BOXED.contains(clazz) || Throwable.class.isAssignableFrom(clazz)) {
			return true;
		}
		for (Class<?> allowed : ALLOWED) {
			if (allowed.isAssignableFrom(clazz)) {
				return true;
			}
		}
		return false;
	}

	private static Class<?> allowedClass(String name) throws ProtocolException {
		Class<?> clazz;
		try {
			clazz = Class.forName(name, false, BinaryStream.class.getClassLoader());
		} catch (ClassNotFoundException ex) {
			throw new ProtocolException("Unknown class " + name, ex);
		}
		if (!isAllowed(clazz)) {
			throw new ProtocolException("Class not allowed: " + name);
		}
		return clazz;
	}

	@SuppressWarnings("unchecked")
	private static BinarySerializer<Object> serializerFor(Class<?> clazz) {
		// When several registered classes match, the ConcurrentHashMap's iteration order picks the
		// serializer.
		for (Map.Entry<Class<?>, BinarySerializer<?>> entry : SERIALIZERS.entrySet()) {
			if (entry.getKey().isAssignableFrom(clazz)) {
				return (BinarySerializer<Object>) entry.getValue();
			}
		}
		return null;
	}

	static void write(BinaryOutputStream out, Object obj) throws IOException {
		if (obj == null) {
			out.writeByte(NULL);
			return;
		}
		Class<?> clazz = obj.getClass();
		BinarySerializer<Object> serializer = serializerFor(clazz);
		// Object arrays take this branch before any serializer is used; primitive arrays fall
		// through to Java serialization.
		if (clazz.isArray() && !clazz.getComponentType().isPrimitive()) {
			out.writeByte(ARRAY);
			out.writeUTF(clazz.getName());
			Object[] array = (Object[]) obj;
			out.writeInt(array.length);
			for (Object element : array) {
				write(out, element);
			}
		} else if (serializer != null) {
			out.writeByte(CUSTOM);
			out.writeUTF(clazz.getName());
			try {
				serializer.serialize(out, obj);
			} catch (IOException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new IOException("Failed to serialize " + obj, ex);
			}
		} else {
			// Buffered first because the length is written before the bytes.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
				oos.writeObject(obj);
			}
			out.writeByte(SERIALIZED);
			// No class name is written here; AllowedObjectInputStream checks each class while
			// reading.
			out.writeInt(baos.size());
			baos.writeTo(out);
		}
	}

	static Object read(BinaryInputStream in) throws IOException {
		int tag = in.readUnsignedByte();
		switch (tag) {
		case NULL:
			return null;
		case ARRAY: {
			Class<?> clazz = allowedClass(in.readUTF());
			int length = in.readInt();
			// The class must be allowed and also an array, and a negative length is refused before
			// any element is read.
			if (!clazz.isArray() || length < 0) {
				throw new ProtocolException("Bad array " + clazz + " of length " + length);
			}
			List<Object> elements = new ArrayList<>();
			for (int i = 0; i < length; i++) {
				elements.add(read(in));
			}
			// Each element was read and checked on its own, then copied into an array of the named
			// component type.
			return elements.toArray((Object[]) Array.newInstance(clazz.getComponentType(), 0));
		}
		case CUSTOM: {
			Class<?> clazz = allowedClass(in.readUTF());
			// Looked up again from the class read, so a class that is allowed but has no
			// serializer is refused.
			BinarySerializer<Object> serializer = serializerFor(clazz);
			if (serializer == null) {
				throw new ProtocolException("No serializer for " + clazz);
			}
			try {
				// An IOException passes through unchanged; any other exception becomes a
				// ProtocolException.
				return serializer.deserialize(in, clazz);
			} catch (IOException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new ProtocolException("Failed to deserialize " + clazz, ex);
			}
		}
		case SERIALIZED: {
			byte[] bytes = new byte[in.readInt()];
			in.readFully(bytes);
			try (ObjectInputStream ois = new AllowedObjectInputStream(bytes)) {
				return ois.readObject();
			} catch (ClassNotFoundException | ClassCastException ex) {
				throw new ProtocolException("Failed to read object", ex);
			}
		}
		default:
			throw new ProtocolException("Unknown object tag " + tag);
		}
	}

	/**
	 * Resolves allowed classes only, besides the serializable superclasses of the class just
	 * resolved, which Java serialization reads right after it
	 */
	private static class AllowedObjectInputStream extends ObjectInputStream {

		/**
		 * Starts as Object, so the first class must be allowed on its own merits.
		 */
		private Class<?> previous = Object.class;

		AllowedObjectInputStream(byte[] bytes) throws IOException {
			super(new ByteArrayInputStream(bytes));
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			Class<?> clazz = super.resolveClass(desc);
			// A superclass of the class just resolved also passes: after an allowed class, its
			// serializable parent is accepted.
			if (!isAllowed(clazz) && !THROWABLE_PARTS.contains(clazz) && !clazz.isAssignableFrom(previous)) {
				throw new ProtocolException("Class not allowed: " + clazz.getName());
			}
			// Each accepted class becomes the base for the next, so a whole superclass chain
			// passes one step at a time.
			previous = clazz;
			return clazz;
		}
	}
}
