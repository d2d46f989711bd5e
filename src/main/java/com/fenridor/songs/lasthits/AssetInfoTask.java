package com.fenridor.songs.lasthits;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads artist, album and year from a file bundled in the assets. The descriptor is closed when
 * done.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackTags> {

    private final TrackTagsListener listener;

    public AssetInfoTask(TrackTagsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackTags doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());

            TrackTags tags = new TrackTags();
            tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);

            if (tags.year == null) {
                tags.year = yearOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE));
            }
            return tags;
        }
        catch (RuntimeException e) {
            return null;
        }
        finally {
            try {
                retriever.release();
            }
            catch (IOException e) {
                // Nothing left to free
            }
            try {
                fd.close();
            }
            catch (IOException e) {
                // The tags are read either way
            }
        }
    }

    @Override
    protected void onPostExecute(TrackTags tags) {
        listener.onTagsRead(tags);
    }

    /**
     * The date key reads like "20240131T120000.000Z"; its first four digits are the year.
     */
    private static String yearOf(String date) {
        return date != null ? date.substring(0, 4) : null;
    }
}
