/*
 * Reads theme attributes of a context. Colours come through obtainStyledAttributes with a fallback
 * chosen by the caller, resource ids come through resolveAttribute, and a context can be wrapped
 * with another theme. All methods are static and hold no state.
 */
package com.miritix.titi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and resources from a context's theme. */
public class ThemeUtils {

    /** The colour the theme gives attr, or 0 when it gives none. */
    public static int getThemeColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /** The resource the theme gives attr (e.g. a style), or 0 when it gives none. */
    public static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true resolves references, so an attribute that points to another attribute
        // yields the resource id it ends at.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** context with the theme themeRes on top of its own. */
    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour (black when it has none). */
    public static int getPrimaryTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The theme's secondary text colour, or fallback when it has none. */
    public static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /** attr as a colour (a colour state list gives its default colour), or fallback. */
    private static int getColor(Context context, int attr, int fallback) {
        // The array holds a single attribute, so its value sits at index 0.
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        try {
            return values.getColor(0, fallback);
        } finally {
            // The finally block recycles the TypedArray on every path, including when getColor
            // throws.
            values.recycle();
        }
    }
}
