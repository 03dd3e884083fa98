/*
 * Shows a playlist of audio tracks with play, pause and seek controls, playing through a bound
 * AudioService and downloading through a bound AudioCacheService. The playlist is built from
 * resource arrays in onCreate or, when a track type is expandable, comes from
 * Audio376412_PlaylistManager, which is driven by LOAD, EXPAND and SAVE intents, hands playlists
 * over through its static current playlist and answers by local broadcast. onStart binds the
 * services and registers the receivers that onStop unbinds and unregisters. The playlist field is
 * the shared state: replaced on load or expansion, swapped for the service's copy when both match,
 * and pushed into the service before playback.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioService.PlayerState;
import com.welbenex.suara.hantu.menyeramkan.terlengkap.CacheItem.CacheState;
import com.welbenex.suara.hantu.menyeramkan.terlengkap.Playlist.RepeatMode;
import com.welbenex.suara.hantu.menyeramkan.terlengkap.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio376412 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {
	
    
	// State for one-time actions
	private static boolean firstRun = true;
	
	// Other member variables
	int appNameId = -1;
	/**
	 * Static, so one checker is shared by all instances of this activity; isParentReachable asks
	 * it about the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle. It is saved under "StatusText" and restored in onCreate,
	 * and updatePlayerUi and the player receiver compare it with the no_track string to decide
	 * whether the title should be replaced or cleared.
	 */
	private String statusText;
	/**
	 * Set from the binder's serviceRef when the player connection arrives and set back to null
	 * only in onDestroy; onStop unbinds without clearing it.
	 */
	private AudioService audioService;
	/**
	 * The three receivers follow one rule: non-null means registered with broadcastManager.
	 * onStart creates and registers each only when its field is null, and onStop unregisters it
	 * and nulls the field, so the same receiver is never registered twice.
	 */
	private AudioServiceReceiver audioReceiver;
	/**
	 * Holds the result of bindService and is set again when the connection arrives; onStop unbinds
	 * only when it is true, and a false result lets the next onStart try again.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * In-process broadcast manager, fetched first in onCreate because onStart and onStop register
	 * and unregister every receiver through it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Background reconciliation of cache states; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Root of the track-info dialog, inflated in onCreateDialog(2); onPrepareDialog fills its
	 * child views and onSaveInstanceState reads the scroll offset from it.
	 */
	View trackInfoView;
	/**
	 * Vertical scroll of the dialog's ScrollView: captured on save, restored after the description
	 * is filled in, and reset to 0 when fresh info arrives.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown in the track-info dialog: written by showTrackInfo, rendered by onPrepareDialog
	 * (a null or empty one hides its heading, divider and text), and carried across recreation in
	 * the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. Non-null while the progress dialog (id 3) works; saved as
	 * a Parcelable so a recreated activity starts the fetch again when that dialog is prepared.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running fetch (DownloadHelper, AssetTrackInfoTask or MetadataTask); cancelled when the
	 * progress dialog is cancelled or the activity is destroyed, and cleared by showTrackInfo.
	 */
	TrackInfoTask infoTask;
	/**
	 * Stream URI compared by isNewUri; saved and restored under the key "LastBad7Html". Volatile,
	 * so a write on one thread is seen by reads on other threads.
	 */
	volatile String lastFailedUri;
	/**
	 * True when at least one track type in the resource arrays is expandable. It selects the
	 * manager path (load, expand and save of "Audio376412_playlist.json") over building the
	 * playlist directly, and it is saved across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once the player is available; onCreate sets it false, and
	 * onServiceConnected and setupAdapter consume and clear it.
	 */
	private boolean playFirstTrack;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * The adapter is attached later by setupAdapter; until then getAdapter() returns null, which
	 * the redraw calls check for.
	 */
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action from the options menu, or null while the menu is not built or when the
	 * playlist is not expandable; the refresh animation works through its action view.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when startRefreshAnimation runs before refreshItem exists, so onCreateOptionsMenu starts
	 * the animation once the item is there; saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; set true only on the expandable-playlist
	 * paths.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog should be visible. The dialog's OK and cancel clear it, and
	 * a restored true value makes onCreate load the playlist with max age 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Playlist shown by the adapter. It is replaced by the manager's playlist on load or
	 * expansion, and by the service's own instance when both are the same playlist, so the list
	 * then reflects the service's current index and state.
	 */
	private Playlist playlist;
	private PendingCallback pendingCallback;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Sound action waiting for a permission (1 ringtone, 2 notification, 3 alarm) and the row it
	 * applies to; -1 in either means nothing is pending. Both are set together and cleared
	 * together once the action runs or is declined.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * Read from PodcastPreferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the visible toast
	 * instead of queueing another.
	 */
	private Toast toast = null;
	/**
	 * Active color for the controls and the inactive one for the mode indicators; both are
	 * overwritten by applyToolbarTheme, first from onCreate with the theme and later with the
	 * toolbar swatch.
	 */
	private int tintColor = 0xdfffffff;
	private int indicatorColor = 0xdfffffff;
	/**
	 * playerBound turns true once the connection arrives; bindPending is set before bindService so
	 * onStart does not bind again while the connection is still on its way. onStop unbinds when
	 * either is set and clears both.
	 */
	private boolean playerBound = false;
	private boolean bindPending = false;
	/**
	 * Switches for the context-menu sound and share actions; each is checked both when the menu is
	 * built and when an item is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Phase of the blinker: the next tick shows the time when true and hides it when false, then
	 * flips.
	 */
	private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so its posted runnables run there; the
     * track-info callbacks and dialog removals go through it.
     */
    private final Handler handler = new Handler();
	/**
	 * Display rotation seen in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Row to start playing once both the playlist and the player are ready, taken from the
	 * "AutoPlayTrack" extra; -1 means none. Cleared after the first attempt, whether or not
	 * anything played.
	 */
	private int autoPlayTrack = -1;
	
	// -------------------------------------------------------------------------------------------
	// Protected methods
	// -------------------------------------------------------------------------------------------
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
    /**
     * Get the class names of the parent activities.
     */
	@Override
	public String[] getParentClassNamesArray() {
		// The class names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    /**
     * Set the content view of the activity (layout).
     */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    /**
     * Return a constant for the type of activity used in analytics.
     */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

    /**
     * Return a descriptive title for the activity that can be shown to users.
     */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio376412_activity_title);
	}

    /**
     * Use a toolbar for this activity.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Could the parent for the activity be reached via an Intent? If so, we show an "up" button.
     */
	@Override
	protected boolean isParentReachable() {
		// The "material" key is passed unchanged to the shared checker.
		return parentResolver.isReachable(this, "material");
	}

    // --- Lifecycle methods ---

    /**
     * Android "onCreate" lifecycle method
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the toolbar title
		setToolbarTitle(R.string.Audio376412_activity_title);
		
		// Inflate the music controls
        ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
        // The control bar comes from a ViewStub; NO_ID as the inflated id leaves the inflated root
        // with the id given in the music_controls layout, and the stub is hidden if nothing came
        // back.
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(View.NO_ID);
            View inflated = musicStub.inflate();
            if (inflated == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

		// The buttons may already be cached; updatePlayButtons uses the same lazy lookup. Every
		// control registered here lands in onClick, which tells them apart by view id.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
        button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
        // recycler must exist in audio_main, as it is not null-checked. setHasFixedSize tells it
        // that adapter changes do not change its own size.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

		// Resolve the app name id once
		if (appNameId == -1) {
			// Resolved once; the share actions use it to name the app when there is no track text.
			appNameId = AppUtils.getAppNameId(this);
		}

		// Gather dialog status from the saved state first
		boolean recoveringTrackInfoState = false;
        // Restores dialog and menu state. recoveringTrackInfoState becomes true when the info
        // dialog was up or a fetch was in progress, and then the playlist load below gets max age
        // 0 instead of a day.
        if (savedInstanceState != null) {
			// Recover the info dialog state
			recoveringTrackInfoState = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = recoveringTrackInfoState;
			lastFailedUri = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress counts as recovering even when the dialog flag was false.
			if (trackInfoItem != null) {
				recoveringTrackInfoState = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Recover the status text
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Puts the old title back; setTrackTitle also writes it into statusText again.
				setTrackTitle(statusText);
			}

			// Recover the status of the refresh anim
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Same with the autoplay track index
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is missing.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstTrack = false;

		// Nothing is built while the manager is already loading or expanding; the playlist then
		// arrives through the running job's broadcast.
		if (!Audio376412_PlaylistManager.isLoadingOrExpanding(this)) {
			// Check if at least one track is of an expandable type
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio376412_track_types, R.array.Audio376412_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Reload a playlist older than one day unless a dialog is being restored
				startPlaylistLoad(!showingTrackInfo && !recoveringTrackInfoState ? 86400000L : 0L);
			} else {
				// Build the playlist from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// expandPlaylist gives its builder the same id string.
				expander.id = "Audio376412/playlist_6";
				expander = expander.fromResources(this, R.array.Audio376412_track_files, R.array.Audio376412_track_titles, R.array.Audio376412_track_descriptions, R.array.Audio376412_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleModeOrDefault();
				expander.repeatMode = getRepeatModeOrDefault();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				// On a fresh instance audioService is still null here, because binding starts in
				// onStart, so setupAdapter skips its auto-play step and onServiceConnected plays
				// autoPlayTrack instead.
				setupAdapter();
			}
		} else {
			// After recreation the saved expandable flag is kept; only a fresh start recomputes
			// it.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio376412_track_types, R.array.Audio376412_track_files);
			}

			// If we're in the process of expanding the playlist, set
			// the UI to reflect that
			if (Audio376412_PlaylistManager.isExpanding(this)) {
				// The options menu is not built yet, so this only sets progressWhenReady and the
				// animation starts in onCreateOptionsMenu.
				startRefreshAnimation();
			}
		}

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Start loading the ad
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, layout);

		// Remember the current rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyToolbarTheme take its colors from the toolbar theme until a swatch
		// arrives.
		applyToolbarTheme(-1);
	}

	/**
	 * Android "onPause" lifecycle state method. This state comes before onStop.
	 */
	@Override
	public void onPause() {
		// The scroll position is saved on every pause so restoreScrollPosition can return to it
		// after the playlist is rebuilt.
		super.onPause();

		// Save the list position
		saveScrollPosition();

		retainingInstance = false;
	}

	/**
	 * Android "onResume" lifecycle state method
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back from stopped, an expandable playlist follows the manager's recorded status:
		// EXPANDED starts a new expansion and SAVED reloads with the one-day age limit; other
		// statuses do nothing here.
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio376412_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Android "onStop" lifecycle state method.
	 */
	@Override
	public void onStop() {
		// Teardown runs in this order: the playlist is handed to the manager for saving (unless it
		// is already saving or expanding), then the sync task is cancelled, both services are
		// unbound and all receivers unregistered.
		super.onStop();

		// Save the playlist
		if (playlistExpandable && !Audio376412_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToDisk();
		}

		// Stop any caching sync operation
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind the player
		if (playerBound || bindPending) {
			// Unbinds even while a bind is still pending; both flags are cleared so the next
			// onStart binds again, while audioService keeps its value.
			unbindService(playerConnection);
			playerBound = false;
		    bindPending = false;
		}

		// Unbind the cache service
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Turn off audio receiver
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// Turn off ringtone receiver
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Turn off playlist receiver
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped so the next lookups find them again; stopping the animation
		// also clears progressWhenReady.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Android lifecycle "onDestroy" state method
	 */
	@Override
	public void onDestroy() {
		// Stop any track info task
		if (infoTask != null) {
			// An unfinished info fetch is cancelled and its item cleared before the superclass
			// teardown.
			infoTask.cancel(true);
			infoTask = null;
		}

		trackInfoItem = null;

		audioService = null;
		blinker.stop();

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Dialog ids: 2 is the track-info dialog and 3 the progress dialog shown while the info is
		// fetched; any other id goes to the superclass.
		switch(id) {
			case 2: // Track info
				// Kept in a field because onPrepareDialog and onSaveInstanceState look up child
				// views in it later.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) { 
							// Closing the dialog either way clears the flag, so a later state save
							// does not bring it back.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			case 3: // Fetching track info
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;

				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						// Only a running fetch is cancelled; the dialog is then removed, so the
						// next showDialog(3) creates it anew.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs on every showDialog, so dialog 2 is refilled from the trackInfo fields each time
		// and dialog 3 starts a new fetch each time.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A null or empty title shows the track_has_no_title string instead.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each optional section (artist, album, year, shoutcast, description) shows its
				// heading, divider and text together when its value is non-empty and hides all
				// three otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// Album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				// Year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				// Shoutcast
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				// Description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted because the ScrollView has not laid out the new
						// text yet, and scrolling now would be limited by the old content height.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == 3) {
			// Picks the fetcher by item kind: live streams are downloaded only when the URI is
			// new, asset files are opened from the app's assets, and everything else goes through
			// MetadataTask; the listener paths report through showTrackInfo.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream URI equal to lastFailedUri, or a null one, skips the download and
					// shows the dialog with empty info.
					if (isNewUri(item.uri)) {
						trackInfoItem = item;
						DownloadHelper task = new DownloadHelper(new TrackDownloadCallback(this, item));
						infoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackInfo.empty());
					return;
				}
				trackInfoItem = item;
				TrackInfoListener listener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(TrackInfo trackInfo) {
						showTrackInfo(item, trackInfo);
					}
				};
				if (item.isAsset()) {
					AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
					infoTask = task;
					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "sounds" with uri "owl.mp3" opens "sounds/owl.mp3"; a
						// null or empty folder opens "owl.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						// If the asset cannot be opened, the fetch state is cleared and the dialog
						// still appears, with empty info, on a later turn of the main thread.
						e.printStackTrace();
						infoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, TrackInfo.empty());
								}
							});
						}
						return;
					}
				}
				MetadataTask task = new MetadataTask(listener);
				infoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// With no item to fetch, the progress dialog is removed once this prepare call has
			// returned.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Android "onRetainNonConfigurationInstance" lifecycle method
	 * is being stopped in order to restart due to config change
	 */
	@SuppressWarnings("deprecation")
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a restart for a configuration change; onPause clears it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Android "onCreateOptionsMenu" lifecycle state method.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// The share action is forced onto the toolbar when showShareAction is set and removed
		// otherwise.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// Grabs the refresh item so a deferred animation can start now; when no refresh is needed
		// the item is removed and refreshItem cleared, so the animation methods leave the menu
		// alone.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The three-argument superclass overload finishes the menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Android "onPrepareOptionsMenu" lifecycle state method
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Get the shuffle submenu
		MenuItem shuffleMenuItem= menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubmenu != null) {
				// Check the shuffle mode submenu
				ShuffleMode shuffleMode = getShuffleModeOrDefault();
				// SEQUENTIAL checks the "off" item; any other shuffle mode checks "on".
				MenuItem modeSubmenuItem = shuffleSubmenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeSubmenuItem != null) {
					modeSubmenuItem.setChecked(true);
				}
			}
		}

		// Get the repeat submenu
		MenuItem repeatMenuItem= menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
			if (repeatSubmenu != null) {
				// Check the repeat mode submenu
				RepeatMode repeatMode = getRepeatModeOrDefault();
				// OFF and any mode not listed check the "off" item.
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem modeSubmenuItem = repeatSubmenu.findItem(id);
				if (modeSubmenuItem != null) {
					modeSubmenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code requestWriteSettings uses for the system write-settings screen.
		// The permission is checked again instead of relying on resultCode, and on success the
		// parked action moves on to the storage permission step.
		if (requestCode == 50) {
			// Did they allow it?
			if (canWriteSettings()) {
				// Complete the pending action
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					saveWithPermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
    }

	private String getTrackLabel(AudioItem item) {
		// Builds "title (artist, album, year)" from whichever parts are present, adds a shareable
		// URI after a space, and falls back to the bare URI when there is no title. Example: title
		// "Owl", artist "Band", year "2001", no album gives "Owl (Band, 2001)". The result is
		// wrapped in the listening_to string.
		String label = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				label = title;

				// Artist, album, year
				boolean haveArtist;
				boolean haveAlbum;
				boolean haveYear;

				String artist = item.artist;
				haveArtist = artist != null && artist.length() > 0;

				String albumTitle = item.album;
				haveAlbum = albumTitle != null && albumTitle.length() > 0;

				String year = item.year;
				haveYear = year != null && year.length() > 0;

				if (haveArtist || haveAlbum || haveYear) {
					label += " (";
					if (haveArtist) {
						label += artist;
						if (haveAlbum) {
							label += ", " + albumTitle;
						}
						if (haveYear) {
							label += ", " + year;
						}
					} else if (haveAlbum) {
						label += albumTitle;
						if (haveYear) {
							label += ", " + year;
						}
					} else if (haveYear) {
						label += year;
					}
					label += ")";
				}

				if (item.hasShareableUri()) {
					if (label.length() > 0) {
						label += " ";
					}
					label += item.uri;
				}
			} else {
				String filename = item.uri;
				if (filename != null && filename.length() > 0) {
					label = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, label);
	}

	private void saveWithPermission(int requestCode, int itemIndex) {
		// Save the operation we want to complete after permission
		pendingRequestCode = requestCode;
		// Parked first so the rationale dialog and onRequestPermissionsResult can finish the
		// action after the asynchronous grant.
		pendingItemIndex = itemIndex;

		// Storage permission is the second gate; the action code doubles as the permission request
		// code, so onRequestPermissionsResult maps 1, 2 and 3 back to ringtone, notification and
		// alarm.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; request the permission if they accept.
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio376412.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							default:
								// The negative button shares this listener, so any button other
								// than OK drops the parked action.
								pendingRequestCode = -1;
								pendingItemIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
			// Nothing more happens here; the answer arrives in onRequestPermissionsResult.
			return;
		}

		// Permission already granted, so just save
		switch (requestCode) {
			// Only codes 1 to 3 do anything; the parked values are cleared afterwards either way.
			case 1: // Ringtone
				setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2: // Notification
				setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3: // Alarm
				setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Runs the parked action for the granted sound type; a denial or an empty result does
		// nothing. The parked values are cleared for every request code, including ones passed to
		// the superclass.
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted ("Allow")
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted ("Allow")
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted ("Allow")
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

    // --- Input event handlers ---

    /**
     * Android "onBackPressed" state method to handle return to previous state
     */
	@Override
	public void onBackPressed() {
		// Pass "up the chain"
	    super.onBackPressed();
	}
	
    /**
     * Build the context menu for a list item.
     * @param contextMenu
     * @param position
     */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		// Each entry's group id is the action and its item id the row position, which
		// onContextItemSelected decodes. Track info is offered only for a real item, and the
		// ringtone entry only on devices with a phone radio.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled && hasPhoneService()) {
		        contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		    }

	        if (notificationEnabled) {
		        contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		    }

	        if (alarmEnabled) {
		        contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		    }
			
	        if (shareEnabled) {
		        contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
		    }
		}
	}

    /**
     * @param menuItem menu item
     * @return success state
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
	@Override 
	public boolean onContextItemSelected(MenuItem menuItem) { 
		// The item id carries the row; -1 goes straight to the superclass.
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		
    	// The sound actions first need WRITE_SETTINGS, asked through the system screen when
    	// missing, and then the storage permission through saveWithPermission.
    	switch (menuItem.getGroupId()) {
    		case 1: // Ringtone
    			if (ringtoneEnabled) {
	    			if (canWriteSettings()) {
	    				saveWithPermission(1/*ringtone*/, position);
	    			} else {
	    				requestWriteSettings(1/*ringtone*/, position);
	    			}
    			}
		        break;

	        case 2: // Notification sound
    			if (notificationEnabled) {
	    			if (canWriteSettings()) {
	    				saveWithPermission(2/*notification*/, position);
	    			} else {
	    				requestWriteSettings(2/*notification*/, position);
	    			}
    			}
		        break;

	        case 3: // Alarm
    			if (alarmEnabled) {
	    			if (canWriteSettings()) {
	    				saveWithPermission(3/*alarm*/, position);
	    			} else {
	    				requestWriteSettings(3/*alarm*/, position);
	    			}
    			}
		        break;

	        case 4: // Share
    			if (shareEnabled) {
		    		// Shares the row's label, falling back to the app name; the error toast says
		    		// whether the playlist or the item was missing.
		    		int errormessage = 0;
					Intent shareIntent = null;
					AudioItem item = null;
		    		if (playlist != null) {
		    			item = playlist.getItem(position);
		    			if (item != null) {
		    				// Identify the current song
		    				String text = getTrackLabel(item);
		    				if (text.length() == 0) {
								text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		    			} else {
		    				errormessage = R.string.error_could_not_get_selected_item;
		    			}
		    		} else {
		    			errormessage = R.string.error_no_playlist;
		    		}
		    		
		    		if (shareIntent != null) {
		    			startActivity(shareIntent);
		    		} else {
		        		Toast.makeText(this, errormessage, Toast.LENGTH_LONG).show();
		    		}
				}
		        break;

	        case 6: // Track info
	        	if (playlist != null) {
	    			AudioItem item = playlist.getItem(position);
	    			// Storing the item and showing dialog 3 starts the fetch in onPrepareDialog;
	    			// showTrackInfo later swaps it for dialog 2.
	    			if (item != null) {
	    				// Get the info
	    				trackInfoItem = item;

	    				// Start a dialog
	    				showDialog(3);
	    			}
	        	}
		        break;

	        case 11: // Download and play
	        	if (playlist != null) {
	    			AudioItem item = playlist.getItem(position);
	    			if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
	    				// Download then play: a play request is wrapped in a PendingIntent and
	    				// given to the download as its autoplay intent. A fresh request id from
	    				// IdGenerator keeps each PendingIntent distinct from earlier ones. The
	    				// play request also carries a PendingIntent that reloads
	    				// "Audio376412_playlist.json" through the manager.
	    				int requestId = IdGenerator.next();
	    				String title = item.title;
	    				Intent playIntent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.audio.action.PLAY", null, this, AudioService.class);
	    				playIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.TRACK_INDEX", position);
	    				playIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYER_TYPE", 0);
	    				if (playlist != null) {
	    					playIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYLIST_ID", playlist.id);
	    				}
	    				playIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio376412_PlaylistManager.getActionPrefix());
	    				if (title != null && !title.isEmpty()) {
	    					playIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.TITLE", title);
	    				}

	    				// Lets the player reload the playlist if needed
	    				Intent loadIntent = Audio376412_PlaylistManager.createLoadIntent(this, "Audio376412_playlist.json");
	    				playIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

	    				PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
	    				if (pendingIntent != null) {
	    					// With the cache service bound the download is queued directly;
	    					// otherwise the same request goes to AudioCacheService as a DOWNLOAD
	    					// intent with AUTOPLAY set.
	    					if (cacheService != null) {
	    						cacheService.queueDownload(item.uri, false, true, pendingIntent);
	    					} else {
				    			Intent downloadIntent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				    			downloadIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.FROM_URI", item.uri);
				    			downloadIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.AUTOPLAY", true);
				    			downloadIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.AUTOPLAY_INTENT", pendingIntent);
				    			startService(downloadIntent);
	    					}
	    					getEventName();
	    					getActivityTitleForAnalytics();
	    				} else {
	    					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	    				}
	    			}
	        	}
		        break;

	        case 12: // Cache download
	        	if (playlist != null) {
	    			AudioItem item = playlist.getItem(position);
	    			if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
	    				// Plain cache download: the same two routes, with AUTOPLAY false and no
	    				// play intent.
	    				if (cacheService != null) {
	    					cacheService.download(item.uri);
	    				} else {
			    			Intent downloadIntent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			    			downloadIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.FROM_URI", item.uri);
			    			downloadIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.AUTOPLAY", false);
			    			startService(downloadIntent);
	    				}
	    			}
	        	}
		        break;

	        case 13: // Stop download
	        	// Cancelling needs a bound cache service; without it nothing happens.
	        	if (playlist != null && cacheService != null) {
    				AudioItem item = playlist.getItem(position);
    				if (item != null) {
    					cacheService.cancelDownload(item.uri);
    				}
	        	}
		        break;

	        case 14: // Play track
	        case 15: // Toggle play/stop
			    // Both play and toggle go through playTrack.
			    playTrack(position);
			    getEventName();
			    getActivityTitleForAnalytics();
		        break;

			case 16: // Pause
				// Pause and stop act only when this row is the current track of the service's
				// playlist.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.currentIndex = 0;
		            audioService.setResumePlayback(false);
		            Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		            startService(audioIntent);
		        }
		        break;

			case 17: // Stop
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.currentIndex = 0;
		            audioService.setResumePlayback(false);
					Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			        startService(audioIntent);
			    }
		        break;

			case 18: // Jump to beginning of track
				if (audioService != null && playlist != null) {
					boolean needNotification = false;
					// The current track seeks to 0; any track has its saved cache progress reset
					// to 0 when the cache service is bound. The list redraws only if one of these
					// happened.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.currentIndex = 0;
			            audioService.setResumePlayback(false);
			            audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(position), 0);
						}
			            needNotification = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(position), 0);
			            needNotification = true;
					}
					if (needNotification) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19: // Cache delete
	        	if (playlist != null) {
	    			AudioItem item = playlist.getItem(position);
	    			if (item != null) {
						if (cacheService != null) {
							cacheService.deleteItem(item.uri);
						} else {
	    					// With no bound cache service the deletion goes to AudioCacheService
	    					// as a DELETE intent.
	    					Intent deleteIntent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	    					deleteIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.FROM_URI", item.uri);
	    					startService(deleteIntent);
						}
	    			}
	        	}
		        break;

	        default:
	    		return super.onContextItemSelected(menuItem);
	    }
		
		return true;
	}

    /**
     * Handle options menu item selections.
     * @param menuItem menu item
     * @return success state
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
	@Override 
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// The shuffle items apply the mode but leave handled false, so the superclass also sees
		// them; the repeat items count as handled only when a playlist exists.
		boolean handled = false;
        switch (menuItem.getItemId()) {
			case R.id.shuffle_mode_on:
				ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
	            break;

			case R.id.shuffle_mode_off:
				shuffleMode = ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
	            break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
                break;

            case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
                break;

            case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
                break;

            // The scroll is saved before expansion rebuilds the list.
            case R.id.refresh:
		        saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
                break;

            // Only shows the no_current_track toast.
            case R.id.goto_current_track:
            	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            	handled = true;
                break;

            case R.id.share:
				String text = "";
				// Text priority: the service's now-playing text when it is prepared (skipped if it
				// equals no_track) plus a shareable URI, then the playlist's current item label,
				// then the app name.
				if (audioService != null && audioService.isPrepared()) {
					// Provide the title of the song
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackTitle);
					}
					
					// Add the track location if it can be shared
					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.hasShareableUri()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += item.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Get the song title from the playlist
					AudioItem item = playlist.getCurrentItem();
					text = getTrackLabel(item);
				}
				
				// If we don't have an item to use, just share the app
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
				}
					
				// Send it
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
        		handled = true;
                break;

            case R.id.stop:
				// Stop is sent only when a service is known, but the item counts as handled either
				// way.
				if (audioService != null) {
					Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
        		handled = true;
                break;
        }
        
        // Pass on non-handled ones
        if (!handled) {
        	handled = super.onOptionsItemSelected(menuItem);
        }
        
        return handled;
	}

    /**
     * Android "onSaveInstanceState" lifecycle state method for preserving state.
     * @param savedInstanceState state information
     */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Call the super method first
		super.onSaveInstanceState(savedInstanceState);

        // Is the track info item present
        if (trackInfoItem != null) {
        	// These keys mirror the ones onCreate reads; changing one side without the other loses
        	// that value on recreation.
        	savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        
    	savedInstanceState.putString("LastBad7Html", lastFailedUri);
    	
    	// Is the dialog showing
       	savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
       	if (showingTrackInfo) {
       		if (trackInfoView != null) {
       	    	View sv = trackInfoView.findViewById(R.id.scrollview);
       	    	if (sv != null) {
       	    		// The scroll is read from the live dialog at save time; when the dialog is not
       	    		// showing the key is left out and onCreate reads 0.
       	    		trackInfoScrollY = sv.getScrollY();
       	        	savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
       	    	}
       		}
       	}
       	
       	// Save info if we have it
       	savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
       	savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
       	savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
       	savedInstanceState.putString("TrackInfoYear", trackInfoYear);
       	savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
       	savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
       	
    	savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    	savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    	savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	
    	// Status text
    	savedInstanceState.putString("StatusText", statusText);
	}
	
    /**
     * Android "onStart" lifecycle state method
     */
    @Override
    public void onStart() {
       	super.onStart();
       	
       	// Load the player preference
	   	playerType = PodcastPreferences.getPlayerType(this);
		
		// Make sure the player is up and running.
		if (!playerBound && !bindPending) {
	       	// START with BIND_AUTO_CREATE creates the service if needed; bindPending blocks a
	       	// second bind until the connection arrives or onStop unbinds.
	       	bindPending = true;
		    Intent audioIntent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.audio.action.START", null, this, AudioService.class);
		    audioIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYER_TYPE", 0);
	        bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind the cache service
		if (!cacheBound) {
			// A failed bind leaves cacheBound false so the next onStart retries.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Monitor broadcast notifications from the player
		if (audioReceiver == null) {
			// Player broadcasts: state, now-playing text, position, track change and errors.
			IntentFilter filter = new IntentFilter("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.STATE_CHANGED");
	        filter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.POSITION_CHANGED");
	        filter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.TRACK_CHANGED");
	        filter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioReceiver = new AudioServiceReceiver();
	        if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
	        }
		}

		// Ringtone setter listener
		if (ringtoneReceiver == null) {
	        // Results from SetRingtoneService.
	        IntentFilter filter = new IntentFilter("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
	        }
		}

		// Playlist handler
		if (playlistReceiver == null) {
			// Playlist manager results: loaded, not loaded, saved, expanded and error.
			IntentFilter filter = new IntentFilter("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376412.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376412.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376412.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376412.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
	        }
		}
		
		// Set the player UI based on the playback state
		updatePlayerUi();
    }


    // -------------------------------------------------------------------------------------------
	// Public methods
	// -------------------------------------------------------------------------------------------
    
    /**
     * Handles clicks on the player controls
     * @param view the clicked view
     */
    @Override
    public void onClick(View view) {
		if (view == null) {
			return;
		}
		
		int clickId = view.getId();
		// Play hands our playlist to the service and plays the playlist's current index, or 0
		// without a playlist.
		if (clickId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.currentIndex = 0;
				Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				audioIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				audioIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYER_TYPE", 0 /*unused*/);
				startService(audioIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (clickId == R.id.pause) {
			if (audioService != null) {
	            Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(audioIntent);
			}
		} else if (clickId == R.id.stop) {
			if (audioService != null) {
				Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(audioIntent);
			}
		} else if (clickId == R.id.prev) {
			// When the service is on our playlist, prev and next are sent to it; otherwise only
			// our playlist's cursor moves and the list redraws, without starting playback.
			if (isCurrentPlaying()) {
	            startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (clickId == R.id.next) {
			if (isCurrentPlaying()) {
	            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (clickId == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
			ShuffleMode shuffleMode = getShuffleModeOrDefault();
			if (shuffleMode == ShuffleMode.SEQUENTIAL) {
				// Enable random mode
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				// Turn off random mode
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (clickId == R.id.indicator_repeat) {
			// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
			// each.
			RepeatMode repeatMode = getRepeatModeOrDefault();
			switch (repeatMode) {
				case OFF:
					// Turn on single-song repeat mode
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					// Turn on repeat mode
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					// Turn off repeat mode
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
    }
    
    /**
     * Play the clicked list item.
     */
    @Override
    public final void onItemClick(int position) {
    	// Negative positions are ignored.
    	if (position < 0) {
    		return;
    	}

    	playTrack(position);
    	getEventName();
    	getActivityTitleForAnalytics();
    }

	// -------------------------------------------------------------------------------------------
	// Private methods
	// -------------------------------------------------------------------------------------------
	
	private ServiceConnection playerConnection = new ServiceConnection() {
		// The service instance comes from the ServiceBinder's serviceRef; the checks below allow
		// for it being null.
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			playerBound = true;

			// If the UI is visible, update it now
			updatePlayerUi();
			
           	// At connection the service may already be paused on our playlist, and the receiver
           	// only reacts to later state changes, so the blink starts here.
           	if (audioService != null && isCurrentPlaying() && audioService.getPlaybackState() == PlayerState.Paused) {
				// Blink the player time if the player is paused
				if (blinker != null) {
					blinker.start();
				}
           	}

			// Set the playlist
			if (playlist != null && audioService != null) {
				// Playlist handover: a missing or empty service playlist gets ours; a matching one
				// replaces ours so the list shows the service's position and state; an unrelated
				// one is left alone.
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					// Set the service to use our playlist.
					audioService.setPlaylist(playlist);
			        audioService.currentIndex = 0;
					audioService.setResumePlayback(false);
				} else {
					// Defer to the service playlist if it matches ours
					if (playlist.isSamePlaylist(audioPlaylist)) {
						playlist = audioPlaylist;

						audioService.currentIndex = 0;
						audioService.setResumePlayback(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}
				
				// setupAdapter skips auto-play while the service is missing, so it runs here;
				// autoPlayTrack wins over playFirstTrack and both are cleared.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstTrack = false;
				} else if (playFirstTrack) {
					playTrack(0);
					playFirstTrack = false;
				}
			}
			
			// Update the shuffle and repeat indicators
			updateShuffleIcon(getShuffleModeOrDefault());
			updateRepeatIcon(getRepeatModeOrDefault());
		}

		// Only the flag is cleared; audioService keeps pointing at the old instance.
		public void onServiceDisconnected(ComponentName className) {
			playerBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Selects "audio_cache.dat", then passes "Audio376412_cache.dat" to mergeAndDelete, in
			// that order.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			
			// Set the cache files
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio376412_cache.dat");
		}

		// pendingCallback is dropped along with the connection.
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			
			// Release any references to the service
			pendingCallback = null;
		}
	};

	/**
	 * Runs off the main thread to bring each playlist item's cache entry in line with the files,
	 * connectivity and the player. activity must be set before execute, since doInBackground reads
	 * it without a check. Returns a Boolean that tells onPostExecute whether to redraw.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
		Audio376412 activity;
		
		@Override
		protected final Object doInBackground(Object... params) {
			// Bring the cache states in line with the files and the player
			Playlist currentPlaylist = activity.playlist;
			// Stays false when nothing changed, so the redraw is skipped.
			boolean updated = false;
			
			if (currentPlaylist != null && activity.cacheService != null) {
				// Connectivity is read once for the whole pass.
				boolean connected = ConnectionState.isConnected();
				boolean wifi = ConnectionState.isOnWifi();

				if (activity.audioService != null) {
					// When the service is on another playlist, items are compared with
					// AudioItem.empty() instead of its current item.
					boolean same = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingItem = same ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					// The loop stops early once the task is cancelled, as onStop does.
					for (int playlistIndex = 0; playlistIndex < size && !isCancelled(); playlistIndex++) {
						AudioItem item = activity.playlist.getItem(playlistIndex);
						if (item != null) {
							String trackUri = item.uri;
							boolean currentItem = item.isSameTrack(playingItem);
							
							if (activity.cacheService.containsItem(trackUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(trackUri);
								// Availability rules: an available entry whose file is gone, or
								// any available entry while offline, becomes unavailable; a
								// DOWNLOADED but unavailable entry becomes available again when
								// online with its file present, and otherwise drops to NONE.
								if (cacheItem.available) {
									// Mark unavailable if the file can't be used
									if (!(connected && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.cacheService.setItemAvailable(trackUri, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									if (connected && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setItemAvailable(trackUri, true);
									} else {
										activity.cacheService.setItemStatus(trackUri, CacheState.NONE);
									}
									updated = true;
								}
						        
						        // Start queued downloads on WiFi; reset tracks that are no longer playing
						        CacheState cacheState = cacheItem.state;
						        // On Wi-Fi, QUEUED entries start downloading if the item is
						        // downloadable and not a live stream; entries still PLAYING or
						        // STREAMING that are not the service's current track become
						        // STOPPED.
						        if (wifi && cacheState == CacheState.QUEUED) {
					    			if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
					    			}
						        } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!same || !currentItem)) {
									activity.cacheService.setItemStatus(trackUri, CacheState.STOPPED);
									updated = true;
						        }
							}

							// Set the state of the track being played
							if (same && currentItem) {
								// The current track's entry mirrors the player: STREAMING or
								// PLAYING while playing, PAUSED while paused; other player states
								// leave it alone.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(trackUri, CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(trackUri, CacheState.PLAYING);
									}
									updated = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(trackUri, CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// No player, so only check the cached files
					int size = activity.playlist.size();
					// Without a player only the availability rules run; items left unchanged take
					// the continue paths, so updated is not touched for them.
					for (int playlistIndex = 0; playlistIndex < size && !isCancelled(); playlistIndex++) {
						AudioItem item = activity.playlist.getItem(playlistIndex);
						if (item != null) {
							String trackUri = item.uri;
							if (activity.cacheService.containsItem(trackUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(trackUri);
								if (cacheItem.available) {
									if (connected && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemAvailable(trackUri, false);
								} else {
									if (cacheItem.state != CacheState.DOWNLOADED) {
										continue;
									}
									if (connected && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setItemAvailable(trackUri, true);
									} else {
										activity.cacheService.setItemStatus(trackUri, CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			}
			
			return updated;
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object obj) {
			// A cancelled task never redraws.
			Boolean boolObj = (Boolean)obj;
			if (!isCancelled() && boolObj && activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	// Blinks the current time while paused
	private Blinker blinker = new Blinker(new Runnable() {
		// Toggles the time view on each tick; blinkOn starts false, so the first tick hides it.
		// With no time view nothing toggles.
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	
	/**
	 * SHUFFLE only retints the current drawable with the active color; SEQUENTIAL and any other
	 * mode reset the drawable and use the inactive color.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		// Set the indicator icon depending on the mode
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Applies the mode to our playlist and to the service's, refreshes the icon, saves it under
	 * "PLAYLIST_MODE" and toasts. Turning shuffle on reshuffles our playlist, and the service copy
	 * only when we have none or its order differs from ours.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String statusMessage) {
		// Set the playlist
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Update the playlist used by the service
		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE
					&& (playlist == null || !audioPlaylist.hasSameOrder(playlist))) {
				audioPlaylist.shuffle();
			}
		}
		
		// Update the icon
		updateShuffleIcon(shuffleMode);
		
		// Save the preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		// Show the status message
		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}
	
	private void updateRepeatIcon(RepeatMode repeatMode) {
		// Set the indicator icon depending on the mode
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			// ONE_TRACK and ALL_TRACKS get their icons in the active color; OFF and any other mode
			// get the plain repeat icon in the inactive color.
			switch (repeatMode) {
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Same steps as setShuffleMode for repeat: the service first, then our playlist, the icon, the
	 * "REPEAT_MODE" preference and an optional toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String statusMessage) {
		// Set the service, if present
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		// Set the playlist
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		// Update the icon
		updateRepeatIcon(repeatMode);
		
		// Save the preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		// Show the status message
		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by its which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	private void updatePlayButtons(boolean playing) {
		// Pause shows only while playing our playlist; otherwise play shows.
		boolean playingOurPlaylist = playing && isCurrentPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingOurPlaylist) {
			    playButton.setVisibility(View.GONE);
			} else {
			    playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
		    if (playingOurPlaylist) {
			    pauseButton.setVisibility(View.VISIBLE);
			} else {
			    pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False without a bound cache service or with a null or empty name; otherwise checks the file
	 * at the service's path.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}
		
	/**
	 * A stream URI counts as new only when it is non-null and differs from lastFailedUri. Otherwise
	 * the info is shown empty without a fetch.
	 */
	private boolean isNewUri(String uri) {
    	return uri != null && !uri.equals(lastFailedUri);
	}
	
	/**
	 * Parks the action, explains, and sends the user to the system write-settings screen for this
	 * package; the answer returns through onActivityResult with code 50. Any other button or a
	 * cancel drops the parked action.
	 */
	private void requestWriteSettings(int requestCode, int itemIndex) {
		// Save the operation we want to complete after permission
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		// We'll show a dialog and activity result
    	showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			switch (which) {
    				case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.welbenex.suara.hantu.menyeramkan.terlengkap"));
						startActivityForResult(intent, 50/*requestCode*/);
    					break;

    				default:
    					pendingRequestCode = -1;
    					pendingItemIndex = -1;
    					break;
    			}
    		}
    	}, new DialogInterface.OnCancelListener() {
    		public void onCancel(DialogInterface dialog) {
    			pendingRequestCode = -1;
    			pendingItemIndex = -1;
    		}
    	});
	}

	/**
	 * Hands a newly loaded or expanded playlist to the service while keeping it on the track it is
	 * playing. If the service playlist does not match the current playlist field and is not the
	 * same playlist as the new one, nothing changes.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist musicPlaylist = audioService.getPlaylist();
			if (musicPlaylist != null) {
				Playlist.validate();
				if (!musicPlaylist.matches(playlist)) {
					if (!musicPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Restore the playing position on the new playlist
					int repairedIndex = musicPlaylist.getCurrentIndex();
					if (repairedIndex == -1 || !AudioItem.isSameTrack(musicPlaylist.getItem(repairedIndex), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							repairedIndex = newPlaylist.indexOf(playingItem);
							if (repairedIndex == -1) {
								// Try the URI
								repairedIndex = newPlaylist.indexOfUri(playingItem.uri);
							}
						} else {
							repairedIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(repairedIndex)) {
						newPlaylist.setCurrentIndex(repairedIndex);
					}
				}
				// The new playlist takes over the player's state whether or not the index was
				// repaired.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Apply the playlist
			audioService.setPlaylist(newPlaylist);
			// Also reached when the service had no playlist at all.
			audioService.currentIndex = 0;
		}
	}
	
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// Created lazily with empty text, then its text is replaced on each call.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
		        toast.show();
			}
		}
	}
	
    /**
     * Apply the toolbar swatch colors to the music controls
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int swatchFlags) {
        // -1 means no swatch color; otherwise it becomes the control bar background. swatchFlags
        // goes on to applyToolbarTheme, which uses any value other than -1 as the tint color.
        if (backgroundColor != -1) {
        	toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
            	layout.setBackgroundColor(toolbarColor);
            }
        }

    	applyToolbarTheme(swatchFlags);
    }
	
    private void applyToolbarTheme(int swatchFlags) {
		// With -1 the active color comes from the toolbar theme, and tintColor keeps its old value
		// when no theme is set. indicatorColor starts equal to the tint and becomes the theme's
		// inactive variant when a toolbar theme exists.
		if (swatchFlags == -1) {
			// Get from the current theme
			int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				Context themed = ThemeUtils.createThemedContext(this, toolbarThemeId);
				tintColor = ThemeUtils.getActiveColor(themed);
			}
		} else {
			tintColor = swatchFlags;
		}
		indicatorColor = tintColor;

		// Set the indicator color
		int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarThemeId), tintColor);
		}
		
		// Play, pause, prev, next, the title and both times use the tint; the shuffle and repeat
		// indicators use the indicator color until their update methods color them by mode.
		ImageView image = (ImageView)findViewById(R.id.play);
		if (image != null) {
    		image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		image = (ImageView)findViewById(R.id.pause);
		if (image != null) {
    		image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
    		textView.setTextColor(tintColor);
		}
		
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
    		textView.setTextColor(tintColor);
		}
		
		image = (ImageView)findViewById(R.id.prev);
		if (image != null) {
    		image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		image = (ImageView)findViewById(R.id.next);
		if (image != null) {
    		image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		image = (ImageView)findViewById(R.id.indicator_shuffle);
		if (image != null) {
    		image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		
		image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null) {
    		image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
    		textView.setTextColor(tintColor);
		}
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid row, not a live stream,
     * and a phone radio for ringtones; each failure shows its own toast. On success
     * SetRingtoneService gets the item, the playlist folder and the sound type.
     */
    private void setAsSound(int itemIndex, int type) {
        // Set the device sound to the audio file
    	if (isStorageMounted()) {
	    	AudioItem item = null;
	    	if (playlist != null) {
	        	if (playlist.isValidIndex(itemIndex)) {
	        		item = playlist.getItem(itemIndex);
	        	}
	        	if (item != null) {
	        		if (item.type.isLiveStream()) {
	        			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	        			return;
	        		}
	        		// A ringtone is refused on devices that report no phone radio.
	        		if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
	            		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	            		return;
	        		}
					Intent audioIntent = new Intent(this, SetRingtoneService.class);
					audioIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.AUDIO_ITEM", item);
					audioIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					audioIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.RINGTONE_TYPE", type);
					startService(audioIntent);
	        	} else {
	        		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        	}
	    	} else {
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
    	} else {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    	}
    }
	
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	/**
	 * Start playing the requested track and update the Ui
	 * @param index The index of the track to play
	 */
	private void playTrack(int index) {
    	// Update the playlist
		if (playlist != null) {
			// The playlist index moves even when nothing can be played.
			playlist.setCurrentIndex(index);
		}
		
    	// Initiate the play operation
		PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		// The item comes from the adapter, so without an adapter or a known service nothing plays.
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
	        audioService.currentIndex = 0;
	        audioService.setResumePlayback(false);
		    Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			audioIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.TRACK_INDEX", index);
			startService(audioIntent);
		    
			// Cause the UI to bind
			titleView = null;
			// Dropping titleView makes the next title update look the view up again. If the player
			// is not bound, the same play intent is reused to bind and onServiceConnected updates
			// the UI; otherwise the UI is refreshed now.
			if (!playerBound) {
		       	bindPending = true;
		        bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	/**
	 * Only the three RingtoneManager types are valid; any other throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
	}
	
	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Stores the text in statusText even when the view is missing, so it reaches the next state
	 * save.
	 */
	private void setTrackTitle(String title) {
		// Save the title so it can be restored
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	
	/**
	 * The manager's current playlist is set to one built from an expander with only id, modes and
	 * owner set; the EXPAND intent then names the resource arrays and asks for the result to be
	 * saved to "Audio376412_playlist.json". The animation runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		// Start or restart the playlist expansion service
	    Intent loadIntent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376412.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio376412_PlaylistManager.class);
	    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	    expander.id = "Audio376412/playlist_6";
	    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
	    expander.shuffleMode = getShuffleModeOrDefault();
    	expander.repeatMode = getRepeatModeOrDefault();
    	expander.ownerClassName = getClass().getName();
    	Audio376412_PlaylistManager.setCurrentPlaylist(expander.build());
	    loadIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio376412_track_files);
	    loadIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio376412_track_titles);
	    loadIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio376412_track_descriptions);
		loadIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio376412_track_types);
	    loadIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME", "Audio376412_playlist.json");
	    loadIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(loadIntent);

		// Immediately show that we're updating the playlist
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
	 * scroll.
	 */
	private void setupAdapter() {
		// Create the adapter or update the contents
		if (recycler == null) {
			return;
		}

		if (recycler.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio376412);
			recycler.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the scroll position for the list
		restoreScrollPosition();

		// Start playing the requested track if the player is idle
		if (playlist != null && audioService != null) {
			// Auto-play only when the service is stopped, or paused on a different playlist, so a
			// track already playing or paused on ours is not restarted. autoPlayTrack is consumed
			// even if nothing plays, and playFirstTrack is cleared whenever the service is known.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (playFirstTrack) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			playFirstTrack = false;
		}
	}

	/**
	 * Named preferences for the shuffle and repeat modes; the scroll position uses getPreferences
	 * instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioActivity", Context.MODE_PRIVATE);
	}

	private ShuffleMode getShuffleModeOrDefault() {
    	ShuffleMode shuffleMode = readShufflePref();
    	// readShufflePref supplies SEQUENTIAL when nothing is stored, so the playlist and service
    	// fallbacks apply only when no preferences object comes back; repeat works the same with
    	// OFF.
    	if (shuffleMode == null) {
    		// Use the playlist or the service setting
    		if (playlist != null) {
    			shuffleMode = playlist.shuffleMode;
    		} else if (audioService != null) {
        		shuffleMode = audioService.getShuffleMode();
    		} else {
    			shuffleMode = ShuffleMode.SEQUENTIAL;
    		}
    	}
    	return shuffleMode;
	}
	
	private RepeatMode getRepeatModeOrDefault() {
    	RepeatMode repeatMode = readRepeatPref();
    	if (repeatMode == null) {
    		// Use the playlist or the service setting
    		if (playlist != null) {
    			repeatMode = playlist.repeatMode;
    		} else if (audioService != null) {
        		repeatMode = audioService.getRepeatMode();
    		} else {
    			repeatMode = RepeatMode.OFF;
    		}
    	}
    	return repeatMode;
	}
	
	private RepeatMode readRepeatPref() {
		SharedPreferences prefs = getPrefs();
		// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
		return prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
	}
	
	private ShuffleMode readShufflePref() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Row 0 when nothing was saved.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveScrollPosition() {
		// Save the current scroll position
		if (layoutManager != null) {
			// First fully visible row; NO_POSITION, as when no row is fully visible, saves 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				// Nothing is visible, save position 0
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// Save the list position
					editor.putInt("listIndex", position);

					// Save the player state and current track
					if (playlist != null) {
						// The playlist's playback state and current index are stored too, under
						// "playerState" and "currentTrack".
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The manager is asked to load "Audio376412_playlist.json" with the given maximum age in
	 * milliseconds.
	 */
	private void startPlaylistLoad(long maxAgeMillisecs) {
		Intent loadIntent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376412.PlaylistManager.action.LOAD", null, this, Audio376412_PlaylistManager.class);
		loadIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME", "Audio376412_playlist.json");
		loadIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadIntent);
	}
	
	/**
	 * Called from the fetch callbacks; it clears the fetch fields at once and posts the dialog
	 * switch (remove dialog 3, fill the fields, show dialog 2) to the handler.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcast;
					// Identity check: the shared empty TrackInfo means no metadata. Example: item
					// "Night Radio" with song "Wind" gives "Night Radio", two line separators,
					// then "Wind"; with an empty song title only the item title is used.
					if (trackInfo != null && trackInfo != TrackInfo.empty()) {
					    String lineEnd = System.getProperty("line.separator");
						trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? (item.title + lineEnd + lineEnd + trackInfo.getSongTitle()) : (item.title);
						// Shoutcast block, one line each: online or offline status, current and
						// unique listeners, peak, max and bitrate.
						shoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnd
								+ getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineEnd 
								+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineEnd
								+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineEnd
								+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are emptied, so those sections stay hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUri(item.uri);
				}
			});
		}
	}

	// Hooks for the track-info helpers, in the order showTrackInfo clears its state
	void clearTrackInfoTask() {
		infoTask = null;
	}

	void clearTrackInfoItem() {
		trackInfoItem = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	private void savePlaylistToDisk() {
		// Save the playlist to disk
		Intent saveIntent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376412.PlaylistManager.action.SAVE", null, this, Audio376412_PlaylistManager.class);
		saveIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME", "Audio376412_playlist.json");
		// The manager reads the playlist from its static slot, so it is set before the SAVE intent
		// is sent.
		Audio376412_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	private static boolean isStorageMounted() {
    	String state = Environment.getExternalStorageState();
    	return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	/**
	 * True when the service's playlist is ours, whether or not anything is playing.
	 */
	private boolean isCurrentPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android M there is no runtime check, so writing settings counts as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}
	
	private boolean hasPhoneService() {
    	TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	// A missing telephony service counts as having a phone; only PHONE_TYPE_NONE means none.
    	return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Applies playlist manager results to the field, the service and the UI.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376412.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Is the service using our playlist
				boolean isCurrentPlaylist = true;
				// Computed before the field is replaced: true when the service has no playlist or
				// the same one as ours, false without a service.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					isCurrentPlaylist = false;
				}

				// Keep the current modes
		        RepeatMode repeatMode = getRepeatModeOrDefault();
		        ShuffleMode shuffleMode = getShuffleModeOrDefault();

				// The loaded playlist is taken from the manager's static slot and keeps the modes
				// in effect, then goes through syncServicePlaylist, the adapter and the icons
				// before being saved back.
				Playlist newPlaylist = Audio376412_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					
					setupAdapter();
					updateShuffleIcon(getShuffleModeOrDefault());
					updateRepeatIcon(getRepeatModeOrDefault());

					// Rewrite the loaded playlist
					savePlaylistToDisk();

					// A service that was on our playlist gets the new instance.
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
				        audioService.currentIndex = 0;
					}

					// Refresh the UI
			        updatePlayerUi();
			        
					if (audioService != null && isCurrentPlaying() && audioService.getPlaybackState() == PlayerState.Paused) {
						// Blink the player time if the player is paused
						if (blinker != null) {
							blinker.start();
						}
		           	}
				}
			} else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist instead
				expandPlaylist();
			} else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376412.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Is the service using our playlist
				boolean isCurrentPlaylist = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					isCurrentPlaylist = false;
				}

				// Keep the current modes
		        RepeatMode repeatMode = getRepeatModeOrDefault();
		        ShuffleMode shuffleMode = getShuffleModeOrDefault();

		        // Replace any old playlist
				Playlist newPlaylist = Audio376412_PlaylistManager.getCurrentPlaylist();
				// Expansion follows the load steps without saving again, and ends the refresh
				// animation even when no playlist came back.
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					
					setupAdapter();
					updateShuffleIcon(getShuffleModeOrDefault());
					updateRepeatIcon(getRepeatModeOrDefault());

					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
				        audioService.currentIndex = 0;
					}
				}
				
				stopRefreshAnimation();
			} else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376412.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376412.PlaylistManager.broadcast.ERROR".equals(action)) {
				// STATUS names a PlaylistStatus; only ERROR_EXPANDING stops the animation, and
				// valueOf throws on an unknown name.
				String status = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	private void startRefreshAnimation() {
		// If the refresh action exists, animate it now; otherwise
		// remember to do it when it's ready.
		boolean deferAnim = true;
		// Expanding the action view shows the progress; without the item the request is parked in
		// progressWhenReady.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			deferAnim = false;
		}
		progressWhenReady = deferAnim;
	}
	
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	private void updatePlayerUi() {
		// seekBar is looked up fresh each time because onStop drops it. When the service is on our
		// playlist the bar, times and title follow the player and a one-second update loop starts
		// while playing; otherwise everything resets to "0:00" and no_track.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaying()) {
				// Enable everything
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					
					// Reset the title as needed
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						// The title is taken from the player only when nothing useful is shown
						// yet.
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					// Set the UI for the current player position
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					// Initialize the total time
					int max = audioService.getDuration();
					// A duration of -1 shows "0:00".
					setTotalTime(max != -1 ? TimeFormatter.format(max) : "0:00");

					// Start the progress updates if playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
						// Only user drags seek, and only while the service is on our playlist;
						// setProgress calls from code pass fromTouch false and are ignored.
						if (fromTouch && audioService != null) {
							if (isCurrentPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// Show the pause button if the player is playing
				boolean playing = audioService.isPlaying();
				updatePlayButtons(playing);
			} else {
				// Not playing our playlist, so reset the controls
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				// Refresh the list
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void stopBlinking() {
		// Stop blinking and show the player time
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Refreshes the position once a second while the player is playing and stops rescheduling once
	 * it is not; returns at once without a service or seek bar.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (audioService == null || seekBar == null) {
				return;
			}
			
			// Set the UI for the current player position
			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}
			
			// Arrange for the next update if the player is playing
			boolean playing = audioService.isPlaying();
			if (playing) {
				seekBar.postDelayed(progressRunnable, 1000L);
			}
		}
	};
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts while the service is not on our playlist are ignored entirely.
			if (!isCurrentPlaying()) {
	        	return;
	        }
			if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.STATE_CHANGED".equals(action)) {
				String playerState = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.STATE");
				intent.getIntExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is null or not a PlayerState name.
				PlayerState state = PlayerState.valueOf(playerState);
				
				switch (state) {
	           	// Preparing: new track title, pause button shown, blink stopped and position
	           	// reset.
	           	case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
	           		}
           			updatePlayButtons(true);
					stopBlinking();

					// State starting over
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
	           		break;

        		// Stopped: position reset and play button shown; a real title is cleared to ""
        		// while no_track is kept.
        		case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
           			updatePlayButtons(false);
					stopBlinking();
           			if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	            		setTrackTitle("");
           			}
	           		break;

				// Playing goes through updatePlayerUi, which restarts the progress loop.
				case Playing:
	           		updatePlayerUi();
					updatePlayButtons(true);
					stopBlinking();
					break;
					
				// Paused: play button shown and the time starts blinking.
				case Paused:
					updatePlayButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;

				default:
					break;
	           }
				// Every state change redraws the list so rows can show the new state.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Record the title of the "now playing" item
				String status = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the player is stopped, a real title already
				// shown is cleared to "" instead of taking the new text.
				if (status == null || status.length() == 0) {
					status = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == PlayerState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							status = "";
						} 
					}
				}

				setTrackTitle(status);
			} else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a missing message is ignored.
				String msg = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
