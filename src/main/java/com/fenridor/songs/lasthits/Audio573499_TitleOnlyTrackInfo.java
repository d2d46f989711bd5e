/*
 * Runnable that replaces dialog 3 with dialog 2 on the activity. It fills the track info from the
 * item's title and description alone and blanks artist, album, year and the Shoutcast field.
 */
package com.fenridor.songs.lasthits;

final class Audio573499_TitleOnlyTrackInfo implements Runnable {

    final Audio573499 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.pendingItem = null;
        // On this path currentTask is cleared before the fields are set and before showingTrackInfo
        // becomes true.
        activity.currentTask = null;
        activity.trackInfoTitle = item.title;
        // Blank strings, not null, fill the tag values that this path does not read.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.infoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio573499_TitleOnlyTrackInfo(Audio573499 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
