package com.fenridor.songs.lasthits;

import android.content.Context;

/**
 * Titles of the top-level activities, in the order of the activity_000_classes array.
 */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    public static String getTitle(Context context, int index) {
        return context.getResources().getStringArray(R.array.activity_000_titles)[index];
    }
}
