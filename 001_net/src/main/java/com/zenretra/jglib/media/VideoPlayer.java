package com.zenretra.jglib.media;

import com.fluendo.jheora.YUVBuffer;
import com.fluendo.jst.BusHandler;
import com.fluendo.jst.Element;
import com.fluendo.jst.Event;
import com.fluendo.jst.Format;
import com.fluendo.jst.Message;
import com.fluendo.player.SimplePipeline;
import com.fluendo.plugin.AudioSink;
import com.fluendo.plugin.YUVReceiver;
import com.fluendo.utils.Debug;
import com.zenretra.jglib.Resource;
import com.zenretra.jglib.opengl.GLRenderable;
import com.zenretra.jglib.opengl.GLShader;
import com.zenretra.jglib.opengl.GLShaderProgram;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL10;
import org.lwjgl.opengl.ARBBufferObject;
import org.lwjgl.opengl.ARBPixelBufferObject;
import org.lwjgl.opengl.ARBVertexBufferObject;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

import riven.classpath.HighLevel;
import riven.classpath.OpenGLCommons;
import riven.classpath.SimpleBlockingQueue;
import riven.classpath.Streams;

/**
 * A GLRenderable that renders an Ogg video file.
 */
public class VideoPlayer extends Resource implements GLRenderable {

	private String file;
	private boolean looped;
	private boolean mute;
	
	private transient boolean inited;
	private transient SimpleBlockingQueue<YUVByteBuffer> availableQueue; 
	private transient SimpleBlockingQueue<YUVByteBuffer> renderQueue; 
	private transient YUVReceiver yuvReceiver;
	private transient VideoController controller;
	private transient boolean playing;
	private transient float volume = 1;
	
	private transient int yTexId;
	private transient int yTexId1;
	private transient int uTexId; 
	private transient int uTexId1; 
	private transient int vTexId;
	private transient int vTexId1;
	private transient int width;
	private transient int height;
	private transient ByteBuffer videoYUV;
	private transient ByteBuffer videoYUV1;
	private transient int hadFrame;
	private transient int pbo;
	private transient int pbo1;
	private transient int videoWidth;
	private transient int videoHeight;
	
	private transient GLShader fragmentShader;
	private transient GLShader vertexShader;
	private transient GLShaderProgram program;

	private class AudioSinkOpenAL extends AudioSink {
		public static final int SEGSIZE = 2048;
		private static final boolean SWIZZLE_BYTES = true;
		private static final int NUM_BUFFERS = 8;
		private static final int FIXED_BYTES_PER_CHANNEL = 2;
		private static final int FIXED_NUM_CHANNELS = 2;
		
		/** 16-bit stereo format */ 
		private static final int FIXED_AUDIO_FORMAT = AL10.AL_FORMAT_STEREO16;
		
		@Override
		protected long delay() {
			return 0;
		}

