/*
 * Records the microphone as 16-bit PCM at 44.1 kHz into memory on a worker thread and, once
 * stopped, writes it as a WAV file in the app's cache folder. record opens the AudioRecord on the
 * calling thread and reports the recording state. The worker reads until stop clears the volatile
 * flag, then releases the recorder and calls writeWavFile on the worker thread. writeWavFile
 * reports encoding, writes the header and samples, sets the item's URL and reports stopped. Media
 * is held weakly, and each report is skipped once Media has been collected.
 */
package com.renlelix.mobile.plugins.nativeutils;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records the microphone as 16-bit PCM on a worker thread and writes it out as a WAV file in the
 * cache folder once the recording ends.
 */
final class MXAudioRecorder extends MediaItem {
	
	private static final int SAMPLE_RATE = 44100;
	
	/**
	 * Weak, so an item does not keep its Media alive.
	 */
	private WeakReference<Media> mediaRef;
	
	private final File cacheDir;
	private final int channels;
	/**
	 * Volatile because stop clears it on one thread while the worker's loop reads it on another.
	 */
	private volatile boolean recording;
	
	MXAudioRecorder(Media media, Context context, int channels) {
		mediaRef = new WeakReference<Media>(media);
		cacheDir = context.getCacheDir();
		this.channels = channels;
	}
	
	void record() {
		Media media = mediaRef.get();
		// A second record call while one is running is ignored.
		if (media == null || recording) {
			return;
		}
		int channelConfig = (channels == 1) ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
		// Smallest buffer for this rate and format; the worker also reads in chunks of this size.
		final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
		final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		try {
			audioRecord.startRecording();
		} catch (IllegalStateException e) {
			// not initialized, without the microphone permission for one
			audioRecord.release();
			media.onAudioError(MediaConstants.MEDIA_ERROR_FILE_STREAM_OPEN_FAILED, this);
			return;
		}
		recording = true;
		media.onAudioStateChange(MediaConstants.MEDIA_STATE_RECORDING, this);
		
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				ByteArrayOutputStream samples = new ByteArrayOutputStream();
				byte[] buffer = new byte[bufferSize];
				// All samples stay in memory until stop, so memory grows with length: stereo takes
				// 44100 × 2 channels × 2 bytes = 176400 bytes per second.
				while (recording) {
					int read = audioRecord.read(buffer, 0, buffer.length);
					// Zero and negative results, the error codes, are skipped, and the loop keeps
					// reading.
					if (read > 0) {
						samples.write(buffer, 0, read);
					}
				}
				audioRecord.stop();
				audioRecord.release();
				writeWavFile(samples);
			}
		});
		worker.start();
	}
	
	/**
	 * Reports ENCODING while the file is written, then STOPPED with the file's URL set.
	 */
	private void writeWavFile(ByteArrayOutputStream samples) {
		Media media = mediaRef.get();
		if (media == null) {
			return;
		}
		media.onAudioStateChange(MediaConstants.MEDIA_STATE_ENCODING, this);
		// Named by item index, so a later recording from the same item overwrites the file.
		File file = new File(cacheDir, "recording_" + getIndex() + ".wav");
		// Bytes per frame: 2 per 16-bit sample times channels, so 4 for stereo, which gives a byte
		// rate of 176400.
		int blockAlign = channels * 2;
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size is the file length minus 8: the 36 remaining header bytes plus the data.
		header.put("RIFF".getBytes()).putInt(36 + samples.size()).put("WAVE".getBytes());
		// A 16-byte fmt chunk with format 1, plain PCM.
		header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels);
		header.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * blockAlign).putShort((short) blockAlign).putShort((short) 16);
		header.put("data".getBytes()).putInt(samples.size());
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(header.array());
				samples.writeTo(out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			media.onAudioError(MediaConstants.MEDIA_ERROR_AUDIO_BUFFER_ENQUEUE_FAILED, this);
			return;
		}
		setUrl(Uri.fromFile(file).toString());
		media.onAudioStateChange(MediaConstants.MEDIA_STATE_STOPPED, this);
	}
	
	@Override
	public void play() {
	}
	
	@Override
	public void pause() {
		stop();
	}
	
	@Override
	public void stop() {
		// Only clears the flag; the worker notices after its current read returns, then finishes
		// the file.
		recording = false;
	}
	
	/**
	 * The worker releases the microphone when the recording ends.
	 */
	@Override
	public void destroy() {
		stop();
	}
	
	@Override
	public void onAppPause() {
	}
	
	@Override
	public void onAppResume() {
	}
	
	@Override
	public void onAudioInterruptedForPlayer() {
	}
	
	@Override
	public void onAudioResumedForPlayer() {
	}
}
