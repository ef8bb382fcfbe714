/*
 * Binds the app to AudioPlayerService and carries requests and replies over Messengers.
 * sendServiceRequest queues each (what, index) pair, and the queue is drained whenever the service
 * messenger is set. onServiceConnected first sends the register message, carrying the activity
 * names and this connection's reply messenger, then drains whatever was queued before binding.
 * Media builds each outgoing message from a queued pair and receives every reply on the main
 * thread. connect must run first; after disconnect, new requests wait in the queue.
 */
package com.renlelix.mobile.plugins.nativeutils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.LinkedList;

/**
 * The app's side of AudioPlayerService: requests wait here, in order, until the service is bound,
 * and the service's messages go to Media.
 */
final class AudioPlayerServiceConnection implements ServiceConnection, Handler.Callback {
	
	private final Media media;
	private final Messenger clientMessenger = new Messenger(new Handler(Looper.getMainLooper(), this));
	/**
	 * Each entry is {what, index}, kept in arrival order.
	 */
	private final LinkedList<int[]> pendingRequests = new LinkedList<int[]>();
	private Messenger serviceMessenger;
	private String activityClassName, activityPackageName;
	
	AudioPlayerServiceConnection(Media media) {
		this.media = media;
	}
	
	void connect(Activity activity) {
		activityClassName = activity.getClass().getName();
		activityPackageName = activity.getPackageName();
		activity.bindService(new Intent(activity, AudioPlayerService.class), this, Context.BIND_AUTO_CREATE);
	}
	
	synchronized void disconnect(Activity activity) {
		activity.unbindService(this);
		// Cleared so later requests stay queued instead of being sent to an unbound service.
		serviceMessenger = null;
	}
	
	@Override
	public synchronized void onServiceConnected(ComponentName name, IBinder binder) {
		serviceMessenger = new Messenger(binder);
		Message register = Message.obtain(null, MediaConstants.MESSAGE_REGISTER_CLIENT_REQUEST);
		register.replyTo = clientMessenger;
		Bundle bundle = new Bundle();
		bundle.putString(MediaConstants.KEY_MAIN_ACTIVITY_CLASS_NAME, activityClassName);
		bundle.putString(MediaConstants.KEY_MAIN_ACTIVITY_PACKAGE_NAME, activityPackageName);
		register.setData(bundle);
		// Register goes out before the queued requests, so the service knows its client and
		// activity before it handles any of them.
		send(register);
		sendAllPendingServiceRequests();
	}
	
	@Override
	public synchronized void onServiceDisconnected(ComponentName name) {
		serviceMessenger = null;
	}
	
	synchronized void sendServiceRequest(int what, int index) {
		pendingRequests.add(new int[] { what, index });
		sendAllPendingServiceRequests();
	}
	
	synchronized void sendAllPendingServiceRequests() {
		while (serviceMessenger != null && !pendingRequests.isEmpty()) {
			int[] request = pendingRequests.poll();
			Message message = media.createMessageForPlayerService(request[0], request[1]);
			// Media may return null for a request, which is then dropped from the queue unsent.
			if (message != null) {
				send(message);
			}
		}
	}
	
	private void send(Message message) {
		try {
			serviceMessenger.send(message);
		} catch (RemoteException e) {
			Log.e(Media.LOG_TAG, "The audio player service is gone", e);
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// Messages Media does not claim are passed on by their what code alone.
		if (!media.handlePlayerServiceMessage(msg)) {
			media.handleNativeUtilsServiceMessage(msg.what);
		}
		return true;
	}
}
