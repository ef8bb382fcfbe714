// Stand-in for ExoPlayer r1's demo app (not served by any registry): logs what the player reports.
package com.google.android.exoplayer.demo;

import android.os.SystemClock;
import android.util.Log;

import com.google.android.exoplayer.demo.player.DemoPlayer;

public class EventLogger implements DemoPlayer.Listener, DemoPlayer.InfoListener, DemoPlayer.InternalErrorListener {
	private static final String TAG = "EventLogger";

	private long sessionStartTimeMs;

	public void startSession() {
		sessionStartTimeMs = SystemClock.elapsedRealtime();
		Log.d(TAG, "start");
	}

	public void endSession() {
		Log.d(TAG, "end [" + (SystemClock.elapsedRealtime() - sessionStartTimeMs) + " ms]");
	}

	/**
	 * Logs the state as a raw number without the session time that the demo app's logger adds.
	 */
	@Override
	public void onStateChanged(boolean playWhenReady, int state) {
		Log.d(TAG, "state [" + playWhenReady + ", " + state + "]");
	}

	@Override
	public void onError(Exception e) {
		Log.e(TAG, "playerFailed", e);
	}

	@Override
	public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
		Log.d(TAG, "videoSizeChanged [" + width + ", " + height + "]");
	}
}
