package net.telvaza.remote;

/**
 * Carries an exception that the remote method does not declare as its cause.
 */
public class UnexpectedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so it can leave any remote method, whatever that method declares.
	 */
	public UnexpectedException(String message, Throwable cause) {
		super(message, cause);
	}

	public UnexpectedException(RuntimeException cause) {
		super(cause);
	}
}
