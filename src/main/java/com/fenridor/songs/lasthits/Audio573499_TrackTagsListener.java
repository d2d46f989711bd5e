/*
 * Receives the tags read for an item and shows them in the activity's dialog 2 after removing
 * dialog 3. The title and description come from the item itself, and the Shoutcast field is
 * blanked.
 */
package com.fenridor.songs.lasthits;

final class Audio573499_TrackTagsListener implements TrackTagsListener {

    final Audio573499 activity;
    final AudioItem item;

    @Override
    public final void onTagsRead(TrackTags tags)
    {
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if(tags != null)
        {
            activity.trackInfoArtist = tags.artist;
            activity.trackInfoAlbum = tags.album;
            activity.trackInfoYear = tags.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.infoScrollY = 0;
        // showingTrackInfo is set before currentTask is cleared and showDialog(2) runs.
        activity.showingTrackInfo = true;
        activity.currentTask = null;
        activity.showDialog(2);
    }

    Audio573499_TrackTagsListener(Audio573499 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
