/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The current playlist is kept in a static field that every instance and caller shares. Each step
 * records its status both in a volatile field and in private SharedPreferences, so static helpers
 * such as isExpanding can read progress from other components. Results go out as local broadcasts
 * carrying the status, file name or playlist id. A cancel intent is caught in onStartCommand on
 * the main thread, which flags the running loader or expander and stops the service.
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
 * A custom IntentService for loading, expanding and saving playlists on a
 * background thread. Sends a broadcast when done. Can be stopped early by
 * sending an intent with an action of
 * "com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376406.PlaylistManager.action.CANCEL".
 * Cancelling the playlist loading or expanding will raise an error.
 * Ensure the playlist is loaded before saving or expanding, or it will raise
 * an error.
 * <p>
 * Create an intent to load a playlist:<br>
 * <code>Audio376406_PlaylistManager.createLoadIntent(Context context, String
 * filename)</code>
 */
public class Audio376406_PlaylistManager extends IntentService {
	/**
	 * Last status set by setStatus; broadcastError and the NOT_LOADED broadcast read it, so the
	 * status must be set before either is sent. Volatile because onDestroy reads it on the main
	 * thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel request and never cleared, so once set, every later load
	 * and expand handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives a single service instance; replaced on a successful load or
	 * expand, or through setLoadedPlaylist.
	 */
	private static Playlist _playlist;
	/**
	 * Loader and expander of the current job, volatile so the main thread can flag them for cancel
	 * while the worker thread uses them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	private static final String ACTION_LOAD = "com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376406.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376406.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376406.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = "com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376406.PlaylistManager.action.SAVE";

	/**
	 * Extra keys use a prefix without the Audio376406 segment that action and broadcast names
	 * carry.
	 */
	private static final String EXTRA_FILENAME = "com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Public extras on outgoing broadcasts: the status as PlaylistStatus.name() and the playlist
	 * id.
	 */
	public static final String EXTRA_STATUS = "com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.PLAYLIST_ID";

    //-- broadcasts --//
	public static final String BROADCAST_PLAYLIST_LOADED = "com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376406.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376406.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376406.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376406.PlaylistManager.broadcast.ERROR";

	private static final String SHARED_PREFS_NAME = "com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376406.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Prefix shared by the action and broadcast names, but not by the extra keys.
	 */
	public static String getPrefix() {
		return "com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376406.PlaylistManager.";
	}
	
	/**
	 * Returns an intent for loading a playlist. Assumes that the playlist
	 * should be loaded regardless of age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Explicit intent aimed at this service; a max age of 0 turns off the staleness check in
		// loadPlaylistFile, while an intent without the extra falls back to one day.
		Intent intent = new Intent(ACTION_LOAD, null, context,	Audio376406_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the parsed playlist, or null when the load was cancelled, failed, was stale or found
	 * no file; a failure reason is left in status for the caller to broadcast, while a cancel
	 * leaves status unchanged.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so age is measured from when loading began.
				long loadingTime = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled or failed loader returns null here; onHandleIntent then
				// reports cancellation or broadcasts PLAYLIST_NOT_LOADED.
				if (loader.isCancelled() || loader.hasFailed()){
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// if the playlist has expired, tell the caller
				long age = loadingTime - loader.timestamp;
				// A zero or negative max age skips this check; a negative age means the saved
				// timestamp lies ahead of the clock and also counts as stale. Example: max
				// 86,400,000 ms, start 100,000,000 and timestamp 10,000,000 give an age of
				// 90,000,000, so the status is STALE and null is returned.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				// we have a fresh playlist, load it
				playlist = loader.parse(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so it works from any component; gives UNKNOWN when nothing is
	 * stored. valueOf throws IllegalArgumentException for a string that is not a constant name,
	 * though setStatus only ever stores names.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }
	
	static void setLoadedPlaylist(Playlist playlist) {
		Audio376406_PlaylistManager._playlist = playlist;
	}

	/**
	 * Writes the playlist through a PlaylistLoader built around it. Broadcasts SAVED on success,
	 * and ERROR with the file name when input is missing or writing throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader means a cancel during the save flags this writing loader, while
			// onDestroy leaves it alone as long as status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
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
	 * Keeps memory and preferences in step; commit writes synchronously, so readStatus elsewhere
	 * sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		// send broadcast
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
            	editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
	
	/**
	 * Puts the current status field in the extra, so callers set the error status first; the file
	 * name and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return _playlist;
	}

	/**
	 * These three helpers read the persisted status, not the field, so they can be called without
	 * a service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
	    PlaylistStatus status = readStatus(context);
	    return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
	    PlaylistStatus status = readStatus(context);
	    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	/**
	 * The name passed to super labels the IntentService worker thread.
	 */
	public Audio376406_PlaylistManager() {
		super("Audio376406_PlaylistManager");
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcasts go through LocalBroadcastManager and stay inside this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Loading is flagged for cancel only when the loader
		// is reading or writing.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
		}
		// A running or pending expansion is cancelled whatever the status, unlike the loader
		// above.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Receives Intents both for loading/expanding/saving playlists and for
	 * cancelling requests to stop playlist loading. We use the onStartCommand
	 * method to receive cancel requests, which happen even while the service is
	 * working.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                // LOADING is stored at once, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
				String name = intent.getStringExtra(EXTRA_FILENAME);
				// 1000*3600*24 is 86,400,000 ms, which fits in an int before widening to long.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*3600*24);
					// assume no more than one day is the default playlist expiry date/time
				if (name == null || "".equals(name)) {
					// return status
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(name, null);
					return;
				}

