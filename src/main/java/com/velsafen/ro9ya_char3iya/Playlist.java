/*
 * Holds an ordered list of AudioItems, the index of the current one, and the shuffle order that
 * decides where moveToNext and moveToPrevious go in SHUFFLE mode. Playlists come from two places:
 * PlaylistExpander builds one from parallel arrays, and PlaylistFile reads or writes one as JSON
 * in an app-private file, after which the public constructor takes over the playlist that was
 * read. The shuffle order is a permutation of item indexes. It is rebuilt whenever its size no
 * longer matches the item list, and every playlist draws it from one shared Random.
 */
package com.velsafen.ro9ya_char3iya;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current track, a shuffle order and the shuffle and repeat modes. The
 * screen, the player and the playlist manager share it.
 */
public class Playlist {
    public enum Mode { SEQUENTIAL, SHUFFLE }

    public enum Repeat { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the list moves on: the listener asked, or the track ended. */
    public enum AdvanceTrigger { MANUAL, TRACK_ENDED }

    public enum DisplayOrder { AUTOMATIC }

    /**
     * Stamped on new playlists and saved in the JSON; fromJson restores the saved value as it was
     * written.
     */
    private static final int VERSION = 1;
    /**
     * Shared by all playlists and created lazily by checkInitialized, which is synchronized so two
     * threads cannot both create it.
     */
    private static Random random;

    public String id;
    public String name;
    public String label;
    /** The asset folder of the file tracks. */
    public String folder;
    public String source;
    public int version = VERSION;
    public ArrayList<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * A permutation of item indexes, or null until the first shuffle; the JSON form keeps it as
     * written.
     */
    public ArrayList<Integer> shuffleOrder;
    public Mode shuffleMode = Mode.SEQUENTIAL;
    public Repeat repeatMode = Repeat.OFF;
    public boolean autoPlay;
    public int startIndex;
    /**
     * Kept here so the list rows can mark the current track. toJson does not save it and the file
     * constructor does not copy it, so every loaded playlist starts as Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current track. setCurrentIndex keeps the value within range, but fromJson and
     * the file constructor set it directly.
     */
    private int currentIndex = -1;

    /**
     * Used only by PlaylistExpander.build and fromJson, which fill in the fields themselves.
     */
    private Playlist() {
    }

    /** The playlist a playlist file has read. */
    public Playlist(PlaylistFile file, Context context) {
        // file.playlist must already be set, either by read or by the file's constructor. The item
        // list and the shuffle order are taken over, not copied, so the file and this playlist
        // share them.
        Playlist read = file.playlist;
        this.id = read.id;
        this.name = read.name;
        this.label = read.label;
        this.folder = read.folder;
        this.source = read.source;
        this.version = read.version;
        this.items = read.items;
        this.shuffleOrder = read.shuffleOrder;
        this.shuffleMode = read.shuffleMode;
        this.repeatMode = read.repeatMode;
        this.autoPlay = read.autoPlay;
        this.startIndex = read.startIndex;
        this.currentIndex = read.currentIndex;
    }

