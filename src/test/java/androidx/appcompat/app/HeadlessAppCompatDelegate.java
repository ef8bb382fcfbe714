/*
 * Implements AppCompatDelegate for tests by sending content and window-feature calls straight to
 * the activity's platform Window. Every other call does nothing or returns null, false, or a plain
 * platform MenuInflater.
 */
package androidx.appcompat.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;

/**
 * Test host only: AppCompat's own delegate needs AppCompat's compiled resources, which a plugin
 * build has not. This one puts the content straight into the platform Window and does nothing
 * else. It lives here because AppCompatDelegate's constructor is package-private.
 */
public class HeadlessAppCompatDelegate extends AppCompatDelegate {
    /**
     * The activity whose Window receives every content, lookup and feature call.
     */
    private final Activity activity;

    public HeadlessAppCompatDelegate(Activity activity) {
        this.activity = activity;
    }

    /**
     * No action bar: callers get null, and setSupportActionBar ignores the toolbar.
     */
    @Override public ActionBar getSupportActionBar() { return null; }
    @Override public void setSupportActionBar(Toolbar toolbar) { }
    /**
     * A new platform MenuInflater for each call, bound to the activity.
     */
    @Override public MenuInflater getMenuInflater() { return new MenuInflater(activity); }
    @Override public void onCreate(Bundle savedInstanceState) { }
    @Override public void onPostCreate(Bundle savedInstanceState) { }
    @Override public void onConfigurationChanged(Configuration newConfig) { }
    @Override public void onStart() { }
    @Override public void onStop() { }
    @Override public void onPostResume() { }
    /**
     * Looks only inside the Window and returns null when the id is not there.
     */
    @Override public <T extends View> T findViewById(int id) { return activity.getWindow().findViewById(id); }
    @Override public void setContentView(View view) { activity.getWindow().setContentView(view); }
    @Override public void setContentView(int resId) { activity.getWindow().setContentView(resId); }
    @Override public void setContentView(View view, ViewGroup.LayoutParams params) { activity.getWindow().setContentView(view, params); }
    @Override public void addContentView(View view, ViewGroup.LayoutParams params) { activity.getWindow().addContentView(view, params); }
    @Override public void setTitle(CharSequence title) { }
    @Override public void invalidateOptionsMenu() { }
    @Override public void onDestroy() { }
    @Override public ActionBarDrawerToggle.Delegate getDrawerToggleDelegate() { return null; }
    /**
     * Requests go to the Window, so the platform rule that features must be requested before
     * setContentView still applies.
     */
    @Override public boolean requestWindowFeature(int featureId) { return activity.getWindow().requestFeature(featureId); }
    @Override public boolean hasWindowFeature(int featureId) { return activity.getWindow().hasFeature(featureId); }
    /**
     * No action modes: the caller gets null and the callback is never used.
     */
    @Override public ActionMode startSupportActionMode(ActionMode.Callback callback) { return null; }
    /**
     * With no factory installed here, layouts inflate as plain platform views and createView is
     * not reached through this delegate.
     */
    @Override public void installViewFactory() { }
    @Override public View createView(View parent, String name, Context context, AttributeSet attrs) { return null; }
    @Override public void setHandleNativeActionModesEnabled(boolean enabled) { }
    @Override public boolean isHandleNativeActionModesEnabled() { return false; }
    @Override public void onSaveInstanceState(Bundle outState) { }
    /**
     * Reports that no day/night change was applied.
     */
    @Override public boolean applyDayNight() { return false; }
    @Override public void setLocalNightMode(int mode) { }
}
