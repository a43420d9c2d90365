package com.selvevo.mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
public class ThemeUtils {
    /** The colour the theme gives the attribute, or 0 when it gives none. */
    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /** The resource (a style, a drawable...) the theme gives the attribute, or 0 when it gives none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        int resourceId = array.getResourceId(0, 0);
        // The value is read before recycle(), which releases the array.
        array.recycle();
        return resourceId;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        // The wrapper gets the theme; the given context's own theme is unchanged.
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getPrimaryTextColor(Context context) {
        // 0 when the theme has no textColorPrimary, which is also the value of transparent black.
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the given colour when the theme has none. */
    public static int getSecondaryTextColor(Context context, int color) {
        return getColor(context, android.R.attr.textColorSecondary, color);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        // A colour state list gives its default colour.
        int color = array.getColor(0, defaultColor);
        array.recycle();
        return color;
    }
}
