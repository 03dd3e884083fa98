/*
 * Runs playlist work on a background service: each queued intent either loads a playlist from a
 * metadata file, expands the current playlist from string-array resources, or saves it to a file.
 * Load and expand results are kept in the static currentPlaylist and passed to AudioService, and
 * each outcome is sent as a local broadcast carrying a filename, playlist id or status name. Every
 * status change is also written to private SharedPreferences, so other code can poll progress
 * through readStatus and the is* helpers. A cancel request is handled in onStartCommand, before
 * queuing, by setting a flag and cancelling the active loader or expander.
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
 * Intents are handled one at a time on IntentService's worker thread, while onStartCommand and
 * onDestroy run on the main thread, so the volatile fields carry state between the two.
 */
public class Audio376412_PlaylistManager extends IntentService {
	
	// playlist actions
	private static final String ACTION_PREFIX = "com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376412.PlaylistManager.";
	/**
	 * The action strings are private, so other classes only get createLoadIntent and the bare
	 * prefix from getActionPrefix().
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

	// playlist broadcasts
	private static final String BROADCAST_PREFIX = ACTION_PREFIX+"broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";
	
	// playlist service intent extras
	private static final String EXTRA_PREFIX = ACTION_PREFIX.replace("Audio376412.", "");
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	// playlist being worked on or the current playlist
	private static Playlist currentPlaylist;
	// playlist service status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// playlist loader
	private volatile Playlist.PlaylistLoader loader;
	// playlist expander
	private volatile Playlist.PlaylistExpander expander;
	// set once a cancel request has been received
	private volatile boolean cancelled;
	// broadcaster of playlist status
	private LocalBroadcastManager broadcaster;
	
	
	public Audio376412_PlaylistManager() {
		// IntentService gives this name to its worker thread.
		super("Audio376412_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// It must exist before any intent is handled, since every branch reports through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default, 24*60*60*1000 = 86,400,000 ms, accepts metadata up to one day old,
				// and a value of 0 turns the age check off.
				long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				// Check filename
				if (filename==null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Load playlist
				Playlist playlist = loadPlaylist(filename, max_age_millisecs);
				// Cancelled check
				if (cancelled || (loader!=null && loader.isCancelled()) ||
								 (expander!=null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Broadcast results
				if (playlist!=null) {
					Intent bintent = new Intent();
			        bintent.setAction(BROADCAST_PLAYLIST_LOADED);
			        bintent.addCategory(Intent.CATEGORY_DEFAULT);
			        // It is stored before sending so that a receiver calling getCurrentPlaylist
			        // already sees the loaded playlist.
			        currentPlaylist = playlist;
			        bintent.putExtra(EXTRA_FILENAME, filename);
			        bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			        broadcaster.sendBroadcast(bintent);        
				} else {
					Intent bintent = new Intent();
			        bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        bintent.addCategory(Intent.CATEGORY_DEFAULT);
			        // The status left by loadPlaylist, for example STALE, NOT_FOUND or
			        // ERROR_LOADING, tells receivers why nothing loaded.
			        bintent.putExtra(EXTRA_STATUS, status.name());
			        bintent.putExtra(EXTRA_FILENAME, filename);
			        broadcaster.sendBroadcast(bintent);       
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Get current playlist
				Playlist playlist = null;
				// It is read once into a local so that a concurrent setCurrentPlaylist cannot swap
				// the playlist mid-expansion.
				Playlist cPlaylist = currentPlaylist;
				if (cPlaylist==null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Get playlist id for later
				String playlistId = cPlaylist.id;
				// Get ids of the string-array resources
				int files_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titles_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptions_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int track_types_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				// Get other options
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so with the flag set savePlaylist later
				// reports ERROR_SAVING, while an empty filename turns saving off.
				boolean save_after_expanding = ("".equals(filename)==false &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				// Cancelled check before expanding
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, cPlaylist.id);
					return;
				} else if (cPlaylist!=null) {
					// Start expanding
			    	Resources res = getResources();
					if (res!=null) {
				    	expander = new Playlist.PlaylistExpander(cPlaylist.id, cPlaylist.folder);
					    if (expander!=null) {
						    String[] files = res.getStringArray(files_id);
						    String[] titles = res.getStringArray(titles_id);
						    String[] descriptions = res.getStringArray(descriptions_id);
						    String[] track_types = res.getStringArray(track_types_id);
						    // The expander takes title, track type, description and sort order
						    // from the current playlist, then expand combines the four arrays and
						    // build produces a new Playlist.
						    expander.title = cPlaylist.title;
						    expander.trackType = cPlaylist.trackType;
						    expander.description = cPlaylist.description;
						    expander.sortOrder = cPlaylist.sortOrder;
						    playlist = expander.expand(files, titles, descriptions, track_types).build();
					    }
					}
			    }
			    // Cancelled check after expanding
			    if (expander!=null && expander.isCancelled()) {
					// Here the expander reports its own cancellation, which onStartCommand can
					// trigger while expand is running.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				// Broadcast results
				if (playlist!=null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Hand the current playlist to AudioService
					AudioService.onPlaylistExpanded(cPlaylist);
					// Broadcast that the playlist has been expanded
					if (playlist!=null) {
						Intent bintent = new Intent();
				        bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				        bintent.addCategory(Intent.CATEGORY_DEFAULT);
				        // The expanded playlist replaces the current one before the broadcast, so
				        // receivers and any later SAVE see it.
				        currentPlaylist = playlist;
				        bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        broadcaster.sendBroadcast(bintent);        				
					}
					// Save current playlist
					if (save_after_expanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds at this moment, and a null playlist or an
				// empty filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing
				// cancelled in onStartCommand
			}
		}
	}
	
	@Override
	public void onDestroy() {
	    // A loader still reading or writing is cancelled unless the status is SAVING, which lets a
	    // save in progress finish, and a running or pending expander is cancelled either way.
	    if (status!=PlaylistStatus.SAVING) {
			if (loader!=null && (loader.isReading() || loader.isWriting())) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
	    }
		if (expander!=null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the loader or
		// expander while the worker is still busy with an earlier intent.
		if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader!=null) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
			if (expander!=null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued, and onHandleIntent takes no action for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	static Intent createLoadIntent(Context ctxt, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
				ctxt, Audio376412_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the staleness check, so any existing metadata
		// file is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		// It is kept in the field so onStartCommand and onDestroy can cancel this load.
		loader = new Playlist.PlaylistLoader();
		if (loader!=null) {
			try {
				// Load playlist from metadata file
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null without changing the status, and a failed one sets
				// ERROR_LOADING first.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// Example: with now 10,000, timestamp 4,000 and max 5,000, age is 6,000, which is
				// over the limit, so the status becomes STALE and null is returned before parsing.
				long age = now - loader.timestamp;
				// A negative age means the timestamp lies ahead of the clock and is treated as stale
				// too.
				if (max_age_millisecs>0 && (age<0 || age>max_age_millisecs)) {
					// Metadata is stale
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// Make playlist from metadata file
				Playlist playlist = loader.parse(this);
				// Metadata is fresh
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before the caller broadcasts the result.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				// Raise playlist loading error
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				// Raise playlist loading error
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	/**
	 * Sets SAVING before writing so onDestroy leaves the writer alone, then ends in SAVED with a
	 * saved broadcast or in ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Check filename
		if (playlist==null || filename==null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Update status
		setStatus(PlaylistStatus.SAVING);
		// Save playlist file
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader==null) {
			return;
		}
		try {
			loader.write(this, filename);
			// Update status
			setStatus(PlaylistStatus.SAVED);
			// Broadcast playlist saved
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent bintent = new Intent();
        bintent.setAction(BROADCAST_PLAYLIST_SAVED);
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(bintent);        
	}

	/**
	 * It always carries the current status name, and filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bintent = new Intent();
        bintent.setAction(BROADCAST_ERROR);
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra(EXTRA_STATUS, status.name());
        if (filename!=null) {
        	bintent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId!=null) {
        	bintent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(bintent);        
	}

	private void setStatus(PlaylistStatus status) {
		// The field and the stored preference are updated together so that readStatus in other
		// components matches the service's state.
		this.status = status;
		saveStatus("STATUS", status);
	}

	private static final String PLAYLIST_PREFERENCES = "com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376412.PlaylistManager";

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFERENCES, MODE_PRIVATE);
		if (prefs!=null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor!=null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the next step runs
				// and can be read at once.
				editor.commit();
			}
		}
	}

	/**
	 * Works without a running service and returns UNKNOWN when no status was ever stored, and the
	 * stored string must match a PlaylistStatus constant for valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxtwrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxtwrapper.getSharedPreferences(PLAYLIST_PREFERENCES, MODE_PRIVATE);
		if (prefs!=null && prefs.contains("STATUS")) {
			String status_name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(status_name);
		}
		return status;
	}

	/**
	 * These helpers read the stored status, so they reflect the last step recorded, not whether
	 * the service is still running.
	 */
	static boolean isExpanding(ContextWrapper ctxtwrapper) {
		return readStatus(ctxtwrapper)==PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctxtwrapper) {
		PlaylistStatus status = readStatus(ctxtwrapper);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxtwrapper) {
		PlaylistStatus status = readStatus(ctxtwrapper);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

}
