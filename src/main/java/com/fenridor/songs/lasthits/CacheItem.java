package com.fenridor.songs.lasthits;

/**
 * One entry of an AudioCacheMap: the state of a remote track and of its downloaded file.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheStatus status = CacheStatus.NONE;
    public String filePath = "";
    /** The downloaded flag: the file at filePath is complete. */
    public boolean pinned;
    public int duration;

    /** One shared instance; read it, never change it. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
