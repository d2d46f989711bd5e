package com.fenridor.songs.lasthits;

import android.widget.Toast;

final class Audio573499_TrackInfoFailure implements Runnable {

    final Audio573499 activity;

    @Override
    public final void run()
    {
        // Closes dialog 3 and reports the failure in a long toast.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio573499_TrackInfoFailure(Audio573499 activity)
    {
        this.activity = activity;
    }
}
