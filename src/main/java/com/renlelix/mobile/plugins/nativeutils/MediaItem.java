/*
 * Base for playable media items: it holds an id, a URL and a live-listening flag, and declares the
 * playback and lifecycle calls that each subclass must answer.
 */
package com.renlelix.mobile.plugins.nativeutils;

import java.util.concurrent.atomic.AtomicInteger;

abstract class MediaItem {
	
	/**
	 * The counter is shared by every item; incrementAndGet makes indexes start at 1 and stay
	 * distinct even when items are built on several threads.
	 */
	private static final AtomicInteger internalCount = new AtomicInteger(0);
	
	private final int index;
	
	private String mediaId;
	
	private String url;
	
	private boolean forListenLive;
	
	MediaItem() {
		index = internalCount.incrementAndGet();
	}
	
	int getIndex() {
		return index;
	}
	
	void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}
	
	String getMediaId() {
		return mediaId;
	}
	
	void setUrl(String url) {
		this.url = url;
	}
	
	String getUrl() {
		return url;
	}
	
	void setForListenLive(boolean forListenLive) {
		this.forListenLive = forListenLive;
	}
	
	boolean isForListenLive() {
		return forListenLive;
	}
	
	public abstract void play();
	
	public abstract void pause();
	
	public abstract void stop();
	
	public abstract void destroy();
	
	public abstract void onAppPause();
	
	public abstract void onAppResume();
	
	public abstract void onAudioInterruptedForPlayer();
	
	public abstract void onAudioResumedForPlayer();
}
