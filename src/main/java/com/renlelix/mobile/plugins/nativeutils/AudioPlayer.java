/*
 * Coordinates several numbered audio players that share one ExoPlayer-based DemoPlayer, so at most
 * one of them is served at a time. Static calls post ManagerTask objects to the AudioPlayerService
 * handler, and the singleton AudioPlayerManager runs each one there, setting per-player request
 * flags and then running processRequestsOnHandler to stop, remove and start players in that order.
 * DemoPlayer state changes come back through ExoPlayerListener as further tasks, tagged with the
 * listener so that events from a released DemoPlayer are ignored. The manager also tracks players
 * displaced by another, interrupted by focus loss or disconnected, and resumes or reconnects them
 * while reporting states, errors and progress to the service. onManagerCreate must run before any
 * other call, since posting goes through the service reference it stores.
 */
package com.renlelix.mobile.plugins.nativeutils;

import android.net.Uri;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer.demo.EventLogger;
import com.google.android.exoplayer.demo.SmoothStreamingTestMediaDrmCallback;
import com.google.android.exoplayer.demo.WidevineTestMediaDrmCallback;
import com.google.android.exoplayer.demo.player.DashRendererBuilder;
import com.google.android.exoplayer.demo.player.DemoPlayer;
import com.google.android.exoplayer.demo.player.ExtractorRendererBuilder;
import com.google.android.exoplayer.demo.player.HlsRendererBuilder;
import com.google.android.exoplayer.demo.player.SmoothStreamingRendererBuilder;
import com.google.android.exoplayer.metadata.id3.Id3Frame;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.util.Util;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class AudioPlayer {
	/**
	 * Request codes carried inside manager tasks; codes 1 to 6 target one player by index, while 7
	 * to 10 always act on the listen-live player.
	 */
	private static final int PARAM_PLAYER_PLAY = 1;					// player play
	private static final int PARAM_PLAYER_PAUSE = 2;				// player pause
	private static final int PARAM_PLAYER_STOP = 3;					// player stop
	private static final int PARAM_PLAYER_DESTROY = 4;				// player destroy
	private static final int PARAM_PLAYER_INTERRUPTED = 5;			// player interrupted
	private static final int PARAM_PLAYER_RESUMED = 6;				// player resumed
	private static final int PARAM_REMOTE_TOGGLE = 7;				// remote toggle playing
	private static final int PARAM_REMOTE_PLAY = 8;					// remote play
	private static final int PARAM_REMOTE_PAUSE = 9;				// remote pause
	private static final int PARAM_REMOTE_STOP = 10;				// remote stop
	
	
	/**
	 * All three start as the constructor URL; the manager opens streamInitialUrl for a
	 * user-started play and streamReconnectUrl for resumes and reconnects.
	 */
	private String streamInitialUrl, streamReconnectUrl, streamUrl;
	
	private int index;
	/**
	 * Last state reported through onAudioStateChange; isPlaying reads it.
	 */
	private int state;
	private boolean forListenLive;
	/**
	 * Pending requests set by play, stop and destroy and cleared by the manager's passes;
	 * shouldDestroy is never cleared, and the progress loop also ends on it.
	 */
	private boolean shouldPlay, shouldStop, shouldDestroy;
	private boolean playedByUser, stoppedByUser;
	/**
	 * Milliseconds. lastPosition is the resume point kept by saveOffset; playbackTime is the media
	 * duration once known and stays 0 for a stream with no positive duration.
	 */
	private long lastPosition, playbackTime;
	private boolean startedUpdateProgress;
	
	
    private static AudioPlayerManager getManagerInstance() {
    	return AudioPlayerManager.getInstance();
    }

	static void onManagerCreate(AudioPlayerService service) {
		getManagerInstance().onCreate(service);
	}

	static void onManagerDestroy() {
		getManagerInstance().onDestroy();
	}
	
	/**
	 * Each entry point only posts a task to the service handler and returns; the request takes
	 * effect when the manager runs that task.
	 */
	static void play(int playerIndex) {
		getManagerInstance().playerRequest(playerIndex, PARAM_PLAYER_PLAY);
	}
	
	static void pause(int playerIndex) {
		getManagerInstance().playerRequest(playerIndex, PARAM_PLAYER_PAUSE);
	}
	
	static void stop(int playerIndex) {
		getManagerInstance().playerRequest(playerIndex, PARAM_PLAYER_STOP);
	}
	
	static void destroy(int playerIndex) {
		getManagerInstance().playerRequest(playerIndex, PARAM_PLAYER_DESTROY);
	}

	static void remoteToggle() {
		getManagerInstance().remoteRequest(PARAM_REMOTE_TOGGLE);
	}
	
	static void remotePlay() {
		getManagerInstance().remoteRequest(PARAM_REMOTE_PLAY);
	}
	
	static void remotePause() {
		getManagerInstance().remoteRequest(PARAM_REMOTE_PAUSE);
	}
	
	static void remoteStop() {
		getManagerInstance().remoteRequest(PARAM_REMOTE_STOP);
	}
	
	static void onAudioInterrupted(int playerIndex) {
		getManagerInstance().playerRequest(playerIndex, PARAM_PLAYER_INTERRUPTED);
	}

	static void onAudioResumed(int playerIndex) {
		getManagerInstance().playerRequest(playerIndex, PARAM_PLAYER_RESUMED);
	}

	static void onFocusGained() {
		getManagerInstance().focusGained();
	}

	static void onFocusLost() {
		getManagerInstance().focusLost();
	}
	
     
    /**
     * Registration is itself posted, so a request for this index finds the player only after the
     * add task has run; shouldPlay starts false, so creating a player does not start playback.
     */
    AudioPlayer(int playerIndex, String playerUrl, boolean forListenLive) {
		index = playerIndex;
		configureUrls(playerUrl);
		this.forListenLive = forListenLive;
		shouldPlay = false;
		shouldStop = false;
		shouldDestroy = false;
		playedByUser = false;
		stoppedByUser = false;
		lastPosition = 0;
		playbackTime = 0;
		startedUpdateProgress = false;
		getManagerInstance().add(this);
    }
	
	
	/**
	 * Derives the reconnect URL. For hosts the domain check matches, any starttime parameter is
	 * forced to 1, or added if absent: a query a=b&starttime=5 becomes a=b&starttime=1, and a URL
	 * with no query gets ?starttime=1. Empty pieces from the split are dropped first, so a query
	 * ending in & leaves no blank parameter.
	 */
	private void configureUrls(String playerUrl) {
		streamInitialUrl = playerUrl;
		streamReconnectUrl = playerUrl;
		streamUrl = playerUrl;
		
		if (streamUrl != null) {
			// Any parse failure, or a URL without a host so that getHost returns null, is
			// swallowed and leaves all three URLs equal to playerUrl.
			try {
				URI uri = new URI(streamUrl);
				if (uri.getHost().toLowerCase().contains(".streamon.fm")) {
					String query = uri.getQuery();
					if (query == null) query = "";
					
					List<String> params = new ArrayList<String>(Arrays.asList(query.split("&")));
					params.removeAll(Collections.singleton(""));
					
					boolean contains = false;
					for (int i = 0; i < params.size(); i++) {
						if (params.get(i).startsWith("starttime=")) {
							contains = true;
							params.set(i, "starttime=1");
						}
					}
					if (!contains) {
						params.add("starttime=1");
					}
					query = TextUtils.join("&", params);
					
					streamReconnectUrl = (new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), query, uri.getFragment())).toString();
				}
			} catch (Throwable e) {
				// unsupported uri
			}
		}
	}

	
    /**
     * Resets streamUrl and marks a user start, so the manager opens streamInitialUrl rather than
     * the reconnect URL. Although called from handler tasks, it posts a further processing task
     * instead of processing inline.
     */
    private void play() {
    	streamUrl = streamInitialUrl;
    	shouldStop = false;
		shouldPlay = true;
		playedByUser = true;
    	getManagerInstance().processRequests(this);
    }

	/**
	 * Pausing is a user stop; a later play resumes from lastPosition only while that is below
	 * playbackTime.
	 */
	private void pause() {
		stop();	
	}
	
	private void stop() {
		shouldPlay = false;
		shouldStop = true;
		stoppedByUser = true;
    	getManagerInstance().processRequests(this);
	}
	
	/**
	 * The flag is set before stop so the same processing pass first reports the player stopped and
	 * then removes it from the list.
	 */
	private void destroy() {
		shouldDestroy = true;
		stop();
	}
	
	private void onAudioInterrupted() {
	}

	private void onAudioResumed() {
	}
	
	
	/**
	 * Buffering counts as playing, so a remote toggle during a start pauses it.
	 */
	private boolean isPlaying() {
		switch (state) {
		case MediaConstants.MEDIA_STATE_BUFFERING:
		case MediaConstants.MEDIA_STATE_PLAYING:
			return true;
		
		default:
			return false;
		}
	}
	
	/**
	 * Guarded so each player runs at most one progress loop; once started it reposts itself until
	 * the player is destroyed or the service is gone.
	 */
	private void startUpdateProgress() {
		if (!startedUpdateProgress) {
			startedUpdateProgress = true;
			getManagerInstance().updateProgress(this);
		}
	}
	

	/**
	 * Owns the shared DemoPlayer and every cross-player field. busy is true while a start or
	 * reconnect is pending; nextPlayer is the player being started and currentPlayer the one
	 * confirmed by onPlaying or made current after a failure; pausedPlayer is a player without
	 * known duration displaced by another and resumed when that one stops; interruptedPlayer lost
	 * focus; disconnectedPlayer is inside a reconnect window ending at expireTime.
	 */
	private static final class AudioPlayerManager implements SurfaceHolder.Callback, DemoPlayer.CaptionListener, DemoPlayer.Id3MetadataListener, AudioCapabilitiesReceiver.Listener {
		private static AudioPlayerManager instance = null;
		
		private WeakReference<AudioPlayerService> serviceRef;
		private HashMap<Integer, AudioPlayer> playerList;
		private boolean busy;
		private AudioPlayer currentPlayer, nextPlayer, pausedPlayer, interruptedPlayer, disconnectedPlayer;
		private AudioPlayer listenLivePlayer;
		private long expireTime;
		/**
		 * Set by the last play, pause, toggle or stop request; when the listen-live player stops,
		 * it selects the pause-state message to the service instead of the stop-state one.
		 */
		private boolean keepRemoteControlsOnPause;
		
		/**
		 * Duration read when playback starts, -1 until then; exoPlayerCurrentPosition is the
		 * position saved at the last release.
		 */
		private long exoPlayerDuration, exoPlayerCurrentPosition;
		private DemoPlayer exoPlayer;
		private ExoPlayerListener exoPlayerListener;
		private EventLogger eventLogger;
		private AudioCapabilitiesReceiver audioCapabilitiesReceiver;
		
		private int contentType;
		private String contentId, provider;
		private Uri contentUri;
		private boolean playerNeedsPrepare;
		
		

		/**
		 * Created lazily on first use and shared by every player and task.
		 */
		static AudioPlayerManager getInstance() {
			if (instance == null) instance = new AudioPlayerManager();
			return instance;
		}
		
		
		/**
		 * Drops the task when the service has been collected; serviceRef must already exist, and
		 * only onCreate sets it.
		 */
		void postTask(int type, Object param) {
			AudioPlayerService service = serviceRef.get();
			if (service != null) {
				ManagerTask task = new ManagerTask();
				task.type = type;
				task.param = param;
				
				service.postToHandler(task);
			}
		}
		
		/**
		 * Dispatches a posted task by type; unknown types are ignored. An ON_DISCONNECT task,
		 * posted for DemoPlayer idle or capability changes, retries after 5000 ms, while the other
		 * disconnect paths retry after 500 ms.
		 */
		void performTaskOnHandler(int type, Object param) {
			switch (type) {
			case ManagerTask.TYPE_PROCESS_REQUEST:
				processRequestsOnHandler((AudioPlayer) param);
				return;
			case ManagerTask.TYPE_ADD:
				addOnHandler((AudioPlayer) param);
				return;
			case ManagerTask.TYPE_UPDATE_PROGRESS:
				updateProgressOnHandler((AudioPlayer) param);
				return;
			case ManagerTask.TYPE_PLAYER_REQUEST:
				playerRequestOnHandler((Integer[]) param);
				return;
			case ManagerTask.TYPE_REMOTE_REQUEST:
				remoteRequestOnHandler((Integer) param);
				return;
			case ManagerTask.TYPE_PLAYER_FOCUS_GAINED:
				focusGainedOnHandler();
				return;
			case ManagerTask.TYPE_PLAYER_FOCUS_LOST:
				focusLostOnHandler();
				return;

			case ManagerTask.TYPE_ON_PLAYING:
				onPlayingOnHandler((ExoPlayerListener) param);
				return;
			case ManagerTask.TYPE_ON_STOPPED:
				onStoppedOnHandler((ExoPlayerListener) param);
				return;
			case ManagerTask.TYPE_ON_DISCONNECT:
				onDisconnectOnHandler((ExoPlayerListener) param, 5000);
				return;
			case ManagerTask.TYPE_TRY_RECONNECT:
				tryReconnectOnHandler((ExoPlayerListener) param);
				return;
			case ManagerTask.TYPE_ON_BUFFERING:
				onBufferingOnHandler((ExoPlayerListener) param);
				return;
			case ManagerTask.TYPE_ON_BUFFERING_TIMEOUT:
				onBufferingTimeoutOnHandler((ExoPlayerListener) param);
				return;
			}
		}

		/**
		 * The receiver doubles as an initialised flag: a repeated onCreate only refreshes the
		 * service reference and keeps the players, while the first call, or one after onDestroy,
		 * starts with an empty player list.
		 */
		void onCreate(AudioPlayerService service) {
			serviceRef = new WeakReference<AudioPlayerService>(service);
			if (audioCapabilitiesReceiver == null) {
				playerList = new HashMap<Integer, AudioPlayer>(3);
				busy = false;
				currentPlayer = null;
				nextPlayer = null;
				pausedPlayer = null;
				interruptedPlayer = null;
				disconnectedPlayer = null;
				listenLivePlayer = null;
				expireTime = System.currentTimeMillis();
				keepRemoteControlsOnPause = false;
				exoPlayerDuration = -1;
				eventLogger = null;
				exoPlayer = null;
				exoPlayerListener = null;
				audioCapabilitiesReceiver = new AudioCapabilitiesReceiver(service, this);
				audioCapabilitiesReceiver.register();
			}
		}
		
		/**
		 * Marks every player for destruction; the list is emptied later by the posted processing
		 * passes, which need the service to still be reachable.
		 */
		void onDestroy() {
			if (audioCapabilitiesReceiver != null) {
				audioCapabilitiesReceiver.unregister();
				audioCapabilitiesReceiver = null;
			}
			keepRemoteControlsOnPause = false;
			for (Map.Entry<Integer, AudioPlayer> entry : playerList.entrySet()) {
				entry.getValue().destroy();
			}
		}
		
		/**
		 * setUrl always sets TYPE_OTHER, so the extractor builder is the one used; with the
		 * service collected this throws IllegalStateException.
		 */
		private DemoPlayer.RendererBuilder getRendererBuilder() {
			AudioPlayerService service = serviceRef.get();
			if (service != null) {
				String userAgent = Util.getUserAgent(service, "ExoPlayerDemo");
				switch (contentType) {
				case Util.TYPE_SS:
					return new SmoothStreamingRendererBuilder(service, userAgent, contentUri.toString(), new SmoothStreamingTestMediaDrmCallback());
				case Util.TYPE_DASH:
					return new DashRendererBuilder(service, userAgent, contentUri.toString(), new WidevineTestMediaDrmCallback(contentId, provider));
				case Util.TYPE_HLS:
					return new HlsRendererBuilder(service, userAgent, contentUri.toString());
				case Util.TYPE_OTHER:
					return new ExtractorRendererBuilder(service, userAgent, contentUri);
				}
			}
			throw new IllegalStateException("Error building renderer");
		}
		
		/**
		 * Also resets content type, id and provider for the next getRendererBuilder call; a null
		 * url clears the URI.
		 */
		private void setUrl(String url) {
			contentUri = (url != null) ? Uri.parse(url) : null;
			contentType = Util.TYPE_OTHER;
			contentId = "";
			provider = "";
		}

		/**
		 * Builds a DemoPlayer only when none exists, each time with a new ExoPlayerListener whose
		 * identity later tasks must match. The seek is applied before prepare, so playback opens
		 * at newPosition; exoPlayerDuration returns to -1 until onPlaying reads the real duration.
		 */
		private void prepareExoPlayer(long newPosition) {
			if (exoPlayer == null) {
				exoPlayer = new DemoPlayer(getRendererBuilder());
				exoPlayerListener = new ExoPlayerListener();
				exoPlayer.addListener(exoPlayerListener);
				exoPlayer.setCaptionListener(this);
				exoPlayer.setMetadataListener(this);
				exoPlayer.seekTo(newPosition);
				playerNeedsPrepare = true;
				eventLogger = new EventLogger();
				eventLogger.startSession();
				exoPlayer.addListener(eventLogger);
				exoPlayer.setInfoListener(eventLogger);
				exoPlayer.setInternalErrorListener(eventLogger);
				exoPlayer.setBackgrounded(false);
			}
			if (playerNeedsPrepare) {
				exoPlayerDuration = -1;
				exoPlayer.prepare();
				playerNeedsPrepare = false;
			}
			
			exoPlayer.setPlayWhenReady(true);
		}
		
		/**
		 * The position is saved first so saveOffset still has it after release; clearing
		 * exoPlayerListener makes every task still queued for this DemoPlayer return early.
		 */
		private void releaseExoPlayer() {
			if (exoPlayer != null) {
				exoPlayerCurrentPosition = exoPlayer.getCurrentPosition();
				exoPlayerListener = null;
				exoPlayer.release();
				exoPlayer = null;
				eventLogger.endSession();
				eventLogger = null;
			}
		}

		
		/**
		 * alerter is the player whose change prompted the pass; it only matters for the busy
		 * check.
		 */
		void processRequests(AudioPlayer alerter) {
			postTask(ManagerTask.TYPE_PROCESS_REQUEST, alerter);
		}
		
		void processRequestsOnHandler(AudioPlayer alerter) {
			final AudioPlayerService service = serviceRef.get();
			if (service == null) return;
			
			// While busy, a new request only marks its player as buffering and is left
			// pending; the disconnected player is let through so a reconnect can reach the stop
			// and play passes below.
			if (busy && (alerter == null || alerter != disconnectedPlayer)) {
				if (alerter != null && playerList.containsValue(alerter)) {
					onAudioStateChange(service, alerter, MediaConstants.MEDIA_STATE_BUFFERING);
				}
				return;
			}
			
			// Stop pass. A stopped player that is not current only needs its state reported; the
			// current one also has its offset saved and the shared DemoPlayer released.
			for (Iterator<Map.Entry<Integer, AudioPlayer>> iterator = playerList.entrySet().iterator(); iterator.hasNext();) {
				AudioPlayer player = iterator.next().getValue();
				if (player.shouldStop) {
					player.shouldStop = false;
					if (currentPlayer != player) {
						// A user stop of the parked player cancels its pending resume.
						if (player.stoppedByUser && player == pausedPlayer) {
							pausedPlayer = null;
						}
						player.stoppedByUser = false;
						onAudioStateChange(service, player, MediaConstants.MEDIA_STATE_STOPPED);
						
						if (player == listenLivePlayer) {
							service.sendServiceRequest(keepRemoteControlsOnPause ? MediaConstants.MESSAGE_SERVICE_UPDATE_PAUSE_STATE : MediaConstants.MESSAGE_SERVICE_UPDATE_STOP_STATE);
						}
					} else {
						// saveOffset reads the live position if the DemoPlayer still exists,
						// otherwise the one releaseExoPlayer saved.
						saveOffset(player);
						currentPlayer = null;
						releaseExoPlayer();
						setUrl(null);
						
						// Not stopped by the user (focus loss, for one): the player stays buffering
						// and is remembered as interrupted so a later disconnect or focus-gained
						// task restarts it.
						if (!player.stoppedByUser) {
							onAudioStateChange(service, player, MediaConstants.MEDIA_STATE_BUFFERING);
							interruptedPlayer = player;
						} else {
							player.stoppedByUser = false;
							onAudioStateChange(service, player, MediaConstants.MEDIA_STATE_STOPPED);
							// The stopped player was the only one in play or was itself parked:
							// its reconnect window closes and busy is cleared so new requests pass
							// the gate.
							if (pausedPlayer == null || pausedPlayer == player) {
								if (disconnectedPlayer == player) {
									disconnectedPlayer = null;
									busy = false;
								}
								pausedPlayer = null;
								
								if (player == listenLivePlayer) {
									service.sendServiceRequest(keepRemoteControlsOnPause ? MediaConstants.MESSAGE_SERVICE_UPDATE_PAUSE_STATE : MediaConstants.MESSAGE_SERVICE_UPDATE_STOP_STATE);
								}
							}
							else {
								// Another player was parked when this one took over; it is queued
								// to play again through its reconnect URL and the play pass below
								// starts it.
								if (pausedPlayer != null) {
									pausedPlayer.shouldPlay = true;
                                    pausedPlayer.streamUrl = pausedPlayer.streamReconnectUrl;
								}
                            }
						}
					}
				}
			}
			// Removal runs after the stop pass so a destroyed player has already been reported
			// stopped; the iterator's remove keeps the map consistent during the loop.
			for (Iterator<Map.Entry<Integer, AudioPlayer>> iterator = playerList.entrySet().iterator(); iterator.hasNext();) {
				AudioPlayer player = iterator.next().getValue();
				if (player.shouldDestroy) {
					iterator.remove();

					if (player == listenLivePlayer) {
						listenLivePlayer = null;
					}
				}
			}
			
			AudioPlayer player = null;
			// Picks the first player with shouldPlay in HashMap iteration order, which is not
			// insertion order; only one player starts per pass.
			for (Iterator<Map.Entry<Integer, AudioPlayer>> iterator = playerList.entrySet().iterator(); iterator.hasNext();) {
				player  = iterator.next().getValue();
				if (player.shouldPlay) {
					break;
				}
				else player = null;
			}
			if (player != null) {
				// Every player shows buffering until onPlaying or a failure settles the outcome.
				busy = true;
				for (Iterator<Map.Entry<Integer, AudioPlayer>> iterator = playerList.entrySet().iterator(); iterator.hasNext();) {
					AudioPlayer p = iterator.next().getValue();
					onAudioStateChange(service, p, MediaConstants.MEDIA_STATE_BUFFERING);
				}
				
				if (player != currentPlayer) {
					saveOffset(currentPlayer);

					// Switching away from the current player: if it had a positive duration, or
					// the target is the parked player coming back, nothing is parked; otherwise
					// the current player is parked and marked to stop, so a later pass reports it
					// stopped while it waits.
					if (player == pausedPlayer || exoPlayerDuration > 0) {
						pausedPlayer = null;
					}
					else {
						pausedPlayer = currentPlayer;
						if (pausedPlayer != null) {
							pausedPlayer.shouldStop = true;
						}
					}
				}
				
				releaseExoPlayer();
				nextPlayer = player;
				// A fresh user start opens the initial URL; resumes, reconnects and restarts after
				// interruption open the reconnect URL.
				if (nextPlayer != interruptedPlayer && nextPlayer.playedByUser) {
					setUrl(nextPlayer.streamInitialUrl);
				}
				else {
					setUrl(nextPlayer.streamReconnectUrl);
				}
				// A saved position at or past the duration restarts from 0. With playbackTime
				// 180000, lastPosition 60000 resumes at 60000 while 180000 starts over; a stream
				// keeps playbackTime 0, so it always opens at 0.
				if (nextPlayer.lastPosition >= nextPlayer.playbackTime) {
					nextPlayer.lastPosition = 0;
				}
				if (nextPlayer.lastPosition > 0) {
					prepareExoPlayer(nextPlayer.lastPosition);
				}
				else {
					prepareExoPlayer(0);
				}
			}
		}
				
		/**
		 * Events from a released DemoPlayer carry an old listener and are ignored. A start the
		 * user stopped meanwhile is still made current, so the closing pass can take the
		 * current-player stop branch and release the DemoPlayer.
		 */
		private void onPlayingOnHandler(ExoPlayerListener listener) {
			if (exoPlayerListener != listener) return;
			AudioPlayer next = nextPlayer;
			if (next == null) return;
			
			boolean refreshStopped = next.shouldStop && next.stoppedByUser;
			if (busy && (next.shouldPlay || refreshStopped)) {
				next.shouldPlay = false;
				next.playedByUser = false;
				nextPlayer = null;
				interruptedPlayer = null;
				disconnectedPlayer = null;

				currentPlayer = next;
				if (exoPlayer != null) {
					exoPlayerDuration = exoPlayer.getDuration();
				}
				// Only media with a positive duration gets playbackTime and the progress loop.
				if (exoPlayerDuration > 0) {
					currentPlayer.playbackTime = exoPlayerDuration;
					currentPlayer.startUpdateProgress();
				}
				
				busy = false;
				
				AudioPlayerService service = serviceRef.get();
				if (service != null) {
					for (Iterator<Map.Entry<Integer, AudioPlayer>> iterator = playerList.entrySet().iterator(); iterator.hasNext();) {
						AudioPlayer player = iterator.next().getValue();
						onAudioStateChange(service, player, (currentPlayer == player) ? MediaConstants.MEDIA_STATE_PLAYING : MediaConstants.MEDIA_STATE_STOPPED);
					}
					if (currentPlayer == listenLivePlayer && service.isUseRemoteControls()) {
						service.sendServiceRequest(MediaConstants.MESSAGE_SERVICE_UPDATE_PLAY_STATE);
					}
				}
				
				// busy has just been cleared, so requests left pending during the start are
				// applied now.
				processRequestsOnHandler(currentPlayer);
			}
		}
		
		/**
		 * Handles the ended state. With no positive duration, as for a stream, ending counts as a
		 * disconnect retried after 500 ms; finished media is released and stopped as if by the
		 * user, unless it is also the player being started.
		 */
		void onStoppedOnHandler(ExoPlayerListener listener) {
			if (exoPlayerListener != listener) return;
			
			if (exoPlayerDuration <= 0) {
				onDisconnectOnHandler(listener, 500);
			}
			else {
				releaseExoPlayer();
				if (currentPlayer != null && currentPlayer != nextPlayer) {
					currentPlayer.shouldPlay = false;
					currentPlayer.shouldStop = true;
					currentPlayer.stoppedByUser = true;
					
					processRequestsOnHandler(currentPlayer);
				}
				else {
					processRequestsOnHandler(null);
				}
			}
		}
		
		/**
		 * Releases the DemoPlayer, then either restarts an interrupted player at once or opens a
		 * reconnect window for the current one. expireTime is set and the network error reported
		 * only when disconnectedPlayer changes, so repeated failures of the same player neither
		 * extend its five-minute window nor report again.
		 */
		void onDisconnectOnHandler(ExoPlayerListener listener, long reconnectTimeout) {
			if (exoPlayerListener != listener) return;
			
			final AudioPlayerService service = serviceRef.get();
			if (service == null) return;
			
			releaseExoPlayer();
			AudioPlayer player = nextPlayer;
			// A starting player that fails becomes current and is retried; a retry of the
			// disconnected player keeps its window.
			if (busy && player != null && player.shouldPlay && (player.playedByUser || player != disconnectedPlayer)) {
				player.shouldPlay = false;
				player.playedByUser = false;
				nextPlayer = null;
				interruptedPlayer = null;
				disconnectedPlayer = null;
				currentPlayer = player;

				for (Iterator<Map.Entry<Integer, AudioPlayer>> iterator = playerList.entrySet().iterator(); iterator.hasNext();) {
					player = iterator.next().getValue();
					onAudioStateChange(service, player, MediaConstants.MEDIA_STATE_BUFFERING);
				}
			}

			// An interrupted player takes priority and is restarted immediately, with no reconnect
			// delay.
			player = interruptedPlayer;
			if (player != null) {
				player.shouldStop = false;
				player.shouldPlay = true;
				processRequestsOnHandler(player);
			}
			else {
				player = currentPlayer;
				if (player != null) {
					busy = true;
					if (disconnectedPlayer != player) {
						disconnectedPlayer = player;
						expireTime = System.currentTimeMillis() + 5*60*1000;
						service.onAudioError(player.index, MediaConstants.MEDIA_ERROR_NETWORK_CONNECTION_FAILED);
					}
					else {
						disconnectedPlayer = player;
					}
					onAudioStateChange(service, player, MediaConstants.MEDIA_STATE_BUFFERING);
					
					// The retry task carries exoPlayerListener, which releaseExoPlayer has just
					// set to null; if another start builds a new DemoPlayer before the delay ends,
					// the retry no longer matches and is dropped.
					final ManagerTask task = new ManagerTask();
					task.type = ManagerTask.TYPE_TRY_RECONNECT;
					task.param = exoPlayerListener;
					service.postToHandler(task, reconnectTimeout);
				}
				else {
					processRequestsOnHandler(null);
				}
			}
			
		}
		
		/**
		 * Gives up once the window has passed, or while the activity is paused without background
		 * resume: the player is stopped as by the user, busy is cleared and the pass reports it
		 * stopped. Otherwise it asks to play again; the busy gate lets the disconnected player
		 * through. A first disconnect at time T sets expireTime to T plus 300000, and retries run
		 * until one lands at or after that.
		 */
		void tryReconnectOnHandler(final ExoPlayerListener listener) {
			if (exoPlayerListener != listener || disconnectedPlayer == null) return;
			AudioPlayer player = disconnectedPlayer;
			
			final AudioPlayerService service = serviceRef.get();
			if (service == null) return;
			
			if (System.currentTimeMillis() >= expireTime || (service.isPausedActivity() && !service.isEnableResumeInBackground())) {
				player.stoppedByUser = true;
				player.shouldPlay = false;
				player.shouldStop = true;
				pausedPlayer = null;
				interruptedPlayer = null;
				disconnectedPlayer = null;
				busy = false;
			}
			else {
				player.shouldStop = false;
				player.shouldPlay = true;
			}
			processRequestsOnHandler(player);
		}
		
		/**
		 * While a start is pending, buffering arms a 5000 ms timeout instead of failing, and a
		 * start the user stopped is settled at once by onBufferingCancel. Any other buffering,
		 * such as a stall during playback, is treated as a disconnect retried after 500 ms.
		 */
		void onBufferingOnHandler(ExoPlayerListener listener) {
			if (exoPlayerListener != listener) return;
			
			final AudioPlayerService service = serviceRef.get();
			if (service == null) return;
			
			AudioPlayer player = nextPlayer;
			if (busy && player != null) {
				if (player.shouldPlay) {
					final ManagerTask task = new ManagerTask();
					task.type = ManagerTask.TYPE_ON_BUFFERING_TIMEOUT;
					task.param = exoPlayerListener;
					service.postToHandler(task, 5000);
					return;
				}
				else if (player.shouldStop) {
					if (player.stoppedByUser) {
						onBufferingCancel();
						return;
					}
				}
			}
			onDisconnectOnHandler(listener, 500);
		}

		/**
		 * If the start is still pending after 5000 ms it is handled as a disconnect; if onPlaying
		 * has meanwhile cleared nextPlayer, nothing happens.
		 */
		void onBufferingTimeoutOnHandler(ExoPlayerListener listener) {
			if (exoPlayerListener != listener) return;
			AudioPlayer player = nextPlayer;
			if (busy && player != null) {
				if (player.shouldPlay) {
					onDisconnectOnHandler(listener, 500);
				}
				else if (player.shouldStop) {
					if (player.stoppedByUser) {
						onBufferingCancel();
					}
				}
			}
		}
		
		/**
		 * Callers check that nextPlayer is non-null first. The cancelled start is made current
		 * without being reported playing, and the closing pass then takes its current-player stop
		 * branch, releasing the DemoPlayer and reporting it stopped.
		 */
		void onBufferingCancel() {
			AudioPlayer player = nextPlayer;
			
			player.shouldPlay = false;
			player.playedByUser = false;
			nextPlayer = null;
			interruptedPlayer = null;
			disconnectedPlayer = null;
			currentPlayer = player;
			if (exoPlayer != null) {
				exoPlayerDuration = exoPlayer.getDuration();
			}
			if (exoPlayerDuration > 0) {
				currentPlayer.playbackTime = exoPlayerDuration;
				currentPlayer.startUpdateProgress();
			}
			busy = false;
			
			final AudioPlayerService service = serviceRef.get();
			if (service == null) return;

			for (Iterator<Map.Entry<Integer, AudioPlayer>> iterator = playerList.entrySet().iterator(); iterator.hasNext();) {
				AudioPlayer p = iterator.next().getValue();
				if (player != p) {
					onAudioStateChange(service, p, MediaConstants.MEDIA_STATE_STOPPED);
				}
			}
			
			processRequestsOnHandler(player);
		}
		
		/**
		 * Turns DemoPlayer states into posted tasks tagged with the listener; ready and buffering
		 * count only while playWhenReady is set, ended goes to onStoppedOnHandler and idle to the
		 * disconnect path.
		 */
		void onStateChanged(boolean playWhenReady, int playbackState, ExoPlayerListener listener) {
			switch (playbackState) {
			case ExoPlayer.STATE_READY:
				if (playWhenReady) {
					postTask(ManagerTask.TYPE_ON_PLAYING, listener);
				}
			break;

			case ExoPlayer.STATE_BUFFERING:
				if (playWhenReady) {
					postTask(ManagerTask.TYPE_ON_BUFFERING, listener);
				}
			break;

			case ExoPlayer.STATE_ENDED:
				postTask(ManagerTask.TYPE_ON_STOPPED, listener);
			break;
			
			case ExoPlayer.STATE_IDLE:
				postTask(ManagerTask.TYPE_ON_DISCONNECT, listener);
			break;
			}
		}
		
		@Override
		public void surfaceCreated(SurfaceHolder surfaceHolder) {
		}

		@Override
		public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		}
		
		/**
		 * A change in audio capabilities is handled as a disconnect, so the DemoPlayer is released
		 * and the disconnect path rebuilds playback after 5000 ms.
		 */
		@Override
		public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
			if (exoPlayerListener != null) {
				postTask(ManagerTask.TYPE_ON_DISCONNECT, exoPlayerListener);
			}
		}

		@Override
		public void onCues(List<Cue> cues) {
		}
		
		@Override
		public void onId3Metadata(List<Id3Frame> id3Frames) {
		}
		

		/**
		 * Stores the state on the player, where isPlaying reads it, and forwards it to the service
		 * in one step.
		 */
		private static void onAudioStateChange(AudioPlayerService service, AudioPlayer player, int state) {
			service.onAudioStateChange(player.index, player.state = state);
		}
		
	
		void add(AudioPlayer player) {
			postTask(ManagerTask.TYPE_ADD, player);
		}
		
		/**
		 * A player added with an index already in use replaces the earlier one in the map; the
		 * most recently added listen-live player receives remote requests.
		 */
		void addOnHandler(AudioPlayer player) {
			playerList.put(player.index, player);
			if (player.forListenLive) {
				listenLivePlayer = player;
			}
		}
		
		/**
		 * Keeps the furthest position: lastPosition 30000 with an offset of 45000 becomes 45000.
		 * An offset of 0 or less marks the player as at its end by copying playbackTime, which
		 * makes the next start open at 0. A smaller positive offset leaves lastPosition unchanged.
		 */
		void saveOffset(AudioPlayer player) {
			if (player != null) {
				final long offset;
				if (exoPlayer != null) {
					offset = exoPlayer.getCurrentPosition();
				}
				else {
					offset = exoPlayerCurrentPosition;
				}
				if (player.lastPosition < offset) {
					player.lastPosition = offset;
				}
				else if (offset <= 0) {
					player.lastPosition = player.playbackTime;
				}
			}
		}
		
		void updateProgress(AudioPlayer player) {
			AudioPlayerService service = serviceRef.get();
			if (service != null) {
				ManagerTask task = new ManagerTask();
				task.type = ManagerTask.TYPE_UPDATE_PROGRESS;
				task.param = player;
				
				service.postToHandler(task, 333);
			}
		}
		
		/**
		 * Reports the larger of the saved and live position as a percentage: position 45000 of
		 * 180000 gives 25. Nothing is sent while duration is 0 or the activity is paused, but the
		 * loop still reposts every 333 ms.
		 */
		void updateProgressOnHandler(AudioPlayer player) {
			AudioPlayerService service = serviceRef.get();
			if (player == null || player.shouldDestroy || service == null) return;
			
			final long position, duration;
			position = Math.max(player.lastPosition, 
					(player == currentPlayer && exoPlayer != null) ? exoPlayer.getCurrentPosition() : 0);
			duration = player.playbackTime;
			
			if (duration > 0 && !service.isPausedActivity()) {
				service.onAudioProgress(player.index, (int) (100 * position / duration), duration);
			}
			updateProgress(player);
		}
		

		/**
		 * Packs index and request code as a pair, read back as params[0] and params[1].
		 */
		void playerRequest(int playerIndex, int param) {
			postTask(ManagerTask.TYPE_PLAYER_REQUEST, new Integer[] { Integer.valueOf(playerIndex), Integer.valueOf(param) });
		}
		
		/**
		 * Requests for an index not in the list are ignored. Only a play request clears
		 * keepRemoteControlsOnPause; per-player pause and stop leave it as the last remote request
		 * set it.
		 */
		void playerRequestOnHandler(Integer[] params) {
			AudioPlayer player = playerList.get(params[0]);
			if (player != null) {
				switch (params[1]) {
				case PARAM_PLAYER_PLAY:
					keepRemoteControlsOnPause = false;
					player.play();
					break;
				case PARAM_PLAYER_PAUSE:
					player.pause();
					break;
				case PARAM_PLAYER_STOP:
					player.stop();
					break;
				case PARAM_PLAYER_DESTROY:
					player.destroy();
					break;
				case PARAM_PLAYER_INTERRUPTED:
					player.onAudioInterrupted();
					break;
				case PARAM_PLAYER_RESUMED:
					player.onAudioResumed();
					break;
				}
			}
		}
		
		void remoteRequest(int param) {
			postTask(ManagerTask.TYPE_REMOTE_REQUEST, Integer.valueOf(param));
		}

		/**
		 * Acts only when a listen-live player exists. Pause and toggle-to-pause set
		 * keepRemoteControlsOnPause so stopping that player sends the pause-state message, while a
		 * remote stop leads to the stop-state message.
		 */
		void remoteRequestOnHandler(Integer param) {
			if (listenLivePlayer != null) {
				switch (param) {
				case PARAM_REMOTE_TOGGLE:
					if (listenLivePlayer.isPlaying()) {
						keepRemoteControlsOnPause = true;
						listenLivePlayer.pause();
					}
					else {
						keepRemoteControlsOnPause = false;
						listenLivePlayer.play();
					}
					break;
				case PARAM_REMOTE_PLAY:
					keepRemoteControlsOnPause = false;
					listenLivePlayer.play();
					break;
				case PARAM_REMOTE_PAUSE:
					keepRemoteControlsOnPause = true;
					listenLivePlayer.pause();
					break;
				case PARAM_REMOTE_STOP:
					keepRemoteControlsOnPause = false;
					listenLivePlayer.stop();
					break;
				}
			}
		}

		
		void focusGained() {
			postTask(ManagerTask.TYPE_PLAYER_FOCUS_GAINED, null);
		}

		/**
		 * Passes the current listener so the identity check in onDisconnectOnHandler always
		 * passes; with an interrupted player recorded, this restarts it at once.
		 */
		void focusGainedOnHandler() {
			onDisconnectOnHandler(exoPlayerListener, 500);
		}
		
		void focusLost() {
			postTask(ManagerTask.TYPE_PLAYER_FOCUS_LOST, null);
		}
		
		/**
		 * Releases the DemoPlayer at once and marks the current player stopped but not by the
		 * user, so the pass reports it buffering and records it as interruptedPlayer. A player
		 * that is both current and being started is left alone.
		 */
		void focusLostOnHandler() {
			releaseExoPlayer();
			if (currentPlayer != null && currentPlayer != nextPlayer) {
				currentPlayer.shouldPlay = false;
				currentPlayer.shouldStop = true;
				currentPlayer.stoppedByUser = false;
				
				processRequestsOnHandler(currentPlayer);
			}
		}
		
	}
	
	/**
	 * Handler message carrying one manager operation; run always dispatches to the singleton, and
	 * type and param are set before posting.
	 */
	private static final class ManagerTask implements Runnable {
		static final int TYPE_PROCESS_REQUEST = 1;		// process requests
		static final int TYPE_ADD = 2;					// add new player instance
		static final int TYPE_UPDATE_PROGRESS = 3;		// update progress
		static final int TYPE_PLAYER_REQUEST = 4;		// new player request
		static final int TYPE_REMOTE_REQUEST = 5;		// new remote request
		static final int TYPE_PLAYER_FOCUS_GAINED = 6;	// player focus gained
		static final int TYPE_PLAYER_FOCUS_LOST = 7;	// player focus lost
		
		static final int TYPE_ON_PLAYING = 8;			// exoPlayer notifying that we are playing
		static final int TYPE_ON_STOPPED = 9;			// exoPlayer notifying that we are stopped
		static final int TYPE_ON_DISCONNECT = 10;		// exoPlayer notifying that we are disconnected from server
		static final int TYPE_TRY_RECONNECT = 11;		// try to reconnect to stream after exoPlayer has disconnected
		static final int TYPE_ON_BUFFERING = 12;		// exoPlayer notifying that we are buffering
		static final int TYPE_ON_BUFFERING_TIMEOUT = 13;// exoPlayer buffering timeout
		
		int type;
		Object param;
		
		@Override
		public void run() {
			AudioPlayerManager.getInstance().performTaskOnHandler(type, param);
		}
		
	}
	
	
	/**
	 * Holds no state; a fresh instance per DemoPlayer lets the manager tell current events from
	 * stale ones by identity alone.
	 */
	private static final class ExoPlayerListener implements DemoPlayer.Listener {
		@Override
		public void onStateChanged(boolean playWhenReady, int playbackState) {
			getManagerInstance().onStateChanged(playWhenReady, playbackState, this);
		}

		@Override
		public void onError(Exception e) {
		}
		
		@Override
		public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
		}

	}
}
