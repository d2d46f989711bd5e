/*
 * Stand-in for the app's ad service, which is not rebuilt: no ad is loaded and the ad area stays
 * empty.
 */
package com.fenridor.songs.lasthits;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /**
     * No ad is loaded, so the ad area keeps no views.
     */
    static void show(Activity activity, LinearLayout adLayout) {
    }

    /**
     * There is never an ad to reload.
     */
    static void refresh() {
    }
}
