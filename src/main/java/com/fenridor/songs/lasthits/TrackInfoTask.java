package com.fenridor.songs.lasthits;

import android.os.AsyncTask;

/**
 * Base of the background lookups behind the track info dialog. The screen keeps the running one so
 * it can cancel it; a cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface Listener {
        void onTrackInfo(StreamMetadata info);
    }
}
