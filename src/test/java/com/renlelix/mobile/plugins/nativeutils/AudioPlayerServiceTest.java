/*
 * Exercises AudioPlayerService through the NativeUtils plugin's actions in Robolectric tests. Each
 * test calls exec with an action and a player id, then checks the text collected in page for
 * success and state lines. Robolectric shadows give access to the posted notification and the last
 * audio focus listener. Timing rests on idle and idleFor moving the clock on, and
 * idleWhileAwaiting mixes clock steps with real sleeps while player threads work. Tests clear page
 * with setLength(0) before each phase, so indexOf checks see only that phase's lines.
 */
package com.renlelix.mobile.plugins.nativeutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

public class AudioPlayerServiceTest extends PluginTestCase {
    /**
     * An audioError line with code 1000; one test counts how many times it occurs in page.
     */
    private static final String LOST = "\"functionId\":\"audioError\",\"args\":[1000]";

    @Test
    public void aFilePlaysWithProgressToItsEnd() throws Exception {
        String main = exec("initMediaWithUrl", "file", url("/file.wav"), false);
        // Checks the init success line in the exact form page receives it, including the value
        // exec returned.
        assertTrue(page.toString(), page.indexOf("S11 " + main + " s{\"id\":\"file\",\"functionId\":\"success\"}") >= 0);
        assertTrue(page.indexOf(success(exec("playMedia", "file"))) >= 0);
        await(state("file", 1003));
        // State 1002 must be reported before 1003 for the same player.
        assertTrue(page.indexOf(state("file", 1002)) < page.indexOf(state("file", 1003)));

        // The file at /file.wav should show a progress line of 33 and 1000 after 340 ms of clock,
        // before state 1005; another 700 ms takes it past its end.
        idleFor(340);
        assertTrue(page.toString(), page.indexOf("\"audioProgress\",\"args\":[33,0,1000]") >= 0);
        assertFalse(page.indexOf(state("file", 1005)) >= 0);
        idleFor(700);
        await(state("file", 1005));
    }

    @Test
    public void pauseKeepsThePositionForTheNextPlayAndStopEnds() throws Exception {
        exec("initMediaWithUrl", "file", url("/file.wav"), false);
        exec("playMedia", "file");
        await(state("file", 1003));
        // Pausing 600 ms in, then playing only 450 ms more, reaches 1005 within the 1000 ms
        // duration only if the position was kept.
        idleFor(600);
        page.setLength(0);
        exec("pauseMedia", "file");
        await(state("file", 1005));
        page.setLength(0);
        exec("playMedia", "file");
        await(state("file", 1003));
        idleFor(450);
        await(state("file", 1005));

        page.setLength(0);
        // A play after the end followed by stop must again end in 1005.
        exec("playMedia", "file");
        await(state("file", 1003));
        exec("stopMedia", "file");
        await(state("file", 1005));
    }

    @Test
    public void aDestroyedOrUnknownPlayerIgnoresCallsThatStillSucceed() throws Exception {
        exec("initMediaWithUrl", "live", url("/live"), true);
        exec("playMedia", "live");
        await(state("live", 1003));
        assertNotNull(notification());
        // Destroying the listen live player removes its notification.
        exec("destroyMedia", "live");
        idle();
        assertNull(notification());

        page.setLength(0);
        // Calls on the destroyed id still answer success, but neither exec nor the media key
        // produces state lines or a notification.
        String play = exec("playMedia", "live");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        idleFor(1000);
        assertTrue(page.indexOf(success(play)) >= 0);
        assertFalse(page.toString(), page.indexOf("audioStateChange") >= 0);
        assertNull(notification());
    }

    @Test
    public void aLostStreamReconnectsUntilItPlaysOrTheWindowEnds() throws Exception {
        exec("initMediaWithUrl", "live", url("/live"), true);
        exec("playMedia", "live");
        await(state("live", 1003));
        page.setLength(0);
        // Cutting the stream gives one LOST line and a 1002 state; bringing it back must reach
        // 1003 again within steps of 500 ms.
        streamUp.set(false);
        await(LOST);
        await(state("live", 1002));
        streamUp.set(true);
        idleWhileAwaiting(state("live", 1003), 500);

        page.setLength(0);
        // A second cut with no recovery must end in 1005 within 100 steps of 10 s, and LOST must
        // appear exactly once, so retries do not repeat the error line.
        streamUp.set(false);
        await(LOST);
        idleWhileAwaiting(state("live", 1005), 10_000);
        assertTrue(page.toString(), page.indexOf(LOST) == page.lastIndexOf(LOST));
    }

