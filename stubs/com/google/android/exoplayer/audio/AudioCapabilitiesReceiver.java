// Stand-in for ExoPlayer r1 (not served by any registry): tells its listener when the HDMI audio
// plug broadcast changes the audio capabilities.
package com.google.android.exoplayer.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

public final class AudioCapabilitiesReceiver {

	public interface Listener {
		void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities);
	}

	private final Context context;
	private final Listener listener;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			AudioCapabilities newCapabilities = new AudioCapabilities(intent);
			if (!newCapabilities.equals(capabilities)) {
				capabilities = newCapabilities;
				listener.onAudioCapabilitiesChanged(newCapabilities);
			}
		}
	};
	private AudioCapabilities capabilities;

	public AudioCapabilitiesReceiver(Context context, Listener listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Stores the current capabilities but returns nothing; ExoPlayer's register returns them.
	 */
	public void register() {
		capabilities = new AudioCapabilities(context.registerReceiver(receiver, new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG)));
	}

	public void unregister() {
		context.unregisterReceiver(receiver);
	}
}
