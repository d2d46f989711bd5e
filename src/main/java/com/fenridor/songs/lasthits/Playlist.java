/*
 * Holds a list of audio items, the current index into it and the play and repeat modes, and steps
 * through the items in index order or in a stored shuffled order. moveToNext and moveToPrevious
 * both go through playOrder, which supplies that order and creates a shuffle on demand.
 * PlaylistLoader saves a playlist as JSON to a private file and rebuilds it from that file.
 * PlaylistExpander builds one from parallel string arrays, with cancellation from another thread.
 * The constructor taking a loader copies out what the loader holds.
 */
package com.fenridor.songs.lasthits;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The screen's track list with its play order and modes. Built from the resource arrays by
 * PlaylistExpander, or read back from the saved JSON file by PlaylistLoader.
 */
public class Playlist {
    public enum PlayMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String name;
    public String title;
    public String className;
    public String folder;
    public PlaylistExpander.Source source;
    public String basePath;
    public String defaultTitle;
    public String defaultDescription;
    public AudioItem.TrackType defaultTrackType;
    public List<AudioItem> items;
    /**
     * Indices into items giving the shuffled play order; consulted only under SHUFFLE, and null
     * until shuffle runs or a saved order is loaded.
     */
    public List<Integer> order;
    public PlayMode playMode = PlayMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode;
    /**
     * Neither written to the file nor copied by the loader constructor, so a restored playlist
     * starts as Stopped.
     */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track; setCurrentIndex turns any out-of-range value into -1.
     */
    private int currentIndex = -1;

    Playlist() {
        items = new ArrayList<>();
    }

    /**
     * The playlist the loader read (or was given). The context is not used.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // The loader must hold a playlist, either loaded or given to its saving constructor; items
        // and order are the same list objects, not copies, so changes show in both playlists.
        Playlist read = loader.playlist;
        id = read.id;
        name = read.name;
        title = read.title;
        className = read.className;
        folder = read.folder;
        source = read.source;
        basePath = read.basePath;
        defaultTitle = read.defaultTitle;
        defaultDescription = read.defaultDescription;
        defaultTrackType = read.defaultTrackType;
        items = read.items;
        order = read.order;
        playMode = read.playMode;
        repeatMode = read.repeatMode;
        expandMode = read.expandMode;
        currentIndex = read.currentIndex;
    }

    public static void validate() {
    }

    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.Audio573499_playlist_expandable);
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    // An index outside the list means no current track.
    public void setCurrentIndex(int index) {
        // Example: with 3 items, both 5 and -2 give -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrent(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public boolean isSameAs(Playlist other) {
        // Playlists match by id alone, and two playlists that both lack an id count as the same.
        return other != null && Equality.areEqual(id, other.id);
    }

    /**
     * A new random order that starts with the current track, if there is one.
     */
    public void shuffle() {
        // Example: with 4 items and current 2, a shuffle of [3, 2, 0, 1] becomes [3, 0, 1] and
        // then [2, 3, 0, 1], so play continues from the current track.
        List<Integer> indices = identity(size());
        Collections.shuffle(indices);

        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes this remove the value, not the element at that position.
            indices.remove(Integer.valueOf(currentIndex));
            indices.add(0, currentIndex);
        }

