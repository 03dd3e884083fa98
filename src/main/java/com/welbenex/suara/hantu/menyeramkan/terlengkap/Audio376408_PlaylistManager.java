/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action in onHandleIntent. Each step records its status twice: in
 * the volatile field and in private shared preferences under the key STATUS, so the static helpers
 * can read progress from other components through a context. Results go out as local broadcasts
 * carrying the filename, playlist id or status name. A loaded or expanded playlist is kept in the
 * static currentPlaylist, which EXPAND and SAVE read, so a LOAD or setCurrentPlaylist must come
 * first. A CANCEL intent is acted on at once in onStartCommand, which runs on the main thread,
 * instead of waiting its turn in the queue.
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
 * Gestor para cargar, expandir y guardar listas de reproduccion en segundo plano.
 */
public class Audio376408_PlaylistManager extends IntentService {

	/**
	 * Volatile because it is written on the worker thread and read by onDestroy and
	 * broadcastError, which can run on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by onStartCommand and never reset here, so after a CANCEL every later LOAD or
	 * EXPAND handled by this same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared by all instances and outlives each short-lived service run within
	 * the process.
	 */
	private static Playlist currentPlaylist;
	// Transmite acciones localmente dentro de la aplicacion. (incl. Receptores).
	private LocalBroadcastManager localBroadcastManager;

	public Audio376408_PlaylistManager() {
		super("Audio376408_PlaylistManager");
	}

	/**
	 * Sets the max age to 0, which makes loadPlaylist skip the staleness check; an intent without
	 * this extra gets the 24-hour default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376408.PlaylistManager.action.LOAD", null, context, Audio376408_PlaylistManager.class);
		intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the parsed playlist, or null with the reason left in status: STALE, NOT_FOUND or
	 * ERROR_LOADING; when the loader reports cancellation, status stays LOADING and onHandleIntent
	 * turns it into CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Sampled before load runs and compared with the loader's timestamp afterwards.
				long nowMilliseconds = System.currentTimeMillis();
				loader.load(Audio376408_PlaylistManager.this/*context*/, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Comprobe el tiempo transcurrido desde que se actualiz el playlist.
					long fileAgeMilliSeconds = nowMilliseconds - loader.timestamp;
					// With a max age of 86,400,000 ms and a timestamp 90,000,000 ms old, the age
					// exceeds the limit, so the result is STALE and nothing is parsed; a negative
					// age, meaning a timestamp in the future, is treated as stale too.
					if (maxAgeMilliSeconds > 0 && (fileAgeMilliSeconds < 0 || fileAgeMilliSeconds > maxAgeMilliSeconds)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.parse(Audio376408_PlaylistManager.this/*context*/);
					setStatus(PlaylistStatus.FRESH);
    				// AudioService hears of the playlist here, before onHandleIntent stores it in
    				// currentPlaylist and broadcasts it.
    				AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the same preferences file that storeStatus writes, so it works without a running
	 * service instance; it returns UNKNOWN when no status was ever stored.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376408.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				String statusString = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376408.PlaylistManager.";
	}

	/**
	 * Lets other code provide the playlist that a later EXPAND or SAVE will use without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * On success the status becomes SAVED and PLAYLIST_SAVED is broadcast; a missing playlist or
	 * filename, or an IOException from write, ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.write(Audio376408_PlaylistManager.this/*context*/, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the in-memory status and the persisted copy in step; commit writes synchronously, so
	 * the static helpers see the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376408.PlaylistManager.broadcast.PLAYLIST_SAVED");
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(playlistSavedIntent);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376408.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status name sent is whatever the caller set just before, so callers always call
	 * setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376408.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status rather than the field, so any component with a
	 * context can poll them.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A write in progress is not cancelled on destroy, so a save is allowed to finish, but a
		// running or pending expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, so a long load, expand or save blocks only the queued requests
	 * that follow it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376408.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME");
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms when the intent carries no
				// max-age extra.
				long maxAgeMilliSeconds = intent.getLongExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);

				// no seguir si se cancelo
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist == null) {
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Receivers learn why nothing was loaded from the status that loadPlaylist
					// left, for example STALE or NOT_FOUND.
					playlistNotLoadedIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.STATUS", status.name());
					playlistNotLoadedIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(playlistNotLoadedIntent);
				}
				else {
					if (playlist != null) {
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376408.PlaylistManager.broadcast.PLAYLIST_LOADED");
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers that call getCurrentPlaylist
						// get the new playlist.
						currentPlaylist = playlist;
						playlistLoadedIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME", filename);
						playlistLoadedIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						localBroadcastManager.sendBroadcast(playlistLoadedIntent);
					}
				}
			}
			else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376408.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// The four resource ids default to 0 and are passed to getStringArray as they are,
				// so the intent has to supply every one.
				int filesResId = intent.getIntExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME");
				// A null filename passes this test, and the save that follows then reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist expandedPlaylist = null;
				// no seguir si se cancelo
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The expander takes its folder, extension, base URL and version from
							// the source playlist, so the expanded playlist keeps those settings.
							expander.folder = playlist.folder;
							expander.fileExtension = playlist.fileExtension;
							expander.baseUrl = playlist.baseUrl;
							expander.version = playlist.version;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// no seguir si se cancelo
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
    				AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376408.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before the broadcast, so
						// a later SAVE writes the expanded version.
						currentPlaylist = expandedPlaylist;
						playlistExpandedIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(playlistExpandedIntent);
					}
					if (saveAfterExpanding) {
						// Runs within the same request, so the stored status moves from EXPANDED
						// to SAVING and then SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376408.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376408.PlaylistManager.action.CANCEL".equals(action)) {
				// handled by onStartCommand
			}
		}
	}

	/**
	 * @param intent see Service.onStartCommand documentation
	 * startId A unique integer representing this specific request to start. Use with stopSelfResult(int).
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376408.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					// Marks the loader so that a load in progress sees isCancelled and
					// onHandleIntent reports CANCELLED_LOADING.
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
