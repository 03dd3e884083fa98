/*
 * Loads, expands and saves a playlist, handling one intent at a time on the IntentService worker
 * thread and choosing the work by the intent's action. Requests share their playlist through the
 * static field: a load stores the parsed playlist there, an expand reads it and replaces it with a
 * larger one built from string-array resources, and a save writes whatever it holds. Callers must
 * therefore load or set a playlist before asking to expand or save. Each status change is kept in
 * a volatile field and in private shared preferences, so other components can poll it through
 * readStatus, and results are announced by local broadcasts. A cancel intent is handled in
 * onStartCommand on the main thread, so it reaches the work already running.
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

public class Audio376411_PlaylistManager extends IntentService {

	/**
	 * Static so it outlives a single service instance; it is the hand-off between LOAD, EXPAND and
	 * SAVE requests and the static getter and setter below.
	 */
	private static Playlist sSharedPlaylist;
	private LocalBroadcastManager mBroadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy read or change them on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader mPlaylistStore;
	private volatile boolean mCancelled;
	private volatile Playlist.PlaylistExpander mExpander;
	
	private static final String ACTION_LOAD =
	"com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376411.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
	"com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376411.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
	"com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376411.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
	"com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376411.PlaylistManager.action.CANCEL";
	
	private static final String ACTION_PLAYLIST_LOADED =
	"com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376411.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	private static final String ACTION_PLAYLIST_NOT_LOADED =
	"com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String ACTION_PLAYLIST_EXPANDED =
	"com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376411.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String ACTION_PLAYLIST_SAVED =
	"com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376411.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String ACTION_ERROR =
	"com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376411.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME =
	"com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_STATUS =
	"com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_FILES_RESOURCE_ID =
	"com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RESOURCE_ID =
	"com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID =
	"com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RESOURCE_ID =
	"com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_PLAYLIST_ID =
	"com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_MAX_AGE_MILLISECS =
	"com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
	"com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String PREF_STATUS = "STATUS";
	
	private static final String SHARED_PREFS_FILENAME =
	"com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376411.PlaylistManager";
	
	/**
	 * Matches the start of every ACTION_ constant above, so receivers can test actions against it;
	 * the EXTRA_ keys use a different prefix and do not match it.
	 */
	public static String getActionPrefix() {
		return "com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376411.PlaylistManager.";
	}
	
	public Audio376411_PlaylistManager() {
		super("Audio376411_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A read or write still in progress is told to cancel, except while the status is SAVING,
		// so a save under way is left to finish.
		if(mStatus != PlaylistStatus.SAVING && mPlaylistStore != null
				&& (mPlaylistStore.isReading() || mPlaylistStore.isWriting())) {
			mPlaylistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}
		
		if(mExpander != null && (mExpander.isRunning() || mExpander.isPending())) {
			mExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no extra the limit is 86,400,000 ms, which is 24 hours; newLoadIntent always
			// passes 0, and loadPlaylist treats 0 as no age limit.
			final long maxAgeMillisecs = intent.getLongExtra(
				EXTRA_MAX_AGE_MILLISECS,
				86400000L
			);
			
			if(filename != null && ! "".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// A cancellation outweighs the result, so even a parsed playlist is reported as
				// CANCELLED_LOADING and not broadcast as loaded.
				if(mCancelled ||
						(mPlaylistStore != null && mPlaylistStore.isCancelled()) ||
						(mExpander != null && mExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else {
					// When nothing was cancelled, a null playlist leaves the status that
					// loadPlaylist set (STALE, NOT_FOUND or ERROR_LOADING), and that name goes out
					// so receivers can tell the reasons apart.
					if(playlist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, mStatus.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						mBroadcastManager.sendBroadcast(broadcast);
					}
					else {
						loaded(filename, playlist);
					}
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// The base playlist is read once, so a later setSharedPlaylist call does not change it
			// partway through the expansion.
			final Playlist unexpandedPlaylist = sSharedPlaylist;
			Playlist expandedPlaylist = null;
			String outputFilename = null;
			boolean saveAfterExpanding = false;
			
			if(unexpandedPlaylist != null) {
				// All four resource IDs are needed in practice: 0 is not a valid resource ID, and
				// Resources.getStringArray throws NotFoundException for an ID it cannot find.
				final int filesResourceId =
				intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
				
				final int titlesResourceId =
				intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
				
				final int descriptionsResourceId =
				intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
				
				final int trackTypesResourceId =
				intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
				
				outputFilename = intent.getStringExtra(EXTRA_FILENAME);
				
				// A null filename passes this test, but savePlaylist then rejects it and reports
				// ERROR_SAVING.
				saveAfterExpanding =
				! "".equals(outputFilename) &&
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// A cancel that arrived before this point stops the request before any resources
				// are read.
				if(mCancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					return;
				}
				else if(unexpandedPlaylist != null) {
					Resources resources = getResources();
					if(resources != null) {
						mExpander = new Playlist.PlaylistExpander(
							unexpandedPlaylist.id,
							unexpandedPlaylist.title
						);
						
						if(mExpander != null) {
							String[] files =
							resources.getStringArray(filesResourceId);
							
							String[] titles =
							resources.getStringArray(titlesResourceId);
							
							String[] descriptions =
							resources.getStringArray(
								descriptionsResourceId
							);
							
							String[] trackTypes =
							resources.getStringArray(trackTypesResourceId);
							
							// The metadata is copied onto the expander so that the built playlist
							// keeps it; only the tracks come from the resource arrays.
							mExpander.description = unexpandedPlaylist.description;
							
							mExpander.dateCreated = unexpandedPlaylist.dateCreated;
							
							mExpander.author = unexpandedPlaylist.author;
							
							mExpander.dateModified = unexpandedPlaylist.dateModified;
							
							expandedPlaylist = mExpander.expand(
								files, titles, descriptions, trackTypes
							).build();
						}
					}
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// This runs after the expansion, so a cancellation during expand() outweighs a
			// playlist that was built anyway.
			if(mExpander != null && mExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedPlaylist.id);
			}
			else if(expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, unexpandedPlaylist.id);
			}
			else {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the unexpanded playlist, before the static field is
				// replaced below.
				AudioService.onPlaylistExpanded(unexpandedPlaylist);
				
				// Broadcast that the playlist was expanded
				if(expandedPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Put the expanded playlist in the static variable
					sSharedPlaylist = expandedPlaylist;
					// Only the ID goes in the broadcast; receivers get the playlist itself from
					// getSharedPlaylist, which was set just before sending.
					broadcast.putExtra(
						EXTRA_PLAYLIST_ID, expandedPlaylist.id
					);
					
					mBroadcastManager.sendBroadcast(broadcast);
				}
				
				// The save runs in the same request, so the status goes from EXPANDED to SAVING
				// and then to SAVED or ERROR_SAVING.
				if(saveAfterExpanding) {
					savePlaylist(expandedPlaylist, outputFilename);
				}
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// A null shared playlist or a null or empty filename ends with ERROR_SAVING and an
			// error broadcast.
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = sSharedPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if(ACTION_CANCEL.equals(action)) {
			// Nothing to do; cancelling is handled in onStartCommand.
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as the intent arrives, before the queued
		// worker reaches it. That lets a cancel flag the work in progress. super still queues the
		// CANCEL intent, which onHandleIntent ignores.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			mCancelled = true;
			
			if(mPlaylistStore != null) {
				mPlaylistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
			
			if(mExpander != null) {
				mExpander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/**
	 * Builds an explicit LOAD intent for this service; its max age of 0 accepts a stored file of
	 * any age.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
			ACTION_LOAD, null,
			context, Audio376411_PlaylistManager.class
		);
		
		intent.putExtra(
			EXTRA_FILENAME, filename
		);
		
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		
		return intent;
	}
	
	// Use this method to get the loaded playlist.
	static Playlist getSharedPlaylist() {
		return sSharedPlaylist;
	}
	
	// Use this method to set the current playlist. It needs to be called before
	// expanding so that the expanding code knows what to build on.
	static void setSharedPlaylist(Playlist playlist) {
		sSharedPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; otherwise it turns the stored enum name back
	 * into the enum with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
			SHARED_PREFS_FILENAME, MODE_PRIVATE
		);
		
		if(prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(
				prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())
			);
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A new loader is stored in the field each call so that a cancel or onDestroy can reach it.
	 * The age is measured from a time taken before the load. Example: with a limit of 86,400,000
	 * and a file written 2 hours ago, age = 7,200,000, so the file is FRESH and parsed. One
	 * written 30 hours ago (108,000,000) is STALE and returns null. A timestamp in the future
	 * gives a negative age and counts as STALE unless the limit is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		mPlaylistStore = new Playlist.PlaylistLoader();
		
		if(mPlaylistStore != null) {
			try {
				long now = System.currentTimeMillis();
				
				mPlaylistStore.load(this, filename);
				// If the loader was cancelled without failing, no status is set here; the caller's
				// cancel check reports it.
				if(! mPlaylistStore.isCancelled() && ! mPlaylistStore.hasFailed()) {
					long age = now - mPlaylistStore.timestamp;
					
					if(maxAgeMillisecs <= 0l ||
							(age >= 0l && age <= maxAgeMillisecs)) {
						playlist = mPlaylistStore.parse(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if(mPlaylistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * The new loader wraps the playlist and replaces the field, so a cancel can reach the write. A
	 * successful write returns early; every other path, including null input, an empty filename or
	 * an IOException, ends in ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null &&
				filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			mPlaylistStore = new Playlist.PlaylistLoader(playlist);
			if(mPlaylistStore == null) {
				return;
			}
			
			try {
				mPlaylistStore.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	// Notify anyone who cares that the playlist has been loaded.
	private void loaded(String filename, Playlist playlist) {
		if(playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Put the loaded playlist in the static variable
			sSharedPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(
				EXTRA_PLAYLIST_ID,
				playlist.id
			);
			
			mBroadcastManager.sendBroadcast(broadcast);
		}
	}
	
	/**
	 * The field and the preferences are updated together. The field feeds this service's
	 * broadcasts, and the preferences feed readStatus in other components.
	 */
	private void setStatus(PlaylistStatus status) {
		mStatus = status;
		writeStatus(PREF_STATUS, status);
	}
	
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
			SHARED_PREFS_FILENAME, MODE_PRIVATE
		);
		
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows is sent.
				editor.commit();
			}
		}
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra(EXTRA_FILENAME, filename);
		
		mBroadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * The status sent is the current mStatus, so callers set the status before calling. The
	 * filename and the ID are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra(EXTRA_STATUS, mStatus.name());
		
		if(filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		
		if(playlistId != null) {
			broadcast.putExtra(
				EXTRA_PLAYLIST_ID,
				playlistId
			);
		}
		
		mBroadcastManager.sendBroadcast(broadcast);
	}
}
