package com.fenridor.songs.lasthits;

/**
 * The app has no setting that limits downloads, so every connection is allowed.
 */
public final class ConnectionPolicy {
    private ConnectionPolicy() {
    }

    public static boolean isAllowed() {
        return true;
    }

    public static boolean autoDownloadAllowed() {
        return true;
    }
}