		@Override
		protected int write(byte[] buf, int off, int len) {
			// swap the byte order of each 16-bit sample
			sampleBuffer.clear();
			if ( SWIZZLE_BYTES ) {
				// Each step handles one stereo frame: two 16-bit samples, each with its two bytes
				// swapped. Absolute puts leave the position at 0, and limit(len) bounds what
				// alBufferData reads.
				for ( int i = 0; i < len; i += 4 ) {
					sampleBuffer.put(i + 0, buf[off + i + 1 ]);
					sampleBuffer.put(i + 1, buf[off + i + 0] );
					sampleBuffer.put(i + 2, buf[off + i + 3]);
					sampleBuffer.put(i + 3, buf[off + i + 2] );
				}
			}
			sampleBuffer.limit(len);
			// Send our buffer of data to OpenAL and queue it
			AL10.alSourcef(alSource, AL10.AL_GAIN, VideoPlayer.this.volume);
			int alBuffer;
			// At most NUM_BUFFERS buffers are ever generated. After that, the decoder thread waits
			// in 1 ms sleeps until OpenAL has played one, which paces decoding to playback.
			if ( alBuffersQueued >= NUM_BUFFERS ) {
				// Re-use a buffer once OpenAL has finished playing it.
				while ( AL10.alGetSourcei(alSource, AL10.AL_BUFFERS_PROCESSED) <= 0 ) {
					HighLevel.sleep(1);
				}
				alBuffer = AL10.alSourceUnqueueBuffers(alSource);
			} else {
				// Generate a buffer
				alBuffer = AL10.alGenBuffers();
				alBuffersQueued++;
			}
			AL10.alBufferData(alBuffer, FIXED_AUDIO_FORMAT, sampleBuffer, sampleRate);
			AL10.alSourceQueueBuffers(alSource, alBuffer);
			// A source stops by itself when its queue runs dry, so it is restarted whenever new
			// data arrives.
			if ( AL10.alGetSourcei(alSource, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING ) {
				AL10.alSourcePlay(alSource);
			}
			return len;
		}
		/** Number of OpenAL buffers that we created */
		private int alBuffersQueued = 0;
		/** Size of the buffer to hold PCM data */ 
		private int bufferSize;

		/** Frequency (samples/second) of playback */
		private int sampleRate;

		/** The OpenAL audio source  */
		private int alSource;
		/** Buffer used to populate OpenAL audio buffer objects with PCM data */	
		private ByteBuffer sampleBuffer;

		public String getFactoryName() {
			return null;
		}

		/** Configure the ring buffer and create the OpenAL source */
		@Override
		protected boolean open(RingBuffer ring) {

			// Check number of channels
			if ( ring.channels != FIXED_NUM_CHANNELS ) {
				throw new UnsupportedOperationException();
			}

			// Each frame holds a 2-byte sample for each of the 2 channels.
			if (ring.bps != FIXED_NUM_CHANNELS * FIXED_BYTES_PER_CHANNEL) {
				throw new UnsupportedOperationException("ring.bps=" + ring.bps);
			}

			alSource = AL10.alGenSources();


			// Create a buffer to hold the PCM data
			sampleRate = ring.rate;
			// For example, 44100 Hz * 4 bytes / 8 = 22050 bytes. A segment starts at 2048 * 2 * 2
			// = 8192 bytes, giving 2 segments, so it is halved to 4096 bytes, giving 5.
			bufferSize = sampleRate * ring.bps / 8;
			sampleBuffer = BufferUtils.createByteBuffer(bufferSize);
		
			ring.segSize = SEGSIZE * ring.channels * FIXED_BYTES_PER_CHANNEL;
			ring.segTotal = bufferSize / ring.segSize;		
			// At least 4 segments keeps segSize at no more than a quarter of bufferSize, so one
			// segment fits in sampleBuffer.
			while ( ring.segTotal < 4 ) {
				ring.segSize >>= 1;
				ring.segTotal = bufferSize / ring.segSize;		
			}

			// initialize the empty segment array
			ring.emptySeg = new byte[ring.segSize];

			return true;
		}

		@Override
		protected void reset() { }

		@Override
		protected boolean close(RingBuffer ring) {
			// Stopping the source marks all its queued buffers as processed, so the wait below can
			// unqueue and delete every buffer before the source itself is deleted.
			AL10.alSourceStop(alSource);
			waitForSourceBuffers();
			AL10.alDeleteSources(alSource);	
			return true;
		}
		
		private void waitForSourceBuffers() {
			while ( alBuffersQueued > 0 ) {
				while ( AL10.alGetSourcei(alSource, AL10.AL_BUFFERS_PROCESSED) <= 0 ) {
					HighLevel.sleep(1);
				}
				int alBuffer = AL10.alSourceUnqueueBuffers(alSource);
				AL10.alDeleteBuffers(alBuffer);
				alBuffersQueued--;
			}
		
		}
		
		@Override
		protected RingBuffer createRingBuffer() {
			// RingBuffer's constructor is protected, so it is reached through an anonymous subclass
			return new RingBuffer() {};
		}
		
		
	}

	static class VideoController {
		final SimplePipeline pipeline;
		
		private boolean looped;
		
		public VideoController(SimplePipeline pipeline) {
			this.pipeline = pipeline;
		}
		
		void setLooped(boolean looped) {
			this.looped = looped;
		}
		
		boolean isLooped() {
			return looped;
		}
		
