/*
 * In-memory table from a track key, parsed as a URI, to a CacheItem holding local path, downloaded
 * flag, status and progress. Setters create entries on demand, while getters return a detached
 * empty item for unknown keys. read and write persist only key, path and downloaded flag.
 * mergeWith folds another map in and may delete that map's conflicting files, reporting through
 * deleteCallback; status changes go to statusListener.
 */
package com.brarolio.lagunaifbandoffline;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class AudioCacheMap {
    /**
     * Shared placeholder with no delete callback; setters called on it add entries to this one
     * instance.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    interface DeleteCallback {
        void onDeleted(String key, String path, boolean result);
    }

    AudioCacheListener.StatusListener statusListener;
    DeleteCallback deleteCallback;
    /**
     * ConcurrentHashMap rejects null keys, so setters need a non-null key; hasItem guards the
     * lookup side.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    CacheItem getItem(String key) {
        // Unknown or null keys yield a new empty item that is not stored, so changes made to it
        // are lost.
        return hasItem(key) ? items.get(key) : CacheItem.empty();
    }

    boolean isCached(String key) {
        CacheItem item = getItem(key);
        // A path may be set before the download finishes, so both checks are needed.
        return item.downloaded && item.path.length() > 0;
    }

    String getPath(String key) {
        return getItem(key).path;
    }

    private CacheItem itemFor(String key) {
        return items.computeIfAbsent(key, k -> new CacheItem());
    }

    void setPath(String key, String path) {
        itemFor(key).path = path;
    }

    void setStatus(String key, CacheItem.CacheItemStatus status) {
        CacheItem item = itemFor(key);
        // Notifies only on an actual change; setting DOWNLOADING twice notifies once.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) statusListener.onStatusChanged(key, status);
        }
    }

    void setDownloaded(String key, boolean downloaded) {
        itemFor(key).downloaded = downloaded;
    }

    void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "LagunaIFBand").getPath();
    }

    String generatePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null) name = "track";
        String path = new File(getDirectory(), name).getPath();
        for (int n = 1; isUsedByOther(key, path); n++) {
            path = new File(getDirectory(), n + "_" + name).getPath();
        }
        return path;
    }

    private boolean isUsedByOther(String key, String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && entry.getValue().path.equals(path)) return true;
        }
        return false;
    }

    void mergeWith(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            // An existing entry wins; otherwise the other map's CacheItem object itself is
            // inserted, shared by both maps.
            CacheItem mine = items.putIfAbsent(key, entry.getValue());
            String path = entry.getValue().path;
            // Both sides downloaded at different paths: the other map's file is deleted in the
            // background, and deleteCallback, read when the task finishes, gets key, path and
            // result.
            if (mine != null && mine.downloaded && entry.getValue().downloaded && !mine.path.equals(path)) {
                new FileDeleteTask(result -> {
                    if (deleteCallback != null) deleteCallback.onDeleted(key, path, result);
                }).execute(path);
            }
        }
    }

    /**
     * Layout: an int count, then count records of UTF key, UTF path and boolean downloaded. Loaded
     * items start READY with progress 0; a repeated key keeps its last record; a non-positive
     * count gives an empty map. A missing file throws FileNotFoundException, a short one
     * EOFException.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.itemFor(in.readUTF());
                item.path = in.readUTF();
                item.downloaded = in.readBoolean();
            }
        }
        return map;
    }

    void write(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            // Copied first so the count written matches the records that follow even if other
            // threads change the map.
            Map<String, CacheItem> snapshot = new HashMap<>(items);
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().path);
                out.writeBoolean(entry.getValue().downloaded);
            }
        }
    }
}
