/*
 * Stand-in for com.fluendo.player.SimplePipeline, which Cortado 0.6.0 lacks: a Cortado pipeline
 * that plays an Ogg file without a player window, built from Cortado's own elements. A source
 * element of its own reads the file into a buffering queue and Cortado's Ogg demuxer; each Theora
 * stream goes through a queue and Cortado's Theora decoder into a sink that hands the pictures to
 * the consumer; with audio enabled, each Vorbis stream goes through a queue and Cortado's Vorbis
 * decoder into the element from newAudioSink(). Playing, stopping, seeking and end of stream are
 * Cortado's own: setState, sendEvent, getBus and shutDown.
 */
package com.fluendo.player;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

import com.fluendo.jheora.YUVBuffer;
import com.fluendo.jst.Buffer;
import com.fluendo.jst.Caps;
import com.fluendo.jst.Element;
import com.fluendo.jst.Event;
import com.fluendo.jst.Format;
import com.fluendo.jst.Message;
import com.fluendo.jst.Pad;
import com.fluendo.jst.PadListener;
import com.fluendo.jst.Pipeline;
import com.fluendo.jst.Sink;
import com.fluendo.plugin.AudioSinkJ2;
import com.fluendo.plugin.OggDemux;
import com.fluendo.plugin.Queue;
import com.fluendo.plugin.TheoraDec;
import com.fluendo.plugin.VorbisDec;
import com.fluendo.plugin.YUVReceiver;

public class SimplePipeline extends Pipeline implements PadListener {

	private static final int READ_SIZE = 4096;

	private File file;
	private boolean audio = true;
	private boolean video = true;
	private int bufferSize = 100;
	private int bufferLow = 10;
	private int bufferHigh = 70;
	private YUVReceiver consumer;
	private Element src;
	private Element[] videoChain;
	private Element[] audioChain;

	public SimplePipeline() {
		super("pipeline");
	}

	public void setFile(File file) {
		this.file = file;
	}

	public void enableAudio(boolean audio) {
		this.audio = audio;
	}

	public void enableVideo(boolean video) {
		this.video = video;
	}

	/**
	 * @param bufferSize the size of the buffering queue after the file, in KB
	 */
	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	/**
	 * @param bufferLow the buffering queue's low mark, in percent
	 */
	public void setBufferLow(int bufferLow) {
		this.bufferLow = bufferLow;
	}

	/**
	 * @param bufferHigh the buffering queue's high mark, in percent
	 */
	public void setBufferHigh(int bufferHigh) {
		this.bufferHigh = bufferHigh;
	}

	public void setConsumer(YUVReceiver consumer) {
		this.consumer = consumer;
	}

	/**
	 * @return the element that plays the decoded audio
	 */
	protected Element newAudioSink() {
		return new AudioSinkJ2();
	}

	@Override
	protected int changeState(int transition) {
		if (transition == STOP_PAUSE && src == null) {
			src = new FileSrc(file);
			Queue queue = new Queue();
			queue.setProperty("isBuffer", Boolean.TRUE);
			queue.setProperty("maxSize", Integer.valueOf(bufferSize * 1024));
			queue.setProperty("lowPercent", Integer.valueOf(bufferLow));
			queue.setProperty("highPercent", Integer.valueOf(bufferHigh));
			OggDemux demux = new OggDemux();
			demux.addPadListener(this);
			chain(src, queue, demux);
			// The sinks are there from the start, so that the pipeline waits for them to preroll
			videoChain = video ? chain(new Queue(), new TheoraDec(), new YUVSink()) : null;
			audioChain = audio ? chain(new Queue(), new VorbisDec(), newAudioSink()) : null;
		}
		int result = super.changeState(transition);
		if (transition == PAUSE_STOP) {
			// Cortado's demuxer and decoders can't start over, so the next start builds anew
			for (Object element : elements.toArray()) {
				remove((Element) element);
			}
			src = null;
		}
		return result;
	}

	/**
	 * Seeks go straight to the file source, since Cortado's queues pass no events upstream
	 */
	@Override
	protected boolean doSendEvent(Event event) {
		if (event.getType() == Event.SEEK && src != null) {
			return src.getPad("src").sendEvent(event);
		}
		return super.doSendEvent(event);
	}

	/**
	 * Adds the elements, each linked to the next
	 */
	private Element[] chain(Element... chain) {
		for (int i = 0; i < chain.length; i++) {
			add(chain[i]);
			if (i > 0) {
				chain[i - 1].getPad("src").link(chain[i].getPad("sink"));
			}
		}
		return chain;
	}

