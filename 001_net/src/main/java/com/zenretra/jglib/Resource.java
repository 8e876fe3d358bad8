package com.zenretra.jglib;

import java.io.Serializable;

/**
 * Something that holds resources, such as OpenGL objects, between create() and destroy().
 */
public abstract class Resource implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so a deserialized copy reads as not created, and create() on it runs doCreate()
	 * again.
	 */
	private transient boolean created;

	/**
	 * Creates the resource, once
	 */
	public void create() {
		if (!created) {
			doCreate();
			// Set only after doCreate() returns, so if doCreate() throws, the next create() tries
			// again.
			created = true;
		}
	}

	/**
	 * Destroys the resource, if it was created; isCreated() stays true while doDestroy() runs
	 */
	public void destroy() {
		if (created) {
			doDestroy();
			created = false;
		}
	}

	public boolean isCreated() {
		return created;
	}

	protected abstract void doCreate();

	protected abstract void doDestroy();
}
