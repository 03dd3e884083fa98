/*
 * Runs playlist load, expand, save and cancel requests for the app and reports each outcome as a
 * local broadcast whose action starts with getActionPrefix(). Each step records its progress
 * through setStatus. setStatus keeps a volatile field and also writes the status name into a
 * private SharedPreferences file, so the static readStatus helpers can query it from any Context.
 * A successful load or expand stores the result in the static currentPlaylist, which SAVE writes
 * back to disk and other code reads through getCurrentPlaylist. Cancel requests are caught in
 * onStartCommand on the main thread, so they can flag the loader and expander that the worker
 * thread is still using.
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
 * An {@link IntentService} subclass for handling asynchronous task requests, such as saving and retrieving the playlists,
 * in a background service.
 *
 */
public class Audio376409_PlaylistManager extends IntentService {
    
    /** Current playlist, shared by reference
     */
    private static Playlist currentPlaylist;
    
    /**
     * In-memory copy of the last status; volatile because onDestroy reads it on the main thread
     * while onHandleIntent changes it on the worker thread.
     */
    private volatile PlaylistStatus status;

    /**
     * Loader of the most recent load or save, replaced on each call; onStartCommand and onDestroy
     * set its cancelMode from the main thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    
    /**
     * Expander of the last EXPAND request, cancelled from the main thread by a CANCEL intent or by
     * onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Set only by a CANCEL intent in onStartCommand; LOAD and EXPAND report a cancellation when it
     * is true.
     */
    private volatile boolean cancelled;
 
    /**
     * Assigned in onCreate; every broadcast goes through it, so the broadcasts stay within this
     * app's process.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio376409_PlaylistManager() {
        // The IntentService uses this name for its worker thread.
        super("Audio376409_PlaylistManager");
        
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * The prefix ends with a dot so action names can be appended directly; readStatus and
     * saveStatus strip that dot to form the preferences file name.
     */
    public static String getActionPrefix() {
		return "com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376409.PlaylistManager.";
	}

