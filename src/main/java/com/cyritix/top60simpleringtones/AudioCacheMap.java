package com.cyritix.top60simpleringtones;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/*
* The audio cache's items by key (the URI they download from), least recently used first. It holds
* at most the size it is given: the entry it drops has its file deleted, and the outcome goes to
* the delete listener. Every status change goes to the status listener. It is saved as JSON in a
* file of the app's files.
*/
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String fullPath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String PACKAGE_NAME = AudioCacheMap.class.getName().substring(0, AudioCacheMap.class.getName().lastIndexOf('.'));

    volatile AudioCacheApi.StatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= maxSize)
                return false;
            deleteFile(eldest.getKey(), eldest.getValue().path);
            return true;
        }
    };

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    private void deleteFile(final String key, final String path) {
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean result) {
                    DeleteListener listener = deleteListener;
                    if (listener != null)
                        listener.onDeleteResult(key, path, result);
                }
            }).execute(path);
        }
    }

    /**
     * The app's cache directory on external storage, which needs no permission.
     */
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/" + PACKAGE_NAME + "/cache/audio").getPath();
    }

    /**
     * A path in the cache directory for the key's file that no file and no other item has yet, for
     * example ".../ring.mp3", then ".../ring-1.mp3".
     */
    public synchronized String getNewPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = name == null || name.isEmpty() ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String directory = getCacheDirectory();
        File file = new File(directory, name);
        for (int i = 1; file.exists() || isPathInUse(file.getPath()); i++) {
            file = new File(directory, base + "-" + i + extension);
        }
        return file.getPath();
    }

    private boolean isPathInUse(String path) {
        for (CacheItem item : items.values()) {
            if (item.path.equals(path))
                return true;
        }
        return false;
    }

    public synchronized boolean containsItem(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * True when the key's item has a file path.
     */
    public synchronized boolean hasItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.path.length() > 0;
    }

    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public String getItemPath(String key) {
        return getCacheItem(key).path;
    }

    public String getItemName(String key) {
        return getCacheItem(key).getName();
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            obtain(key).status = status;
        }
        notifyStatus(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public void setProgressStatus(String key, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = obtain(key);
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(key, status);
    }

    public synchronized void setRetained(String key, boolean retained) {
        obtain(key).retained = retained;
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).path = path != null ? path : "";
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    /**
     * Adds the other map's items to this one; where both hold a key, the other map's item wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> merged;
        synchronized (other) {
            merged = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(merged);
        }
    }

    /**
     * Writes the map to the named file of the app's files.
     */
    public synchronized void save(Context context, String name) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("path", item.path).put("status", item.status.name())
                        .put("progress", item.progress).put("retained", item.retained));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads a map of the default size from the named file of the app's files; a missing file
     * throws FileNotFoundException.
     */
    public static AudioCacheMap load(Context context, String name) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = context.openFileInput(name)) {
            JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = map.obtain(key);
                item.path = entry.getString("path");
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.progress = entry.getInt("progress");
                item.retained = entry.getBoolean("retained");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
