/*
 * Stand-in for the app's ad service, which is not rebuilt: no ad is loaded and the ad area stays
 * empty and hidden.
 */
package com.fenridor.songs.lasthits;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    static void show(Activity activity, LinearLayout adLayout) {
        // The caller passes findViewById's result straight through
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * There is never an ad to reload.
     */
    static void refresh() {
    }
}
