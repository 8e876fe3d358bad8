package net.telvaza.jglib.util;

/**
 *
 * Pool is an interface that manages a collection of T objects
 *
 * @param <T> any object type managed by this pool
 */
public interface Pool<T> {

	/**
	 * returns an object from the pool
	 *
	 * @return T object
	 */
	T obtain();

	/**
	 * releases the object back into the pool
	 *
	 * @param object
	 * @return true if successful release
	 */
	boolean release(T object);

	/**
	 *
	 * @return number of T objects available to be obtained right now
	 */
	int available();
}
