package com.fenridor.songs.lasthits;

/**
 * Shows track info with only title and description; every tag field is left empty.
 */
final class Audio573499$18 implements Runnable {

    final Audio573499 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio573499.access$5300(this$0);
        // On this path access$5500 runs before the fields are set and before showingTrackInfo
        // becomes true.
        Audio573499.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio573499.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio573499$18(Audio573499 audio573499, AudioItem audioitem)
    {
        this$0 = audio573499;
        val$item = audioitem;
    }
}