    @Test
    public void withoutResumeInBackgroundAPausedAppGivesUpALostStream() throws Exception {
        exec("initMediaWithUrl", "live", url("/live"), true);
        // With resume in background disabled and the activity paused, a lost stream must reach
        // 1005 within 600 ms of LOST.
        exec("setEnableMediaResumeInBackground", "0");
        exec("playMedia", "live");
        await(state("live", 1003));
        activityController.pause();
        streamUp.set(false);
        await(LOST);
        idleFor(600);
        await(state("live", 1005));
    }

    @Test
    public void theListenLivePlayerShowsNowPlayingWithRemoteControls() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8×8 PNG served at /art.png gives the artwork load real image data to decode.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        server.createContext("/art.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        exec("initMediaWithUrl", "live", url("/live"), true);
        exec("updateMediaNowPlaying", "live", "", "Title", "Artist", url("/art.png"));
        exec("playMedia", "live");
        await(state("live", 1003));
        awaitStatus("PLAYING");
        // Artwork loads on its own thread, so this loop sleeps real time between idles, up to 500
        // × 10 ms, until a notification with a large icon exists.
        for (int i = 0; i < 500 && (notification() == null || notification().getLargeIcon() == null); i++) {
            Thread.sleep(10);
            idle();
        }
        Notification playing = notification();
        assertEquals("Title", playing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Artist", playing.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(playing.getLargeIcon());
        assertEquals("Pause", playing.actions[0].title);
        assertEquals("Stop", playing.actions[1].title);

        // Disabling remote controls must remove the notification at once.
        exec("enableMediaRemoteControls", false);
        idle();
        assertNull(notification());
    }

    @Test
    public void theNotificationButtonsToggleAndEndPlayback() throws Exception {
        exec("initMediaWithUrl", "live", url("/live"), true);
        exec("playMedia", "live");
        await(state("live", 1003));
        page.setLength(0);
        // Button 0 switches the player: after the pause, the first action reads Play, and pressing
        // it again plays.
        press(0);
        await(state("live", 1005));
        assertEquals("Play", notification().actions[0].title);
        press(0);
        await(state("live", 1003));

        // Button 1 removes the notification, and a later playMedia produces no state change at
        // all.
        press(1);
        assertNull(notification());
        page.setLength(0);
        exec("playMedia", "live");
        idleFor(1000);
        assertFalse(page.toString(), page.indexOf("audioStateChange") >= 0);
    }

    @Test
    public void audioFocusLossInterruptsThePlayerAndItsReturnRestartsIt() throws Exception {
        exec("initMediaWithUrl", "live", url("/live"), true);
        exec("playMedia", "live");
        await(state("live", 1003));
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener from the last focus request, called directly to act out focus changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        page.setLength(0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle();
        // A loss gives 1002 and not 1005, and a gain brings back 1003.
        assertTrue(page.toString(), page.indexOf(state("live", 1002)) >= 0 && page.indexOf(state("live", 1005)) < 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        await(state("live", 1003));

        // a restart that can't reach the stream counts as a lost stream
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle();
        streamUp.set(false);
        page.setLength(0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        await(LOST);
        streamUp.set(true);
        idleWhileAwaiting(state("live", 1003), 500);
    }

    @Test
    public void aSecondPlayerStopsTheStreamWhichResumesWhenItEnds() throws Exception {
        exec("initMediaWithUrl", "live", url("/live"), true);
        exec("initMediaWithUrl", "file", url("/file.wav"), false);
        exec("playMedia", "live");
        await(state("live", 1003));
        page.setLength(0);
        exec("playMedia", "file");
        await(state("file", 1003));
        // Starting the file player reports 1005 for the live one.
        assertTrue(page.indexOf(state("live", 1005)) >= 0);

        page.setLength(0);
        // After the file ends within the 1000 ms, the live player returns to 1003 with no new play
        // call.
        idleFor(1000);
        await(state("file", 1005));
        await(state("live", 1003));
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(MediaConstants.AUDIO_PLAYER_NOTIFICATION_ID);
    }

    /** Taps a button of the notification: Android starts the service with its intent. */
    private void press(int button) throws Exception {
        // getSavedIntent gives back the Intent the button's PendingIntent was built from, so the
        // service sees the same action as a real tap.
        service.onStartCommand(shadowOf(notification().actions[button].actionIntent).getSavedIntent(), 0, 1);
        idle();
    }

    /** Lets the clock run in steps while the players' threads work, until the text shows. */
    private void idleWhileAwaiting(String expected, long stepMillis) throws Exception {
        // At most 100 rounds; each moves the clock on by stepMillis and sleeps 20 ms of real time
        // so background threads can progress, then await makes the final check.
        for (int i = 0; i < 100 && page.indexOf(expected) < 0; i++) {
            idleFor(stepMillis);
            Thread.sleep(20);
        }
        await(expected);
    }
}
