/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by the intent action in onHandleIntent. Each outcome goes out as a local broadcast with
 * filename, playlist id or status extras. Every status change goes through setStatus, which keeps
 * it in a volatile field and also commits it to a private SharedPreferences file, so static
 * helpers such as readStatus can check progress from any ContextWrapper. The loaded or expanded
 * playlist sits in a static field that EXPAND and SAVE work on, so a LOAD or setCurrentPlaylist
 * must come first. A CANCEL intent is handled in onStartCommand, which sets flags that the worker
 * checks between steps.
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
 * Used to load, save and expand a playlist in the background.
 */
/** 
 * Digunakan untuk memuat, menyimpan dan memperluas daftar putar di latar belakang.
 */
public class Audio376407_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance and stays available to later intents and to
	 * getCurrentPlaylist callers. It is replaced only after a successful load or expansion, or by
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These volatile fields are written on the worker thread and read in onStartCommand and
	 * onDestroy, which set cancel flags on them; playlistFile holds the loader made by the latest
	 * load or save.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never reset in this instance, so any LOAD or EXPAND handled
	 * afterwards by the same instance also ends as cancelled; SAVE does not check it.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast copy
	 * its name into their STATUS extra, so the status must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;
	
	public Audio376407_PlaylistManager() {
		super("Audio376407_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an intent that leaves this
	 * extra out gets the one-day default read in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String sourcePlaylist) {
		// load the playlist file without any age limit
		// muat berkas daftar putar tanpa batas usia
		Intent playlistManagerIntent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376407.PlaylistManager.action.LOAD", null, context,
				Audio376407_PlaylistManager.class);
		playlistManagerIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME", sourcePlaylist);
		playlistManagerIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		
		return playlistManagerIntent;
	}
	
	/**
	 * Reads the file, then parses it only if the read was neither cancelled nor failed. With a
	 * positive maxAge, a file whose timestamp is older than maxAge, or lies in the future, is
	 * marked STALE and null is returned without parsing. Example: with maxAge 86400000 and a
	 * timestamp 90000000 ms before now, age is 90000000 > maxAge, so the result is STALE. A
	 * cancelled read returns null and leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAge) {
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null)
			return null;
		
		Playlist playlist = null;
		
		try {
			// Taken before the read, so the age is measured from when loading began rather than
			// when it ended.
			long currentTime = System.currentTimeMillis();
			
			playlistFile.load(this, playlistFilename);
			if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
				// check if playlist is stale
				// periksa apakah daftar putar sudah basi
				long age = (currentTime - playlistFile.timestamp);
				if (maxAge > 0l && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				playlist = playlistFile.parse(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the new playlist before onHandleIntent sends the
				// PLAYLIST_LOADED broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} else if (playlistFile.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. The prefs file name is the action prefix
	 * without its trailing dot, built the same way as in saveStatus, so the two must change
	 * together; valueOf throws if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sPrefs =
			context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (sPrefs != null && sPrefs.contains("STATUS"))
			readStatus = PlaylistStatus.valueOf(sPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return readStatus;
	}
	
	/** 
	 * Returns the string used as prefix for internal actions and
	 * the SharedPreferences file name.
	 */
	/** 
	* Mengembalikan string yang digunakan sebagai awalan untuk tindakan internal dan nama berkas SharedPreferences.
	*/
	public static String getActionPrefix() {
		// The trailing dot is stripped by substring(0, length - 1) wherever this string names the
		// SharedPreferences file.
		return "com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376407.PlaylistManager.";
	}
	
	/**
	 * Lets callers supply the playlist that EXPAND and SAVE work on without going through LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException from the write all fall through
	 * to ERROR_SAVING plus an error broadcast carrying the filename. Only a successful write
	 * reports SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null)
				return;

			try {
				playlistFile.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
// The early return keeps the success path from reaching the error status set below.
broadcastPlaylistSaved(filename);
return;
			} catch (IOException e) {
e.printStackTrace();
			}
		}

		// something isn't quite right if we got here...
		// sesuatu tidak benar-benar benar jika kita sampai di sini ...
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the in-memory field and persists it at once, so a readStatus call from another
	 * component right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376407.PlaylistManager.broadcast.PLAYLIST_SAVED");
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(playlistSavedIntent);
	}
	
	/**
	 * commit writes synchronously on the calling thread, which is the worker thread for every
	 * caller in this class.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences sPrefs =
			this.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (sPrefs != null) {
			SharedPreferences.Editor sPrefsEditor = sPrefs.edit();
			if (sPrefsEditor != null) {
				sPrefsEditor.putString(key, value.name());
				sPrefsEditor.commit();
			}
		}
	}
	
	/**
	 * Receivers always get the current status name. Either extra may be missing; for example, an
	 * expand with no current playlist sends neither.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376407.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.STATUS", status.name());
		// for playlist loading and saving...
		/* 
		untuk memuat dan menyimpan daftar putar...	
		*/
		if (filename != null)
			errorIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME", filename);
		// for playlist expanding...
		/*	
		untuk memperluas daftar putar...
		*/
		if (playlistId != null)
			errorIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These static checks read the persisted status, not the instance field, so they answer even
	 * when no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Set here, before any onHandleIntent call, because every broadcast helper sends through
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so a save in progress runs on;
		// otherwise an active read or write is told to cancel.
		if (status != PlaylistStatus.SAVING) {
		// if playlist file operations are running - try to cancel them...
		/*
	Jika operasi berkas daftar putar sedang berjalan - coba untuk membatalkannya ...
     */
		if (playlistFile != null &&
				(playlistFile.isReading() || playlistFile.isWriting()))
			playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}
		// The expander is cancelled whatever the status, if it is running or pending.
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// anything to do?
		// apa pun yang harus dilakukan?
		if (intent != null) {
			// decide what we're doing...
			/* 
		putuskan apa yang kita lakukan...
		*/
			final String action = intent.getAction();
			
			// load playlist...
			/* 
		memuat daftar putar...
		*/
			if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376407.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is set first, so isLoadingOrExpanding reports true for the whole read.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME");
				// The default 24*60*60*1000 = 86400000 ms applies only when the intent omits the
				// extra; createLoadIntent always passes 0.
				final long maxAgeMillis = intent.getLongExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000l);
			    Playlist playlist = null;
				
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation takes priority: even a playlist that loaded is dropped and
					// reported as CANCELLED_LOADING.
					if ((cancelled) || ((playlistFile != null && playlistFile.isCancelled()) ||
							(expander != null && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					// By now status holds what loadPlaylist last set, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					if (playlist == null) {
						// don't say why it wasn't loaded, only pass on the status
						/* 
					jangan katakan mengapa tidak dimuat, hanya teruskan statusnya
					*/
						Intent playlistNotLoadedIntent = new Intent();

						playlistNotLoadedIntent.setAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoadedIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.STATUS", status.name());
						playlistNotLoadedIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(playlistNotLoadedIntent);
						
						return;
					}
				} else {
					// A missing or empty filename fails without touching any file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// loaded...
				/* 
			dimuat ...
			*/
				if (playlist != null) {
	    			Intent playlistLoadedIntent = new Intent();
	        		
					playlistLoadedIntent.setAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376407.PlaylistManager.broadcast.PLAYLIST_LOADED");
					playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only on success, so a failed load keeps the
					// previous playlist for later EXPAND and SAVE intents.
					currentPlaylist = playlist;
					playlistLoadedIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME", filename);
					playlistLoadedIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(playlistLoadedIntent);
				}
			}
			// expand playlist...
			/* 
		perluas daftar putar ...
		*/
			else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376407.PlaylistManager.action.EXPAND".equals(action)) {
				// Builds a larger playlist from four string-array resources whose ids come in the
				// intent. It copies the source's current index, repeat mode, position and shuffle
				// mode so playback state carries over. The result replaces currentPlaylist and may
				// be saved afterwards.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				final Playlist sourcePlaylist = currentPlaylist;
				final String playlistId;
				final String filename;
				final boolean saveAfterExpanding;
		    	
		    	if (sourcePlaylist != null) {
		    		playlistId = sourcePlaylist.id;

		    		// All four extras must name string-array resources; a missing extra gives id
		    		// 0.
		    		final int fileListResId = intent.getIntExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILES_RES_ID", 0);
		    		final int titleListResId = intent.getIntExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descListResId = intent.getIntExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typeListResId = intent.getIntExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

		    		filename = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME");
		    		// Saving needs both the flag and a non-empty filename. A null filename passes
		    		// this test and is then refused by savePlaylist with ERROR_SAVING.
		    		saveAfterExpanding = !("".equals(filename)) &&
							intent.getBooleanExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

		    		// The cancelled flag is checked before the expander is built, and the
		    		// expander's own flag is checked after expand returns.
		    		if (cancelled) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, sourcePlaylist.id);
		    			return;
		    		} else if (sourcePlaylist != null) {
		    			// for expanding use these resources...
		    			/*
		    		untuk memperluasnya gunakan sumber daya ini ...
		    		*/
		    			final Resources res = getResources();
		    			if (res != null) {
		    				expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
		    				if (expander != null) {
								final String[] filesArray = res.getStringArray(fileListResId);
								final String[] titlesArray = res.getStringArray(titleListResId);
								final String[] descriptionsArray = res.getStringArray(descListResId);
								final String[] typeArray = res.getStringArray(typeListResId);

		    					expander.currentIndex = sourcePlaylist.getCurrentIndex();
		    					expander.repeatMode = sourcePlaylist.repeatMode;
		    					expander.currentPosition = sourcePlaylist.currentPosition;
		    					expander.shuffleMode = sourcePlaylist.shuffleMode;
		    					playlist = expander.expand(filesArray,
										titlesArray, descriptionsArray, typeArray).build();
		    				}
		    			}
		    		}
		    	} else {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
		    		return;
		    	}
		    	
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is passed the source playlist, before currentPlaylist is
					// replaced by the expanded one below.
					AudioService.onPlaylistExpanded(sourcePlaylist);	
					
					// expanded...
					/* 
				diperluas ...
				*/
					if (playlist != null) {
						Intent playlistExpandedIntent = new Intent();
		        		
						playlistExpandedIntent.setAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376407.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						playlistExpandedIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(playlistExpandedIntent);
					}

					// The save happens after the EXPANDED broadcast, so the status then moves on
					// to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			}
			// save playlist...
			/* 
		simpan daftar putar ...
		*/
			else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376407.PlaylistManager.action.SAVE".equals(action)) {
				// Saves currentPlaylist as it stands when this intent is handled; savePlaylist
				// sets SAVING again itself.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			// cancel operations...
			/* 
		membatalkan operasi ...
		*/
			else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376407.PlaylistManager.action.CANCEL".equals(action)) {
				/*
				pembatalan ditangani di onStartCommand()
				
				*cancelling is handled in onStartCommand()
			*/
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL can set flags
	 * while onHandleIntent is still busy with an earlier job. super then queues the intent as
	 * usual.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// cancel operations...
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376407.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				// Each worker object gets its stop signal; a null one has not been created yet in
				// this instance.
				if (playlistFile != null)
					playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;

				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
