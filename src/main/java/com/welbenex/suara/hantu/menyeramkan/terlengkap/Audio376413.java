package com.welbenex.suara.hantu.menyeramkan.terlengkap;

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
import android.content.res.AssetManager;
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
 * The three interfaces route input here: onClick takes the player buttons wired in onCreate,
 * onItemClick takes row taps from PlaylistAdapter, and onCreateItemContextMenu builds the
 * long-press menu whose choices arrive in onContextItemSelected.
 */
public class Audio376413 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {
    /**
     * Registered in onStart for the STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
     * TRACK_CHANGED and ERROR actions. Every broadcast is ignored unless isPlayingThisPlaylist
     * holds, so a service busy with another playlist never touches this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {

                String stringExtra;
                if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.STATE_CHANGED".equals(action)) {
                    stringExtra = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.STATE");
                    intent.getIntExtra(ARG_PLAYER_TYPE, 0);
                    // The STATE extra must be the name of a PlayerState constant; valueOf throws
                    // on null or on any other string, which would end onReceive with an exception.
                    switch (AudioService.PlayerState.valueOf(stringExtra)) {
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused starts the blinker on the current-time text; the other three
                        // states call stopBlinking, which also leaves the text visible.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;
                        // onStop sets seekBar to null, so a Stopped broadcast that arrives before
                        // updatePlaybackUi runs again has to look the view up first.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The title is blanked only when the shown status is something other
                            // than the no_track string; a no_track message or a null status is
                            // left as it is.
                            if (statusText != null) {
                                if (!statusText.equals(getString(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.no_track))) {
                                    setTrackTitle("");
                                    break;
                                }
                            }
                            break;
                        // Preparing already shows the pause button and the service's now-playing
                        // text, so the controls change as soon as a track is chosen rather than
                        // when audio starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        default:
                            break;
                    }
                    // Any state change redraws every row so the adapter can mark the playing,
                    // paused or stopped track afresh.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position is on the same scale as the seek bar maximum, which
                    // updatePlaybackUi sets from audioService.getDuration(); both the bar and the
                    // time text follow it.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text shows the no_track string. A non-empty text is
                    // blanked while the service is stopped and the shown status is something other
                    // than no_track, so a stopped player does not keep the last title; for example
                    // Stopped with status "Song A" and new text "Song B" gives an empty title
                    // line.
                    stringExtra = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.NOW_PLAYING_TEXT");
                    if (stringExtra != null && stringExtra.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlayerState.Stopped
                                && statusText != null) {
                            if (!statusText.equals(getString(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.no_track))) {
                                stringExtra = "";
                            }
                        }
                    } else {
                        stringExtra = getString(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.no_track);
                    }
                    setTrackTitle(stringExtra);
                } else if (!"com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.TRACK_CHANGED".equals(action)
                        && "com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED is excluded by name and so does nothing; only ERROR reaches
                    // this body, and its message replaces the title line unless it is null.
                    stringExtra = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.ERROR_MESSAGE");
                    if (stringExtra != null) {
                        setTrackTitle(stringExtra);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Answers the requests sent by loadPlaylist, expandPlaylist and savePlaylistState. The
     * playlist itself is not in the intent; it is read from
     * Audio376413_PlaylistManager.getCurrentPlaylist().
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrentPlaylist;
            Playlist newPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376413.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service
                // with the old playlist. It is also true when the service holds no playlist yet,
                // and false when no service is bound.
                isCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap so the new playlist takes the modes already
                // in force here rather than whatever it carried; both getters read the preferences
                // first.
                repeatMode = getEffectiveRepeatMode();
                shuffleMode = getEffectiveShuffleMode();
                newPlaylist = Audio376413_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the handover below and may leave the service
                    // on its own playlist when that differs from both the old and the new one.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    // A loaded playlist is written straight back through the manager, which also
                    // makes it the manager's current playlist again.
                    savePlaylistState();
                    if (isCurrentPlaylist) {
                        // Every setPlaylist call in this class is followed by setting the
                        // service's currentIndex field to 0.
                        audioService.setPlaylist(playlist);
                        audioService.currentIndex = 0;
                    }
                    updatePlaybackUi();
                    // The blinker is restarted because refreshList and updatePlaybackUi can leave
                    // the time text steady while the service sits paused on this playlist.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlayerState.Paused && blinkTask != null) {
                        blinkTask.start();
                    }
                    return;
                }
                return;
            }
            // When the manager reports nothing loaded, the playlist is rebuilt from the resource
            // arrays instead, which also starts the refresh spinner.
            if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same handover as PLAYLIST_LOADED but without a save, since expandPlaylist already
            // asked for SAVE_AFTER_EXPANDING; the spinner stops whether or not a playlist came
            // back.
            if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376413.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getEffectiveRepeatMode();
                shuffleMode = getEffectiveShuffleMode();
                newPlaylist = Audio376413_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.currentIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376413.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376413.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED is excluded by name. For ERROR, the STATUS extra must name a
                // PlaylistStatus constant, as valueOf throws otherwise, and only ERROR_EXPANDING
                // stops the spinner.
                String stringExtra = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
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
            if (!"com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's record for each track with the files on
     * disk, the network state and the service's current track. doInBackground returns whether any
     * record changed, and onPostExecute then redraws the list. The activity field must be set
     * before execute, because doInBackground dereferences it at once.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        Audio376413 activity;

        @Override
        protected final Boolean doInBackground(Void[] args) {
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean connected = ConnectionState.isConnected();
                boolean onWifi = ConnectionState.isOnWifi();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is compared
                    // instead, so currentTrack is false for every row.
                    AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop checks isCancelled on each row, so the cancel in onStop ends it
                    // early.
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String trackUri = item.uri;
                            boolean currentTrack = item.isSameTrack(playingItem);
                            if (activity.cacheService.containsItem(trackUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(trackUri);
                                // An available record stays available only while the device is
                                // connected and its file exists; offline, every available record
                                // is flipped to unavailable and counts as a change.
                                if (cacheItem.available) {
                                    if (!(connected && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setItemAvailable(trackUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unavailable record in DOWNLOADED state becomes available
                                    // again when connected with its file present; otherwise it
                                    // drops back to NONE. Both paths count as a change.
                                    if (connected && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemAvailable(trackUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // This is the state read before the updates above, not the status
                                // just written.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued tracks start downloading only on wifi, and only if they
                                // are downloadable and not a live stream; off wifi they stay
                                // queued.
                                if (onWifi && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any row other than the
                                    // service's current track of this playlist is out of date and
                                    // is turned to STOPPED.
                                    if (!samePlaylist || !currentTrack) {
                                        activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused; when stopped, its record is left alone.
                            if (samePlaylist) {
                                if (currentTrack) {
                                    CacheItem.CacheState newState;
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            newState = CacheItem.CacheState.STREAMING;
                                        } else {
                                            newState = CacheItem.CacheState.PLAYING;
                                        }
                                        activity.cacheService.setItemStatus(trackUri, newState);
                                        changed = true;
                                    } else if (activity.audioService.isPaused()) {
                                        newState = CacheItem.CacheState.PAUSED;
                                        activity.cacheService.setItemStatus(trackUri, newState);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only the availability checks run; no download
                    // starts and no play-state mark is written.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String trackUri = item.uri;
                            if (activity.cacheService.containsItem(trackUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(trackUri);
                                if (cacheItem.available) {
                                    if (!(connected && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setItemAvailable(trackUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (connected && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemAvailable(trackUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Skips the redraw when the task was cancelled or when no record changed.
            if (!this.isCancelled() && result) {
                if (this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private static boolean debugCacheService = true;
    /**
     * Static and shared by all instances; isParentReachable asks it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * The value -1 means no app name id has been read yet; onCreate fills it in once.
     */
    int appNameId = -1;

