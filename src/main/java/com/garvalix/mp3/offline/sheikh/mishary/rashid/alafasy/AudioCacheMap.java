package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries keyed by URI. Written to and read from the app's file of a cache name by the
 * cache services; the listeners are not written.
 */
public class AudioCacheMap implements Serializable {

    private static final long serialVersionUID = 1L;

    public interface DeleteListener {
        void onDelete(String file, String filePath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    public transient volatile StatusListener statusListener;
    public transient volatile DeleteListener deleteListener;

    // Concurrent because the saver writes the map on its own thread while the service changes it.
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public static AudioCacheMap read(File file) throws IOException {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
        try {
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException("Not an audio cache: " + file, e);
        } finally {
            in.close();
        }
    }

    /**
     * One write at a time: the saver and the updater may write the same file.
     */
    public void write(File file) throws IOException {
        synchronized (AudioCacheMap.class) {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
            try {
                out.writeObject(this);
            } finally {
                out.close();
            }
        }
    }

    /**
     * The other map's entries win, except that an entry with a saved file is not replaced by one
     * without.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            if (mine == null || entry.getValue().saved || !mine.saved) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            CacheItem previous = items.putIfAbsent(uri, item);
            if (previous != null) {
                item = previous;
            }
        }
        return item;
    }

    public boolean hasEntry(String uri) {
        return uri != null && items.containsKey(uri);
    }

    public CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    public boolean isCached(String uri) {
        return hasEntry(uri) && items.get(uri).saved;
    }

    public CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    public void setItemStatus(String uri, CacheItem.CacheState status) {
        entry(uri).state = status;
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public void setItemFlag(String uri, boolean saved) {
        entry(uri).saved = saved;
    }

    public void updateProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    /**
     * The entry's file path; for a name that is not a key (an entry's file name), that file in the
     * cache directory. Never null.
     */
    public String getFilePath(String uri) {
        if (uri == null) {
            return "";
        }
        if (hasEntry(uri)) {
            return items.get(uri).fileName;
        }
        File file = new File(uri);
        return file.isAbsolute() ? uri : new File(getDirectory(), uri).getAbsolutePath();
    }

    /**
     * An entry's earlier file is deleted when it gets a new one.
     */
    public void setFilePath(String uri, String path) {
        CacheItem item = entry(uri);
        String oldPath = item.fileName;
        item.fileName = path;
        if (oldPath != null && oldPath.length() > 0 && !oldPath.equals(path)) {
            File oldFile = new File(oldPath);
            if (oldFile.exists()) {
                boolean deleted = oldFile.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDelete(uri, oldPath, deleted);
                }
            }
        }
    }

    public String getDirectory() {
        Context context = AndromoApplication.getContext();
        return new File(context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * A path in the cache directory named after the URI that no file and no other entry uses yet,
     * e.g. ".../audio_cache/track.mp3", then ".../audio_cache/track-1.mp3".
     */
    public String createFilePath(String uri) {
        String name = URLUtil.guessFileName(uri, null, null);
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        for (int n = 1; file.exists() || isPathUsed(uri, file.getAbsolutePath()); n++) {
            file = new File(getDirectory(), stem + "-" + n + extension);
        }
        return file.getAbsolutePath();
    }

    private boolean isPathUsed(String uri, String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(uri) && path.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }
}
