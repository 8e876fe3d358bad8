/*
 * Stand-in for com.fluendo.plugin.YUVReceiver, which Cortado 0.6.0 lacks: what SimplePipeline
 * hands the decoded Theora pictures to.
 */
package com.fluendo.plugin;

import com.fluendo.jheora.YUVBuffer;

public interface YUVReceiver {

	/**
	 * Takes a decoded picture; the buffer may be reused once this returns
	 */
	void setYUVBuffer(YUVBuffer yuv);

	/**
	 * Takes the picture size of the stream
	 */
	void setVideoSize(int width, int height);
}
