// Stand-in for ExoPlayer r1 (not served by any registry): the encodings and channel count of the audio output.
package com.google.android.exoplayer.audio;

import android.content.Intent;
import android.media.AudioManager;

import java.util.Arrays;

public final class AudioCapabilities {
	private final int[] supportedEncodings;
	private final int maxChannelCount;

	/**
	 * A missing or unplugged intent gives no encodings and two channels here, whereas ExoPlayer's
	 * default capabilities list 16-bit PCM.
	 */
	AudioCapabilities(Intent intent) {
		boolean plugged = intent != null && intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 1;
		int[] encodings = plugged ? intent.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS) : null;
		supportedEncodings = encodings != null ? encodings : new int[0];
		maxChannelCount = plugged ? intent.getIntExtra(AudioManager.EXTRA_MAX_CHANNEL_COUNT, 2) : 2;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof AudioCapabilities && maxChannelCount == ((AudioCapabilities) other).maxChannelCount
				&& Arrays.equals(supportedEncodings, ((AudioCapabilities) other).supportedEncodings);
	}

	@Override
	public int hashCode() {
		return 31 * maxChannelCount + Arrays.hashCode(supportedEncodings);
	}
}
