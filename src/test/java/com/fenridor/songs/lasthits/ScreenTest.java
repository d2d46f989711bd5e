/*
 * Checks the main screen: the first list and idle controls, theme colours, share and go-to-track
 * menu items, shuffle and repeat menus, the long-press menu and shared text, state kept through
 * rotation, and the restored scroll position. Helpers select option items by id and run the queued
 * work. Others read the text of the next ACTION_SEND activity and open a row's long-press dialog.
 */
package com.fenridor.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final Device device = new Device();

    private String str(int id) {
        return device.app.getString(id);
    }

    /**
     * Runs afterwards so the menu action's queued work is done before checks.
     */
    private void select(int id) {
        shadowOf(device.activity).getOptionsMenu().performIdentifierAction(id, 0);
        device.run();
    }

    /**
     * Consumes the next started activity, so each call checks exactly one share.
     */
    private String sent() {
        Intent intent = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private AlertDialog longPress(int position) {
        device.row(position).performLongClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the dialog's entry titles through its list adapter.
     */
    private static List<String> entries(AlertDialog menu) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = menu.getListView().getAdapter();
        for (int n = 0; n < adapter.getCount(); n++) {
            titles.add(adapter.getItem(n).toString());
        }
        return titles;
    }

    /**
     * With nothing playing, the title reads no_track, both times read 0:00 and only play shows.
     * The bars use the primary colour with on_primary icons and text, and the repeat indicator
     * uses on_primary_swatch. Clicking row 2 makes only that row bold.
     */
    @Test
    public void screenOpensWithTracksIdleControlsAndThemeColours() {
        Audio573499 activity = device.start();
        ActionBar bar = activity.getActionBar();
        assertEquals(str(R.string.Audio573499_activity_title), bar.getTitle());
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals(Arrays.asList("Morning Tone", "Noon Chime", "Evening Pulse", "Night Bells"), device.rows());
        assertEquals(str(R.string.no_track), device.text(R.id.track_title));
        assertEquals("0:00 0:00", device.text(R.id.time_current) + " " + device.text(R.id.time_total));
        assertEquals(View.VISIBLE, device.view(R.id.play).getVisibility());
        assertEquals(View.GONE, device.view(R.id.pause).getVisibility());
        int on = device.app.getColor(R.color.on_primary);
        assertEquals(device.app.getColor(R.color.primary),
                ((ColorDrawable) device.view(R.id.music_controls).getBackground()).getColor());
        assertEquals(new PorterDuffColorFilter(on, PorterDuff.Mode.SRC_IN),
                device.<ImageView>view(R.id.next).getColorFilter());
        assertEquals(new PorterDuffColorFilter(device.app.getColor(R.color.on_primary_swatch), PorterDuff.Mode.SRC_IN),
                device.<ImageView>view(R.id.indicator_repeat).getColorFilter());
        assertEquals(on, device.<TextView>view(R.id.time_total).getCurrentTextColor());

        device.row(2).performClick();
        device.run();
        assertEquals(Typeface.BOLD, device.row(2).getTypefaceStyle());
        assertEquals(Typeface.NORMAL, device.row(1).getTypefaceStyle());
    }

    /**
     * Before any track, share names the activity title and go-to-track shows a toast. While
     * playing, the share gives only title and URL; after stop it adds the tags in parentheses.
     */
    @Test
    public void shareTellsWhatPlaysAndGotoTellsNothingPlays() throws Exception {
        device.playlist(0, "{'title':'A','url':'track_1.ogg','album':'Al','artist':'Ar','year':'2021','type':'file'},"
                + "{'title':'B','url':'track_2.ogg','type':'file'}");
        device.start();
        select(R.id.share);
        assertEquals("Listening to " + str(R.string.Audio573499_activity_title), sent());
        select(R.id.goto_current_track);
        assertEquals(str(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        device.row(0).performClick();
        device.run();
        select(R.id.share);
        assertEquals("Listening to A track_1.ogg", sent());
        select(R.id.stop);
        select(R.id.share);
        assertEquals("Listening to A (Al, Ar, 2021) track_1.ogg", sent());
    }

    /**
     * Stored SHUFFLE and ALL_TRACKS check their items. Switching stores SEQUENTIAL and ONE_TRACK
     * and passes the repeat mode to AudioService; onPrepareOptionsMenu refreshes the checks.
     */
    @Test
    public void modeMenusCheckStoredModesAndSwitchThem() {
        device.modes().edit().putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        Audio573499 activity = device.start();
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        select(R.id.shuffle_mode_off);
        select(R.id.repeat_mode_single);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals("SEQUENTIAL", device.modes().getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", device.modes().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, device.service(AudioService.class).getRepeatMode());
    }

    /**
     * Group 4 shares. Without a playlist it shows error_no_playlist. Otherwise the dialog is
     * titled with the track and lists five entries, and the ringtone entry is dropped when the
     * phone type is none.
     */
    @Test
    public void longPressMenuOffersTrackActionsAndShares() {
        device.startUnloaded();
        device.contextItem(4, 0);
        assertEquals(str(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());

        device.start();
        AlertDialog menu = longPress(1);
        assertEquals("Noon Chime", shadowOf(menu).getTitle());
        assertEquals(Arrays.asList(str(R.string.audio_context_menu_track_info), str(R.string.audio_context_menu_ringtone),
                str(R.string.audio_context_menu_notification_sound), str(R.string.audio_context_menu_alarm_sound),
                str(R.string.audio_context_menu_share)), entries(menu));
        shadowOf(menu).clickOnItem(4);
        device.run();
        assertEquals("Listening to Noon Chime track_2.ogg", sent());

        shadowOf(device.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(entries(longPress(1)).contains(str(R.string.audio_context_menu_ringtone)));
    }

    /**
     * Only the tags present appear, in album, artist, year order. A track without a title shares
     * just its URL, and position 9 is past the end, giving a toast.
     */
    @Test
    public void sharedTrackTextListsTheTagsItHas() throws Exception {
        device.playlist(0, "{'title':'A','url':'track_1.ogg','album':'Al','year':'2001','type':'file'},"
                + "{'title':'B','url':'track_2.ogg','artist':'Ar','year':'2002','type':'file'},"
                + "{'title':'C','url':'track_3.ogg','year':'2003','type':'file'},{'url':'track_4.ogg','type':'file'}");
        device.start();
        List<String> texts = Arrays.asList("A (Al, 2001) track_1.ogg", "B (Ar, 2002) track_2.ogg",
                "C (2003) track_3.ogg", "track_4.ogg");
        for (int n = 0; n < texts.size(); n++) {
            device.contextItem(4, n);
            assertEquals("Listening to " + texts.get(n), sent());
        }
        device.contextItem(4, 9);
        assertEquals(str(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }

    /**
     * After the track info dialog for the live track opens, rotation keeps it showing and restores
     * its fields: blank tags, the description, and the URL as lastMetadataHtml. When rebuilt from
     * saved state while status is LOADING, the title comes from the state and needRefresh is set.
     */
    @Test
    public void rotationBringsBackTheSavedState() throws Exception {
        String live = "http://127.0.0.1:0/live";
        device.playlist(0, "{'title':'Radio','url':'" + live + "','description':'News','type':'live'},"
                + "{'title':'B','url':'track_2.ogg','type':'file'}");
        device.start();
        device.row(1).performClick();
        device.run();
        shadowOf(longPress(0)).clickOnItem(0);
        device.run();

        Audio573499 rotated = device.rotate();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList("Radio", "", "", "", "", "News", live, true),
                Arrays.asList(rotated.trackInfoTitle, rotated.trackInfoArtist, rotated.trackInfoAlbum, rotated.trackInfoYear,
                        rotated.trackInfoShoutcast, rotated.trackInfoDescription, rotated.lastMetadataHtml,
                        rotated.showingTrackInfo));

        // Built again while the playlist manager is still loading: the flags come from the state
        Bundle state = new Bundle();
        device.controller.saveInstanceState(state);
        device.app.getSharedPreferences(Audio573499_PlaylistManager.PLAYLISTMANAGER_SHAREDPREFS_NAME, 0)
                .edit().putString("STATUS", "LOADING").commit();
        Audio573499 rebuilt = Robolectric.buildActivity(Audio573499.class).create(state).get();
        assertEquals("B", ((TextView) rebuilt.findViewById(R.id.track_title)).getText().toString());
        assertTrue(ReflectionHelpers.<Boolean>getField(rebuilt, "needRefresh"));
    }

    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void listScrollsBackToTheFirstVisibleRow() {
        device.start();
        device.view(R.id.recycler).scrollTo(0, device.row(2).getTop());
        device.controller.pause().stop().destroy();
        assertEquals(2, device.activity.getPreferences(0).getInt("listIndex", -1));

        device.start();
        assertEquals(device.row(2).getTop(), device.view(R.id.recycler).getScrollY());
    }
}
