package net.telvaza.jglib.util;

/**
 * ObjectFactory generates T objects
 */
public interface Factory<T> {

	/**
	 * create new object of type T
	 *
	 * @return T object
	 */
	T createNew();
}
