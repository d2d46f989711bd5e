package com.fenridor.songs.lasthits;

/**
 * What is known about a stream or a remote file. empty() is the shared "no data" marker and is
 * compared by reference.
 */
public class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata(null);

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    private final String streamTitle;

    public StreamMetadata(String streamTitle) {
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
