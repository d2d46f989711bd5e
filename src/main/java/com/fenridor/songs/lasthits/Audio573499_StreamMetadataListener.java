package com.fenridor.songs.lasthits;

/**
 * Listener that passes metadata fetched for val$item to access$3300.
 */
final class Audio573499$16 implements MetadataFetchTask.Listener {

    final Audio573499 this$0;
    final AudioItem val$item;

    @Override
    public final void onMetadataFetched(StreamMetadata metadata)
    {
        Audio573499.access$3300(this$0, val$item, metadata);
    }

    @Override
    public final void onMetadataError(String html, int code)
    {
        // Only error codes -3 and -1 store the returned HTML; any other code leaves
        // lastMetadataHtml unchanged.
        if(code == -3 || code == -1)
            this$0.lastMetadataHtml = html;
    }

    Audio573499$16(Audio573499 audio573499, AudioItem audioitem)
    {
        this$0 = audio573499;
        val$item = audioitem;
    }
}
