/*
 * Marks a type with a required string value that stays readable through reflection at run time.
 */
package net.telvaza.remote;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime-visible marker for remotely callable types.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Remote {

	String value();

	/**
	 * Five outcome kinds, declared from SUCCESS through ABORT.
	 */
	public enum Protocol {
		SUCCESS,
		EXPECTED_EXCEPTION,
		UNEXPECTED_EXCEPTION,
		ERROR,
		ABORT,
		;
	}


}
