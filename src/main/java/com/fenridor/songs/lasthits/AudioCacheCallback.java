/*
 * Callback that AudioCacheMap.setStatus invokes only when an entry's status changes.
 */
package com.fenridor.songs.lasthits;

public interface AudioCacheCallback {
    interface CacheListener {
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }
}