    /**
     * Both are -1 when no ringtone request is in progress. requestStoragePermissionAndSet and
     * requestWriteSettingsPermission set them; the permission result, the settings result and the
     * dialog cancels reset them. They are not saved in the instance state.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;

    private static final String PREFS_NAME = "com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";

    private Toast toast = null;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Defaults kept until applyThemeColors derives colors from the toolbar theme or a swatch.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private SeekBar seekBar;
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested turns true when
     * bindService is called. Checking both stops onStart from binding twice while a connection is
     * pending, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private static final String STATUS_TEXT = "StatusText";

    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Several places
     * compare it with the no_track string, and it is saved under STATUS_TEXT.
     */
    private String statusText;
    /**
     * True when the refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is there.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists in onCreate
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    private boolean autoPlayPending;

    private boolean retainingInstance;

    /**
     * Switches for the long-press entries and the share action, read by onCreateItemContextMenu,
     * onContextItemSelected and onCreateOptionsMenu.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean blinkOn = false;
    /**
     * Created along with the activity on the main thread, so runnables posted from background
     * callbacks such as showTrackInfo run on the UI thread.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private AudioCacheService cacheService;

    private boolean cacheBound;

    /**
     * Cleared when the cache connection drops.
     */
    private PendingCallback pendingCallback;
    private CacheRefreshTask cacheRefreshTask;

    private AudioServiceReceiver audioServiceReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Inflated in onCreateDialog for dialog 2 and filled from the trackInfo fields in
     * onPrepareDialog; null until that dialog is first created.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog; onSaveInstanceState and onCreate carry them across
     * recreation so the dialog can be filled again.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(3) and cleared by
     * showTrackInfo or a cancel. It is saved as a parcelable, so a fetch cut off by recreation
     * counts as restoring track info in onCreate.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask; // Not saved
    /**
     * The uri compared by isNewUri; a live-stream uri equal to it skips the network fetch in
     * onPrepareDialog. Saved and restored under the key "LastBad7Html".
     */
    volatile String lastFailedUri;

    /**
     * Null until the options menu is created, and stays null when the refresh item was removed;
     * startRefreshAnimation checks it.
     */
    private MenuItem refreshMenuItem;

    private int displayRotation = -1;

    // External Storage Permissions
    private static final int PERMISSION_REQUEST_CODE_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_CODE_SET_ALARM_SOUND = 3;

    /**
     * Extra keys for intents sent to AudioService: the track index to play, and a player type,
     * which is always sent as 0 here.
     */
    private static final String ARG_TRACK_INDEX = "com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.TRACK_INDEX";
    private static final String ARG_PLAYER_TYPE = "com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYER_TYPE";

    private int toolbarColor;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * onServiceConnected or refreshList first finds a service plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Main gate for UI updates: true only when a service is bound, a local playlist exists and
     * isSamePlaylist says the service holds the same one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // serviceRef.get() can give null, which the checks below allow for.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Update UI to reflect current state
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlayerState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist(); // Can be null!

