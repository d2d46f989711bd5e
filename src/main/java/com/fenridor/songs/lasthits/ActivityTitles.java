package com.fenridor.songs.lasthits;

import android.content.Context;

/**
 * Titles of the top-level activities, in the order of the activity_000_classes array.
 */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The title at that index of activity_000_titles, or "" when the index is out of range.
     */
    public static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);

        if (index < 0 || index >= titles.length) {
            return "";
        }

        return titles[index];
    }
}
