package com.zenretra.jglib.example;

import org.lwjgl.openal.AL;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;

import com.zenretra.jglib.media.VideoPlayer;

/**
 * The example: PlayVideo FILE plays the Ogg file in a window, prints the video's size and exits
 * when it finishes, or at once when it doesn't play.
 */
public class PlayVideo {

	/**
	 * Volatile because onFinished() sets it while the loop below reads it, and the two may run on
	 * different threads.
	 */
	private static volatile boolean finished;

	public static void main(String[] args) throws Exception {
		Display.setDisplayMode(new DisplayMode(320, 240));
		Display.create();
		AL.create();
		VideoPlayer player = new VideoPlayer() {
			@Override
			protected void onFinished() {
				finished = true;
			}
		};
		player.create();
		// args[0] must be given; with no argument this throws before anything plays.
		player.setFile(args[0]);
		player.play();
		boolean sizePrinted = false;
		while (player.isPlaying() && !finished && !Display.isCloseRequested()) {
			player.tick();
			// The width stays 0 until the video's size is known, so the size prints once, on the
			// first frame that has it.
			if (!sizePrinted && player.getWidth() > 0) {
				System.out.println("Video size: " + player.getWidth() + "x" + player.getHeight());
				sizePrinted = true;
			}
			GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
			// render() sets up OpenGL for the quad drawn next, and postRender() follows the quad.
			player.render();
			drawQuad();
			player.postRender();
			Display.update();
			Display.sync(60);
		}
		player.destroy();
		Display.destroy();
		// The pipeline stops on threads of its own, which still use OpenAL, so OpenAL closes with
		// the process
	}

	/**
	 * Draws a quad filling the viewport, the texture's first row at the bottom
	 */
	public static void drawQuad() {
		// With the default identity matrices, corners at -1 and 1 cover the whole viewport.
		GL11.glBegin(GL11.GL_QUADS);
		GL11.glTexCoord2f(0, 0);
		GL11.glVertex2f(-1, -1);
		GL11.glTexCoord2f(1, 0);
		GL11.glVertex2f(1, -1);
		GL11.glTexCoord2f(1, 1);
		GL11.glVertex2f(1, 1);
		GL11.glTexCoord2f(0, 1);
		GL11.glVertex2f(-1, 1);
		GL11.glEnd();
	}
}
