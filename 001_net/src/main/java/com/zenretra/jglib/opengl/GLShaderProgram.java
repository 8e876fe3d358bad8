package com.zenretra.jglib.opengl;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

/**
 * A GLSL program made of shaders
 */
public class GLShaderProgram {

	/**
	 * Created together with the object, so construct it only while an OpenGL context is current.
	 */
	private final int id = GL20.glCreateProgram();

	public void attachShader(GLShader shader) {
		GL20.glAttachShader(id, shader.id);
	}

	/**
	 * @throws IllegalStateException with the info log when linking fails
	 */
	public void link() {
		GL20.glLinkProgram(id);
		// A failed link leaves the program in place; delete() still frees it.
		if (GL20.glGetProgrami(id, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
			throw new IllegalStateException("Shader program failed to link: "
					+ GL20.glGetProgramInfoLog(id, GL20.glGetProgrami(id, GL20.GL_INFO_LOG_LENGTH)));
		}
	}

	/**
	 * Draws with this program from now on
	 */
	public void bind() {
		GL20.glUseProgram(id);
	}

	public int getUniformLocation(String name) {
		// OpenGL gives -1 for a name that the linked program doesn't use.
		return GL20.glGetUniformLocation(id, name);
	}

	/**
	 * Deletes the program, which detaches its shaders
	 */
	public void delete() {
		GL20.glDeleteProgram(id);
	}

	/**
	 * Draws with the fixed-function pipeline from now on
	 */
	public static void useFixed() {
		// Program 0 means no program is bound.
		GL20.glUseProgram(0);
	}
}
