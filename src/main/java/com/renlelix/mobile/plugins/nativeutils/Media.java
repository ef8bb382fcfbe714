package com.renlelix.mobile.plugins.nativeutils;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class Media {

    public static String LOG_TAG = "Media";

    private static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 2000;

    private int lastKeyCode = 0;
    /**
     * Starting with key code 0, which none of the handled keys use, lets the first media key
     * through without waiting for the window.
     */
    private long lastKeyCodeTime = System.currentTimeMillis();

    private CordovaWebView webView;
    private CordovaInterface cordova;
    private NativeUtils nativeUtils;
    private CallbackContext mainCallbackContext;        // used for general callback
    private CallbackContext permissionRecordCallbackContext;   // used for microphone permission callback
    private AudioPlayerServiceConnection playerServiceConnection;

    // media items (players and recorders) stored by their index
    private HashMap<Integer, MediaItem> mediaItems;

    private Handler handler;

    private boolean enableRemoteControls;           // can be disabled by the static flag using the API
    private boolean useRemoteControlsForPlayer;     // is set to false if an audio recorder is active
    private boolean resumeInBackground;             // can be disabled by the static flag using the API

    private int currentStatusCode;

    // player used for listen live
    private MediaItem listenLivePlayer;

    private String currentTrackArtist, currentTrackTitle;
    private String trackArtist, trackTitle, trackArtwork;


    /**
     * This must run before pluginInitialize, which needs the activity from cordova to connect the
     * service.
     */
    public void initialize(CordovaInterface cordovaInstance, CordovaWebView parentWebView, NativeUtils nativeUtils) {
        this.cordova = cordovaInstance;
        this.webView = parentWebView;
        this.nativeUtils = nativeUtils;
    }


    void pluginInitialize() {

        this.mediaItems = new HashMap<Integer, MediaItem>();

        this.enableRemoteControls = true;
        this.useRemoteControlsForPlayer = true;
        this.resumeInBackground = true;

        // start in STOPPED state
        this.currentStatusCode = MediaConstants.MEDIA_STATE_STOPPED;

        this.mainCallbackContext = null;
        this.permissionRecordCallbackContext = null;

        this.handler = null;

        this.currentTrackTitle = "";
        this.trackTitle = "";
        this.currentTrackArtist = "";
        this.trackArtist = "";
        this.trackArtwork = null;

        // create the service connection
        this.playerServiceConnection = new AudioPlayerServiceConnection(this);
        // connect to the media player service
        this.playerServiceConnection.connect(this.cordova.getActivity());
    }

    private void initializeHandler() {
        // init the handler after receiving the first cordova exec, because it needs a working loop now
        if (this.handler == null) {
            // The no-argument Handler binds to the Looper of the calling thread. All MediaTasks
            // therefore run on the thread of the first exec call, and this throws if that thread
            // has no Looper.
            this.handler = new Handler();
        }
    }

    /**
     * Load audio specified in given mediaItem id.
     *
     * @param args
     * @param callbackContext
     * @throws JSONException
     */
    void initMediaWithUrl(JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.initializeHandler();

        // Each init call replaces the main callback, so progress, state and error results from
        // every item go to the most recent caller.
        this.mainCallbackContext = callbackContext;

        String mediaId = args.getString(0);
        String url = args.getString(1);
        boolean isStream = args.getBoolean(2);

        MediaItem player = new MediaItemPlayer(this, mediaId, url, isStream);
        // The player must be in the map before MESSAGE_SERVICE_CREATE_STREAM is sent, because
        // building that message looks the player up by index.
        this.mediaItems.put(player.getIndex(), player);
        // A later stream player replaces the previous listen live player. Only the latest one
        // updates the stored status code.
        if(isStream) {
            // mark this player as listen live mediaItem
            this.listenLivePlayer = player;
        }

        // send all pending requests for already initialized services
        this.playerServiceConnection.sendAllPendingServiceRequests();

        // create the player in the service
        this.sendPlayerServiceRequest(MediaConstants.MESSAGE_SERVICE_CREATE_STREAM, player.getIndex());

        this.sendToMainCallback("{\"id\":\"" + mediaId + "\",\"functionId\":\"success\"}");
    }

    /**
     * Create audio recorder specified in given mediaItem id.
     *
     * @param args
     * @param callbackContext
     * @throws JSONException
     */
    void initMediaForRecording(JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.initializeHandler();

        this.mainCallbackContext = callbackContext;

        String mediaId = args.getString(0);

        MXAudioRecorder recorder = new MXAudioRecorder(this, this.cordova.getActivity(), 1);
        recorder.setMediaId(mediaId);
        recorder.setUrl("");
        // put the recorder with a unique id
        this.mediaItems.put(recorder.getIndex(), recorder);

        this.sendToMainCallback("{\"id\":\"" + mediaId + "\",\"functionId\":\"success\"}");

        // the recorder is active now, so ensure we do not use remote controls from now on
        this.setUseRemoteControlsForPlayer(false);
    }

    /**
     * Checks for the microphone permission and requests it if it is not granted yet.
     * The callback first receives -1, then 1 if granted or 0 if denied.
     *
     * @param args
     * @param callbackContext
     * @throws JSONException
     */
    void hasMicrophonePermission(JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.initializeHandler();

        // A second call before the permission result arrives replaces the stored callback. Only
        // the latest caller gets the final value.
        this.permissionRecordCallbackContext = callbackContext;

        // send a pending result and keep the callback until the permission state is known
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, -1);
        // The callback is kept open after -1 so that 1 or 0 can follow. The final result is sent
        // without keep-callback, which closes it.
        pluginResult.setKeepCallback(true);
        this.permissionRecordCallbackContext.sendPluginResult(pluginResult);

        if(PermissionHelper.hasPermission(this.nativeUtils, Manifest.permission.RECORD_AUDIO)) {

            // we have permission, directly send granted to caller
            this.permissionRecordCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 1));
            // make permission callback null, so permission state is not sent again
            this.permissionRecordCallbackContext = null;
        } else {
            // Request permission from user
            PermissionHelper.requestPermission(this.nativeUtils, PERMISSIONS_REQUEST_RECORD_AUDIO, Manifest.permission.RECORD_AUDIO);
        }

    }


    /**
     * Posts the current media status to the webview
     *
     * @param args unused
     * @param callbackContext the callback context of the js caller
     * @throws JSONException if an error occurs while parsing the arguments
     */
    void broadcastMediaCurrentStatus(JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.initializeHandler();

        this.postStatusCodeMessage();

        this.sendCallbackSuccess(callbackContext);
    }


    /**
     * sets static flag resumeInBackground
     *
     * @param args
     * @param callbackContext
     * @throws JSONException
     */
    void setEnableMediaResumeInBackground(JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.initializeHandler();

        String enableResumeInBackground = args.getString(0);    // can be null, or 0 or 1
        // Any value other than "0" enables resuming. For example, "1", "true" and even "false" all
        // give true.
        this.resumeInBackground = (enableResumeInBackground == null) ? true : !enableResumeInBackground.equals("0");

        this.sendPlayerServiceRequest(this.resumeInBackground ? MediaConstants.MESSAGE_SERVICE_ENABLE_RESUME_IN_BACKGROUND : MediaConstants.MESSAGE_SERVICE_DISABLE_RESUME_IN_BACKGROUND, 0);

        this.sendCallbackSuccess(callbackContext);
    }


    /**
     * Returns the url of the recorder with the given media id, or an empty string.
     *
     * @param args              The media id of the recorder
     * @param callbackContext   The callback context used when calling back into JavaScript.
     */
    void getMediaUrl(JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.initializeHandler();

        String mediaId = args.getString(0);

        MediaItem item = this.getMediaItemForId(mediaId);
        String url = "";

        // The result is an empty string for an unknown id and for players. Only recorders report
        // their url.
        if(item instanceof MXAudioRecorder) {
            url = item.getUrl();
        }

        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, url));
    }


    /**
     * update meta data now playing
     *
     * @param args
     * @param callbackContext
     * @throws JSONException
     */
    void updateMediaNowPlaying(JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.initializeHandler();

        // cache new values
        String mediaId = args.getString(0);
        this.trackTitle = args.getString(2);
        this.trackArtist = args.getString(3);
        this.trackArtwork = args.getString(4);

        MediaItem player = this.getMediaItemForId(mediaId);
        // The metadata is cached even when the id is unknown. It is then sent with the next
        // MESSAGE_UPDATE_TRACK_INFO_REQUEST from any player.
        if (player != null) {
            // update player
            this.sendPlayerServiceRequest(MediaConstants.MESSAGE_UPDATE_TRACK_INFO_REQUEST, player.getIndex());
        }

        this.sendCallbackSuccess(callbackContext);
    }


    /**
     * register/unregister mediaItem remote controls for lock screen or notification tray
     *
     * @param args
     * @param callbackContext
     * @throws JSONException
     */
    void enableMediaRemoteControls(JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.initializeHandler();

        // A missing or non-boolean argument falls back to false, which turns remote controls off.
        this.enableRemoteControls = args.optBoolean(0, false);
        this.updateRemoteControls();

        this.sendCallbackSuccess(callbackContext);
    }


    /**
     * Start or resume playing mediaItem that was already loaded.
     *
     * @param args
     * @param callbackContext
     * @throws JSONException
     */
    void playMedia(JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.initializeHandler();

        // get parameters
        String mediaId = args.getString(0);

        // get mediaItem depending on the id
        MediaItem audioMediaObj = this.getMediaItemForId(mediaId);

        // An unknown id still returns success. No state change is reported in that case.
        if (audioMediaObj != null) {

            // play the audio mediaItem
            audioMediaObj.play();

            // inform media,audio handlers that audio is starting
            this.onAudioSourceChangeWithState(MediaConstants.MEDIA_STATE_PLAYING, audioMediaObj);
        }

        this.sendCallbackSuccess(callbackContext);
    }


    /**
     * Start recording mediaItem that was already loaded.
     *
     * @param args
     * @param callbackContext
     * @throws JSONException
     */
    void recordMedia(JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.initializeHandler();

        // get parameters
        String mediaId = args.getString(0);

        // get mediaItem depending on the id
        MediaItem audioMediaObj = this.getMediaItemForId(mediaId);

        // A player with this id is ignored, and success is still returned.
        if ((audioMediaObj != null) && (audioMediaObj instanceof MXAudioRecorder)) {
            MXAudioRecorder recorder = (MXAudioRecorder) audioMediaObj;

            // start recording
            recorder.record();
        }

        this.sendCallbackSuccess(callbackContext);
    }


    /**
     * Pause playing mediaItem with ID
     *
     * @param args
     * @param callbackContext
     * @throws JSONException
     */
    void pauseMedia(JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.initializeHandler();

        // get parameters
        String mediaId = args.getString(0);

        // get mediaItem depending on the id
        MediaItem audioMediaObj = this.getMediaItemForId(mediaId);

        if (audioMediaObj != null) {

            // pause audio
            audioMediaObj.pause();

            // inform audio handlers that audio paused
            this.onAudioSourceChangeWithState(MediaConstants.MEDIA_STATE_PAUSED, audioMediaObj);
        }

        this.sendCallbackSuccess(callbackContext);
    }


    /**
     * Stop playing mediaItem with ID
     *
     * @param args
     * @param callbackContext
     * @throws JSONException
     */
    void stopMedia(JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.initializeHandler();

        // get parameters
        String mediaId = args.getString(0);

        // get mediaItem depending on the id
        MediaItem audioMediaObj = this.getMediaItemForId(mediaId);

        if (audioMediaObj != null) {

            // stop mediaItem
            audioMediaObj.stop();

            // inform media,audio handlers that audio stopped
            this.onAudioSourceChangeWithState(MediaConstants.MEDIA_STATE_STOPPED, audioMediaObj);
        }

        this.sendCallbackSuccess(callbackContext);
    }


    /**
     * Destroy media for the given id will stop and release the mediaItem
     *
     * @param args
     * @param callbackContext
     * @throws JSONException
     */
    void destroyMedia(JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.initializeHandler();

        // get parameters
        String mediaId = args.getString(0);

        MediaItem audioMediaObj = this.getMediaItemForId(mediaId);
        if (audioMediaObj != null) {
            // forget the listen live player if it is destroyed
            if (audioMediaObj == this.listenLivePlayer) {
                // The listen live reference is cleared so that later state changes from a
                // destroyed player cannot move the stored status code.
                this.listenLivePlayer = null;
            }

            // destroy audio mediaItem
            audioMediaObj.destroy();

            // remove the object
            this.mediaItems.remove(audioMediaObj.getIndex());

            //inform audio handlers that audio stopped
            this.onAudioSourceChangeWithState(MediaConstants.MEDIA_STATE_STOPPED, audioMediaObj);
        }

        // Check if we have a recorder and set remote controls
        boolean hasRecorder = false;
        // The scan runs after the removal, so remote controls are enabled again only when no
        // recorder is left. It also runs when the id was not found.
        Iterator<Map.Entry<Integer, MediaItem>> iterator = this.mediaItems.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, MediaItem> entry = iterator.next();
            if (entry.getValue() instanceof MXAudioRecorder) {
                hasRecorder = true;
                break;
            }
        }
        this.setUseRemoteControlsForPlayer(!hasRecorder);

        this.sendCallbackSuccess(callbackContext);
    }

    void onAppPause() {
        // The service is told about the pause before the items are.
        this.sendPlayerServiceRequest(MediaConstants.MESSAGE_SERVICE_ACTIVITY_PAUSED, 0);

        // inform all mediaItems about the pause state
        Iterator<Map.Entry<Integer, MediaItem>> iterator = this.mediaItems.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, MediaItem> entry = iterator.next();
            entry.getValue().onAppPause();
        }
    }

    void onAppResume() {
        this.sendPlayerServiceRequest(MediaConstants.MESSAGE_SERVICE_ACTIVITY_RESUMED, 0);

        // inform all mediaItems about the resume state
        Iterator<Map.Entry<Integer, MediaItem>> iterator = this.mediaItems.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, MediaItem> entry = iterator.next();
            entry.getValue().onAppResume();
        }
    }

    void onDestroy() {
        // disconnect the service
        this.playerServiceConnection.disconnect(this.cordova.getActivity());

        // destroy all mediaItems
        Iterator<Map.Entry<Integer, MediaItem>> iterator = this.mediaItems.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, MediaItem> entry = iterator.next();
            entry.getValue().destroy();
        }
    }

    void onReset() {
        // destroy all mediaItems
        Iterator<Map.Entry<Integer, MediaItem>> iterator = this.mediaItems.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, MediaItem> entry = iterator.next();
            // Items are destroyed and removed, so the new page can take their ids again. The
            // service's stop then finds no item, so the listen live player's stop is sent here.
            MediaItem mediaItem = entry.getValue();
            mediaItem.destroy();
            iterator.remove();
            if (mediaItem == this.listenLivePlayer) {
                this.onAudioStateChange(MediaConstants.MEDIA_STATE_STOPPED, mediaItem);
            }
        }
    }


    void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        switch (requestCode) {
            case Media.PERMISSIONS_REQUEST_RECORD_AUDIO:
                // The result stays 0 (denied) when RECORD_AUDIO is not among the returned
                // permissions, for example when the arrays are empty.
                int receiveVal = 0;
                for(int i = 0; i < permissions.length; i++) {
                    if(permissions[i].equals(Manifest.permission.RECORD_AUDIO)) {
                        receiveVal = grantResults[i] == PackageManager.PERMISSION_GRANTED ? 1 : 0;
                        break;
                    }
                }
                // send back result to microphone permission callback and set permission callback context to null
                this.permissionRecordCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, receiveVal));
                this.permissionRecordCallbackContext = null;
                break;
        }
    }

    public void handleNativeUtilsServiceMessage(int what) {
        this.nativeUtils.handleServiceMessage(what);
    }

    /**
     * Count the player mediaItems that exists within the plugin. Recorders are not counted.
     *
     * @return int
     */
    int getPlayerCount() {
        int count = 0;
        Iterator<Map.Entry<Integer, MediaItem>> iterator = this.mediaItems.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, MediaItem> entry = iterator.next();
            // Only MediaItemPlayer entries count, so recorders never add to the total.
            if (entry.getValue() instanceof MediaItemPlayer) {
                count++;
            }
        }
        return count;
    }

    /**
     * Gets the mediaItem which can be MediaItemPlayer or MXAudioRecorder
     *
     * @param idx
     * @return mediaItem object
     */
    private MediaItem getMediaItemForIndex(int idx) {
        return this.mediaItems.get(idx);
    }

    /**
     * Gets the mediaItem which can be MediaItemPlayer or MXAudioRecorder
     *
     * @param id
     * @return mediaItem object
     */
    private MediaItem getMediaItemForId(String id) {
        MediaItem mediaItem = null;

        Iterator<Map.Entry<Integer, MediaItem>> iterator = this.mediaItems.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, MediaItem> entry = iterator.next();
            MediaItem item = entry.getValue();
            // If several items share a media id, the first one in HashMap iteration order wins,
            // and that order is not defined.
            if (item.getMediaId().equals(id)) {
                mediaItem = item;
                break;
            }
        }
        return mediaItem;
    }


    /**
     * Sends a plugin result success to the given callback context
     *
     * @param callbackContext the js caller context
     */
    private void sendCallbackSuccess(CallbackContext callbackContext) {
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    /**
     * Sends the given data to the main callback, if one was set when
     * initializing a mediaItem. The callback is kept for further results.
     *
     * @param data    callback data
     */
    private void sendToMainCallback(final String data) {
        // Before any init call sets the main callback, results sent here are dropped.
        if (this.mainCallbackContext != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, data);
            result.setKeepCallback(true);
            this.mainCallbackContext.sendPluginResult(result);
        }
    }

    /**
     * Inform all other audio objects about the state of the given player
     *
     * @param statusCode
     * @param audioPlayer
     */
    private void updateOtherAudioStates(int statusCode, MediaItem audioPlayer) {
        // if the given player is playing, all other audio objects are interrupted,
        // otherwise they are resumed
        Iterator<Map.Entry<Integer, MediaItem>> iterator = this.mediaItems.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, MediaItem> entry = iterator.next();
            MediaItem audioObject = entry.getValue();

            if ((audioObject != null) && (audioPlayer != audioObject)) {
                // PLAYING interrupts every other item. Any other code, including PAUSED and
                // STOPPED, resumes them. The item that caused the change is skipped.
                if (statusCode == MediaConstants.MEDIA_STATE_PLAYING) {
                    // audio was interrupted
                    audioObject.onAudioInterruptedForPlayer();
                } else {
                    // audio was resumed
                    audioObject.onAudioResumedForPlayer();
                }
            }
        }
    }


    void onAudioStoppedForPlayer(MediaItem audioPlayer) {
        this.onAudioSourceChangeWithState(MediaConstants.MEDIA_STATE_STOPPED, audioPlayer);
    }

    void onAudioInterruptedForPlayer(MediaItem audioPlayer) {

    }


    void onAudioResumedForPlayer(MediaItem audioPlayer) {

    }


    void onAudioStreamInfo(String contentType, int sampleRate, int channels, long duration, MediaItem audioPlayer) {

    }


    void onAudioProgress(int percent, long diff, long duration, MediaItem audioPlayer) {
        // create a media task to post it to handler
        MediaTask mediaTask = new MediaTask();
        mediaTask.type = MediaTask.TYPE_ON_AUDIO_PROGRESS;
        mediaTask.player = audioPlayer;
        // The media id is inserted without escaping, so it must not contain quotes or backslashes
        // for the payload to stay valid JSON. For example, id "a" with 50, 1000, 60000 gives
        // {"id":"a","functionId":"audioProgress","args":[50,1000,60000]}.
        mediaTask.payload = "{\"id\":\"" + audioPlayer.getMediaId() + "\",\"functionId\":\"audioProgress\",\"args\":[" + percent + "," + diff + "," + duration + "]}";
        mediaTask.postToHandler();
    }


    void onAudioPlay(MediaItem audioPlayer) {

    }

    public void onAudioStateChange(int stateCode, MediaItem audioPlayer) {
        // create a media task to post it to handler
        MediaTask mediaTask = new MediaTask();
        mediaTask.type = MediaTask.TYPE_ON_AUDIO_STATE_CHANGE;
        mediaTask.player = audioPlayer;
        mediaTask.statusCode = stateCode;
        mediaTask.payload = "{\"id\":\"" + audioPlayer.getMediaId() + "\",\"functionId\":\"audioStateChange\",\"args\":[" + stateCode + "]}";
        mediaTask.postToHandler();
    }

    public void onAudioError(int errorCode, MediaItem audioPlayer) {

        // create a media task to post it to handler
        MediaTask mediaTask = new MediaTask();
        mediaTask.type = MediaTask.TYPE_ON_AUDIO_ERROR;
        mediaTask.player = audioPlayer;
        mediaTask.payload = "{\"id\":\"" + audioPlayer.getMediaId() + "\",\"functionId\":\"audioError\",\"args\":[" + errorCode + "]}";
        mediaTask.postToHandler();
    }

    void onAudioSourceChangeWithState(int statusCode, MediaItem audioPlayer) {

        // create a media task to post it to handler
        MediaTask mediaTask = new MediaTask();
        mediaTask.type = MediaTask.TYPE_ON_AUDIO_SOURCE_CHANGE_WITH_STATE;
        mediaTask.player = audioPlayer;
        mediaTask.statusCode = statusCode;
        mediaTask.postToHandler();
    }


    /**
     * Set whether we want to use remote controls for the current player instance, if false is given
     * we can be sure that remote controls are disabled for the player
     *
     * @param enableRemoteControls
     */
    private void setUseRemoteControlsForPlayer(boolean enableRemoteControls) {
        this.useRemoteControlsForPlayer = enableRemoteControls;
        this.updateRemoteControls();
    }

    /*
     * Update (enable or disable) the remote control state
     */
    private void updateRemoteControls() {
        // MESSAGE_SERVICE_ENABLE_USE_REMOTE_CONTROLS is sent only when both the API flag and the
        // recorder-dependent flag are true. Either one being false disables them.
        this.sendPlayerServiceRequest(this.enableRemoteControls && this.useRemoteControlsForPlayer ? MediaConstants.MESSAGE_SERVICE_ENABLE_USE_REMOTE_CONTROLS : MediaConstants.MESSAGE_SERVICE_DISABLE_USE_REMOTE_CONTROLS, 0);
    }

    /*
     * get static flag resumeInBackground
     */
    boolean isEnableResumeInBackground() {
        return this.resumeInBackground;
    }

    //
    // Services
    //

    void setAlarmNotification(String contentTitle, String contentText) {
    }

    void clearAlarmNotification() {
    }

    public String getAlarmTitle() {
        // return empty string as we dont use the alarm stuff
        return "";
    }

    public String getAlarmBody() {
        // return empty string as we dont use the alarm stuff
        return "";
    }

    boolean handlePlayerServiceMessage(Message msg) {
        switch(msg.what) {
            case MediaConstants.MESSAGE_END_SERVICE_RESULT: {
                // destroy all players
                Iterator<Map.Entry<Integer, MediaItem>> iterator = this.mediaItems.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Integer, MediaItem> entry = iterator.next();
                    MediaItem mediaItem = entry.getValue();
                    if(mediaItem instanceof MediaItemPlayer) {
                        // stop player
                        mediaItem.destroy();

                        // Removal goes through the iterator, because removing from the map inside
                        // this loop would throw ConcurrentModificationException. Recorders stay in
                        // the map.
                        iterator.remove();
                    }
                }
                return true;
            }

            case MediaConstants.MESSAGE_CLIENT_UPDATE_NOW_PLAYING: {
                // clear cached values for track title and artist, so they are sent again
                this.currentTrackArtist = "";
                this.currentTrackTitle = "";

                // reinit NowPlayingInfo
                this.sendPlayerServiceRequest(MediaConstants.MESSAGE_UPDATE_TRACK_INFO_REQUEST, msg.arg1);
                return true;
            }

            case MediaConstants.MESSAGE_CLIENT_AUDIO_STOPPED_FOR_PLAYER:
            case MediaConstants.MESSAGE_CLIENT_AUDIO_PROGRESS:
            case MediaConstants.MESSAGE_CLIENT_AUDIO_STATE_CHANGE:
            case MediaConstants.MESSAGE_CLIENT_AUDIO_ERROR: {
                // the index of the mediaItem is stored in arg1
                MediaItem mediaItem = this.getMediaItemForIndex(msg.arg1);
                if(mediaItem instanceof MediaItemPlayer) {
                    return ((MediaItemPlayer) mediaItem).handleServiceMessage(msg);
                }
                // This returns true even when the index is unknown or belongs to a recorder, so
                // the message counts as consumed and is not passed on.
                return true;
            }
        }
        // False tells the caller this message was not handled here.
        return false;
    }

    Message createMessageForPlayerService(int what, int index) {
        Message message = null;

        switch(what) {

            case MediaConstants.MESSAGE_UPDATE_TRACK_INFO_REQUEST:
                // change null values to empty strings and trim title and artist
                this.trackTitle = this.trackTitle != null ? this.trackTitle.trim() : "";
                this.trackArtist = this.trackArtist != null ? this.trackArtist.trim() : "";
                this.currentTrackTitle = this.currentTrackTitle != null ? this.currentTrackTitle : "";
                this.currentTrackArtist = this.currentTrackArtist != null ? this.currentTrackArtist : "";

                // Artwork is not part of this comparison, so a new artwork with unchanged title
                // and artist sends nothing. When nothing is sent, the method returns null.
                if(this.currentTrackTitle.equals(this.trackTitle) && this.currentTrackArtist.equals(this.trackArtist)) {
                    // do not send message, we have already sent the same track info
                    break;
                }
                this.currentTrackTitle = this.trackTitle;
                this.currentTrackArtist = this.trackArtist;

                Bundle dataBundle = new Bundle();
                dataBundle.putString(MediaConstants.KEY_TRACK_TITLE, this.trackTitle);
                dataBundle.putString(MediaConstants.KEY_TRACK_ARTIST, this.trackArtist);
                dataBundle.putString(MediaConstants.KEY_TRACK_ARTWORK, this.trackArtwork);

                message = Message.obtain(null, what, index, 0);
                message.setData(dataBundle);
                break;

            case MediaConstants.MESSAGE_SERVICE_CREATE_STREAM: {
                // the player creates its own message for the service
                MediaItem player = this.getMediaItemForIndex(index);
                // If the index is missing or belongs to a recorder, no message is built and null
                // is returned.
                if(player instanceof MediaItemPlayer) {
                    message = ((MediaItemPlayer) player).createMessageForService(what);
                }
                break;
            }
            default: {
                // create message object, index is used as arg1
                message = Message.obtain(null, what, index, 0);
                break;
            }
        }
        return message;
    }

    /**
     * Send any request to the service after binding with an mediaItem index,
     * 0 for universal service requests
     *
     * @param what      the command as constant integer
     * @param index     the index of the target player switch
     */
    void sendPlayerServiceRequest(int what, int index) {
        this.playerServiceConnection.sendServiceRequest(what, index);
    }

    /**
     * Handle incoming messages from the webview. Returns true if a media key event was handled, otherwise null.
     *
     * @param id        the message identifier
     * @param data      the message data
     */
    Object onMessage(final String id, Object data)
    {
        if(id != null) {
	        // Any exception is swallowed and null is returned. This covers data that is null for a
	        // query, or data that is not a KeyEvent.
	        try
	        {
		        if(id.equals("RenlelixMediaQuery"))
		        {
		            if(data.equals("STATUS_CODE")) {
		            	this.postStatusCodeMessage();
		            }
		        }
                // handle listen live over media keys
                else if(id.equals("dispatchKeyEvent")) {
                    // Boolean true means the key was consumed. Null means it was not.
                    return this.handleMediaKeyEvent((KeyEvent) data);
                }
	        }
	        // ignore
	        catch(Throwable t) { }
        }
        return null;
    }

    /**
     * Posts the statusCode message to the webview
     */
    private void postStatusCodeMessage()
    {
        String statusCodeLiteral;
	    switch(this.currentStatusCode) {
            case MediaConstants.MEDIA_STATE_RECORDING:      statusCodeLiteral = "RECORDING";    break;
            case MediaConstants.MEDIA_STATE_ENCODING:       statusCodeLiteral = "ENCODING";     break;

            case MediaConstants.MEDIA_STATE_PLAYING:        statusCodeLiteral = "PLAYING";      break;
            case MediaConstants.MEDIA_STATE_STOPPED:        statusCodeLiteral = "STOPPED";      break;
            case MediaConstants.MEDIA_STATE_PAUSED:         statusCodeLiteral = "PAUSED";       break;
            case MediaConstants.MEDIA_STATE_PREPARED:       statusCodeLiteral = "PREPARED";     break;
            case MediaConstants.MEDIA_STATE_BUFFERING:      statusCodeLiteral = "BUFFERING";    break;
            case MediaConstants.MEDIA_STATE_NONE:           statusCodeLiteral = "NONE";         break;
		    case MediaConstants.MEDIA_STATE_ERROR:		statusCodeLiteral = "ERROR";		break;
            // A status code not listed here is reported as UNKNOWN.
            default:        statusCodeLiteral = "UNKNOWN";      break;
	    }
        // Posting runs on the Cordova thread pool, not the handler thread, so it can arrive out of
        // order with callback results.
        this.cordova.getThreadPool().execute(new PostStatusCodeTask(statusCodeLiteral));
    }

    /**
     * Task to post current media status code to the webview
     */
    private final class PostStatusCodeTask implements Runnable
	{
    	private final String data;

	    PostStatusCodeTask(String data) { this.data = data; }

	    @Override
        public void run()
	    {
	        try
		    {
		    	Media.this.webView.postMessage("RenlelixMediaStatusCode", this.data);
            }
		    catch(Throwable t) { } // ignore
         }
    }

    /**
     * Handle media button clicks for play/pause, play and pause.
     * Repeated presses of the same key within 750 ms are ignored.
     *
     * @param keyEvent event to handle
     * @return true if the key was handled, otherwise null
     */
    private Boolean handleMediaKeyEvent(KeyEvent keyEvent) {
        // Only key-down is handled. Key-up and any unlisted key return null, so the caller treats
        // them as not consumed.
        if(keyEvent.getAction() == KeyEvent.ACTION_DOWN) {

            int keyCode = keyEvent.getKeyCode();
            switch (keyCode) {
                // Headset hook is mapped to play/pause before the duplicate check, so a hook press
                // and a play/pause press count as the same key for the 750 ms window.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    keyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
                    break;
            }
            // avoid handling duplicates
            long time = System.currentTimeMillis();
            // Repeats of the same key within 750 ms are dropped, but a different key is always
            // handled. For example, PLAY_PAUSE at 1000 ms and again at 1500 ms: the second is
            // ignored because the gap of 500 is not above 750. A press at 1800 ms is handled
            // because the gap of 800 is. The stored time only moves when a key is actually
            // handled.
            if(keyCode != this.lastKeyCode || (time - this.lastKeyCodeTime) > 750) {

                switch (keyCode) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        this.sendPlayerServiceRequest(MediaConstants.MESSAGE_SERVICE_REMOTE_TOGGLE, 0);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        this.sendPlayerServiceRequest(MediaConstants.MESSAGE_SERVICE_REMOTE_PLAY, 0);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        this.sendPlayerServiceRequest(MediaConstants.MESSAGE_SERVICE_REMOTE_PAUSE, 0);
                        break;
                    default:
                        return null;
                }

                this.lastKeyCode = keyCode;
                this.lastKeyCodeTime = time;
                return true;
            }
        }
        return null;
    }

    /**
     * Helper class to handle media state changes in the ui task
     */
    private final class MediaTask implements Runnable {

        static final int TYPE_ON_AUDIO_STOPPED = 1;
        static final int TYPE_ON_AUDIO_INTERRUPTED = 2;
        static final int TYPE_ON_AUDIO_RESUMED = 3;
        static final int TYPE_ON_AUDIO_STREAM_INFO = 4;
        static final int TYPE_ON_AUDIO_PROGRESS = 5;
        static final int TYPE_ON_AUDIO_PLAY = 6;
        static final int TYPE_ON_AUDIO_STATE_CHANGE = 7;
        static final int TYPE_ON_AUDIO_ERROR = 8;
        static final int TYPE_ON_AUDIO_SOURCE_CHANGE_WITH_STATE = 9;

        int type;
        String payload;
        MediaItem player;
        int statusCode;

        MediaTask() { }

        @Override
        public void run()
        {
            switch(this.type) {

                case TYPE_ON_AUDIO_PROGRESS: {
                    // send progress to main callback
                    Media.this.sendToMainCallback(this.payload);
                    break;
                }
                case TYPE_ON_AUDIO_SOURCE_CHANGE_WITH_STATE: {
                    // update other media states
                    Media.this.updateOtherAudioStates(this.statusCode, this.player);
                    break;
                }

                case TYPE_ON_AUDIO_STATE_CHANGE: {

                    // send state change message to main callback
                    Media.this.sendToMainCallback(this.payload);

                    // update the listen live state
                    if(this.player == Media.this.listenLivePlayer) {
                        // Only the listen live player moves the stored status code. State changes
                        // from other players are still sent to the main callback and still trigger
                        // a status post, but that post repeats the listen live status.
                        Media.this.currentStatusCode = this.statusCode;
                    }

                    // send the status code update to the webview
                    Media.this.postStatusCodeMessage();

                    // stop the alarm sound if playing
                    if(Media.this.currentStatusCode == MediaConstants.MEDIA_STATE_PLAYING) {
                        Media.this.nativeUtils.stopAlarmSound(null);
                    }
                    break;
                }
                case TYPE_ON_AUDIO_ERROR: {

                    // send error message to main callback
                    Media.this.sendToMainCallback(this.payload);

                    break;
                }

                default:
                    break;
            }
        }

        void postToHandler()
        {
            // Until some exec call has created the handler, every task posted here is silently
            // dropped. That includes state changes, progress and errors.
            if(Media.this.handler != null) {
                // post to handler
                Media.this.handler.post(this);
            }
        }
    }
}
