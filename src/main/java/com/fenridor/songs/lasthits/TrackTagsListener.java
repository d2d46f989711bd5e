package com.fenridor.songs.lasthits;

public interface TrackTagsListener {

    /**
     * Called on the main thread; tags is null when the file could not be read.
     */
    void onTagsRead(TrackTags tags);
}
