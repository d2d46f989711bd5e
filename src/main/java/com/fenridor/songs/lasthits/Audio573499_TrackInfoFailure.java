package com.fenridor.songs.lasthits;

import android.widget.Toast;

final class Audio573499$19 implements Runnable {

    final Audio573499 this$0;

    @Override
    public final void run()
    {
        // Closes dialog 3 and reports the failure in a toast; duration 1 is Toast.LENGTH_LONG.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio573499$19(Audio573499 audio573499)
    {
        this$0 = audio573499;
    }
}
