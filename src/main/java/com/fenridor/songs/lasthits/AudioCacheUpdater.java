package com.fenridor.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one AudioCacheService has loaded:
 * SET_DOWNLOADED marks KEY downloaded at PATH in AUDIO_CACHE_FILENAME and saves that file.
 * Broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.fenridor.songs.lasthits.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.fenridor.songs.lasthits.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.fenridor.songs.lasthits.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it has to enter the foreground at once.
        startForeground(R.id.audio_cache_updater_notification,
                AudioCacheSaver.foregroundNotification(this, R.string.audio_cache_updating));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            Intent broadcast = new Intent(BROADCAST + (setDownloaded(intent) ? "SAVED" : "ERROR"));
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        stopForeground(true);
    }

    private boolean setDownloaded(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        // Held across read, change and write so no loader or saver slips in between.
        synchronized (AudioCacheMap.FILE_LOCK) {
            try {
                AudioCacheMap map = AudioCacheService.getCache(fileName);
                if (map == null) {
                    try {
                        map = AudioCacheMap.readFile(this, fileName);
                    }
                    catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                map.setFilePath(key, intent.getStringExtra(EXTRA + "PATH"));
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                map.writeFile(this, fileName);
                return true;
            }
            catch (IOException e) {
                return false;
            }
        }
    }
}
