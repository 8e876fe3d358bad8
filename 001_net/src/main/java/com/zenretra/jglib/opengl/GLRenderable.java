package com.zenretra.jglib.opengl;

/**
 * Something that sets up OpenGL to draw itself
 */
public interface GLRenderable {

	/**
	 * Only sets up state; the caller draws the geometry afterwards.
	 */
	void render();
}
