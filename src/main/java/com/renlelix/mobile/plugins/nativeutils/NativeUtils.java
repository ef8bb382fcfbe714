/*
 * Creates one Media when Cordova loads the plugin and routes every Cordova entry point to it.
 * pluginInitialize hands Media the Cordova interface, the web view and this plugin before Media's
 * own setup runs. execute passes the JSON arguments and the callback for each supported action and
 * answers true. Unknown actions return false, so Cordova reports them as invalid. Pause, resume,
 * destroy, reset, messages and permission results go straight through, with Media's answer to a
 * message returned as is.
 */
package com.renlelix.mobile.plugins.nativeutils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The plugin that Cordova loads from the NativeUtils feature: it hands each action to the Media
 * method of the same name, and the app's lifecycle to Media.
 */
public class NativeUtils extends CordovaPlugin {

    /**
     * Null until pluginInitialize; every other method here assumes it is set.
     */
    private Media media;

    @Override
    protected void pluginInitialize() {
        this.media = new Media();
        // The Cordova objects are handed over first, then Media's own setup runs.
        this.media.initialize(this.cordova, this.webView, this);
        this.media.pluginInitialize();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // A switch on a String compares with equals, so action names must match exactly, case
        // included.
        switch (action) {
            case "initMediaWithUrl":                this.media.initMediaWithUrl(args, callbackContext);                 break;
            case "initMediaForRecording":           this.media.initMediaForRecording(args, callbackContext);            break;
            case "hasMicrophonePermission":         this.media.hasMicrophonePermission(args, callbackContext);          break;
            case "broadcastMediaCurrentStatus":     this.media.broadcastMediaCurrentStatus(args, callbackContext);      break;
            case "setEnableMediaResumeInBackground": this.media.setEnableMediaResumeInBackground(args, callbackContext); break;
            case "getMediaUrl":                     this.media.getMediaUrl(args, callbackContext);                      break;
            case "updateMediaNowPlaying":           this.media.updateMediaNowPlaying(args, callbackContext);            break;
            case "enableMediaRemoteControls":       this.media.enableMediaRemoteControls(args, callbackContext);        break;
            case "playMedia":                       this.media.playMedia(args, callbackContext);                        break;
            case "recordMedia":                     this.media.recordMedia(args, callbackContext);                      break;
            case "pauseMedia":                      this.media.pauseMedia(args, callbackContext);                       break;
            case "stopMedia":                       this.media.stopMedia(args, callbackContext);                        break;
            case "destroyMedia":                    this.media.destroyMedia(args, callbackContext);                     break;
            // False makes Cordova treat the action as not found.
            default:                                return false;
        }
        // True only says the action was taken; results reach JavaScript through callbackContext,
        // not through this value.
        return true;
    }

    @Override
    public void onPause(boolean multitasking) {
        this.media.onAppPause();
    }

    @Override
    public void onResume(boolean multitasking) {
        this.media.onAppResume();
    }

    @Override
    public void onDestroy() {
        this.media.onDestroy();
    }

    @Override
    public void onReset() {
        this.media.onReset();
    }

    @Override
    public Object onMessage(String id, Object data) {
        return this.media.onMessage(id, data);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Every request code is passed on unfiltered.
        this.media.onRequestPermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * Receives the service messages that Media does not handle itself; none of them needs an
     * answer from this plugin.
     */
    void handleServiceMessage(int what) {
    }

    /**
     * Called by Media when a player starts. This plugin plays no alarm sound, so there is nothing
     * to stop.
     */
    void stopAlarmSound(CallbackContext callbackContext) {
    }
}
