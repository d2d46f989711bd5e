/*
 * Each load request runs on IntentService's single worker thread, one after another, so reading a
 * large cache file never blocks the main thread. The caller learns the outcome only from a local
 * broadcast whose action is BROADCAST followed by the result word.
 */
package com.fenridor.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map, hands it to AudioCacheService.putCache and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.fenridor.songs.lasthits.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.fenridor.songs.lasthits.extra.FILENAME");
        String result;
        try {
            // putCache runs only when the whole file was read; a failed read leaves the service's
            // maps untouched.
            AudioCacheService.putCache(fileName, AudioCacheMap.readFile(this, fileName));
            result = "LOADED";
        }
        catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e) {
            result = "ERROR";
        }

        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras onto the reply lets a receiver tell which FILENAME the
        // result belongs to.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
