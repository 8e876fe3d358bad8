package com.zenretra.jglib.opengl;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

/**
 * A compiled GLSL shader
 */
public class GLShader {

	/**
	 * Package-private so that GLShaderProgram can attach the shader.
	 */
	final int id;

	/**
	 * @param type GL20.GL_VERTEX_SHADER or GL20.GL_FRAGMENT_SHADER
	 * @throws IllegalStateException with the info log when the source doesn't compile
	 */
	public GLShader(int type, String source) {
		id = GL20.glCreateShader(type);
		GL20.glShaderSource(id, source);
		GL20.glCompileShader(id);
		if (GL20.glGetShaderi(id, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
			String log = GL20.glGetShaderInfoLog(id, GL20.glGetShaderi(id, GL20.GL_INFO_LOG_LENGTH));
			// Deleted before throwing, because the caller never gets an object to delete.
			GL20.glDeleteShader(id);
			throw new IllegalStateException("Shader failed to compile: " + log);
		}
	}

	public void delete() {
		// OpenGL frees an attached shader only once no program holds it.
		GL20.glDeleteShader(id);
	}
}