		void play() {
			// The state change runs on its own thread, so the caller returns without waiting for
			// the pipeline.
			new Thread(new Runnable() {
				public void run() {
					pipeline.setState(Element.PLAY);
				}
			}).start();
		}
		void stop() {
			new Thread(new Runnable() {
				public void run() {
					pipeline.setState(Element.STOP);
				}
			}).start();
		}
		void onEnd() {
			// When not looped, reaching the end leaves the pipeline as it is. When looped, it
			// seeks back to position 0 and plays again.
			if ( looped ) {
				pipeline.sendEvent( Event.newSeek( Format.PERCENT, 0 ) );
				play();
			}
		}
		void shutdown() {
			pipeline.shutDown();
		}
	}

	
	private static class YUVByteBuffer {
		int y_width;
		int y_height;
		int y_stride;

		int uv_width;
		int uv_height;
		int uv_stride;

		int y_offset;
		int u_offset;
		int v_offset;

		int actualUoffset;
		int actualVoffset;
		
		byte[] data;

		void copy(YUVBuffer src) {
		
			this.y_width = src.y_width;
			this.y_height = src.y_height;
			this.y_stride = src.y_stride;
			this.uv_width = src.uv_width;
			this.uv_height = src.uv_height;
			this.uv_stride = src.uv_stride;
			this.y_offset = src.y_offset;
			this.u_offset = src.u_offset;
			this.v_offset = src.v_offset;
			
			// The array is sized from the source's short count, and only reallocated when that
			// count changes, so pooled buffers keep their array between frames.
			if ( this.data == null || this.data.length != src.data.length ) {
				this.data=null; // release the old array before allocating
				this.data = new byte[src.data.length];
			}
			
			// The planes are packed back to back as Y, U, V. For 320x240 luma and 160x120 chroma,
			// actualUoffset = 76800, actualVoffset = 96000, and 115200 bytes are used.
			actualUoffset = blit(src.data, y_width, y_height, y_offset, y_stride, data, 0);
			actualVoffset = blit(src.data, uv_width, uv_height, u_offset, uv_stride, data, actualUoffset);
			blit(src.data, uv_width, uv_height, v_offset, uv_stride, data, actualVoffset);
			
		}

		/**
		 * Rows are copied from the bottom of the plane upward, so the packed image is flipped
		 * vertically and the stride padding is dropped. Each short keeps only its low 8 bits.
		 */
		private int blit(short[] src, int width, int height, int offset, int stride, byte[] dest, int destPos) {
			// Each row reads width values and then steps back width + stride, a net move of one
			// row up.
			int pos = offset + ((height - 1) * stride);
			for ( int y = 0; y < height; y++ ) {
				for ( int x = 0; x < width; x++ ) {
					dest[destPos++] = (byte) src[pos++];
				}
				pos -= width + stride;
			}
			return destPos;
		}
	}
	
	public VideoPlayer() {
	}

