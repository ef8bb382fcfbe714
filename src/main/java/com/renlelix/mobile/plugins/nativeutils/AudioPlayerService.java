/*
 * Drives the static AudioPlayer manager from client messages and relays its callbacks to one
 * registered client Messenger. Requests arrive through messenger into handleMessage on the
 * main-looper handler. Each is turned into an AudioPlayer static call, with the player index in
 * arg1, or it flips a flag that the manager reads back through the package-private getters. The
 * manager reports through onAudioStateChange, onAudioError, onAudioProgress and
 * sendServiceRequest, and these become client messages and drive the playback notification. The
 * notification's buttons restart this service with an action intent, and audio focus changes are
 * passed on to AudioPlayer.
 */
package com.renlelix.mobile.plugins.nativeutils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Runs the AudioPlayer manager for the app: takes the client's requests, reports the players'
 * states back, holds the audio focus and shows the remote controls notification.
 */
public final class AudioPlayerService extends Service implements Handler.Callback, AudioManager.OnAudioFocusChangeListener {
	private static final String LOG_TAG = "AudioPlayerService";
	/**
	 * Must match the channel created in onCreate, since showNotification builds with it on Android
	 * O and later.
	 */
	private static final String CHANNEL_ID = "audio_player";
	
	/**
	 * Bound to the main looper, so client messages and tasks posted through postToHandler all run
	 * on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper(), this);
	/**
	 * Its binder is what onBind returns, so messages sent to it land in handleMessage.
	 */
	private final Messenger messenger = new Messenger(handler);
	/**
	 * Set by the register request and set back to null once a send fails; after that, replies are
	 * dropped until the client registers again.
	 */
	private Messenger client;
	/**
	 * Taken from the register request and used to open the activity when the notification is
	 * tapped; while they are null, no tap intent is set.
	 */
	private String mainActivityClassName, mainActivityPackageName;
	
	/**
	 * Set by the activity resumed and paused messages and read by the manager through
	 * isPausedActivity.
	 */
	private boolean pausedActivity;
	private boolean enableResumeInBackground = true;
	/**
	 * Turning this off also removes any notification that is showing.
	 */
	private boolean useRemoteControls = true;
	
