package com.renlelix.mobile.plugins.nativeutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.ExposedJsApi;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Starts the app as Android would: AudioPlayerService, then HostActivity, whose Cordova loads
 * NativeUtils from plugin.xml. Calls go in through Cordova's JS bridge, and what Cordova queues for
 * the page collects in {@link #page}. A loopback server serves a one second WAV file at /file.wav
 * and an endless stream at /live, which answers 503 while {@link #streamUp} is false.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestCase {
    final Application app = RuntimeEnvironment.getApplication();
    final StringBuilder page = new StringBuilder();
    final AtomicBoolean streamUp = new AtomicBoolean(true);
    ServiceController<AudioPlayerService> serviceController;
    AudioPlayerService service;
    ActivityController<HostActivity> activityController;
    HostActivity activity;
    HttpServer server;
    private ExposedJsApi jsApi;
    private int secret;
    private int callbacks;

    @Before
    public void startApp() throws Exception {
        serviceController = Robolectric.buildService(AudioPlayerService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayerService.class), service.onBind(null));
        activityController = Robolectric.buildActivity(HostActivity.class).setup();
        activity = activityController.get();
        openBridge("file:///android_asset/www/index.html");

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        byte[] wav = wav(8000, new byte[16000]);
        server.createContext("/file.wav", exchange -> {
            exchange.sendResponseHeaders(200, wav.length);
            exchange.getResponseBody().write(wav);
            exchange.close();
        });
        server.createContext("/live", this::stream);
        server.start();
    }

    @After
    public void stopServer() {
        streamUp.set(false);
        server.stop(0);
        serviceController.destroy();
    }

    private void stream(HttpExchange exchange) throws IOException {
        if (!streamUp.get()) {
            exchange.sendResponseHeaders(503, -1);
        } else {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                while (streamUp.get()) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the player went away
            }
        }
        exchange.close();
    }

    /** Does what a page's cordova.js does at start: asks the bridge for its secret. */
    void openBridge(String pageUrl) throws Exception {
        WebView webView = (WebView) activity.webView().getView();
        jsApi = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, pageUrl, "", "gap_init:0", result);
        secret = Integer.parseInt(result.getStringResult());
        idle();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static byte[] wav(int sampleRate, byte[] samples) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AudioFormat format = new AudioFormat(sampleRate, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), format, samples.length / 2), AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    /** Calls the plugin as cordova.exec does; returns the callback id. */
    String exec(String action, Object... args) throws Exception {
        String callbackId = "NativeUtils" + (++callbacks);
        page.append(jsApi.exec(secret, "NativeUtils", action, callbackId, new JSONArray(Arrays.asList(args)).toString()));
        return callbackId;
    }

    static String state(String id, int state) {
        return "{\"id\":\"" + id + "\",\"functionId\":\"audioStateChange\",\"args\":[" + state + "]}";
    }

    static String success(String callbackId) {
        return "S01 " + callbackId + " sOK";
    }

    /** Runs what is due on the main looper and collects what Cordova queued for the page. */
    void idle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String messages = jsApi.retrieveJsMessages(secret, false);
        if (messages != null) {
            page.append(messages);
        }
    }

    void idleFor(long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    /** Waits, in real time, for the players' threads and the main looper to put text on the page. */
    void await(String expected) throws Exception {
        for (int i = 0; i < 500 && page.indexOf(expected) < 0; i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(expected + " not in " + page, page.indexOf(expected) >= 0);
    }

    /** Waits for the status code that Media last posted to the web view. */
    void awaitStatus(String expected) throws Exception {
        List<Object> posted = activity.postedStatusCodes;
        for (int i = 0; i < 500 && (posted.isEmpty() || !posted.get(posted.size() - 1).equals(expected)); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(expected, posted.get(posted.size() - 1));
    }
}
