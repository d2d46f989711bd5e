/*
 * Exercises the playlist manager service and the Playlist model under Robolectric. Helpers build
 * the manager's intents from the prefixed action and extra names, start them on the app and let
 * the device run the queued work. The manager's broadcasts are collected as "ACTION STATUS"
 * strings, so each test can compare the exact sequence. Other tests first write an aged playlist
 * file, stored modes or a stored status, then start or restart the screen and check which list it
 * shows and what was saved. The last test drives Playlist directly: identity, index bounds,
 * stepping under each repeat mode, and shuffle order.
 */
package com.fenridor.songs.lasthits;

import static com.fenridor.songs.lasthits.Playlist.RepeatMode.ALL_TRACKS;
import static com.fenridor.songs.lasthits.Playlist.RepeatMode.OFF;
import static com.fenridor.songs.lasthits.Playlist.RepeatMode.ONE_TRACK;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Both the name old playlists are written under and the file the manager's saves are read back
     * from.
     */
    private static final String FILE = "Audio573499_playlist.json";
    /**
     * Action and broadcast names start with this prefix; listen() strips it together with the ten
     * characters of "broadcast." from each received action.
     */
    private static final String PREFIX = "com.fenridor.songs.lasthits.Audio573499.PlaylistManager.";
    private static final String EXTRA = "com.fenridor.songs.lasthits.PlaylistManager.extra.";
    /**
     * One day in milliseconds. A file DAY / 2 old is still loaded on start, while one 2 * DAY old
     * makes restartWith fall back to the bundled tracks.
     */
    private static final long DAY = 86400000L;
    /**
     * The bundled titles in the order expansion lists them.
     */
    private static final List<String> BUNDLED = asList("Morning Tone", "Noon Chime", "Evening Pulse", "Night Bells");
    private final Device device = new Device();
    /**
     * Filled by the listen() receiver and cleared at the start of each manage() call.
     */
    private final List<String> heard = new ArrayList<>();

    /**
     * Writes a saved playlist holding one file track, aged by `age` milliseconds.
     */
    private void writeOldSong(long age) throws Exception {
        device.playlist(age, "{'title':'Old Song','url':'track_1.ogg','type':'file'}");
    }

    /**
     * Throws if the manager has not written the file.
     */
    private JSONObject savedFile() throws Exception {
        return new JSONObject(Files.readString(device.app.getFileStreamPath(FILE).toPath()));
    }

    private PlaylistStatus status() {
        return Audio573499_PlaylistManager.getStatus(device.app);
    }

    // Records the manager's broadcasts as "ACTION STATUS"
    private void listen() {
        // For example, PREFIX + "broadcast.PLAYLIST_SAVED" without a STATUS extra is recorded as
        // "PLAYLIST_SAVED null".
        device.listen(intent -> heard.add(intent.getAction().substring(PREFIX.length() + 10) + " "
                        + intent.getStringExtra(EXTRA + "STATUS")),
                PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    }

    /**
     * Explicit intent for the manager class; tests also pass null or "" as the file name to reach
     * the error paths.
     */
    private Intent intent(String action, String fileName) {
        return new Intent(PREFIX + "action." + action, null, device.app, Audio573499_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", fileName);
    }

    /**
     * Names the four string-array resources the manager expands the bundled tracks from.
     */
    private Intent expand() {
        return intent("EXPAND", FILE).putExtra(EXTRA + "FILES_RES_ID", R.array.Audio573499_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio573499_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio573499_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio573499_track_types);
    }

    /**
     * All intents are started before anything runs, so a CANCEL is queued ahead of the LOAD or
     * EXPAND that follows it. A copy is returned so later broadcasts cannot change it.
     */
    private List<String> manage(Intent... intents) {
        heard.clear();
        for (Intent intent : intents) {
            device.app.startService(intent);
        }
        device.run();
        return new ArrayList<>(heard);
    }

    /**
     * Builds a playlist from the bundled files and titles without the manager, passing null
     * descriptions and types. The id decides isSameAs, and the repeat mode is set before expand so
     * the built playlist carries it.
     */
    private Playlist bundled(String id, Playlist.RepeatMode repeatMode) {
        Resources res = device.app.getResources();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, null);
        expander.repeatMode = repeatMode;
        return expander.expand(res.getStringArray(R.array.Audio573499_track_files),
                res.getStringArray(R.array.Audio573499_track_titles), null, null).build();
    }

    /**
     * With no saved file the start reports NOT_FOUND, then expands and saves the four bundled
     * tracks in order.
     */
    @Test
    public void firstStartExpandsBundledTracksAndSavesThem() throws Exception {
        listen();
        device.start();
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), heard);
        assertEquals(BUNDLED, device.rows());
        assertEquals(PlaylistStatus.SAVED, status());
        JSONArray items = savedFile().getJSONArray("items");
        assertEquals(4, items.length());
        assertEquals("Night Bells", items.getJSONObject(3).getString("title"));
        assertEquals("track_4.ogg", items.getJSONObject(3).getString("url"));
    }

    /**
     * A saved file half a day old is loaded instead of expanded, and the stored shuffle and repeat
     * modes are written back on the save.
     */
    @Test
    public void laterStartLoadsSavedFileWithStoredModes() throws Exception {
        writeOldSong(DAY / 2);
        device.modes().edit().putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        listen();
        device.start();
        assertEquals(asList("PLAYLIST_LOADED null", "PLAYLIST_SAVED null"), heard);
        assertEquals(asList("Old Song"), device.rows());
        assertEquals("SHUFFLE", savedFile().getString("playMode"));
        assertEquals("ALL_TRACKS", savedFile().getString("repeatMode"));
    }

    @Test
    public void loadRules() throws Exception {
        listen();
        writeOldSong(5000);
        Intent load = intent("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1000L);
        // The file is 5000 ms old, so a 1000 ms maximum age marks it STALE; the plain load intent
        // sets no maximum age and loads it.
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), manage(load));
        assertEquals(asList("PLAYLIST_LOADED null"), manage(Audio573499_PlaylistManager.createLoadIntent(device.app, FILE)));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("Old Song", Audio573499_PlaylistManager.getCurrentPlaylist().getItem(0).title);
        // An empty file name fails as a general ERROR broadcast, while a file holding an unusable
        // item fails as PLAYLIST_NOT_LOADED.
        assertEquals(asList("ERROR ERROR_LOADING"), manage(intent("LOAD", "")));
        device.playlist(0, "{'type':'video'}");
        assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), manage(load));
    }

    @Test
    public void expandAndSaveErrors() {
        listen();
        assertEquals(asList("ERROR ERROR_EXPANDING"), manage(expand()));
        assertEquals(asList("ERROR ERROR_SAVING"), manage(intent("SAVE", FILE)));
        Audio573499_PlaylistManager.setCurrentPlaylist(bundled("a", OFF));
        assertEquals(asList("ERROR ERROR_SAVING"), manage(intent("SAVE", "")));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertFalse(device.app.getFileStreamPath(FILE).exists());
    }

    /**
     * A CANCEL queued before a load or an expand ends it with the matching cancelled error, and
     * the stored status follows the last one.
     */
    @Test
    public void cancelEndsLaterLoadAndExpand() {
        listen();
        Audio573499_PlaylistManager.setCurrentPlaylist(bundled("a", OFF));
        assertEquals(asList("ERROR CANCELLED_LOADING"), manage(intent("CANCEL", null), intent("LOAD", FILE)));
        assertEquals(asList("ERROR CANCELLED_EXPANDING"), manage(intent("CANCEL", null), expand()));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    /**
     * While an expand runs, this item's action view is a ProgressBar; afterwards it is null again.
     */
    private MenuItem refreshItem() {
        return shadowOf(device.activity).getOptionsMenu().findItem(R.id.refresh);
    }

    /**
     * Refresh replaces the loaded song with the bundled list. A refresh whose playlist is cleared
     * before it runs fails, yet it still removes the progress view. Playback started by a row
     * click stays Playing through a further refresh and leaving the screen.
     */
    @Test
    public void refreshShowsProgressUntilExpanded() throws Exception {
        writeOldSong(0);
        device.start();
        assertEquals(asList("Old Song"), device.rows());
        assertTrue(refreshItem().isVisible());
        device.activity.onOptionsItemSelected(refreshItem());
        assertTrue(refreshItem().getActionView() instanceof ProgressBar);
        device.run();
        assertNull(refreshItem().getActionView());
        assertEquals(BUNDLED, device.rows());
        device.activity.onOptionsItemSelected(refreshItem());
        Audio573499_PlaylistManager.setCurrentPlaylist(null);
        device.run();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertNull(refreshItem().getActionView());
        device.row(0).performClick();
        device.run();
        device.activity.onOptionsItemSelected(refreshItem());
        device.controller.pause().stop();
        device.run();
        assertEquals(AudioService.PlaybackState.Playing, Audio573499_PlaylistManager.getCurrentPlaylist().state);
    }

    // Leaves the screen, finds a file of that age and that status, and comes back
    private List<String> restartWith(long age, PlaylistStatus status) throws Exception {
        device.controller.pause().stop();
        device.run();
        writeOldSong(age);
        device.app.getSharedPreferences(Audio573499_PlaylistManager.PLAYLISTMANAGER_SHAREDPREFS_NAME, 0)
                .edit().putString("STATUS", status.name()).commit();
        device.controller.restart().resume();
        device.run();
        return device.rows();
    }

    /**
     * A fresh file after SAVED is loaded, a two-day-old one is replaced by the bundled tracks, and
     * an EXPANDED status expands even when the file is fresh.
     */
    @Test
    public void restartLoadsAfterSavedAndExpandsAfterExpanded() throws Exception {
        device.start();
        assertEquals(asList("Old Song"), restartWith(0, PlaylistStatus.SAVED));
        assertEquals(BUNDLED, restartWith(2 * DAY, PlaylistStatus.SAVED));
        assertEquals(BUNDLED, restartWith(0, PlaylistStatus.EXPANDED));
    }

    // moves from index `from`: '+' next (manual), 'c' next (track completed), '-' previous
    private String step(Playlist.RepeatMode mode, int from, char move) {
        Playlist p = bundled("a", mode);
        p.setCurrentIndex(from);
        boolean moved = move == '-' ? p.moveToPrevious()
                : p.moveToNext(move == 'c' ? Playlist.AdvanceReason.COMPLETED : Playlist.AdvanceReason.MANUAL);
        return moved + " " + p.getCurrentIndex();
    }

    /**
     * isSameAs compares ids, not repeat modes, and the valid indices are 0 to 3. With OFF, '-'
     * from -1 goes to the last track and the ends do not wrap. ALL_TRACKS wraps both ways.
     * ONE_TRACK stays on the track when it completes, but a manual step at the ends fails.
     */
    @Test
    public void playlistRules() {
        Playlist p = bundled("a", OFF);
        assertTrue(p.isSameAs(bundled("a", ALL_TRACKS)));
        assertFalse(p.isSameAs(bundled("b", OFF)));
        assertFalse(p.isSameAs(null));
        assertTrue(p.isValidIndex(0) && p.isValidIndex(3));
        assertFalse(p.isValidIndex(-1) || p.isValidIndex(4));
        assertNull(p.getCurrentItem());
        assertEquals(asList("true 0", "true 3", "true 2", "false 3", "false 0"),
                asList(step(OFF, -1, '+'), step(OFF, -1, '-'), step(OFF, 1, '+'), step(OFF, 3, '+'), step(OFF, 0, '-')));
        assertEquals(asList("true 0", "true 3"), asList(step(ALL_TRACKS, 3, '+'), step(ALL_TRACKS, 0, '-')));
        assertEquals(asList("true 3", "false 3", "false 0", "true 1"),
                asList(step(ONE_TRACK, 3, 'c'), step(ONE_TRACK, 3, '+'), step(ONE_TRACK, 0, '-'), step(ONE_TRACK, 2, '-')));
        // Each shuffle keeps the current index 2 first and permutes all four indices. A manual
        // next then moves to the second entry of that order.
        p.playMode = Playlist.PlayMode.SHUFFLE;
        p.setCurrentIndex(2);
        for (int n = 0; n < 10; n++) {
            p.shuffle();
            assertEquals(2, (int) p.order.get(0));
            assertEquals(new TreeSet<>(asList(0, 1, 2, 3)), new TreeSet<>(p.order));
        }
        p.moveToNext(Playlist.AdvanceReason.MANUAL);
        assertEquals(p.order.get(1), Integer.valueOf(p.getCurrentIndex()));
    }
}
