/*
 * IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome as a local broadcast. Each step sets a PlaylistStatus that is kept both in a field and
 * in private shared preferences, so the static query helpers can read it from any context. The
 * latest loaded or expanded playlist is held in a static field. Expand and save both start from
 * that field, so a load, an expansion or a setCurrentPlaylist call must have filled it first. A
 * cancel intent is acted on in onStartCommand on the main thread, by flagging the running loader
 * and expander.
 */
package com.fenridor.songs.lasthits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio573499_PlaylistManager extends IntentService
{
    /**
     * Shared preferences file that holds the persisted status under the key STATUS.
     */
    protected static final String PLAYLISTMANAGER_SHAREDPREFS_NAME = "com.fenridor.songs.lasthits.Audio573499.PlaylistManager";
    protected static final String ACTION_LOAD = "com.fenridor.songs.lasthits.Audio573499.PlaylistManager.action.LOAD";
    protected static final String ACTION_SAVE = "com.fenridor.songs.lasthits.Audio573499.PlaylistManager.action.SAVE";
    protected static final String ACTION_EXPAND = "com.fenridor.songs.lasthits.Audio573499.PlaylistManager.action.EXPAND";
    protected static final String ACTION_CANCEL = "com.fenridor.songs.lasthits.Audio573499.PlaylistManager.action.CANCEL";
    /**
     * Result broadcasts: NOT_LOADED carries the status and file name, LOADED the file name and
     * playlist id, EXPANDED the id, SAVED the file name, and ERROR the status plus whichever of
     * file name and id are known.
     */
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenridor.songs.lasthits.Audio573499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_LOADED = "com.fenridor.songs.lasthits.Audio573499.PlaylistManager.broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenridor.songs.lasthits.Audio573499.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_SAVED = "com.fenridor.songs.lasthits.Audio573499.PlaylistManager.broadcast.PLAYLIST_SAVED";
    protected static final String BROADCAST_ERROR = "com.fenridor.songs.lasthits.Audio573499.PlaylistManager.broadcast.ERROR";
    protected static final String EXTRA_MAX_AGE_MILLISEC = "com.fenridor.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_FILENAME = "com.fenridor.songs.lasthits.PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_FILES_RES_ID = "com.fenridor.songs.lasthits.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenridor.songs.lasthits.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_TITLES_RES_ID = "com.fenridor.songs.lasthits.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenridor.songs.lasthits.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenridor.songs.lasthits.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_PLAYLIST_ID = "com.fenridor.songs.lasthits.PlaylistManager.extra.PLAYLIST_ID";
    protected static final String EXTRA_STATUS = "com.fenridor.songs.lasthits.PlaylistManager.extra.STATUS";
    /**
     * Static, so the playlist stays available across service instances; it is written on the
     * worker thread and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are shared between the worker thread running onHandleIntent and the main thread
     * running onStartCommand and onDestroy; volatile makes each write visible to the other thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;
    /**
     * Set by a cancel intent; after that a finished load is reported as CANCELLED_LOADING and a
     * new expand is refused.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio573499_PlaylistManager()
    {
        super("Audio573499_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a load intent with a max age of 0, which turns off the staleness check in
     * loadPlaylist, so a stored playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio573499_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISEC, 0L);
        return intent;
    }

    /**
     * Reads the file through a new PlaylistLoader and wraps the result in a Playlist, setting
     * FRESH and notifying AudioService on success. On cancellation or a FAILED loader it returns
     * null without changing the status, which stays LOADING when called from onHandleIntent. A
     * missing file maps to NOT_FOUND and other I/O errors to ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        loader = new Playlist.PlaylistLoader();
        if(loader == null)
            return null;
        try
        {
            // The clock is read before loading, so the age is measured from the start of the load.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
            if(loader.isCancelled() || loader.state == Playlist.PlaylistLoader.LoaderState.FAILED)
                return null;
            long age = now - loader.timestamp;
            // The age check runs only for a positive limit, and a timestamp in the future
            // (negative age) also counts as stale. Example: a one-day limit of 86,400,000 ms and a
            // timestamp two days earlier give an age of 172,800,000, so the status is STALE and
            // the result null.
            if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = new Playlist(loader, this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent checks for cancellation, so it can
            // receive a playlist that is then reported as cancelled.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch(FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus call; it is UNKNOWN when
     * nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PLAYLISTMANAGER_SHAREDPREFS_NAME, Context.MODE_PRIVATE);
        if(preferences != null && preferences.contains("STATUS"))
            playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playlistStatus;
    }

    /**
     * Common prefix of the ACTION_ and BROADCAST_ constants; the EXTRA_ keys use a different
     * prefix and do not start with it.
     */
    public static String getActionPrefix()
    {
        return "com.fenridor.songs.lasthits.Audio573499.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Accepts only a non-null playlist and a non-empty file name; anything else, or an I/O
     * failure, ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if(playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
                return;
            try
            {
                // The loader's state follows the write: SAVING during it, SAVED after it, FAILED
                // when it throws; onDestroy reads this state.
                loader.state = Playlist.PlaylistLoader.LoaderState.SAVING;
                DataOutputStream output = null;
                try
                {
                    // MODE_PRIVATE replaces any existing file.
                    output = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
                    loader.write(output);
                    loader.state = Playlist.PlaylistLoader.LoaderState.SAVED;
                }
                catch(IOException e)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.FAILED;
                    // Rethrown so the outer catch skips the SAVED status and broadcast.
                    throw e;
                }
                finally
                {
                    if(output != null)
                    {
                        try
                        {
                            // Flush and close run even when the write failed, and close runs even
                            // if flush throws; an exception from either also reaches the outer
                            // catch.
                            output.flush();
                        }
                        finally
                        {
                            output.close();
                        }
                    }
                }
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the field, then persists the name with commit, which writes synchronously, so
     * getStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus)
    {
        status = playlistStatus;
        SharedPreferences preferences = getSharedPreferences(PLAYLISTMANAGER_SHAREDPREFS_NAME, Context.MODE_PRIVATE);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // status is set to UNKNOWN in the constructor and is only ever replaced by enum constants,
        // so name() has a value here.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they work without a reference to
     * a running service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here because a Context is needed; every broadcast in this class goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Marks an unfinished load as CANCELLED when the service is destroyed, but not while the
        // status is SAVING, so a save in progress is not flagged.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.state == Playlist.PlaylistLoader.LoaderState.LOADING || loader.state == Playlist.PlaylistLoader.LoaderState.SAVING))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String action = intent.getAction();
        // Load path: a missing or empty file name fails at once. Otherwise the result is reported
        // as LOADED, or as NOT_LOADED carrying the status (such as STALE or NOT_FOUND), or as
        // CANCELLED_LOADING if any cancel flag is set, even when a playlist was read.
        if(ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit defaults to one day; createLoadIntent passes 0 to
            // disable it.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISEC, DateUtils.DAY_IN_MILLIS);
            if(fileName == null || "".equals(fileName))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
            if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
            {
                if(loadedPlaylist != null)
                {
                    if(loadedPlaylist != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the static current playlist that expand and
                        // save use.
                        currentPlaylist = loadedPlaylist;
                        loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                    return;
                } else
                {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
            } else
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
        }
        if(ACTION_EXPAND.equals(action))
        {
            // Expand path: builds a new playlist from the current one plus four string-array
            // resources whose ids come from the intent, then optionally saves it.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if(playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = false;
            // Saving is requested only with a file name other than the empty string; a null file
            // name still passes this check, and savePlaylist then reports ERROR_SAVING.
            if(!"".equals(fileName))
            {
                boolean saveRequested = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if(saveRequested)
                    saveAfterExpanding = true;
            }
            Playlist expandedPlaylist = null;
            if(cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if(playlist != null)
            {
                Resources resources = getResources();
                if(resources != null)
                {
                    // The expander gets the source playlist's id and name here, and its base path
                    // and default title, description and track type just below, before expanding.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if(expander != null)
                    {
                        String files[] = resources.getStringArray(filesResId);
                        String titles[] = resources.getStringArray(titlesResId);
                        String descriptions[] = resources.getStringArray(descriptionsResId);
                        String trackTypes[] = resources.getStringArray(trackTypesResId);
                        expander.basePath = playlist.basePath;
                        expander.defaultDescription = playlist.defaultDescription;
                        expander.defaultTitle = playlist.defaultTitle;
                        expander.defaultTrackType = playlist.defaultTrackType;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked after expand returns, since a cancel from the main thread can arrive while
            // it runs; a built playlist is then dropped without replacing the current one.
            if(expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if(expandedPlaylist != null)
            {
                // On success the status becomes EXPANDED, AudioService is notified, the static
                // playlist is replaced, and the broadcast goes out before any save starts.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if(expandedPlaylist != null)
                {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                // Saving sends its own SAVED or ERROR broadcast after the EXPANDED one.
                if(saveAfterExpanding)
                {
                    savePlaylist(expandedPlaylist, fileName);
                    return;
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if(ACTION_SAVE.equals(action))
        {
            // The status is set to SAVING here and again inside savePlaylist; a null current
            // playlist ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlistToSave = currentPlaylist;
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlistToSave, fileName);
            return;
        }
        if(ACTION_CANCEL.equals(action))
        {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread for each start request, so a cancel takes effect while
     * onHandleIntent is still busy with an earlier intent; the superclass still queues the cancel
     * intent, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if(loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null)
                    expander.cancel();
                // stopSelf asks the service to stop, which leads to onDestroy repeating the
                // cancellation for any loader or expander still marked active.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
