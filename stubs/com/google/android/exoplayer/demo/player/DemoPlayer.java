// Stand-in for ExoPlayer r1's demo player (not served by any registry). It decodes and plays no
// sound: it opens the media through its RendererBuilder off the main thread, takes a WAV file's
// duration from its header, advances the position with the clock and reports the states to its
// listeners on the thread that made it. A stream of unknown duration is read until it ends.
package com.google.android.exoplayer.demo.player;

import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.metadata.id3.Id3Frame;
import com.google.android.exoplayer.text.Cue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DemoPlayer {

	public interface RendererBuilder {
		/**
		 * A builder here only opens a stream; the demo app's builders build renderers for the
		 * player and can be cancelled.
		 */
		InputStream open() throws IOException;
	}

	public interface Listener {
		void onStateChanged(boolean playWhenReady, int playbackState);
		void onError(Exception e);
		void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
	}

	public interface CaptionListener {
		void onCues(List<Cue> cues);
	}

	public interface Id3MetadataListener {
		void onId3Metadata(List<Id3Frame> id3Frames);
	}

	public interface InfoListener {
	}

	public interface InternalErrorListener {
	}

	private static final Charset ASCII = Charset.forName("US-ASCII");

	private final RendererBuilder rendererBuilder;
	private final Handler handler = new Handler();
	private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	private final Runnable endTask = new Runnable() {
		@Override
		public void run() {
			setState(ExoPlayer.STATE_ENDED);
		}
	};
	private volatile InputStream stream;
	private volatile boolean released;
	private int state = ExoPlayer.STATE_IDLE;
	private boolean playWhenReady;
	private long durationMs = -1;
	private long positionMs, positionClockMs;

	public DemoPlayer(RendererBuilder rendererBuilder) {
		this.rendererBuilder = rendererBuilder;
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	/**
	 * Captions, ID3 metadata, info and internal errors are never reported here; the demo player
	 * keeps these listeners and forwards its renderers' events to them.
	 */
	public void setCaptionListener(CaptionListener listener) {
	}

	public void setMetadataListener(Id3MetadataListener listener) {
	}

	public void setInfoListener(InfoListener listener) {
	}

	public void setInternalErrorListener(InternalErrorListener listener) {
	}

	/**
	 * Ignored here; the demo player turns its video track off while backgrounded.
	 */
	public void setBackgrounded(boolean backgrounded) {
	}

	public void seekTo(long positionMs) {
		setPosition(positionMs);
	}

	/**
	 * Goes straight from idle to buffering, whereas the demo player reports a preparing state
	 * while its renderers are being built.
	 */
	public void prepare() {
		setState(ExoPlayer.STATE_BUFFERING);
		Thread loader = new Thread(new Runnable() {
			@Override
			public void run() {
				load();
			}
		});
		loader.setDaemon(true);
		loader.start();
	}

	public void setPlayWhenReady(boolean playWhenReady) {
		if (this.playWhenReady != playWhenReady) {
			setPosition(getCurrentPosition());
			this.playWhenReady = playWhenReady;
			report();
		}
	}

	public long getDuration() {
		return durationMs;
	}

	public long getCurrentPosition() {
		long position = positionMs;
		if (state == ExoPlayer.STATE_READY && playWhenReady) {
			position += SystemClock.elapsedRealtime() - positionClockMs;
		}
		return durationMs >= 0 ? Math.min(position, durationMs) : position;
	}

	public void release() {
		released = true;
		handler.removeCallbacksAndMessages(null);
		listeners.clear();
		close();
	}

	private void load() {
		try {
			stream = rendererBuilder.open();
			final long duration = readWavDurationMs(stream);
			postFromLoader(ExoPlayer.STATE_READY, duration, null);
			if (duration < 0) {
				byte[] buffer = new byte[4096];
				while (!released && stream.read(buffer) >= 0) {
				}
				postFromLoader(ExoPlayer.STATE_ENDED, duration, null);
			}
		} catch (IOException e) {
			postFromLoader(ExoPlayer.STATE_IDLE, -1, e);
		} finally {
			close();
		}
	}

	private void postFromLoader(final int newState, final long duration, final Exception error) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (released) {
					return;
				}
				if (error != null) {
					for (Listener listener : listeners) {
						listener.onError(error);
					}
				}
				if (newState == ExoPlayer.STATE_READY) {
					durationMs = duration;
				}
				setState(newState);
			}
		});
	}

	private void setState(int newState) {
		setPosition(getCurrentPosition());
		state = newState;
		report();
	}

	/**
	 * The position at this moment of the clock, from which playing advances it.
	 */
	private void setPosition(long positionMs) {
		this.positionMs = positionMs;
		positionClockMs = SystemClock.elapsedRealtime();
	}

	/**
	 * Tells the listeners the state, and schedules the end of media with a known duration.
	 */
	private void report() {
		handler.removeCallbacks(endTask);
		if (state == ExoPlayer.STATE_READY && playWhenReady && durationMs >= 0) {
			handler.postDelayed(endTask, Math.max(0, durationMs - positionMs));
		}
		for (Listener listener : listeners) {
			listener.onStateChanged(playWhenReady, state);
		}
	}

	private void close() {
		InputStream openStream = stream;
		if (openStream != null) {
			try {
				openStream.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	/**
	 * The duration of RIFF/WAVE data from its byte rate and data size, or -1 for other data.
	 */
	private static long readWavDurationMs(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		byte[] riff = new byte[12];
		data.readFully(riff);
		if (!new String(riff, 0, 4, ASCII).equals("RIFF") || !new String(riff, 8, 4, ASCII).equals("WAVE")) {
			return -1;
		}
		long byteRate = 0;
		byte[] chunkHeader = new byte[8];
		while (true) {
			data.readFully(chunkHeader);
			String chunkId = new String(chunkHeader, 0, 4, ASCII);
			long size = ByteBuffer.wrap(chunkHeader).order(ByteOrder.LITTLE_ENDIAN).getInt(4) & 0xffffffffL;
			if (chunkId.equals("data")) {
				return byteRate > 0 ? size * 1000 / byteRate : -1;
			}
			byte[] body = new byte[(int) (size + (size & 1))];
			data.readFully(body);
			if (chunkId.equals("fmt ")) {
				byteRate = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN).getInt(8) & 0xffffffffL;
			}
		}
	}
}
