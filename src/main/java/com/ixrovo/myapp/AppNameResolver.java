package com.ixrovo.myapp;

import android.content.Context;

/**
 * The app's name, for texts such as the share text.
 */
final class AppNameResolver {

    private AppNameResolver() {
    }

    /** The resource id of the app's label, 0 when the label is no resource. */
    static int getDefaultId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The string of the label id, or else the label that the package manager gives. */
    static String getAppName(Context context, int labelId) {
        // An id of 0 means the label is literal text, so the package manager's loadLabel gives it
        // instead.
        return labelId != 0 ? context.getString(labelId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
