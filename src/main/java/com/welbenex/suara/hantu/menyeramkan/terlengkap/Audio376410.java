/*
 * Shows a list of audio tracks with play controls and drives two bound services, one that plays
 * audio and one that caches downloaded files. onStart binds both and registers local broadcast
 * receivers, and onStop saves the playlist and undoes both steps. In between, player broadcasts
 * update the seek bar, buttons and title, while playlist-manager broadcasts swap in a loaded or
 * expanded playlist and hand it to the player. The playlist is built from array resources, or,
 * when those are expandable, loaded from a saved JSON file or re-expanded by the manager service.
 * Shuffle and repeat modes persist in shared preferences.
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
import com.welbenex.suara.hantu.menyeramkan.terlengkap.Playlist.AdvanceReason;
import com.welbenex.suara.hantu.menyeramkan.terlengkap.Playlist.ExpandMode;
import com.welbenex.suara.hantu.menyeramkan.terlengkap.Playlist.RepeatMode;
import com.welbenex.suara.hantu.menyeramkan.terlengkap.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Receives its own transport button clicks through onClick, and row clicks and row context menus
 * through the two PlaylistAdapter interfaces. refreshList connects these by handing this activity
 * to the adapter.
 */
public class Audio376410 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {
	/**
	 * Ids for showDialog. onCreateDialog builds and onPrepareDialog fills the dialog for each id,
	 * so a new id needs a case in both.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu group ids: the group picks the action in onContextItemSelected and the item id
	 * carries the playlist position. The three set-sound ids also serve as runtime permission
	 * request codes, which onRequestPermissionsResult switches on. onCreateItemContextMenu here
	 * adds groups 1 to 4 and 6.
	 */
	private static final int GROUP_SET_RINGTONE_ID = 1;
	private static final int GROUP_SET_NOTIFICATION_SOUND_ID = 2;
	private static final int GROUP_SET_ALARM_SOUND_ID = 3;
	private static final int GROUP_SHARE_TRACK_ID = 4;
	private static final int GROUP_TRACK_INFO_ID = 6;
	private static final int GROUP_PLAY_ITEM_LATER = 11;
	private static final int GROUP_DOWNLOAD_AUDIO_ITEM = 12;
	private static final int GROUP_REMOVE_AUDIO_ITEM = 13;
	private static final int GROUP_PLAY_ITEM = 14;
	private static final int GROUP_PLAY_LIST = 15;
	private static final int GROUP_PAUSE_CURRENT_TRACK = 16;
	private static final int GROUP_STOP_CURRENT_TRACK = 17;
	private static final int GROUP_REWIND_CURRENT_TRACK = 18;
	private static final int GROUP_DELETE_AUDIO_ITEM = 19;

	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
	 * When onActivityResult sees it, it resumes the pending set-sound action.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/*
	 * One day, in milliseconds.
	 */
	private static final long DEFAULT_EXPIRATION_TIME = 86400000L;

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private static boolean firstLaunch = true;

	/**
	 * Brings the cache state of the playlist's items in line with the cached files and with what
	 * the audio service is playing.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		/**
		 * Must be set before execute. doInBackground and onPostExecute reach the playlist, both
		 * services and the list view through this reference.
		 */
		Audio376410 activity;

		/**
		 * Runs off the main thread and visits each playlist item once, reconciling the cache
		 * service's record with the file on disk, the network and the player. It returns true when
		 * any record changed, which tells onPostExecute to redraw the list. With no playlist or no
		 * bound cache service it does nothing and returns false.
		 */
		@Override
		protected final Boolean doInBackground(Object... params) {
			Playlist playlist = activity.playlist;
			boolean needRefresh = false;

			if (playlist != null && activity.cacheService != null) {
				/*
				 * The cache service is bound, and the playlist is not null.
				 */
				boolean isConnected = ConnectionState.isConnected();
				boolean onWifi = ConnectionState.isOnWifi();

				if (activity.audioService != null) {
					/*
					 * The audio service is bound.
					 */
					boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentList? activity.audioService.getCurrentItem() : AudioItem.empty();

					AudioItem item;
					int count;

					count = activity.playlist.size();
					needRefresh = false;
					// Checking isCancelled on each round lets the cancel in onStop end a long pass
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String url = item.uri;
						boolean isCurrent = item.isSameTrack(currentItem);
						CacheItem cacheItem;

						if (activity.cacheService.containsItem(url)) {
							cacheItem = activity.cacheService.getItem(url);
							// An available record needs both a connection and the file. For
							// example, an available item seen while offline is marked unavailable
							// even though its file still exists.
							if (cacheItem.available) {
								if (!(isConnected && activity.cachedFileExists(cacheItem.fileName))) {
									/*
									 * The cached file is gone, or can't be used.
									 */
									activity.cacheService.setItemAvailable(url, false);

									needRefresh = true;
								}
							} else if (cacheItem.state == CacheState.DOWNLOADED) {
								if (isConnected && activity.cachedFileExists(cacheItem.fileName)) {
									/*
									 * The item was downloaded, but was not marked as available.
									 * Restore it.
									 */
									activity.cacheService.setItemAvailable(url, true);
								} else {
									activity.cacheService.setItemStatus(url, CacheState.NONE);
								}

								needRefresh = true;
							}
							CacheState cacheState = cacheItem.state;
							// Queued downloads start only on wi-fi, and only for downloadable
							// items that are not live streams. Starting one does not set
							// needRefresh.
							if (onWifi && cacheState == CacheState.QUEUED) {
								/*
								 * We're on wi-fi, and the item is queued.  Download it.
								 */
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.download(item.uri);
								}
							} else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
									&& (!isCurrentList || !isCurrent)) {
								/*
								 * The item is marked as being played or streamed, but it isn't.
								 * Reset to "stopped."
								 */
								activity.cacheService.setItemStatus(url, CacheState.STOPPED);

								needRefresh = true;
							}
						}

						/*
						 * Mark the item the audio service is currently playing, streaming or pausing.
						 */
						if (isCurrentList && isCurrent) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setItemStatus(url, CacheState.STREAMING);
								} else {
									activity.cacheService.setItemStatus(url, CacheState.PLAYING);
								}

								needRefresh = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setItemStatus(url, CacheState.PAUSED);