				Playlist playlist = loadPlaylistFile(name, maxAge);
				// Checked after the load returns, since a cancel sent meanwhile sets cancelled and
				// flags the loader; an expander cancelled earlier in this instance also counts.
				if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					// return status
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(name, null);
					return;
				}

				// Null here means stale, missing or failed, and the status extra carries which,
				// e.g. STALE or NOT_FOUND.
				if (playlist == null) {
					// return status
					Intent playlistIntent = new Intent();
					playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistIntent.putExtra(EXTRA_STATUS, status.name());
					playlistIntent.putExtra(EXTRA_FILENAME, name);
					broadcastManager.sendBroadcast(playlistIntent);
				}
				else {
					// return playlist
					if (playlist != null) {
						// send broadcast
						Intent playlistIntent = new Intent();
						playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast, so receivers
						// calling getLoadedPlaylist see the new one.
						_playlist = playlist;
						playlistIntent.putExtra(EXTRA_FILENAME, name);
						playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(playlistIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the playlist that a prior load or setLoadedPlaylist placed in
                // the static field.
                setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = _playlist;
				Playlist expandedPlaylist = null;
				int filesResId = 0;
				int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
				String filename = null;
				boolean save = false;

				String playlistId = "";
				if (playlist != null) {
					playlistId = playlist.id;
				}
				
				if (playlist == null) {
					// return error status
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a file name other than empty; a null name passes this
				// test and is then turned down by savePlaylist with ERROR_SAVING.
				save = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				// A cancel received before expansion starts ends the job here, without touching
				// resources.
				if (cancelled) {
					// return error status
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files     = res.getStringArray(filesResId);
                            String[] titles    = res.getStringArray(titlesResId);
                            String[] descrips  = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Folder, url, baseUrl and version are copied from the loaded playlist
                            // to the expander before expand and build.
                            expander.folder = playlist.folder;
                            expander.url = playlist.url;
                            expander.baseUrl = playlist.baseUrl;
                            expander.version = playlist.version;
                            expandedPlaylist = expander.expand(files, titles, descrips, trackTypes).build();
                        }
                    }
				}
				// A cancel arriving during expand flags the expander, so it is checked before the
				// result is used.
				if (this.expander != null && this.expander.isCancelled()) {
					// return error status
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					// return expanded playlist
					if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						// send broadcast
						if (expandedPlaylist != null) {
							Intent playlistIntent = new Intent();
							playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the static one before the broadcast,
							// so getLoadedPlaylist returns it to receivers.
							_playlist = expandedPlaylist;
							playlistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(playlistIntent);
						}

						// Saving runs after the EXPANDED broadcast, so receivers get EXPANDED
						// before SAVED or ERROR.
						if (save) {
						    savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						// return status
					    setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
			    // Saves whatever playlist is in the static field; null gives ERROR_SAVING through
			    // savePlaylist.
			    setStatus(PlaylistStatus.SAVING);
				Playlist playlist = _playlist;
				String filename  = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
			    // do nothing
			}
		}
	}

	/**
	 * Runs on the main thread as soon as an intent arrives, ahead of the worker queue, so a cancel
	 * reaches the running job: the loader and expander are flagged, and stopSelf leads to
	 * onDestroy. The cancel intent is still passed to super, and onHandleIntent ignores that
	 * action.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