	/**
	 * Index of the last player created for listen live, sent with the now-playing message. It
	 * stays 0 until such a player is created.
	 */
	private int listenLiveIndex;
	/**
	 * Nonzero also tells track-info updates and finished artwork loads to rebuild the
	 * notification.
	 */
	private int notificationState;			// 0 (none), or the play or pause state it shows
	/**
	 * trackArtworkUrl is the URL whose artwork is current or still loading, so sending the same
	 * URL again does not reload it.
	 */
	private String trackTitle, trackArtist, trackArtworkUrl;
	/**
	 * Null while loading or after a failed decode; the notification then has no large icon.
	 */
	private Bitmap trackArtwork;
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Notification channels exist only from Android O; earlier versions build without one in
		// showNotification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// IMPORTANCE_LOW keeps the playback notification silent.
			getNotificationManager().createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Playback", NotificationManager.IMPORTANCE_LOW));
		}
		// Runs before any message can arrive, because binding completes only after onCreate.
		AudioPlayer.onManagerCreate(this);
	}
	
	@Override
	public void onDestroy() {
		AudioPlayer.onManagerDestroy();
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Every binding gets the same messenger, so all clients share handleMessage, and only the
		// last one registered receives replies.
		return messenger.getBinder();
	}
	
	/**
	 * The notification's buttons arrive here.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action falls through to the return and does nothing.
		String action = (intent != null) ? intent.getAction() : null;
		if (MediaConstants.ACTION_PLAY_PAUSE.equals(action)) {
			AudioPlayer.remoteToggle();
		}
		else if (MediaConstants.ACTION_STOP.equals(action)) {
			// The client is told first, while client is still set, then the notification goes and
			// stopSelf is called; the service still lives on while a client stays bound.
			sendToClient(Message.obtain(null, MediaConstants.MESSAGE_END_SERVICE_RESULT));
			removeNotification();
			stopSelf();
		}
		// The system does not restart the service after killing it, so player state is not
		// restored.
		return START_NOT_STICKY;
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// arg1 carries the player index for the per-stream requests. Unknown codes are ignored but
		// still count as handled through the true return.
		switch (msg.what) {
		case MediaConstants.MESSAGE_REGISTER_CLIENT_REQUEST:
			// A second registration replaces the first client and its activity names.
			client = msg.replyTo;
			mainActivityClassName = msg.getData().getString(MediaConstants.KEY_MAIN_ACTIVITY_CLASS_NAME);
			mainActivityPackageName = msg.getData().getString(MediaConstants.KEY_MAIN_ACTIVITY_PACKAGE_NAME);
			sendToClient(Message.obtain(null, MediaConstants.MESSAGE_REGISTER_CLIENT_RESULT));
			break;
		case MediaConstants.MESSAGE_SERVICE_CREATE_STREAM: {
			boolean forListenLive = msg.getData().getBoolean(MediaConstants.KEY_STREAM_FOR_LISTEN_LIVE);
			// The instance is not kept here; later requests reach it only through AudioPlayer's
			// static calls by index.
			new AudioPlayer(msg.arg1, msg.getData().getString(MediaConstants.KEY_STREAM_URL), forListenLive);
			if (forListenLive) {
				// Only listen live players change listenLiveIndex, so a file player created later
				// does not change the index the now-playing message carries.
				listenLiveIndex = msg.arg1;
			}
			break;
		}
		case MediaConstants.MESSAGE_SERVICE_PLAY_STREAM:
			AudioPlayer.play(msg.arg1);
			break;
		case MediaConstants.MESSAGE_SERVICE_PAUSE_STREAM:
			AudioPlayer.pause(msg.arg1);
			break;
		case MediaConstants.MESSAGE_SERVICE_STOP_STREAM:
			AudioPlayer.stop(msg.arg1);
			break;
		case MediaConstants.MESSAGE_SERVICE_DESTROY_STREAM:
			AudioPlayer.destroy(msg.arg1);
			break;
		case MediaConstants.MESSAGE_SERVICE_INTERRUPT_STREAM:
			AudioPlayer.onAudioInterrupted(msg.arg1);
			break;
		case MediaConstants.MESSAGE_SERVICE_RESUME_STREAM:
			AudioPlayer.onAudioResumed(msg.arg1);
			break;
		case MediaConstants.MESSAGE_SERVICE_REMOTE_TOGGLE:
			AudioPlayer.remoteToggle();
			break;
		case MediaConstants.MESSAGE_SERVICE_REMOTE_PLAY:
			AudioPlayer.remotePlay();
			break;
		case MediaConstants.MESSAGE_SERVICE_REMOTE_PAUSE:
			AudioPlayer.remotePause();
			break;
		case MediaConstants.MESSAGE_SERVICE_REMOTE_STOP:
			AudioPlayer.remoteStop();
			break;
		case MediaConstants.MESSAGE_SERVICE_ACTIVITY_RESUMED:
			pausedActivity = false;
			break;
		case MediaConstants.MESSAGE_SERVICE_ACTIVITY_PAUSED:
			pausedActivity = true;
			break;
		case MediaConstants.MESSAGE_SERVICE_ENABLE_RESUME_IN_BACKGROUND:
			enableResumeInBackground = true;
			break;
		case MediaConstants.MESSAGE_SERVICE_DISABLE_RESUME_IN_BACKGROUND:
			enableResumeInBackground = false;
			break;
		case MediaConstants.MESSAGE_SERVICE_ENABLE_USE_REMOTE_CONTROLS:
			useRemoteControls = true;
			break;
		case MediaConstants.MESSAGE_SERVICE_DISABLE_USE_REMOTE_CONTROLS:
			useRemoteControls = false;
			// Removes the notification at once rather than waiting for the next state change.
			removeNotification();
			break;
		case MediaConstants.MESSAGE_UPDATE_TRACK_INFO_REQUEST: {
			Bundle data = msg.getData();
			trackTitle = data.getString(MediaConstants.KEY_TRACK_TITLE);
			trackArtist = data.getString(MediaConstants.KEY_TRACK_ARTIST);
			String artworkUrl = data.getString(MediaConstants.KEY_TRACK_ARTWORK);
			// A null URL keeps the old artwork, and a repeat of the current URL skips the reload.
			// For example, sending the same track info twice loads the artwork once.
			if (artworkUrl != null && !artworkUrl.equals(trackArtworkUrl)) {
				loadArtwork(artworkUrl);
			}
			// Rebuilds only a notification already showing, in the state it already has; track
			// info alone never shows one.
			if (notificationState != 0) {
				showNotification(notificationState);
			}
			break;
		}
		}
		return true;
	}
	
	
	// Called by the AudioPlayer manager
	
	void postToHandler(Runnable task) {
		// Lets the manager run work on the main thread, where handleMessage also runs.
		handler.post(task);
	}
	
	void postToHandler(Runnable task, long delayMs) {
		handler.postDelayed(task, delayMs);
	}
	
	/**
	 * A player that starts takes the audio focus.
	 */
	void onAudioStateChange(int index, int state) {
		// Focus is requested on every switch into playing, with this service as listener, so
		// losses and gains come back through onAudioFocusChange.
		if (state == MediaConstants.MEDIA_STATE_PLAYING) {
			((AudioManager) getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		}
		sendToClient(Message.obtain(null, MediaConstants.MESSAGE_CLIENT_AUDIO_STATE_CHANGE, index, state));
		if (state == MediaConstants.MEDIA_STATE_STOPPED) {
			// A stopped player also gets this separate message after the state change, with arg2
			// set to 0.
			sendToClient(Message.obtain(null, MediaConstants.MESSAGE_CLIENT_AUDIO_STOPPED_FOR_PLAYER, index, 0));
		}
	}
	
	void onAudioError(int index, int code) {
		sendToClient(Message.obtain(null, MediaConstants.MESSAGE_CLIENT_AUDIO_ERROR, index, code));
	}
	
	void onAudioProgress(int index, int percent, long durationMs) {
		// The percent and duration go in the data bundle because arg2 holds one int and the
		// duration is a long.
		Message message = Message.obtain(null, MediaConstants.MESSAGE_CLIENT_AUDIO_PROGRESS, index, 0);
		message.getData().putInt(MediaConstants.KEY_STREAM_PERCENT, percent);
		message.getData().putLong(MediaConstants.KEY_STREAM_TOTAL_TIME_MS, durationMs);
		sendToClient(message);
	}
	
	/**
	 * The remote controls follow the listen live player: shown while it plays, kept with a play
	 * button while it is paused, removed when it stops.
	 */
	void sendServiceRequest(int what) {
		// Play shows or refreshes the notification unconditionally, but pause only updates one
		// that is already showing, so a player paused before it ever played gets none.
		switch (what) {
		case MediaConstants.MESSAGE_SERVICE_UPDATE_PLAY_STATE:
			showNotification(what);
			// Carries listenLiveIndex, since this method is given no player index.
			sendToClient(Message.obtain(null, MediaConstants.MESSAGE_CLIENT_UPDATE_NOW_PLAYING, listenLiveIndex, 0));
			break;
		case MediaConstants.MESSAGE_SERVICE_UPDATE_PAUSE_STATE:
			if (notificationState != 0) {
				showNotification(what);
			}
			break;
		case MediaConstants.MESSAGE_SERVICE_UPDATE_STOP_STATE:
			removeNotification();
			break;
		}
	}
	
	boolean isPausedActivity() {
		return pausedActivity;
	}
	
	boolean isEnableResumeInBackground() {
		return enableResumeInBackground;
	}
	
	boolean isUseRemoteControls() {
		return useRemoteControls;
	}
	
	@Override
	public void onAudioFocusChange(int focusChange) {
		// Gain values are positive, while the loss values, transient and can-duck included, are
		// negative, so a duck request counts as a full loss.
		if (focusChange > 0) {
			AudioPlayer.onFocusGained();
		}
		else {
			AudioPlayer.onFocusLost();
		}
	}
	
	
	private void sendToClient(Message message) {
		// With no registered client the message is dropped.
		if (client != null) {
			try {
				client.send(message);
			} catch (RemoteException e) {
				// A dead client is forgotten, so later sends skip it instead of failing again.
				client = null;
			}
		}
	}
	
	private NotificationManager getNotificationManager() {
		return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	private PendingIntent getActionIntent(String action) {
		// Both buttons use request code 0; their intents differ by action, so the two
		// PendingIntents stay distinct.
		return PendingIntent.getService(this, 0, new Intent(this, AudioPlayerService.class).setAction(action), PendingIntent.FLAG_IMMUTABLE);
	}
	
	private void showNotification(int state) {
		// Recorded first so later track-info updates and artwork loads can rebuild the same state.
		notificationState = state;
		// Any state other than play, in practice the pause state, builds the paused form.
		boolean playing = (state == MediaConstants.MESSAGE_SERVICE_UPDATE_PLAY_STATE);
		Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
		// The notification is ongoing only while playing, so the user can swipe away a paused one.
		// The first action switches between Pause and Play, and the second sends ACTION_STOP.
		builder.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(trackTitle)
				.setContentText(trackArtist)
				.setLargeIcon(trackArtwork)
				.setOngoing(playing)
				.addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play, playing ? "Pause" : "Play", getActionIntent(MediaConstants.ACTION_PLAY_PAUSE))
				.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", getActionIntent(MediaConstants.ACTION_STOP));
		// Before registration there are no activity names, so the notification has no tap action.
		if (mainActivityClassName != null) {
			Intent tapIntent = new Intent().setClassName(mainActivityPackageName, mainActivityClassName);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, tapIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		}
		if (playing) {
			// Playing makes the service foreground, with this notification as its foreground
			// notification.
			startForeground(MediaConstants.AUDIO_PLAYER_NOTIFICATION_ID, builder.build());
		}
		else {
			// Pausing leaves the foreground state but keeps the notification (false), then reposts
			// it under the same id so the Play button and non-ongoing flag show.
			stopForeground(false);
			getNotificationManager().notify(MediaConstants.AUDIO_PLAYER_NOTIFICATION_ID, builder.build());
		}
	}
	
	private void removeNotification() {
		// Clearing notificationState stops track-info updates and artwork loads from bringing the
		// notification back.
		notificationState = 0;
		// stopForeground(true) removes the notification when the service was foreground, and
		// cancel removes it when it was only posted.
		stopForeground(true);
		getNotificationManager().cancel(MediaConstants.AUDIO_PLAYER_NOTIFICATION_ID);
	}
	
	/**
	 * Decodes the artwork off the main thread, then shows it if it is still the track's.
	 */
	private void loadArtwork(final String artworkUrl) {
		// The URL is recorded and the old bitmap dropped at once, so a notification rebuilt in the
		// meantime shows no old artwork, and the callback can tell whether its result is still
		// current.
		trackArtworkUrl = artworkUrl;
		trackArtwork = null;
		Thread loader = new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					// Network access and decoding run on a plain thread. decodeStream returns null
					// for data it cannot decode, and that is stored as no artwork.
					InputStream stream = new URL(artworkUrl).openStream();
					try {
						bitmap = BitmapFactory.decodeStream(stream);
					} finally {
						stream.close();
					}
				} catch (IOException e) {
					// On failure the bitmap stays null and still goes through the hand-off, so the
					// notification is rebuilt without artwork.
					Log.w(LOG_TAG, "No artwork from " + artworkUrl, e);
				}
				final Bitmap artwork = bitmap;
				// Fields are written only back on the main thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A result for a URL that has since been replaced is discarded. For
						// example, art A is requested, then art B; if A finishes last, it is
						// ignored.
						if (artworkUrl.equals(trackArtworkUrl)) {
							trackArtwork = artwork;
							if (notificationState != 0) {
								showNotification(notificationState);
							}
						}
					}
				});
			}
		});
		loader.start();
	}
}
