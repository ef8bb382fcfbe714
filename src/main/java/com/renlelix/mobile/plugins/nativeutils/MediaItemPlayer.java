/*
 * Forwards playback commands for one stream to the player service and turns the service's replies
 * back into callbacks. Each control method sends a MESSAGE_SERVICE_* code with this item's index
 * through Media.sendPlayerServiceRequest. handleServiceMessage receives replies and reports
 * stopped, progress, state and error events to the same Media. createMessageForService builds the
 * stream-creation message that carries the URL and the live flag.
 */
package com.renlelix.mobile.plugins.nativeutils;

import android.os.Bundle;
import android.os.Message;

import java.lang.ref.WeakReference;

final class MediaItemPlayer extends MediaItem {
	
	/**
	 * The reference is weak so the item does not keep Media alive; every call checks for null and
	 * does nothing once Media has been collected.
	 */
	private WeakReference<Media> mediaRef;
	
	private int state;
	
	MediaItemPlayer(Media media, String mediaId, String url, boolean stream) {
		
		mediaRef = new WeakReference<Media>(media);
		
		state = MediaConstants.MEDIA_STATE_NONE;
		
		setMediaId(mediaId);
		setUrl(url);
		setForListenLive(stream);
	}
	
	@Override
	public void play() {
		Media media = mediaRef.get();
		if(media != null) {
			media.sendPlayerServiceRequest(MediaConstants.MESSAGE_SERVICE_PLAY_STREAM, getIndex());
		}
	}
	
	@Override
	public void pause() {
		Media media = mediaRef.get();
		if(media != null) {
			media.sendPlayerServiceRequest(MediaConstants.MESSAGE_SERVICE_PAUSE_STREAM, getIndex());
		}
	}
	
	@Override
	public void stop() {
		Media media = mediaRef.get();
		if(media != null) {
			media.sendPlayerServiceRequest(MediaConstants.MESSAGE_SERVICE_STOP_STREAM, getIndex());
		}
	}
	
	@Override
	public void destroy() {
		Media media = mediaRef.get();
		if(media != null) {
			media.sendPlayerServiceRequest(MediaConstants.MESSAGE_SERVICE_DESTROY_STREAM, getIndex());
		}
	}
	
	@Override
	public void onAppPause() {
	}
	
	@Override
	public void onAppResume() {
	}
	
	@Override
	public void onAudioInterruptedForPlayer() {
		Media media = mediaRef.get();
		if(media != null) {
			media.sendPlayerServiceRequest(MediaConstants.MESSAGE_SERVICE_INTERRUPT_STREAM, getIndex());
		}
	}
	
	@Override
	public void onAudioResumedForPlayer() {
		Media media = mediaRef.get();
		if(media != null) {
			media.sendPlayerServiceRequest(MediaConstants.MESSAGE_SERVICE_RESUME_STREAM, getIndex());
		}
	}
	
	/**
	 * Returns true when the message's what is one of the four audio codes handled here, even if
	 * Media is gone, so a caller can stop dispatching; any other code returns false.
	 */
	boolean handleServiceMessage(Message msg_from_service) {
		
		boolean exit = false;
		switch (msg_from_service.what) {
		
		case MediaConstants.MESSAGE_CLIENT_AUDIO_STOPPED_FOR_PLAYER: {
			// the service reports that the audio of this player has been stopped
			Media media = mediaRef.get();
			if(media != null) {
				media.onAudioStoppedForPlayer(this);
			}
			exit = true;
			break;
		}
			
		case MediaConstants.MESSAGE_CLIENT_AUDIO_PROGRESS: {
			Media media = mediaRef.get();
			if(media != null) {
				Bundle bundle = msg_from_service.getData();
				int streamPercent = bundle.getInt(MediaConstants.KEY_STREAM_PERCENT, 0);
				long streamTotalTimeMilis = bundle.getLong(MediaConstants.KEY_STREAM_TOTAL_TIME_MS, 0);
				// The second argument is always passed as 0; only the percent and the total time
				// come from the service.
				media.onAudioProgress(streamPercent, 0, streamTotalTimeMilis, this);
			}
			exit = true;
			break;
		}
			
		case MediaConstants.MESSAGE_CLIENT_AUDIO_STATE_CHANGE: {
			// The state is stored before the callback, so the item already holds the new value
			// when Media is notified.
			this.state = msg_from_service.arg2;
			Media media = mediaRef.get();
			if(media != null) {
				media.onAudioStateChange(this.state, this);
			}
			exit = true;
			break;
		}
			
		case MediaConstants.MESSAGE_CLIENT_AUDIO_ERROR: {
			Media media = mediaRef.get();
			if(media != null) {
				media.onAudioError(msg_from_service.arg2, this);
			}
			exit = true;
			break;
		}
		
		default:
			break;
		}
		
		return exit;
	}
	
	/**
	 * Returns null unless the action is MESSAGE_SERVICE_CREATE_STREAM and a URL is set; for
	 * example, index 3 with a URL gives what=2013, arg1=3, arg2=0.
	 */
	Message createMessageForService(int action) {
		
		Message msgToServer = null;
		
		switch(action) {
		
		case MediaConstants.MESSAGE_SERVICE_CREATE_STREAM:
			if(getUrl() != null) {
				Bundle bundle = new Bundle();
				bundle.putString(MediaConstants.KEY_STREAM_URL, getUrl());
				bundle.putBoolean(MediaConstants.KEY_STREAM_FOR_LISTEN_LIVE, isForListenLive());
				msgToServer = Message.obtain(null, action, getIndex(), 0);
				msgToServer.setData(bundle);
			}
			break;
			
		default:
			break;
		}
		
		return msgToServer;
	}
}