								needRefresh = true;
							}
						}
					}
				} else {
					/*
					 * The audio service isn't bound.
					 */
					AudioItem item;
					int count;

					// Without a player only availability is reconciled; queued downloads and
					// playback states are left alone.
					count = activity.playlist.size();
					needRefresh = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String url = item.uri;
						CacheItem cacheItem;

						if (activity.cacheService.containsItem(url)) {
							cacheItem = activity.cacheService.getItem(url);
							if (cacheItem.available) {
								if (!(isConnected && activity.cachedFileExists(cacheItem.fileName))) {
									activity.cacheService.setItemAvailable(url, false);

									needRefresh = true;
								}
							} else if (cacheItem.state == CacheState.DOWNLOADED) {
								if (isConnected && activity.cachedFileExists(cacheItem.fileName)) {
									activity.cacheService.setItemAvailable(url, true);
								} else {
									activity.cacheService.setItemStatus(url, CacheState.NONE);
								}

								needRefresh = true;
							}
						}
					}
				}
			}

			return needRefresh;
		}

		/**
		 * AsyncTask calls this instead of onPostExecute after a cancel, and it does nothing, so a
		 * cancelled pass never redraws the list.
		 */
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean needRefresh) {
			// Redraws only after a finished pass that changed something, and only while the list
			// view still exists.
			if (!isCancelled() && needRefresh && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds "title (artist, album, year)" from the non-empty parts, appends the URI when it is
	 * shareable, and wraps the result in the listening_to string. For example, title Rain, artist
	 * A, no album and year 1999 give "Rain (A, 1999)". With no title the URI alone is used. A null
	 * item, or one with neither title nor URI, gives an empty description, which listening_to
	 * still formats.
	 */
	private String describeTrack(AudioItem item) {
		String trackDescription = "";

		if (item != null) {
			String title = item.title;

			if(title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if(hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}

				trackDescription = title;
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					trackDescription = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackDescription);
	}

	/**
	 * Second step of setting a sound, run once write-settings access exists. It stores the action
	 * and track in the pending fields first, because the rationale dialog and
	 * onRequestPermissionsResult read them back later. It then either asks for storage permission
	 * or, when that is already granted, sets the sound and clears the pending fields. whichType is
	 * one of the set-sound group ids and doubles as the permission request code.
	 */
	private void checkPermissionThenSet(int whichType, final int trackIndex) {
		pendingRequestCode = whichType;
		pendingTrackIndex = trackIndex;

		/*
		 * Check if we have WRITE_EXTERNAL_STORAGE permission to save the data.
		 */
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the request is made only after the user confirms. Declining
			// or cancelling clears the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									/*
									 * Request the permission.
									 */
									ActivityCompat.requestPermissions(Audio376410.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode
									);
									return;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									/*
									 * The user cancelled the operation.
									 */
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									return;
								}
							}
						},
						new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialog) {
								/*
								 * The user cancelled the operation.
								 */
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				/*
				 * Request the permission.
				 */
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					whichType
				);
			}
		} else {
			// Permission is already held, so the sound is set now. Types other than the three
			// set-sound ids fall to default and only clear the pending state.
			switch (whichType) {
			case GROUP_SET_RINGTONE_ID:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case GROUP_SET_NOTIFICATION_SOUND_ID:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case GROUP_SET_ALARM_SOUND_ID:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Created in onCreateDialog for the track info dialog. onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View infoView;

	/*
	 * Fields for saving state in the activity, so configuration changes remember what the user was
	 * last doing.
	 */
	int infoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Multi-line stream status text built by setTrackInfoFields, or empty when there is no such
	 * metadata.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched. It is non-null from the context-menu choice until
	 * showTrackInfo or a cancel clears it. Because it is saved in the bundle, the fetch restarts
	 * after recreation, and onCreate then loads the playlist with a zero max age.
	 */
	AudioItem pendingItem;

	/**
	 * The running fetch, kept so that cancelling the progress dialog or onDestroy can stop it.
	 */
	TrackInfoTask pendingLoader;

	/**
	 * Compared by isNewUri: a live stream whose URI equals this value skips the network fetch. It
	 * is carried across recreation in the bundle.
	 */
	volatile String lastFailedUri;

	/**
	 * True when Playlist.isExpandable reports that the track arrays need expanding. The playlist
	 * then goes through the manager service for loading, expanding and saving, and the refresh
	 * menu item is offered.
	 */
	private boolean playlistExpandable;

	/**
	 * When true, refreshList and the audio connection start track 0 if the player is free, then
	 * clear the flag.
	 */
	private boolean refreshPlayFirst;

	private boolean retainingInstance;

	/**
	 * Many handlers call recyclerView.getAdapter() without a null check, so onCreate must set this
	 * before any broadcast or click arrives.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set in onCreateOptionsMenu only while needsRefresh holds, and null otherwise. While it is
	 * null, showRefreshProgress and hideRefreshProgress only update the refreshing flag.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when refresh progress was requested before the menu existed; onCreateOptionsMenu shows
	 * it then. Saved across recreation.
	 */
	private boolean refreshing;
	/**
	 * Decides whether the refresh menu item is kept; it is true for expandable playlists.
	 */
	private boolean needsRefresh;

	/*
	 * Track info state.
	 */
	boolean showingTrackInfo;

	/**
	 * Receiver that notifies the Activity when the state of the MediaPlayer changes
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Handles received broadcast messages sent from the Service.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored unless the player holds this activity's playlist, so
			// playback of another list never moves these controls.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.STATE");
				intent.getIntExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws for a missing or unknown name, so the service must send a
				// PlayerState constant name.
				switch (PlayerState.valueOf(stateString)) {
				// A track is starting: its title is shown, the pause button appears, blinking
				// stops and the position resets to zero.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopStatusBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				// onStop nulls seekBar, so it is looked up again here. The title is blanked only
				// when it shows a real track, not when it is null or already the no-track text.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopStatusBlink();
					if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					stopStatusBlink();
					break;

				// Paused shows the play button and blinks the current time until stopStatusBlink
				// stops it.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;

				default:
					break;
				}

				// Any state change redraws the rows, so each row's play state follows the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.POSITION_CHANGED".equals(action)) {
				// With no seek bar the broadcast is ignored; otherwise the position extra drives
				// both the bar and the time text.
				if (seekBar != null) {
					int currentPosition = intent.getIntExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
			} else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.NOW_PLAYING_TEXT");

				// An empty text shows the no-track message. A real text that arrives while the
				// player is stopped and a track title is showing blanks the title instead; for
				// example, stopped with "Rain" shown and "Rain" incoming gives "".
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == PlayerState.Stopped) {
						if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.ERROR".equals(action)) {
				// A null message leaves the title as it is.
				String errorMessage = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Receiver for audio cache service notifications.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receiver that lets the activity know that a playlist operation has completed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles responses from the playlist manager service.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376410.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				/*
				 * The playlist has been loaded.
				 */
				boolean merge = false;

				// merge is decided before the field is replaced, by comparing the player's list
				// with the old playlist. A player with no playlist also merges, and with no player
				// there is no merge.
				if (audioService == null) {
					merge = false;
				} else if (audioService.getPlaylist() == null) {
					merge = true;
				} else if (audioService.getPlaylist().isSamePlaylist(playlist)) {
					merge = true;
				} else {
					merge = false;
				}

				// The modes are read before the playlist changes, because getRepeatMode and
				// getShuffleMode fall back to the playlist's own fields. The new playlist then
				// inherits them.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				// This local shadows the field, so the field is written through Audio376410.this
				// below.
				Playlist playlist = Audio376410_PlaylistManager.getCurrentPlaylist();

				/*
				 * Did we get a playlist back?
				 */
				if (playlist != null) {
					Audio376410.this.playlist = playlist;
					Audio376410.this.playlist.repeatMode = repeat;
					Audio376410.this.playlist.shuffleMode = shuffle;

					// mergePlaylist moves the new list's current index to the track the player is
					// on and hands the list to the player.
					mergePlaylist(Audio376410.this.playlist);

					refreshList();

					updateShuffleIcon(getShuffleMode());

					updateRepeatIcon(getRepeatMode());

					// Writes the newly loaded list back through the manager's SAVE action.
					savePlaylist();

					// Repeats the hand-over for the merge case and resets the player's
					// currentIndex field to 0.
					if (merge) {
						audioService.setPlaylist(Audio376410.this.playlist);
						audioService.currentIndex = 0;
					}

					/*
					 * Enable the seekbar.
					 */
					updateSeekBar();
					// A player that is paused on this list starts the time blinking again.
					if (audioService != null && isCurrentPlaylistPlaying()) {
						PlayerState state = audioService.getPlaybackState();
						if (state == PlayerState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				/*
				 * The file was not found.  Expand the playlist instead.
				 */
				expandPlaylist();
			} else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376410.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				/*
				 * The playlist manager has expanded the playlist.  First, check to see if the
				 * service is playing this playlist.
				 */
				boolean merge = false;

				if (audioService == null) {
					merge = false;
				} else if (audioService.getPlaylist() == null) {
					merge = true;
				} else if (audioService.getPlaylist().isSamePlaylist(playlist)) {
					merge = true;
				} else {
					merge = false;
				}

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist playlist = Audio376410_PlaylistManager.getCurrentPlaylist();

				// Same steps as for a loaded playlist, except that the list is not saved here and
				// the seek bar is not updated. The expand request already carries
				// SAVE_AFTER_EXPANDING.
				if (playlist != null) {
					Audio376410.this.playlist = playlist;
					Audio376410.this.playlist.repeatMode = repeat;
					Audio376410.this.playlist.shuffleMode = shuffle;

					mergePlaylist(Audio376410.this.playlist);

					refreshList();

					updateShuffleIcon(getShuffleMode());

					updateRepeatIcon(getRepeatMode());

					if (merge) {
						audioService.setPlaylist(Audio376410.this.playlist);
						audioService.currentIndex = 0;
					}
				}
				// Progress is hidden even when no playlist came back.
				hideRefreshProgress();
			} else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376410.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.STATUS");

				if (status != null) {
					// Enum.valueOf throws on an unknown status. Only an expansion error hides the
					// refresh progress; other statuses change nothing.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Called when the Activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/*
		 * Initialize the local broadcast manager, for receiving notifications from the background audio service.
		 */
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio376410_activity_title);

		// The transport controls are inflated from the stub before the button lookups below, which
		// need them in the view tree.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id, so it can still be found as
			// R.id.music_controls.
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControls = musicControlsStub.inflate();
			if (musicControls == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		/*
		 * Assign button handlers.
		 */
		if (playButton == null) {
			// Play and pause are cached in fields, which updatePlayPauseButtons also fills lazily.
			// The other buttons are only wired to onClick.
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

		/*
		 * Save a reference to the recyclerView.
		 */
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// setHasFixedSize lets the list skip re-measuring itself when its items change.
		recyclerView.setHasFixedSize(true);

		/*
		 * Set the layout manager.
		 */
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			// appNameId is only used as an argument to AppUtils.getAppName for the fallback
			// share text.
			appNameId = AppUtils.getAppNameId(this);
		}

		boolean refreshFromNet = false;
		// Restores state; these keys must match the ones written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastFailedUri = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

			// A saved pending item means a track info fetch was under way. That later forces the
			// playlist load to use a zero max age.
			if (pendingItem != null) {
				refreshFromNet = true;
			} else {
				refreshFromNet = false;
			}

			/*
			 * Restore state for the track info dialog, if necessary.
			 */
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The saved title is shown again before the player connection can update it.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			refreshFromNet = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack names a track to start once both the playlist and the player are
			// ready. refreshList or the audio connection consumes it, and -1 means none.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		refreshPlayFirst = false;

		// If the manager is already busy, no new load is started and its broadcast will deliver
		// the playlist. On a first creation expandability is computed here, while after recreation
		// the restored values stand.
		if (Audio376410_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio376410_track_types, R.array.Audio376410_track_files);
				needsRefresh = playlistExpandable;
			}
			/*
			 * Playlist manager is running--possibly loading or expanding a playlist right
			 * now.
			 */
			if (Audio376410_PlaylistManager.isExpanding(this)) {
				// Only an expansion shows progress; a plain load does not.
				showRefreshProgress();
			}
		} else {
			/*
			 * The playlist manager isn't running. Start it up.
			 */
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio376410_track_types, R.array.Audio376410_track_files);

			// Expandable lists load the saved JSON file with a one-day max age, or with 0 when a
			// track info dialog or fetch is being restored.
			if (playlistExpandable) {
				needsRefresh = true;

				long checkInterval = DEFAULT_EXPIRATION_TIME;

				if (showingTrackInfo || refreshFromNet) {
					checkInterval = 0;
				}
				loadPlaylist(checkInterval);
			} else {
				/*
				 * Read the track list from the array resources for this activity.
				 */
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Non-expandable lists are built here from four parallel arrays and shown at once,
				// without the manager. They use the same id as expandPlaylist.
				expander.id = "Audio376410/playlist_4";
				expander = expander.fromResources(
						this,
						R.array.Audio376410_track_files,
						R.array.Audio376410_track_titles,
						R.array.Audio376410_track_descriptions,
						R.array.Audio376410_track_types
						);
				expander.expandMode = ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();

				refreshList();
			}
		}

		/*
		 * Pressing the volume control changes the music stream volume, instead of changing the ringtone.
		 */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The ad is requested again in onDelayedAdLoad.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		/*
		 * Remember the current display rotation.
		 */
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Passing -1 takes the active colour from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * The track info dialog gets a freshly inflated view that onPrepareDialog fills, and closing
	 * it either way clears showingTrackInfo. Cancelling the progress dialog stops the fetch and
	 * removes the dialog, so the next showDialog builds it anew and onPrepareDialog starts a new
	 * fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			infoView = inflater.inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title)
				   .setView(infoView)
				   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					   @Override
					   public final void onClick(DialogInterface dialog, int which) {
						   showingTrackInfo = false;
					   }
				   })
				   .setOnCancelListener(new DialogInterface.OnCancelListener() {

					   @Override
					   public final void onCancel(DialogInterface dialog) {
						   showingTrackInfo = false;
					   }
				   });
			dialog = builder.create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Only a running fetch is cancelled here; without one, the cancel just
					// dismisses the dialog.
					if (pendingLoader != null) {
						pendingLoader.cancel(true);
						pendingLoader = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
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

	/**
	 * The share item is kept as an always-visible action when shareActionEnabled is set, and
	 * removed otherwise. The refresh item is kept only for expandable lists, and progress
	 * requested before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshing) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		/*
		 * Try again to load the ad.
		 */
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stops a running info fetch and the blinker before the superclass teardown.
	 */
	@Override
	public void onDestroy() {
		if (pendingLoader != null) {
			pendingLoader.cancel(true);
			pendingLoader = null;
		}
		pendingItem = null;
		audioService = null;
		blinker.stop();

		super.onDestroy();
	}

	/**
	 * Handles the toolbar menu. Items that leave consumed false are passed on to the superclass
	 * handler.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;

		switch (item.getItemId()) {
		// Always answers with a no-current-track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			consumed = true;
			break;

		case R.id.share:
			String description = "";

			// Before the player has prepared a track, the playlist's current item is described.
			// After that, the description is the player's now-playing text plus the current item's
			// shareable URI.
			if (audioService == null || !audioService.isPrepared()) {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					/*
					 * We haven't played an item yet, but it's in the playlist.
					 */
					description = describeTrack(playlist.getCurrentItem());
				}
			} else {
				String nowPlayingText = audioService.getNowPlayingText();

				/*
				 * We are playing an item.  Share the currently playing item.
				 */
				if (nowPlayingText != null && nowPlayingText.length() > 0 &&
						!nowPlayingText.equals(getString(R.string.no_track))) {
					description = getString(R.string.listening_to, nowPlayingText);
				}
				AudioItem currentItem = audioService.getCurrentItem();

				if (currentItem != null) {
					if (currentItem.hasShareableUri()) {
						if (description.length() > 0) {
							description += " ";
						}
						description += currentItem.uri;
					}
				}
			}

			// Falls back to the app name when nothing could be described.
			if(description.length() == 0) {
				description = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
			}

			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(share);

			consumed = true;
			break;

		case R.id.refresh:
			// The scroll position is saved first, so the rebuilt list can return to it through
			// refreshList.
			saveScrollPosition();

			/*
			 * Immediately expand the playlist.
			 */
			expandPlaylist();

			getEventName();

			getActivityTitleForAnalytics();

			consumed = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				// The stop action is sent to the player service as a start command, not as a
				// direct call.
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
			consumed = true;
			break;

		case R.id.shuffle_mode_off:
			// The shuffle items leave consumed false, so they also reach the superclass.
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;

		case R.id.repeat_mode_off:
			// With no playlist, the repeat items are ignored here and then reach the superclass.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				consumed = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;

		default:
			break;
		}
		if (!consumed) {
			consumed = super.onOptionsItemSelected(item);
		}

		return consumed;
	}

	/**
	 * Each time the menu opens, checks the radio items that match the current shuffle and repeat
	 * modes. A repeat mode with no case falls to the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem submenu = menu.findItem(R.id.shuffle_mode);
		if (submenu != null) {
			SubMenu subSubmenu;
			MenuItem submenuItem;

			subSubmenu = submenu.getSubMenu();
			if (subSubmenu != null) {
				submenuItem = subSubmenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		submenu = menu.findItem(R.id.repeat_mode);
		if (submenu != null) {
			SubMenu subSubmenu;
			MenuItem submenuItem;

			subSubmenu = submenu.getSubMenu();
			if (subSubmenu != null) {
				int 		menuId;
				RepeatMode	repeatMode = getRepeatMode();

				menuId = R.id.repeat_mode_off;

				switch (repeatMode) {
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;

				case OFF:
				default:
					break;
				}

				submenuItem = subSubmenu.findItem(menuId);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Each time the activity leaves the foreground, saves the list position and the playlist's
	 * state and current track to the activity's preferences.
	 */
	@Override
	public void onPause() {
		super.onPause();

		/*
		 * Save playlist state.
		 */
		saveScrollPosition();

		retainingInstance = false;
	}

	/**
	 * For the info dialog, fills the views from the trackInfo fields; for the progress dialog,
	 * starts the fetch for pendingItem. Each info section shows its heading, line and text only
	 * when its string is non-empty. setTrackInfoFields sets artist, album and year to empty, so
	 * those sections stay hidden for fetched info.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && infoView != null) {
				TextView titleText = (TextView) infoView.findViewById(R.id.title_text);

				if (titleText != null) {
					String titleValue;

					// An empty title shows the no-title text.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleValue = trackInfoTitle;
					} else {
						titleValue = getString(R.string.track_has_no_title);
					}
					titleText.setText(titleValue);
				}

				View artistHeading = infoView.findViewById(R.id.artist_heading);
				View artistLine = infoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);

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

				View albumHeading = infoView.findViewById(R.id.album_heading);
				View albumLine = infoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) infoView.findViewById(R.id.album_text);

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

				View yearHeading = infoView.findViewById(R.id.year_heading);
				View yearLine = infoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) infoView.findViewById(R.id.year_text);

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

				View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);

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

				View descriptionHeading = infoView.findViewById(R.id.description_heading);
				View descriptionLine = infoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);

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

						/*
						 * Re-align the scroll view to use the restored scroll position.
						 */
						final ScrollView scroll = (ScrollView) infoView.findViewById(R.id.scrollview);
						// Posting defers the scroll until after layout, when the restored
						// infoScrollY can take effect.
						if (scroll != null) {
							scroll.post(new Runnable() {
								@Override
								public final void run() {
									scroll.scrollTo(0, infoScrollY);
								}
							});
						}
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
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The fetch depends on the item: live streams read stream metadata with
			// DownloadHelper, assets are read from their file descriptor, and other items are read
			// by MetadataTask from their URI. The asset and URI paths report to showTrackInfo
			// through the listener.
			if (pendingItem != null) {
				final AudioItem audioItem = pendingItem;

				if (audioItem.type.isLiveStream()) {
					// A stream whose url equals lastFailedUri skips the network fetch and shows the
					// dialog with empty metadata straight away.
					if (isNewUri(audioItem.uri)) {
						pendingItem = audioItem;
						/*
						 * Obtain the stream metadata.
						 */
						DownloadHelper loader = new DownloadHelper(new Audio376410TrackInfoDownloadCallback(this, audioItem));
						pendingLoader = loader;
						loader.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, TrackInfo.empty());
					}
				} else {
					pendingItem = audioItem;

					TrackInfoListener callback = new TrackInfoListener() {
						@Override
						public final void onTrackInfo(TrackInfo trackInfo) {
							showTrackInfo(audioItem, trackInfo);
						}
					};

					if (audioItem.isAsset()) {
						AssetTrackInfoTask loader = new AssetTrackInfoTask(callback);
						pendingLoader = loader;
						try {
							String assetUrl = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;

							// Assets sit under the playlist folder when one is set; for example,
							// folder sounds and URI a.mp3 open sounds/a.mp3.
							if (folder != null && !"".equals(folder)) {
								assetUrl = folder + "/" + assetUrl;
							}

							loader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUrl)});
						} catch (IOException e) {
							// A missing asset clears the fetch and shows empty info. The dialog
							// change is posted, so it runs after this callback returns.
							e.printStackTrace();

							pendingLoader = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(audioItem, TrackInfo.empty());
									}
								});
							}
						}
					} else {
						MetadataTask loader = new MetadataTask(callback);
						pendingLoader = loader;
						loader.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				// With no pending item, as after a restore in which the fetch had already
				// finished, the progress dialog is removed on the next loop turn.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * requestCode is the set-sound group id that was passed to requestPermissions. A grant sets
	 * that sound for the stored track, and a denial does nothing. The pending fields are cleared
	 * for every code, including codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case GROUP_SET_RINGTONE_ID:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case GROUP_SET_NOTIFICATION_SOUND_ID:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case GROUP_SET_ALARM_SOUND_ID:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return from the stopped state, an expandable list is refreshed according to the status
	 * the manager last recorded. EXPANDED re-expands, SAVED reloads with a one-day max age, and
	 * any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		/*
		 * Reload or re-expand the playlist, depending on what the playlist manager last did.
		 */
		if (playlistExpandable) {
			PlaylistStatus status;

			AdManager.reset();
			status = Audio376410_PlaylistManager.loadSavedStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DEFAULT_EXPIRATION_TIME);
			}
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

	/**
	 * These keys must match the reads in onCreate. The dialog scroll is saved only while the
	 * dialog and its view exist; otherwise the key is absent and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saving the item lets onCreate and onPrepareDialog restart an interrupted fetch.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastFailedUri);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && infoView != null) {
			/*
			 * Save the current scroll position.
			 */
			View scroll = infoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				infoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}

		/*
		 * Save state for the track info dialog.
		 */
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshing);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, binds both services, registers the three local receivers and
	 * refreshes the seek bar. onStop undoes each of these steps.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		/*
		 * Start the audio service.
		 */
		if (!serviceBound && !bindRequested) {
			// bindRequested blocks a second bind while the first connection is still pending.
			bindRequested = true;

			Intent i = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYER_TYPE", 0);
			bindService(i, audioConnection, BIND_AUTO_CREATE);
			// cacheBound takes the result of bindService, so onStop unbinds only a binding that
			// was accepted.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null, and onStop nulls
		// the fields, so each start registers each receiver once.
		if (audioServiceReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.STATE_CHANGED");

			statusIntentFilter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statusIntentFilter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.POSITION_CHANGED");
			statusIntentFilter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.TRACK_CHANGED");
			statusIntentFilter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			/*
			 * Create a new AudioServiceReceiver
			 */
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.RINGTONE_SET");

			statusIntentFilter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, statusIntentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376410.PlaylistManager.broadcast.PLAYLIST_LOADED");

			statusIntentFilter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			statusIntentFilter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376410.PlaylistManager.broadcast.PLAYLIST_SAVED");
			statusIntentFilter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376410.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			statusIntentFilter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376410.PlaylistManager.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, statusIntentFilter);
			}
		}

		// Usually runs before the audio connection arrives, so it shows the stopped state.
		// onServiceConnected updates it again.
		updateSeekBar();
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding. It then cancels the
	 * cache sync, unbinds, unregisters, and drops the cached views that updateSeekBar and
	 * setTrackTitle look up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			/*
			 * Save the playlist.
			 */
			if (!Audio376410_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind after a connection, or while one is still pending.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);

			/*
			 * Reset the connection flags.
			 */
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These two views are looked up again on next use.
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means no toolbar colour, and the panel keeps its background.
		if (color != -1) {
			toolbarColor = color;

			LinearLayout playControlsPanel = (LinearLayout) findViewById(R.id.music_controls);

			if (playControlsPanel != null) {
				playControlsPanel.setBackgroundColor(toolbarColor);
			}
		}

		// The given text colour becomes the tint of the transport controls.
		applyThemeColors(textColor);
	}

	/**
	 * Plays the track the user clicked on.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Fills the context menu for a track in the list.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
		// Each entry's item id is the row position and its group is the action, which
		// onContextItemSelected decodes. Invalid positions get no menu, and track info is offered
		// only when the item exists.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem	audioItem = playlist.getItem(position);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(GROUP_TRACK_INFO_ID, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtones are offered only on devices with telephony.
			if (ringtoneEnabled && isPhoneDevice()) {
				menu.add(GROUP_SET_RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(GROUP_SET_NOTIFICATION_SOUND_ID, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(GROUP_SET_ALARM_SOUND_ID, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(GROUP_SHARE_TRACK_ID, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio376410_activity_title);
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint () {
		/*
		 * Mediaplayer should just keep playing.
		 */
	}

	/**
	 * On return from the system write-settings screen: if access was granted and an action is
	 * pending, checkPermissionThenSet continues with the storage permission step. Otherwise the
	 * pending action is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					checkPermissionThenSet(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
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

	/**
	 * Handle all ClickListener events from mediaplayer UI elements: buttons.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		// Play hands this playlist to the player and starts the playlist's current track, or track
		// 0 when there is no playlist. Previous and next go to the player when it holds this list;
		// otherwise they only move the local selection.
		int id = v.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);

				audioService.currentIndex = 0;

				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
				i.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYER_TYPE", 0);
				startService(i);

				getEventName();

				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
		} else if (id == R.id.prev) {
			if (isCurrentPlaylistPlaying()) {
				Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(i);
			} else if (playlist != null) {
				/*
				 * Select the previous item
				 */
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(i);
			} else if (playlist != null) {
				playlist.advance(AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			/*
			 * Toggle between shuffle and sequential modes.
			 */
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at
			// each step.
			RepeatMode repeatMode = getRepeatMode();
			/*
			 * Off, 1 track, all tracks.
			 */
			switch(repeatMode) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Performs the function chosen from a track's context menu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// An item id of -1 carries no position and goes to the superclass. Handled groups return
		// true even when their checks stopped the action.
		int viewItemIndex = menuItem.getItemId();

		if (viewItemIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}

		/*
		 * The menu ID contains the index of the item that was selected, and the group ID the
		 * function to perform on the item.
		 */
		switch (menuItem.getGroupId()) {
		case GROUP_TRACK_INFO_ID:
			// pendingItem must be set before showDialog, because onPrepareDialog reads it to start
			// the fetch.
			if (playlist != null) {
				AudioItem item = playlist.getItem(viewItemIndex);

				if (item != null) {
					pendingItem = item;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;

		case GROUP_SET_RINGTONE_ID:
			if (!ringtoneEnabled) {
				break;
			}
			// Setting a sound needs write-settings access first. Without it,
			// requestWriteSettingsPermission asks for it, and onActivityResult later resumes here.
			if (canWriteSettings()) {
				checkPermissionThenSet(GROUP_SET_RINGTONE_ID, viewItemIndex);
			} else {
				requestWriteSettingsPermission(GROUP_SET_RINGTONE_ID, viewItemIndex);
			}
			break;

		case GROUP_SET_NOTIFICATION_SOUND_ID:
			if (!notificationEnabled) {
				break;
			}
			if (canWriteSettings()) {
				checkPermissionThenSet(GROUP_SET_NOTIFICATION_SOUND_ID, viewItemIndex);
			} else {
				requestWriteSettingsPermission(GROUP_SET_NOTIFICATION_SOUND_ID, viewItemIndex);
			}
			break;

		case GROUP_SET_ALARM_SOUND_ID:
			if (!alarmEnabled) {
				break;
			}
			if (canWriteSettings()) {
				checkPermissionThenSet(GROUP_SET_ALARM_SOUND_ID, viewItemIndex);
			} else {
				requestWriteSettingsPermission(GROUP_SET_ALARM_SOUND_ID, viewItemIndex);
			}
			break;

		case GROUP_SHARE_TRACK_ID:
			if (!shareEnabled) {
				break;
			}

			Intent share = null;

			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else {
				AudioItem item = playlist.getItem(viewItemIndex);

				if (item == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else {
					String description = describeTrack(item);
					if (description.length() == 0) {
						description = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
					}

					share = new Intent(Intent.ACTION_SEND);
					share.setType("text/plain");
					share.putExtra(Intent.EXTRA_TEXT, description);
				}
			}

			if (share != null) {
				startActivity(share);
			}
			break;

		case GROUP_PLAY_ITEM_LATER:
			// Queues a download whose completion fires a play command for this track. The play
			// intent carries the index, the playlist id, the manager prefix, the title, and a
			// further PendingIntent that reloads the playlist from its JSON file.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(viewItemIndex);

				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					/*
					 * Schedule the intent that will trigger the audio service to play the item
					 * once it is downloaded.
					 */
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = this.playlist;
					String title = audioItem.title;

					Intent playIntent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.TRACK_INDEX", viewItemIndex);
					playIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYER_TYPE", 0);

					if (currentPlaylist != null) {
						playIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio376410_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.TITLE", title);
					}

					// Each PendingIntent gets its own IdGenerator request code, so requests for
					// different tracks stay distinct instead of matching and replacing one
					// another.
					Intent playlistLoaderIntent = Audio376410_PlaylistManager.createLoadIntent(this, "Audio376410_playlist.json");
					playIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), playlistLoaderIntent, 0));

					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

					if (pendingIntent != null) {
						if (cacheService != null) {
							cacheService.queueDownload(audioItem.uri, false, true, pendingIntent);
						} else {
							// With no bound cache service, the same request is sent as a DOWNLOAD
							// command.
							Intent request = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

							request.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.FROM_URI", audioItem.uri);
							request.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.AUTOPLAY", true);
							request.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(request);
						}

						getEventName();

						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case GROUP_DOWNLOAD_AUDIO_ITEM:
			// A plain download without autoplay, sent through the bound service or as a DOWNLOAD
			// command.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(viewItemIndex);

				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					/*
					 * Download the item.
					 */
					if (cacheService == null) {
						Intent request = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

						request.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.FROM_URI", audioItem.uri);
						request.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.AUTOPLAY", false);
						startService(request);
					} else {
						cacheService.download(audioItem.uri);
					}
				}
			}
			break;

		case GROUP_REMOVE_AUDIO_ITEM:
			// Cancelling needs the bound cache service; without it nothing happens.
			if (playlist != null && cacheService != null) {
				AudioItem item = playlist.getItem(viewItemIndex);

				if (item != null) {
					cacheService.cancelDownload(item.uri);
				}
			}
			break;

		case GROUP_PLAY_ITEM:
		case GROUP_PLAY_LIST:
			playTrack(viewItemIndex);

			getEventName();

			getActivityTitleForAnalytics();
			break;

		case GROUP_PAUSE_CURRENT_TRACK:
			// Pause and stop act only when the chosen row is the current item of the player's copy
			// of this playlist. Resume playback is turned off first.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(viewItemIndex)) {
				audioService.currentIndex = 0;
				audioService.setResumePlayback(false);
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
			break;

		case GROUP_STOP_CURRENT_TRACK:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(viewItemIndex)) {
				audioService.currentIndex = 0;
				audioService.setResumePlayback(false);
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
			break;

		case GROUP_REWIND_CURRENT_TRACK:
			// The playing row is sought back to 0 and its saved progress cleared. A row that isn't
			// playing only has its progress cleared, which needs the cache service.
			if (audioService != null && playlist != null) {
				boolean rewound = false;

				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(viewItemIndex)) {
					audioService.currentIndex = 0;
					audioService.setResumePlayback(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(viewItemIndex), 0);
					}
					rewound = true;
				} else if (cacheService != null) {
					/*
					 * The item isn't playing.  Reset its progress so it will start from the beginning.
					 */
					cacheService.setItemProgress(playlist.getUri(viewItemIndex), 0);
					rewound = true;
				}

				if (rewound) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case GROUP_DELETE_AUDIO_ITEM:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(viewItemIndex);

				if (audioItem != null) {
					if (cacheService == null) {
						Intent request = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

						request.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.FROM_URI", audioItem.uri);
						startService(request);
					} else {
						cacheService.deleteItem(audioItem.uri);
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
	 * -1 means no colour was given, so the active colour comes from the toolbar theme; a missing
	 * theme keeps the previous colour. The inactive colour also comes from the theme, defaulting
	 * to the active one.
	 */
	private void applyThemeColors(int color) {
		/*
		 * Get the colors from the toolbar theme, unless one was given.
		 */
		if (color != -1) {
			activeColor = color;
		} else {
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

			if (themeId != 0) {
				activeColor = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, themeId));
			}
		}

		// The inactive colour starts equal to the active one and is replaced by the theme's colour
		// when a toolbar theme exists. Shuffle and repeat take it here until their update methods
		// retint them.
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

		if (themeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeId), activeColor);
		}

		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleText = (TextView) findViewById(R.id.track_title);
		if (trackTitleText != null) {
			trackTitleText.setTextColor(activeColor);
		}
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView durationText = (TextView) findViewById(R.id.time_total);
		if (durationText != null) {
			durationText.setTextColor(activeColor);
		}
	}

	/**
	 * Asks the manager to load the saved JSON file, subject to the given max age. The outcome
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long expirationTimeInMilliseconds) {
		Intent i = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376410.PlaylistManager.action.LOAD", null, this, Audio376410_PlaylistManager.class);

		i.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME", "Audio376410_playlist.json");
		i.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTimeInMilliseconds);
		startService(i);
	}

	/**
	 * One listener serves both buttons and tells them apart by which.
	 */
	private void showConfirmDialog(String description, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

		dialogBuilder
			.setMessage(description)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * Closes the progress dialog and shows the track info dialog for the item.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackInfo metadata) {
		// Clears the fetch state at once, while the dialog swap is posted to the handler.
		pendingLoader = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfoFields(audioItem, metadata);
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewUri(audioItem.uri);
				}
			});
		}
	}

	/*
	 * Hooks for the track info helpers, in the order showTrackInfo does these steps.
	 */
	void clearTrackInfoTask() {
		pendingLoader = null;
	}

	void clearTrackInfoItem() {
		pendingItem = null;
	}

	void resetTrackInfoScroll() {
		infoScrollY = 0;
	}

	/**
	 * Fills the track info dialog fields from the item and its stream metadata.
	 */
	private void setTrackInfoFields(AudioItem audioItem, TrackInfo metadata) {
		String shoutcast;

		// TrackInfo.empty() is compared by reference. With metadata, a non-empty song title
		// follows the item title after a blank line, for example "Rain", two line breaks, then
		// "Live set". The status text lists online state, current and unique listeners, peak,
		// maximum and bitrate, one per line.
		if (metadata != null && metadata != TrackInfo.empty()) {
			String nl = System.getProperty("line.separator");

			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.title + nl + nl + metadata.getSongTitle();
			} else {
				trackInfoTitle = audioItem.title;
			}

			StringBuilder shoutcastBuilder = new StringBuilder();

			shoutcastBuilder.append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
			shoutcastBuilder.append(nl);
			shoutcastBuilder.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
			shoutcastBuilder.append(nl);
			shoutcastBuilder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
			shoutcastBuilder.append(nl);
			shoutcastBuilder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
			shoutcastBuilder.append(nl);
			shoutcastBuilder.append(getString(R.string.metadata_bitrate, metadata.bitrate));

			shoutcast = shoutcastBuilder.toString();
		} else {
			/*
			 * No additional metadata about the track.  Just use the title in the item itself.
			 */
			trackInfoTitle = audioItem.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are cleared here, so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Update the shuffle icon according to the shuffle mode
	 */
	private void updateShuffleIcon(ShuffleMode mode) {
		// SEQUENTIAL, and any mode without its own case, shows the shuffle drawable in the
		// inactive colour.
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (imageButton != null) {
			/*
			 * Pick the correct icon to show.
			 */
			switch(mode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				// Shuffle keeps the current drawable and only takes the active colour.
				imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to this playlist and to the player's list, persists it, and optionally
	 * shows a toast. The player's list is shuffled only when hasSameOrder says it differs from
	 * this one, or when this activity has no playlist.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList;

		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		} else {
			serviceList = null;
		}

		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			/*
			 * Re-shuffle the service's playlist unless it contains this activity's playlist.
			 */
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				boolean shuffle = false;

				if (playlist == null) {
					shuffle = true;
				} else if ( !serviceList.hasSameOrder(playlist) ) {
					shuffle = true;
				}

				if (shuffle) {
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		// Saved under PLAYLIST_MODE, which getShuffleMode reads first.
		SharedPreferences preferences = getPrefs();
		SharedPreferences.Editor editor;

		if (preferences != null && (editor = preferences.edit()) != null) {
			editor.putString("PLAYLIST_MODE", shuffleMode.name());
			editor.commit();
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Sets the mode on the player and the playlist, retints the icon, and saves it under
	 * REPEAT_MODE, which getRepeatMode reads first.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

		SharedPreferences preferences = getPrefs();
		SharedPreferences.Editor editor;

		if (preferences != null && (editor = preferences.edit()) != null) {
			editor.putString("REPEAT_MODE", repeatMode.name());
			editor.commit();
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * One Toast is reused, so a quick series of mode changes replaces the text instead of queuing
	 * toasts.
	 */
	private void showToast(String toastMessage) {
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/**
	 * Selects trackIndex in this playlist. When the adapter has that item and the player is bound,
	 * it gives the player this playlist and sends a play command for the index. titleView is
	 * dropped so the title is looked up afresh, and if the binding was lost the play intent also
	 * binds again.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null? adapter.getItem(trackIndex) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.currentIndex = 0;
			audioService.setResumePlayback(false);

			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.TRACK_INDEX", trackIndex);
			startService(i);
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(i, audioConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * ONE_TRACK and ALL_TRACKS use their drawables in the active colour. OFF and any other mode
	 * use the plain repeat drawable in the inactive colour.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (indicator != null) {
			/*
			 * Pick the correct icon to show.
			 */
			switch(repeatMode) {
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int resId;

		switch (soundType) {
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
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(resId);
	}

	/**
	 * trackIndex is a playlist position; invalid positions report that the item couldn't be found.
	 * Live streams can't be set, and ringtones need a phone device.
	 */
	private void setAsSound(final int trackIndex, final int soundType) {
		// Checks run in this order: mounted external storage, a playlist, a valid item, not a live
		// stream, and a phone for ringtones. Each failure shows a toast. SetRingtoneService then
		// receives the item, the playlist folder and the type, and its broadcasts reach
		// SetRingtoneReceiver.
		if (!isExternalStorageMounted()) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG
			).show();
			return;
		}

		if (playlist == null) {
			/*
			 * The audio track list wasn't loaded.
			 */
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			AudioItem item = playlist.isValidIndex(trackIndex)? playlist.getItem(trackIndex) : null;

			if (item == null) {
				/*
				 * The selected audio track could not be retrieved from the playlist.
				 */
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else {
				/*
				 * Invoke the SetRingtoneService to get a local copy of the sound and set it.
				 */
				if (item.type.isLiveStream()) {
					Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
							Toast.LENGTH_LONG
					).show();
				} else if (!isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(
							this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG
							).show();
				} else {
					Intent i = new Intent(this, SetRingtoneService.class);

					i.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.AUDIO_ITEM", item);
					i.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					i.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(i);
				}
			}
		}
	}

	/**
	 * Looks the view up lazily and does nothing when the layout has no such view.
	 */
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * statusText is updated even without a view, so the saved state keeps the latest title.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(trackTitle);
		}
	}

	/**
	 * Publishes, through setCurrentPlaylist, a playlist built from an expander that holds only the
	 * id, the modes and the owner class. It then sends EXPAND with the four array ids and a
	 * request to save afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent i = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376410.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio376410_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		builder.id = "Audio376410/playlist_4";
		builder.expandMode = ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio376410_PlaylistManager.setCurrentPlaylist(builder.build());

		i.putExtra(
			"com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio376410_track_files
		);
		i.putExtra(
			"com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio376410_track_titles
		);
		i.putExtra(
			"com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio376410_track_descriptions
		);
		i.putExtra(
			"com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio376410_track_types
		);
		i.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME", "Audio376410_playlist.json");
		i.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);

		showRefreshProgress();
	}

	/**
	 * Installs the adapter on the first call or swaps its playlist, restores the saved scroll
	 * position, and then handles a pending autoplay.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio376410));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				boolean samePlaylist = false;

				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// A track starts only when the player is stopped, or paused on a different
				// playlist. For example, autoPlayIndex 3 while the player is playing this list
				// starts nothing. autoPlayIndex is cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					/*
					 * Start playing the specified track.
					 */
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else if (refreshPlayFirst) {
				boolean samePlaylist = false;

				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					/*
					 * Start playing the first track in the refreshed playlist.
					 */
					playTrack(0);
				}
			} else {
				return;
			}

			refreshPlayFirst = false;
		}
	}

	/**
	 * The preferences file that holds PLAYLIST_MODE and REPEAT_MODE. The list position lives in
	 * the activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * loadSavedRepeatMode defaults to OFF, so the playlist and player fallbacks apply only when no
	 * preferences object is returned.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = loadSavedRepeatMode();

		if (repeatMode == null) {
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

	/**
	 * The saved value defaults to SEQUENTIAL, so the fallbacks apply only when no preferences
	 * object is returned.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = loadSavedShuffleMode();

		if (shuffleMode == null) {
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

	private RepeatMode loadSavedRepeatMode() {
		SharedPreferences preferences = getPrefs();

		if (preferences != null) {
			// valueOf throws if the stored name is not a RepeatMode constant.
			return RepeatMode.valueOf( preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()) );
		} else {
			return null;
		}
	}

	private ShuffleMode loadSavedShuffleMode() {
		SharedPreferences preferences = getPrefs();

		if (preferences != null) {
			return ShuffleMode.valueOf( preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()) );
		} else {
			return null;
		}
	}

	/**
	 * Scrolls to the first fully visible row saved by saveScrollPosition, or to row 0 when none
	 * was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null) {
			int listIndex;

			listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScrollPosition() {
		/*
		 * Save the current scroll position.
		 */
		int firstVisibleItem;

		if (layoutManager != null) {
			// -1 means no row is fully visible and is stored as 0. The playlist's playback state
			// and current index are saved alongside it.
			firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor editor;

			if (preferences != null && (editor = preferences.edit()) != null) {
				editor.putInt("listIndex", firstVisibleItem);
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True whenever the player holds this activity's playlist, in any playback state, not only
	 * while it is playing.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return
			audioService != null
				&&
			playlist != null
				&&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * First step of setting a sound: stores the action and track, then offers to open the system
	 * write-settings screen for this package. onActivityResult continues under
	 * REQUEST_WRITE_SETTINGS, and declining or cancelling clears the pending action.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.welbenex.suara.hantu.menyeramkan.terlengkap"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							return;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							return;
						}
					}
				},
				new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
				);
	}

	/**
	 * Before API 23 (Android 6.0), write access needs no runtime grant, so this returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Gives newPlaylist to the player and copies over the player's playback state. When the player
	 * holds a list different from this activity's, that list is changed only if it is the same
	 * playlist as newPlaylist, and newPlaylist's current index then moves to the track playing
	 * now. Without a player or newPlaylist, nothing happens.
	 */
	private void mergePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList;

			serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.validate();

				/*
				 * If the service is playing a different playlist from this activity's, only
				 * touch it when it matches the new playlist.
				 */
				if (!serviceList.matches(playlist)) {
					// A player list that matches neither this activity's playlist nor the new one
					// is left alone.
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}

					/*
					 * Find the index of the track that is playing now.
					 */
					int trackIndex = serviceList.getCurrentIndex();

					// The player's own index is trusted only while it still points at the player's
					// current item. Otherwise the item is looked up in newPlaylist with indexOf
					// and then indexOfUri; for example, index 4 holding another track leads to
					// indexOf, and a result of -1 leads to indexOfUri.
					if (trackIndex == -1 || !AudioItem.isSameTrack(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem mediaPlayerItem = audioService.getCurrentItem();

						if (mediaPlayerItem != null) {
							trackIndex = newPlaylist.indexOf(mediaPlayerItem);
							if (trackIndex == -1) {
								/*
								 * Fall back to looking the track up by its URL.
								 */
								trackIndex = newPlaylist.indexOfUri(mediaPlayerItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index that is still -1 or out of range leaves the current index
					// unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				/*
				 * Set the player state from the service.
				 */
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// The player's currentIndex field is reset to 0 whenever it is given a playlist, here
			// as at every other hand-over in this class.
			audioService.setPlaylist(newPlaylist);
			audioService.currentIndex = 0;
		}
	}

	/**
	 * Receiver for the ringtone service's broadcasts.  Neither broadcast triggers any action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * The playlist travels through setCurrentPlaylist, not through the intent, which carries only
	 * the file name. The static slot is therefore set before the SAVE command is sent.
	 */
	private void savePlaylist() {
		Intent i = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376410.PlaylistManager.action.SAVE", null, this, Audio376410_PlaylistManager.class);

		i.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME", "Audio376410_playlist.json");
		Audio376410_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	/**
	 * @return	True if the device has telephony hardware (or its type can't be determined),
	 * 			false if it has none.
	 */
	private boolean isPhoneDevice() {
		// A missing TelephonyManager counts as a phone, so ringtone options stay available in that
		// case.
		TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();

		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Signals to the user that we are refreshing the list.  If the refresh menu item doesn't
	 * exist yet, remembers to show the progress once it is created.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshing = false;
		} else {
			refreshing = true;
		}
	}

	/**
	 * Stops showing the refresh progress indicator.
	 */
	private void hideRefreshProgress() {
		// Collapses the action view and clears refreshing, so a menu created later shows no
		// progress.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshing = false;
	}

	/**
	 * True if the cached file with the given name exists.
	 */
	private boolean cachedFileExists(String fileName) {
		// A null or empty name, or no bound cache service, counts as missing.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * The single Toast reused by showToast.
	 */
	private Toast toast = null;
	/**
	 * serviceBound is set by onServiceConnected and bindRequested by each bindService call; onStop
	 * clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private PendingCallback pendingCallback;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private Audio376410.CacheSyncTask cacheTask;

	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Whether or not manual ringtone setting is enabled.
	 */
	private boolean ringtoneEnabled = true;
	/**
	 * Whether or not setting the notification sound is enabled.
	 */
	private boolean notificationEnabled = true;
	/**
	 * Whether or not setting the alarm sound is enabled.
	 */
	private boolean alarmEnabled = true;
	/**
	 * Whether or not sharing is enabled.
	 */
	private boolean shareEnabled = true;
	/**
	 * Whether or not share icon button is instead used.
	 */
	private boolean shareActionEnabled = true;

	/**
	 * View references looked up lazily. onStop drops titleView and seekBar, so they are found
	 * again on next use.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;
	private SeekBar seekBar;

	/**
	 * Reference to the background mediaplayer service that's playing the audio.
	 */
	private AudioService audioService;
	/**
	 * Reference to the background caching service that caches audio files.
	 */
	private AudioCacheService cacheService;
	/**
	 * Guards the cache unbind in onStop.
	 */
	private boolean cacheBound;

	int appNameId = -1;
	/**
	 * The action and track waiting on a permission step; -1 means none. The two are always set and
	 * cleared together.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * String that stores the current track name.
	 */
	private String statusText;
	/**
	 * Overwritten from PodcastPreferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	private int toolbarColor;

	/**
	 * May be replaced by the player's own copy in onServiceConnected, after which both share one
	 * object.
	 */
	private Playlist playlist;

	/**
	 * Toggles the current time between visible and invisible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips visibility. blinkVisible starts false, so the first tick hides the
			// time, and stopStatusBlink leaves it visible.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	private int autoPlayIndex = -1;

	/**
	 * Created with the no-argument constructor while the activity is built, so it posts to the
	 * main thread's looper.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Monitor and update the SeekBar as the audio plays.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Refreshes the bar and the time once a second and re-posts itself only while playing.
			// A position of -1 shows 0:00.
			if (audioService != null && seekBar != null) {
				int currentPosition = audioService.getPosition();

				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					/*
					 * Re-post for the next iteration...
					 */
					seekBar.postDelayed(Audio376410.this.progressUpdater, 1000);
				}
			}
		}
	};
	/**
	 * Service connection object for the audio service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Takes the service reference and, if the service is paused on this list, starts the time
		// blinking. It then reconciles playlists: an empty player receives this playlist, and a
		// player already holding the same playlist lends its copy to the activity and the adapter.
		// A pending autoplay or refreshPlayFirst then starts a track, and the mode icons are
		// refreshed.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			if (audioService != null) {
				if (isCurrentPlaylistPlaying()) {
					/*
					 * The service is playing this playlist.  Blink the time if it is paused.
					 */
					if (audioService.getPlaybackState() == PlayerState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();

				if (serviceList == null || serviceList.size() == 0) {
					/*
					 * Assign this activity's playlist to the media player service.
					 */
					audioService.setPlaylist(playlist);
					audioService.currentIndex = 0;
					audioService.setResumePlayback(false);
				} else if (playlist.isSamePlaylist(serviceList)) {
					/*
					 * The service already has this playlist.  Use its copy.
					 */
					playlist = serviceList;
					audioService.currentIndex = 0;
					audioService.setResumePlayback(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}
				if (autoPlayIndex >= 0) {
					/*
					 * Start playing the specified track.
					 */
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					refreshPlayFirst = false;
				} else if (refreshPlayFirst) {
					/*
					 * Start playing the first track in the refreshed playlist.
					 */
					playTrack(0);
					refreshPlayFirst = false;
				}
			}
			updateShuffleIcon(getShuffleMode());

			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Service connection for the audio cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Selects the shared cache file audio_cache.dat on the service, then calls mergeAndDelete
		// with this activity's own cache file name.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio376410_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingCallback = null;
		}
	};

	/**
	 * Updates the seek bar, times and track title from the audio service.
	 */
	private void updateSeekBar() {
		// The bar is looked up afresh on every call because onStop nulls it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			// When no player holds this list, everything is reset to the stopped state and the
			// rows are redrawn.
			if (audioService == null || !isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopStatusBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);

				// Only a prepared player has a duration, which becomes the bar's maximum; for
				// example, a duration of 90000 with a position of 45000 puts the thumb halfway.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when no real track title is showing.
					if (!(titleView != null &&
							statusText != null &&
								!statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getPosition();
					String currentTime;

					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						currentTime = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);

					int duration = audioService.getDuration();
					String durationText;

					if (duration != -1) {
						durationText = TimeFormatter.format(duration);
					} else {
						durationText = "0:00";
					}
					setTotalTime(durationText);

					// Starts the once-a-second progressUpdater loop while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					/*
					 * The service hasn't prepared the player yet.  Just set it to 0.
					 */
					seekBar.setProgress(0);
				}

				// A new listener is set on every call. It seeks only for user drags and only while
				// the player holds this list, but the time text follows the drag in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public final void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							/*
							 * Set the player to the specified position in the stream.
							 */
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only when playing and the player holds this list; otherwise play is
		// shown. When both views exist, exactly one of the two is visible.
		boolean shown = isPlaying && isCurrentPlaylistPlaying();

		/*
		 * Show the play button while not playing, the pause button while playing.
		 */
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (!shown) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (!shown) {
				pauseButton.setVisibility(View.GONE);
			} else {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Stops the current time indicator blinking and leaves it visible.
	 */
	private void stopStatusBlink() {
		// Needs the time view to have been looked up; before that, the call does nothing.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * False for null and for the address last stored in lastFailedUri.
	 */
	private boolean isNewUri(String uri) {
		return
				uri != null
				&&
				!uri.equals(lastFailedUri);
	}
}
