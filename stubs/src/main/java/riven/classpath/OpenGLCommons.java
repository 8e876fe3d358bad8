/*
 * Stand-in for riven.classpath.OpenGLCommons, outside code that no registry serves: the one
 * OpenGL helper this project calls, on LWJGL 2.
 */
package riven.classpath;

import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

public class OpenGLCommons {

	/**
	 * Creates a width x height luminance texture, all mid grey, with the given min and mag filter
	 * @return the texture's id
	 */
	public static int createGreyTexture(int width, int height, int filter) {
		ByteBuffer pixels = BufferUtils.createByteBuffer(width * height);
		while (pixels.hasRemaining()) {
			pixels.put((byte) 128);
		}
		pixels.flip();
		int id = GL11.glGenTextures();
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
		GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
		GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_LUMINANCE, width, height, 0, GL11.GL_LUMINANCE, GL11.GL_UNSIGNED_BYTE, pixels);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
		return id;
	}
}