	@Override
	protected void doCreate() {
		try {
			fragmentShader = new GLShader(GL20.GL_FRAGMENT_SHADER, Streams.loadResourceAsString("com/zenretra/jglib/media/video.glfrag"));
			vertexShader = new GLShader(GL20.GL_VERTEX_SHADER, Streams.loadResourceAsString("com/zenretra/jglib/media/video.glvert"));
			program = new GLShaderProgram();
		} catch (Exception e) {
			System.out.println("System not capable of video: " + e);
			// inited stays false, so every public operation becomes a no-op.
			return;
		}
	
		yTexId = OpenGLCommons.createGreyTexture(1, 1, GL11.GL_LINEAR);
		uTexId = OpenGLCommons.createGreyTexture(1, 1, GL11.GL_LINEAR);
		vTexId = OpenGLCommons.createGreyTexture(1, 1, GL11.GL_LINEAR);

		yTexId1 = OpenGLCommons.createGreyTexture(1, 1, GL11.GL_LINEAR);
		uTexId1 = OpenGLCommons.createGreyTexture(1, 1, GL11.GL_LINEAR);
		vTexId1 = OpenGLCommons.createGreyTexture(1, 1, GL11.GL_LINEAR);
		
		pbo = ARBBufferObject.glGenBuffersARB();
		pbo1 = ARBBufferObject.glGenBuffersARB();
		
		program.attachShader(fragmentShader);
		program.attachShader(vertexShader);
		program.link();
		program.bind();
		// Sampler units 0, 1 and 2 must match the glActiveTexture units used in tick() and
		// render(). The program has to be bound while the uniforms are set, and the fixed pipeline
		// is restored afterwards.
		GL20.glUniform1i(program.getUniformLocation("Ytex"), 0);
		GL20.glUniform1i(program.getUniformLocation("Utex"), 1);
		GL20.glUniform1i(program.getUniformLocation("Vtex"), 2);
		GLShaderProgram.useFixed();
	
		// availableQueue pools up to 25 spent frames for reuse. renderQueue holds up to 5 decoded
		// frames waiting for tick().
		availableQueue = new SimpleBlockingQueue<YUVByteBuffer>(25);
		renderQueue = new SimpleBlockingQueue<YUVByteBuffer>(5);
		
		yuvReceiver = new YUVReceiver() {
			@Override
			public void setYUVBuffer(YUVBuffer yuv) {
				// Create new buffer if we need to.
				YUVByteBuffer dest = availableQueue.poll();
				if ( dest == null ) {
					dest = new YUVByteBuffer();
				}
				dest.copy(yuv);
				renderQueue.put(dest);
			}

			@Override
			public void setVideoSize(int width, int height) {
				// This is set from the decoder thread, and it can differ from
				// getWidth()/getHeight(), which come from the decoded frame.
				videoWidth = width;
				videoHeight = height;
			}
			
		};
		inited = true;
	}

	@Override
	protected void doDestroy() {
		// reset() runs first, while inited is set (it returns early otherwise) and before the
		// queues are dropped, so the pipeline is shut down before its frame callback loses them.
		reset();
		yuvReceiver = null;
		renderQueue = null;
		availableQueue = null;
		
		// Ids are zeroed after deletion, so a second destroy deletes nothing twice.
		if ( yTexId != 0 ) {
			GL11.glDeleteTextures(yTexId);
			yTexId = 0;
		}
		if ( uTexId != 0 ) {
			GL11.glDeleteTextures(uTexId);
			uTexId = 0;
		}
		if ( vTexId != 0 ) {
			GL11.glDeleteTextures(vTexId);
			vTexId = 0;
		}
		if ( yTexId1 != 0 ) {
			GL11.glDeleteTextures(yTexId1);
			yTexId1 = 0;
		}
		if ( uTexId1 != 0 ) {
			GL11.glDeleteTextures(uTexId1);
			uTexId1 = 0;
		}
		if ( vTexId1 != 0 ) {
			GL11.glDeleteTextures(vTexId1);
			vTexId1 = 0;
		}
		if ( pbo != 0 ) {
			ARBBufferObject.glDeleteBuffersARB(pbo);
			pbo = 0;
		}
		if ( pbo1 != 0 ) {
			ARBBufferObject.glDeleteBuffersARB(pbo1);
			pbo1 = 0;
		}
		videoYUV = null;
		videoYUV1 = null;
		if ( program != null ) {
			program.delete();
			program = null;
		}
		if ( vertexShader != null ) {
			vertexShader.delete();
			vertexShader = null;
		}
		if ( fragmentShader != null ) {
			fragmentShader.delete();
			fragmentShader = null;
		}
		inited = false;
	}
	
	/**
	 * Set volume, relative
	 */
	public void setVolume( float volume ) {
		// The audio sink reads this on each write. It starts at 1, full volume.
		this.volume = volume;
	}
	
	/**
	 * Get the volume, relative
	 */
	public float getVolume() {
		return volume;
	}

