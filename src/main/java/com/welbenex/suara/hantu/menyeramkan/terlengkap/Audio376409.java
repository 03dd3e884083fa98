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

import java.io.File;
import java.io.IOException;

/**
 * Listens for clicks on the transport and mode buttons through onClick, and receives row taps and
 * context menu building from PlaylistAdapter through onItemClick and onCreateItemContextMenu.
 */
public class Audio376409 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemMenuListener {

    private static final String EVENT_PREFIX = "Audio";

	private static boolean firstLaunch = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new ParentChecker();
	/**
	 * A value of -1 means the name resource has not been looked up yet. onCreate fills it once,
	 * and both share paths use it for the fallback "listening to" text.
	 */
	int appNameId = -1;
	private int toolbarColor;
	/**
	 * Cancelled and cleared in onStop so an in-flight cache sync does not outlive the visible
	 * activity.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog, captured in onSaveInstanceState and reapplied by a
	 * posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo text fields are filled by showTrackInfo, read by onPrepareDialog for dialog 2,
	 * and saved in the instance state so the dialog can be refilled after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null only while the track info for this item is being fetched. It is saved as
	 * "GettingTrackInfo", and on recreation its presence makes onCreate load the playlist with a
	 * max age of 0.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running fetch. The progress dialog's cancel listener and onDestroy cancel it, and
	 * showTrackInfo clears it once a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A uri whose stream info fetch failed. isNewUri compares against it to avoid fetching again.
	 * It is volatile so a write made on another thread is seen at once by the UI thread.
	 */
	volatile String lastFailedUri;
	/**
	 * True when the playlist can be expanded; onCreateOptionsMenu keeps the refresh item only
	 * while this is set.
	 */
	private boolean refreshNeeded;
	private boolean playlistExpandable;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * The activity's own list. onServiceConnected may replace it with the service's instance when
	 * both are the same playlist, and the manager receiver replaces it with each loaded or
	 * expanded list.
	 */
	private Playlist playlist;
	/**
	 * When true, the first of onServiceConnected or refreshList that runs with a playlist and a
	 * service starts track 0 and then clears the flag.
	 */
	private boolean refreshPending;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, with -1 for none. It is consumed once, by
	 * onServiceConnected or refreshList, and reset to -1 whether or not playback was started.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	boolean showingTrackInfo;
	private PendingCallback pendingCallback;
	/**
	 * Records that the refresh animation was asked for before the options menu existed.
	 * onCreateOptionsMenu starts it once refreshItem is found, and the flag is saved across
	 * recreation.
	 */
	private boolean progressActionPending;
	private MenuItem refreshItem;

	/**
	 * The pending request code (1 ringtone, 2 notification, 3 alarm, matching the context menu
	 * groups) and the track index. Both survive the confirm dialog, the system settings screen and
	 * the permission callback, and -1 in either means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

	/**
	 * Starting colors, replaced by applyThemeColors in onCreate and again when the toolbar swatch
	 * is ready.
	 */
	private int accentColor = -536870913;
	private int toolbarIconColor = -536870913;

	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Visibility to apply on the next blinker tick, flipped after each tick.
	 */
	private boolean blinkVisible;

	/**
	 * The last text given to setTrackTitle, kept even when the view is missing. updateSeekBar and
	 * the receivers compare it with the no_track string to decide whether to overwrite it, and it
	 * is saved across recreation.
	 */
	private String statusText;
	private TextView trackTitleView;

	private SeekBar seekBar;

