package com.fenridor.songs.lasthits;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache state of remote tracks, keyed by url. Its methods are synchronized because the saver
 * writes a map out on its worker thread while the main thread keeps changing it.
 *
 * File format (DataOutputStream): int count, then per entry: UTF url, UTF status name, UTF file
 * path, boolean downloaded, int duration.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onFileDeleted(String fromUri, String toPath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** One read or write of a cache file at a time, shared by the loader, saver and updater. */
    static final Object FILE_LOCK = new Object();
    private static String directory = "";

    public AudioCacheCallback.CacheListener statusListener;
    public DeleteCallback deleteCallback;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Sets the download folder of every map: audio_cache under the app's external files folder,
     * or under its files folder when there is no external storage.
     */
    public static void setDirectory(Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        directory = new File(base, "audio_cache").getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    /** CacheItem.empty() when the url has no entry. */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    public void setStatus(String fromUri, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(fromUri);
            changed = item.status != status;
            item.status = status;
        }
        // Reported outside the lock: the listener may call back into the map.
        AudioCacheCallback.CacheListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    /** True when the entry is marked downloaded and has a file path. */
    public synchronized boolean isFileCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.pinned && item.filePath.length() > 0;
    }

    public synchronized String getFilePath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.filePath : "";
    }

    /**
     * A new path clears the downloaded flag (its file is not there yet) and deletes the file at
     * the old path, reporting to deleteCallback.
     */
    public void setFilePath(String fromUri, String path) {
        String oldPath;
        synchronized (this) {
            CacheItem item = obtain(fromUri);
            oldPath = item.filePath;
            if (oldPath.equals(path)) {
                return;
            }
            item.filePath = path;
            item.pinned = false;
        }
        if (oldPath.length() > 0 && new File(oldPath).exists()) {
            final String deletedPath = oldPath;
            final String uri = fromUri;
            new FileDeleter(new FileDeleter.FileDeleteListener() {
                @Override
                public void onDeleted(boolean deleted) {
                    DeleteCallback callback = deleteCallback;
                    if (callback != null) {
                        callback.onFileDeleted(uri, deletedPath, deleted);
                    }
                }
            }).execute(deletedPath);
        }
    }

    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        obtain(fromUri).pinned = downloaded;
    }

    /** Only an existing entry takes a duration. */
    public synchronized void setDuration(String fromUri, int duration) {
        CacheItem item = items.get(fromUri);
        if (item != null) {
            item.duration = duration;
        }
    }

    /**
     * A path in the cache folder named after the url's file (query dropped, extension kept), with
     * a number added when that file exists or another entry owns the path.
     */
    public synchronized String generateFileName(String fromUri) {
        int query = fromUri.indexOf('?');
        String name = AudioItem.fileNameOf(query >= 0 ? fromUri.substring(0, query) : fromUri);
        if (name.length() == 0) {
            name = "audio";
        }
        String base = name;
        String extension = "";
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            base = name.substring(0, dot);
            extension = name.substring(dot);
        }
        String path = new File(directory, name).getAbsolutePath();
        for (int n = 1; isTaken(path, fromUri); n++) {
            path = new File(directory, base + "_" + n + extension).getAbsolutePath();
        }
        return path;
    }

    private boolean isTaken(String path, String fromUri) {
        if (new File(path).exists()) {
            return true;
        }
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(fromUri) && entry.getValue().filePath.equals(path)) {
                return true;
            }
        }
        return false;
    }

    /** Takes over copies of the other map's entries that this map lacks. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.status = item.status;
        copy.filePath = item.filePath;
        copy.pinned = item.pinned;
        copy.duration = item.duration;
        return copy;
    }

    /** Reads the app file fileName into a new map; FileNotFoundException when there is none. */
    static AudioCacheMap readFile(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        synchronized (FILE_LOCK) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
            try {
                map.read(in);
            } finally {
                in.close();
            }
        }
        return map;
    }

    /** Writes this map to the app file fileName. */
    void writeFile(Context context, String fileName) throws IOException {
        synchronized (FILE_LOCK) {
            DataOutputStream out = new DataOutputStream(
                    new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
            try {
                write(out);
            } finally {
                out.close();
            }
        }
    }

    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeUTF(item.filePath);
            out.writeBoolean(item.pinned);
            out.writeInt(item.duration);
        }
    }

    synchronized void read(DataInputStream in) throws IOException {
        for (int i = 0, n = in.readInt(); i < n; i++) {
            String url = in.readUTF();
            CacheItem item = new CacheItem();
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            item.filePath = in.readUTF();
            item.pinned = in.readBoolean();
            item.duration = in.readInt();
            items.put(url, item);
        }
    }
}
