package com.ixrovo.myapp;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of the app's screens: lays the screen out through its setContentView() hook, shows its
 * title in the action bar, hands it the toolbar colour once it is known, and asks it to load its
 * ads a moment after it starts.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Delay between onCreate and onDelayedAdLoad(), in milliseconds: ads are asked for one second
     * after the screen starts.
     */
    private static final long AD_DELAY_MILLIS = 1000;

    /**
     * Bound to the main looper, so onDelayedAdLoad() runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Tells whether a screen runs under the named app theme. */
    public static class ThemeChecker {

        /**
         * Reads the theme declared for this screen in the manifest, not one set in code. A theme
         * id of 0 gives false. The test ignores case and matches any part of the name, so "dark"
         * matches an entry named AppTheme_Dark. Locale.US keeps the lowering free of locale rules
         * such as the Turkish dotless i.
         */
        public boolean isThemeEnabled(Activity activity, String theme) {
            try {
                int themeRes = activity.getPackageManager()
                        .getActivityInfo(activity.getComponentName(), 0).getThemeResource();
                return themeRes != 0 && activity.getResources().getResourceEntryName(themeRes)
                        .toLowerCase(Locale.US).contains(theme.toLowerCase(Locale.US));
            } catch (PackageManager.NameNotFoundException e) {
                // A screen the package manager does not know counts as not using the theme.
                return false;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called right after super.onCreate, so the layout exists before the action bar is looked
        // up and before subclasses look for their views.
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null && !isToolbarEnabled()) {
            actionBar.hide();
        }
        // Removed again in onDestroy, so a screen closed within the delay never loads its ads.
        handler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
    }

    /** The toolbar is the action bar in the theme's primary colour; its text colour is the toolbar theme's (-1). */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Read in onPostCreate, after the subclass's onCreate has run, so onToolbarSwatchReady()
        // can reach the views the subclass built.
        int color = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(color);
        }
        onToolbarSwatchReady(color, -1);
    }

    @Override
    protected void onDestroy() {
        // Drops a pending ad load, so onDelayedAdLoad() never runs on a destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Keeps what onRetainCustomNonConfigurationInstance() returns across a configuration change. */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Final, so subclasses keep their state through onRetainCustomNonConfigurationInstance()
        // instead; its default of null keeps nothing.
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Ends the screen's onCreateOptionsMenu; showHomeAsUp adds the Up arrow, which closes the screen. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showHomeAsUp) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes this screen rather than starting a parent screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called a moment after the screen starts, to load its ads. */
    public void onDelayedAdLoad() {
    }

    protected abstract void setContentView();

    /** Called after onCreate with the toolbar's colour and its text colour; -1 when not known. */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    protected abstract boolean isToolbarEnabled();

    /** Whether the screen colours the status bar itself. */
    protected abstract boolean getHandleCustomWindowColor();

    // Asked by analytics and navigation, which this app has none of.

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();
}