	/**
	 * serviceBound and cacheBound track live bindings. bindRequested is set before bindService
	 * returns, so onStart does not bind a second time while the connection callback is still
	 * outstanding.
	 */
	private boolean serviceBound;
	private boolean cacheBound;
	private boolean bindRequested;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Local broadcasts stay inside this app's process; all three receivers are registered here
	 * rather than with the system.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Feature switches, all on. They gate which context menu entries are added and whether share
	 * sits in the toolbar.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareShowAsAction = true;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created with the no-argument constructor on the thread that builds the activity, so
     * runnables posted by showTrackInfo and the asset error path run on the UI thread.
     */
    private final Handler handler = new Handler();
	private int rotation = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service; the later steps check audioService
			// for null before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Brings the seek bar, times, title and play/pause buttons in line with the service
			// before the playlists are reconciled.
			updateSeekBar();
			// If the service is paused on this same playlist, the current time starts blinking
			// just as it does after a Paused broadcast.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlayerState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// Reconciles the lists. If the service already holds a non-empty list that is the same
			// playlist, the activity adopts the service's instance so the index and state match
			// what is playing. If the service holds nothing or an empty list, it receives the
			// activity's list. A different non-empty list in the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						audioService.currentIndex = 0;
						audioService.setResumePlayback(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.currentIndex = 0;
					audioService.setResumePlayback(false);
				}
				// Auto-play here starts the track whatever the service is doing, unlike
				// refreshList, which only starts it when the service is stopped or paused on
				// another list. Both paths reset autoPlayTrack and refreshPending so the request
				// runs once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			// Indicators follow getShuffleMode and getRepeatMode, which read the saved preferences
			// first.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy
			// nulls it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// Selects the shared cache file first, then passes this activity's own cache file name
			// to mergeAndDelete, in that order.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio376409_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The pending callback is dropped when the cache service goes away, so it cannot fire
			// against a dead binding.
			pendingCallback = null;
		}
	};

	// toggles the current time text while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the current time text. blinkVisible starts false, so the first tick
			// hides the text, the second shows it, and so on. resetBlink forces the text visible
			// but leaves the flag as it is.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

    private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reposts itself every 1000 ms only while the service reports playing, so the loop
			// ends by itself on pause or stop. updateSeekBar starts it again.
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				// A position of -1 means the service has none, and the text then shows 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds "title (artist, album, year)" from whichever parts are non-empty, adds the uri when
	 * it can be shared, and wraps the result in the listening_to string. For example, title
	 * "Rain", no artist, album "Storm" and year "1999" give "Rain (Storm, 1999)". With no title
	 * the bare uri is used, and with no item an empty part is passed.
	 */
	private String describeItem(AudioItem item) {
		String trackDescription = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean haveArtist = artist != null && artist.length() > 0;
			boolean haveAlbum = album != null && album.length() > 0;
			boolean haveYear = year != null && year.length() > 0;
			trackDescription = item.title;
			// The parentheses are added only when at least one of artist, album or year exists.
			// The first present part is written without a leading comma and each later part gets
			// ", ".
			if (haveArtist || haveAlbum || haveYear) {
				trackDescription += " (";
				if (haveArtist) {
					trackDescription += artist;
					if (haveAlbum) {
						trackDescription += ", " + album;
					}
					if (haveYear) {
						trackDescription += ", " + year;
					}
				} else if (haveAlbum) {
					trackDescription += album;
					if (haveYear) {
						trackDescription += ", " + year;
					}
				} else if (haveYear) {
					trackDescription += year;
				}
				trackDescription += ")";
			}
			// A uri is appended only for items whose uri is shareable, after a single space.
			if (item.hasShareableUri()) {
				if (trackDescription.length() > 0) {
					trackDescription += " ";
				}
				trackDescription += item.uri;
			}
		} else if (item != null && item.uri != null && item.uri.length() > 0) {
			trackDescription = item.uri;
		}
		return getString(R.string.listening_to, trackDescription);
	}

	/**
	 * Stores the code and index before anything else, because the dialog and permission callbacks
	 * finish the job from those fields rather than from the parameters.
	 */
	private void requestPermissionAndSet(int requestCode, final int trackIndex) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user; the permission is requested after they confirm.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK requests the storage permission using the stored code. Cancel
								// and any other button clear the pending state, so a later
								// permission result finds nothing to do.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio376409.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				// When the permission is already granted, the same code-to-type mapping as
				// onRequestPermissionsResult is applied at once and the pending state is cleared.
				case 1:
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

    private void loadPlaylist(long expirationMillis) {
		// Asks the playlist manager to load the saved JSON list, with expirationMillis as its
		// maximum age. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
		// makes the receiver call expandPlaylist.
		Intent service = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376409.PlaylistManager.action.LOAD",
				null, Audio376409.this, Audio376409_PlaylistManager.class);
		service.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME", "Audio376409_playlist.json");
		service.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);
		startService(service);
	}

	/**
	 * May be called from a fetch callback. It clears the task and item at once, so a save taken
	 * before the posted runnable runs no longer records a fetch in progress, and then does all
	 * view work through the handler.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Dismisses and discards the progress dialog 3 before the info dialog 2 is
					// shown.
					removeDialog(3);
					String nl = System.getProperty("line.separator");
					String shoutcast = "";
					// TrackInfo.empty() is compared by identity and marks "no metadata". In that
					// case only the item's own title is shown.
					if (trackInfo != null && trackInfo != TrackInfo.empty()) {
						String title = trackInfo.getSongTitle();
						if (title.length() > 0) {
							// A stream title is appended below the item's title after a blank
							// line. For example, item "Night Radio" with song "Echo" shows "Night
							// Radio", an empty line, then "Echo".
							trackInfoTitle = item.title + nl + nl + title;
						} else {
							trackInfoTitle = item.title;
						}
						// Builds one line each for online or offline status, current and unique
						// listeners, peak, max and bitrate; any non-zero online value counts as
						// online.
						shoutcast = getString(
								trackInfo.online != 0 ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline)
								+ nl
								+ getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
								+ nl
								+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
								+ nl
								+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
								+ nl
								+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those rows for both metadata and stream info.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// The flag must be set before showDialog, because onPrepareDialog only fills
					// the views while showingTrackInfo is true.
					showingTrackInfo = true;
					showDialog(2);
					isNewUri(item.uri);
				}
			});
		}
	}

	void clearTrackInfoTask() {
		trackInfoTask = null;
	}

	void clearTrackInfoItem() {
		trackInfoItem = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Sets the shuffle mode on both the activity's playlist and the
	 * service's playlist, then persists it under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// The activity's list is shuffled first, so the service check below can compare
			// against its new order.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service list is shuffled only when its order differs from the activity's.
				// When both hold the same shuffled order, for example after onServiceConnected
				// adopted the service instance, it is not shuffled a second time.
				boolean shuffle = playlist != null ? !serviceList.hasSameOrder(playlist) : true;
				if (shuffle) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored as the enum name, because getSavedShuffleMode reads it back with valueOf.
				// commit writes synchronously before the toast is shown.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			// SHUFFLE keeps whatever drawable is set and only tints it with the accent. SEQUENTIAL
			// and any other mode restore the plain shuffle icon in the inactive icon color.
			switch (shuffleMode) {
				case SHUFFLE:
					shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			// OFF uses the plain repeat icon in the icon color, ONE_TRACK the repeat-one icon in
			// the accent, and ALL_TRACKS the plain icon in the accent; only the last
			// setColorFilter call stays in effect.
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service first and then to the activity's list, so both agree before
	 * the indicator and the stored REPEAT_MODE are updated.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The same click listener serves OK and Cancel, so it must switch on which button. Back or a
	 * touch outside the dialog goes to onCancel instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick)
				.setOnCancelListener(onCancel)
				.create();
		dialog.show();
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only when something is playing and it belongs to this playlist; otherwise
		// play is shown, even if another list is playing.
		boolean isThisPlaylist = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(isThisPlaylist ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isThisPlaylist ? View.VISIBLE : View.GONE);
		}
	}

	private boolean isNewUri(String uri) {
		// False for a null uri and for the uri that last failed, so those fall back to empty track
		// info.
		return uri != null && !uri.equals(lastFailedUri);
	}

	private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// The user first confirms. OK then opens the system screen that grants write-settings
		// access for this package, and its result returns to onActivityResult with request code
		// 50, which continues with the storage permission.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.welbenex.suara.hantu.menyeramkan.terlengkap"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// Declining clears the pending state so nothing resumes later.
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	private void showToast(String text) {
		// Empty or null text is ignored.
		if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
			if (toast != null) {
	            toast.setText(text);
	            toast.show();
			}
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * An accentColor of -1 means the accent is taken from the toolbar theme's active color. If the
	 * theme attribute is missing, the previous accent stays. Any other value is used as given.
	 */
	private void applyThemeColors(int accentColor) {
		if (accentColor == -1) {
			int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				this.accentColor = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, themeResId));
			}
		} else {
			this.accentColor = accentColor;
		}

		// The icon color starts as the accent and becomes the theme's inactive color when a
		// toolbar theme exists; only the shuffle and repeat indicators use it.
		toolbarIconColor = this.accentColor;
		int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			toolbarIconColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeResId), this.accentColor);
		}

		// The prev, play, pause and next buttons and the title and time texts take the accent; the
		// mode indicators take the icon color.
		ImageView image = (ImageView) findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

		image = (ImageView) findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(this.accentColor);
		}

		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(this.accentColor);
		}

		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(this.accentColor);
		}
	}

	/**
	 * Checks in this order: external storage mounted, a playlist, a valid index, not a live
	 * stream, and for ringtones only, a phone service. Each failed check shows its own long toast.
	 * When all pass, SetRingtoneService receives the item, the playlist folder and the type, and
	 * its result comes back as a RINGTONE_SET or ERROR broadcast.
	 */
	private void setRingtoneOrSound(final int trackIndex, final int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ?
						playlist.getItem(trackIndex) :
						null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String settingTypeName = getRingtoneTypeName(ringtoneType);
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, settingTypeName),
								Toast.LENGTH_LONG)
								.show();
					} else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
								.show();
					} else {
						Intent setRingtoneService = new Intent(Audio376409.this, SetRingtoneService.class);
						setRingtoneService.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneService.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneService.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtoneService);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG)
						.show();
			}
		} else {
			String settingTypeName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, settingTypeName),
					Toast.LENGTH_LONG)
					.show();
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

    /**
     * The playlist's index is moved even when nothing can be played. The item is looked up through
     * the adapter, and without an item or a connected service no play intent is sent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // currentIndex is reset to 0 and the updated flag cleared on every hand-off of the
            // playlist. This same pair appears wherever the service receives a list.
            audioService.currentIndex = 0;
            audioService.setResumePlayback(false);

            // start playing
            Intent playTrack = new Intent(audioService.getPlayAction(), null, Audio376409.this, audioService.getClass());
            // The service receives the tapped index in TRACK_INDEX, together with the playlist
            // just handed to it.
            playTrack.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.TRACK_INDEX", trackIndex);
            startService(playTrack);

            // bind to the service so we can be notified when the service state changes
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                // The bind uses the play intent, and onStart skips a second bind while
                // bindRequested is true.
                bindService(playTrack, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                // When already bound, no connection callback will come, so the controls are
                // refreshed directly.
                updateSeekBar();
            }
        }
    }

    private static String getEventName() {
        // Gives "audio_event".
        return (EVENT_PREFIX.toLowerCase() + "_event");
    }

	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		// Only the three RingtoneManager types have names; any other value throws, and every
		// caller here passes one of the three.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(resId);
	}

	private void setTrackTitle(String title) {
		// statusText is stored before the view lookup, so the text survives even when the view is
		// not inflated.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Registers a fresh, unfilled playlist in the manager's static slot, then sends the resource
	 * array ids for the manager to fill it. SAVE_AFTER_EXPANDING makes the manager save the result
	 * itself. The answer is PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, and both stop the
	 * refresh animation started here.
	 */
	private void expandPlaylist() {
		// get playlist and start loading
		Intent expander = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376409.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio376409_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		// Same id as the list built directly in onCreate.
		builder.id = "Audio376409/playlist_3";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio376409_PlaylistManager.setCurrentPlaylist(builder.build());

		expander.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio376409_track_files);
		expander.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio376409_track_titles);
		expander.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio376409_track_descriptions);
		expander.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio376409_track_types);
		expander.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME", "Audio376409_playlist.json");
		expander.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expander);
		startRefreshAnimation();
	}

	/**
	 * The first call creates the adapter and later calls only swap the playlist. Playback can
	 * start here, but only while the service is stopped, or is paused on a different playlist,
	 * so a track the user is already playing is left alone.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once with this activity as both listeners; later refreshes only
		// swap its playlist.
		boolean setAdapter = recyclerView.getAdapter() == null;
		if (setAdapter) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					Audio376409.this, Audio376409.this,
					playlist,
					R.layout.audio_list_row_audio376409));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scrolls back to the saved first visible row on every refresh.
		restoreListPosition();
        // Returning early leaves autoPlayTrack and refreshPending untouched, so onServiceConnected
        // can act on them once the service arrives.
        if (playlist == null || audioService == null) {
            return;
        }
		if (autoPlayTrack >= 0) {
            boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
					(audioService.isPaused() && !isPlayingPlaylist)) {
                playTrack(autoPlayTrack);
            }
			// The request is dropped even when playback was skipped because the service is playing
			// or is paused on this list.
			autoPlayTrack = -1;
		} else if (refreshPending) {
            boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlayingPlaylist)) {
                playTrack(0);
            }
		} else {
			return;
		}
		refreshPending = false;
	}

    private SharedPreferences getPrefs() {
        // A named preference file that holds the repeat and shuffle modes. The list position
        // instead goes to getPreferences, which is private to this activity class.
        return getSharedPreferences("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // getSavedRepeatMode returns null only when there are no preferences; otherwise it
        // defaults to OFF. So the playlist and service fallbacks are reached only without
        // preferences.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same rule as getRepeatMode: a saved or default SEQUENTIAL value wins whenever
        // preferences exist.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // The stored string must be an exact RepeatMode name, because valueOf throws
        // IllegalArgumentException for any other text.
        return prefs != null ?
				Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
				null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
				Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
				null;
    }

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to the first row when nothing was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// The result is -1 when no row is fully visible, for example with an empty list, and
			// that is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					// The playback state name and current index are written only when a playlist
					// exists.
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// False whenever either side is missing, so callers may then use audioService only after
		// their own null check.
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23 (M) system settings need no runtime grant, so writing is allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				Settings.System.canWrite(this) :
				true;
	}

	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone, and only PHONE_TYPE_NONE, as on a
		// device without telephony, gives false.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void startRefreshAnimation() {
		// If the menu item does not exist yet, the request is kept in progressActionPending and
		// onCreateOptionsMenu starts the animation later.
		boolean progressActionNotReady = true;
		if (refreshItem != null) {
			progressActionNotReady = false;
			MenuItemCompat.expandActionView(refreshItem);

		}
		progressActionPending = progressActionNotReady;
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		// Clearing the flag stops a pending start from firing when the menu is next built.
		progressActionPending = false;
	}

	private void updateSeekBar() {
        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // The seek bar is live only when the service is playing or holding this same playlist.
        // Otherwise everything resets to 0:00 and no_track, and the rows are redrawn.
        if (audioService != null && isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				// The bar's max is the track duration, so progress and seek values share the
				// service's position unit.
				seekBar.setMax(audioService.getDuration());
				// The title is replaced with the now-playing text only when it is unset or shows
				// no_track, so an error message or existing text is kept.
				if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPosition = audioService.getPosition();
				String timeText;
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					timeText = TimeFormatter.format(currentPosition);
				} else {
					seekBar.setProgress(0);
					timeText = "0:00";
				}
				setCurrentTimeText(timeText);
				int trackDuration = audioService.getDuration();
				// A duration of -1 shows as 0:00.
				setTotalTimeText(trackDuration != -1 ? TimeFormatter.format(trackDuration) : "0:00");
				// The one-second updater is posted only while playing; it then reposts itself.
				if (audioService.isPlaying()) {
					// update progress once a second
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only drags by the user seek, and only on this playlist; programmatic
					// setProgress calls also reach this listener with fromUser false and are
					// ignored.
					if (fromUser && audioService != null) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
        }
    }

	private void savePlaylist() {
		// The manager takes the list from its static slot, so setCurrentPlaylist must be called
		// before the SAVE intent is sent.
		Intent service = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376409.PlaylistManager.action.SAVE",
				null, Audio376409.this, Audio376409_PlaylistManager.class);
		service.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME", "Audio376409_playlist.json");
		Audio376409_PlaylistManager.setCurrentPlaylist(playlist);
		startService(service);
	}

    private void resetBlink() {
        // Stops the blinking and leaves the current time visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

	// hands a newly loaded playlist to the audio service, keeping the current track where possible
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			// When the service has no list, the loaded list is handed over at once with no index
			// or state copied.
			if (serviceList != null) {
				Playlist.validate();
				// When the service list does not match the activity's list and is a different
				// playlist, the method returns without handing anything over, so the service keeps
				// playing its own list.
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// The service list's index is reused when it still points at the service's
					// current item. Otherwise the now-playing item is searched in the loaded list,
					// first as an item and then by uri. For example, if the service index 4 holds
					// "B" but "C" is playing and the loaded list has "C" at 2, the loaded list's
					// index becomes 2.
					int currentIndex = serviceList.getCurrentIndex();
					if (currentIndex == -1 ||
							!AudioItem.isSameTrack(serviceList.getItem(currentIndex),
									audioService.getCurrentItem())) {
						AudioItem nowPlaying = audioService.getCurrentItem();
						currentIndex = nowPlaying != null ?
								loadedPlaylist.indexOf(nowPlaying) :
								-1;
						if (currentIndex == -1 && nowPlaying != null) {
							currentIndex = loadedPlaylist.indexOfUri(nowPlaying.uri);
						}
					}
					// An index of -1 or out of range leaves the loaded list's own index unchanged.
					if (loadedPlaylist.isValidIndex(currentIndex)) {
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The loaded list takes the service's playback state, so the rows show the same
				// state as the service.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.currentIndex = 0;
		}
	}

    @Override
    public void onItemClick(int index) {
        // start a service
        if (index < 0) {
			return;
		}
		playTrack(index);

		// analytics names are computed but not reported
		getEventName();
		getActivityTitleForAnalytics();
    }

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio376409_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 50 is the write-settings screen. The storage step resumes only if
            // access was granted and both pending fields are still set; otherwise they are
            // cleared.
            case 50:
            	if (canWriteSettings()) {
					if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
						requestPermissionAndSet(permissionRequestCode, pendingTrackIndex);
					}
				} else {
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		switch (view.getId()) {
			case R.id.play:
				// Play hands the activity's list to the service and resumes at the playlist's
				// current index, or at 0 when there is no playlist, with player type 0.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.currentIndex = 0;

					// start playing
					Intent playTrack = new Intent(audioService.getPlayAction(), null, Audio376409.this, audioService.getClass());
					playTrack.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);

					playTrack.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYER_TYPE", 0);

					startService(playTrack);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

			// Pause and stop go to the service as intents whichever list it holds.
			case R.id.pause:
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio376409.this, audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio376409.this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			case R.id.prev:
				// Prev and next reach the service only when it holds this playlist; otherwise only
				// the activity's cursor moves and the rows are redrawn.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, Audio376409.this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio376409.this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.indicator_shuffle:
				// Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, then shows the
				// matching toast.
				if (getShuffleMode() ==Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
				break;

			default:
				break;
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The item id is the track index set in onCreateItemContextMenu. An id of -1 is left to the
		// superclass.
		final int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// Groups 1 to 3 check write-settings access first. Without it the user is sent to the
			// settings screen and the flow resumes from onActivityResult; with it the storage
			// permission step runs directly.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestPermissionAndSet(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestPermissionAndSet(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestPermissionAndSet(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			case 4:
				{
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null) {
								String trackDescription = describeItem(selectedItem);
								// Falls back to a "listening to" line with the app name when the
								// description is empty.
								if (trackDescription.length() == 0) {
									trackDescription = getString(R.string.listening_to,
											AppUtils.getAppName(this, appNameId));
								}
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG)
										.show();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG)
									.show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				}
			case 6:
				// Only records the item and opens the progress dialog; onPrepareDialog for dialog
				// 3 starts the actual fetch.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						trackInfoItem = selectedItem;
						showDialog(3);
					}
				}
				break;
			// Groups 11 to 19 are cache and playback actions that onCreateItemContextMenu does not add.
			// They are handled only if another menu supplies them.
			case 11:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						// Only downloadable items that are not live streams can be downloaded and
						// then played.
						if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
							// The play intent and the load intent get separate request codes, so
							// their two PendingIntents stay distinct instead of matching one
							// another.
							int pendingIntentId = IdGenerator.next();
							Playlist thisPlaylist = playlist;
							String trackTitle = selectedItem.title;
							// this intent will be set as a pendingintent extra to the cache service
							Intent playTrack = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.audio.action.PLAY",
									null,
									this,
									AudioService.class);
							playTrack.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.TRACK_INDEX",
									index);
							playTrack.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYER_TYPE",
									0);
							if (thisPlaylist != null) {
								playTrack.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYLIST_ID", thisPlaylist.id);
							}
                            playTrack.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio376409_PlaylistManager.getActionPrefix());
							if (trackTitle != null && !trackTitle.isEmpty()) {
								playTrack.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.TITLE", trackTitle);
							}

							Intent loadPlaylistIntent = Audio376409_PlaylistManager.createLoadIntent(
									this, "Audio376409_playlist.json");
							// Carries a pending intent that reloads this playlist's JSON file,
							// alongside the playlist id and manager prefix, for use when the
							// cached track is played.
							playTrack.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this,
											IdGenerator.next(),
											loadPlaylistIntent,
											0));

							PendingIntent pending = PendingIntent.getService(this,
									pendingIntentId,
									playTrack,
									0);

							if (pending != null) {
								// When the cache service is bound it queues the download directly;
								// otherwise a DOWNLOAD intent with AUTOPLAY and the play intent
								// starts it.
								if (audioCacheService != null) {
									audioCacheService.queueDownload(selectedItem.uri, false, true, pending);
								} else {
									Intent downloadAndPlay = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);

									downloadAndPlay.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.FROM_URI", selectedItem.uri);
									downloadAndPlay.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.AUTOPLAY", true);
									downloadAndPlay.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.AUTOPLAY_INTENT", pending);
									startService(downloadAndPlay);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					// Group 12 downloads without playing and uses the same rule on which items
					// qualify as group 11.
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.uri);
						} else {
							Intent queueDownloadIntent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							queueDownloadIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.FROM_URI", selectedItem.uri);
							queueDownloadIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.AUTOPLAY", false);
							startService(queueDownloadIntent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs a bound cache service; without one nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
                if (audioService != null && playlist != null) {
                    // Groups 16 and 17 act only when the service holds this playlist and the
                    // chosen row is the current track.
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isSameTrack = playlist.isCurrentIndex(index);
                    if (isPlayingPlaylist && isSameTrack) {
                        audioService.currentIndex = 0;
                        audioService.setResumePlayback(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio376409.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
				break;
			case 17:
                if (audioService != null && playlist != null) {
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isSameTrack = playlist.isCurrentIndex(index);
                    if (isPlayingPlaylist && isSameTrack) {
                        audioService.currentIndex = 0;
                        audioService.setResumePlayback(false);
                        Intent stopTrack = new Intent(audioService.getStopAction(), null, Audio376409.this, audioService.getClass());
                        startService(stopTrack);
                    }
                }
				break;
			case 18:
                if (audioService != null && playlist != null) {
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isSameTrack = playlist.isCurrentIndex(index);
					boolean needRefresh = false;
					// On the current track of this playlist, playback seeks to 0 and the stored
					// progress is cleared. For any other row only the stored progress is cleared,
					// and only if the cache service is bound.
					if (isPlayingPlaylist && isSameTrack) {
						audioService.currentIndex = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
						}
						needRefresh = true;
                    } else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(index), 0);
						needRefresh = true;
					}
					if (needRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        // The delete goes through an intent when the cache service is not bound,
                        // and through a direct call when it is.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(selectedItem.uri);
                        }
                    }
                }
                break;
            default:
				// Unknown groups go to the superclass; every handled group returns true.
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

		// The title is set right after super.onCreate, which is expected to have set the content
		// view that every lookup below depends on.
		setToolbarTitle(R.string.Audio376409_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of NO_ID keeps the inflated layout's own root id, so lookups of
            // R.id.music_controls find the controls layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            // If inflation yields nothing, the stub is hidden.
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}


		recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView its size does not change with adapter contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppUtils.getAppNameId(this);
		}

		boolean wasShowingTrackInfo = false;
		// Track info and status fields are restored here. The saved expandable and refresh flags
		// are kept, so the branch below does not recompute them on recreation.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The saved key is used as it stands, paired with onSaveInstanceState.
			lastFailedUri = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			wasShowingTrackInfo = trackInfoItem != null;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent incomingIntent = getIntent();
		if (incomingIntent != null) {
			// -1 when the extra is missing.
			autoPlayTrack = incomingIntent.getIntExtra("AutoPlayTrack", -1);
			incomingIntent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;

		// While the manager is still loading or expanding, no new request is sent; its answer
		// reaches the receiver registered in onStart.
		boolean isExpanding = Audio376409_PlaylistManager.isLoadingOrExpanding(this);
		if (!isExpanding) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio376409_track_types, R.array.Audio376409_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// load the saved playlist; it is refreshed when older than one day, or always while track info is shown
				loadPlaylist(showingTrackInfo || wasShowingTrackInfo ? 0 : 60*60*24*1000);
			} else {
				// A list that cannot be expanded is built synchronously from the resource arrays.
				// refreshList then only sets the adapter, because the service has not connected
				// yet.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio376409/playlist_3";
				Playlist.PlaylistExpander sourceBuilder = builder.fromResources(this,
						R.array.Audio376409_track_files,
						R.array.Audio376409_track_titles,
						R.array.Audio376409_track_descriptions,
						R.array.Audio376409_track_types);
				sourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				sourceBuilder.shuffleMode = getShuffleMode();
				sourceBuilder.repeatMode = getRepeatMode();
				sourceBuilder.ownerClassName = getClass().getName();
				playlist = sourceBuilder.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio376409_track_types, R.array.Audio376409_track_files);
				refreshNeeded = playlistExpandable;
			}
			// An expansion already running shows the refresh animation, or marks it pending until
			// the menu exists.
			if (Audio376409_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 selects the accent color from the toolbar theme
		applyThemeColors(-1);

    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				// track info
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Both closing paths clear showingTrackInfo, so the dialog is not
								// restored after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				// progress while the track info is fetched
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling cancels the task, clears the item so it is not saved, and
						// removes the dialog so it is rebuilt next time.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.menu.audio_list_options_menu, menu);

		// With share shown as an action it always sits in the toolbar with its icon; otherwise it
		// is removed from the menu.
		if (shareShowAsAction) {
			MenuItem shareItem = menu.findItem(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshItem is kept only for expandable playlists, and a start requested earlier runs
		// now.
		if (refreshNeeded) {
			refreshItem = menu.findItem(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.refresh);
			if (progressActionPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	@Override
	public void onDestroy() {
		// Cancels any fetch, drops the service reference and stops the blinker before the activity
		// goes away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		blinker.stop();
		super.onDestroy();
	}

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;
        switch (id) {
            case com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.refresh:
                // The list position is saved before expanding, so refreshList scrolls back to it
                // when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

			case com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.goto_current_track:
				Toast.makeText(this,
						com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.no_current_track,
						Toast.LENGTH_LONG)
						.show();
				break;

            case com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

			case com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.share:
				String sharedText;
				// When the service is prepared, the share text is its now-playing line plus a
				// shareable uri. Otherwise it is the playlist's current item through describeItem,
				// and as a last resort the app name.
				if (audioService != null && audioService.isPrepared()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 &&
							!nowPlayingText.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, nowPlayingText);
					} else {
						nowPlayingText = "";
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
					sharedText = nowPlayingText;
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					sharedText = describeItem(playlist.getCurrentItem());
				} else {
					sharedText = "";
				}
				if (sharedText.length() == 0) {
					sharedText = getString(R.string.listening_to,
							AppUtils.getAppName(this, appNameId));
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
				startActivity(shareIntent);
				break;

			case com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// The shuffle items report unhandled, so the superclass also receives them after
				// the mode has been applied.
				handled = false;
				break;

			case com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.repeat_mode_off:
				// The repeat items do nothing without a playlist and are then passed on.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;

			case com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;

			case com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;

			default:
				handled = false;
				break;

		}
		return handled || super.onOptionsItemSelected(item);
	}

    @Override
    public void onPause() {
        super.onPause();
        // Saving here keeps the list position even when the activity is stopped or killed
        // afterwards.
        saveListPosition();
        retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Each section, artist, album, year, stream info and description, shows its
				// heading, divider and text only when its text is non-empty, and hides all three
				// otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView trackTitle = (TextView) trackInfoView.findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.title_text);
					if (trackTitle != null) {
						trackTitle.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
								trackInfoTitle :
								getString(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.track_has_no_title));
					}

					View artistLabel = trackInfoView.findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.artist_heading);
					View artistDivider = trackInfoView.findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.artist_line);
					TextView trackArtist = (TextView) trackInfoView.findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistLabel != null) {
							artistLabel.setVisibility(View.VISIBLE);
						}
						if (artistDivider != null) {
							artistDivider.setVisibility(View.VISIBLE);
						}
						if (trackArtist != null) {
							trackArtist.setText(trackInfoArtist);
							trackArtist.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistLabel != null) {
							artistLabel.setVisibility(View.GONE);
						}
						if (artistDivider != null) {
							artistDivider.setVisibility(View.GONE);
						}
						if (trackArtist != null) {
							trackArtist.setVisibility(View.GONE);
						}
					}
					View albumLabel = trackInfoView.findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.album_heading);
					View albumDivider = trackInfoView.findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.album_line);
					TextView trackAlbum = (TextView) trackInfoView.findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumLabel != null) {
							albumLabel.setVisibility(View.VISIBLE);
						}
						if (albumDivider != null) {
							albumDivider.setVisibility(View.VISIBLE);
						}
						if (trackAlbum != null) {
							trackAlbum.setText(trackInfoAlbum);
							trackAlbum.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumLabel != null) {
							albumLabel.setVisibility(View.GONE);
						}
						if (albumDivider != null) {
							albumDivider.setVisibility(View.GONE);
						}
						if (trackAlbum != null) {
							trackAlbum.setVisibility(View.GONE);
						}
					}
					View yearLabel = trackInfoView.findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.year_heading);
					View yearDivider = trackInfoView.findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.year_line);
					TextView trackYear = (TextView) trackInfoView.findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearLabel != null) {
							yearLabel.setVisibility(View.VISIBLE);
						}
						if (yearDivider != null) {
							yearDivider.setVisibility(View.VISIBLE);
						}
						if (trackYear != null) {
							trackYear.setText(trackInfoYear);
							trackYear.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearLabel != null) {
							yearLabel.setVisibility(View.GONE);
						}
						if (yearDivider != null) {
							yearDivider.setVisibility(View.GONE);
						}
						if (trackYear != null) {
							trackYear.setVisibility(View.GONE);
						}
					}
					View shoutcastLabel = trackInfoView.findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.shoutcast_heading);
					View shoutcastDivider = trackInfoView.findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.shoutcast_line);
					TextView trackShoutcast = (TextView) trackInfoView.findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastLabel != null) {
							shoutcastLabel.setVisibility(View.VISIBLE);
						}
						if (shoutcastDivider != null) {
							shoutcastDivider.setVisibility(View.VISIBLE);
						}
						if (trackShoutcast != null) {
							trackShoutcast.setText(trackInfoShoutcast);
							trackShoutcast.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastLabel != null) {
							shoutcastLabel.setVisibility(View.GONE);
						}
						if (shoutcastDivider != null) {
							shoutcastDivider.setVisibility(View.GONE);
						}
						if (trackShoutcast != null) {
							trackShoutcast.setVisibility(View.GONE);
						}
					}
					View descriptionLabel = trackInfoView.findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.description_heading);
					View descriptionDivider = trackInfoView.findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.description_line);
					TextView description = (TextView) trackInfoView.findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionLabel != null) {
							descriptionLabel.setVisibility(View.VISIBLE);
						}
						if (descriptionDivider != null) {
							descriptionDivider.setVisibility(View.VISIBLE);
						}
						if (description != null) {
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new description text
								// has been laid out.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionLabel != null) {
							descriptionLabel.setVisibility(View.GONE);
						}
						if (descriptionDivider != null) {
							descriptionDivider.setVisibility(View.GONE);
						}
						if (description != null) {
							description.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3:
				// Chooses the fetcher by item kind: live streams use DownloadHelper with the track
				// info callback, assets use AssetTrackInfoTask on an opened descriptor, and
				// everything else uses MetadataTask. Each result ends in showTrackInfo.
				AudioItem pendingItem = trackInfoItem;
				if (pendingItem != null) {
					if (pendingItem.type.isLiveStream()) {
						if (isNewUri(pendingItem.uri)) {
							trackInfoItem = pendingItem;
							// The callback keeps a uri that answered -1 or -3 in lastFailedUri, so
							// isNewUri skips it next time.
							DownloadHelper streamInfoTask = new DownloadHelper(new Audio376409TrackInfoDownloadCallback(this, pendingItem));
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{pendingItem.uri});
						} else {
							// A stream whose uri failed before skips the network and shows only
							// the item's own title.
							showTrackInfo(pendingItem, TrackInfo.empty());
						}
					} else {
						trackInfoItem = pendingItem;
						TrackInfoListener metadataListener = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo trackInfo) {
								showTrackInfo(pendingItem, trackInfo);
							}
						};
						if (pendingItem.isAsset()) {
							AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(metadataListener);
							trackInfoTask = assetTrackInfoTask;
							try {
								String assetPath = pendingItem.uri;
								// Asset paths are relative to the playlist folder. An empty or
								// null folder, or a playlist not yet back after a restart, means
								// the asset root.
								String folder = playlist != null ? playlist.folder : null;
								// add folder
								if (folder != null && !"".equals(folder)) {
									assetPath = folder + "/" + assetPath;
								}
								// openFd throws IOException when the asset cannot be opened, for
								// example when the file is missing. The handler below then clears
								// the task and shows empty info instead of leaving the progress
								// dialog up.
								assetTrackInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											showTrackInfo(pendingItem, TrackInfo.empty());
										}
									});
								}
							}
						} else {
							// local or remote
							MetadataTask metadataTask = new MetadataTask(metadataListener);
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[]{pendingItem.uri});
						}
					}
				} else {
					// Without a pending item, for example after recreation with nothing saved, the
					// progress dialog is simply removed.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;

			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the current shuffle mode each time the menu is
		// shown.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem modeItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				int itemId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					// Listing default ahead of OFF makes any unexpected value check the off item.
					default:
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem modeItem = subMenu.findItem(itemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Codes 1 to 3 match the ones passed to requestPermissions. The index comes from
		// pendingTrackIndex, because the callback carries no track.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending state is cleared after every result, whether granted, denied or for another
		// request.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

    @Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are reloaded. An EXPANDED status expands again, SAVED loads
		// with a one-day maximum age, and any other status does nothing.
		if (!playlistExpandable) {
			return;
		}
		AdManager.reset();
		PlaylistStatus status = Audio376409_PlaylistManager.readStatus(this);
		if (status == PlaylistStatus.EXPANDED) {
			expandPlaylist();
		} else if (status == PlaylistStatus.SAVED) {
			loadPlaylist(60*60*24*1000);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
    public void onResume() {
        super.onResume();
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastFailedUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog, so a restored dialog opens where the
		// user left it.
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressActionPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
        super.onStart();

        // Read on every start so a preference change is picked up.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // start audio service
            Intent startIntent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so it is true as soon as the bind is
            // accepted, before the connection callback.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

		// Each receiver is registered only when its field is null; onStop unregisters and nulls
		// all three, so each start registers them exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter serviceFilter = new IntentFilter("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376409.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376409.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376409.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376409.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}
        // The controls are refreshed right away, before any service connection arrives.
        updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio376409_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
		// A bind still pending at stop is undone too, so onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
        // The cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int bodyTextRgb) {
		// A swatch of -1 leaves the controls background alone, but the text color is still
		// applied, where -1 again means a theme-derived accent.
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(bodyTextRgb);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored unless the service holds this playlist, which also covers a
			// missing service.
			String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.STATE");
                intent.getIntExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlayerState name; Enum.valueOf throws for null or for
                // any other text.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateSeekBar();
						updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    case Paused:
						updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // On Stopped the title is blanked unless it already shows no_track, and after
                    // any state change the rows are redrawn.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar only while the seek bar view is cached.
                if (seekBar != null) {
                    int positionMillis = intent.getIntExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(positionMillis);
                    setCurrentTimeText(TimeFormatter.format(positionMillis));
                }
            } else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped, any text clears the
				// title unless it already shows no_track.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlayerState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			} else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.ERROR".equals(action)) {
				// Error messages replace the title; a null message is ignored.
				String errorMessage = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles each playlist item's cache entry with the files on disk and the service's
	 * playback state, and reports whether any entry changed. owner must be set before execute,
	 * because it is used without a check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio376409 owner;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean needRefresh = false;

			if (owner.playlist != null && owner.audioCacheService != null) {
				boolean isConnected = ConnectionState.isConnected();
				boolean isWiFi = ConnectionState.isOnWifi();

				if (owner.audioService != null) {
					boolean isPlayingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When another list is playing, the current item is the empty item, so no row
					// of this list counts as current.
					AudioItem currentItem = isPlayingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = owner.playlist.getItem(i);
						if (item == null) continue;
						String uri = item.uri;
						boolean isCurrentItem = item.isSameTrack(currentItem);
						if (owner.audioCacheService.containsItem(uri)) {
							CacheItem cacheItem = owner.audioCacheService.getItem(uri);
							// An available entry becomes unavailable unless the device is
							// connected and its cached file exists. A downloaded but unavailable
							// entry is reset to NONE under the same test, or marked available when
							// it passes.
							if (cacheItem.available) {
								if (!(isConnected && owner.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
									owner.audioCacheService.setItemAvailable(uri, false);
									needRefresh = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (!(isConnected && owner.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									} else {
										owner.audioCacheService.setItemAvailable(uri, true);
									}
									needRefresh = true;
								}
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued entries start downloading only on WiFi, and only for
							// downloadable items that are not live streams. Entries marked playing
							// or streaming that are not the current track of this list become
							// STOPPED.
							if (!isWiFi || cacheState != CacheItem.CacheState.QUEUED) {
								if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING)) {
									if (!isPlayingThisPlaylist || !isCurrentItem) {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										needRefresh = true;
									}
								}
							} else {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									owner.audioCacheService.download(item.uri);
								}
							}
						}
						// The current track's entry takes the service state: STREAMING or PLAYING
						// while playing, PAUSED when paused, and unchanged otherwise.
						if (isPlayingThisPlaylist && isCurrentItem) {
							CacheItem.CacheState cacheState = null;
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									cacheState = CacheItem.CacheState.STREAMING;
								} else {
									cacheState = CacheItem.CacheState.PLAYING;
								}
							} else if (owner.audioService.isPaused()) {
								cacheState = CacheItem.CacheState.PAUSED;
							}
							if (cacheState != null) {
								owner.audioCacheService.setItemStatus(uri, cacheState);
								needRefresh = true;
							}
						}
					}
				} else {
					int count = owner.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = owner.playlist.getItem(i);
						if (item == null) continue;
						String uri = item.uri;
						if (owner.audioCacheService.containsItem(uri)) {
							CacheItem cacheItem = owner.audioCacheService.getItem(uri);
							if (cacheItem.available) {
								if (!(isConnected && owner.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
									owner.audioCacheService.setItemAvailable(uri, false);
									needRefresh = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (!(isConnected && owner.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									} else {
										owner.audioCacheService.setItemAvailable(uri, true);
									}
									needRefresh = true;
								}
							}
						}
					}
				}
			}

			return Boolean.valueOf(needRefresh);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean needRefresh = (Boolean) result;
			// The rows are redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && needRefresh.booleanValue() && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376409.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // swapList is computed against the old playlist before the field is replaced, so
                // the service takes the new list only if it had none or held the same playlist.
                boolean swapList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The loaded list comes from the manager's static slot and receives the saved
				// repeat and shuffle modes before it is synced with the service and shown.
				Playlist thisList = Audio376409_PlaylistManager.getCurrentPlaylist();
				if (thisList != null) {
					playlist = thisList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Saving right after loading writes the list back with the modes just applied.
					savePlaylist();
					if (swapList) {
						audioService.setPlaylist(playlist);
						audioService.currentIndex = 0;
					}
                    updateSeekBar();
                    // Blinking resumes when the service is paused on this list, as it does in
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
				}
			} else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to rebuilding the list from the resource arrays.
				expandPlaylist();
			} else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376409.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load without saving, because expansion already saves, and the
                // refresh animation stops.
                boolean swapList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist thisList = Audio376409_PlaylistManager.getCurrentPlaylist();
				if (thisList != null) {
					playlist = thisList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (swapList) {
						audioService.setPlaylist(playlist);
						audioService.currentIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376409.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376409.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING stops the animation; other error statuses are ignored.
				String playlistStatus = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch (status) {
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
			// Both ringtone results are received and nothing further is done with them.
			String action = intent.getAction();
			if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
}
