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
 * Audio376410_PlaylistManager manages:
 * * Loading, expanding and saving of Playlist objects
 * 
 * It raises broadcast events with which Activities and IntentServices can subscribe
 */
public class Audio376410_PlaylistManager extends IntentService{
	/**
	 * Written before each step and mirrored to SharedPreferences by setStatus, so other components
	 * can read progress after this instance is gone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL request in onStartCommand; never reset, so it holds for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static so the playlist outlives each IntentService instance; LOAD sets it, EXPAND reads and
     * replaces it, SAVE writes it out.
     */
    private static Playlist currentPlaylist;

	/**
	 * Action and broadcast names use this prefix, while the EXTRA_* names below use the package
	 * without the "Audio376410." part; receivers must use the same strings.
	 */
	private static final String PACKAGE_NAME = "com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376410" + '.';
	public static String getActionPrefix() {
		return PACKAGE_NAME + "PlaylistManager.";
	}
    private static final String ACTION_LOAD = PACKAGE_NAME + 
    		"PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_NAME + 
    		"PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_NAME + 
    		"PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_NAME + 
    		"PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.welbenex.suara.hantu.menyeramkan.terlengkap." + 
    		"PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.welbenex.suara.hantu.menyeramkan.terlengkap." + 
    		"PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.welbenex.suara.hantu.menyeramkan.terlengkap." + 
    		"PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welbenex.suara.hantu.menyeramkan.terlengkap." + 
    		"PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.welbenex.suara.hantu.menyeramkan.terlengkap." + 
    		"PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welbenex.suara.hantu.menyeramkan.terlengkap." + 
    		"PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.welbenex.suara.hantu.menyeramkan.terlengkap." + 
    		"PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.welbenex.suara.hantu.menyeramkan.terlengkap." + 
    		"PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.welbenex.suara.hantu.menyeramkan.terlengkap." + 
    		"PlaylistManager.extra.PLAYLIST_ID"; 

    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + 
    		"PlaylistManager.broadcast.PLAYLIST_LOADED"; 
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + 
    		"PlaylistManager.broadcast.PLAYLIST_EXPANDED"; 
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + 
    		"PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; 
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + 
    		"PlaylistManager.broadcast.PLAYLIST_SAVED"; 
    private static final String BROADCAST_ERROR = PACKAGE_NAME + 
    		"PlaylistManager.broadcast.ERROR"; 

    public Audio376410_PlaylistManager() {
        super("Audio376410_PlaylistManager");
    }
  
    /***  Static Helper Methods   **************************************************************/
     
    /**
     * Create an intent to load a Playlist
     * @param context
     * @param filename
     * @return  the Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio376410_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A zero max age turns off the staleness check in loadPlaylist; an intent without this
    	// extra gets the one-day default in onHandleIntent.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

    /**
     * Loads a saved PlaylistStatus from SharedPreferences
     * @param contextWrapper
     * @return
     */
    static PlaylistStatus loadSavedStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // The file name must match putStatus, or the static helpers read a different store than
        // the service writes.
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(
                        PACKAGE_NAME + "PlaylistManager", Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored name no longer matches a
        // PlaylistStatus constant.
        if (sharedPref != null && sharedPref.contains("STATUS"))
        	playlistStatus = PlaylistStatus.valueOf(
        			sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playlistStatus;
    }
    
    /**
     * Determines if a saved status indicates that a Playlist is currently being expanded
     * @param contextWrapper
     * @return  true if the saved status is PlaylistStatus.EXPANDING
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted value, so after the service dies mid-expansion this still reports
        // EXPANDING.
        return loadSavedStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Determines if a saved status indicates that a Playlist is currently being loaded
     * or expanded
     * @param contextWrapper
     * @return  true if the state is LOADING or EXPANDING
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadSavedStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Determines if a saved status indicates that a Playlist is currently being saved or expanded
     * @param contextWrapper
     * @return  true if the state is SAVING or EXPANDING
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadSavedStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /***  Instance Helper Methods   **************************************************************/
    
    /**
     * Saves a PlaylistStatus to SharedPreferences
     * @param key
     * @param status
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences(
                        PACKAGE_NAME + "PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor sharedEditor = sharedPref.edit();
            if (sharedEditor != null) {
            	sharedEditor.putString(key, status.name());
            	// commit writes synchronously, so a static helper called right after sees the new
            	// status.
            	sharedEditor.commit();
            }
        }
    	
    }
    
    /**
     * Sets and saves the PlaylistStatus
     * @param playlistStatus
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        putStatus("STATUS", status);
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
            
    /**
     * Loads a file and de-serialises it to a Playlist instance
     * @param filename
     * @param maxAgeMillisecs
     * @return  The Playlist loaded from file
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        //Create a PlaylistLoader
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                //Start timing
                long startLoad = System.currentTimeMillis();
                //Load the Playlist from the file
                loader.load(this, filename);
                //If loading was cancelled
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    //Return immediately
                    return null;
                } else {
                    //Check age of the Playlist
                    long age = startLoad - loader.timestamp;
                    //If maximum age was specified and the Playlist is too old
                    if (maxAgeMillisecs > 0L && (age < 0 || age > maxAgeMillisecs)) {
                        //Set stale status and return null to warn the caller
                        setStatus(PlaylistStatus.STALE);
                        // Returning null makes onHandleIntent broadcast PLAYLIST_NOT_LOADED with
                        // status STALE.
                        return null;
                    }
                    
                    //Create the Playlist from what was loaded from file
                    playlist = loader.parse(this);
                    //Save status
                	setStatus(PlaylistStatus.FRESH);
                	//Pass the loaded Playlist to the AudioService
                	AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
            	//Save status
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // A FileNotFoundException is caught first and gives NOT_FOUND; every other
                // IOException gives ERROR_LOADING.
                e.printStackTrace();
            	//Save status
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
  /***  Instance Lifecycle Methods   **************************************************************/

    @Override
    public void onCreate() {
        super.onCreate();
        //Create the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(
        		this);
    }