        order = indices;
    }

    public boolean moveToNext(AdvanceReason reason) {
        int n = size();

        // Returns false for an empty list, or at the end of the order with repeat OFF or with
        // ONE_TRACK on a manual move, in which case currentIndex is left unchanged; otherwise it
        // returns true.
        if (n == 0) {
            return false;
        }

        List<Integer> playOrder = playOrder();

        // With no current track, playback starts at the first entry of the play order.
        if (!isValidIndex(currentIndex)) {
            currentIndex = playOrder.get(0);
            return true;
        }

        // Repeating one track applies only to a finished track; a manual skip still advances.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }

        // If the current index is missing from a stored order, indexOf gives -1 and the move goes
        // to the order's first entry.
        int position = playOrder.indexOf(currentIndex);

        // Example: sequential with 3 items and current 1 moves to 2; from 2 it returns false, or
        // wraps to 0 under ALL_TRACKS.
        if (position + 1 < n) {
            currentIndex = playOrder.get(position + 1);
            return true;
        }

        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = playOrder.get(0);
            return true;
        }

        return false;
    }

    public boolean moveToPrevious() {
        int n = size();

        if (n == 0) {
            return false;
        }

        List<Integer> playOrder = playOrder();

        if (!isValidIndex(currentIndex)) {
            // With no current track, stepping back starts at the last entry of the play order;
            // ONE_TRACK has no effect on backward moves.
            currentIndex = playOrder.get(n - 1);
            return true;
        }

        // An index missing from the order gives -1 here, so it is treated like the first position.
        int position = playOrder.indexOf(currentIndex);

        if (position > 0) {
            currentIndex = playOrder.get(position - 1);
            return true;
        }

        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = playOrder.get(n - 1);
            return true;
        }

        return false;
    }

    /**
     * Index order when sequential. Under SHUFFLE the stored order, or a new one when there is none.
     */
    private List<Integer> playOrder() {
        // The sequential order is rebuilt on each call and any stored order is left as it is, so
        // switching back to SHUFFLE resumes the earlier shuffle.
        if (playMode != PlayMode.SHUFFLE) {
            return identity(size());
        }

        if (order == null) {
            shuffle();
        }

        return order;
    }

    private static List<Integer> identity(int n) {
        List<Integer> indices = new ArrayList<>(n);

        for (int i = 0; i < n; i++) {
            indices.add(i);
        }

        return indices;
    }

    // "file" or "live" in any case; null for anything else.
    private static AudioItem.TrackType parseTrackType(String s) {
        // Compared with the enum constant names ignoring case; null or unmatched text gives null,
        // which callers replace with a default or turn into an error.
        if (s != null) {
            for (AudioItem.TrackType type : AudioItem.TrackType.values()) {
                if (type.name().equalsIgnoreCase(s)) {
                    return type;
                }
            }
        }

        return null;
    }

    /**
     * Reads and writes the playlist file: UTF-8 JSON text holding the playlist and "timestamp",
     * the time it was saved (millis).
     */
    public static class PlaylistLoader {
        public enum LoaderState { LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        // Set to CANCELLED from another thread by the playlist manager.
        public volatile LoaderState state;
        /**
         * Save time of the file last loaded or written, in millis.
         */
        public long timestamp;
        /**
         * Set by load or by the saving constructor, and read by the Playlist constructor that
         * takes a loader.
         */
        private Playlist playlist;

        public PlaylistLoader() {
            state = LoaderState.LOADING;
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
            state = LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Reads fileName from the app's private files. Keeps nothing, with state CANCELLED, when
         * cancelled meanwhile. A missing file throws FileNotFoundException, an unreadable one
         * IOException; both leave state FAILED.
         */
        public void load(Context context, String fileName) throws IOException {
            // The whole file is read and parsed before the cancel check, so a cancel during
            // reading is noticed only after parsing, and it still leaves playlist and timestamp as
            // they were.
            try {
                JSONObject json = new JSONObject(readText(context, fileName));
                long savedAt = json.getLong("timestamp");
                Playlist read = parse(json);

                if (isCancelled()) {
                    return;
                }

                playlist = read;
                timestamp = savedAt;
                state = LoaderState.LOADED;
            }
            catch (JSONException | IllegalArgumentException e) {
                // A missing timestamp or items key, malformed text or an unknown track type raise
                // JSONException, and an unknown enum name in valueOf raises
                // IllegalArgumentException; both become an IOException.
                fail();
                throw new IOException("Invalid playlist file " + fileName, e);
            }
            catch (IOException e) {
                // FileNotFoundException is an IOException, so a missing file is rethrown as it is
                // after the state is marked.
                fail();
                throw e;
            }
        }

        public void write(DataOutputStream out) throws IOException {
            // The same time is kept in the loader and written into the file.
            timestamp = System.currentTimeMillis();

            try {
                // Indented JSON as UTF-8; the stream is neither flushed nor closed here, so the
                // caller owns it, and playlist must already be set by the saving constructor or a
                // successful load.
                out.write(toJson().toString(2).getBytes(StandardCharsets.UTF_8));
            }
            catch (JSONException e) {
                throw new IOException("Cannot write playlist " + playlist.id, e);
            }
        }

        private void fail() {
            // Keeps CANCELLED, so a cancel is not reported as a failure.
            if (!isCancelled()) {
                state = LoaderState.FAILED;
            }
        }

        private static String readText(Context context, String fileName) throws IOException {
            InputStream in = context.openFileInput(fileName);

            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;

                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }

                return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
            finally {
                in.close();
            }
        }

        private static Playlist parse(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = string(json, "id");
            p.name = string(json, "name");
            p.title = string(json, "title");
            p.className = string(json, "className");
            p.folder = string(json, "folder");
            p.basePath = string(json, "basePath");
            p.defaultTitle = string(json, "defaultTitle");
            p.defaultDescription = string(json, "defaultDescription");

            // Enum fields are set only when the key is present and non-null; otherwise the
            // constructor defaults remain, SEQUENTIAL and OFF for the modes and null for the rest.
            if (!json.isNull("source")) {
                p.source = PlaylistExpander.Source.valueOf(json.getString("source"));
            }

            if (!json.isNull("playMode")) {
                p.playMode = PlayMode.valueOf(json.getString("playMode"));
            }

            if (!json.isNull("repeatMode")) {
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            }

            if (!json.isNull("expandMode")) {
                p.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            }

            if (!json.isNull("defaultTrackType")) {
                p.defaultTrackType = trackType(json.getString("defaultTrackType"));
            }

            // items is required: a file without it throws JSONException.
            JSONArray array = json.getJSONArray("items");

            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // An item's type comes from its own "type", else the playlist default, else FILE.
                AudioItem.TrackType type = p.defaultTrackType != null ? p.defaultTrackType : AudioItem.TrackType.FILE;

                if (!o.isNull("type")) {
                    type = trackType(o.getString("type"));
                }

                AudioItem item = new AudioItem(string(o, "title"), string(o, "url"), string(o, "description"), type);
                item.artist = string(o, "artist");
                item.album = string(o, "album");
                item.year = string(o, "year");
                p.items.add(item);
            }

            if (!json.isNull("order")) {
                JSONArray orderArray = json.getJSONArray("order");
                List<Integer> order = new ArrayList<>();

                for (int i = 0; i < orderArray.length(); i++) {
                    order.add(orderArray.getInt(i));
                }

                p.order = order;
            }

            // Set after the items are added, because setCurrentIndex checks against the item
            // count: with 3 items a saved 2 stays 2, while before the loop it would become -1.
            if (!json.isNull("currentIndex")) {
                p.setCurrentIndex(json.getInt("currentIndex"));
            }

            return p;
        }

        private JSONObject toJson() throws JSONException {
            Playlist p = playlist;
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            // put drops a key whose value is null
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("title", p.title);
            json.put("className", p.className);
            json.put("folder", p.folder);
            json.put("basePath", p.basePath);
            json.put("source", nameOf(p.source));
            json.put("playMode", nameOf(p.playMode));
            json.put("repeatMode", nameOf(p.repeatMode));
            json.put("expandMode", nameOf(p.expandMode));
            json.put("defaultTitle", p.defaultTitle);
            json.put("defaultDescription", p.defaultDescription);
            json.put("defaultTrackType", typeName(p.defaultTrackType));
            // Always written, as -1 when there is no current track, and load turns that back into
            // -1.
            json.put("currentIndex", p.getCurrentIndex());

            // A playlist that has never been shuffled has no order, and the key is left out.
            if (p.order != null) {
                json.put("order", new JSONArray(p.order));
            }

            JSONArray array = new JSONArray();

            for (int i = 0; i < p.size(); i++) {
                AudioItem item = p.items.get(i);
                JSONObject o = new JSONObject();
                o.put("title", item.title);
                o.put("url", item.url);
                o.put("description", item.description);
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("year", item.year);
                // Lowercase name; trackType matches it ignoring case, so it reads back as the same
                // type.
                o.put("type", typeName(item.type));
                array.put(o);
            }

            json.put("items", array);
            return json;
        }

        // A missing key or JSON null gives null; numbers come back as text.
        private static String string(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }

        private static String nameOf(Enum<?> value) {
            return value != null ? value.name() : null;
        }

        // Written as in the resource array of track types: "file" or "live".
        private static String typeName(AudioItem.TrackType type) {
            return type != null ? type.name().toLowerCase(Locale.ROOT) : null;
        }

        private static AudioItem.TrackType trackType(String s) throws JSONException {
            AudioItem.TrackType type = parseTrackType(s);

            if (type == null) {
                // An unknown type becomes a JSONException, so load reports the file as invalid.
                throw new JSONException("Unknown track type " + s);
            }

            return type;
        }
    }

    /**
     * Builds a playlist from the parallel track arrays (file names or urls, titles, descriptions,
     * types). expand may run on a worker thread while another thread calls cancel.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        public enum Source { ARRAYS }

        public String folder;
        public Source source;
        public ExpandMode expandMode;
        public PlayMode playMode = PlayMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public String basePath;
        public String defaultTitle;
        public String defaultDescription;
        public AudioItem.TrackType defaultTrackType;
        /**
         * Written by cancel from another thread and checked by expand before each item, hence
         * volatile.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        private final String id;
        private final String name;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        private List<AudioItem> expandedItems;

        public PlaylistExpander(Context context) {
            // The context is not used; id and name stay null, so build takes the id from the
            // folder.
            this(null, null);
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        /**
         * Builds the items one by one, stopping when cancelled (build then holds those made so
         * far).
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            setTracks(files, titles, descriptions, types);
            expandedItems = new ArrayList<>();

            // A cancel before expand starts leaves the list empty and the state CANCELLED.
            if (isCancelled()) {
                return this;
            }

            state = ExpanderState.RUNNING;

            for (int i = 0; i < trackCount(); i++) {
                if (isCancelled()) {
                    return this;
                }

                expandedItems.add(makeItem(i));
            }

            // A cancel that arrives after the last item keeps CANCELLED rather than being
            // overwritten by DONE.
            if (!isCancelled()) {
                state = ExpanderState.DONE;
            }

            return this;
        }

        public Playlist build() {
            Playlist p = new Playlist();
            // folder and basePath each fall back to the other, and id to the resulting folder:
            // with only basePath "tracks" set and no id, all three become "tracks".
            p.folder = folder != null ? folder : basePath;
            p.basePath = basePath != null ? basePath : folder;
            p.id = id != null ? id : p.folder;
            p.name = name;
            p.className = className;
            p.source = source;
            p.expandMode = expandMode;
            p.playMode = playMode;
            p.repeatMode = repeatMode;
            p.defaultTitle = defaultTitle;
            p.defaultDescription = defaultDescription;
            p.defaultTrackType = defaultTrackType;

            // Items from expand are used as they are, even a partial list left by a cancel;
            // without expand the items are made here from the setTracks arrays.
            if (expandedItems != null) {
                p.items.addAll(expandedItems);
            }
            else {
                for (int i = 0; i < trackCount(); i++) {
                    p.items.add(makeItem(i));
                }
            }

            // Without an order a playlist switched to SHUFFLE later shuffles at its first move
            if (playMode == PlayMode.SHUFFLE) {
                // currentIndex is still -1 here, so the whole order is random.
                p.shuffle();
            }

            return p;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        private int trackCount() {
            return files != null ? files.length : 0;
        }

        private AudioItem makeItem(int i) {
            // A null or empty title or description takes the expander's default, which may itself
            // be null; a missing or unknown type takes defaultTrackType, else FILE.
            String title = entry(titles, i);
            String description = entry(descriptions, i);
            AudioItem.TrackType type = parseTrackType(entry(types, i));

            if (title == null) {
                title = defaultTitle;
            }

            if (description == null) {
                description = defaultDescription;
            }

            if (type == null) {
                type = defaultTrackType != null ? defaultTrackType : AudioItem.TrackType.FILE;
            }

            // The file name or url goes in the argument position where the loader passes an item's
            // url.
            return new AudioItem(title, files[i], description, type);
        }

        // The array's entry at i, or null when missing or empty.
        private static String entry(String[] array, int i) {
            if (array == null || array[i] == null || array[i].length() == 0) {
                return null;
            }

            return array[i];
        }
    }
}
