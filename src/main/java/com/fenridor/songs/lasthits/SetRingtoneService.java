/*
 * Handles each request on the IntentService worker thread, one at a time. It reads the track, the
 * asset folder and the sound type from the intent, then copies the asset into the public directory
 * chosen by directoryFor. register inserts a MediaStore row for the copy, and the URI it returns
 * becomes the system default for that type. The outcome goes out as a local broadcast:
 * BROADCAST_RINGTONE_SET on success, or BROADCAST_ERROR when an IOException or SecurityException
 * is thrown.
 */
package com.fenridor.songs.lasthits;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Copies a bundled track to the public folder for its sound type, registers it with the
 * MediaStore and makes it the default sound of that type. Answers with a local broadcast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Callers put the track as a Parcelable AudioItem, the asset subfolder as a string and the
     * sound type as a RingtoneManager TYPE_ constant.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.fenridor.songs.lasthits.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.fenridor.songs.lasthits.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.fenridor.songs.lasthits.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.fenridor.songs.lasthits.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.fenridor.songs.lasthits.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type given, the track becomes the phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        Intent result;

        try {
            File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
            // The result is ignored. If the directory cannot be made, opening the FileOutputStream
            // in copyAsset throws an IOException and the error broadcast goes out.
            dir.mkdirs();

            // A file already there under this name is overwritten, since FileOutputStream
            // truncates it.
            File file = new File(dir, AudioItem.fileNameOf(item.url));
            // A null or empty folder reads from the assets root. Folder "sounds" with url "a.mp3"
            // reads "sounds/a.mp3".
            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
            copyAsset(assetPath, file);

            // The MediaStore row has to exist first because the default is stored as that row's
            // content URI.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, register(file, item.title, type));
            result = new Intent(BROADCAST_RINGTONE_SET);
        }
        catch (IOException | SecurityException e) {
            result = new Intent(BROADCAST_ERROR);
        }

        // A local broadcast reaches only receivers registered inside this app.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * TYPE_NOTIFICATION maps to the notifications folder and TYPE_ALARM to the alarms folder. Any
     * other value, TYPE_RINGTONE included, maps to the ringtones folder.
     */
    private static String directoryFor(int type) {
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            return Environment.DIRECTORY_NOTIFICATIONS;
        }
        if (type == RingtoneManager.TYPE_ALARM) {
            return Environment.DIRECTORY_ALARMS;
        }
        return Environment.DIRECTORY_RINGTONES;
    }

    /**
     * Streams the asset in 8192-byte chunks, so a long track is never held in memory whole.
     */
    private void copyAsset(String assetPath, File file) throws IOException {
        InputStream in = getAssets().open(assetPath);

        try {
            OutputStream out = new FileOutputStream(file);

            try {
                byte[] buffer = new byte[8192];
                int count;

                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            finally {
                // Closing in finally frees the file even when a write fails. An IOException from
                // close is also caught below, so the file is deleted then too.
                out.close();
            }
        }
        catch (IOException e) {
            // Leave no half-written sound behind
            file.delete();
            // Rethrown so onHandleIntent still sends the error broadcast; the outer finally then
            // closes the asset stream.
            throw e;
        }
        finally {
            in.close();
        }
    }

    /**
     * Sets exactly one of the ringtone, notification and alarm flags to match the type it will
     * become the default for; a type outside these three sets none of them.
     */
    private Uri register(File file, String title, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(file.getName()));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        // getContentUriForPath returns the external audio table for a path under external storage
        // and the internal one otherwise.
        return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
    }

    private static String mimeTypeOf(String fileName) {
        int dot = fileName.lastIndexOf('.');

        if (dot >= 0) {
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileName.substring(dot + 1).toLowerCase(Locale.US));

            if (type != null) {
                return type;
            }
        }
        return "audio/*";
    }
}