	private void setSize(int width, int height, int stride, int uv_stride, int uv_width, int uv_height, int size) {
		// videoYUV swaps with videoYUV1 on every tick, so one of them is null after the first
		// frame; only a resize, or both null (no frame yet since create), reallocates.
		if ( this.width != width || this.height != height || videoYUV == null && videoYUV1 == null ) {
			this.width = width;
			this.height = height;
			// Before doCreate succeeds, the size is recorded but no GL storage is touched.
			if ( !inited ) {
				return;
			}
			videoYUV = null;
			videoYUV1 = null;
			
			ARBBufferObject.glBindBufferARB(ARBPixelBufferObject.GL_PIXEL_UNPACK_BUFFER_ARB, pbo);
			ARBBufferObject.glBufferDataARB(ARBPixelBufferObject.GL_PIXEL_UNPACK_BUFFER_ARB, size, ARBVertexBufferObject.GL_STREAM_DRAW_ARB);
			ARBBufferObject.glBindBufferARB(ARBPixelBufferObject.GL_PIXEL_UNPACK_BUFFER_ARB, pbo1);
			ARBBufferObject.glBufferDataARB(ARBPixelBufferObject.GL_PIXEL_UNPACK_BUFFER_ARB, size, ARBVertexBufferObject.GL_STREAM_DRAW_ARB);
			ARBBufferObject.glBindBufferARB(ARBPixelBufferObject.GL_PIXEL_UNPACK_BUFFER_ARB, 0);
			
			
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, yTexId);
			// Storage only: a null pointer allocates one byte per texel without uploading
			// anything.
			GL11.glTexImage2D (
					GL11.GL_TEXTURE_2D,
					0,
					GL11.GL_LUMINANCE,
					width,
					height,
					0,
					GL11.GL_RED,
					GL11.GL_UNSIGNED_BYTE,
					(ByteBuffer) null);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, yTexId1);
			GL11.glTexImage2D (
					GL11.GL_TEXTURE_2D,
					0,
					GL11.GL_LUMINANCE,
					width,
					height,
					0,
					GL11.GL_RED,
					GL11.GL_UNSIGNED_BYTE,
					(ByteBuffer) null);

			GL11.glBindTexture(GL11.GL_TEXTURE_2D, uTexId);
			GL11.glTexImage2D (
					GL11.GL_TEXTURE_2D,
					0,
					GL11.GL_LUMINANCE,
					uv_width,
					uv_height,
					0,
					GL11.GL_RED,
					GL11.GL_UNSIGNED_BYTE,
					(ByteBuffer) null);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, uTexId1);
			GL11.glTexImage2D (
					GL11.GL_TEXTURE_2D,
					0,
					GL11.GL_LUMINANCE,
					uv_width,
					uv_height,
					0,
					GL11.GL_RED,
					GL11.GL_UNSIGNED_BYTE,
					(ByteBuffer) null);

