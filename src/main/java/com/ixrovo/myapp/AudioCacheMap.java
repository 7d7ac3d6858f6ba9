package com.ixrovo.myapp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: one CacheItem per track URL (the key), safe to use from any thread. It also
 * holds the cache file format that AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater share,
 * and the directory that downloaded files go to.
 */
public class AudioCacheMap {

    /** Told of file deletes that the map makes itself; file is the key. */
    public interface DeleteListener {
        void onDeleteResult(String file, String path, boolean success);
    }

    /** A shared map that no one listens to. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Directory of the downloaded files, set by AudioCacheService when it is created. */
    private static volatile String directory = "";
    /** Serializes writes of cache files, which the saver and the updater make on their own threads. */
    private static final Object FILE_LOCK = new Object();

    /** Told of every change of an item. */
    public volatile AudioCacheListener.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public static void setDirectory(String path) {
        directory = path;
    }

    public String getDirectory() {
        return directory;
    }

    /** The path in the cache directory that the file of key is downloaded to. */
    public String getTempPath(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            StringBuilder name = new StringBuilder();
            for (byte b : digest.digest(key.getBytes(StandardCharsets.UTF_8)))
                name.append(String.format("%02x", b));
            return new File(directory, name.toString()).getPath();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** True when the map has an entry for key, in any state. */
    public synchronized boolean isDownloaded(String key) {
        return items.containsKey(key);
    }

    /** True when the entry of key is stored, so its file is expected on disk. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.stored;
    }

    /** A copy of the entry of key, or an empty item; never null. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? copyOf(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * The path of the entry of key. An argument that is no key is taken as a stored path: it is
     * returned as it is when absolute, or resolved in the cache directory when it is a file name.
     */
    public String getPath(String keyOrPath) {
        synchronized (this) {
            CacheItem item = items.get(keyOrPath);
            if (item != null)
                return item.path;
        }
        if (keyOrPath == null || keyOrPath.length() == 0)
            return "";
        if (new File(keyOrPath).isAbsolute())
            return keyOrPath;
        return new File(directory, keyOrPath).getPath();
    }

    public void setPath(String key, String path) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = itemFor(key);
            item.path = path;
            state = item.state;
        }
        notifyChanged(key, state);
    }

    public void setStored(String key, boolean stored) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = itemFor(key);
            item.stored = stored;
            state = item.state;
        }
        notifyChanged(key, state);
    }

    /** Sets the saved playback position of key. */
    public void setProgress(String key, int progress) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = itemFor(key);
            item.progress = progress;
            state = item.state;
        }
        notifyChanged(key, state);
    }

    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            itemFor(key).state = state;
        }
        notifyChanged(key, state);
    }

    /** Copies the entries of other into this map, replacing entries under the same keys. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                copies.put(entry.getKey(), copyOf(entry.getValue()));
        }
        synchronized (this) {
            items.putAll(copies);
        }
        for (Map.Entry<String, CacheItem> entry : copies.entrySet())
            notifyChanged(entry.getKey(), entry.getValue().state);
    }

    /**
     * Writes the map to file in the cache file format: the entry count, then for each entry its
     * key, stored flag, path, state name and playback position. The file is replaced whole.
     */
    public void saveTo(File file) throws IOException {
        Map<String, CacheItem> copies = new LinkedHashMap<String, CacheItem>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
                copies.put(entry.getKey(), copyOf(entry.getValue()));
        }
        synchronized (FILE_LOCK) {
            File temp = new File(file.getPath() + ".tmp");
            DataOutputStream out = new DataOutputStream(new FileOutputStream(temp));
            try {
                out.writeInt(copies.size());
                for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeBoolean(item.stored);
                    out.writeUTF(item.path);
                    out.writeUTF(item.state.name());
                    out.writeInt(item.progress);
                }
            } finally {
                out.close();
            }
            if (!temp.renameTo(file))
                throw new IOException("Unable to replace " + file);
        }
    }

    /** Reads a map written by {@link #saveTo}; the new map has no listeners. */
    public static AudioCacheMap loadFrom(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.stored = in.readBoolean();
                item.path = in.readUTF();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad cache file " + file, e);
        } finally {
            in.close();
        }
        return map;
    }

    /** The entry of key, made if missing; called with the map locked. */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyChanged(String key, CacheItem.CacheState state) {
        AudioCacheListener.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, state);
    }

    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.stored = item.stored;
        copy.path = item.path;
        copy.state = item.state;
        copy.progress = item.progress;
        return copy;
    }
}
