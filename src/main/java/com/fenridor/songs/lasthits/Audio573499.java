/*
 * Runs a playlist screen: a list of audio tracks with play, pause, seek, previous, next, shuffle
 * and repeat controls. Playback itself happens in a bound AudioService, and download and pin state
 * live in a bound AudioCacheService. The playlist either comes from Audio573499_PlaylistManager,
 * which loads, expands and saves it in the background and reports back through local broadcasts,
 * or is built at once from resource arrays in onCreate. onStart binds both services and registers
 * the receivers, and onStop saves, unbinds and unregisters, so the playlist and audioService
 * fields are only reliable between those calls. Each newly arrived playlist is matched against the
 * one the service holds so the current track survives, and a long press on a row opens a context
 * menu whose group id picks the action and whose item id carries the row.
 */
package com.fenridor.songs.lasthits;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click listener for the control buttons, and as the item click and context menu
 * listener of the PlaylistAdapter it creates in refreshAdapter, so taps on rows land in
 * onItemClick and long presses in onCreateContextMenu.
 */
public class Audio573499 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It lies
     * outside 1 to 3, which are taken by the storage permission requests, so the two kinds of
     * result never collide.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Set by onToolbarSwatchReady when a real color arrives, and used there as the background of
     * the music controls bar.
     */
    private int toolbarColor;

    /**
     * Each receiver field is null while unregistered. onStart creates and registers only the null
     * ones, and onStop unregisters and nulls them, so a start after a stop registers fresh
     * instances without doubling any.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared by onStop when set; cancelling lets doInBackground leave its loops
     * early through the isCancelled checks.
     */
    private MetadataLoaderTask metadataTask;

    /**
     * Content view of the track info dialog, inflated once in onCreateDialog for id 2.
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll position; it stays null
     * until that dialog has been created.
     */
    private View trackInfoView;
    /**
     * Position of this class in the activity_000_classes array, found in onCreate, or -1 when the
     * class is absent. Used to fetch the activity title for share text fallbacks.
     */
    int activityIndex = -1;
    /**
     * Vertical scroll of the track info dialog. showTrackInfo resets it to 0 for a new item,
     * onSaveInstanceState captures it from the live view, and onPrepareDialog scrolls back to it.
     */
    int infoScrollY;
    /**
     * These six strings are the content of the track info dialog. showTrackInfo fills them,
     * onPrepareDialog shows a section only when its string is non-empty, and all of them
     * round-trip through the saved instance state so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched for the progress dialog (id 3). It is set before
     * showDialog(3), cleared by showTrackInfo or when the fetch is cancelled, and saved as a
     * parcelable so a recreated activity knows a lookup was under way.
     */
    AudioItem pendingItem;
    /**
     * Background lookup behind the progress dialog, kept so onDestroy or a cancel of that dialog
     * can stop it. showTrackInfo clears it once results arrive.
     */
    TrackInfoTask currentTask;
    /**
     * Url checked by isNewMetadataHtml: a live stream whose url equals it shows empty metadata
     * instead of starting a new fetch. Saved and restored with the instance state.
     */
    volatile String lastMetadataHtml;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether the title may be overwritten or
     * cleared.
     */
    private String statusText;
    /**
     * True when the playlist goes through Audio573499_PlaylistManager rather than the resource
     * arrays; onStop then saves it and onRestart may reload or expand it.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to play track 0 once both the playlist and the service are available.
     * onServiceConnected and refreshAdapter consume it and reset it to false.
     */
    private boolean startFromBeginning;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu, null before the menu is built or when the refresh item
     * was removed. progressPending records a request to show the spinner that arrived before the
     * item existed.
     */
    private MenuItem refreshItem;
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh action; set for playlists that go through the
     * playlist manager and saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be visible; its OK button and its cancel both
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It may be swapped for the service's own instance when both
     * describe the same playlist, so index changes made by the service are seen here too.
     */
    private Playlist playlist;
    /**
     * Obtained from the LocalBinder on connection and nulled in onDestroy. Nearly every control
     * path checks it for null, because binding completes only after onStart has returned.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioCacheCallback serviceHolder;
    /**
     * The control views are found with findViewById on first use and cached here; onStop drops
     * seekBar and titleView so they are looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Menu action (1 ringtone, 2 notification, 3 alarm) and row position of a sound request
     * waiting on a permission prompt; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestPosition = -1;
    /**
     * Read from PodcastPreferences on every start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Colors for the controls. applyThemeColors replaces them, except that primaryColor keeps this
     * initial value when it is called with -1 and the toolbar theme attribute resolves to 0.
     * secondaryColor tints the shuffle and repeat indicators in their off state.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound is true while connected; serviceBinding marks a bind call already made, so
     * onStart doesn't issue a second bind before the first connects. onStop resets both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Whether the cache service is bound; set by cacheConnection and cleared by onStop or on
     * disconnect.
     */
    private boolean cacheBound;
    /**
     * Switches for the context menu entries; each gates both adding its entry and acting on it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Whether the share action is pinned to the action bar or removed from the options menu.
     */
    private boolean shareOptionEnabled = true;

    /**
     * Phase of the paused-time blink: each run of the blink task shows the time view when true and
     * hides it when false, then flips the flag.
     */
    private boolean progressToggle = false;

    /**
     * Yields the string audio_event, formatting the lower-cased word into a fixed pattern; every
     * caller discards the result.
     */
    private final static String getAudioEventName() {
        return String.format("%s_event", "Audio".toLowerCase());
    }

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread; showTrackInfo and the info lookups rely on that.
     */
    private final Handler handler = new Handler();

    /**
     * Shared by all instances; isParentReachable asks it whether up navigation has a parent.
     */
    private static AndromoActivity.NavigationHelper navigationHelper =
            new AndromoActivity.NavigationHelper();

    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    private static boolean enabledByDefault = true;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none. It is played once
     * when the service connects or the adapter is refreshed with a service present, then reset to
     * -1 so it fires only once.
     */
    private int autoPlayTrack = -1;

    // Music service connection
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder comes from the same process and exposes the service through serviceRef.
            // audioService must be set before updateControls runs, since that method reads it to
            // decide whether the controls are live.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;

            // Update list controls
            updateControls();
            isDebugLogging();

            // Resume the blink if the loaded playlist is paused
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // The local playlist needs to be associated with the audio service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Only a non-empty service list is consulted. When it describes some other list,
                // nothing is handed over, so isPlaylistPlaying stays false and the controls stay
                // idle until play is pressed on this screen.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If service has the matching playlist, restore it which will get the current play index
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // isCacheSyncEnabled returns false, so this call always switches the
                        // service's auto-play off.
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(isCacheSyncEnabled());
                        isCacheSyncEnabled();
                        // Pointing the adapter at the same instance as the activity makes row
                        // highlighting follow the service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // If service doesn't have a playlist, just give it the local one
                else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(isCacheSyncEnabled());
                }

                isCacheSyncEnabled();

                // A requested track takes priority over a start from the top. Both flags are
                // cleared after either one plays, so refreshAdapter won't start playback a second
                // time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                }
                else if (startFromBeginning) {
                    playTrack(0);
                    startFromBeginning = false;
                }
            }

            // After binding to service, make sure indicators are updated
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    // Audio cache service connection
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same in-process binder pattern as the audio connection.
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();

            cacheBound = true;

            // Switch the service to the shared cache file
            AudioCacheService service = audioCacheService;

            // Points the cache service at the shared cache file. With no cache map loaded yet it
            // switches with false; with a map already on the shared file nothing happens; with a
            // map that has no file name it switches with true; with a map on another named file,
            // that file is saved and released first and then the switch is made with false.
            if ("audio_cache.dat".length() > 0) {
                if (service.cacheMap != null) {
                    if (!"audio_cache.dat".equals(service.currentFileName)) {
                        if (service.currentFileName == null || service.currentFileName.length() <= 0) {
                            service.switchCache("audio_cache.dat", true);
                        }
                        else {
                            service.saveFile(service.currentFileName);
                            service.release(service.currentFileName);
                            service.switchCache("audio_cache.dat", false);
                        }
                    }
                }
                else {
                    service.switchCache("audio_cache.dat", false);
                }
            }

            // Merge this activity's own cache file into the shared one
            AudioCacheService mergeService = audioCacheService;

            // When this activity's own cache file exists and isn't the one in use,
            // AudioCacheLoader is started with the merge-and-delete flag so its entries are folded
            // into the shared file.
            if ("Audio573499_cache.dat".length() > 0
                    && !AudioCacheService.isNotFound(mergeService, "Audio573499_cache.dat")
                    && !"Audio573499_cache.dat".equals(mergeService.currentFileName)) {
                Intent intent = new Intent(mergeService, AudioCacheLoader.class);
                intent.putExtra("com.fenridor.songs.lasthits.extra.FILENAME", "Audio573499_cache.dat");
                intent.putExtra("com.fenridor.songs.lasthits.extra.MERGE_AND_DELETE", true);
                mergeService.startService(intent);
            }

            isCacheSyncEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // serviceHolder goes with the binding, and cacheBound false lets the next onStart bind
            // again.
            cacheBound = false;
            serviceHolder = null;
            isCacheSyncEnabled();
        }
    };

    // Blinks the current time while playback is paused
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (progressToggle) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                progressToggle = !progressToggle;
            }
        }
    });

    /**
     * Builds the share text for one item: its title, then a bracket with album, artist and year in
     * that order for whichever are non-empty, then its url when hasUrl is true, all inside the
     * listening_to string. For title Song, no album, artist Band and year 2001 the argument is
     * Song (Band, 2001). Without a title only the url is used, and a null item or one with neither
     * gives an empty argument.
     */
    private String formatItemTitle(AudioItem item) {
        String title = "";

        if (item != null) {
            String trackTitle = item.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                title = trackTitle;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The bracket appears only when at least one part is present, and commas go only
                // between present parts, so there is never a leading or doubled comma.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // A single space separates the title text from the url.
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.url;
                }
            }
            else {
                String url = item.url;

                if (url != null && url.length() > 0) {
                    title = item.url;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * ringtoneType is the context-menu group code 1, 2 or 3, not a RingtoneManager constant. It
     * doubles as the permission request code, which onRequestPermissionsResult maps back to a
     * RingtoneManager type. index is the playlist position and waits in pendingRequestPosition until
     * the result arrives.
     */
    private void checkPermissionAndSetRingtone(int ringtoneType, int index) {
        // Stored first because the rationale dialog answers later and its OK button reads
        // pendingRequestCode to build the permission request; onRequestPermissionsResult later
        // reads the position.
        pendingRequestCode = ringtoneType;
        pendingRequestPosition = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // showPermissionDialog routes its Cancel button to this same
                                    // listener, so BUTTON_NEGATIVE is the Cancel press; any answer
                                    // other than OK drops the pending request.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio573499.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestPosition = -1;
                            }
                        });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else {
            // Permission has already been granted
            switch (ringtoneType) {
                // Codes outside 1 to 3 fall through without action, but the pending pair is still
                // cleared afterwards.
                case 1:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestPosition = -1;
        }
    }

    /**
     * timestamp travels as MAX_AGE_MILLISECS, usually one day. onCreate passes 0 instead while
     * track info is being restored.
     */
    private void startPlaylistManagerLoad(long timestamp) {
        // Asks Audio573499_PlaylistManager to read the saved playlist file.
        // PlaylistManagerReceiver handles the answers under the same action prefix:
        // PLAYLIST_LOADED installs the list, PLAYLIST_NOT_LOADED starts expandPlaylist.
        Intent intent = new Intent("com.fenridor.songs.lasthits.Audio573499.PlaylistManager.action.LOAD",
                null, this, Audio573499_PlaylistManager.class);
        intent.putExtra("com.fenridor.songs.lasthits.PlaylistManager.extra.FILENAME",
                "Audio573499_playlist.json");
        intent.putExtra("com.fenridor.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS", timestamp);
        startService(intent);
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        /*
        * Showing track info can occur in a
        * background task or a broadcast
        * event, so run this on the UI thread
        */

        // Clear pending fields
        pendingItem = null;
        // Cleared on the calling thread before posting, so a later cancel of the progress dialog
        // finds no task to cancel.
        currentTask = null;

        if (handler != null) {
            // Posted so this can be called from a background task's listener; the dialog and view
            // calls below must run on the UI thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Cancel progress dialog
                    removeDialog(3);

                    // Set some fields then invoke the dialog
                    String title;
                    String shoutcast;

                    // StreamMetadata.empty() is compared by identity, so only that exact instance
                    // or null counts as having no stream metadata.
                    if (info == null || info == StreamMetadata.empty()) {
                        // No shoutcast info, just the basic title
                        title = item.title;
                        shoutcast = "";
                    }
                    else {
                        // Assemble shoutcast info
                        String eol = System.getProperty("line.separator");
                        String streamTitle = info.getStreamTitle();

                        if (streamTitle.length() > 0) {
                            title = item.title + eol + eol + streamTitle;
                        }
                        else {
                            title = item.title;
                        }

                        shoutcast = ((
                                getString((info.online != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline))) +
                            eol + getString(
                                    R.string.metadata_current_listeners,
                                    info.currentListeners,
                                    info.uniqueListeners) +
                            eol + getString(
                                    R.string.metadata_peak_listeners,
                                    info.peakListeners) +
                            eol + getString(
                                    R.string.metadata_max_listeners,
                                    info.maxListeners) +
                            eol + getString(
                                    R.string.metadata_bitrate,
                                    info.bitrate));
                    }

                    // Set dialog field values
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are set empty, so onPrepareDialog hides those
                    // sections for info shown this way.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoTitle = title;
                    trackInfoDescription = item.description;
                    // A new item starts at the top of the dialog's scroll view.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) creates the dialog once through onCreateDialog and runs
                    // onPrepareDialog before every showing, which is where these fields are copied
                    // into the view.
                    showDialog(2);

                    isNewMetadataHtml(item.url);
                }
            });
        }
    }

    /**
     * True when the url is non-null and differs exactly from lastMetadataHtml; a null
     * lastMetadataHtml makes any url new, and a null url is never new.
     */
    private boolean isNewMetadataHtml(String url) {
        // Don't use trim / equalsIgnoreCase here
        return (url != null && !url.equals(lastMetadataHtml));
    }

    /**
     * Builds a message dialog whose OK and Cancel buttons share one listener, which tells them
     * apart by its which argument; cancelListener covers the back key and touches outside the
     * dialog.
     */
    private void showPermissionDialog(String messageText,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, okListener);

        // Add a cancel button that reports to the same listener
        builder.setNegativeButton(android.R.string.cancel, okListener);

        // Show the dialog
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when isPlaying is true and the service holds this screen's
     * playlist; in every other case the play button is shown instead, so exactly one of the two is
     * visible whenever both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Handle play / pause button states
        boolean showPause = (isPlaying && isPlaylistPlaying());

        // Enable, disable or hide play button
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Enable, disable or hide pause button
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Fixed switch; callers ignore the result
    private static boolean shouldRefreshControls() {
        return true;
    }

    /**
     * Maps a cache entry's path through the cache service and checks that the file exists. False
     * when the service is unbound or the path is null or empty; MetadataLoaderTask uses it to spot
     * entries whose file is gone.
     */
    private boolean isFileCachedFor(String filePath) {
        boolean result = false;

        if (audioCacheService != null) {
            if (filePath != null && filePath.length() > 0) {
                File f = new File(audioCacheService.getFilePath(filePath));

                result = f.exists();
            }
        }

        return result;
    }

    /**
     * All elapsed and total times on screen go through here; unknown positions are shown as the
     * literal 0:00 instead.
     */
    private static String timeTextOf(int millisecs) {
        return TimeFormatter.format(millisecs);
    }

    // Fixed switch; callers ignore the result
    private static boolean isDebugLogging() {
        return false;
    }

    // Fixed switch; callers ignore the result
    private static boolean shouldUpdateNowPlaying() {
        return true;
    }

    // Fixed switch, also passed on as the service's auto-play flag
    private static boolean isCacheSyncEnabled() {
        return false;
    }

    // Hand a freshly loaded playlist to the audio service, keeping the current track if possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Acts only with a service and a new playlist. Without a service playlist the new one is
        // handed over at once; otherwise the current index and the playback state are carried
        // across first.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.validate();
                Playlist current = playlist;
                boolean same = true;

                // Both callers in this class assign newPlaylist to the playlist field before
                // calling, so this compares the new list with the service's: the same instance
                // counts as same, a null field as different, and otherwise all ten listed fields
                // must match.
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        Playlist other = current;

                        if (!Equality.areEqual(servicePlaylist.title, other.title)
                                || !Equality.areEqual(servicePlaylist.id, other.id)
                                || !Equality.areEqual(servicePlaylist.className, other.className)
                                || !Equality.areEqual(servicePlaylist.folder, other.folder)
                                || !Equality.areEqual(servicePlaylist.playMode, other.playMode)
                                || !Equality.areEqual(servicePlaylist.expandMode, other.expandMode)
                                || !Equality.areEqual(servicePlaylist.repeatMode, other.repeatMode)
                                || !Equality.areEqual(servicePlaylist.source, other.source)
                                || !Equality.areEqual(servicePlaylist.items, other.items)
                                || !Equality.areEqual(servicePlaylist.order, other.order)) {
                            same = false;
                        }
                    }
                    else {
                        same = false;
                    }
                }

                // When some field differs but isSameAs still calls them the same list, the new
                // copy takes over; if isSameAs also fails, the service keeps its own list and
                // nothing is handed over.
                if (!same) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's own index is kept when it points at the item the service is
                    // playing. Otherwise the new list is searched for that item, first by equals
                    // and then by url ignoring case; a service playing the track at index 3 whose
                    // url now sits at index 5 of the reordered list gives 5.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1
                            || !AudioItem.sameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        index = -1;

                        if (item != null) {
                            // Look for the same item first, then for the same url
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();

                                for (int n = 0; n < size; n++) {
                                    if (item.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }

                            if (index == -1) {
                                String url = item.url;

                                if (newPlaylist.items != null && url != null) {
                                    int size = newPlaylist.items.size();

                                    for (int n = 0; n < size; n++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(n).url)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Only an index accepted by isValidIndex is applied; otherwise the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Whenever the service had a playlist, the new list takes over its playback state.
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Before Android M there is no separate write-settings grant, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    // Check for phone service
    private boolean hasPhoneService() {
        boolean result = false;

        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager == null ||
                telephonyManager.getPhoneType() !=
                        TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }

        return result;
    }

    /**
     * Swaps the refresh action for a progress view. If the menu isn't built yet, progressPending
     * is set and onCreateOptionsMenu makes the swap when it runs.
     */
    private void updateRefreshItem() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Restores the plain refresh icon and drops any deferred request, so a menu built later won't
     * show the spinner.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }

        progressPending = false;
    }

    /**
     * Refreshes the seek bar, times, title and buttons from the service. The controls are live
     * only while the service holds this screen's playlist; otherwise everything is reset to a
     * stopped look. It also starts the once-a-second progressUpdater while audio is playing.
     */
    private void updateControls() {
        boolean displayStatus = false;

        // Enable, disable or hide seek bar
        seekBar = findViewById(R.id.seekbar);
        String timeText;
        int duration;

        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.isLoaded()) {
                    // Set the maximum to the track duration
                    seekBar.setMax(audioService.getDuration());

                    // A null titleView means the title hasn't been written since playTrack or
                    // onStop dropped the view, so the service title is forced in; otherwise it is
                    // only written over the no_track text or an unset status, leaving now-playing
                    // text from broadcasts in place.
                    if (titleView == null) {
                        displayStatus = true;
                    }

                    if (displayStatus ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {

                        setTrackTitle(audioService.getTitle());
                    }

                    int position = audioService.getPosition();

                    // A position of -1 means unknown and shows as zero progress and 0:00; a
                    // duration of -1 is shown the same way.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = timeTextOf(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTime(timeText);

                    duration = audioService.getDuration();

                    if (duration != -1) {
                        timeText = timeTextOf(duration);
                    }
                    else {
                        timeText = "0:00";
                    }

                    setTotalTime(timeText);

                    // Only keep updating while audio is playing
                    if (audioService.isPlaying()) {
                        // Starts the self-repeating progressUpdater one second from now.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. Seeks are sent only for user drags and
                // only while this playlist is the service's, while the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(timeTextOf(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Enable, disable or hide play and pause buttons,
                // depending on the current playing state
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Set control states to disabled
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                // Play button, zeroed times, the no_track title and a stopped blink give the idle
                // look used while the service holds no track of this list.
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                // Make sure we're marked as not playing
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Writes the first fully visible row (0 when no row is fully visible), the playlist state name
     * and its current index to this activity's private preferences; refreshAdapter scrolls back to
     * that row. commit writes synchronously, so the values are stored when this returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index =
                layoutManager.
                    findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());

                        int currentTrack = playlist.getCurrentIndex();

                        editor.putInt("currentTrack", currentTrack);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Publishes the playlist through the manager's static holder before starting the save, so the
     * manager has the list to write; the file name must match the one used for loading.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenridor.songs.lasthits.Audio573499.PlaylistManager.action.SAVE",
                null, this, Audio573499_PlaylistManager.class);
        intent.putExtra("com.fenridor.songs.lasthits.PlaylistManager.extra.FILENAME",
                "Audio573499_playlist.json");
        Audio573499_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * statusText is updated even when the view is missing, so later comparisons against it stay
     * correct.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. A playlist with the
     * folder, modes and class name, built without setTracks, is published first; the array
     * resource ids travel in the intent with SAVE_AFTER_EXPANDING set, and PlaylistManagerReceiver
     * hides the spinner shown here on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Context context = getApplicationContext();

        Intent intent = new Intent("com.fenridor.songs.lasthits.Audio573499.PlaylistManager.action.EXPAND", null,
                context, Audio573499_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio573499/playlist_1013539_833090_573499";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();

        // Make the current playlist available to the playlist manager
        Audio573499_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.fenridor.songs.lasthits.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio573499_track_files);
        intent.putExtra("com.fenridor.songs.lasthits.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio573499_track_titles);
        intent.putExtra("com.fenridor.songs.lasthits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio573499_track_descriptions);
        intent.putExtra("com.fenridor.songs.lasthits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio573499_track_types);
        intent.putExtra("com.fenridor.songs.lasthits.PlaylistManager.extra.FILENAME",
                "Audio573499_playlist.json");
        intent.putExtra("com.fenridor.songs.lasthits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the refresh action progress
        updateRefreshItem();
    }

    /**
     * Attaches the playlist to the list, creating the adapter the first time, and scrolls to the
     * row saved by savePlaybackState. Queued auto-play requests are honoured only with a service
     * present, and only while it is preparing or paused on a different list, so a track already
     * playing from this list isn't restarted; the requests are cleared either way.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // Make sure we have an adapter
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Get saved list view index
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                // Was a track requested for auto-play?
                if (autoPlayTrack >= 0) {
                    boolean sameList =
                        playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isPreparing() ||
                        (audioService.isPaused() && !sameList)) {
                        // Auto-play specified track
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    startFromBeginning = false;
                }
                else if (startFromBeginning) {
                    boolean sameList =
                        playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isPreparing() ||
                        (audioService.isPaused() && !sameList)) {
                        playTrack(0);
                    }

                    startFromBeginning = false;
                }
            }
        }
    }

    // Shared audio settings
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.fenridor.songs.lasthits.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the persisted repeat mode, OFF when never saved; an unknown stored name makes valueOf
     * throw. The fallbacks to the playlist, the service and OFF apply only when no preferences
     * object comes back, since a returned one always yields a mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            mode = Playlist.RepeatMode.valueOf(s);
        }

        // Need to get it from our playlist or the service
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same pattern as getRepeatMode for the play mode, defaulting to SEQUENTIAL.
     */
    private Playlist.PlayMode getShuffleMode() {
        Playlist.PlayMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String s = prefs.getString(
                    "PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name());

            mode = Playlist.PlayMode.valueOf(s);
        }

        // Need to get it from our playlist or the service
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playMode;
            }
            else if (audioService != null) {
                mode = audioService.getPlayMode();
            }
            else {
                mode = Playlist.PlayMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Tints the control icons and texts. A color of -1 means none was given, so one is derived
     * from the toolbar theme; if that attribute resolves to 0, primaryColor keeps its earlier
     * value. secondaryColor is a swatch of primaryColor from the same theme, or primaryColor
     * itself without a theme, and goes to the shuffle and repeat indicators.
     */
    private void applyThemeColors(int toolbarColor) {
        // Ensure we have a valid toolbar color
        if (toolbarColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (theme != 0) {
                toolbarColor = ThemeUtils.getOnColor(ThemeUtils.resolveStyle(this, theme));
                primaryColor = toolbarColor;
            }
        }
        else {
            primaryColor = toolbarColor;
        }

        secondaryColor = primaryColor;

        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        // Ensure we have a valid menu color
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSwatchColor(ThemeUtils.resolveStyle(this, theme), primaryColor);
        }

        // Apply colors to the UI
        ImageView imageView;

        imageView = findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    // Update shuffle mode indicator icon
    private void updateShuffleIndicator(Playlist.PlayMode value) {
        // Shows the shuffle icon in primaryColor while shuffling and in secondaryColor otherwise.
        // The SHUFFLE case keeps whatever drawable the button already has and only recolours it.
        ImageButton button = findViewById(R.id.indicator_shuffle);

        // Don't assume we have an indicator
        if (button != null) {
            int color;

            switch (value) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Changes the play mode on the local and service playlists, persists it and optionally shows a
     * toast. Shuffling reorders the local list, and the service list reuses that order when the
     * sizes fit, so both step through tracks alike: a local order of 12 entries is copied to a
     * 12-item service list, while a 10-item service list reshuffles itself.
     */
    private void setShuffleMode(Playlist.PlayMode mode, String message) {
        if (playlist != null) {
            playlist.playMode = mode;

            if (mode == Playlist.PlayMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.playMode = mode;

            if (mode == Playlist.PlayMode.SHUFFLE) {
                boolean copied = false;
                Playlist local = playlist;

                // Reuse the local shuffle order when it fits the service playlist
                if (local != null && local.order != null && (servicePlaylist.items == null
                        || servicePlaylist.items.size() == 0
                        || local.order.size() == servicePlaylist.items.size())) {
                    // A copy, so later reshuffles of the local list don't reorder the service's
                    // list.
                    servicePlaylist.order = new ArrayList<>(local.order);
                    copied = true;
                }

                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // A null or empty message stays silent, which is how the options menu items change the
        // mode without a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Update repeat mode indicator icon
    private void updateRepeatIndicator(Playlist.RepeatMode value) {
        // ONE_TRACK switches to the repeat-one icon, while OFF and ALL_TRACKS use the plain repeat
        // icon. OFF ends up tinted secondaryColor and the two repeating modes primaryColor, as the
        // last color filter set wins.
        ImageView view = findViewById(R.id.indicator_repeat);

        // Don't assume we have an indicator
        if (view != null) {
            int color;

            switch (value) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the indicator and the shared
     * preferences; a null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads both modes back from preferences, so the indicators show the persisted choice even
     * before a playlist exists.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Starts the track at position. The local index is set first, the item is taken from the
     * adapter's playlist, and the service gets this playlist plus a play intent carrying the
     * index. Nothing is sent when there is no item at that position or no service.
     */
    private void playTrack(int position) {
        // Set the active playlist
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Get the clicked AudioItem
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            if (adapter.playlist != null) {
                item = adapter.playlist.getItem(position);
            }
        }

        // Do nothing if no audio item was clicked
        if (item != null && audioService != null) {
            // Make sure the audio service knows about the playlist
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);

            // Send Intent for proper playback action
            Intent intent = new Intent(
                            audioService.getPlayAction(), null,
                            this, audioService.getClass());

            // Add the selected track index to the Intent
            intent.putExtra(
                    "com.fenridor.songs.lasthits.extra.TRACK_INDEX",
                                position);

            startService(intent);

            // Dropping the cached title view makes the next updateControls write the service's
            // title over any older status text.
            titleView = null;

            // Bind to the audio service if necessary
            if (!serviceBound) {
                // Binding with the play intent creates the service when needed; onServiceConnected
                // then updates the controls, so this path returns early.
                serviceBinding = true;
                bindService(intent,
                    audioConnection,
                    Context.BIND_AUTO_CREATE);
                return;
            }

            // Update our controls
            updateControls();
        }
    }

    /**
     * Maps a RingtoneManager type to its label for messages; any other value throws
     * IllegalArgumentException, so callers must pass TYPE_ALARM, TYPE_NOTIFICATION or
     * TYPE_RINGTONE.
     */
    private String getTypeLabel(int type) {
        String result;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    /**
     * Hands one playlist item to SetRingtoneService. Each failed precondition shows its own long
     * toast instead: no mounted external storage, no playlist, no item at the index, a live
     * stream, or a ringtone request on a device without phone service. Notification and alarm
     * sounds don't need phone service.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        // Make sure external storage is available
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    // Can't set a live stream as a ringtone
                    if (item.type.isLive()) {
                        int messageId = R.string.unable_to_set_live_stream;
                        Toast.makeText(this, getString(messageId, getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The service gets the item, its playlist folder and the
                            // RingtoneManager type.
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            // Set the track item
                            intent.putExtra("com.fenridor.songs.lasthits.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.fenridor.songs.lasthits.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.fenridor.songs.lasthits.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);

                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            int messageId = R.string.unable_to_set_no_external_storage;
            Toast.makeText(this, getString(messageId, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reuses one Toast so rapid taps replace its text instead of queuing several toasts; null or
     * empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // Use a single Toast instance for fast response
            if (toast == null) {
                toast = Toast.makeText(
                        this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * True when the service holds this screen's playlist, judged by isSameAs, whether playback is
     * running, paused or stopped; it doesn't mean audio is sounding.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null &&
               playlist != null &&
               playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The running flag keeps a second call from scheduling the blink twice while it is active.
     */
    private void startBlink() {
        if (blinkController != null) {
            Blinker blinker = blinkController;

            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Does nothing until the time view has been found; when it acts it also leaves the time
     * visible, whatever phase the blink was in.
     */
    private void stopBlink() {
        if (blinkController != null && currentTimeView != null) {
            Blinker blinker = blinkController;
            blinker.handler.removeCallbacks(blinker.task);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Define delayed action to display progress periodically
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(timeTextOf(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Recur once per second
                        seekBar.postDelayed(
                                progressUpdater, 1000);
                    }
                    return;
                }

                isDebugLogging();
            }
        }
    };

    /**
     * Turns service broadcasts into control updates. Every broadcast is ignored unless the service
     * holds this screen's playlist, so playback started from another list never changes these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore intent if it's not from the current playlist
            if (!isPlaylistPlaying()) {
                return;
            }

            // The STATE extra must be a PlaybackState name, since valueOf throws for any other
            // string.
            if ("com.fenridor.songs.lasthits.broadcast.STATE_CHANGED".equals(action)) {
                String actionText =
                    intent.getStringExtra("com.fenridor.songs.lasthits.extra.STATE");

                intent.getIntExtra("com.fenridor.songs.lasthits.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(actionText);

                switch (state) {
                    // Sent from AudioService when it's getting ready to play
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }

                        // Preparing is treated like playing for the buttons, so pause shows, while
                        // progress and time restart at zero.
                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;

                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();

                        break;

                    case Stopped:
                        // Find the seek bar if necessary
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // A stopped player clears the title, unless it already reads no_track.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {

                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        // Playing runs a full updateControls, which also restarts the
                        // once-a-second progress updates.
                        shouldRefreshControls();
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();

                        break;

                    default:
                        break;
                }

                // Force text line to update
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenridor.songs.lasthits.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seek bar and current time label
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int value =
                        intent.getIntExtra(
                            "com.fenridor.songs.lasthits.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(value);
                    setCurrentTime(timeTextOf(value));
                    return;
                }

                isDebugLogging();
            }
            else if ("com.fenridor.songs.lasthits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldUpdateNowPlaying();

                // Update the track title
                String actionText = intent.getStringExtra(
                        "com.fenridor.songs.lasthits.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. Text arriving while the service is stopped blanks
                // the title unless it already shows no_track; a stopped player whose title reads
                // Song and that receives Song shows an empty line.
                if (actionText == null || actionText.length() == 0) {
                    actionText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null &&
                    !statusText.equals(getString(R.string.no_track))) {

                    actionText = "";
                }
                setTrackTitle(actionText);
            }
            else if ("com.fenridor.songs.lasthits.broadcast.ERROR".equals(action)) {
                // Get error message
                String actionText = intent.getStringExtra(
                    "com.fenridor.songs.lasthits.extra.ERROR_MESSAGE");

                // A missing error message leaves the title as it was.
                if (actionText != null) {
                    setTrackTitle(actionText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.fenridor.songs.lasthits.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenridor.songs.lasthits.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncEnabled();
        }
    }

    /**
     * Installs playlists produced by the playlist manager. LOADED and EXPANDED both replace the
     * local list with the manager's current one, re-apply the persisted modes, sync the service
     * and redraw; NOT_LOADED starts an expansion instead, and an ERROR with status ERROR_EXPANDING
     * ends the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenridor.songs.lasthits.Audio573499.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Does the service play this playlist or none at all?
                boolean usePlaylistState = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                // Get the repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode shuffleMode = getShuffleMode();

                // Use the loaded track list
                Playlist pl = Audio573499_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    playlist = pl;

                    // Set media controls
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;

                    // Update the service with the most current playlist
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // Update shuffle and repeat indicators
                    updateIndicators();

                    // Save the new playlist with shuffle and repeat set
                    savePlaylist();

                    if (usePlaylistState) {
                        // Set the playlist for the service
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    shouldRefreshControls();

                    // Update media controls
                    updateControls();
                    isDebugLogging();

                    // Resume the blink if the loaded playlist is paused
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }

                    isCacheSyncEnabled();
                }
            }
            else if ("com.fenridor.songs.lasthits.Audio573499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Remote track list needs to be reloaded
                expandPlaylist();
            }
            else if ("com.fenridor.songs.lasthits.Audio573499.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Does the service play this playlist or none at all?
                boolean usePlaylistState = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                // Get the repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode shuffleMode = getShuffleMode();

                // Use the loaded track list
                Playlist pl = Audio573499_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    playlist = pl;

                    // Set media controls
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;

                    // Update the service with the most current playlist
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // Update shuffle and repeat indicators
                    updateIndicators();

                    if (usePlaylistState) {
                        // Set the playlist for the service
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    isCacheSyncEnabled();
                }

                // Remove the refresh progress
                hideRefreshProgress();
            }
            else if (!"com.fenridor.songs.lasthits.Audio573499.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenridor.songs.lasthits.Audio573499.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING changes the
                // screen, ending the spinner started by expandPlaylist.
                String statusString = intent.getStringExtra(
                        "com.fenridor.songs.lasthits.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Remove the refresh progress
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop go to the service as
     * intents; previous and next go to the service only while it holds this list, and otherwise
     * just move the local current index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play always makes this screen's list the service's list first, so pressing play
                // here takes over from any other playlist; the index sent is the current one, or 0
                // without a playlist.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                // Send the Intent to start playing
                Intent intent = new Intent(
                                audioService.getPlayAction(), null,
                                this, audioService.getClass());

                // Add the selected track index to the intent
                intent.putExtra(
                        "com.fenridor.songs.lasthits.extra.TRACK_INDEX",
                                    playlist != null ? playlist.getCurrentIndex() : 0);

                // Add the player type
                intent.putExtra(
                    "com.fenridor.songs.lasthits.extra.PLAYER_TYPE", 0);

                startService(intent);

                getAudioEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                                audioService.getPauseAction(), null,
                                this, audioService.getClass());

                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                                audioService.getStopAction(), null,
                                this, audioService.getClass());

                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // Pass to appropriate service action
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(
                                audioService.getPrevAction(), null,
                                this, audioService.getClass());

                startService(intent);
            }
            else {
                // No track playing, just update the list
                if (playlist != null) {
                    playlist.moveToPrevious();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            // Pass to appropriate service action
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(
                                audioService.getNextAction(), null,
                                this, audioService.getClass());

                startService(intent);
            }
            else {
                // No track playing, just update the list
                if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
            if (getShuffleMode() == Playlist.PlayMode.SEQUENTIAL) {
                setShuffleMode(
                    Playlist.PlayMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(
                    Playlist.PlayMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();

            // Each press advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
            // naming the new mode.
            switch (mode) {
                case OFF:
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK, getString(
                            R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(
                        Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Sets up the controls and the list, restores dialog and title state, then obtains a playlist:
     * through the playlist manager when it is expandable, from the resource arrays when not, or by
     * waiting when the manager is already busy. Services are bound later in onStart, so no
     * playback starts here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio573499_activity_title);

        // Inflate the music controls
        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons live in the inflated controls layout, so they can only be found after the
        // stub has been inflated.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize tells the list its size doesn't depend on the adapter contents, which
        // lets it skip full layouts when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Find this activity's position among the top level activities
        if (activityIndex == -1) {
            String[] classes = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;

            for (int n = 0; n < classes.length; n++) {
                if (name.equals(prefix + classes[n])) {
                    index = n;
                    break;
                }
            }

            activityIndex = index;
        }

        boolean restoringInfo;

        if (savedInstanceState != null) {
            // restoringInfo also turns true when a lookup was still pending, not only when the
            // dialog was open.
            restoringInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringInfo;
            lastMetadataHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                restoringInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // A restored status text is written back at once, before any service update arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the launching intent carries no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startFromBeginning = false;

        // When the manager is already loading or expanding, its broadcast will bring the playlist,
        // so no new request is made; only the flags are derived on a fresh start, and the spinner
        // is shown while it is expanding.
        if (!Audio573499_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);

            // Expandable playlists go through the manager and keep the refresh action; the rest
            // are built at once from four parallel string arrays.
            if (playlistExpandable) {
                needRefresh = true;
                startPlaylistManagerLoad(!showingTrackInfo && !restoringInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // Build the playlist from the resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio573499/playlist_1013539_833090_573499";
                expander.source = Playlist.PlaylistExpander.Source.ARRAYS;
                Resources resources = getResources();
                expander.setTracks(resources.getStringArray(R.array.Audio573499_track_files),
                        resources.getStringArray(R.array.Audio573499_track_titles),
                        resources.getStringArray(R.array.Audio573499_track_descriptions),
                        resources.getStringArray(R.array.Audio573499_track_types));
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                // audioService is still null here, so refreshAdapter only shows the list, and any
                // auto-play waits for onServiceConnected.
                refreshAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this);
            }

            if (Audio573499_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Makes the volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.show(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colors from the toolbar theme;
        // onToolbarSwatchReady may recolour later.
        applyThemeColors(-1);
    }

    /**
     * Saves the info dialog fields, the pending lookup and the title text so onCreate can rebuild
     * them. The scroll offset is read from the live dialog view only while it is showing;
     * otherwise it isn't written and comes back as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save any active info or track state
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastMetadataHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            // Save the scroll position
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                infoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Runs before each showing of a managed dialog. For the info dialog (2) it copies the six
     * fields into the view; for the progress dialog (3) it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Show the track info dialog
        if (id == 2) {
            // Nothing is filled when showingTrackInfo is unset or the dialog's view doesn't exist
            // yet.
            if (showingTrackInfo && trackInfoView != null) {
                // Show the track title
                TextView textView = trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(
                                getString(R.string.track_has_no_title));
                    }
                }

                // Show the artist label
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLabel = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);

                // Each optional section has a heading view, a line view and a text view; all three
                // are shown together for a non-empty value and hidden together otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Show the album label
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLabel = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Show the year label
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLabel = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Show the Shoutcast label
                View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View scLabel = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.VISIBLE);
                    }

                    if (scLabel != null) {
                        scLabel.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.GONE);
                    }

                    if (scLabel != null) {
                        scLabel.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Show the description label
                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLabel = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }

                    if (descLabel != null) {
                        descLabel.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore scroll position if necessary
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // scrollTo is posted so it runs after the newly set text has been laid
                            // out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }

                    if (descLabel != null) {
                        descLabel.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Start a background task to get track information
            final AudioItem item = pendingItem;

            // Three ways to fetch: a live stream queries its stream metadata unless its url
            // matches lastMetadataHtml, in which case empty metadata is shown at once; an item
            // with a bundled source reads from the asset file; anything else is looked up remotely
            // by url.
            if (item != null) {
                // It's a live stream
                if (item.type.isLive()) {
                    // Only re-fetch if necessary
                    if (isNewMetadataHtml(item.url)) {
                        pendingItem = item;

                        MetadataFetchTask task = new MetadataFetchTask(new Audio573499_StreamMetadataListener(this, item));

                        // Save reference to the task
                        currentTask = task;

                        // Go get the data
                        task.execute(item.url);
                        return;
                    }

                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                // Show the file metadata
                pendingItem = item;

                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(StreamMetadata info) {
                        showTrackInfo(item, info);
                    }
                };

                if (item.hasSource()) {
                    AssetInfoTask task = new AssetInfoTask(new Audio573499_TrackTagsListener(this, item));

                    // Save reference to the task
                    currentTask = task;

                    try {
                        // Fully qualify the file name
                        String filename = item.url;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;

                        // Go get the data
                        task.execute(getAssets().openFd(path));
                        return;
                    }
                    catch (IOException ex) {
                        // Could not get the audio asset, clean up
                        ex.printStackTrace();

                        // A missing asset still ends in the info dialog with the plain title, and
                        // showTrackInfo removes the progress dialog.
                        currentTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, StreamMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                RemoteInfoTask task = new RemoteInfoTask(listener);

                currentTask = task;

                task.execute(item.url);
                return;
            }

            // Without a pending item there is nothing to fetch, so the progress dialog is dropped
            // on the next pass of the message loop.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saving in onPause captures the scroll row and current track each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save playback state
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Cancels any info lookup and drops the service reference, so callbacks arriving later find
     * neither task nor service.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On a return to a stopped screen with a manager-driven playlist, a last status of
        // EXPANDED expands again and SAVED reloads with a one-day max age; other statuses leave
        // the list alone.
        if (playlistExpandable) {
            // Try refreshing the banner ad
            AdManager.refresh();

            PlaylistStatus status = Audio573499_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                 startPlaylistManagerLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Binds both services and registers the three local receivers, each only if not already done.
     * updateControls runs at the end, before the bind has completed, so the controls look idle
     * until onServiceConnected updates them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if necessary
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.fenridor.songs.lasthits.audio.action.START",
                            null, this, AudioService.class);

            intent.putExtra("com.fenridor.songs.lasthits.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service for this binding if it isn't running.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service if necessary
        if (!cacheBound) {
            bindService(new Intent("com.fenridor.songs.lasthits.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receivers if necessary
        if (audioReceiver == null) {
            // Local broadcasts stay within this process, and the filter has to list every action
            // AudioServiceReceiver reacts to.
            IntentFilter filter = new IntentFilter("com.fenridor.songs.lasthits.broadcast.STATE_CHANGED");

            filter.addAction("com.fenridor.songs.lasthits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenridor.songs.lasthits.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenridor.songs.lasthits.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenridor.songs.lasthits.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.fenridor.songs.lasthits.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.fenridor.songs.lasthits.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.fenridor.songs.lasthits.Audio573499.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.fenridor.songs.lasthits.Audio573499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenridor.songs.lasthits.Audio573499.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenridor.songs.lasthits.Audio573499.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenridor.songs.lasthits.Audio573499.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateControls();
    }

    /**
     * Reconciles cache entries with the files on storage and with what the service is playing, off
     * the UI thread. activity must be assigned before execute. The result is true when any entry
     * changed, and onPostExecute then redraws the list.
     */
    final class MetadataLoaderTask extends AsyncTask {
        Audio573499 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Boolean result = false;

            if (activity.playlist != null &&
                activity.audioCacheService != null) {
                // Storage counts as usable when mounted, read-only included.
                String externalState = Environment.getExternalStorageState();
                boolean externalWrite =
                    (Environment.MEDIA_MOUNTED.equals(externalState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalState));
                // ConnectionPolicy decides whether queued downloads may start now.
                boolean noCellular = ConnectionPolicy.autoDownloadAllowed();

                if (activity.audioService != null) {
                    // Is the playlist currently loaded?
                    boolean playlistPlaying =
                        activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current;

                    // current is the service's item only when the service holds this list;
                    // otherwise the placeholder from AudioItem.empty() is used.
                    if (playlistPlaying) {
                        current = activity.audioService.getCurrentItem();
                    }
                    else {
                        current = AudioItem.empty();
                    }

                    // Iterate through the cache and update the item states
                    for (int i = 0, n = activity.playlist.size(); i < n; i++) {
                        // Don't waste time if task is cancelled
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        // Ensure file pinned state is correct
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = false;

                            // Items are matched by fileNameOf of both urls, compared ignoring
                            // case, rather than by the full url.
                            if (current != null &&
                                    item.url != null &&
                                    current.url != null) {
                                isCurrent = AudioItem.fileNameOf(item.url).
                                        equalsIgnoreCase(AudioItem.fileNameOf(current.url));
                            }

                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // A pinned entry whose file has gone, or whose storage isn't
                                // usable, is unpinned. A downloaded entry that isn't pinned
                                // becomes NONE when its file is missing, so it will download
                                // again, and is pinned when the file is there.
                                if (cacheItem.pinned) {
                                    if (!externalWrite ||
                                        !activity.isFileCachedFor(cacheItem.filePath)) {
                                        activity.audioCacheService.setPinned(url, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (!externalWrite ||
                                        !activity.isFileCachedFor(cacheItem.filePath)) {
                                        // Just mark as not cached so it will be downloaded again
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    else {
                                        activity.audioCacheService.setPinned(url, true);
                                    }

                                    result = true;
                                }

                                // Start a download if one is queued
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;

                                // A queued item starts downloading when the policy allows and it
                                // is remote and not live; a PLAYING or STREAMING status left on an
                                // item that isn't the service's current one becomes STOPPED.
                                if (noCellular &&
                                    cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLive()) {
                                        activity.audioCacheService.downloadFile(item.url);
                                    }
                                }
                                // Check state of the item if it had been playing
                                else if (cacheStatus == CacheItem.CacheStatus.PLAYING ||
                                    cacheStatus == CacheItem.CacheStatus.STREAMING) {
                                    if (!playlistPlaying || !isCurrent) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current item's status then follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, unchanged when stopped.
                            if (playlistPlaying && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(
                                            url, CacheItem.CacheStatus.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(
                                            url, CacheItem.CacheStatus.PLAYING);
                                    }
                                    result = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(
                                        url, CacheItem.CacheStatus.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; play statuses are left
                    // untouched.
                    for (int i = 0, n = activity.playlist.size(); i < n; i++) {
                        // Don't waste time if task is cancelled
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        // Ensure file pinned state is correct
                        if (item != null) {
                            String url = item.url;

                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.pinned) {
                                    if (!externalWrite ||
                                        !activity.isFileCachedFor(cacheItem.filePath)) {
                                        activity.audioCacheService.setPinned(url, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (!externalWrite ||
                                        !activity.isFileCachedFor(cacheItem.filePath)) {
                                        // Just mark as not cached so it will be downloaded again
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    else {
                                        activity.audioCacheService.setPinned(url, true);
                                    }

                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object param) {
            Boolean result = (Boolean)param;

            // Redraws only when something changed and the task wasn't cancelled.
            if (!isCancelled()) {
                if (result &&
                    activity.recyclerView != null) {

                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Checks the radio items matching the persisted shuffle and repeat modes each time the menu
     * opens; an unrecognised repeat mode checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set shuffle menu radio button
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            // Could be null
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.PlayMode mode = getShuffleMode();
                int resId = R.id.shuffle_mode_off;

                if (mode != Playlist.PlayMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_on;
                }

                item = subMenu.findItem(resId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Set repeat menu radio button
        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int resId;

                switch (mode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(resId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the options menu. The share item is forced into the action bar or removed, and the
     * refresh item is kept only when needRefresh is set; a spinner requested earlier through
     * updateRefreshItem is applied once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // If we need it, this holds our refresh action progress
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            // If we were refreshing when we paused, continue doing so
            if (progressPending) {
                updateRefreshItem();
            }
        }
        else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        // Use the super class options menu
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Builds a row's long-press menu. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id the row position, which
     * onContextItemSelected decodes. The ringtone entry needs phone service, and an invalid
     * position gives no entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @SuppressLint("InflateParams")
    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates each managed dialog once per id; onPrepareDialog refreshes it before every
        // showing.
        switch (id) {
            // Show the track info dialog
            case 2:
                    LayoutInflater factory = LayoutInflater.from(this);

                    // Inflated with a null parent because the dialog supplies its own; the view is
                    // kept so onPrepareDialog and onSaveInstanceState can reach its children.
                    trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                    return new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                            setView(trackInfoView).
                                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                }).
                                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            showingTrackInfo = false;
                                        }
                        }).create();

            // Prompt while picking the track info
            case 3:
                // Start a progress dialog while we perform
                // the audio data query or network lookup
                ProgressDialog progressDialog = new ProgressDialog(this);

                // Set progress dialog properties
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Set dialog cancel listener
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            // Cancelling the progress dialog cancels the lookup and discards the
                            // dialog, but only while a task is recorded.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancel any pending background task and clear field
                                if (currentTask != null) {
                                    currentTask.cancel(true);
                                    currentTask = null;

                                    // Clear pending fields
                                    pendingItem = null;

                                    // Forget the dialog
                                    removeDialog(3);
                                }
                            }
                        });

                return progressDialog;

            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Handles options menu actions, and anything left unhandled goes to the superclass. The
     * shuffle items never mark themselves handled, so the superclass also sees them after the mode
     * has changed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        boolean handled = false;

        int i = mi.getItemId();

        if (i == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (i == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                                audioService.getStopAction(), null,
                                this, audioService.getClass());

                startService(intent);
            }

            handled = true;
        }
        else if (i == R.id.refresh) { // Save playback state and update the list
            // Will be read right back in, tells us the playing track
            savePlaybackState();

            // Expand the playlist again to refresh it
            expandPlaylist();

            getAudioEventName();
            getActivityTitleForAnalytics();

            handled = true;
        }
        else if (i == R.id.share) {
            // Make sure current play item is shared if none is selected
            String title = "";

            // Share text prefers the track the service has loaded, then the playlist's current
            // item, then the activity title; a loaded track Song with a url gives the listening_to
            // text for Song, a space and the url.
            if (audioService != null && audioService.isLoaded()) {
                String track = audioService.getTitle();

                if (track != null && track.length() > 0 &&
                    !track.equals(getString(R.string.no_track))) {
                    title = getString(R.string.listening_to, track);
                }

                // Add the URL if there is one
                AudioItem item = audioService.getCurrentItem();

                if (item != null && item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.url;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Share the current playlist item
                AudioItem item = playlist.getCurrentItem();

                title = formatItemTitle(item);
            }

            // Fall back to the activity title
            if (title.length() == 0) {
                title = getString(R.string.listening_to,
                    ActivityTitles.getTitle(Audio573499.this, activityIndex));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);

            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, title);

            startActivity(intent);

            handled = true;
        }
        // Shuffle (play in random order) options menu
        else if (i == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
        } else if (i == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
        }
        // Repeat (play [one | all ] songs) options menu
        else if (i == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (i == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (i == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }

        if (!handled) {
            return super.onOptionsItemSelected(mi);
        }

        return true;
    }

    /**
     * Decodes a context menu choice, with the item id as the row and the group id as the action.
     * Groups 1 to 3 set sounds after the needed permissions, 4 shares, 6 shows info, 11 to 13
     * download and play, download only or cancel, and 14 to 19 play, pause, stop, reset progress
     * or delete from cache; other groups go to the superclass.
     */
    @SuppressWarnings("static-access")
    @Override
    public boolean onContextItemSelected(MenuItem mi) {
        int position = mi.getItemId();

        // Validate the selected position
        if (position == -1) {
            return super.onContextItemSelected(mi);
        }

        // Act according to the menu item selected
        int i = mi.getGroupId();

        if (i == 1) {
            if (ringtoneEnabled) {
                // Requesting WRITE_SETTINGS works differently on M +
                if (canWriteSettings()) {
                    checkPermissionAndSetRingtone(1, position);
                }
                else {
                    requestWriteSettings(1, position);
                }
            }
        }
        else if (i == 2) {
            if (notificationEnabled) {
                // Requesting WRITE_SETTINGS works differently on M +
                if (canWriteSettings()) {
                    checkPermissionAndSetRingtone(2, position);
                }
                else {
                    requestWriteSettings(2, position);
                }
            }
        }
        else if (i == 3) {
            if (alarmEnabled) {
                // Requesting WRITE_SETTINGS works differently on M +
                if (canWriteSettings()) {
                    checkPermissionAndSetRingtone(3, position);
                }
                else {
                    requestWriteSettings(3, position);
                }
            }
        }
        else if (i == 4) {
            if (shareEnabled) {
                Intent intent = null;

                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    if (item != null) {
                        // formatItemTitle builds the share text, and the activity title is the
                        // fallback when it is empty.
                        String str = formatItemTitle(item);

                        if (str.length() == 0) {
                            str = getString(R.string.listening_to,
                                ActivityTitles.getTitle(this, activityIndex));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, str);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }
        }
        else if (i == 6) {
            // Show the track info
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    item.type.isLive();

                    // pendingItem is what onPrepareDialog for id 3 reads to start the lookup.
                    pendingItem = item;

                    // Showing the track info may require a lookup
                    showDialog(3);
                }
            }
        }
        // Download and play
        else if (i == 11) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);

                if (item != null && item.isRemote() && !item.type.isLive()) {
                    // Separate codes from RequestCodes.next keep this PendingIntent and the reload
                    // one distinct, since PendingIntents with equal intents and equal request
                    // codes are shared.
                    int requestCode = RequestCodes.next();
                    Playlist list = playlist;
                    String title = item.title;

                    // Start the player service positioned at this track
                    Intent intent = new Intent("com.fenridor.songs.lasthits.audio.action.PLAY", null,
                                    this, AudioService.class);

                    intent.putExtra(
                            "com.fenridor.songs.lasthits.extra.TRACK_INDEX",
                                        position);

                    intent.putExtra(
                            "com.fenridor.songs.lasthits.extra.PLAYER_TYPE", 0);

                    if (list != null) {
                        intent.putExtra("com.fenridor.songs.lasthits.extra.PLAYLIST_ID",
                                        list.id);
                    }

                    intent.putExtra("com.fenridor.songs.lasthits.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio573499_PlaylistManager.getActionPrefix());

                    if (title != null && !title.isEmpty()) {
                        intent.putExtra("com.fenridor.songs.lasthits.extra.TITLE", title);
                    }

                    // Reload the playlist before playing
                    Intent reload = Audio573499_PlaylistManager.createLoadIntent(this,
                            "Audio573499_playlist.json");

                    intent.putExtra("com.fenridor.songs.lasthits.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(),
                                    reload, 0));

                    PendingIntent pendingIntent =
                            PendingIntent.getService(this, requestCode, intent, 0);

                    // A null PendingIntent ends with an error toast, and the choice still counts
                    // as handled.
                    if (pendingIntent == null) {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // Play when the download has finished
                    if (audioCacheService != null) {
                        audioCacheService.download(item.url, false, true, pendingIntent);
                    }
                    else {
                        Intent downloadIntent = new Intent("com.fenridor.songs.lasthits.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);

                        downloadIntent.putExtra("com.fenridor.songs.lasthits.extra.FROM_URI", item.url);
                        downloadIntent.putExtra("com.fenridor.songs.lasthits.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.fenridor.songs.lasthits.extra.AUTOPLAY_INTENT", pendingIntent);

                        // Download the file in a background thread
                        startService(downloadIntent);
                    }

                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            }
        }
        // Download only
        else if (i == 12) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);

                if (item != null && item.isRemote() && !item.type.isLive()) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(item.url);
                    }
                    else {
                        Intent intent = new Intent("com.fenridor.songs.lasthits.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.fenridor.songs.lasthits.extra.FROM_URI", item.url);
                        intent.putExtra("com.fenridor.songs.lasthits.extra.AUTOPLAY", false);

                        // Download the file in a background thread
                        startService(intent);
                    }
                }
            }
        }
        // Cancel download
        else if (i == 13) {
            if (playlist != null && audioCacheService != null) {
                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    AudioCacheService service = audioCacheService;
                    String url = item.url;

                    // Only QUEUED or DOWNLOADING entries can be cancelled; the downloader gets the
                    // url, the current time and the name of the cache file in use.
                    if (service.cacheMap != null && url != null && url.length() > 0) {
                        CacheItem.CacheStatus status = service.cacheMap.getStatus(url);

                        if (status == CacheItem.CacheStatus.QUEUED
                                || status == CacheItem.CacheStatus.DOWNLOADING) {
                            Intent intent = new Intent("com.fenridor.songs.lasthits.FileDownloader.action.CANCEL",
                                    null, service.getApplicationContext(), FileDownloader.class);
                            intent.putExtra("com.fenridor.songs.lasthits.extra.FROM_URI", url);
                            intent.putExtra("com.fenridor.songs.lasthits.extra.TIMESTAMP",
                                    System.currentTimeMillis());
                            intent.putExtra("com.fenridor.songs.lasthits.extra.AUDIO_CACHE_FILENAME",
                                    service.currentFileName);
                            service.startService(intent);
                        }
                    }
                }
            }
        }
        // Play from local cache or from network
        else if (i == 14 || i == 15) {
            playTrack(position);

            getAudioEventName();
            getActivityTitleForAnalytics();
        }
        // Pause playback
        else if (i == 16) {
            // Pause and stop act only when the row is the current track of the list the service
            // holds; otherwise the choice is ignored.
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrent(position)) {
                audioService.resumePosition = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(
                                audioService.getPauseAction(), null,
                                this, audioService.getClass());

                startService(intent);
            }
        }
        // Stop playback
        else if (i == 17) {
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrent(position)) {
                audioService.resumePosition = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(
                                audioService.getStopAction(), null,
                                this, audioService.getClass());

                startService(intent);
            }
        }
        // Reset playback position
        else if (i == 18) {
            if (audioService != null && playlist != null) {
                boolean refresh = false;

                // Is the player on this track of the current playlist?
                if (playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrent(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);

                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(position), 0);
                    }

                    refresh = true;
                }
                else if (audioCacheService != null) {
                    // Update the cached progress for this item only
                    audioCacheService.setProgress(playlist.getUrl(position), 0);

                    refresh = true;
                }

                if (refresh) {
                    // Force adapter refresh to repaint visible items
                    RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        // Delete from cache
        else if (i == 19) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    // Same bound-or-intent pattern as downloading: a direct call when bound, a
                    // DELETE intent for the cache service otherwise.
                    if (audioCacheService != null) {
                        audioCacheService.deleteFile(item.url);
                    }
                    else {
                        Intent intent = new Intent("com.fenridor.songs.lasthits.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.fenridor.songs.lasthits.extra.FROM_URI", item.url);

                        // Delete the file in a background thread
                        startService(intent);
                    }
                }
            }
        }
        else {
            return super.onContextItemSelected(mi);
        }

        return true;
    }

    /**
     * Tears down what onStart set up, after saving a manager-driven playlist unless the manager is
     * already saving or expanding. The cached views are dropped so the next updateControls finds
     * them again, and the refresh spinner is ended.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist to the resource state file
        if (playlistExpandable) {
            // Don't interfere with save or expand operations
            if (!Audio573499_PlaylistManager.isSavingOrExpanding(
                    Audio573499.this)) {
                savePlaylist();
            }
        }

        // Abort the metadata loader if necessary
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Unbind the audio service
        if (serviceBound) {
            // Unbinding pairs with the bind in onStart; serviceBinding is reset too so the next
            // onStart binds again.
            unbindService(audioConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        // Unbind the audio cache service
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister broadcast receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        // If we were manually refreshing, make sure this is stopped now
        hideRefreshProgress();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.show(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other row starts playing at once.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout holding the list, the controls stub and the ad area that onCreate
        // looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared NavigationHelper with the material style name.
        return Audio573499.navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int actionBarColor, int menuColor) {
        // -1 means no toolbar color: the controls background is left unchanged, and menuColor goes
        // to applyThemeColors, which derives a color from the theme when it is also -1.
        if (actionBarColor != -1) {
            toolbarColor = actionBarColor;

            LinearLayout layout =
                findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // Apply the toolbar color all over the UI
        applyThemeColors(menuColor);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio573499_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onActivityResult(int requestCode,
            int resultCode, Intent data) {
        // Continues a sound request after the write-settings screen returns: if the grant was
        // given, the saved code and position go on to the storage permission step, and if not the
        // request is dropped. resultCode isn't consulted, so the decision rests on
        // canWriteSettings alone.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestPosition != -1) {
                    checkPermissionAndSetRingtone(pendingRequestCode,
                            pendingRequestPosition);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Explains the write-settings need and, on OK, opens the system page for this package with
     * startActivityForResult; any other answer clears the pending request.
     */
    private void requestWriteSettings(int code, int index) {
        // Save required context for later
        pendingRequestCode = code;
        pendingRequestPosition = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.fenridor.songs.lasthits"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestPosition = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestPosition = -1;
                }
            });
    }

    /**
     * Request codes 1 to 3 are the menu action codes passed by checkPermissionAndSetRingtone, and
     * pendingRequestPosition holds the row position. The pending pair is cleared after every request
     * code, including ones handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults means the request was interrupted and counts as denied;
                // the stored position is read here, before the pending pair is cleared below.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestPosition,
                        RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingRequestPosition,
                    RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

            case 3:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingRequestPosition,
                    RingtoneManager.TYPE_ALARM);
            }
            break;

            default:
            super.onRequestPermissionsResult(requestCode,
                permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingRequestPosition = -1;
    }
}
