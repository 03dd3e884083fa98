package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one audio screen, shared by the screen, its playlist manager and AudioService.
 * Items keep the order of the resource arrays; the play order is shuffled apart from them, so
 * list positions stay put while shuffle is on.
 */
public class Playlist extends PlaylistMetadata
{
    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ExpandMode
    {
        AUTOMATIC
    }

    /** Why the playlist moves on: a skip asked for by the user, or the end of the current track. */
    public enum AdvanceReason
    {
        MANUAL, COMPLETED
    }

    public String id = "";
    public String title = "";
    /** Asset sub-folder of the tracks (see assetPath). */
    public String folder = "";
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Saved and restored together with the list by PlaylistLoader.
     */
    public AudioService.PlayerState playbackState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Item indexes in play order, drawn when the list is built; used while shuffleMode is SHUFFLE, however it was set. */
    private final List<Integer> order = new ArrayList<Integer>();
    /**
     * -1 means no current track; setCurrentIndex turns any out-of-range index into -1.
     */
    private int currentIndex = -1;

    Playlist()
    {
    }

    private void add(final AudioItem item)
    {
        // The new item's index is appended to the play order, so order stays a permutation of
        // 0..size-1 until shuffle() redraws it.
        order.add(items.size());
        items.add(item);
    }

    public int size()
    {
        return items.size();
    }