                // When the service already holds a non-empty playlist with the same identity, the
                // activity adopts the service's instance, so both share one object with its
                // current index and state. A different non-empty service playlist is left playing
                // untouched; a null or empty one is replaced by ours.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.currentIndex = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.currentIndex = 0;
                    audioService.setResumePlayback(false);
                }

                // The intent's track wins over autoPlayPending; both are cleared once used, so a
                // later reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons are set last because the effective modes may now come from the service or
            // from the adopted playlist.
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The cache service is pointed at audio_cache.dat, then mergeAndDelete is given this
            // activity's own cache file name.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio376413_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A pending callback depends on the bound cache, so it is dropped when the connection is
            // lost.
            pendingCallback = null;
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible; stopBlinking
     * stops it and leaves the text shown.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (null != currentTimeView) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Update seek bar on UI thread
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 shows 0:00; setProgress clamps -1 to the bar's minimum.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // Reschedules itself every 1000 ms only while the service plays, so the loop
                    // ends by itself on pause or stop, and updatePlaybackUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.Audio376413_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static String getAnalyticsEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Preferences come first, then the playlist, then the service, then OFF. getSavedRepeatMode
     * falls back to OFF's name when the key is absent, so the later fallbacks are used only when
     * getAudioPreferences returns null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            String modeName = settings.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws if the stored string is not a RepeatMode constant name.
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    /**
     * Same order as getEffectiveRepeatMode, ending with SEQUENTIAL; the saved value wins whenever
     * the preferences object exists.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            String modeName = settings.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    @Override
    protected void setContentView() {
        setContentView(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.layout.audio_main);
    }

    /**
     * The order matters. The controls stub must be inflated before the buttons are looked up, the
     * recycler and its layout manager must exist before refreshList, and the saved state is read
     * before the playlist source is chosen, because it decides the load's maximum age.
     */
    @Override
    public void onCreate(Bundle savedState) {

        super.onCreate(savedState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.Audio376413_activity_title);

        ViewStub playerStub = (ViewStub) this.findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.music_controls);
        if (playerStub != null) {
            // With NO_ID the inflated root keeps the id given in its own layout; if inflation
            // returns null, the stub is hidden.
            playerStub.setLayoutResource(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.layout.music_controls);
            playerStub.setInflatedId(View.NO_ID);
            View player = playerStub.inflate();
            if (player == null) {
                playerStub.setVisibility(View.GONE);
            }
        }

        // The buttons are kept in fields; updatePlayPauseButtons repeats the lookup if they are
        // still null.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton)findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.prev);
        if (null != prevButton) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton)findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.next);
        if (null != nextButton) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator =
                (ImageButton) findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator =
                (ImageButton) findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // There is no null check here, and many later methods call recyclerView.getAdapter()
        // directly, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) this.findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppUtils.getAppNameId(this);
        }

        boolean restoringTrackInfo;
        // A pendingItem in the bundle means a track info fetch was under way, which counts as
        // restoring track info even when the dialog itself was not showing.
        if (savedState != null) {
            restoringTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedUri = savedState.getString("LastBad7Html");
            pendingItem = savedState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString(STATUS_TEXT);
            // The restored status is shown at once, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");

        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded in the background and arrives
        // by broadcast; otherwise it is built at once from the four resource arrays. For example,
        // after a rotation with the track info dialog open, loadPlaylist is passed 0 instead of
        // 86400000.
        if (!Audio376413_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    com.welbenex.suara.hantu.menyeramkan.terlengkap.R.array.Audio376413_track_types,
                    com.welbenex.suara.hantu.menyeramkan.terlengkap.R.array.Audio376413_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 hours unless track info is being restored
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same id and settings as in expandPlaylist, so both paths build a playlist with
                // the same identity.
                expander.id = "Audio376413/playlist_7";
                expander = expander.fromResources(this,
                        com.welbenex.suara.hantu.menyeramkan.terlengkap.R.array.Audio376413_track_files,
                        com.welbenex.suara.hantu.menyeramkan.terlengkap.R.array.Audio376413_track_titles,
                        com.welbenex.suara.hantu.menyeramkan.terlengkap.R.array.Audio376413_track_descriptions,
                        com.welbenex.suara.hantu.menyeramkan.terlengkap.R.array.Audio376413_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getEffectiveShuffleMode();
                expander.repeatMode = getEffectiveRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is busy, its result will come by broadcast, so only the flags are
            // set. On a fresh start they are worked out again; after recreation they came from the
            // bundle.
            if (savedState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        com.welbenex.suara.hantu.menyeramkan.terlengkap.R.array.Audio376413_track_types,
                        com.welbenex.suara.hantu.menyeramkan.terlengkap.R.array.Audio376413_track_files);
            }
            if (Audio376413_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(Audio376413.this,
                (LinearLayout) findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.contentAdLayout));

        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * A swatchColor of -1 means: derive the active color from the toolbar_theme attribute, and if
     * that attribute is 0, keep the current activeColor. Any other value becomes the active color.
     * Opaque white, 0xFFFFFFFF, is -1 as an int and so takes the theme path.
     */
    private void applyThemeColors(int swatchColor) {
        int color = swatchColor;
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, com.welbenex.suara.hantu.menyeramkan.terlengkap.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        // The inactive color equals the active one unless a toolbar theme exists to derive it
        // from. The shuffle and repeat buttons get it as a baseline that updateShuffleIcon and
        // updateRepeatIcon later override.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, com.welbenex.suara.hantu.menyeramkan.terlengkap.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView imageView = (ImageView)findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * A swatch of -1 leaves the controls background as it was. The text color then becomes the
     * active color through applyThemeColors, under the same -1 rule.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)
                 getSystemService(Context.TELEPHONY_SERVICE);
        // Counts as having phone service when no TelephonyManager is available or its phone type
        // is anything but NONE. A false result hides the ringtone entry and blocks setting a
        // ringtone.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.share);
        }

        // The refresh item survives only for expandable playlists; a spinner requested before the
        // menu existed starts now that the item is there.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Only SEQUENTIAL checks the off entry; any other shuffle mode checks on. Repeat
                // defaults to the off entry and switches to single or all by mode.
                MenuItem checkedItem = subMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.shuffle_mode_off
                        : com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                int checkedId = com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // handled stays true for actions this method completes; setting actionHandled to false
        // passes the item to the superclass and returns its answer instead.
        boolean handled = true;
        boolean actionHandled = true;
        int itemId = menuItem.getItemId();
        Playlist.RepeatMode repeatMode = null;
        switch (itemId) {
            case com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.share:
                String nowPlayingText = "";
                // The share text comes from the service when it has a prepared track, otherwise
                // from the local playlist's current item, otherwise it names the app. For example,
                // a prepared title "Song" with a shareable uri gives the listening_to text for
                // "Song", a space, then the uri.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.no_track))) {
                            nowPlayingText = getString(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.listening_to, title);
                        }
                    }
                    final AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.listening_to,
                            AppUtils.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                break;
            // The list position is saved before expanding so restoreListPosition can return to it
            // when refreshList runs after the expansion.
            case com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // The three repeat cases fall through on purpose. Each assigns a mode only if an
            // earlier case has not, so repeat_mode_all keeps ALL_TRACKS and repeat_mode_single
            // keeps ONE_TRACK down to the shared setRepeatMode call.
            case com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.repeat_mode_all:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            case com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.repeat_mode_single:
                if (repeatMode == null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                }
            case com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.repeat_mode_off:
                if (repeatMode == null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                } else {
                    actionHandled = false;
                }
                break;
            // Shuffle choices are applied here and then also passed to the superclass, since
            // actionHandled is set to false.
            case com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                actionHandled = false;
                break;
            case com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                actionHandled = false;
                break;
            case com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.goto_current_track:
                Toast.makeText(this, com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                actionHandled = false;
                break;
        }
        if (!actionHandled) {
            handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                // One Toast is reused, so a new message replaces the text of the one on screen
                // instead of queueing behind it.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indexes, such as a row with no adapter position, are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Adds action menu items when user "long touches" a list item
     * @param menu The context menu to create
     * @param trackIndex The index of the list item for which we are creating the menu
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The group id picks the action and the item id carries the track index;
                // onContextItemSelected decodes both. Track info is offered only when the row has
                // an item.
                menu.add(6, trackIndex, 0,
                        com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu) {
                if (hasPhoneService()) {
                    menu.add(1, trackIndex, 0,
                            com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.audio_context_menu_ringtone);
                }
            }
            if (showNotificationMenu) {
                menu.add(2, trackIndex, 0,
                        com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, trackIndex, 0,
                        com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, trackIndex, 0,
                        com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" with only the parts that are present, then adds the uri
     * for URL items. For example "Song", "Album", no artist, "1999" gives "Song (Album, 1999)".
     * The result is always wrapped in the listening_to string, so it is never empty.
     */
    private String getNowPlayingText(AudioItem item) {

        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    String details = " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    details += ")";
                    title += details;
                }
                nowPlayingText = title;
                // The uri is appended only when hasShareableUri is true.
                if (item.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                // Without a title, the uri alone is used; with neither, the listening_to text gets
                // an empty argument.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.listening_to, nowPlayingText);
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the track index written by onCreateItemContextMenu; -1 goes straight to
        // the superclass.
        int trackIndex = item.getItemId();

        if (trackIndex != -1) {

            int groupId = item.getGroupId();
            Intent intent;

            switch (groupId) {
                // Groups 1 to 3 go through write-settings first, then storage permission. For
                // example, group 2 with settings writable calls requestStoragePermissionAndSet(2,
                // index), which maps to TYPE_NOTIFICATION.
                case 1:
                    if (showRingtoneMenu) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_SET_RINGTONE, trackIndex);
                            break;
                        }
                        requestStoragePermissionAndSet(PERMISSION_REQUEST_CODE_SET_RINGTONE, trackIndex);
                    }
                    break;
                case 2:
                    if (showNotificationMenu) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_SET_NOTIFICATION_SOUND, trackIndex);
                            break;
                        }
                        requestStoragePermissionAndSet(PERMISSION_REQUEST_CODE_SET_NOTIFICATION_SOUND, trackIndex);
                    }
                    break;
                case 3:
                    if (showAlarmMenu) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_SET_ALARM_SOUND, trackIndex);
                            break;
                        }
                        requestStoragePermissionAndSet(PERMISSION_REQUEST_CODE_SET_ALARM_SOUND, trackIndex);
                    }
                    break;
                case 4:
                    if (showShareMenu) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                String nowPlayingText = getNowPlayingText(selectedItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.listening_to,
                                            AppUtils.getAppName(this, appNameId));
                                }
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                                intent = shareIntent;
                            } else {
                                Toast.makeText(this,
                                        com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Stores the item and opens the progress dialog; onPrepareDialog(3) then starts
                // the fetch, and showTrackInfo later swaps in the info dialog.
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            pendingItem = selectedItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Download, then play when done
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request id from IdGenerator, since
                            // PendingIntents that differ only in extras would otherwise be treated
                            // as the same one.
                            int requestId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = selectedItem.title;
                            intent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra(ARG_TRACK_INDEX, trackIndex);
                            intent.putExtra(ARG_PLAYER_TYPE, 0);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio376413_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra(TITLE, title);
                            }
                            // A second PendingIntent, which loads the playlist file, is packed
                            // into the play intent under PLAYLIST_LOAD_INTENT.
                            Intent loadIntent = Audio376413_PlaylistManager.createLoadIntent(this,
                                    "Audio376413_playlist.json");
                            intent.putExtra(PLAYLIST_LOAD_INTENT, PendingIntent.getService(this,
                                    IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplay = PendingIntent.getService(this,
                                    requestId, intent,
                                    0);
                            if (autoplay != null) {
                                // With the cache service bound, the download is queued directly;
                                // otherwise a DOWNLOAD intent starts the cache service with the
                                // same autoplay PendingIntent.
                                if (cacheService != null) {
                                    cacheService.queueDownload(selectedItem.uri, false, true, autoplay);
                                } else {
                                    Intent cacheIntent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.FROM_URI",
                                            selectedItem.uri);
                                    cacheIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.AUTOPLAY_INTENT",
                                            autoplay);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download only
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Download without playing: through the bound service when available,
                            // else through a DOWNLOAD intent with AUTOPLAY false.
                            if (cacheService == null) {
                                Intent downloadIntent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.FROM_URI",
                                        selectedItem.uri);
                                downloadIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                cacheService.download(selectedItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the service's current track of this
                // playlist; other rows are ignored.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.currentIndex = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.currentIndex = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // For the current track, the service seeks to 0 and the stored progress is reset.
                // For any other row only the stored progress is reset, and only when the cache
                // service is bound.
                case 18:
                    // Rewind to the start
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.currentIndex = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletion goes through the bound cache service, or through a DELETE intent when
                // it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            if (cacheService == null) {
                                Intent deleteIntent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.FROM_URI",
                                        selectedItem.uri);
                                startService(deleteIntent);
                            } else {
                                cacheService.deleteItem(selectedItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass; every group handled above reports true
                    // even when its checks did nothing.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private final static String TITLE = "com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.TITLE";
    private final static String PLAYLIST_LOAD_INTENT = "com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYLIST_LOAD_INTENT";

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(Audio376413.this,
                (LinearLayout) findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read again each time the activity becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent audioIntent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.audio.action.START",
                        null, this, AudioService.class);
                audioIntent.putExtra(ARG_PLAYER_TYPE, 0);
                bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so it is true as soon as the bind is
            // accepted, before onServiceConnected runs.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only when their field is null; onStop unregisters and nulls
        // each one, so every start registers each receiver exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376413.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376413.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376413.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376413.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Called before the connection exists, so when no service is connected yet the controls
        // show the idle state.
        updatePlaybackUi();
    }

    @Override
    public void onDestroy() {
        // A running track info fetch is cancelled and the service reference dropped; the blinker
        // is stopped so it no longer touches currentTimeView.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkTask.stop();
        super.onDestroy();
    }

    private boolean isCachedFile(String fileName) {
        // True only for a non-empty file name whose file exists under the cache service's path;
        // false while the cache service is unbound.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Can be called from a background callback, so the pending markers are cleared at once and the
     * dialog work is posted to the main thread. There the progress dialog is removed, the
     * trackInfo fields are filled and the info dialog is shown.
     */
    void showTrackInfo(AudioItem item, final TrackInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // Only that exact TrackInfo.empty() object counts as no info, since !=
                    // compares references. With info, the title gets two line separators and the
                    // song title, so "Radio" and "Tune" give "Radio", a blank line, then "Tune".
                    // The status text lists online state, current and unique listeners, peak,
                    // maximum and bitrate on separate lines.
                    if (info != null && info != TrackInfo.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle += lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        shoutcast = info.online != 0
                                ? getString(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.metadata_status_online)
                                : getString(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.metadata_status_offline);
                        shoutcast += lineSeparator;
                        shoutcast += getString(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.metadata_current_listeners,
                                Integer.valueOf(info.currentListeners),
                                Integer.valueOf(info.uniqueListeners));
                        shoutcast += lineSeparator;
                        shoutcast += getString(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.metadata_peak_listeners,
                                Integer.valueOf(info.peakListeners));
                        shoutcast += lineSeparator;
                        shoutcast += getString(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.metadata_max_listeners,
                                Integer.valueOf(info.maxListeners));
                        shoutcast += lineSeparator;
                        shoutcast += getString(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.metadata_bitrate,
                                Integer.valueOf(info.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;

                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true; // Flag for onPrepareDialog()
                    showDialog(2);

                    isNewUri(item.uri);
                }
            });
        }
    }

    // Hooks for the track-info helpers (Audio376413TrackInfoListener, Audio376413ShowTrackInfo),
    // in the order showTrackInfo clears its state.
    void clearTrackInfoTask() {
        pendingTask = null;
    }

    void clearTrackInfoItem() {
        pendingItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * True for a non-null uri that is not the one stored in lastFailedUri.
     */
    private boolean isNewUri(String uri) {
        return uri != null && !uri.equals(lastFailedUri);
    }

    /**
     * Runs each time a managed dialog is shown, including after recreation, so both dialogs are
     * refilled from fields rather than from their old views.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // track info
                // The fields are written into the views only while showingTrackInfo is set. Each
                // section's heading, line and text are hidden together when its value is empty.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView text;
                        String content;
                        View heading;
                        View line;
                        text = (TextView) trackInfoView.findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.title_text);
                        if (text != null) {
                            content = trackInfoTitle;
                            if (content != null && content.length() > 0) {
                                text.setText(content);
                            } else {
                                text.setText(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.track_has_no_title);
                            }
                        }
                        heading = trackInfoView.findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.artist_heading);
                        line = trackInfoView.findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.artist_line);
                        text = (TextView) trackInfoView.findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoArtist);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.album_heading);
                        line = trackInfoView.findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.album_line);
                        text = (TextView) trackInfoView.findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoAlbum);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.year_heading);
                        line = trackInfoView.findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.year_line);
                        text = (TextView) trackInfoView.findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoYear);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.shoutcast_line);
                        text = (TextView) trackInfoView.findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoShoutcast);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.description_heading);
                        line = trackInfoView.findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.description_line);
                        text = (TextView) trackInfoView.findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoDescription);
                                text.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the saved scroll offset is applied after the new
                                    // text has been laid out.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            // Showing dialog 3 starts a fetch by one of three routes: DownloadHelper for live
            // streams, AssetTrackInfoTask for bundled assets, and MetadataTask for other uris.
            // Each route stores its task in pendingTask so a cancel can stop it.
            case 3:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams are fetched over the network unless the uri is the one in
                    // lastFailedUri; then an empty info is shown right away.
                    if (item.type.isLiveStream()) {
                        if (isNewUri(item.uri)) {
                            pendingItem = item;
                            DownloadHelper task = new DownloadHelper(new Audio376413TrackInfoDownloadCallback(this, item));
                            pendingTask = task;
                            task.execute(item.uri);
                            break;
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            pendingTask = task;
                            try {
                                AssetFileDescriptor afd;
                                AssetManager assetManager = getAssets();
                                String assetPath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The playlist folder prefixes the asset path; for example, folder
                                // "sounds" and uri "a.mp3" open "sounds/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                afd = assetManager.openFd(assetPath);
                                task.execute(afd);
                            } catch (IOException e) {
                                // If the asset cannot be opened, an empty info is posted so the
                                // progress dialog still gets replaced.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            MetadataTask task = new MetadataTask(callback);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch; the removal is posted, so it
                    // runs after this prepare call returns.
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
    public void onClick(View src) {

        if (src != null) {
            Intent intent;
            int id = src.getId();
            if (id == R.id.play) {
                // Play hands the whole playlist to the service and asks it to play the playlist's
                // current index, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.currentIndex = 0;
                    AudioService service = audioService;
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                    intent.putExtra(ARG_TRACK_INDEX, trackIndex);
                    intent.putExtra(ARG_PLAYER_TYPE, 0);

                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    AudioService service = audioService;
                    intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    AudioService service = audioService;
                    intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next are sent to it;
                // otherwise only the local playlist's current index moves and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode currentMode = getEffectiveShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
                // OFF.
                Playlist.RepeatMode currentMode = getEffectiveRepeatMode();
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's playback state
     * and current index. These go into the activity's own getPreferences file rather than
     * PREFS_NAME, and commit writes them synchronously.
     */
    private void saveListPosition() {
        if (null != layoutManager) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The local playlist is shuffled whenever SHUFFLE is chosen. The service's playlist is
     * shuffled only when hasSameOrder reports an order different from ours, and always when there
     * is no local playlist. The mode is then stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean orderDiffers = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (orderDiffers) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toast != null) {
            if (toast.length() > 0) {
                showToast(toast);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageView button = (ImageView)findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE only recolors with the active color and keeps the current drawable; every
            // other mode resets the shuffle drawable with the inactive color.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through setRepeatMode, the local playlist through its field, and
     * the preference stores it for getEffectiveRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toast != null) {
            if (toast.length() > 0) {
                showToast(toast);
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button = (ImageView)findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.indicator_repeat);

        if (button != null) {
            // ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS keeps the plain repeat
            // drawable and ends in the active color, while OFF shows it in the inactive color.
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttributeColor(this, com.welbenex.suara.hantu.menyeramkan.terlengkap.R.attr.colorPrimary));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The view is looked up once and kept; onStop does not clear currentTimeView.
     */
    private void setCurrentTimeText(String text) {
        TextView view = currentTimeView;
        if (view == null) {
            view = (TextView)findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.time_current);
            currentTimeView = view;
        }
        if (view != null) {
            view.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        TextView view = totalTimeView;
        if (view == null) {
            view = (TextView)findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.time_total);
            totalTimeView = view;
        }
        if (view != null) {
            view.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names used in the error toasts; any other
     * value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringId);
    }

    /**
     * The checks run in order: storage mounted, a playlist, a valid item, not a live stream, and a
     * phone for TYPE_RINGTONE. Only then is SetRingtoneService started with the item, folder and
     * type. Its outcome is broadcast as RINGTONE_SET or ERROR, which SetRingtoneReceiver is
     * registered for.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item == null) {
                    Toast.makeText(this, com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                } else {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();

                    } else {
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
            } else {
                Toast.makeText(this, com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private static final int PERMISSION_REQUEST_CODE_SAVE_SETTINGS = 50;

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Below API level 23 there is no runtime check, so the result is always true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // android.permission.WRITE_SETTINGS
            if (!Settings.System.canWrite(this)) {
                canWriteSettings = false;
            }
        }
        return canWriteSettings;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by its which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Records the request first so a later permission result can resume it. Without the storage
     * permission it either shows a rationale dialog or asks directly. With it, the request code
     * maps straight to a ringtone type and the track is set now. Unknown codes do nothing, and the
     * pending fields are cleared either way.
     */
    private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

                // Permission Rationale
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the recorded pendingRequestCode, so
                                        // onRequestPermissionsResult gets the same code as the
                                        // menu choice.
                                        ActivityCompat.requestPermissions(Audio376413.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    // Negative falls into default on purpose: both clear the
                                    // pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // User cancelled
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        } else {
            int ringtoneType = 0;
            switch (requestCode) {
                case PERMISSION_REQUEST_CODE_SET_RINGTONE:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;

                    break;
                case PERMISSION_REQUEST_CODE_SET_NOTIFICATION_SOUND:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    break;
                case PERMISSION_REQUEST_CODE_SET_ALARM_SOUND:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    break;
                default:
                    break;
            }
            if (ringtoneType != 0) {
                setAsRingtone(trackIndex, ringtoneType);
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Opens the system screen that lets this package write settings. onActivityResult with
     * PERMISSION_REQUEST_CODE_SAVE_SETTINGS then continues to the storage step if the permission
     * is now granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener configListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.welbenex.suara.hantu.menyeramkan.terlengkap"));
                        startActivityForResult(intent, PERMISSION_REQUEST_CODE_SAVE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // User cancelled
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.write_settings_permission_request),
                configListener, cancelListener);
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist matches the old local one, only the playback state is
        // copied. When it matches neither but has the new playlist's identity, the service's
        // current track is located in the new playlist first. When it has neither, the method
        // returns and the service keeps its playlist. With no service playlist, the new one is
        // handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.validate();
                if (!current.matches(this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's current index is kept if its item is still the
                    // service's current item; otherwise that item is searched with indexOf and
                    // then by uri. For example, if index 3 no longer matches and the uri is found
                    // at 5, 5 becomes the new current index.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.currentIndex = 0;
        }
    }

    /**
     * maxAge is in milliseconds and goes to the manager; its answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376413.PlaylistManager.action.LOAD",
                null, this, Audio376413_PlaylistManager.class);
        loadIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME",
                "Audio376413_playlist.json");
        loadIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376413.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio376413_PlaylistManager.class);
        // A playlist built from an expander without resource arrays becomes the manager's current
        // playlist before the EXPAND request starts, carrying the id and modes the expansion
        // keeps.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio376413/playlist_7";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio376413_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILES_RES_ID",
                com.welbenex.suara.hantu.menyeramkan.terlengkap.R.array.Audio376413_track_files);
        expandIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.TITLES_RES_ID",
                com.welbenex.suara.hantu.menyeramkan.terlengkap.R.array.Audio376413_track_titles);
        expandIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.welbenex.suara.hantu.menyeramkan.terlengkap.R.array.Audio376413_track_descriptions);
        expandIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.welbenex.suara.hantu.menyeramkan.terlengkap.R.array.Audio376413_track_types);
        expandIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME",
                "Audio376413_playlist.json");
        // Asks the manager to save after expanding, which is why the EXPANDED branch of
        // PlaylistManagerReceiver does not save.
        expandIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        // The spinner is stopped by the EXPANDED or ERROR_EXPANDING broadcast, or by onStop.
        startRefreshAnimation();
    }

    private void savePlaylistState() {
        Intent saveIntent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376413.PlaylistManager.action.SAVE",
                null, this, Audio376413_PlaylistManager.class);
        saveIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME",
                "Audio376413_playlist.json");
        // The manager saves whatever its current playlist is, so this must run before
        // startService.
        Audio376413_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void stopBlinking() {
        if (blinkTask != null) {
            // Acts only once currentTimeView is known; the text is made visible because the
            // blinker may have stopped on its hidden phase.
            if (currentTimeView != null) {
                blinkTask.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void refreshList() {
        if (recyclerView != null) {
            // The adapter is created once and afterwards only given the new playlist, so the list
            // keeps its scroll position and view holders.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                                this, this, this, playlist, com.welbenex.suara.hantu.menyeramkan.terlengkap.R.layout.audio_list_row_audio376413));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();

            if (playlist != null) {
                if (audioService != null) {
                    // Autoplay starts when the service is stopped, or when it is paused on another
                    // playlist; when it is playing, or paused on this playlist, the request is
                    // dropped. Either way autoPlayTrack and autoPlayPending are cleared once a
                    // service and playlist exist.
                    if (autoPlayTrack >= 0) {
                        int autoPlayId = autoPlayTrack;
                        boolean synced = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped()) {
                            playTrack(autoPlayId);
                        } else {
                            if ((audioService.isPaused()) && (!synced)) {
                                playTrack(autoPlayId);
                            }
                        }
                        autoPlayTrack = -1;
                    } else if (autoPlayPending) {
                        boolean synced = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped()) {
                            playTrack(0);
                        } else {
                            if ((audioService.isPaused()) && (!synced)) {
                                playTrack(0);
                            }
                        }
                    }
                    autoPlayPending = false;
                }
            }

        }
    }

    private void restoreListPosition() {
        // Reads the row saved by saveListPosition, or 0 when none was saved.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void setTrackTitle(String title) {
        statusText = title;
        TextView textView = trackTitleView;
        if (textView == null) {
            textView = (TextView)findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.track_title);
            trackTitleView = textView;
        }
        if (textView != null) {
            textView.setText(title);
        }
    }

    private void startRefreshAnimation() {
        // When the refresh item does not exist yet, progressPending records the request for
        // onCreateOptionsMenu.
        boolean deferAnim = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            deferAnim = false;
        }
        progressPending = deferAnim;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private void updatePlaybackUi()
    {
        // The seek bar is looked up on each call, since onStop sets the field to null.
        seekBar = (SeekBar)findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null)
                    && (isPlayingThisPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the title view is not cached
                    // yet or the status is empty or no_track, so an error message or a broadcast
                    // title is not overwritten.
                    if ((trackTitleView == null) ||
                            (statusText == null || statusText.equals(getString(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows 0:00 as the total time.
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Each call made while playing posts another progressUpdater run one second
                    // later.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every call. It reacts only to user drags, seeks only
                // while this playlist is playing, and updates the time text either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // Only seek while this playlist is playing
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service, or a service on another playlist, the controls reset to the
                // idle state and the list redraws to drop play marks.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing shows only the pause button, anything else only the play button; a service
        // playing another playlist counts as not playing.
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (null == playButton) {
            playButton = (ImageButton)findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.play);
        }
        if (null != playButton) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton)findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.pause);
        }
        if (null != pauseButton) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The playlist's current index is set even without a service. Nothing is sent unless the
     * adapter has an item at that index and a service is bound; then the service gets the playlist
     * and a play action with the index.
     */
    private void playTrack(int trackIndex) {

        if (null != playlist) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.currentIndex = 0;
                audioService.setResumePlayback(false);
                Intent intent = new Intent(
                        audioService.getPlayAction()
                        , null, this, audioService.getClass());
                intent.putExtra(ARG_TRACK_INDEX, trackIndex);
                startService(intent);
                // Cleared so the next setTrackTitle looks the view up again.
                trackTitleView = null;
                // When the connection is not established yet, the same play intent is also used to
                // bind; otherwise the UI is refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here lets restoreListPosition bring the list back to the same row when the
        // activity returns.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on each stop unless the manager is already saving or
        // expanding.
        if ((playlistExpandable) && (!Audio376413_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylistState();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // bindService was called whenever either flag is set, so unbinding is valid even if
        // onServiceConnected never ran.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        // Unregister receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views are fetched again on the next start.
        trackTitleView = null; // Refetch on start
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The permission result picks a ringtone type, and unknown codes go to the superclass. The
        // track comes from pendingTrackIndex, not from the result, so if the activity was
        // recreated in the meantime the field is -1 and setAsRingtone receives -1.
        int ringtoneType = 0;
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_SET_RINGTONE:
                // An empty array, which is sent when the request is interrupted, counts as
                // refused.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                }
                break;
            case PERMISSION_REQUEST_CODE_SET_NOTIFICATION_SOUND:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                }
                break;
            case PERMISSION_REQUEST_CODE_SET_ALARM_SOUND:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        if (ringtoneType != 0) {
            setAsRingtone(pendingTrackIndex, ringtoneType);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // canWriteSettings is checked again rather than resultCode. If the permission is now
        // granted and a request is recorded, the chain continues to the storage permission;
        // otherwise the request is dropped.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_SAVE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1) {
                        if (pendingTrackIndex != -1) {
                            requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                        }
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
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh on restart: an EXPANDED status runs a new expansion,
        // and a SAVED status loads the file if it is under 24 hours old. Other statuses leave the
        // playlist as it is.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio376413_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L; // 24 hours * 60 minutes * 60 seconds * 1000 milliseconds
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // pendingItem is saved only while a fetch is in progress, and onCreate reads its presence
        // as restoring track info.
        if (pendingItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedState.putString("LastBad7Html", lastFailedUri);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's current scroll offset replaces trackInfoScrollY only while the dialog is
        // showing.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;
        final Context context = this;
        LayoutInflater inflater;

        switch (id) {
            // OK and cancel both clear showingTrackInfo, so onPrepareDialog and
            // onSaveInstanceState stop treating the dialog as open.
            case 2: // Track info
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(context)
                        .setTitle(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }

                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }

                        }).create();
                break;
            case 3: // Getting Track Info
                progressDialog = new ProgressDialog(context);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.welbenex.suara.hantu.menyeramkan.terlengkap.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and drops the pending
                // item; with no task running, the dialog simply closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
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
}