    @Override
    public void onDestroy() {
    	//If the PlaylistLoader has been instantiated and it's in the process of 
    	//loading or updating
        //Do not cancel it while saving
    	if (status != PlaylistStatus.SAVING &&
    			loader != null && (loader.isReading() || loader.isWriting()))
    		//Cancel it with CANCEL flag, because the IntentService is shutting down
    		loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
    	//If the PlaylistExpander has been instantiated and it's running
    	//or pending
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		//Cancel it
    		expander.cancel();
    	}
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent == null)
    		return;
        String action = intent.getAction();
        //If this is a request to load a Playlist file
        if (ACTION_LOAD.equals(action)) {
        	//Save status
        	setStatus(PlaylistStatus.LOADING);
            //Load parameters from Intent
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If the extra is missing, the age limit defaults to one day (86400000 ms).
            long maxAge = 
            		intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
    		//If a valid filename was passed
            if (filename != null && !"".equals(filename)) {
         		//Load Playlist from file
             	Playlist playlist = loadPlaylist(filename, maxAge);
         		//If the loading was not cancelled
         		if (!cancelled && (loader == null || !loader.isCancelled()) &&
            			(expander == null || !expander.isCancelled())) {
         			if (playlist != null) {
			         	//Create a broadcast Intent for BROADCAST_PLAYLIST_LOADED
        				if (playlist != null) {
			        	    Intent broadcastIntent = new Intent();
			        	    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			        	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        	    //Save the Playlist loaded
			                currentPlaylist = playlist;
			    			//Pass the filename and playlist id to the BroadcastReceiver
			        	    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			        	    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			        	    //Send broadcast
			        	    broadcastManager.sendBroadcast(broadcastIntent);
        				}
         			} else {
                    	//Create a broadcast Intent for BROADCAST_PLAYLIST_NOT_LOADED
        				Intent broadcastIntent = new Intent();
	        	        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	        	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        	        //Save the Playlist status
	                	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	        	        if (filename != null)
	        	        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        	        //Send broadcast
	        	        broadcastManager.sendBroadcast(broadcastIntent);
        			}
         		} else {
         			//Save status
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	//Broadcast BROADCAST_ERROR
            	    broadcastError(filename, null);
         		}
            } else {
            	//Save status
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	//Broadcast BROADCAST_ERROR
        	    broadcastError(filename, null);
         	}
         } else if (ACTION_EXPAND.equals(action)) {
	        //Save status
	        setStatus(PlaylistStatus.EXPANDING);
	        //Read the current Playlist once for the whole expansion
	        Playlist sourcePlaylist = currentPlaylist;
			//If the current Playlist instance is not null
			if (sourcePlaylist != null) {
				String loadedPlaylistId = sourcePlaylist.id;
		        //Load parameters from Intent
		        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        // A null filename passes this test, but savePlaylist then rejects it and
		        // broadcasts ERROR_SAVING.
		        final boolean saveToFile = !"".equals(filename) && 
		        		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				//Initialise local Playlist variable
				Playlist playlist = null;
				//If this task was cancelled
				if (cancelled) {
					//Save status
	                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	//Broadcast error
					broadcastError(null, loadedPlaylistId);
					return;
				} else if (sourcePlaylist != null) {
					//Get a reference to this Application's Resources
					Resources res = getResources();
					if (res != null) {
			        	//Instantiate a PlaylistExpander
			        	expander = new Playlist.PlaylistExpander(
			                					sourcePlaylist.id, sourcePlaylist.title);
			            if (expander != null) {
			            	//Resolve the resource IDs passed in Intent extras
		                    String files[] = res.getStringArray(filesResId);
		                    String titles[] = res.getStringArray(titlesResId);
		                    String descriptions[] = res.getStringArray(descriptionsResId);
		                    String trackTypes[] = res.getStringArray(trackTypesResId);
		                    //Update the new PlaylistExpander's file paths and command strings 
		                    //from the current Playlist instance
		                    expander.inputPath = sourcePlaylist.inputPath;
		                    expander.outputPath = sourcePlaylist.outputPath;
		                    expander.command = sourcePlaylist.command;
		                    expander.commandOptions = sourcePlaylist.commandOptions;
			            	//Expand and take the resulting Playlist
		                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
			        	}
					}
				}
				// Cancellation is checked before the result, so a cancelled expander is never
				// published even if it returned a playlist.
				if (expander != null && expander.isCancelled()) {
                    //Save status
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	//Broadcast error
					broadcastError(null, loadedPlaylistId);
				} else if (playlist != null) {
                    //Save status
                    setStatus(PlaylistStatus.EXPANDED);
                    //Notify the AudioService with the Playlist that was expanded
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    //Create and send a broadcast Intent for BROADCAST_PLAYLIST_EXPANDED
                	if (playlist != null) {
	        	        Intent broadcastIntent = new Intent();
	        	        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        	        //Save the expanded Playlist
	                	currentPlaylist = playlist;
		    			//Pass the new Playlist id to the receivers
		        	    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        	    //Send broadcast
		        	    broadcastManager.sendBroadcast(broadcastIntent);
                	}
	    			//Save the expanded Playlist to file
	    			if (saveToFile)
	    				savePlaylist(playlist, filename);
				} else {
                	//Save status
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	//Broadcast error
    				broadcastError(null, loadedPlaylistId);
				}
			} else {
               	//Save status
               	setStatus(PlaylistStatus.ERROR_EXPANDING);
               	//Broadcast error
				broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
	        //Save status
	        setStatus(PlaylistStatus.SAVING);
        	//Save the current Playlist
	    	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
         } else if (ACTION_CANCEL.equals(action)) {
        	//Do nothing
         }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		//If this is a request to cancel
		if (intent != null && 
				ACTION_CANCEL.equals(intent.getAction())) {
			// Set on the main thread before the queued CANCEL intent reaches onHandleIntent, so
			// the running task sees it at once.
			cancelled = true;
            //If the PlaylistLoader has been instantiated
            if (loader != null) {
    			//Cancel it
            	loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
            //If the PlaylistExpander has been instantiated
            if (expander != null) {
    				//Cancel it
                expander.cancel();
            }
            // Stops the service once the current intent finishes. Queued LOAD, EXPAND or SAVE
            // intents are then dropped as well.
            stopSelf();
		}
        // The CANCEL intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

  /***  Instance Other Methods   **************************************************************/

    /**
     * Saves a Playlist to a file
     * @param playlist
     * @param toFilename  with or without path
     */
    private void savePlaylist(Playlist playlist, String toFilename) {
        //If no playlist or filename was specified
        if (playlist == null ||
        		toFilename == null ||
        		"".equals(toFilename)) {
	        //Broadcast an error
        	setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(toFilename, null);
        } else {
	        //Save status
	        setStatus(PlaylistStatus.SAVING);
        	// Overwrites the field, so onDestroy and cancel then act on this saver rather than on
        	// an earlier loader.
        	loader = new Playlist.PlaylistLoader(playlist);
        	if (loader != null) {
        		try {
                    //Save the Playlist to the file
                	loader.write(this, toFilename);
                	// SAVING stays in place for the whole write, which keeps onDestroy from
                	// closing this loader.
                	setStatus(PlaylistStatus.SAVED);
                    //Create and send a broadcast Intent for BROADCAST_PLAYLIST_SAVED
                    broadcastSaved(toFilename);
	             } catch (IOException e) {
	            	 e.printStackTrace();
	     			//Broadcast an error
	     			setStatus(PlaylistStatus.ERROR_SAVING);
	     			broadcastError(toFilename, null);
	             }
        	}
	    }
    }
    
    /**
	 * Broadcast a BROADCAST_PLAYLIST_SAVED intent to subscribed BroadcastReceivers
	 * @param filename
	 */
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
	    intent.setAction(BROADCAST_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(Audio376410_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);    	
    }
    
    /**
	 * Broadcast an error notification to subscribed BroadcastReceivers
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
	    intent.setAction(BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Receivers learn what failed from the status name; the filename and ID extras are added
	    // only when not null.
	    intent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null)
	    	intent.putExtra(EXTRA_FILENAME, filename);
	    if (playlistId != null)
	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
}
