package com.pelberix.soundeffects;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resource ids from a context's theme for the screens' control bar.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour the theme gives attr, or 0 when it gives none. */
    public static int resolveColor(Context context, int attr) {
        final TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : 0;
    }

    /** The resource id attr refers to in the theme, or 0 when it is not set. */
    public static int resolveResourceId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, false)) {
            return 0;
        }
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : value.resourceId;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context context) {
        return colorOf(context, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, or activeColor when the theme has none. */
    public static int getInactiveColor(Context context, int activeColor) {
        return colorOf(context, android.R.attr.textColorSecondary, activeColor);
    }

    private static int colorOf(Context context, int attr, int fallback) {
        final android.content.res.TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        try {
            return array.getColor(0, fallback);
        }
        finally {
            array.recycle();
        }
    }
}
