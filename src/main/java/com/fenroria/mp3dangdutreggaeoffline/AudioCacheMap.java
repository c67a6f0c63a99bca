package com.fenroria.mp3dangdutreggaeoffline;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache: a CacheItem per track uri, the directory the tracks are downloaded to, and the
 * file format the cache is saved in. Its methods may be called from any thread.
 */
public class AudioCacheMap {
    /**
     * Told when a file the map dropped (a track given a new path) has been deleted, or could not be.
     */
    public interface MapListener {
        void onDeleteResult(String fromUri, String path, boolean success);
    }

    /** Stands for "no map"; AudioCacheService replaces it with a map of its own. */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    MapListener mapListener;
    StatusListener statusListener;

    private final HashMap<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    public synchronized boolean isTracked(String fromUri) {
        return items.containsKey(fromUri);
    }

    /** Whether the track's file was downloaded completely (the file itself is not checked). */
    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.permanent;
    }

    /** The track's item, or an empty one when the uri is not tracked. */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String fromUri) {
        return getItem(fromUri).state;
    }

    /**
     * The cache directory: the app's own folder on the external storage (the folder
     * Context.getExternalFilesDir("audio_cache") names on the primary storage). It is built
     * from Environment because no Context reaches the map.
     */
    public String directory() {
        return new File(Environment.getExternalStorageDirectory(),
                        "Android/data/com.fenroria.mp3dangdutreggaeoffline/files/audio_cache").getPath();
    }

    /**
     * The path of a tracked uri's file, "" when it has none. Any other key is taken as a file name
     * in the cache directory (the screens pass CacheItem.filename).
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.filename : key;
        return name != null && name.length() > 0 ? new File(directory(), name).getPath() : "";
    }

    /**
     * A path in the cache directory for a new download of the uri, named after the uri. A name
     * that is on disk or held by a tracked item gets a number: song.mp3, song-1.mp3, ...
     */
    public synchronized String newPath(String fromUri) {
        String name = URLUtil.guessFileName(fromUri, null, null);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File directory = new File(directory());
        String candidate = name;
        for (int n = 1; new File(directory, candidate).exists() || isNameTaken(candidate); n++) {
            candidate = base + "-" + n + extension;
        }
        return new File(directory, candidate).getPath();
    }

    private boolean isNameTaken(String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.filename)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the track the file at path (a path in the cache directory). A file the track had
     * before is deleted off the main thread and the map listener is told the result.
     */
    public void setPath(final String fromUri, String path) {
        final String oldPath;
        synchronized (this) {
            oldPath = getPath(fromUri);
            track(fromUri).filename = new File(path).getName();
        }
        if (oldPath.length() > 0 && ! oldPath.equals(getPath(fromUri)) && new File(oldPath).exists()) {
            new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public void onResult(boolean success) {
                    MapListener listener = mapListener;
                    if (listener != null) {
                        listener.onDeleteResult(fromUri, oldPath, success);
                    }
                }
            }).execute(oldPath);
        }
    }

    /** Sets the track's state and tells the status listener, even when the state is the same. */
    public void setState(String fromUri, CacheItem.CacheState state) {
        synchronized (this) {
            track(fromUri).state = state;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, state);
        }
    }

    /** Marks the track's file as completely downloaded and kept, or not. */
    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        track(fromUri).permanent = downloaded;
    }

    /** Sets the size of a tracked item; an untracked uri is left untracked. */
    public synchronized void setSize(String fromUri, int size) {
        CacheItem item = items.get(fromUri);
        if (item != null) {
            item.size = size;
        }
    }

    private CacheItem track(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * Takes in the other map's items. The other map's item wins, except over a downloaded item of
     * this map when its own is not downloaded.
     */
    public void mergeFrom(AudioCacheMap other) {
        HashMap<String, CacheItem> theirs;
        synchronized (other) {
            theirs = new HashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || ! mine.permanent || entry.getValue().permanent) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /** Writes the map to file as a JSON object keyed by uri. */
    void save(File file) throws IOException {
        String text;
        try {
            JSONObject json = new JSONObject();
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    JSONObject value = new JSONObject();
                    value.put("state", item.state.name());
                    value.put("filename", item.filename);
                    value.put("size", item.size);
                    value.put("permanent", item.permanent);
                    json.put(entry.getKey(), value);
                }
            }
            text = json.toString();
        } catch (JSONException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Reads the items of a file written by save (FileNotFoundException when there is none). A
     * download that was running when the map was saved is read back as QUEUED.
     */
    void load(File file) throws IOException {
        byte[] bytes;
        InputStream in = new FileInputStream(file);
        try {
            bytes = Playlist.readAll(in, 0);
        } finally {
            in.close();
        }
        try {
            JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
            synchronized (this) {
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String uri = keys.next();
                    JSONObject value = json.getJSONObject(uri);
                    CacheItem item = new CacheItem();
                    item.state = CacheItem.CacheState.valueOf(value.getString("state"));
                    if (item.state == CacheItem.CacheState.DOWNLOADING) {
                        item.state = CacheItem.CacheState.QUEUED;
                    }
                    item.filename = value.getString("filename");
                    item.size = value.getInt("size");
                    item.permanent = value.getBoolean("permanent");
                    items.put(uri, item);
                }
            }
        } catch (JSONException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
    }
}