    /** Makes sure the random source of the shuffle order exists. */
    public static synchronized void checkInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * A playlist that lists a remote track is expanded through the playlist manager and kept in
     * its file, so that a refresh can bring it up to date; one of assets alone is built directly.
     */
    public static boolean isExpandable(Context context) {
        for (String file : context.getResources().getStringArray(R.array.Audio54462_track_files)) {
            if (file.startsWith("http://") || file.startsWith("https://")) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // An index of -1 or one past the end is never current, even when currentIndex holds that
        // value.
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index is ignored and the previous current track stays.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Two playlists match when they are the same list, whatever their tracks' state. */
    public boolean matches(Playlist other) {
        // Compares ids only, so two playlists with null ids match each other.
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /** Makes a new shuffle order that starts with the current track. */
    public void shuffle() {
        checkInitialized();
        ArrayList<Integer> order = new ArrayList<Integer>();
        for (int k = 0; k < items.size(); ++k) {
            order.add(k);
        }
        // Shuffles every index, then moves the current one to the front. For 5 items with current
        // track 3, a shuffle of [4,3,0,2,1] becomes [3,4,0,2,1].
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove work by value; a plain int would remove by position
            // instead.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == Mode.SHUFFLE) {
            // Rebuilding on a size mismatch keeps the order in step after items were added or
            // removed. In SEQUENTIAL mode a fresh identity order is built on every call.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        ArrayList<Integer> order = new ArrayList<Integer>();
        for (int k = 0; k < items.size(); ++k) {
            order.add(k);
        }
        return order;
    }

    /**
     * Moves to the next track of the play order. A track that ended is played again when one
     * track repeats; past the last track the list wraps only when all tracks repeat. Returns
     * false when there is no next track.
     */
    public boolean moveToNext(AdvanceTrigger trigger) {
        if (items.isEmpty()) {
            return false;
        }
        // With one track repeating, an ended track keeps its index and true tells the caller to
        // play it again. A MANUAL move still advances.
        if (trigger == AdvanceTrigger.TRACK_ENDED && repeatMode == Repeat.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // The position is -1 when there is no current track, so position + 1 picks the first entry
        // of the order. With order [3,4,0,2,1] and current track 2, position 3 gives track 1. From
        // track 1, at position 4, the list wraps to 3 only under ALL_TRACKS; otherwise it returns
        // false and the current track stays.
        int position = order.indexOf(currentIndex);
        if (position + 1 < order.size()) {
            currentIndex = order.get(position + 1);
            return true;
        }
        if (repeatMode == Repeat.ALL_TRACKS) {
            currentIndex = order.get(0);
            return true;
        }
        return false;
    }

    /** Moves to the previous track of the play order, wrapping only when all tracks repeat. */
    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex);
        if (position > 0) {
            currentIndex = order.get(position - 1);
            return true;
        }
        // With no current track the move goes to the last entry of the order. With order
        // [3,4,0,2,1], that is track 1.
        if (repeatMode == Repeat.ALL_TRACKS || position < 0) {
            currentIndex = order.get(order.size() - 1);
            return true;
        }
        return false;
    }

    /**
     * Builds a playlist from the four track arrays, read in parallel, and the playback settings.
     */
    public static class PlaylistExpander {
        public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        public enum SourceType { RESOURCES }

        public String playlistKey;
        public String name;
        public SourceType sourceType = SourceType.RESOURCES;
        public DisplayOrder displayOrder = DisplayOrder.AUTOMATIC;
        public Mode shuffleMode = Mode.SEQUENTIAL;
        public Repeat repeatMode = Repeat.OFF;
        public String activityClassName;
        public boolean autoPlay;
        public int startIndex;
        /**
         * Volatile so that a cancel from another thread is seen by the loop in addTracks and by
         * build.
         */
        public volatile State state = State.PENDING;
        private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.playlistKey = id;
            this.name = name;
        }

        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Starts from an empty list, while addTracks appends to whatever is already there.
            items.clear();
            return addTracks(files, titles, descriptions, trackTypes);
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = State.RUNNING;
            // The files array sets the track count. Shorter title or description arrays give ""
            // for the missing entries, and a missing type passes null to fromName. With 3 files
            // and 2 titles, the third title is "". A cancel ends the loop before the next track.
            for (int k = 0; k < files.length && !isCancelled(); ++k) {
                items.add(new AudioItem(files[k], k < titles.length ? titles[k] : "",
                        k < descriptions.length ? descriptions[k] : "",
                        AudioItem.Type.fromName(k < trackTypes.length ? trackTypes[k] : null)));
            }
            return this;
        }

        /** Returns null when the expansion was cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = playlistKey;
            // The playlist key serves both as the id and as the folder.
            playlist.folder = playlistKey;
            // Falls back to activityClassName when no name was given.
            playlist.name = name != null ? name : activityClassName;
            playlist.label = playlist.name;
            playlist.source = sourceType.name();
            // Copies the items, so later calls to setTracks or addTracks do not change a playlist
            // that was already built.
            playlist.items = new ArrayList<AudioItem>(items);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.autoPlay = autoPlay;
            playlist.startIndex = startIndex;
            // An out-of-range startIndex is ignored, and the playlist then has no current track.
            playlist.setCurrentIndex(startIndex);
            if (shuffleMode == Mode.SHUFFLE) {
                // Shuffled after the current track is set, so the order begins with the start
                // track.
                playlist.shuffle();
            }
            state = State.FINISHED;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * A playlist kept as JSON in an app-private file, with the time it was written.
     */
    public static class PlaylistFile {
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so a cancel set on another thread stops the read loop and the parse.
         */
        public volatile State state = State.PENDING;
        public long timestampMillis;
        Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void read(Context context, String filename) throws IOException {
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // The whole file is loaded into memory before parsing; a cancel stops the copying
                // early.
                for (int count; (count = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, count);
                }
            }
            if (isCancelled()) {
                // A cancelled read leaves playlist and timestampMillis as they were.
                return;
            }
            try {
                playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            }
            // A cancel that arrives during parsing keeps the CANCELLED state, even though playlist
            // has already been replaced.
            if (!isCancelled()) {
                state = State.FINISHED;
            }
        }

        public void write(DataOutputStream os) throws IOException {
            // The time is stamped before serializing, so the file carries the moment it was
            // written. The caller owns the stream and closes it.
            timestampMillis = System.currentTimeMillis();
            try {
                // playlist must be set, or toJson throws NullPointerException.
                os.write(toJson().toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        private JSONObject toJson() throws JSONException {
            // Null string fields are left out of the JSON, since put with a null value removes the
            // key, and fromJson's optString(..., null) reads them back as null.
            JSONObject json = new JSONObject();
            json.put("timestamp", timestampMillis);
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("label", playlist.label);
            json.put("folder", playlist.folder);
            json.put("source", playlist.source);
            json.put("version", playlist.version);
            json.put("currentIndex", playlist.currentIndex);
            json.put("startIndex", playlist.startIndex);
            json.put("autoPlay", playlist.autoPlay);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            if (playlist.shuffleOrder != null) {
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
            }
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("album", item.album)
                        .put("artist", item.artist).put("type", item.type.name()));
            }
            json.put("items", items);
            return json;
        }

        private Playlist fromJson(JSONObject json) throws JSONException {
            // timestamp, version, startIndex, autoPlay, both modes, items, each item's type and
            // currentIndex are required, and a missing one throws JSONException. The string fields
            // are optional.
            timestampMillis = json.getLong("timestamp");
            Playlist read = new Playlist();
            read.id = json.optString("id", null);
            read.name = json.optString("name", null);
            read.label = json.optString("label", null);
            read.folder = json.optString("folder", null);
            read.source = json.optString("source", null);
            read.version = json.getInt("version");
            read.startIndex = json.getInt("startIndex");
            read.autoPlay = json.getBoolean("autoPlay");
            read.shuffleMode = Mode.valueOf(json.getString("shuffleMode"));
            read.repeatMode = Repeat.valueOf(json.getString("repeatMode"));
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                read.shuffleOrder = new ArrayList<Integer>();
                for (int k = 0; k < order.length(); ++k) {
                    read.shuffleOrder.add(order.getInt(k));
                }
            }
            JSONArray items = json.getJSONArray("items");
            for (int k = 0; k < items.length(); ++k) {
                JSONObject item = items.getJSONObject(k);
                AudioItem audioItem = new AudioItem(item.optString("uri", null), item.optString("title", null),
                        item.optString("description", null), AudioItem.Type.valueOf(item.getString("type")));
                audioItem.album = item.optString("album", null);
                audioItem.artist = item.optString("artist", null);
                read.items.add(audioItem);
            }
            // Read last and set directly, without passing through setCurrentIndex.
            read.currentIndex = json.getInt("currentIndex");
            return read;
        }
    }
}
