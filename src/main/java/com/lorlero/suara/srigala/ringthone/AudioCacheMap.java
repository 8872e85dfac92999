/*
 * Keeps the cache index in an access-ordered LinkedHashMap, so every get or put moves a uri to the
 * newest end, and an insertion past maxEntries evicts the oldest entry, deleting its file and
 * telling removalListener. Methods that touch items lock on the map itself. Lookups of a missing
 * uri return a fresh empty CacheItem without inserting it, while setters create the entry. toJson
 * and fromJson turn the index into a JSON array and back in eldest-first order, and mergeFrom
 * combines two indexes.
 */
package com.lorlero.suara.srigala.ringthone;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/** The index of the audio cache: uri -> CacheItem, at most maxEntries items. Past that, the least
 *  recently used item is evicted and its file deleted. The files live in getDirectory().
 */
public class AudioCacheMap {

    /**
     * With a limit of 0, any item put into this map is evicted right away.
     */
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    interface ItemRemovalListener {
        void onItemRemoved(String fromUri, String filePath, boolean success);
    }

    ItemRemovalListener removalListener;
    CacheManager.StatusListener statusListener;

    private final int maxEntries;
    /**
     * The third argument true selects access order: with maxEntries 2, putting a and b, reading a,
     * then putting c evicts b.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= maxEntries) {
                return false;
            }
            String filePath = eldest.getValue().path;
            File file = new File(filePath);
            // An item with no path, or whose file is already gone, is still dropped from the
            // index, but no delete is tried and the listener hears nothing.
            if (filePath.length() > 0 && file.exists()) {
                boolean success = file.delete();
                if (removalListener != null) {
                    removalListener.onItemRemoved(eldest.getKey(), filePath, success);
                }
            }
            return true;
        }
    };

    AudioCacheMap(int maxEntries, ItemRemovalListener removalListener) {
        this.maxEntries = maxEntries;
        this.removalListener = removalListener;
    }

    // The item of uri, added if it is new.
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    void setStatus(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            item(uri).state = state;
        }
        // The field is read once into a local so a concurrent change cannot null it between the
        // check and the call; calling outside the lock keeps listener code from running while the
        // map is held.
        CacheManager.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    synchronized void setFlag(String uri, boolean isCached) {
        item(uri).isCached = isCached;
    }

    synchronized boolean isDownloaded(String uri) {
        return getItem(uri).isCached;
    }

    synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    synchronized void setPath(String uri, String path) {
        CacheItem item = item(uri);
        item.path = path;
        // fileName is always derived from path here, which is why toJson need not store it.
        item.fileName = new File(path).getName();
    }

    synchronized String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    synchronized void setSize(String uri, int size) {
        item(uri).size = size;
    }

    void setSizeAndStatus(String uri, int size, CacheItem.CacheState state) {
        setSize(uri, size);
        setStatus(uri, state);
    }

    String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();
    }

    /** A file in getDirectory() for uri: a hash of the uri, then its last path segment in safe characters. */
    String generatePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null) {
            name = "";
        }
        name = Integer.toHexString(uri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), name).getPath();
    }

    /** Adds the other map's items that this one lacks, and takes the other's item where only the other's is downloaded. */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        synchronized (other) {
            // The other map is copied under its own lock, and that lock is released before this
            // one is taken, so the two locks are never held together.
            theirs = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem ours = items.get(entry.getKey());
                // Example: ours not downloaded and theirs downloaded takes theirs; both downloaded
                // keeps ours. The taken CacheItem objects are then shared with the other map, and
                // puts past maxEntries evict as usual.
                if (ours == null || (!ours.isCached && entry.getValue().isCached)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        // Entries come out eldest-first, and fromJson puts them back in that order, so the recency
        // order survives a save and load.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("uri", entry.getKey())
                    .put("path", item.path)
                    .put("state", item.state.name())
                    .put("cached", item.isCached)
                    .put("size", item.size));
        }
        return array.toString();
    }

    static AudioCacheMap fromJson(String json, int maxEntries) throws JSONException {
        // No removal listener is set, so if the JSON holds more than maxEntries entries, the
        // eldest are evicted while loading and their files deleted without notice.
        AudioCacheMap map = new AudioCacheMap(maxEntries, null);
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            String uri = entry.getString("uri");
            map.setPath(uri, entry.getString("path"));
            map.setFlag(uri, entry.getBoolean("cached"));
            map.setSizeAndStatus(uri, entry.getInt("size"), CacheItem.CacheState.valueOf(entry.getString("state")));
        }
        return map;
    }
}
