/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread. Each
 * job reports its outcome as a local broadcast and records its progress as a PlaylistStatus, both
 * in a volatile field and in SharedPreferences, so other components can poll it through the static
 * helpers. A successful load or expand also publishes the result as the static current playlist.
 * The expand and save jobs start from that current playlist. Cancel is handled in onStartCommand
 * on the main thread: it raises a flag and cancels the active loader or expander, because a queued
 * cancel intent would only reach onHandleIntent after the running job ended.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The action of each started intent selects the job: LOAD reads a filename and a maximum age,
 * EXPAND reads four string-array resource ids, a filename and a save flag, and SAVE reads only a
 * filename.
 */
public class Audio376413_PlaylistManager extends IntentService
{
    // IntentService can perform, e.g. ACTION_LOAD
    private static final String ACTION_LOAD = "com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376413.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376413.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376413.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376413.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME =  "com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME";
    /**
     * Age limit in milliseconds: 0 disables the age check, and an intent without this extra gets
     * one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =  "com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * These four extras hold string-array resource ids; when one is missing, getIntExtra returns 0
     * and that 0 goes straight to getStringArray.
     */
    private static final String EXTRA_FILES_RES_ID =  "com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =  "com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =  "com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =  "com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Only read when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =  "com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries status.name() so receivers can rebuild the enum value.
     */
    private static final String EXTRA_STATUS =  "com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =  "com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.PLAYLIST_ID";

    // BroadcastReceiver can receive e.g. "com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376413.PlaylistManager.broadcast.PLAYLIST_LOADED"
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376413.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when loading returned no playlist without being cancelled; its status extra says why,
	 * for example STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376413.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376413.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			"com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376413.PlaylistManager.broadcast.ERROR";

    // for SharedPreferences:
    private static final String PREFS = "com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376413.PlaylistManager";
    /**
     * Holds the enum constant name written by putStatusPref and parsed back by readStatus.
     */
    private static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread replaces these objects while onStartCommand and onDestroy
	 * read them on the main thread to cancel them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrors the stored preference and is copied into error and not-loaded broadcasts at send
     * time.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, and every broadcast method uses it, so no broadcast may be sent before
     * onCreate has run.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set by a CANCEL intent; the load and expand branches test it and end with a CANCELLED status
     * instead of reporting a result.
     */
    private volatile boolean cancelled;

    ///////////////////// static, convenience methods
    // Convenience method to create an Intent for loading a Playlist
    static Intent createLoadIntent(Context context, String filename)
    {
        // Builds an explicit intent for this service, so only this class receives it.
        Intent intent = null;

        // !!! put Playlist object as extra here ???
        intent = new Intent(ACTION_LOAD, null, context, Audio376413_PlaylistManager.class);

        // Add parameters:
        intent.putExtra(EXTRA_FILENAME, filename);
        // Passing 0 explicitly matters: if the extra were absent, onHandleIntent would fall back
        // to a one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0); // 0 == no age limit

        return intent;
    }

    /**
     * Static, so it is shared by every instance of the service and outlives a stopped service for
     * as long as the process lives. The load and expand broadcasts set it, EXPAND and SAVE read
     * it.
     */
    private static Playlist currentPlaylist;

