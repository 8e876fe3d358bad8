/*
 * Drives a VideoPlayer in the 64x64 window and checks what it draws, what it plays through OpenAL
 * and which OpenGL objects it frees. Each test starts with a Player from createPlayer. Tests that
 * need a second player destroy the first and call createPlayer again, and destroyPlayer then
 * destroys the second one. destroyPlayer also waits until no source plays, so the next test's
 * source counts start from zero. Every later effect is awaited through waitFor's frame loop.
 */
package com.zenretra.jglib.media;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.opengl.ARBBufferObject;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;

import com.zenretra.jglib.example.PlayVideo;

/**
 * Plays test.ogg (64x64, red above blue, 1.5 s, stereo Vorbis) in a 64x64 Display; needs an X
 * display, such as xvfb-run's.
 */
public class VideoPlayerTest {

	private static final String FILE = "src/test/resources/test.ogg";

	/**
	 * Counts onFinished and onLooped calls; the counters are atomic so that waitFor's reads see
	 * each increment, whichever thread runs the hooks.
	 */
	static class Player extends VideoPlayer {
		final AtomicInteger finished = new AtomicInteger();
		final AtomicInteger looped = new AtomicInteger();

		@Override
		protected void onFinished() {
			finished.incrementAndGet();
		}

		@Override
		protected void onLooped() {
			looped.incrementAndGet();
		}
	}

	private Player player;

	@BeforeClass
	public static void openDisplay() throws Exception {
		Display.setDisplayMode(new DisplayMode(64, 64));
		Display.create();
		AL.create();
	}

	@AfterClass
	public static void closeDisplay() {
		// OpenAL stays open: stopping pipelines use it from their own threads
		Display.destroy();
	}

	@Before
	public void createPlayer() {
		player = new Player();
		player.create();
	}

	@After
	public void destroyPlayer() {
		player.destroy();
		waitFor(() -> playingSources().isEmpty(), false);
	}

