package com.fenridor.songs.lasthits;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService holds under FILENAME to that file and broadcasts SAVED or
 * ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.fenridor.songs.lasthits.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it has to enter the foreground at once.
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this, R.string.audio_cache_saving));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.fenridor.songs.lasthits.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        if (map != null) {
            try {
                map.writeFile(this, fileName);
                result = "SAVED";
            }
            catch (IOException e) {
                // reported as ERROR
            }
        }

        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

        stopForeground(true);
    }

    /**
     * A plain notification on AudioCacheService's channel, for the cache services that are started
     * in the foreground.
     */
    static Notification foregroundNotification(Context context, int title) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(title))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }
}
