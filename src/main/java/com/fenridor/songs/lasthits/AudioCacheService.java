package com.fenridor.songs.lasthits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheCallback
{
	/**
	 * Shared by all instances and keyed by cache file name; created lazily by putCache.
	 */
	private static Map<String, AudioCacheMap> caches;
	private long lastSaveTime;
	private long lastActivityTime;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * URIs with downloads in flight; null when empty.
	 */
	private Set<String> pendingUrls;
	/**
	 * Counted downloads in flight; never left below zero, and reaching zero saves changes and
	 * leaves the foreground.
	 */
	private int activeDownloads;
	/**
	 * These three names use "" for none and keep one loader or saver per file.
	 */
	private String pendingFileName;
	private String loadingFileName;
	private String savingFileName;
	private AudioCacheCallback.CacheListener callback;

	LocalBroadcastManager broadcaster;
	String currentFileName = "";
	AudioCacheMap cacheMap;

	//impl
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public final void onFileDeleted(String fromUri, String toPath, boolean deleted) {
			if(deleted)
				sendDeletedBroadcast(fromUri, toPath);
			else
				sendErrorBroadcast(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
		}
	};

	private AudioCacheCallback.CacheListener mapCallback = new AudioCacheCallback.CacheListener() {
		@Override
		public final void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
			// Any status change counts as unsaved work; hasChanges compares this time with
			// lastSaveTime.
			lastActivityTime = System.currentTimeMillis();

			//send broadcast
			Intent broadcast = new Intent();
			broadcast.setAction("com.fenridor.songs.lasthits.AudioCache.broadcast.STATUS_CHANGE");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.fenridor.songs.lasthits.extra.STATUS", status.name());
			broadcast.putExtra("com.fenridor.songs.lasthits.extra.FILE", fromUri);
			broadcaster.sendBroadcast(broadcast);

			if(callback != null)
				callback.onStatusChanged(fromUri, status);
		}
	};

	{
		// Instance initializers run before the constructor body, so cacheMap is non-null from
		// construction; onCreate only replaces it when null or EMPTY.
		pendingFileName = "";
		cacheMap = new AudioCacheMap(deleteCallback);
	}

	public AudioCacheService()
	{
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
		AudioCacheMap.setDirectory(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The id must match the one in getNotificationBuilder; low importance, hidden on the
			// lock screen.
			NotificationChannel mChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}

		// A fresh map replaces a missing or shared EMPTY map before the listener is attached.
		if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(deleteCallback);

		// switchCache reattaches this listener whenever the map is swapped.
		cacheMap.statusListener = mapCallback;

		// Each receiver is registered at most once; onDestroy nulls them.
		if(downloaderReceiver == null) {
			//create filter for downloads from FileDownloaderReceiver
			IntentFilter filter = new IntentFilter("com.fenridor.songs.lasthits.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.fenridor.songs.lasthits.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.fenridor.songs.lasthits.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.fenridor.songs.lasthits.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.fenridor.songs.lasthits.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			//create receiver for downloads
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
				broadcaster.registerReceiver(downloaderReceiver, filter);
		}

		if(saverReceiver == null) {
			//create filter for save broadcast
			IntentFilter filter = new IntentFilter("com.fenridor.songs.lasthits.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.fenridor.songs.lasthits.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.fenridor.songs.lasthits.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			//create saver receiver
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				broadcaster.registerReceiver(saverReceiver, filter);
				// An empty savingFileName lets the first startSaver call through.
				savingFileName = "";
			}
		}
		if(loaderReceiver == null) {
			//create filter for load broadcast
			IntentFilter filter = new IntentFilter("com.fenridor.songs.lasthits.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.fenridor.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.fenridor.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.fenridor.songs.lasthits.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			//create loader
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				broadcaster.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}
		if(updaterReceiver == null) {
			//create filter for update broadcast
			IntentFilter filter = new IntentFilter("com.fenridor.songs.lasthits.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.fenridor.songs.lasthits.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.fenridor.songs.lasthits.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			//create updater receiver
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null)
				broadcaster.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * Order matters here. Receivers go first so no late broadcast touches the map. savingFileName
	 * is cleared so the saver guard cannot block the final save. saveIfChanged runs before
	 * cacheMap is nulled, because startSaver skips a null map.
	 */
	@Override
	public void onDestroy()
	{
		//unregister downloader receiver
		if(downloaderReceiver != null) {
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		//unregister saver receiver
		if(saverReceiver != null) {
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		//unregister loader receiver
		if(loaderReceiver != null) {
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		//unregister updater receiver
		if(updaterReceiver != null) {
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		//save cache if changed
		saveIfChanged();
		//clear callbacks
		if(cacheMap != null) {
			// The map can outlive this service in the static caches map, so its callbacks into
			// this instance are detached.
			cacheMap.statusListener = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();
		if(action.equals("com.fenridor.songs.lasthits.AudioCache.action.START")) {

			//done in onCreate()
		}
		else if(action.equals("com.fenridor.songs.lasthits.AudioCache.action.SAVE_CACHE")) {
			String fromUri = intent.getStringExtra("com.fenridor.songs.lasthits.extra.FILENAME");
			// An empty name falls back to currentFileName; if both are empty, nothing is saved.
			if((fromUri == null || fromUri.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				fromUri = currentFileName;

			final boolean onlyIfChanged = intent.getBooleanExtra("com.fenridor.songs.lasthits.extra.ONLY_IF_CHANGED", false);
			// Without ONLY_IF_CHANGED the save runs unconditionally.
			if(!onlyIfChanged || hasChanges())
				saveFile(fromUri);
		}
		else if(action.equals("com.fenridor.songs.lasthits.AudioCache.action.LOAD_CACHE")) {
			String fromUri = intent.getStringExtra("com.fenridor.songs.lasthits.extra.FILENAME");
			if((fromUri == null || fromUri.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				fromUri = currentFileName;

			loadFile(fromUri);
		}
		else if(action.equals("com.fenridor.songs.lasthits.AudioCache.action.SET_ITEM")) {

		}
		else if(action.equals("com.fenridor.songs.lasthits.AudioCache.action.DOWNLOAD")) {
			//get download request
			final String fromUri = intent.getStringExtra("com.fenridor.songs.lasthits.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.fenridor.songs.lasthits.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.fenridor.songs.lasthits.extra.AUTOPLAY", false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenridor.songs.lasthits.extra.AUTOPLAY_INTENT");

			//add to the download queue
			download(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if(action.equals("com.fenridor.songs.lasthits.AudioCache.action.DELETE")) {
			//get delete request
			final String fromUri = intent.getStringExtra("com.fenridor.songs.lasthits.extra.FROM_URI");
			deleteFile(fromUri);
		}

		//START_NOT_STICKY: if killed, will not be recreated
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes later binds go through onRebind.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	//Custom

	public static void putCache(String fileName, AudioCacheMap map) {
		// A null or empty name is ignored; a null map removes the entry.
		if(fileName != null && fileName.length() > 0) {
			if(caches == null)
				caches = new ConcurrentHashMap<>();

			if(caches != null) {
				if(map != null)
					caches.put(fileName, map);
				else
					caches.remove(fileName);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, an unknown name, or before any cache was stored.
	 */
	public static AudioCacheMap getCache(String fileName) {
		AudioCacheMap ret = null;

		if(fileName != null && fileName.length() > 0 && caches != null) {
			ret = caches.get(fileName);
		}

		return ret;
	}

	private boolean hasChanges() {
		// Strictly greater: both times start at 0, so nothing counts as changed until some
		// activity is recorded, and a save completing after the last activity clears the flag.
		return lastActivityTime > lastSaveTime;
	}

	/**
	 * Saves the current map under currentFileName only when activity is newer than the last save.
	 */
	private void saveIfChanged() {
		if(hasChanges()) {
			System.currentTimeMillis();
			startSaver(currentFileName, cacheMap);
		}
	}

	/**
	 * Built once and reused, so content text and progress from one build carry into the next
	 * unless overwritten.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder == null)
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);

		return notificationBuilder;
	}

	private static final String AUDIO_CACHE_PREFS = "AudioCacheService";
	private static final String PREFS_NOTFOUND = "notfound_";

	/**
	 * filename must not be null; an empty name returns false.
	 */
	static boolean isNotFound(Context context, String filename) {
		boolean ret = false;

		if(filename.length() > 0) {
			//get preferences
			SharedPreferences prefs = context.getSharedPreferences(AUDIO_CACHE_PREFS, MODE_PRIVATE);
			if(prefs != null) {
				final String key = PREFS_NOTFOUND + filename;
				ret = prefs.getBoolean(key, false);
			}
		}

		return ret;
	}

	/**
	 * Stored as a boolean under "notfound_" plus the file name; apply writes asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if(filename != null && filename.length() > 0) {
			//get preferences
			SharedPreferences prefs = context.getSharedPreferences(AUDIO_CACHE_PREFS, MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					final String key = PREFS_NOTFOUND + filename;
					editor.putBoolean(key, true);
					editor.apply();
				}
			}
		}
	}

	private void addPending(String fromUri) {
		//add fromUri to pendingUrls
		if(pendingUrls == null)
			pendingUrls = new ArraySet<>();

		// Created lazily; duplicates collapse.
		pendingUrls.add(fromUri);
	}

	/**
	 * Carries an empty FILE extra and no message.
	 */
	final void sendErrorBroadcast() {
		Intent broadcast = new Intent();
		broadcast.setAction("com.fenridor.songs.lasthits.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.fenridor.songs.lasthits.extra.FILE", "");
		broadcaster.sendBroadcast(broadcast);
	}

	final void sendDownloadedBroadcast(final String fromUri, final String toPath) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.fenridor.songs.lasthits.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.fenridor.songs.lasthits.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.fenridor.songs.lasthits.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(broadcast);
	}

	final void sendDeletedBroadcast(final String fromUri, final String toPath) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.fenridor.songs.lasthits.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.fenridor.songs.lasthits.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.fenridor.songs.lasthits.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(broadcast);
	}

	final void sendErrorBroadcast(final String fromUri, final String error) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.fenridor.songs.lasthits.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.fenridor.songs.lasthits.extra.ERROR_MESSAGE", error);
		broadcast.putExtra("com.fenridor.songs.lasthits.extra.FILE", fromUri);
		broadcaster.sendBroadcast(broadcast);
	}

	final void sendLoadedBroadcast(String fromUri) {
		//send broadcast
		Intent broadcast = new Intent();
		broadcast.setAction("com.fenridor.songs.lasthits.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.fenridor.songs.lasthits.extra.FILENAME", fromUri);
		broadcaster.sendBroadcast(broadcast);
	}

	final void sendCancelledBroadcast(String fromUri) {
		//send broadcast
		Intent broadcast = new Intent();
		broadcast.setAction("com.fenridor.songs.lasthits.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.fenridor.songs.lasthits.extra.FILENAME", fromUri);
		broadcaster.sendBroadcast(broadcast);
	}

	final void saveFile(String fromUri) { startSaver(fromUri, cacheMap); }

	/**
	 * Detaches this service's callbacks from the map cached under fileName, as onDestroy does for
	 * the current map. The map stays in caches, where a saver started for it reads it.
	 */
	final void release(String fileName) {
		AudioCacheMap map = getCache(fileName);
		if(map != null) {
			map.statusListener = null;
			map.deleteCallback = null;
		}
	}

	/**
	 * Reuses the in-memory map for fromUri if one exists, otherwise creates an empty map,
	 * registers it and starts loading it from storage. With download true, the current map is
	 * merged into a reused map before the swap. currentFileName changes in both cases.
	 */
	final void switchCache(String fromUri, boolean download) {
		AudioCacheMap map = getCache(fromUri);
		if(map == null) {
			//create cache
			cacheMap = new AudioCacheMap(deleteCallback);
			cacheMap.statusListener = mapCallback;

			//add cache to in-memory cache
			putCache(fromUri, cacheMap);

			//load the file
			loadFile(fromUri);
		}
		else {
			//set callbacks
			map.deleteCallback = deleteCallback;
			map.statusListener = mapCallback;

			//transfer must-download file list to new cache
			if(download && cacheMap != null && (map != cacheMap))
				map.merge(cacheMap);

			//set new cache
			cacheMap = map;
		}

		//set filename
		currentFileName = fromUri;
	}

	/**
	 * Starts AudioCacheLoader for fromUri unless it is null, empty or already the file being
	 * loaded; loadingFileName stays set until a loader broadcast clears it.
	 */
	final void loadFile(String fromUri) {
		//only start loader once, for one file
		if(fromUri != null && fromUri.length() > 0 && !fromUri.equals(loadingFileName)) {
			//start loader with filename extra
			Intent load = new Intent(this, AudioCacheLoader.class);
			load.putExtra("com.fenridor.songs.lasthits.extra.FILENAME", fromUri);
			//start load operation
			loadingFileName = fromUri;
			startService(load);

			if(fromUri.equals(pendingFileName))
				pendingFileName = "";
		}
	}

	/**
	 * Starts AudioCacheSaver for fileName, skipped when the name is null or empty, the map is
	 * null, or that same file is already being saved. The map is registered in caches under the
	 * name first, since the intent carries only the name.
	 */
	private void startSaver(String fileName, AudioCacheMap map) {
		//only start saver once, for one file
		if(fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
			//start saver with filename extra
			Intent save = new Intent(this, AudioCacheSaver.class);
			//put cache in in-memory cache
			putCache(fileName, map);
			//set extra
			save.putExtra("com.fenridor.songs.lasthits.extra.FILENAME", fileName);
			//start save operation
			savingFileName = fileName;
			// On API 26 and later this uses startForegroundService, which obliges the started
			// service to call startForeground promptly.
			ContextCompat.startForegroundService(this, save);
		}
	}

	final boolean isPending(String fromUri) { return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);	}
	/**
	 * Returns true when fromUri is already pending, already cached with its file on disk, or a
	 * download was started; false for a missing map, a null or empty URI, or when ConnectionPolicy
	 * disallows.
	 */
	public final boolean download(String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
		//if already pending, return true
		if(isPending(fromUri))
			return true;

		//check file name & cache
		if(cacheMap != null && fromUri != null && fromUri.length() > 0) {

			//if not overwrite, don't download if already in cache
			if(!overwrite) {
				// A cached entry is reused only if its file still exists on disk; otherwise this
				// falls through to a fresh download.
				if(cacheMap.isFileCached(fromUri)) {
					//file exist in cache
					//make sure the file exists
					final String filePath = cacheMap.getFilePath(fromUri);
					File file = new File(filePath);
					if(file.exists()) {
						//don't download the file, just change it's status
						cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
						//send broadcast for the file already in cache
						Intent broadcast = new Intent();
						broadcast.setAction("com.fenridor.songs.lasthits.AudioCache.broadcast.ALREADY_IN_CACHE");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.fenridor.songs.lasthits.extra.FROM_URI", fromUri);
						broadcast.putExtra("com.fenridor.songs.lasthits.extra.TO_PATH", filePath);
						broadcaster.sendBroadcast(broadcast);
						return true;
					}
				}
			}

			//only download if connection policy allows
			if(ConnectionPolicy.isAllowed()) {
				//set status to queued
				cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

				//ensure cache directory is created before launching each downloader
				File cacheDir = new File(cacheMap.getDirectory());
				cacheDir.mkdirs();

				//generate filename
				String toPath = cacheMap.generateFileName(fromUri);
				//override any existing download item
				cacheMap.setFilePath(fromUri, toPath);

				//create download intent
				Intent download = new Intent(this, FileDownloader.class);
				//add extras
				download.putExtra("com.fenridor.songs.lasthits.extra.FROM_URI", fromUri);
				// Reads back the path just stored, so the downloader writes exactly where the map
				// records the file.
				download.putExtra("com.fenridor.songs.lasthits.extra.TO_PATH", cacheMap.getFilePath(fromUri));
				download.putExtra("com.fenridor.songs.lasthits.extra.ACCEPT_HEADER", "audio/*");
				download.putExtra("com.fenridor.songs.lasthits.extra.AUTOPLAY", autoplay);
				// Tags the download with the cache it belongs to; FileDownloaderReceiver compares
				// it with currentFileName, and a mismatch routes the result through
				// AudioCacheUpdater.
				download.putExtra("com.fenridor.songs.lasthits.extra.AUDIO_CACHE_FILENAME", currentFileName);
				download.putExtra("com.fenridor.songs.lasthits.extra.TIMESTAMP", System.currentTimeMillis());
				if(autoplayIntent != null)
					download.putExtra("com.fenridor.songs.lasthits.extra.AUTOPLAY_INTENT", autoplayIntent);
				// The downloader always gets false; the caller's overwrite flag only decides
				// whether the cache check above is skipped.
				download.putExtra("com.fenridor.songs.lasthits.extra.OVERWRITE", false);
				//unacceptable MIME types
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				// An HTML response is rejected rather than stored as an audio file.
				unacceptableMimeTypes.add("text/html");
				download.putStringArrayListExtra("com.fenridor.songs.lasthits.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

				//Show notification while downloading the file
				final Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
				//add to the list of active downloads
				activeDownloads++;
				//start foreground
				startForeground(R.id.audio_download_notification, notification);
				//start download operation
				startService(download);

				// Added after the downloader is started; the DOWNLOADING broadcast adds it again,
				// and the set keeps one copy.
				addPending(fromUri);

				return true;
			}
		}

		return false;
	}

	/**
	 * Returns true whenever the entry is cached, whether or not a path was recorded or a file
	 * found; false with no map, an empty URI, a disallowing ConnectionPolicy or an uncached entry.
	 */
	public final boolean deleteFile(final String fromUri) {
		//stop if connection policy disallows
		if(cacheMap != null && fromUri != null && fromUri.length() > 0 && ConnectionPolicy.isAllowed() && cacheMap.isFileCached(fromUri)) {

			final String filePath = cacheMap.getFilePath(fromUri);
			if(filePath != null && filePath.length() > 0) {

				//make sure the file exists
				final File file = new File(filePath);
				if(file.exists()) {
					//delete the file
					FileDeleter deleter = new FileDeleter(new FileDeleter.FileDeleteListener() {
						@Override
						public final void onDeleted(boolean deleted) {
							if(deleted) {
								cacheMap.setDownloaded(fromUri, false);
								//set status to ready
								cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
								//send broadcast
								sendDeletedBroadcast(fromUri, filePath);
							}
							else
								sendErrorBroadcast(fromUri, getString(R.string.unable_to_delete_file, filePath));
						}
					});
					deleter.execute(filePath);

					return true;
				}
				else {
					//force delete
					cacheMap.setDownloaded(fromUri, false);
					cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
				}
			}

			return true;
		}

		return false;
	}

	public final boolean downloadFile(String fromUri) {
		return download(fromUri, false, false, null);
	}

	/**
	 * With no map this returns CacheItem.empty() instead of null.
	 */
	public final CacheItem getItem(String fromUri) {
		CacheItem ret = null;

		if(cacheMap != null)
			ret = cacheMap.getItem(fromUri);
		else
			ret = CacheItem.empty();

		return ret;
	}

	public final boolean isCached(String fromUri) {
		boolean ret = false;

		if(cacheMap != null)
			ret = cacheMap.contains(fromUri);

		return ret;
	}

	public final boolean isFileCached(String fromUri) {
		boolean ret = false;

		if(cacheMap != null)
			ret = cacheMap.isFileCached(fromUri);

		return ret;
	}

	public final String getFilePath(String fromUri) {
		String ret = "";

		if(cacheMap != null)
			ret = cacheMap.getFilePath(fromUri);

		return ret;
	}

	public final void setProgress(String fromUri, int duration) {
		if(cacheMap != null)
			cacheMap.setDuration(fromUri, duration);
	}

	public final void setStatus(String fromUri, CacheItem.CacheStatus status) {
		if(cacheMap != null)
			cacheMap.setStatus(fromUri, status);
	}

	/**
	 * Pinning is stored as the downloaded flag.
	 */
	public final void setPinned(String fromUri, boolean pinned) {
		if(cacheMap != null)
			cacheMap.setDownloaded(fromUri, pinned);
	}

	//inner classes (receivers)

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * Handles downloader broadcasts for any cache file, not only the current one.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			String audioCacheFilename = intent.getStringExtra("com.fenridor.songs.lasthits.extra.AUDIO_CACHE_FILENAME");
			// True only when the download was started for the cache file currently loaded in this
			// service.
			boolean notifyFrontEnd = (audioCacheFilename != null && audioCacheFilename.equals(currentFileName));

			if("com.fenridor.songs.lasthits.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

				//get details
				String fromUri = intent.getStringExtra("com.fenridor.songs.lasthits.extra.FROM_URI");
				// A download for another cache touches this map only if the map already holds the
				// URI; it is added to pendingUrls so later DOWNLOADED, CANCELLED and ERROR events
				// pass the isPending check.
				if(fromUri != null && fromUri.length() > 0 && (notifyFrontEnd || cacheMap.contains(fromUri))) {

					//get download details
					String toPath = intent.getStringExtra("com.fenridor.songs.lasthits.extra.TO_PATH");

					//set the download status in the cache
					cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);

					//add fromUri to pendingUrls
					addPending(fromUri);

					//send broadcast to the front end
					{
						final Intent broadcast = new Intent();
						broadcast.setAction("com.fenridor.songs.lasthits.AudioCache.broadcast.DOWNLOADING");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.fenridor.songs.lasthits.extra.FROM_URI", fromUri);
						broadcast.putExtra("com.fenridor.songs.lasthits.extra.TO_PATH", toPath);
						broadcaster.sendBroadcast(broadcast);
					}
				}
			}

			if("com.fenridor.songs.lasthits.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

				//get download details
				String fromUri = intent.getStringExtra("com.fenridor.songs.lasthits.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {

					if(notifyFrontEnd || cacheMap.contains(fromUri)) {

						String toPath = intent.getStringExtra("com.fenridor.songs.lasthits.extra.TO_PATH");

						//set the downloaded flag and status
						cacheMap.setDownloaded(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

						//if start when ready is true
						if(intent.getBooleanExtra("com.fenridor.songs.lasthits.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenridor.songs.lasthits.extra.AUTOPLAY_INTENT");
							if(autoplayIntent != null)
								try {
									autoplayIntent.send();
								}
								catch(PendingIntent.CanceledException e) {
								}
						}

						//remove fromUri from the list of active downloads
						boolean fromActiveDownloads = (notifyFrontEnd || isPending(fromUri));
						if(pendingUrls != null) {
							//remove fromUri from pendingUrls
							pendingUrls.remove(fromUri);
							if(pendingUrls.isEmpty())
								pendingUrls = null;
						}

						{
							//send broadcast to the front end
							sendDownloadedBroadcast(fromUri, toPath);
						}

						//update active downloads flag
						if(fromActiveDownloads) {
							//successfully removed form the list of active downloads
							activeDownloads--;
							// Clamped at zero; once the last counted download ends, unsaved
							// changes are saved and the foreground notification is removed.
							if(activeDownloads <= 0) {
								//to prevent situations where activeDownloads might go below zero
								activeDownloads = 0;

								//save if changed
								saveIfChanged();

								//remove foreground
								stopForeground(true);
							}
						}
					}

					//send to updater for database update
					if(!notifyFrontEnd) {

						//get target path
						final String toPath = intent.getStringExtra("com.fenridor.songs.lasthits.extra.TO_PATH");

						//skip if cache filename, uri or path is missing
						if(audioCacheFilename != null && !audioCacheFilename.isEmpty()) {
							if (fromUri != null && !fromUri.isEmpty()) {
								if (toPath != null && !toPath.isEmpty()) {

									// A download tagged with another cache file is handed to
									// AudioCacheUpdater with the original extras plus KEY and
									// PATH; its SAVED, CANCELLED or ERROR broadcast finishes the
									// bookkeeping in AudioCacheUpdaterReceiver.
									Intent updater = new Intent("com.fenridor.songs.lasthits.AudioCacheUpdater.action.SET_DOWNLOADED", null,
											getApplicationContext(), AudioCacheUpdater.class);
									if(intent != null)
									    updater.putExtras(intent.getExtras());

									updater.putExtra("com.fenridor.songs.lasthits.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
									updater.putExtra("com.fenridor.songs.lasthits.extra.KEY", fromUri);
									updater.putExtra("com.fenridor.songs.lasthits.extra.PATH", toPath);
									ContextCompat.startForegroundService(AudioCacheService.this, updater);
								}
							}
						}
					}
				}
			}

			if("com.fenridor.songs.lasthits.FileDownloader.broadcast.PROGRESS".equals(action)) {

				//get details
				final String fromUri = intent.getStringExtra("com.fenridor.songs.lasthits.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && (notifyFrontEnd || cacheMap.contains(fromUri))) {

					//get info
					final long progress = intent.getLongExtra("com.fenridor.songs.lasthits.extra.PROGRESS_BYTES", 0);
					final long max = intent.getLongExtra("com.fenridor.songs.lasthits.extra.TOTAL_BYTES", 0);

					//get filename (without path)

					String contentText = "";
					final String toPath = intent.getStringExtra("com.fenridor.songs.lasthits.extra.TO_PATH");
					// Keeps only the file name for the notification, e.g. "/data/files/song.mp3"
					// becomes "song.mp3"; a backslash is used only when no slash is present.
					if(toPath != null) {
						contentText = toPath;
						int slashIndex = contentText.lastIndexOf('/');
						if(slashIndex < 0)
							slashIndex = contentText.lastIndexOf('\\');
						if(slashIndex >= 0)
							contentText = contentText.substring(slashIndex + 1);
					}

					//show download progress notification
					final Notification notification = getNotificationBuilder()
							.setContentText(contentText)
							.setProgress((int)max, (int)progress, false)
							.build();
					// Uses the same id as startForeground, so this replaces the foreground
					// notification.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			if("com.fenridor.songs.lasthits.FileDownloader.broadcast.CANCELLED".equals(action)) {

				//get details
				final String fromUri = intent.getStringExtra("com.fenridor.songs.lasthits.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && (notifyFrontEnd || cacheMap.contains(fromUri))) {
					//set the download status in the cache
					cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

					// Only downloads this service counted decrement activeDownloads.
					if (notifyFrontEnd || isPending(fromUri)) {
						//remove fromUri from the list of active downloads

						//remove fromUri from pendingUrls
						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}

						//successfully removed from the list of active downloads
						activeDownloads--;
						if (activeDownloads <= 0) {
							//to prevent situations where activeDownloads might go below zero
							activeDownloads = 0;

							//save if changed
							saveIfChanged();

							//remove foreground
							stopForeground(true);
						}
					}
				}
			}

			if("com.fenridor.songs.lasthits.FileDownloader.broadcast.ERROR".equals(action)) {

				//get details
				final String fromUri = intent.getStringExtra("com.fenridor.songs.lasthits.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && (notifyFrontEnd || cacheMap.contains(fromUri))) {
					//set the download status in the cache
					cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

					//get error message
					final String error = intent.getStringExtra("com.fenridor.songs.lasthits.extra.ERROR_MESSAGE");
					if(error != null && error.length() > 0) {
						//send error broadcast
						Intent broadcast = new Intent();
						broadcast.setAction("com.fenridor.songs.lasthits.AudioCache.broadcast.ERROR");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.fenridor.songs.lasthits.extra.ERROR_MESSAGE", error);
						broadcast.putExtra("com.fenridor.songs.lasthits.extra.FILE", fromUri);
						broadcaster.sendBroadcast(broadcast);
					}
					else
						sendErrorBroadcast();

					if(notifyFrontEnd || isPending(fromUri)) {
						//remove fromUri from the list of active downloads

						//remove fromUri from pendingUrls
						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}

						//successfully removed from the list of active downloads
						activeDownloads--;
						if (activeDownloads <= 0) {
							//to prevent situations where activeDownloads might go below zero
							activeDownloads = 0;

							//save if changed
							saveIfChanged();

							//remove foreground
							stopForeground(true);
						}
					}
				}
			}
		}
	};

	/**
	 * Loader results either switch to the loaded cache when it matches currentFileName, or, with
	 * MERGE_AND_DELETE, fold the current map into the loaded one and retire the loaded file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if("com.fenridor.songs.lasthits.AudioCacheLoader.broadcast.LOADED".equals(action)) {

				//get filename
				String fileName = intent.getStringExtra("com.fenridor.songs.lasthits.extra.FILENAME");
				if(fileName != null && fileName.length() > 0) {

					//if merge and delete
					if(intent.getBooleanExtra("com.fenridor.songs.lasthits.extra.MERGE_AND_DELETE", false)) {
						// The merged map takes over under currentFileName, the source file is
						// deleted in the background, marked not found and dropped from caches.
						boolean delete = false;

						//if filename does not match the current filename
						if(fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
							//try get cache
							AudioCacheMap map = getCache(fileName);
							if(map != null) {
								//set callbacks
								if(map != null) {
									map.deleteCallback = deleteCallback;
									map.statusListener = mapCallback;

									//transfer must-download file list to new cache
									if((map != cacheMap) && (cacheMap != null))
										map.merge(cacheMap);

									//set new cache
									cacheMap = map;

									//put updated cache in in-memory cache
									putCache(currentFileName, cacheMap);
								}

								//delete file
								final File storage = getFileStreamPath(fileName);
								final String path = storage.getAbsolutePath();
								if(storage.exists()) {
									FileDeleter deleter = new FileDeleter(new FileDeleter.FileDeleteListener() {
										@Override
										public final void onDeleted(boolean deleted) {
										}
									});
									deleter.execute(path);
								}
								// Recorded in preferences so isNotFound reports this file from now
								// on.
								markNotFound(AudioCacheService.this, fileName);
								delete = true;

								//remove from in-memory cache
								if(fileName != null && fileName.length() > 0 && caches != null)
									caches.remove(fileName);
							}
						}

						// Only a completed merge records activity and notifies the front end.
						if(delete) {
							lastActivityTime = System.currentTimeMillis();

							//send broadcast to the front end
							sendLoadedBroadcast(fileName);
						}
					}
					else {
						//compare filename with the current filename
						if(fileName.equals(currentFileName)) {

							//switch cache with loading
							switchCache(fileName, true);

							//remove fromUri from the list of pending loads
							if(fileName.equals(pendingFileName))
								pendingFileName = "";

							//set the last activity time
							lastActivityTime = System.currentTimeMillis();

							//send broadcast to the front end
							sendLoadedBroadcast(fileName);
						}

						//mark loading as done
						loadingFileName = "";
					}
				}
			}

			if("com.fenridor.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

				//get filename
				String fileName = intent.getStringExtra("com.fenridor.songs.lasthits.extra.FILENAME");
				// Results for a file other than the one being loaded are ignored.
				if(fileName != null && fileName.equals(loadingFileName)) {

					//send broadcast to the front end
					sendCancelledBroadcast(fileName);

					//mark loading as done
					loadingFileName = "";
				}
			}

			if("com.fenridor.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

				//get filename
				String fileName = intent.getStringExtra("com.fenridor.songs.lasthits.extra.FILENAME");

				//if merge and delete
				if(intent.getBooleanExtra("com.fenridor.songs.lasthits.extra.MERGE_AND_DELETE", false)) {

					// A merge source that was never found is marked so it is not tried again;
					// markNotFound ignores a null or empty name.
					markNotFound(AudioCacheService.this, fileName);
				}
				else {

					if(fileName != null && fileName.equals(loadingFileName)) {

						//send broadcast to the front end
						sendErrorBroadcast();

						//mark loading as done
						loadingFileName = "";
					}
				}
			}

			if("com.fenridor.songs.lasthits.AudioCacheLoader.broadcast.ERROR".equals(action)) {

				//get filename
				final String fileName = intent.getStringExtra("com.fenridor.songs.lasthits.extra.FILENAME");

				//if not merge and delete
				if(!intent.getBooleanExtra("com.fenridor.songs.lasthits.extra.MERGE_AND_DELETE", false)) {

					if(fileName != null && fileName.equals(loadingFileName)) {

						//send broadcast to the front end
						sendErrorBroadcast();

						//mark loading as done
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Save results are matched against savingFileName; results for any other file are ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if("com.fenridor.songs.lasthits.AudioCacheSaver.broadcast.SAVED".equals(action)) {

				//get filename
				String fileName = intent.getStringExtra("com.fenridor.songs.lasthits.extra.FILENAME");
				// Only a successful save moves lastSaveTime; after a cancelled or failed save
				// hasChanges stays true, so the next saveIfChanged tries again.
				if(fileName != null && fileName.equals(savingFileName)) {

					//set last save time
					lastSaveTime = System.currentTimeMillis();

					//send broadcast to the front end
					Intent broadcast = new Intent();
					broadcast.setAction("com.fenridor.songs.lasthits.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.fenridor.songs.lasthits.extra.FILENAME", fileName);
					broadcaster.sendBroadcast(broadcast);

					//mark saving as done
					savingFileName = "";

					//if there is any pending loading, start it
					if(pendingFileName != null && pendingFileName.length() > 0) {
						// A load held in pendingFileName is started only once the saver has
						// finished and savingFileName is clear.
						loadFile(pendingFileName);

						// loadFile clears pendingFileName only when it actually starts a loader,
						// so this reset also covers the case where that file is already loading.
						pendingFileName = "";
					}
				}
			}

			if("com.fenridor.songs.lasthits.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

				//get filename
				String fileName = intent.getStringExtra("com.fenridor.songs.lasthits.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFileName)) {

					//send broadcast to the front end
					sendCancelledBroadcast(fileName);

					//mark saving as done
					savingFileName = "";

					//if there is any pending loading, start it
					if(pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);

						pendingFileName = "";
					}
				}
			}

			if("com.fenridor.songs.lasthits.AudioCacheSaver.broadcast.ERROR".equals(action)) {

				//get filename
				String fileName = intent.getStringExtra("com.fenridor.songs.lasthits.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFileName)) {

					//send broadcast to the front end
					sendErrorBroadcast();

					//mark saving as done
					savingFileName = "";

					//if there is any pending loading, start it
					if(pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);

						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Updater results complete downloads that were routed through AudioCacheUpdater.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// The DOWNLOADED broadcast is sent either way; only a pending URI adjusts
			// activeDownloads.
			if("com.fenridor.songs.lasthits.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

				//get details
				final String fromUri = intent.getStringExtra("com.fenridor.songs.lasthits.extra.KEY");
				if(fromUri != null && fromUri.length() > 0) {

					//get download details
					final String toPath = intent.getStringExtra("com.fenridor.songs.lasthits.extra.PATH");

					//if start when ready is true
					if(intent.getBooleanExtra("com.fenridor.songs.lasthits.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenridor.songs.lasthits.extra.AUTOPLAY_INTENT");
						if(autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch(PendingIntent.CanceledException e) {
							}
						}
					}

					//remove fromUri from pendingUrls
					if(isPending(fromUri)) {
						//remove fromUri from pendingUrls
						pendingUrls.remove(fromUri);
						// The set is dropped to null once empty; isPending and addPending both
						// handle null.
						if (pendingUrls.isEmpty())
							pendingUrls = null;

						//send broadcast to the front end
						sendDownloadedBroadcast(fromUri, toPath);

						//successfully removed from the list of active downloads
						activeDownloads--;
						if (activeDownloads <= 0) {
							//to prevent situations where activeDownloads might go below zero
							activeDownloads = 0;

							//save if changed
							saveIfChanged();

							//remove foreground
							stopForeground(true);
						}
					}
					else {
						//send broadcast to the front end
						sendDownloadedBroadcast(fromUri, toPath);
					}
				}
			}

			if("com.fenridor.songs.lasthits.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

				//get details
				final String fromUri = intent.getStringExtra("com.fenridor.songs.lasthits.extra.KEY");
				if(fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {

					//remove fromUri from pendingUrls
					if(pendingUrls != null) {
						//remove fromUri from pendingUrls
						pendingUrls.remove(fromUri);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}

					//successfully removed from the list of active downloads
					activeDownloads--;
					if (activeDownloads <= 0) {
						//to prevent situations where activeDownloads might go below zero
						activeDownloads = 0;

						//save if changed
						saveIfChanged();

						//remove foreground
						stopForeground(true);
					}
				}
			}

			if("com.fenridor.songs.lasthits.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

				//get details
				final String fromUri = intent.getStringExtra("com.fenridor.songs.lasthits.extra.KEY");
				if(fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {

					//remove fromUri from pendingUrls
					if(pendingUrls != null) {
						//remove fromUri from pendingUrls
						pendingUrls.remove(fromUri);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}

					//successfully removed from the list of active downloads
					activeDownloads--;
					if (activeDownloads <= 0) {
						//to prevent situations where activeDownloads might go below zero
						activeDownloads = 0;

						//save if changed
						saveIfChanged();

						//remove foreground
						stopForeground(true);
					}
				}
			}
		}
	}
}