			GL11.glBindTexture(GL11.GL_TEXTURE_2D, vTexId);
			GL11.glTexImage2D (
					GL11.GL_TEXTURE_2D,
					0,
					GL11.GL_LUMINANCE,
					uv_width,
					uv_height,
					0,
					GL11.GL_RED,
					GL11.GL_UNSIGNED_BYTE,
					(ByteBuffer) null);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, vTexId1);
			GL11.glTexImage2D (
					GL11.GL_TEXTURE_2D,
					0,
					GL11.GL_LUMINANCE,
					uv_width,
					uv_height,
					0,
					GL11.GL_RED,
					GL11.GL_UNSIGNED_BYTE,
					(ByteBuffer) null);

			GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);

		}
	}
	
	/**
	 * Get the pixel width of the video
	 */
	public int getWidth() {
		// This stays 0 until tick() has received the first frame.
		return width;
	}
	
	/**
	 * Get the pixel height of the video
	 */
	public int getHeight() {
		return height;
	}
	
	/**
	 * Set whether this video loops
	 * @param looped true if it loops, false otherwise
	 */
	public void setLooped(boolean looped) {
		this.looped = looped;
		if ( controller != null )
			controller.setLooped(looped);
	}
	
	/**
	 * Query whether this video is looping
	 */
	public boolean isLooped() {
		return looped;
	}
	
	/**
	 * Set whether this video's audio is muted
	 */
	public void setMute(boolean mute) {
		this.mute = mute;
	}
	
	/**
	 * Query whether this video has audio but muted 
	 */
	public boolean isMute() {
		return mute;
	}
	
	/**
	 * Returns true if the video is playing
	 */
	public boolean isPlaying() {
		return playing;
	}
	
	/**
	 * Set the media file and prepare a new controller for it
	 * @param file the file path
	 */
	public void setFile( String file ) {
		if ( !inited ) {
			return;
		}
		// Setting the same file again keeps the current pipeline. A path that is not an existing
		// file is ignored, and the old file and controller stay as they were.
		if ( this.file == file || ( file != null && this.file != null && this.file.equals(file) ) ) {
			return;
		}
		
		if ( !new File(file).isFile() ) {
			return;
		}
		
		if ( playing ) {
			reset();
		}
		
		this.file = file;
		if ( controller != null ) {
			controller.shutdown();
			controller = null;
		}
		
		// The old pipeline is shut down before the new one is built, and the current looped
		// setting is carried over to it.
		controller = playMovie(file, yuvReceiver);
		controller.setLooped(looped);
	}
	
	/**
	 * Get the media file
	 */
	public String getURL() {
		return file;
	}
	
	/**
	 * Reset the video (stop it and discard its file and pipeline)
	 */
	public void reset() {
		
		if ( !isCreated() || !inited ) {
			return;
		}
		
		stop();
		if ( availableQueue != null )
			availableQueue.clear();
		if ( renderQueue != null )
			renderQueue.clear();
		if ( controller != null ) {
			controller.shutdown();
			controller = null;
		}
		file = null;
	}
	
	/**
	 * Stop the video
	 */
	public void stop() {
		if ( !playing ) {
			return;
		}
		playing = false;
		controller.stop();
	}
	
	/**
	 * Start the video playing
	 */
	public void play() {
		if ( playing || !inited ) {
			return;
		}
		if ( file == null ) {
			System.out.println("WARNING: VideoPlayer.play() no file specified");
			return;
		}
		playing = true;
		controller.play();
		
	}

	/**
	 * Upload the next queued frame to the OpenGL textures.
	 */
	public void tick() {
		if ( !playing ) {
			return;
		}
		YUVByteBuffer frame = renderQueue.poll();
		if ( frame == null ) {
			return;
		}
		setSize(frame.y_width, frame.y_height, frame.y_stride, frame.uv_stride, frame.uv_width, frame.uv_height, frame.data.length);
		
		ARBBufferObject.glBindBufferARB(ARBPixelBufferObject.GL_PIXEL_UNPACK_BUFFER_ARB, pbo);
		// The previous mapping is passed in so LWJGL can reuse the ByteBuffer object when the
		// mapped address is unchanged.
		videoYUV = ARBBufferObject.glMapBufferARB(ARBPixelBufferObject.GL_PIXEL_UNPACK_BUFFER_ARB, ARBVertexBufferObject.GL_WRITE_ONLY_ARB, frame.data.length, videoYUV);
		videoYUV.order(ByteOrder.nativeOrder()).clear().limit(frame.data.length);
		
		videoYUV.put(frame.data);
		
		// The buffer must be unmapped before glTexSubImage2D reads from it. While it is bound, the
		// last argument of each upload is a byte offset into it: 0 for Y, then actualUoffset and
		// actualVoffset.
		ARBBufferObject.glUnmapBufferARB(ARBPixelBufferObject.GL_PIXEL_UNPACK_BUFFER_ARB);

		GL13.glActiveTexture(GL13.GL_TEXTURE0);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, yTexId);
		GL11.glTexSubImage2D (
				GL11.GL_TEXTURE_2D,
				0,
				0,
				0,
				frame.y_width,
				frame.y_height,
				GL11.GL_RED,
				GL11.GL_UNSIGNED_BYTE,
				0L);

		GL13.glActiveTexture(GL13.GL_TEXTURE1);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, uTexId);
		GL11.glTexSubImage2D (
				GL11.GL_TEXTURE_2D,
				0,
				0,
				0,
				frame.uv_width,
				frame.uv_height,
				GL11.GL_RED,
				GL11.GL_UNSIGNED_BYTE,
				frame.actualUoffset);
		GL13.glActiveTexture(GL13.GL_TEXTURE2);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, vTexId);
		GL11.glTexSubImage2D (
				GL11.GL_TEXTURE_2D,
				0,
				0,
				0,
				frame.uv_width,
				frame.uv_height,
				GL11.GL_RED,
				GL11.GL_UNSIGNED_BYTE,
				frame.actualVoffset);
		

		// All three units are unbound, leaving unit 0 active and the pixel unpack buffer unbound,
		// so later texture uploads read from client memory.
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
		GL13.glActiveTexture(GL13.GL_TEXTURE1);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
		GL13.glActiveTexture(GL13.GL_TEXTURE0);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
		ARBBufferObject.glBindBufferARB(ARBPixelBufferObject.GL_PIXEL_UNPACK_BUFFER_ARB, 0);

		
		// The pixel buffers, mappings and texture sets swap here, so the next frame is written
		// into the other set. After the swap, render() binds the set filled on the tick before
		// this one, which is why hadFrame() wants more than one upload.
		hadFrame++;
		int temp = pbo;
		pbo = pbo1;
		pbo1 = temp;
		ByteBuffer tempB = videoYUV;
		videoYUV = videoYUV1;
		videoYUV1 = tempB;
		
		temp = yTexId;
		yTexId = yTexId1;
		yTexId1 = temp;
		
		temp = uTexId;
		uTexId = uTexId1;
		uTexId1 = temp;
		
		temp = vTexId;
		vTexId = vTexId1;
		vTexId1 = temp;
		
		availableQueue.offer(frame);
	}

	private long blit(short[] src, int width, int height, int offset, int stride, ByteBuffer dest) {
		int pos = offset + ((height - 1) * stride);
		long ret = dest.position();
		for ( int y = 0; y < height; y++ ) {
			for ( int x = 0; x < width; x++ ) {
				dest.put((byte) src[pos++]);
			}
			pos -= width + stride;
		}
		return ret;
	}
	/**
	 * Render the frame
	 */
	@Override
	public void render() {
		if ( !inited ) {
			return;
		}
		// Bind!
		GL13.glActiveTexture(GL13.GL_TEXTURE2);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, vTexId);
		GL13.glActiveTexture(GL13.GL_TEXTURE1);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, uTexId);
		GL13.glActiveTexture(GL13.GL_TEXTURE0);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, yTexId);
		
		// Switch to our shader from now on
		program.bind();
	}
	
	public void postRender() {
		if ( !inited ) {
			return;
		}
		GLShaderProgram.useFixed();
	}

	/**
	 * @return true once more than one frame has been uploaded
	 */
	public boolean hadFrame() {
		if ( hadFrame > 1 ) {
			return true;
		}
		return false;
	}
	
	private VideoController playMovie(String file, final YUVReceiver consumer) {

		// This sets a global, static debug level that is shared by every pipeline.
		Debug.level = Debug.NONE;
		
		SimplePipeline pipeline = new SimplePipeline() {
			@Override
			protected Element newAudioSink() {
				return new AudioSinkOpenAL();
			}
		};
		pipeline.setFile(new File(file));
		// mute is read only here, so setMute affects only files set afterwards.
		pipeline.enableAudio(!mute);
		pipeline.enableVideo(true);
		
		pipeline.setBufferSize(200);
		pipeline.setBufferLow(10);
		pipeline.setBufferHigh(70);
		
		pipeline.setConsumer(consumer);
		
		final VideoController controller = new VideoController(pipeline);
		pipeline.getBus().addHandler(new BusHandler() {
			
			@Override
			public void handleMessage(Message msg) {
				// end of stream
				if ( msg.getType() == Message.EOS ) {
					// The controller handles the loop restart before the subclass hook is called.
					// The outer looped flag is read at the moment the message arrives.
					controller.onEnd();
					if ( looped ) {
						onLooped();
					} else {
						onFinished();
					}
				} 
			}
		});
		return controller;
	}

	/**
	 * Subclasses override this method if they want to know when the video reaches the end of playback
	 */
	protected void onFinished() { }
	
	/**
	 * Subclasses override this method if they want to know when the video reaches the end of playback
	 * and it's marked as looping
	 */
	protected void onLooped() { }

	public int getVideoWidth() {
		return videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public boolean isInited() {
		return inited;
	}
}
