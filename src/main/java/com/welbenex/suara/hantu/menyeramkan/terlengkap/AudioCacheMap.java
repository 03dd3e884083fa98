/*
 * Keeps one CacheItem per key in a LinkedHashMap ordered by access, so every lookup or update
 * through the synchronized accessors also marks that key as recently used. Setters create a
 * missing item on demand through obtain, while getters fall back to NONE, false, "" or an empty
 * item without adding one. read and write turn the map into a JSON array and back, in the map's
 * order, and merge copies another map's entries in. The file folder is the static directory shared
 * by all maps, and items store only file names.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.content.Context;
import android.webkit.URLUtil;

import com.welbenex.suara.hantu.menyeramkan.terlengkap.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache behind AudioCacheService: source URI -> CacheItem, at most size items. When it
 * grows past size, the least recently used item is dropped and its file deleted. It is saved as
 * JSON in a file of the app's files directory.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * With size 0, any item put here is evicted at once, so EMPTY stays empty and setters on it
     * change only a throwaway item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // Folder of the cached files; AudioCacheService sets it when it is created.
    static String directory = "";

    public StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int maxSize;
    /**
     * Access order (true) makes get and put move a key to the end. For example, with size 2
     * holding A and B, get(A) then put(C) evicts B. containsKey leaves the order as it is.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
    {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest)
        {
            // The eldest entry is dropped whenever the map is over size, but its file is deleted,
            // and the listener told, only when it is marked available.
            final boolean full = size() > maxSize;
            if (full && eldest.getValue().available)
            {
                final String path = new File(directory, eldest.getValue().fileName).getPath();
                final boolean deleted = new File(path).delete();
                if (deleteListener != null)
                {
                    deleteListener.onDeleted(eldest.getKey(), path, deleted);
                }
            }
            return full;
        }
    };

    public AudioCacheMap(final int size, final DeleteListener deleteListener)
    {
        this.maxSize = size;
        this.deleteListener = deleteListener;
    }

    /**
     * items.get counts as an access, so an existing key moves to the most recent end here too.
     */
    private CacheItem obtain(final String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void setStatus(final String key, final CacheState status)
    {
        // Only the write is locked; the listener runs after the lock is released, so it may call
        // back into this map without holding it.
        synchronized (this)
        {
            obtain(key).state = status;
        }
        if (statusListener != null)
        {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized CacheState getStatus(final String key)
    {
        final CacheItem item = items.get(key);
        return item != null ? item.state : CacheState.NONE;
    }

    public synchronized void setCached(final String key, final boolean cached)
    {
        obtain(key).available = cached;
    }

    public synchronized boolean isCached(final String key)
    {
        final CacheItem item = items.get(key);
        return item != null && item.available;
    }

    public synchronized boolean contains(final String key)
    {
        return items.containsKey(key);
    }

    /** The full path of the key's file, or "" when none was set. */
    public synchronized String getPath(final String key)
    {
        final CacheItem item = items.get(key);
        return item != null && item.fileName.length() > 0 ? new File(directory, item.fileName).getPath() : "";
    }

    public synchronized void setPath(final String url, final String path)
    {
        // Only the name is kept, so getPath rebuilds the path from the current static directory,
        // whatever folder path named.
        obtain(url).fileName = new File(path).getName();
    }

    /** A path in the cache directory for url: the URL's hash, then the file name it suggests. */
    public String createPath(final String url)
    {
        // A negative hashCode prints as eight hex digits, so the prefix never has a minus sign.
        final String name = Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
        return new File(directory, name).getPath();
    }

    public String getDirectory()
    {
        return directory;
    }

    public synchronized String getFileName(final String key)
    {
        final CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /**
     * Progress is set before the status, so a status listener already sees the new progress. The
     * two steps are locked separately, not together.
     */
    public void update(final String key, final int progress, final CacheState status)
    {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setProgress(final String key, final int progress)
    {
        obtain(key).progress = progress;
    }

    public synchronized CacheItem getItem(final String key)
    {
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /** Adds the other map's items; where both hold a key, the other's item wins. */
    public void merge(final AudioCacheMap other)
    {
        if (other != null && other != this)
        {
            final Map<String, CacheItem> copy;
            // Each lock is held in turn, never both at once, so two maps merging into each other
            // cannot deadlock. The copy shares the other map's CacheItem objects.
            synchronized (other)
            {
                copy = new LinkedHashMap<>(other.items);
            }
            synchronized (this)
            {
                // Each put can trigger removeEldestEntry, so merging past size evicts, and may
                // delete files of, this map's least recent items.
                items.putAll(copy);
            }
        }
    }

    /** Reads the cache saved under filename, or returns null when there is no such file. */
    static AudioCacheMap read(final Context context, final String filename) throws IOException, JSONException
    {
        final File file = context.getFileStreamPath(filename);
        if (!file.exists())
        {
            return null;
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final InputStream in = new FileInputStream(file);
        try
        {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                bytes.write(buffer, 0, count);
            }
        }
        finally
        {
            in.close();
        }
        final JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        // Entries are put in file order, which write saved least recent first, so recency survives
        // a save and load. A file with more entries than the default size loses its earliest ones,
        // deleting their files if they are marked available.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (int i = 0; i < array.length(); i++)
        {
            final JSONObject entry = array.getJSONObject(i);
            final CacheItem item = new CacheItem();
            item.fileName = entry.getString("file");
            item.available = entry.getBoolean("available");
            // An unknown state name makes valueOf throw IllegalArgumentException, which
            // AudioCacheLoader catches as ERROR.
            item.state = CacheState.valueOf(entry.getString("state"));
            item.progress = entry.getInt("progress");
            map.items.put(entry.getString("key"), item);
        }
        return map;
    }

    /** Saves the cache under filename in the app's files directory. */
    synchronized void write(final Context context, final String filename) throws IOException, JSONException
    {
        final JSONArray array = new JSONArray();
        // Iterating entrySet does not count as access, so saving leaves the order unchanged.
        for (final Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            final CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("file", item.fileName)
                    .put("available", item.available)
                    .put("state", item.state.name())
                    .put("progress", item.progress));
        }
        // MODE_PRIVATE replaces any earlier contents of the file.
        final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try
        {
            out.write(array.toString().getBytes("UTF-8"));
        }
        finally
        {
            out.close();
        }
    }
}