    public AudioItem getItem(final int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /** The index of the current track, or -1 when there is none. */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(final int index)
    {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(final int index)
    {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(final int index)
    {
        // Never true for -1, even when no track is current.
        return index != -1 && index == currentIndex;
    }

    public String getUri(final int index)
    {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(final AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // Compares with isSameTrack, not identity; when a track appears twice, the first match
            // wins.
            if (AudioItem.isSameTrack(items.get(i), item))
            {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(final String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // Exact, case-sensitive match. Items without a uri never match, and a null uri finds
            // nothing.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri))
            {
                return i;
            }
        }
        return -1;
    }

    /** The index of the track at the given step of the play order. */
    private int indexAt(final int step)
    {
        // In SEQUENTIAL mode the step is the item index itself; order is kept but not read.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(step) : step;
    }

    /** The step of the play order at which the current track stands, or -1. */
    private int currentStep()
    {
        // With no current track, indexOf(-1) and currentIndex both give -1, so the next step is 0
        // in either mode.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex;
    }

    /** Moves to the track before the current one in play order; from the first, only ALL_TRACKS wraps. */
    public void previous()
    {
        if (items.isEmpty())
        {
            return;
        }
        // With no current track the step is -2, and the check below moves it to step 0.
        int step = currentStep() - 1;
        if (step < 0)
        {
            // Wraps to the last step only under ALL_TRACKS with a current track. For example, with
            // 5 tracks, step 0 goes to step 4; otherwise it stays at step 0.
            step = repeatMode == RepeatMode.ALL_TRACKS && currentIndex != -1 ? items.size() - 1 : 0;
        }
        currentIndex = indexAt(step);
    }

    /**
     * Moves to the next track in play order and returns it. A finished track repeats under
     * ONE_TRACK; past the last track the list wraps under ALL_TRACKS, otherwise null is returned
     * and the current track stays.
     */
    public AudioItem advance(final AdvanceReason reason)
    {
        if (items.isEmpty())
        {
            return null;
        }
        // Only a finished track repeats under ONE_TRACK; a MANUAL skip moves on as usual.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
        {
            return getCurrentItem();
        }
        // With no current track currentStep() is -1, so the first step of the play order is taken.
        int step = currentStep() + 1;
        if (step >= items.size())
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
            {
                // currentIndex is left as it was, so the caller decides what reaching the end
                // means.
                return null;
            }
            step = 0;
        }
        currentIndex = indexAt(step);
        return getCurrentItem();
    }

    /** Draws a new play order. */
    public void shuffle()
    {
        // Only the order moves. Items and currentIndex keep their positions, so the current track
        // stays current.
        Collections.shuffle(order);
    }

    /** Same tracks, in the same list and play order. */
    public boolean hasSameOrder(final Playlist other)
    {
        // Order lists are compared too, so the same tracks in a different shuffle count as
        // different.
        if (other == null || other.items.size() != items.size() || !other.order.equals(order))
        {
            return false;
        }
        for (int i = 0; i < items.size(); i++)
        {
            if (!AudioItem.isSameTrack(items.get(i), other.items.get(i)))
            {
                return false;
            }
        }
        return true;
    }

    /** The same list (same id), whatever its tracks. */
    public boolean isSamePlaylist(final Playlist other)
    {
        // A null id matches nothing, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean matches(final Object other)
    {
        // Identity only; isSamePlaylist and hasSameOrder compare contents.
        return this == other;
    }

    /** The asset path of a track: folder + "/" + uri, or the uri alone when the folder is empty. */
    static String assetPath(final String folder, final String uri)
    {
        // For example, folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder
        // leaves the uri unchanged.
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    /** The screens call this before syncing with the service; a Playlist keeps no shared state that could be out of step. */
    public static void validate()
    {
    }

    /** True when any track is not a packaged asset, so the screen loads and expands its list through its playlist manager. */
    public static boolean isExpandable(final Context context, final int typesArrayId, final int filesArrayId)
    {
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(typesArrayId);
        final String[] files = res.getStringArray(filesArrayId);
        for (int i = 0; i < files.length; i++)
        {
            // A file with no matching type entry is judged by parse(null); a types array shorter
            // than files is allowed.
            if (AudioItem.TrackType.parse(i < types.length ? types[i] : null) != AudioItem.TrackType.ASSET)
            {
                return true;
            }
        }
        return false;
    }

    /** Builds a Playlist from the four string arrays of a screen: files, titles, descriptions and track types. */
    public static class PlaylistExpander extends PlaylistMetadata
    {
        public String id;
        public String title;
        /** When left null, build() uses the id as the asset folder. */
        public String folder;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public int currentIndex = -1;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * volatile so other threads that poll isRunning, isPending or isCancelled see changes at
         * once.
         */
        private volatile boolean running;
        private volatile boolean pending;
        private volatile boolean cancelled;

        /** Screen side: the title is the screen's title. */
        public PlaylistExpander(final Context context)
        {
            // The id starts null, so build() also uses null as the folder unless folder is set. A
            // context that is not an Activity gives an empty title.
            this(null, context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : "");
        }

        /** Manager side: expands a loaded list under its own id and title. */
        public PlaylistExpander(final String id, final String title)
        {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(final Context context, final int filesId, final int titlesId, final int descriptionsId, final int typesId)
        {
            final Resources res = context.getResources();
            return expand(res.getStringArray(filesId), res.getStringArray(titlesId), res.getStringArray(descriptionsId), res.getStringArray(typesId));
        }

        /** Adds one track per file; a missing title, description or type is "" (type: asset). */
        public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions, final String[] types)
        {
            // Repeated calls append to the tracks already expanded.
            running = true;
            try
            {
                // A cancel() from another thread stops the loop between tracks; tracks added so
                // far stay.
                for (int i = 0; i < files.length && !cancelled; i++)
                {
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.TrackType.parse(at(types, i))));
                }
                // Only a loop that ran to the end leaves the expander pending.
                pending = !cancelled;
            }
            finally
            {
                running = false;
            }
            return this;
        }

        private static String at(final String[] values, final int index)
        {
            // Null arrays, short arrays and null entries all give "".
            return values != null && index < values.length && values[index] != null ? values[index] : "";
        }

        /** The playlist, or null once cancelled. */
        public Playlist build()
        {
            // Cleared even when cancelled, so isPending() is false after any build() call.
            pending = false;
            if (cancelled)
            {
                return null;
            }
            final Playlist playlist = new Playlist();
            for (final AudioItem item : items)
            {
                playlist.add(item);
            }
            playlist.id = id;
            playlist.title = title;
            playlist.folder = folder != null ? folder : id;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // Drawn before setCurrentIndex and in every mode. Shuffling never moves items, so the
            // index still names the same track, and a later switch to SHUFFLE has an order ready.
            playlist.shuffle();
            // An index outside the built list becomes -1.
            playlist.setCurrentIndex(currentIndex);
            playlist.copyMetadata(this);
            return playlist;
        }

        public boolean isRunning()
        {
            return running;
        }

        /** Expanded, but not built yet. */
        public boolean isPending()
        {
            return pending;
        }

        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }
    }

    /** Reads and writes a playlist as JSON in the app's files, with the time it was saved. */
    public static class PlaylistLoader
    {
        public enum CancelMode
        {
            NONE, CANCEL
        }

        /**
         * volatile so a cancel set on another thread is seen by the read loop in load().
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /** When the loaded file was saved, in ms. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;
        private volatile boolean reading;
        private volatile boolean writing;
        /**
         * Set only by load(); a later successful load does not clear it.
         */
        private volatile boolean failed;

        public PlaylistLoader()
        {
            this(null);
        }

        public PlaylistLoader(final Playlist playlist)
        {
            this.playlist = playlist;
        }

        /** Reads the file; a file that is not a saved playlist makes hasFailed() true. */
        public void load(final Context context, final String filename) throws IOException
        {
            reading = true;
            try
            {
                final StringBuilder text = new StringBuilder();
                // A missing file throws FileNotFoundException, an IOException, so hasFailed()
                // stays false.
                final Reader reader = new InputStreamReader(new FileInputStream(new File(context.getFilesDir(), filename)), "UTF-8");
                try
                {
                    final char[] buffer = new char[4096];
                    int count;
                    while ((count = reader.read(buffer)) != -1)
                    {
                        // Checked between chunks. A cancelled load leaves json and timestamp as
                        // they were and flags no failure.
                        if (isCancelled())
                        {
                            return;
                        }
                        text.append(buffer, 0, count);
                    }
                }
                finally
                {
                    reader.close();
                }
                // Text that is not a JSON object, or lacks a timestamp readable as a long, ends in
                // the catch below.
                json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
            }
            catch (final JSONException e)
            {
                // No exception leaves load() for bad content, so callers must check hasFailed().
                failed = true;
            }
            finally
            {
                reading = false;
            }
        }

        public boolean isCancelled()
        {
            return cancelMode == CancelMode.CANCEL;
        }

        public boolean hasFailed()
        {
            return failed;
        }

        /** The playlist read by load(). */
        public Playlist parse(final Context context) throws IOException
        {
            if (json == null)
            {
                // parse() needs a load() that got as far as parsing the JSON.
                throw new IOException("No playlist loaded");
            }
            try
            {
                final Playlist result = new Playlist();
                final JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++)
                {
                    final JSONObject track = tracks.getJSONObject(i);
                    // uri and type are required. A type that is not a TrackType constant throws
                    // IllegalArgumentException, reported below as not a playlist.
                    final AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"), track.optString("description"),
                            AudioItem.TrackType.valueOf(track.getString("type")));
                    // A null fallback keeps absent tags null instead of "".
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    result.add(item);
                }
                final JSONArray order = json.optJSONArray("order");
                // A saved order is used only when its length matches the items; otherwise the
                // in-list order built by add() stays.
                if (order != null && order.length() == result.items.size())
                {
                    result.order.clear();
                    for (int i = 0; i < order.length(); i++)
                    {
                        result.order.add(order.getInt(i));
                    }
                }
                // id and the three modes are required; a missing key or unknown constant ends as
                // an IOException.
                result.id = json.getString("id");
                result.title = json.optString("title");
                result.folder = json.optString("folder");
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.playbackState = AudioService.PlayerState.valueOf(json.getString("playbackState"));
                // A missing or out-of-range saved index becomes -1.
                result.setCurrentIndex(json.optInt("currentIndex", -1));
                result.readMetadata(json);
                return result;
            }
            catch (final JSONException | IllegalArgumentException e)
            {
                // Wrapped so callers handle a single exception type for both unreadable files and
                // malformed content.
                throw new IOException("Not a playlist: " + e.getMessage(), e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void write(final Context context, final String filename) throws IOException
        {
            writing = true;
            try
            {
                final JSONObject out = new JSONObject();
                final JSONArray tracks = new JSONArray();
                for (final AudioItem item : playlist.items)
                {
                    // put with a null value removes the key, so absent tags are left out of the
                    // file and read back as null.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                            .put("type", item.type.name()).put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                // load() requires this key; a file without it counts as failed.
                out.put("timestamp", System.currentTimeMillis());
                out.put("items", tracks);
                // Saved as it stands, so a reloaded list keeps the same shuffled sequence.
                out.put("order", new JSONArray(playlist.order));
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("folder", playlist.folder);
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("playbackState", playlist.playbackState.name());
                out.put("currentIndex", playlist.currentIndex);
                playlist.writeMetadata(out);
                final Writer writer = new OutputStreamWriter(new FileOutputStream(new File(context.getFilesDir(), filename)), "UTF-8");
                try
                {
                    writer.write(out.toString());
                }
                finally
                {
                    writer.close();
                }
            }
            catch (final JSONException e)
            {
                throw new IOException(e.getMessage(), e);
            }
            finally
            {
                writing = false;
            }
        }

        public boolean isReading()
        {
            return reading;
        }

        public boolean isWriting()
        {
            return writing;
        }
    }
}
