package com.fenridor.songs.lasthits;

/**
 * Passes the metadata fetched for a live stream item to the activity's track info dialog.
 */
final class Audio573499_StreamMetadataListener implements MetadataFetchTask.Listener {

    final Audio573499 activity;
    final AudioItem item;

    @Override
    public final void onMetadataFetched(StreamMetadata metadata)
    {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onMetadataError(String url, int code)
    {
        // Only error codes -3 and -1 store the url; any other code leaves
        // lastMetadataHtml unchanged.
        if(code == -3 || code == -1)
            activity.lastMetadataHtml = url;
    }

    Audio573499_StreamMetadataListener(Audio573499 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