	@Override
	public void padAdded(Pad pad) {
		String mime = pad.getCaps() == null ? null : pad.getCaps().getMime();
		Element[] chain = "video/x-theora".equals(mime) ? videoChain : "audio/x-vorbis".equals(mime) ? audioChain : null;
		if (chain != null) {
			pad.link(chain[0].getPad("sink"));
		}
	}

	@Override
	public void padRemoved(Pad pad) {
	}

	/**
	 * Drops the chains that no stream of the file feeds, which would never preroll
	 */
	@Override
	public void noMorePads() {
		for (Element[] chain : new Element[][] { videoChain, audioChain }) {
			if (chain != null && chain[0].getPad("sink").getPeer() == null) {
				for (Element element : chain) {
					element.setState(STOP);
					remove(element);
				}
			}
		}
	}

	/**
	 * Hands each decoded picture, and the picture size, to the consumer
	 */
	private class YUVSink extends Sink {

		/** The Theora decoder's frame buffer, which it makes once and fills for every picture */
		private YUVBuffer decodedFrame;

		@Override
		protected boolean setCapsFunc(Caps caps) {
			consumer.setVideoSize(caps.getFieldInt("width", 0), caps.getFieldInt("height", 0));
			return true;
		}

		@Override
		protected int render(Buffer buf) {
			consumer.setYUVBuffer(buf.object instanceof YUVBuffer ? (YUVBuffer) buf.object : decodedFrame());
			return Pad.OK;
		}

		/**
		 * The Theora decoder's whole frame, which it hands on behind a crop filter when the
		 * picture is smaller; the filter doesn't give its source back, so it is read off the
		 * decoder, once
		 */
		private YUVBuffer decodedFrame() {
			if (decodedFrame == null) {
				try {
					Field yuv = TheoraDec.class.getDeclaredField("yuv");
					yuv.setAccessible(true);
					decodedFrame = (YUVBuffer) yuv.get(videoChain[1]);
				} catch (ReflectiveOperationException ex) {
					throw new IllegalStateException(ex);
				}
			}
			return decodedFrame;
		}

		@Override
		public String getFactoryName() {
			return "yuvsink";
		}
	}

	/**
	 * Reads a file and pushes it downstream; seeks in bytes or percent
	 */
	private static class FileSrc extends Element {

		private final File file;
		private RandomAccessFile in;
		/** Marks the first buffer after a seek, so that the demuxer syncs again */
		private boolean discont;

		private final Pad srcpad = new Pad(Pad.SRC, "src") {

			@Override
			protected boolean activateFunc(int mode) {
				try {
					if (mode == MODE_NONE) {
						stopTask();
						in.close();
					} else {
						in = new RandomAccessFile(file, "r");
						startTask("filesrc");
					}
					return true;
				} catch (IOException ex) {
					postMessage(Message.newError(this, ex.toString()));
					return false;
				}
			}

			@Override
			protected void taskFunc() {
				try {
					byte[] data = new byte[READ_SIZE];
					int read = in.read(data);
					if (read < 0) {
						pauseTask();
						pushEvent(Event.newEOS());
						return;
					}
					Buffer buf = Buffer.create();
					buf.copyData(data, 0, read);
					buf.timestamp = -1;
					buf.setFlag(Buffer.FLAG_DISCONT, discont);
					discont = false;
					if (!Pad.isFlowSuccess(push(buf))) {
						pauseTask();
					}
				} catch (IOException ex) {
					pauseTask();
					postMessage(Message.newError(this, ex.toString()));
				}
			}

			@Override
			protected boolean eventFunc(Event event) {
				if (event.getType() != Event.SEEK) {
					return false;
				}
				pushEvent(Event.newFlushStart());
				synchronized (streamLock) {
					try {
						long position = event.parseSeekPosition();
						if (event.parseSeekFormat() == Format.PERCENT) {
							position = in.length() * position / Format.PERCENT_MAX;
						}
						in.seek(position);
						discont = true;
						pushEvent(Event.newFlushStop());
						pushEvent(Event.newNewsegment(false, Format.BYTES, position, -1, position));
					} catch (IOException ex) {
						postMessage(Message.newError(this, ex.toString()));
						return false;
					}
				}
				return startTask("filesrc");
			}
		};

		FileSrc(File file) {
			super("filesrc");
			this.file = file;
			addPad(srcpad);
		}

		@Override
		public String getFactoryName() {
			return "filesrc";
		}
	}
}