    /////////////////////// now the IntentService
    // speicifc implementation of abstract method in extended class:
    // this will run on one background thread
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Guards against a null intent reaching onHandleIntent.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Set status to LOADING
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default is 1000 * 60 * 60 * 24 = 86,400,000 ms.
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, (long) 1000 * 60 * 60 * 24); // default 1 day

                // validate params
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // perform loading
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation is checked after loading returns. If it wins, any parsed playlist
                // is dropped and currentPlaylist keeps its old value, although AudioService was
                // already told of the load inside loadPlaylist.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else if (playlist != null)
                {
					// Also makes the playlist the current one before receivers are notified.
					broadcastPlaylistLoaded(filename, playlist);
                }
                else
                {
					// The reason for the failure is already in status, which loadPlaylist set.
					broadcastPlaylistNotLoaded(filename);
                }
            }

            if (ACTION_EXPAND.equals(action))
            {
                // Set status to EXPAND
                setStatus(PlaylistStatus.EXPANDING);

                // Copied to a local so that a concurrent setCurrentPlaylist cannot change the
                // playlist being expanded.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String oldPlaylistId = oldPlaylist.id;
                // A missing resource id extra stays 0.
                int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                int mediaTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename passes this test, so the save flag is still read; savePlaylist
                // then rejects the null name with ERROR_SAVING. An empty filename never saves.
                if (!"".equals(filename))
                {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // perform expansion
                Playlist playlist = null;
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                }
                else if (oldPlaylist != null)
                {
                    // The new playlist keeps the old id, title, description, author, category and
                    // language, and takes its tracks from the four resource arrays.
                    Resources res = getResources();
                    if (res != null)
                    {
                        // Stored in the field rather than a local so a CANCEL intent or onDestroy
                        // can call cancel() on it while expand() runs.
                        expander = new Playlist.PlaylistExpander(
                                oldPlaylist.id, oldPlaylist.title);
                        if (expander != null)
                        {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] mediaTypes = res.getStringArray(mediaTypesResId);
                            expander.description = oldPlaylist.description;
                            expander.author = oldPlaylist.author;
                            expander.category = oldPlaylist.category;
                            expander.language = oldPlaylist.language;
                            // Blocks the worker thread until expansion finishes or is cancelled.
                            playlist = expander.expand(files, titles, descriptions, mediaTypes).build();
                        }
                    }
                }
                // if cancelled:
				if (expander != null && expander.isCancelled())
                {
                    // A cancel that arrives during expand() is only seen here, after expand()
                    // returns; the built playlist is then discarded.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }
                if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the old playlist, and the new one is published to
                    // currentPlaylist by the broadcast that follows.
                    AudioService.onPlaylistExpanded(oldPlaylist);
					broadcastPlaylistExpanded(playlist);
                    if (saveAfterExpanding)
                    {
                        // The status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        // Because the broadcast above already replaced currentPlaylist, the new
                        // playlist is the one written.
                        savePlaylist(playlist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            }

            else if (ACTION_SAVE.equals(action))
            {
                // Set status to SAVING
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current at this moment; a null current playlist ends as
                // ERROR_SAVING inside savePlaylist.
                Playlist playlist = currentPlaylist; // TODO make copy
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // do it in onStartCommand() instead
            }
        }
    } // end of onHandleIntent()

    /**
     * Sets both the field and the preference, so in-process code and the static readers agree.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatusPref(PREF_STATUS, status);
    }

    /**
     * Returns null whenever no usable playlist results, leaving status at the reason. Cancel
     * leaves LOADING; failure or an IOException gives ERROR_LOADING, an over-age file gives STALE,
     * and a missing file gives NOT_FOUND.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        // TODO what about cancel action?
        loader = new Playlist.PlaylistLoader();
        // Guards against a null loader before loading.
        if (loader == null)
        {
            return playlist;
        }
        try
        {
            // Taken before loading, so the time spent reading does not count toward the file's
            // age.
            long now = System.currentTimeMillis();

            // load, then decide whether it is too old for use
            loader.load(this, filename);
            // On cancellation the status stays LOADING here; onHandleIntent then switches it to
            // CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed())
            {
                if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // Example: now = 5,000,000, timestamp = 1,000,000 and max = 3,600,000 give age =
            // 4,000,000 > max, so the result is STALE. A timestamp later than now gives a negative
            // age and is also rejected.
            long age = now - loader.timestamp;
            // protect against turning clock back -or- clock error -or- maxAge 0
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
            {
                setStatus(PlaylistStatus.STALE);
                return playlist; // too old to use
            }

            // Parsing happens only after the age check, so a stale file is never parsed.
            playlist = loader.parse(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e)
        {
            // This catch must come before the IOException catch, since FileNotFoundException is a
            // subclass of IOException.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Replaces the loader field with one that wraps the playlist, so cancellation from
     * onStartCommand or onDestroy now targets this write.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set again here because the expand path calls this method directly, without the SAVE
        // branch setting SAVING first.
        setStatus(PlaylistStatus.SAVING);
        // TODO what about cancel action?
        loader = new Playlist.PlaylistLoader(playlist);
        // Guards against a null loader before writing.
        if (loader == null)
        {
            return;
        }
        try
        {
            // Blocks the worker thread until the file is written.
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate()
    {
        // The base class must run first; it starts the worker thread that serves onHandleIntent.
        super.onCreate();

        // Construct our object for sending broadcasts
        localBroadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    /**
     * Runs on the main thread when the service stops. The loader is cancelled only if the status
     * is not SAVING, so a save in progress may finish. The expander is cancelled whatever the
     * status.
     */
    @Override
    public void onDestroy()
    {
        // If still busy, cancel those background operations
		if (status != PlaylistStatus.SAVING)
        if (loader != null && (loader.isReading() || loader.isWriting()))
        {
			// Changes the loader's cancel mode instead of calling a method on it.
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // The flag also covers the window before a loader or expander object exists.
                cancelled = true; // to make double sure, it stops!!
				if (loader != null)
				{
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
				if (expander != null)
				{
					expander.cancel();
				}

                // Leads to onDestroy, which repeats the cancellation of any loader or expander
                // still busy.
                stopSelf(); // afterwards
            }
        }
        // The super call still queues the intent, so a CANCEL also reaches onHandleIntent later,
        // where it does nothing.
        return super.onStartCommand(intent, flags, id);
    }

    // static method to read from SharedPreferences
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // UNKNOWN is returned when no status was ever stored. A stored string that is not a
        // constant name makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS))
        {
            // handle exception?
            status = PlaylistStatus.valueOf(
                    settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void putStatusPref(String pref, PlaylistStatus status)
    {
        // commit() writes synchronously on the worker thread, so the new status is visible to
        // readStatus as soon as setStatus returns.
        SharedPreferences settings = this.getSharedPreferences(PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (settings != null)
        {
            editor = settings.edit(); // might return null
            if (editor != null)
            {
                editor.putString(pref, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ string, but not the EXTRA_ keys, which
     * lack the Audio376413 segment.
     */
    public static String getActionPrefix()
    {
        return "com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376413.PlaylistManager.";
    }

	// --- Broadcasting methods ---

	private void broadcastError(String filename, String playlistId)
	{
        // The filename and playlist id extras are added only when non-null, so receivers must
        // allow for either one being absent.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Reads the field at send time, so callers set the failure status before calling.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Does nothing for a null playlist.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Published before the broadcast, so a receiver calling getCurrentPlaylist sees this
            // playlist.
            currentPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
	}

	/**
	 * Receivers get the status extra here, which the loaded broadcast omits.
	 */
	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Does nothing for a null playlist.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Replaces the current playlist with the expanded one before receivers are told.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Sends only the filename, without a status extra.
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

    // --- static methods for obtaining Playlist status and playlist object ---
    static Playlist getCurrentPlaylist()
    {
        // Returns null until a load or expand succeeds or setCurrentPlaylist is called.
        return currentPlaylist;
    }

    /**
     * These helpers read the stored preference rather than the field, so callers outside the
     * service instance can use them.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

	/**
	 * True while a load or an expansion is in progress.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * True while a save or an expansion is in progress.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Lets other code supply the playlist that EXPAND and SAVE will start from.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

    /**
     * The system creates services through a no-argument constructor; the string names the
     * IntentService worker thread.
     */
    public Audio376413_PlaylistManager()
    {
        super("Audio376413_PlaylistManager"); // used for debugging
    }
}
