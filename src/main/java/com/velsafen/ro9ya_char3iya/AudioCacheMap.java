/*
 * Keeps one CacheItem per track address in a concurrent map. A record is created on the first
 * write and read back as CacheItem.empty() when absent, so readers never get null. Paths join the
 * cache folder to the stored file name. write and read keep the records as a versioned binary list
 * whose fields must be read in the order they were written.
 */
package com.velsafen.ro9ya_char3iya;

import android.app.ActivityThread;
import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's records of tracks by address, and the folder their downloaded files go to. A
 * status change reaches statusListener.
 */
public class AudioCacheMap {

    /**
     * Told the key, the old path and whether File.delete succeeded, after setFileName replaces a
     * file.
     */
    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean success);
    }

    /** The map that stands for none. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int FILE_VERSION = 1;

    public DeleteCallback deleteCallback;
    public CacheEventListener.CacheStatusListener statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Creates a record on demand. Every setter goes through here, so writing to an unknown key
     * adds it.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * A null or unknown key gives the empty item, so getStatus and isCached need no null checks.
     */
    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        itemFor(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public boolean isCached(String key) {
        return getItem(key).isCached;
    }

    public void setCached(String key, boolean cached) {
        itemFor(key).isCached = cached;
    }

    public void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    /** The folder of the downloaded tracks: the app's external cache, or its own cache. */
    public String getDirectory() {
        Context context = ActivityThread.currentApplication();
        // getExternalCacheDir returns null when external storage is not available, and the
        // internal cache is used then.
        File base = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        return new File(base, "audio").getAbsolutePath();
    }

    /** A file name of its own for the track at the address, e.g. 1a2b3c_song.mp3. */
    public String createFileName(String key) {
        // Keeps the text after the last slash, or the whole key when there is none, with
        // characters outside letters, digits, dot, underscore and dash turned into underscores. It
        // then prefixes the key's hash in hex. For example, a key ending in /a b.mp3 becomes
        // <hash>_a_b.mp3.
        String last = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(key.hashCode()) + "_" + last;
    }

    /** A file that the new name replaces is deleted, and the result told to deleteCallback. */
    public void setFileName(String key, String fileName) {
        CacheItem item = itemFor(key);
        // The old path is taken before the name changes, since getPath reads the stored name.
        String oldPath = getPath(key);
        item.fileName = fileName;
        // An empty old path means there was no earlier file. An unchanged path means the name is
        // the same. In both cases nothing is deleted.
        if (oldPath.length() > 0 && !oldPath.equals(getPath(key)) && new File(oldPath).exists()) {
            boolean deleted = new File(oldPath).delete();
            if (deleteCallback != null) {
                deleteCallback.onDeleteResult(key, oldPath, deleted);
            }
        }
    }

    /** The path of the track's file, or "" when it has none. */
    public String getPath(String key) {
        String fileName = getItem(key).fileName;
        return fileName == null || fileName.length() == 0 ? "" : new File(getDirectory(), fileName).getAbsolutePath();
    }

    /** Takes over the other map's records, which replace this map's records of the same tracks. */
    public void merge(AudioCacheMap other) {
        // Copies the other map's records by reference, so both maps then share those CacheItem
        // objects.
        items.putAll(other.items);
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName != null ? item.fileName : "");
            // The status is stored by its enum name, so renaming a CacheStatus constant makes
            // older files fail in read.
            out.writeUTF(item.status.name());
            out.writeBoolean(item.isCached);
            out.writeInt(item.progress);
        }
    }

    public static AudioCacheMap read(DataInputStream in) throws IOException {
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Unknown cache file version");
        }
        AudioCacheMap map = new AudioCacheMap(null);
        for (int count = in.readInt(); count > 0; --count) {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            item.fileName = in.readUTF();
            // valueOf throws IllegalArgumentException for an unknown name. That is not an
            // IOException, which is why AudioCacheLoader also catches RuntimeException.
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            item.isCached = in.readBoolean();
            item.progress = in.readInt();
            map.items.put(key, item);
        }
        return map;
    }
}
