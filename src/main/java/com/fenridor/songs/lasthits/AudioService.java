/*
 * Holds at most one MediaPlayer and moves it through Preparing, Playing, Paused and Stopped,
 * copying each state into the held Playlist and into a STATE_CHANGED broadcast. Commands come in
 * as start intents to onStartCommand, while bound clients read state and call seekTo or the
 * repeat-mode setter on the instance returned by onBind. A PLAY for a playlist the service does
 * not hold is parked until the manager's onPlaylistLoaded hops to the main thread through handler
 * and starts it. The end of a track and player errors return through the MediaPlayer listener
 * methods, which either advance the playlist or stop.
 */
package com.fenridor.songs.lasthits;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Clients bind to it for its state and
 * start it with the PLAY, PAUSE, STOP, PREV and NEXT actions; it reports through local
 * broadcasts. Everything but the two static playlist callbacks runs on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * isLoaded counts only Playing and Paused as having a prepared player, so getDuration,
     * getPosition and seekTo treat Preparing like Stopped.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.fenridor.songs.lasthits.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.fenridor.songs.lasthits.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.fenridor.songs.lasthits.audio.action.STOP";
    private static final String ACTION_PREV = "com.fenridor.songs.lasthits.audio.action.PREV";
    private static final String ACTION_NEXT = "com.fenridor.songs.lasthits.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.fenridor.songs.lasthits.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.fenridor.songs.lasthits.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.fenridor.songs.lasthits.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.fenridor.songs.lasthits.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.fenridor.songs.lasthits.extra.PLAYER_TYPE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.fenridor.songs.lasthits.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.fenridor.songs.lasthits.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.fenridor.songs.lasthits.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.fenridor.songs.lasthits.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.fenridor.songs.lasthits.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.fenridor.songs.lasthits.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.fenridor.songs.lasthits.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.fenridor.songs.lasthits.broadcast.ERROR";

    /**
     * The running instance, read by the static callbacks on the playlist manager's worker thread.
     */
    private static volatile AudioService instance;

    /**
     * Where the next prepared track starts, in ms; used once, then reset.
     */
    public int resumePosition;

    /**
     * Bound to the main looper, so the static playlist callbacks can move their work off the
     * manager's worker thread before touching player or playlist.
     */
    private Handler handler;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /**
     * The item last handed to the player. Kept after a stop, so TRACK_CHANGED is sent only when
     * another item starts.
     */
    private AudioItem trackItem;
    /**
     * A PLAY for a playlist the service does not hold waits here until the manager loads it.
     */
    private String pendingPlaylistId;
    /**
     * -1 means the PLAY gave no index; playPending then falls back to the loaded playlist's
     * current index, or 0.
     */
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        // handler is set before instance is published through the volatile write, so a callback
        // that sees instance also sees a ready handler.
        handler = new Handler(Looper.getMainLooper());
        instance = this;
    }

    @Override
    public void onDestroy() {
        // instance is cleared first so no new callbacks get posted, then
        // removeCallbacksAndMessages drops any already queued, so none runs against a destroyed
        // service.
        instance = null;
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent yields a null action, which matches no branch; the service then just
        // returns.
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            play(intent);
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_PREV.equals(action)) {
            // A track plays only when the playlist reports that it moved; otherwise the current
            // playback carries on.
            if (playlist != null && playlist.moveToPrevious()) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // without a new start request.
        return START_NOT_STICKY;
    }

    /**
     * Called by the playlist manager on its worker thread once it has loaded a playlist.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // The volatile field is read once into a local, so a concurrent onDestroy cannot null it
        // between the check and the post.
        final AudioService service = instance;

        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread and does nothing unless the loaded id matches the
                    // parked request.
                    service.playPending(loaded);
                }
            });
        }
    }

    /**
     * Called by the playlist manager on its worker thread after expanding a playlist. The screen
     * hands the expanded list over itself; here the list only takes the service's state.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;

        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only a list that isSameAs the held playlist takes over its state; any other
                    // expanded list is left as it is.
                    if (expanded.isSameAs(service.playlist)) {
                        expanded.state = service.state;
                    }
                }
            });
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;

        if (playlist != null) {
            // The new playlist starts out with the service's current state; after that, setState
            // keeps the two in step.
            playlist.state = state;
        }
    }

    /**
     * Cache-driven auto-play, which the screen always switches off: nothing plays by itself.
     */
    public void setAutoPlay(boolean autoPlay) {
    }

    public PlaybackState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getTitle() {
        AudioItem item = getCurrentItem();

        return item != null && item.title != null ? item.title : "";
    }

    public boolean isLoaded() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();

        return item != null && item.isRemote();
    }

    public int getDuration() {
        // Relies on player being non-null while Playing or Paused: stop releases the player
        // together with setting Stopped, and playTrack sets a new player before any Preparing.
        return isLoaded() ? player.getDuration() : -1;
    }

    public int getPosition() {
        return isLoaded() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (isLoaded()) {
            player.seekTo(position);

            // The broadcast goes out as soon as the seek is requested, not when the player
            // finishes seeking.
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            send(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlayMode getPlayMode() {
        return playlist != null ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * A TRACK_INDEX below 0 or missing resumes a paused track, else plays the current one (or the
     * first). A given index resumes when it names the paused item, else plays that track.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        // A PLAY without a playlist id always uses the playlist already held.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Not held here: ask the manager to load it, onPlaylistLoaded plays it
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;

            // With no load intent the request stays parked and starts only if a playlist with that
            // id is loaded later.
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

            if (load != null) {
                try {
                    load.send();
                }
                catch (PendingIntent.CanceledException e) {
                    // A cancelled load drops the parked request, so a later onPlaylistLoaded for
                    // that id does not start it.
                    pendingPlaylistId = null;
                }
            }

            return;
        }

        if (playlist == null) {
            return;
        }

        if (index < 0) {
            if (isPaused()) {
                resume();
                return;
            }

            // With no index and nothing paused: a current index of -1 (none chosen yet) plays
            // track 0, and a current index of 3 replays track 3.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        else if (isPaused() && AudioItem.sameItem(playlist.getItem(index), trackItem)) {
            playlist.setCurrentIndex(index);
            resume();
            return;
        }

        playTrack(index);
    }

    private void playPending(Playlist loaded) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            int index = pendingTrackIndex;

            pendingPlaylistId = null;
            pendingTrackIndex = -1;
            setPlaylist(loaded);
            playTrack(index >= 0 ? index : Math.max(loaded.getCurrentIndex(), 0));
        }
    }

    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);

        // A null item leaves the current player, index and state untouched.
        if (item == null) {
            return;
        }

        // The old player is released before the index moves, so two players never exist at the
        // same time.
        releasePlayer();
        playlist.setCurrentIndex(index);

        // Replaying the same item, as with a one-track repeat or a PLAY after a stop, sends no
        // TRACK_CHANGED.
        if (!AudioItem.sameItem(item, trackItem)) {
            trackItem = item;
            send(newBroadcast(BROADCAST_TRACK_CHANGED));
        }

        player = new MediaPlayer();
        // Listeners are attached before prepareAsync so the result of preparing always reaches
        // onPrepared or onError.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            if (item.hasSource()) {
                String folder = playlist.folder;
                // With folder "hits" and url "a.mp3" this opens "hits/a.mp3"; a null or empty
                // folder opens "a.mp3" at the asset root.
                String path = folder != null && !folder.isEmpty() ? folder + "/" + item.url : item.url;
                AssetFileDescriptor fd = getAssets().openFd(path);

                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                finally {
                    // MediaPlayer allows the descriptor to be closed once setDataSource returns,
                    // so the asset is closed at once, even if setDataSource threw.
                    fd.close();
                }
            }
            else {
                player.setDataSource(item.url);
            }
        }
        catch (IOException | RuntimeException e) {
            // A missing asset or a url the player rejects ends up here: the state becomes Stopped
            // and ERROR is broadcast, without ever entering Preparing.
            fail();
            return;
        }

        // Preparing is broadcast before prepareAsync, so clients can show it while a stream
        // buffers.
        setState(PlaybackState.Preparing);

        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getTitle());
        send(intent);

        // Preparing asynchronously keeps network buffering off the main thread; onPrepared or
        // onError follows later.
        player.prepareAsync();
    }

    private void pause() {
        // Ignored unless Playing; a player that is still Preparing, or one already Stopped, is
        // left alone.
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // Both callers check isPaused first, so player is a prepared, non-null player here.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /**
     * Stops, then reports the failed track (the screen shows ERROR after blanking on Stopped).
     */
    private void fail() {
        // Stop goes first so the Stopped broadcast comes before ERROR; getTitle still reads the
        // failed item because stop leaves the playlist's index as it is.
        stop();

        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.player_unable_to_play, getTitle()));
        send(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Nulling after release makes a repeated call harmless; stop, playTrack and onDestroy
            // may each run it on the same player.
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;

        if (playlist != null) {
            playlist.state = newState;
        }

        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        send(intent);
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // The intent now carries CATEGORY_DEFAULT, so only receivers whose filters list that
        // category match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(Intent intent) {
        // LocalBroadcastManager keeps these reports inside the app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // With resumePosition 45000 the track starts at 45 s; resetting it to 0 makes the
        // following track start at its beginning.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
            resumePosition = 0;
        }

        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The playlist decides what follows: the same track under ONE_TRACK, the next in its play
     * order, the first again under ALL_TRACKS, or nothing after the last.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // With no playlist, or when moveToNext declines, playback stops and releases the player
        // instead of leaving it finished.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion for this track.
        return true;
    }
}
