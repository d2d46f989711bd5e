package com.fenridor.songs.lasthits;

final class Audio573499$17 implements TrackTagsListener {

    final Audio573499 this$0;
    final AudioItem val$item;

    @Override
    public final void onTagsRead(TrackTags tags)
    {
        // Dialog 3 is removed before the track info fields are filled.
        this$0.removeDialog(3);
        Audio573499.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        // Null tags clear artist, album and year, so no values from an earlier track remain.
        if(tags != null)
        {
            this$0.trackInfoArtist = tags.artist;
            this$0.trackInfoAlbum = tags.album;
            this$0.trackInfoYear = tags.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio573499.access$5100(this$0);
        // showingTrackInfo is set before access$5500 and showDialog(2) run.
        this$0.showingTrackInfo = true;
        Audio573499.access$5500(this$0);
        this$0.showDialog(2);
    }

    Audio573499$17(Audio573499 audio573499, AudioItem audioitem)
    {
        this$0 = audio573499;
        val$item = audioitem;
    }
}
