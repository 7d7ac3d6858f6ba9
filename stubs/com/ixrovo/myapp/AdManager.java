package com.ixrovo.myapp;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which cannot be had here: it loads no ad and leaves the screen's
 * ad container empty.
 */
final class AdManager {

    private AdManager() {
    }

    /** Would load an ad into the container (which may be null). */
    static void loadAd(Activity activity, LinearLayout container) {
    }

    /** Would resume the ads of a screen that comes back. */
    static void resumeAds() {
    }
}
