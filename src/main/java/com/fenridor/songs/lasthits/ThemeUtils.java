package com.fenridor.songs.lasthits;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id the theme gives a reference attribute such as a style, 0 when it gives
     * none.
     */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();

        if (!context.getTheme().resolveAttribute(attr, value, false)) {
            return 0;
        }

        return value.data;
    }

    /**
     * A context whose theme is the given style applied over the context's own theme.
     */
    public static Context resolveStyle(Context context, int style) {
        return new ContextThemeWrapper(context, style);
    }

    /**
     * The colour for text and active icons drawn on the style's background: its
     * android:textColorPrimary, or -1 when it has none.
     */
    public static int getOnColor(Context styled) {
        return getAttrColor(styled, android.R.attr.textColorPrimary);
    }

    /**
     * The style's colorPrimary, or fallback when it has none.
     */
    public static int getSwatchColor(Context styled, int fallback) {
        TypedArray a = styled.obtainStyledAttributes(new int[]{R.attr.colorPrimary});

        try {
            return a.getColor(0, fallback);
        }
        finally {
            a.recycle();
        }
    }

    /**
     * The colour the theme gives the attribute, or -1 when it gives none. A colour state list
     * gives its default colour.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});

        try {
            return a.getColor(0, -1);
        }
        finally {
            a.recycle();
        }
    }
}
