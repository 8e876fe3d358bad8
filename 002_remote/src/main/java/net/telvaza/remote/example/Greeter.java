package net.telvaza.remote.example;

import net.telvaza.remote.Remote;

/**
 * The example's remote interface, served by {@link GreeterService}.
 */
@Remote("greeter")
public interface Greeter {

	/**
	 * @return a greeting for all the names, e.g. "Hello, Ann and Bob!"
	 * @throws NobodyException when there are no names
	 */
	String greet(String... names) throws NobodyException;

	/**
	 * Declared by greet(), so callers receive it as itself, even through a forwarding server.
	 */
	class NobodyException extends Exception {

		private static final long serialVersionUID = 1L;

		public NobodyException(String message) {
			super(message);
		}
	}
}
