/*
 * Exercises NativeUtils through PluginTestCase: each test calls actions over Cordova's bridge,
 * then drives the main looper or waits in real time. It checks either the Cordova messages
 * collected in page or the status codes that HostActivity's page plugin received. The tests cover
 * service binding, microphone permission, status posting, media keys with a guard against quick
 * repeats, and pause/resume, page reset and teardown.
 */
package com.renlelix.mobile.plugins.nativeutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

public class NativeUtilsTest extends PluginTestCase {

    @Test
    public void cordovaLoadsThePluginWhichBindsTheServiceAndRefusesUnknownActions() throws Exception {
        // The binding happened during setup, because PluginTestCase registered the service's
        // binder for this component; index 0 is the first binding.
        assertTrue(shadowOf(app).getBoundServiceConnections().get(0) instanceof AudioPlayerServiceConnection);

        String callbackId = exec("noSuchAction");
        // F07 is Cordova's failure with status 7, invalid action, with no kept callback.
        assertTrue(page.toString(), page.indexOf("F07 " + callbackId) >= 0);
    }

    @Test
    public void microphonePermissionAnswersPendingThenGrantedOrDenied() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String granted = exec("hasMicrophonePermission");
        // The call first sends a kept-open result of -1 (S11), then a final 1 (S01); comparing the
        // two indexes checks this order.
        assertTrue(page.toString(), page.indexOf("S11 " + granted + " n-1") < page.indexOf("S01 " + granted + " n1"));

        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        String denied = exec("hasMicrophonePermission");
        // When permission is denied, the plugin asks for it. The test answers as the system would,
        // then idles so the result reaches the page.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        idle();
        // After a denial, the final value is 0.
        assertTrue(page.toString(), page.indexOf("S11 " + denied + " n-1") < page.indexOf("S01 " + denied + " n0"));
    }

    @Test
    public void theStatusIsPostedOnRequestAndOnTheWebViewsQuery() throws Exception {
        exec("broadcastMediaCurrentStatus");
        // Posting this query to the web view's plugins should make the plugin post its status a
        // second time, so the test expects two entries.
        activity.webView().postMessage("RenlelixMediaQuery", "STATUS_CODE");
        // Waits up to 500 × 10 ms, about five seconds, because the posts can come from other
        // threads.
        for (int i = 0; i < 500 && activity.postedStatusCodes.size() < 2; i++) {
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList("STOPPED", "STOPPED"), activity.postedStatusCodes);
    }

    @Test
    public void mediaKeysDriveTheListenLivePlayerAndQuickRepeatsAreIgnored() throws Exception {
        exec("initMediaWithUrl", "live", url("/live"), true);
        KeyEvent playPause = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        activity.dispatchKeyEvent(playPause);
        await(state("live", 1003));
        // A second press straight away is dropped, so no 1005 state may appear for live.
        activity.dispatchKeyEvent(playPause);
        idle();
        assertFalse(page.toString(), page.indexOf(state("live", 1005)) >= 0);

        // Moves the looper clock 800 ms on, after which the pause key is acted on.
        idleFor(800);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        await(state("live", 1005));
    }

    @Test
    public void pauseHoldsProgressBackAndResetAndDestroyEndEveryItem() throws Exception {
        exec("initMediaWithUrl", "file", url("/file.wav"), true);
        exec("playMedia", "file");
        await(state("file", 1003));
        // While paused, 400 ms of looper time passes with no audioProgress message; after resume
        // the same span produces one.
        activityController.pause();
        idleFor(400);
        assertFalse(page.toString(), page.indexOf("audioProgress") >= 0);
        activityController.resume();
        idleFor(400);
        assertTrue(page.toString(), page.indexOf("audioProgress") >= 0);

        // a new page resets the plugins; the old page's bridge is gone, the web view still hears
        WebView webView = (WebView) activity.webView().getView();
        // Calls the web view client's onPageStarted directly, as a navigation would. The plugins
        // are reset, and STOPPED must still reach the page plugin.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "file:///android_asset/www/other.html", null);
        awaitStatus("STOPPED");
        // the new page takes the same id again, and it plays
        openBridge("file:///android_asset/www/other.html");
        // Clears the collected text so that the earlier 1003 state cannot satisfy the next await.
        page.setLength(0);
        exec("initMediaWithUrl", "file", url("/file.wav"), true);
        exec("playMedia", "file");
        await(state("file", 1003));

        // Full teardown must unbind the service connection that was bound at startup.
        activityController.pause().stop().destroy();
        assertTrue(shadowOf(app).getUnboundServiceConnections().get(0) instanceof AudioPlayerServiceConnection);
    }
}
