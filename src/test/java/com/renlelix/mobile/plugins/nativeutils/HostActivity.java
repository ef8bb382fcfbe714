/*
 * Hosts the plugin under test. loadConfig builds Cordova's preferences and plugin list from
 * plugin.xml in the working directory. It puts an allow-list plugin first and an inline page
 * plugin last, and sets the start page to about:blank, which onCreate then loads. The inline
 * plugin copies each message posted under one id into postedStatusCodes, which tests poll while
 * other threads may add to it. Key events go to Cordova's plugins before normal dispatch, and the
 * AppCompat delegate is a headless one.
 */
package com.renlelix.mobile.plugins.nativeutils;

import android.os.Bundle;
import android.util.Xml;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.HeadlessAppCompatDelegate;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.xmlpull.v1.XmlPullParser;

import java.io.FileReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's part under Robolectric: a CordovaActivity whose config is the plugin's own plugin.xml,
 * with a page plugin that lets the app's own pages reach the bridge and keeps the status codes
 * Media posts to the web view.
 */
public class HostActivity extends CordovaActivity {
    final List<Object> postedStatusCodes = new CopyOnWriteArrayList<Object>();
    private AppCompatDelegate delegate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // launchUrl was set by loadConfig, which CordovaActivity.onCreate calls before this line
        // runs.
        loadUrl(launchUrl);
    }

    @Override
    protected void loadConfig() {
        ConfigXmlParser parser = new ConfigXmlParser();
        try {
            XmlPullParser xml = Xml.newPullParser();
            // A relative path resolves against the working directory, so the tests must run from
            // the folder that holds plugin.xml.
            xml.setInput(new FileReader("plugin.xml"));
            parser.parse(xml);
        } catch (Exception e) {
            // Any parse or I/O failure aborts activity creation instead of running with no
            // plugins.
            throw new IllegalStateException(e);
        }
        preferences = parser.getPreferences();
        // Extras of the launching intent take precedence over the preferences read from
        // plugin.xml.
        preferences.setPreferencesBundle(getIntent().getExtras());
        launchUrl = "about:blank";
        pluginEntries = parser.getPluginEntries();
        // Index 0 puts the allow-list plugin ahead of those from plugin.xml; the final true marks
        // it to load at start.
        pluginEntries.add(0, new PluginEntry("CordovaAllowListPlugin", "org.apache.cordova.AllowListPlugin", true));
        pluginEntries.add(new PluginEntry("Page", new CordovaPlugin() {
            @Override
            public Boolean shouldAllowBridgeAccess(String url) {
                // Gives a firm answer, false rather than null, for any URL outside the app's asset
                // www folder.
                return url.startsWith("file:///android_asset/www/");
            }

            @Override
            public Object onMessage(String id, Object data) {
                // Keeps only this one id; returning null lets PluginManager offer the message to
                // other plugins as well.
                if (id.equals("RenlelixMediaStatusCode")) {
                    postedStatusCodes.add(data);
                }
                return null;
            }
        }));
    }

    @Override
    public AppCompatDelegate getDelegate() {
        // Made on the first request and reused, so every caller gets the same delegate.
        if (delegate == null) {
            delegate = new HeadlessAppCompatDelegate(this);
        }
        return delegate;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Plugins see the key event under the id dispatchKeyEvent before the activity handles it;
        // the media-key test relies on this.
        appView.getPluginManager().postMessage("dispatchKeyEvent", event);
        return super.dispatchKeyEvent(event);
    }

    CordovaWebView webView() {
        return appView;
    }
}
