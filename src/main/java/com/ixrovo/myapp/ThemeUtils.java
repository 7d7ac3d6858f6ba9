package com.ixrovo.myapp;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads themes and their colours, for tinting the player controls like the toolbar.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource that a theme attribute points at, or 0 when the theme does not set it. */
    static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // True resolves references through to the final value; an attribute the theme does not
        // define gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context's theme with the given style laid over it. */
    static Resources.Theme obtainTheme(Context context, int styleRes) {
        // A fresh theme is used, so applying the style below leaves the context's own theme
        // untouched.
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        // Force is true, so the style's values replace those already set by the copied theme.
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /** The theme's primary text colour. */
    static int getTextColor(Resources.Theme theme) {
        // Black when the theme does not set the attribute.
        return color(theme, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The theme's secondary text colour, or the fallback when it has none. */
    static int getSecondaryTextColor(Resources.Theme theme, int fallback) {
        return color(theme, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour of a theme attribute of the context, such as R.attr.colorPrimary. */
    static int getThemeColor(Context context, int attr) {
        return color(context.getTheme(), attr, Color.BLACK);
    }

    private static int color(Resources.Theme theme, int attr, int fallback) {
        // One attribute is requested, so it sits at index 0.
        TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
        try {
            // For a colour state list this is the list's default colour.
            return array.getColor(0, fallback);
        } finally {
            // Recycled in finally so the array goes back to the pool on every path; it must not be
            // used afterwards.
            array.recycle();
        }
    }
}
