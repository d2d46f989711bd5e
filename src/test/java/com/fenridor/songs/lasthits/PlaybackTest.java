/*
 * Drives playback through the screen and the AudioService that Device binds to it, with every
 * media source reported as 3000 ms long. Each helper runs the device until idle after its action,
 * so the asserts see the settled state. device.advance moves the main looper's clock, which is
 * what makes progress, blinking and track ends happen. assertPlaying, assertStopped and
 * assertResumed bundle the checks on service state, the title and time texts, the seek bar and the
 * activated row.
 */
package com.fenridor.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The titles the tests expect at rows 0 to 3 of the loaded playlist.
     */
    private static final String[] TITLES = {"Morning Tone", "Noon Chime", "Evening Pulse", "Night Bells"};
    private final Device device = new Device();
    /**
     * The same instance Device bound for the screen, because service() returns the one it already
     * keeps for that class.
     */
    private final AudioService service = device.service(AudioService.class);

    private void tap(int position) {
        device.row(position).performClick();
        device.run();
    }

    private void click(int id) {
        device.view(id).performClick();
        device.run();
    }

    private void context(int group, int position) {
        device.contextItem(group, position);
        device.run();
    }

    private boolean shown(int id) {
        return device.view(id).getVisibility() == View.VISIBLE;
    }

    private void assertPlaying(int index) {
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertEquals(TITLES[index], device.text(R.id.track_title));
        assertTrue(device.row(index).isActivated());
    }

    private void assertStopped() {
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("0:00", device.text(R.id.time_current));
        assertEquals(0, ((SeekBar) device.view(R.id.seekbar)).getProgress());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
    }

    /**
     * The position must lie within 500 ms after paused, so paused 1000 accepts 1000 to 1499: play
     * continued rather than restarting.
     */
    private void assertResumed(int paused) {
        assertTrue(service.getPosition() >= paused && service.getPosition() < paused + 500);
    }

    /**
     * A 3000 ms source shows a total of 0:03; at 2500 ms the time reads 0:02 in whole seconds, and
     * the bar may lag up to 500 ms.
     */
    @Test
    public void tapRowPlaysTrack() {
        device.start();
        tap(1);
        assertPlaying(1);
        assertFalse(device.row(0).isActivated());
        assertEquals(3000, ((SeekBar) device.view(R.id.seekbar)).getMax());
        assertEquals("0:03", device.text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        device.advance(2500);
        assertEquals("0:02", device.text(R.id.time_current));
        int progress = ((SeekBar) device.view(R.id.seekbar)).getProgress();
        assertTrue(progress >= 2000 && progress <= 2500);
    }

    /**
     * While paused, time_current is visible at one 500 ms check and not at the next, and the
     * position holds still over 2 s.
     */
    @Test
    public void pauseBlinksAndPlayResumes() {
        device.start();
        tap(0);
        device.advance(1000);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertTrue(shown(R.id.play));
        device.advance(500);
        boolean first = shown(R.id.time_current);
        device.advance(500);
        assertNotEquals(first, shown(R.id.time_current));
        int paused = service.getPosition();
        device.advance(2000);
        assertEquals(paused, service.getPosition());
        click(R.id.play);
        assertPlaying(0);
        assertResumed(paused);
        assertTrue(shown(R.id.time_current));
    }

    @Test
    public void stopResetsControls() {
        device.start();
        tap(2);
        device.advance(1000);
        // Stop is picked from the options menu.
        device.activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        device.run();
        assertStopped();
        assertEquals("", device.text(R.id.track_title));
    }

    @Test
    public void prevAndNext() {
        // Before the playlist loads, next only shows the no-playlist toast.
        device.startUnloaded();
        device.view(R.id.next).performClick();
        assertEquals(device.activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        device.run();
        // With no playlist in the service, next and prev only move the activated row and playback
        // stays stopped; once row 1 plays they play the tracks next to it.
        service.setPlaylist(null);
        click(R.id.next);
        click(R.id.next);
        assertTrue(device.row(1).isActivated());
        click(R.id.prev);
        assertTrue(device.row(0).isActivated());
        assertFalse(device.row(1).isActivated());
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        tap(1);
        click(R.id.next);
        assertPlaying(2);
        click(R.id.prev);
        click(R.id.prev);
        assertPlaying(0);
    }

    /**
     * Dragging to the middle of the 3000 ms bar lands between 1000 and 2000, and the player
     * follows within 100 ms.
     */
    @Test
    public void seekBarSeeks() {
        device.start();
        tap(0);
        SeekBar bar = device.view(R.id.seekbar);
        drag(bar, 0.5f);
        int progress = bar.getProgress();
        assertTrue(progress > 1000 && progress < 2000);
        assertTrue(Math.abs(service.getPosition() - progress) < 100);
        assertEquals("0:01", device.text(R.id.time_current));
        // A seek made on the service shows on the bar and the time text.
        service.seekTo(2500);
        device.run();
        assertEquals(2500, bar.getProgress());
        assertEquals("0:02", device.text(R.id.time_current));
    }

    /**
     * Presses at the left edge, then moves and lifts at that fraction of the width, all at half
     * height and with one timestamp.
     */
    private void drag(View view, float fraction) {
        long now = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, view.getWidth() * fraction, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, view.getWidth() * fraction, y, 0));
        device.run();
    }

    /**
     * Each indicator toasts its mode, sets it on the service, stores it in the preferences and
     * changes its colour filter; switching shuffle back restores the first filter.
     */
    @Test
    public void indicatorsSwitchModes() {
        device.start();
        ImageButton shuffle = device.view(R.id.indicator_shuffle);
        ImageButton repeat = device.view(R.id.indicator_repeat);
        Object shuffleOff = shuffle.getColorFilter();
        Object repeatOff = repeat.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlayMode.SHUFFLE, service.getPlayMode());
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        assertNotEquals(shuffleOff, shuffle.getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals("ONE_TRACK", prefs("REPEAT_MODE"));
        assertNotEquals(repeatOff, repeat.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlayMode.SEQUENTIAL, service.getPlayMode());
        assertEquals(shuffleOff, shuffle.getColorFilter());
    }

    private String prefs(String key) {
        return device.modes().getString(key, null);
    }

    /**
     * With repeat off, track 2 ends into 3 and track 3 ends stopped. The first repeat click makes
     * a track replay from its start, and the second makes track 3 end into track 0. With shuffle
     * and the order 0, 3, 1, 2, track 3 ends into track 1.
     */
    @Test
    public void trackEndFollowsModes() {
        device.start();
        tap(2);
        device.advance(3000);
        assertPlaying(3);
        device.advance(3000);
        assertStopped();
        click(R.id.indicator_repeat);
        tap(1);
        device.advance(3000);
        assertPlaying(1);
        assertTrue(service.getPosition() < 1000);
        click(R.id.indicator_repeat);
        tap(3);
        device.advance(3000);
        assertPlaying(0);
        click(R.id.indicator_shuffle);
        service.getPlaylist().order = List.of(0, 3, 1, 2); // a fixed shuffled order
        tap(3);
        device.advance(3000);
        assertPlaying(1);
    }

    /**
     * Groups 14 and 15 play the row, 16 pauses, 17 stops and 18 rewinds to 0; 16 and 17 on row 1
     * leave row 0 playing.
     */
    @Test
    public void contextGroupsControlTheRow() {
        device.start();
        context(14, 2);
        assertPlaying(2);
        context(15, 0);
        assertPlaying(0);
        device.advance(1500);
        context(16, 1);
        context(17, 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        context(16, 0);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        context(18, 0);
        assertEquals(0, service.getPosition());
        assertEquals("0:00", device.text(R.id.time_current));
        context(17, 0);
        assertStopped();
    }

    /**
     * With its playlist dropped, the service gets PLAY for track 2 along with the playlist id and
     * a PendingIntent that loads the playlist file; it must load that playlist and then play track
     * 2.
     */
    @Test
    public void playLoadsPlaylistItDoesNotHold() {
        device.start();
        String id = service.getPlaylist().id;
        service.setPlaylist(null);
        Intent load = Audio573499_PlaylistManager.createLoadIntent(device.app, "Audio573499_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, device.app, AudioService.class)
                .putExtra("com.fenridor.songs.lasthits.extra.TRACK_INDEX", 2)
                .putExtra("com.fenridor.songs.lasthits.extra.PLAYLIST_ID", id)
                .putExtra("com.fenridor.songs.lasthits.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(device.app, 1, load, 0));
        device.app.startService(play);
        device.run();
        assertEquals(id, service.getPlaylist().id);
        assertPlaying(2);
    }

    @Test
    public void unplayableTrackShowsError() throws Exception {
        // lost.ogg cannot be played, so the service stops and the title shows the failure.
        device.playlist(0, "{'title':'Lost Song','url':'lost.ogg','type':'file'}");
        device.start();
        tap(0);
        assertStopped();
        assertEquals("Unable to play Lost Song", device.text(R.id.track_title));
    }

    /**
     * Tapping another row while paused starts it from 0, and tapping the paused row resumes it;
     * after a group 17 stop, play starts from 0 again.
     */
    @Test
    public void playResumesOnlyThePausedTrack() {
        device.start();
        tap(0);
        device.advance(1000);
        click(R.id.pause);
        tap(1);
        assertPlaying(1);
        assertTrue(service.getPosition() < 500);
        device.advance(1000);
        click(R.id.pause);
        int paused = service.getPosition();
        tap(1);
        assertPlaying(1);
        assertResumed(paused);
        context(17, 1);
        click(R.id.play);
        assertPlaying(1);
        assertTrue(service.getPosition() < 500);
    }

    @Test
    public void playerErrorStopsLongTrack() {
        // 3675000 ms is 1 h 1 min 15 s, shown as 1:01:15; the error scheduled 1000 ms in stops
        // playback and names the track.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3675000, 0);
        info.scheduleErrorAtOffset(1000, 1, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> info);
        device.start();
        tap(1);
        assertEquals("1:01:15", device.text(R.id.time_total));
        device.advance(1000);
        assertStopped();
        assertEquals("Unable to play Noon Chime", device.text(R.id.track_title));
    }
}