	static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service, so it is queued for onHandleIntent on the worker
        // thread.
        Intent intent = new Intent(getActionPrefix() + "action.LOAD",
                                   null, context, Audio376409_PlaylistManager.class);
        intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the age check in loadPlaylist, whereas an intent without this
        // extra gets a default of one day.
        intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
        						0L);
        
        return intent;
    }

    /**
     * Reads the file through a fresh PlaylistLoader and parses it only if loading finished and the
     * stored timestamp is within maxAgeMillisecs; otherwise it returns null and leaves the reason
     * in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        
        storage = new Playlist.PlaylistLoader();
        
        if (storage != null) {
            try {
                // The time is taken before the read, so the time spent reading is not added to the
                // playlist's age.
                long now = System.currentTimeMillis();
                // Load the stored playlist data
                storage.load(this, filename);
                // Get playlist if loading went through
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    // Example: with the default max age of 86,400,000 ms and a file stamped 25
                    // hours ago, the age is 90,000,000 ms, so status becomes STALE and null is
                    // returned; a timestamp in the future gives a negative age and is treated the
                    // same way.
                    long playlistAgeMillisecs = now - storage.timestamp;
                    if (maxAgeMillisecs > 0L
                        && (playlistAgeMillisecs < 0L || playlistAgeMillisecs > maxAgeMillisecs)) {
                        // File is too old or has wrong timestamp, do not load
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // AudioService is notified here, before onHandleIntent publishes the playlist
                    // as currentPlaylist and broadcasts it.
                    playlist = storage.parse(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // A missing file gets its own status, so PLAYLIST_NOT_LOADED can tell it apart
                // from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        // Null when the load was cancelled, stale, missing or failed; on cancellation no status is
        // set here, and onHandleIntent replaces LOADING with CANCELLED_LOADING.
        return playlist;
    }
    
    /**
     * Reads the persisted status so other components can check progress without binding; returns
     * UNKNOWN when nothing has been stored yet, and valueOf throws if the stored string is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
                getActionPrefix().substring(0, 
                                            getActionPrefix().length()-1), MODE_PRIVATE);
        
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    /**
     * Replaces the shared playlist directly, with no status change or broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a new PlaylistLoader and broadcasts PLAYLIST_SAVED on success; a
     * null playlist or a null or empty filename is rejected with ERROR_SAVING before any write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The status is set first because broadcastError copies the current status name into
            // the intent.
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            
            storage = new Playlist.PlaylistLoader(playlist);
            
            if (storage != null) {
                try {
                    // Write the playlist data
                    storage.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        
    }
    
    /**
     * Every status change goes through here, so the field and the stored value stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent bci = new Intent();
        bci.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        bci.addCategory(Intent.CATEGORY_DEFAULT);
        bci.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(bci);
    }
    
    /**
     * EXPAND failures pass playlistId and load or save failures pass filename; null values are
     * left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bci = new Intent();
        bci.setAction(getActionPrefix() + "broadcast.ERROR");
        bci.addCategory(Intent.CATEGORY_DEFAULT);
        bci.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            bci.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            bci.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(bci);
    }
    
    static Playlist getCurrentPlaylist() {
            
        return currentPlaylist;
    }

    /**
     * The preferences file is named after the action prefix without its trailing dot, the same
     * name readStatus uses.
     */
    private void saveStatus(String statusName, PlaylistStatus statusValue) {
        SharedPreferences settings = getSharedPreferences(
                getActionPrefix().substring(0, 
                                            getActionPrefix().length()-1), MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(statusName, statusValue.name());
                // commit writes synchronously, so a readStatus call that starts after it returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * These checks read the persisted value, so they reflect the last status written even after
     * the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Must exist before onHandleIntent runs, since every broadcast path uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	/**
	 * Runs on the main thread, possibly while the worker is still inside onHandleIntent; a save in
	 * progress is allowed to finish, while an active read or a pending or running expansion is
	 * cancelled.
	 */
	@Override
    public void onDestroy() {
        // Cancel if still running
        // Saving cannot be cancelled, even when destroying.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isReading() || storage.isWriting())) {
                storage.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Called on the single worker thread one intent at a time, so LOAD, EXPAND and SAVE never
     * overlap; CANCEL is handled in onStartCommand instead.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Marked before the extras are read, so isLoadingOrExpanding reports the load
                // while the file is being read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME");
                long maxAgeMillisecs = intent.getLongExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                           24L*60L*60L*1000L);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    // Load from saved playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancelled request reports
                    // CANCELLED_LOADING even if a playlist was parsed.
                    if (cancelled || (storage != null && storage.isCancelled()) 
                        || (expander != null && expander.isCancelled())
                        ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent bci = new Intent();
                            bci.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            bci.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            bci.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME", filename);
                            bci.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(bci);
                        }
                    }
                    else {
                        Intent bci = new Intent();
                        bci.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        bci.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra gives the reason, for example STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        bci.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.STATUS", status.name());
                        bci.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(bci);
                    }
                }
                else {
                    // Broadcast an error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // EXPAND builds a new playlist from the current one plus four string-array
                // resources whose ids come from the intent.
                setStatus(PlaylistStatus.EXPANDING);

                // When expanding is requested, a current playlist must exist
                Playlist playlist = null;
                // Read once, so the whole expansion works on the same playlist even if
                // currentPlaylist is replaced meanwhile.
                Playlist oldPlaylist = currentPlaylist;
                String playlistId = null;
                
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    // Each id defaults to 0, and getStringArray throws Resources.NotFoundException
                    // for an id it cannot find, so callers must supply all four.
                    int filesResId = intent.getIntExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off; a null one does not, and savePlaylist
                    // then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else if (oldPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {                    
                            expander = new Playlist.PlaylistExpander(
                                    oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                
                                // propagate properties from existing playlist
                                expander.basePath = oldPlaylist.basePath;
                                expander.mimeType = oldPlaylist.mimeType;
                                expander.fileExtension = oldPlaylist.fileExtension;
                                expander.isLocal = oldPlaylist.isLocal;
                                
                                playlist = expander
                                            .expand(files, titles, descriptions, trackTypes)
                                            .build();
                            }
                        }
                    }
                    
                    // Checked first, so a CANCEL that arrives during expand reports
                    // CANCELLED_EXPANDING even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        // Replace old playlist
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // AudioService receives the old playlist, and only afterwards is
                        // currentPlaylist replaced.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        
                        if (playlist != null) {
                            Intent bci = new Intent();
                            bci.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            bci.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            bci.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(bci);
                        }
                        
                        // Saving runs on the same worker thread after the broadcast, so
                        // PLAYLIST_SAVED or an error follows PLAYLIST_EXPANDED.
                        if (saveAfterExpanding) {
                            // Save as serialized playlist
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        // Report error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // Without a current playlist there is nothing to expand; playlistId is still
                    // null, so the error broadcast carries no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVE writes whatever currentPlaylist holds at this moment; if it is null,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                String filename = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME");
                
                savePlaylist(Audio376409_PlaylistManager.currentPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // no action here, see onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread for every start request, ahead of the worker queue, so a CANCEL
     * takes effect at once instead of waiting behind the running request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service means requests still queued behind the running one are not
                // handled.
                stopSelf();
            }
        }
        
        // The CANCEL intent is still passed on to the queue, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