	/**
	 * Scans ids 1 to 255 only, keeping those that are OpenAL sources in the playing state; tests
	 * look at its size, not at particular ids.
	 */
	private static List<Integer> playingSources() {
		List<Integer> sources = new ArrayList<>();
		for (int id = 1; id < 256; id++) {
			if (AL10.alIsSource(id) && AL10.alGetSourcei(id, AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING) {
				sources.add(id);
			}
		}
		return sources;
	}

	private void draw() {
		GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
		player.render();
		PlayVideo.drawQuad();
		player.postRender();
	}

	/**
	 * Runs frames, ticking the player when asked to, until done, for at most 10 s
	 */
	private void waitFor(BooleanSupplier done, boolean tick) {
		// The condition is checked before each frame, so one that is already true returns without
		// drawing. With tick false, frames are drawn but the player isn't advanced, which is how
		// stopped or destroyed players are awaited.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (tick) {
				player.tick();
			}
			draw();
			Display.update();
			Display.sync(60);
		}
	}

	private void play(String file) {
		player.setFile(file);
		player.play();
		// Returns only once hadFrame() is true, so sizes and pixels can be read right away.
		waitFor(player::hadFrame, true);
	}

	private static int[] pixel(int x, int y) {
		ByteBuffer rgba = BufferUtils.createByteBuffer(4);
		GL11.glReadPixels(x, y, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, rgba);
		// glReadPixels counts y from the bottom row; & 255 turns Java's signed bytes back into 0
		// to 255 (byte -1 gives 255); alpha is dropped.
		return new int[] { rgba.get(0) & 255, rgba.get(1) & 255, rgba.get(2) & 255 };
	}

	private static void assertColour(int[] expected, int[] actual) {
		for (int i = 0; i < 3; i++) {
			// Each channel may be off by up to 40, so a decoded red of 220 still passes for 255.
			assertEquals("channel " + i, expected[i], actual[i], 40);
		}
	}

	@Test
	public void drawsThePictureUprightInItsColours() {
		play(FILE);
		assertEquals(64, player.getWidth());
		assertEquals(64, player.getHeight());

		draw();
		// The frame is drawn once more before reading because waitFor's last frame ended with
		// Display.update. y = 48 lies in the upper half and must be red, and y = 16 in the lower
		// half and must be blue; an upside-down picture would swap them.
		assertColour(new int[] { 255, 0, 0 }, pixel(32, 48));
		assertColour(new int[] { 0, 0, 255 }, pixel(32, 16));
	}

	@Test
	public void playsAPictureSmallerThanItsCodedFrame() {
		// cropped.ogg: 50x30, no sound; Theora codes it in a 64x32 frame
		play("src/test/resources/cropped.ogg");
		// getWidth and getHeight give the coded 64x32 frame; getVideoWidth and getVideoHeight give
		// the 50x30 picture inside it.
		assertEquals(64, player.getWidth());
		assertEquals(32, player.getHeight());
		assertEquals(50, player.getVideoWidth());
		assertEquals(30, player.getVideoHeight());
	}

	@Test
	public void soundGoesToOpenALUnlessMuted() {
		player.setMute(true);
		play(FILE);
		// When muted, the player has drawn a frame, yet no source plays.
		assertTrue(playingSources().isEmpty());
		player.destroy();

		createPlayer();
		play(FILE);
		// When unmuted, exactly one source plays, at a gain of 1.
		waitFor(() -> playingSources().size() == 1, true);
		assertEquals(1, AL10.alGetSourcef(playingSources().get(0), AL10.AL_GAIN), 0);
	}

	@Test
	public void endOfStreamFinishesOrLoops() {
		play(FILE);
		waitFor(() -> player.finished.get() == 1, true);
		assertEquals(0, player.looped.get());
		player.destroy();

		createPlayer();
		player.setLooped(true);
		play(FILE);
		// The file lasts 1.5 s, so two loops take about 3 s, well inside waitFor's 10 s;
		// onFinished must not be called while looping.
		waitFor(() -> player.looped.get() == 2, true);
		assertEquals(0, player.finished.get());
	}

	@Test
	public void stopAndResetStopThePipeline() {
		play(FILE);
		waitFor(() -> playingSources().size() == 1, true);
		player.stop();
		// isPlaying turns false at once, but the source goes silent later, hence the wait without
		// ticking.
		assertFalse(player.isPlaying());
		waitFor(() -> playingSources().isEmpty(), false);

		player.play();
		waitFor(() -> playingSources().size() == 1, true);
		player.reset();
		assertFalse(player.isPlaying());
		waitFor(() -> playingSources().isEmpty(), false);

		// reset() forgets the file: play() warns, and the same file can be set and played again
		assertTrue(printedBy(player::play).contains("WARNING: VideoPlayer.play() no file specified"));
		assertFalse(player.isPlaying());
		player.setFile(FILE);
		player.play();
		waitFor(() -> playingSources().size() == 1, true);
	}

	private static String printedBy(Runnable action) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			action.run();
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	public void ignoresMisuseAndDestroyFreesItsObjects() {
		// play() with no file only prints a warning, and setFile with a missing file leaves getURL
		// null.
		assertTrue(printedBy(player::play).contains("WARNING: VideoPlayer.play() no file specified"));
		assertFalse(player.isPlaying());
		player.setFile("src/test/resources/no-such-file.ogg");
		assertNull(player.getURL());

		play(FILE);
		int textures = countObjects(true);
		int buffers = countObjects(false);
		player.destroy();
		// The counts are taken while playing; destroy must free six textures and two buffers with
		// ids from 1 to 255.
		assertEquals(textures - 6, countObjects(true));
		assertEquals(buffers - 2, countObjects(false));
		waitFor(() -> playingSources().isEmpty(), false);
	}

	private static int countObjects(boolean textures) {
		int count = 0;
		for (int id = 1; id < 256; id++) {
			if (textures ? GL11.glIsTexture(id) : ARBBufferObject.glIsBufferARB(id)) {
				count++;
			}
		}
		return count;
	}
}
