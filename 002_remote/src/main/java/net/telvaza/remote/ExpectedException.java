package net.telvaza.remote;

/**
 * Carries an exception that the remote method declares, thrown by the service, as its cause.
 */
public class ExpectedException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The cause is the exception that the service threw.
	 */
	public ExpectedException(String message, Throwable cause) {
		super(message, cause);
	}
}
