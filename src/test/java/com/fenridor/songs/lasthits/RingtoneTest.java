/*
 * Checks setting a bundled or saved track as the default ringtone, notification or alarm sound
 * from the screen's context menu. Media is registered under both media authorities and keeps the
 * rows inserted for copied tracks. Each test picks a menu entry by group and position, answers any
 * dialog or permission request, and runs the queued work. It then checks the broadcasts collected
 * in answers, the default URI RingtoneManager returns, and the copied file against the asset it
 * came from. Missing write-settings or storage permission holds the request back, and refusals
 * show toasts without broadcasting.
 */
package com.fenridor.songs.lasthits;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * SET and ERROR are the only broadcasts recorded, in the order received.
     */
    private static final String SET = "com.fenridor.songs.lasthits.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.fenridor.songs.lasthits.SetRingtoneService.ERROR";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private final List<String> answers = new ArrayList<>();
    private final Media media = new Media();
    private Device device;
    private Audio573499 a;

    /** The system's MediaStore: keeps the inserted rows and tells their MIME type. */
    public static class Media extends ContentProvider {
        /**
         * A row's id is its position plus one: insert appends and returns that id, so the first
         * row gets id 1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }
        /**
         * Reports the MIME type stored in the inserted values.
         */
        @Override public String getType(Uri uri) { return row(uri).getAsString("mime_type"); }
        /**
         * Turns the URI's trailing id back into a list index; for example, id 1 reads rows.get(0).
         */
        ContentValues row(Uri uri) { return rows.get((int) ContentUris.parseId(uri) - 1); }
        /**
         * These return nothing; only insert and getType work with rows.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        device = new Device();
        // Registered under the plain authority as well as the one with the user added.
        ShadowContentResolver.registerProviderInternal("media", media);
        // RingtoneManager adds the user to the authority
        ShadowContentResolver.registerProviderInternal("0@media", media);
        // Storage is mounted and permitted by default, so each test opts into the failures it
        // needs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(device.app).grantPermissions(STORAGE);
        device.listen(intent -> answers.add(intent.getAction()), SET, ERROR);
    }

    /**
     * Groups 1, 2 and 3 choose ringtone, notification and alarm, and the position picks the track;
     * for example, pick(2, 1) copies track_2.ogg into Notifications.
     */
    @Test
    public void eachEntrySetsItsDefaultSound() throws Exception {
        a = device.start();
        pick(1, 0);
        pick(2, 1);
        pick(3, 2);
        assertSet(TYPE_RINGTONE, "Ringtones/track_1.ogg", "is_ringtone");
        assertSet(TYPE_NOTIFICATION, "Notifications/track_2.ogg", "is_notification");
        assertSet(TYPE_ALARM, "Alarms/track_3.ogg", "is_alarm");
        assertEquals(List.of(SET, SET, SET), answers);
    }

    /**
     * Without the write-settings op, a dialog asks first. Its positive button opens the
     * manage-write-settings screen for this package, and an OK result after the op is allowed
     * completes the pending set.
     */
    @Test
    public void writeSettingsAskedThenSet() throws Exception {
        a = device.start();
        canWrite(false);
        pick(2, 1);
        click(R.string.write_settings_permission_request, BUTTON_POSITIVE);
        Intent screen = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.getAction());
        assertEquals("package:" + device.app.getPackageName(), screen.getDataString());
        canWrite(true);
        shadowOf(a).receiveResult(screen, Activity.RESULT_OK, null);
        device.run();
        assertSet(TYPE_NOTIFICATION, "Notifications/track_2.ogg", "is_notification");
    }

    /**
     * Positive, negative and cancel are tried in turn, with the positive round returning
     * RESULT_CANCELED from the settings screen. code keeps the request code from that first round,
     * so later rounds replay it. None of the OK results afterwards may set the alarm.
     */
    @Test
    public void writeSettingsRefusedOrCancelledForgetsTheRequest() {
        a = device.start();
        int code = -1;
        for (int which : new int[] {BUTTON_POSITIVE, BUTTON_NEGATIVE, 0}) {
            canWrite(false);
            pick(3, 0);
            click(R.string.write_settings_permission_request, which);
            if (which == BUTTON_POSITIVE) {
                code = shadowOf(a).getNextStartedActivityForResult().requestCode;
                shadowOf(a).callOnActivityResult(code, Activity.RESULT_CANCELED, null);
            }
            canWrite(true);
            shadowOf(a).callOnActivityResult(code, Activity.RESULT_OK, null);
            device.run();
        }
        assertNull(uri(TYPE_ALARM));
        assertEquals(List.of(), answers);
    }

    /**
     * The first denial goes straight to the system request. Once a rationale is to be shown, the
     * dialog comes before it, and a denied answer leaves the notification unset with no third
     * broadcast.
     */
    @Test
    public void storagePermissionRequestedAndAnswerFollowed() throws Exception {
        a = device.start();
        shadowOf(device.app).denyPermissions(STORAGE);
        pick(1, 1);
        answer(true);
        assertSet(TYPE_RINGTONE, "Ringtones/track_2.ogg", "is_ringtone");
        shadowOf(device.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        pick(3, 2);
        click(R.string.file_save_permission_request, BUTTON_POSITIVE);
        answer(true);
        assertSet(TYPE_ALARM, "Alarms/track_3.ogg", "is_alarm");
        pick(2, 0);
        click(R.string.file_save_permission_request, BUTTON_POSITIVE);
        answer(false);
        assertNull(uri(TYPE_NOTIFICATION));
        assertEquals(List.of(SET, SET), answers);
    }

    /**
     * A live stream cannot be a notification, removed storage blocks the alarm, no phone service
     * blocks the ringtone, and an unloaded playlist blocks everything. None of these broadcast.
     */
    @Test
    public void refusalsShowTheirToasts() throws Exception {
        a = startWithPlaylist();
        pick(2, 1);
        assertEquals("A live stream cannot be set as the notification sound.", toast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(3, 0);
        assertEquals("No external storage: unable to set the alarm sound.", toast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(device.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        pick(1, 0);
        assertEquals("This device has no phone service, so a ringtone cannot be set.", toast());
        // A screen whose playlist has not loaded yet
        a = device.startUnloaded();
        pick(2, 0);
        assertEquals("The playlist is not loaded.", toast());
        assertEquals(List.of(), answers);
    }

    @Test
    public void missingTrackEndsInError() throws Exception {
        a = startWithPlaylist();
        pick(2, 0);
        assertEquals(List.of(ERROR), answers);
        assertNull(uri(TYPE_NOTIFICATION));
    }

    /** A missing track and a live stream. */
    private Audio573499 startWithPlaylist() throws Exception {
        device.playlist(0, "{'title':'Lost Tone','url':'missing.ogg','type':'file'},"
                + "{'title':'Test Radio','url':'http://127.0.0.1:9/stream','type':'live'}");
        return device.start();
    }

    private Uri uri(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(device.app, type);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Groups are the context-menu groups; running afterwards lets the queued work finish.
     */
    private void pick(int group, int position) {
        device.contextItem(group, position);
        device.run();
    }

    /** Presses a button of the latest dialog, which shows that message; 0 cancels it. */
    private void click(int message, int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(device.app.getString(message), shadowOf(dialog).getMessage());
        if (which == 0) {
            dialog.cancel();
        } else {
            dialog.getButton(which).performClick();
        }
        device.run();
    }

    /**
     * Changes the app's WRITE_SETTINGS op for this uid and package.
     */
    private void canWrite(boolean allowed) {
        shadowOf(device.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), device.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Takes the permission request the activity started, checks it asks only for storage, and
     * returns 0 (granted) or -1 (denied) for it.
     */
    private void answer(boolean granted) {
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[] {STORAGE}, names);
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {granted ? 0 : -1}));
        device.run();
    }

    /** The default sound of that type is the MediaStore row of the copied track, flagged for it. */
    private void assertSet(int type, String path, String flag) throws Exception {
        ContentValues row = media.row(uri(type));
        File file = new File(Environment.getExternalStoragePublicDirectory(""), path);
        assertEquals(file.getAbsolutePath(), row.getAsString("_data"));
        assertEquals(true, row.getAsBoolean(flag));
        try (InputStream asset = device.app.getAssets().open(Device.FOLDER + "/" + file.getName())) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
    }
}
