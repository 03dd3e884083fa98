/*
 * Shows one audio playlist as a RecyclerView list with a control bar (play, pause, previous, next,
 * seek bar, shuffle and repeat toggles), and drives playback through AudioService while downloads
 * and cache state go through AudioCacheService. onCreate either builds the playlist straight from
 * resource arrays or asks Audio376407_PlaylistManager to load or expand it; the result comes back
 * as a local broadcast that replaces the playlist field and hands the list to the service. onStart
 * binds both services and registers the local receivers, and onStop saves, unbinds and unregisters
 * them. The pendingRequestCode/pendingPosition pair carries a chosen track through the
 * write-settings screen, the storage permission request and finally SetRingtoneService. The
 * per-track context menu offers sound setting, sharing and a track info dialog whose data is
 * fetched in the background and shown through the managed dialog callbacks; onContextItemSelected
 * also handles cache and transport actions.
 */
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
 * Listens to its own control buttons through onClick and to list rows through the adapter's click
 * and context-menu callbacks, so refreshList passes this activity to the adapter as both
 * listeners.
 */
public class Audio376407 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {
    /**
     * The three storage request codes double as selectors: setRingtoneWithPermission and
     * onRequestPermissionsResult map 1, 2 and 3 to the ringtone, notification and alarm types, and
     * 50 marks the result of the system write-settings screen in onActivityResult.
     */
    private static final int REQUEST_WRITE_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_STORAGE_FOR_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Bundle key for statusText; onSaveInstanceState writes it and onCreate puts it back on the
     * title view.
     */
    private static final String STATUS_TEXT_STATE = "StatusText";
    /**
     * These values are ContextMenu group ids, not item ids: each entry's item id is the track
     * position, and onContextItemSelected switches on the group to pick the action and uses the
     * item id as the track index.
     */
    private static final int RINGTONE_MENU_ID = 1;
    private static final int NOTIFICATION_MENU_ID = 2;
    private static final int ALARM_MENU_ID = 3;
    private static final int SHARE_MENU_ID = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * Cache and transport group ids, handled by onContextItemSelected alongside the ids above.
     */
    private static final int CACHE_DOWNLOAD_AND_PLAY_MENU_ID = 11;
    private static final int CACHE_DOWNLOAD_MENU_ID = 12;
    private static final int CACHE_CANCEL_MENU_ID = 13;
    private static final int CACHE_PLAY_MENU_ID = 14;
    private static final int CACHE_STREAM_MENU_ID = 15;
    private static final int PAUSE_MENU_ID = 16;
    private static final int STOP_MENU_ID = 17;
    private static final int RESET_POSITION_MENU_ID = 18;
    private static final int CACHE_DELETE_MENU_ID = 19;
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; they live in a
     * separate id space from the menu groups, so TRACK_INFO_DLG sharing the value 2 with
     * NOTIFICATION_MENU_ID causes no clash.
     */
    private static final int TRACK_INFO_DLG = 2;
    private static final int PENDING_ITEM_DLG = 3;
    private static boolean enabledByDefault = true;
    /**
     * Static, so one checker instance serves every instance of this activity through
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Vibrant swatch color from onToolbarSwatchReady, painted onto the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even while the title view is absent so it survives in
     * the saved state; several places compare it with the no_track string to tell a real title
     * from the placeholder.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and nulled in onDestroy; onServiceDisconnected
     * drops serviceBound but leaves this reference in place.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True once bindService for the cache service returned true, and also set on connection;
     * onStop unbinds only while it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a running sync does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated each time onCreateDialog builds the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, saved across recreation and reapplied in
     * onPrepareDialog after layout; showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * The texts shown in the track info dialog; fillTrackInfo sets them for a fresh lookup, and
     * onCreate restores them from the bundle so a restored dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem; // used while getting track info
    TrackInfoTask loadTask; // used while getting track info, can be cancelled
    /**
     * This holds the URI of a live stream whose info page was last flagged as bad. isNewUri
     * compares against it so that stream is not fetched again.
     */
    volatile String lastFailedUri;
    /**
     * True when the resource arrays describe a playlist that needs expanding through the playlist
     * manager; it decides whether onStop saves and onRestart reloads.
     */
    private boolean isExpandable;
    /**
     * Request to play track 0 once the list and the service are both ready; onServiceConnected and
     * refreshList clear it after acting on it.
     */
    private boolean autoPlayFirst;
    /**
     * Set when the activity hands over a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, held only while needRefresh keeps it in the menu; startRefreshing
     * and stopRefreshing expand and collapse it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh indicator requested before the menu existed, so onCreateOptionsMenu can
     * start it later; also saved in the bundle.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh action; set for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is up; the dialog's OK and cancel handlers reset it, and it
     * is saved so the dialog content can be restored.
     */
    boolean showingTrackInfo;
    /**
     * The list this activity displays. It may become the very object held by AudioService, since
     * onServiceConnected adopts the service's playlist when isSamePlaylist matches.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private PendingCallback pendingCallback;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means "not yet resolved". onCreate fills it from AppUtils.getAppNameId only while it still
     * holds -1.
     */
    int appNameId = -1;
    /**
     * -1 means no request is in flight. These two carry the sound-type request code and the track
     * position across the rationale dialog, the write-settings screen and the permission callback;
     * the dialog, settings and permission handlers reset both to -1 once a request is finished or
     * declined.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reusable Toast, so repeated mode toggles reuse the same toast with new text.
     */
    private Toast toast = null;
    /**
     * Both tints start from the same literal and are replaced by applyThemeColors at the end of
     * onCreate and again from onToolbarSwatchReady.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true between connect and disconnect; bindPending marks a bindService call
     * whose connection has not arrived, so onStart does not bind twice and onStop still unbinds
     * it.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Gates for the matching context menu entries and their handlers; nothing in this class
     * changes them after initialization.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the paused-time blink; each blinker tick shows or hides the current time and flips
     * it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that constructed it;
     * showTrackInfo and onPrepareDialog post their dialog work here.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; whichever of
     * onServiceConnected or refreshList plays it resets it to -1 so it plays once.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for AudioService; binding happens in onStart and, when the service is not yet
     * bound, in playTrack.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The binder is expected to be the app's ServiceBinder; its reference can yield null,
            // which is why the following code checks audioService before use.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // Refresh the controls first so the seek bar and title reflect whatever the service is
            // already doing.
            updateControls();
            // A paused session on this same playlist resumes the blinking time display after the
            // activity returns.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                // When the service already holds a non-empty list that isSamePlaylist matches, the
                // activity switches to the service's object so both sides share one current index
                // and state; the adapter is pointed at it too.
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        // currentIndex is cleared and resume playback is turned off each time the
                        // activity takes over the playlist.
                        audioService.currentIndex = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.currentIndex = 0;
                    audioService.setResumePlayback(false);
                }
                // An explicit AutoPlayTrack index takes precedence over autoPlayFirst, and both
                // flags are cleared so refreshList does not play again. When playlist is still
                // null nothing happens here, leaving the request for refreshList.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Shuffle and repeat icons are redrawn from the persisted modes once the service is
            // available.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService still points at the last service until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // The shared cache name is selected first and the per-activity name is then handed to
            // mergeAndDelete.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio376407_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Nothing is bound any more, so any pending cache callback is discarded.
            cacheBound = false;
            pendingCallback = null;
        }
    };
    // Toggles the current time text on and off while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // The view is looked up lazily by setCurrentTimeText, so early ticks may find none.
            if (currentTimeView != null) {
                // Writes the current phase then flips it, so successive ticks alternate visible,
                // hidden, visible.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service for the playback position roughly once a second and reschedules itself
     * only while isPlaying is true, so pausing or stopping ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // The service reports -1 when no position is known; the time text then shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The next tick runs through the seek bar's post queue; once onStop nulls
                        // seekBar, the check above skips the reschedule and the loop ends.
                        seekBar.postDelayed(Audio376407.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Returns the localized activity title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio376407_activity_title);
    }

    /**
     * Lower-cases a fixed word and appends a suffix: "Audio" becomes "audio", giving
     * "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for a playlist item. A title with metadata gets a bracketed detail
     * list, for example title "Rain", artist "Ana", year "1999" and no album give "Rain (Ana,
     * 1999)"; a shareable URI is then appended after a space. With no title the URI alone is used,
     * and a null item yields an empty argument; the result is always wrapped in the listening_to
     * format string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Brackets are added only when at least one of artist, album or year is non-empty;
                // a bare title stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is known to be non-empty here, so a shareable URI follows one space,
                // as in "Rain (Ana) " followed by the URI.
                text = audioItem.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the pending request, then either applies the sound at once when storage writing is
     * already granted, or asks for the permission, first through a rationale dialog when the
     * platform says one should be shown. When a request is issued, the answer arrives in
     * onRequestPermissionsResult, which uses pendingPosition rather than these arguments.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // Declining drops the pending request so a later onActivityResult
                            // cannot replay it.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code equals the stored one, so the permission
                                // callback routes to the matching sound type.
                                ActivityCompat.requestPermissions(Audio376407.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Back or an outside touch dismisses without a button, so the pending request
                    // is dropped here as well.
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
                return;
            }
            // No rationale needed; ask directly and finish in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission already held: map the request code to a RingtoneManager type and apply it
        // now; an unknown code does nothing.
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_FOR_RINGTONE:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_WRITE_STORAGE_FOR_ALARM:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Pending state is cleared here only on this synchronous path; the asynchronous paths
        // clear it in their callbacks.
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
    }

    /**
     * Starts the playlist manager service with a LOAD action, the playlist file name and a maximum
     * age. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
     * PlaylistManagerReceiver turns into either adopting the list or expanding it.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376407.PlaylistManager.action.LOAD",
                null, this, Audio376407_PlaylistManager.class);
        intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME",
                "Audio376407_playlist.json");
        intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * The list scroll position and playback state are saved on every pause, so restoreListPosition
     * finds them after a refresh or recreation.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns from the system write-settings screen. If writing is now allowed and a request is
     * pending, the flow continues with the storage permission step; otherwise the pending request
     * is dropped. Other request codes pass straight to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // Both halves must be set; a stray result with nothing pending does nothing.
                if (!(this.pendingRequestCode == -1 || this.pendingPosition == -1)) {
                    setRingtoneWithPermission(this.pendingRequestCode, this.pendingPosition);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the which argument;
     * dismissing by back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(text).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
        dialogBuilder.create().show();
    }

    /**
     * An empty grantResults array, as when the request is interrupted, applies nothing. The
     * pending pair is cleared for every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_FOR_RINGTONE:
                // Index 0 is the single storage permission requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_STORAGE_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
    }

    /**
     * Builds the options menu; the share action is kept only when shareMenuEnabled, and the
     * refresh action only when needRefresh.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // The share action always shows in the toolbar.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. An indicator requested earlier
        // while the menu was absent is started now that the item can be found.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                startRefreshing();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // No lookup happens; this entry only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before re-expanding so the list can return to it when
            // the new playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat entries count as handled only when a playlist exists; otherwise the item
            // falls through to super.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Prefers the service's now-playing text when it is prepared, skipping the no_track
            // placeholder, and appends the current item's shareable URI. Without a prepared
            // service it describes the playlist's current item, and with nothing at all it shares
            // the app name in the listening_to format.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameId)) : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
                break;
            }
            // handled stays false after the change, so the item also reaches
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop goes to the service as a started-service action, not a direct method call.
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the current modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleMenuOptions = shuffleMenu.getSubMenu();
            if (shuffleMenuOptions != null) {
                MenuItem item = shuffleMenuOptions.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatMenuOptions = repeatMenu.getSubMenu();
            if (repeatMenuOptions != null) {
                // OFF is the fallback, so a mode outside the two cases below ticks the Off entry.
                int repeatItemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatMenuOptions.findItem(repeatItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Every entry carries the track position as its item id; the track info entry appears only
     * when the item exists, and the ringtone entry only on a device that hasTelephony reports as a
     * phone. An invalid position adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                contextMenu.add(RINGTONE_MENU_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(NOTIFICATION_MENU_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(ALARM_MENU_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(SHARE_MENU_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Fills the dialog strings. With real TrackInfo (compared by reference to TrackInfo.empty()),
     * the song title is placed below the item title after a blank line, e.g. "Radio" and "Tune"
     * give "Radio", an empty line, then "Tune", and a five-line stream status block is built.
     * Artist, album and year are cleared in every case, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo trackInfo) {
        String shoutcastText;
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : item.title;
            // A nonzero online field selects the online status text; listener counts, peak,
            // maximum and bitrate follow, one per line.
            shoutcastText = getString(trackInfo.online != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                    trackInfo.currentListeners, trackInfo.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the load state at once, then posts the UI work to handler so it runs on the
     * activity's thread whichever thread delivered the result. The posted block removes the
     * progress dialog before showing the info dialog, which onPrepareDialog then fills.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        this.loadTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(PENDING_ITEM_DLG);
                    fillTrackInfo(item, trackInfo);
                    // Each new item opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DLG);
                    isNewUri(item.uri);
                }
            });
        }
    }

    // The helpers call these three hooks in the order showTrackInfo clears its state.
    void clearTrackInfoTask() {
        this.loadTask = null;
    }

    void clearTrackInfoItem() {
        this.pendingItem = null;
    }

    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /**
     * SEQUENTIAL resets the plain shuffle drawable with the inactive tint; SHUFFLE keeps the
     * current drawable and uses the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        int tintColor;
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = this.inactiveColor;
                    break;
                case SHUFFLE:
                    tintColor = this.activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity playlist and to the service playlist, persists it under
     * PLAYLIST_MODE and optionally shows a toast. Turning shuffle on reshuffles the activity list,
     * and the service list is reshuffled only when hasSameOrder says its order differs from the
     * activity's, or when the activity has no list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // commit writes synchronously before returning, so getShuffleMode reads the new
                // value right afterwards.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
     * drawable and are told apart by inactive versus active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        int tintColor;
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    tintColor = this.activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the activity playlist, persists it under REPEAT_MODE so
     * getRepeatMode returns it later, and redraws the icon.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The pause button shows only when the service is playing this activity's playlist; otherwise
     * play shows. When both buttons exist exactly one is visible, and both are looked up lazily.
     */
    private void updatePlayControls(boolean isPlaying) {
        boolean showPause = true;
        if (!isPlaying || !isPlayingCurrentPlaylist()) {
            showPause = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Dispatches the control bar buttons by view id; a null view does nothing.
     */
    @Override
    public void onClick(View view) {
        int viewId;
        if (view != null) {
            viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    // Play hands the activity's list to the service and requests playback from the
                    // list's current index, or 0 without a list.
                    this.audioService.setPlaylist(this.playlist);
                    // As before each play request in this class, the service's currentIndex field
                    // is set to 0.
                    this.audioService.currentIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    // isPlayingCurrentPlaylist already proved audioService non-null.
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and confirms with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track position set by onCreateItemContextMenu and the group id selects
     * the action; id -1 and unknown groups go to super, and handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        boolean trackEvent = false;
        switch (item.getGroupId()) {
            // Writing system sounds needs the write-settings grant first; only then does the
            // storage permission step run.
            case RINGTONE_MENU_ID:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_WRITE_STORAGE_FOR_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_RINGTONE, itemId);
                    }
                }
                break;
            case NOTIFICATION_MENU_ID:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION, itemId);
                    }
                }
                break;
            case ALARM_MENU_ID:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_WRITE_STORAGE_FOR_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_ALARM, itemId);
                    }
                }
                break;
            // Shares the selected row's text; the intent is sent only when an item was found.
            case SHARE_MENU_ID:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Records the item and opens the progress dialog; the actual fetch starts in
            // onPrepareDialog for PENDING_ITEM_DLG.
            case CONTEXT_MENU_TRACK_INFO:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.pendingItem = audioItem;
                        showDialog(PENDING_ITEM_DLG);
                    }
                }
                break;
            // Only downloadable, non-live items qualify. A PLAY intent naming the track index,
            // playlist id, manager prefix, title and a pending playlist LOAD request is wrapped in
            // a PendingIntent and handed to the cache service, which can fire it after the
            // download.
            case CACHE_DOWNLOAD_AND_PLAY_MENU_ID:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent takes its request code from IdGenerator.next, since
                        // PendingIntents built from equal intents with equal request codes resolve
                        // to the same one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio376407_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio376407_PlaylistManager.createLoadIntent(this, "Audio376407_playlist.json");
                        playIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the download is
                            // started as a service intent carrying the same URI and autoplay
                            // PendingIntent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.queueDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            // trackEvent is set only when a download was actually queued.
                            trackEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same eligibility as above, but the download starts without autoplay.
            case CACHE_DOWNLOAD_MENU_ID:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent intent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            this.audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one this does nothing.
            case CACHE_CANCEL_MENU_ID:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both entries start playback of the chosen track through playTrack.
            case CACHE_PLAY_MENU_ID:
            case CACHE_STREAM_MENU_ID:
                playTrack(itemId);
                trackEvent = true;
                break;
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service holds.
            case PAUSE_MENU_ID:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.currentIndex = 0;
                    this.audioService.setResumePlayback(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case STOP_MENU_ID:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.currentIndex = 0;
                    this.audioService.setResumePlayback(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // If the row is the service's current track, playback seeks to 0 and its stored
            // progress is zeroed; other rows only get their stored progress zeroed, which needs
            // the cache service. Rows are redrawn only when something changed.
            case RESET_POSITION_MENU_ID:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.currentIndex = 0;
                        this.audioService.setResumePlayback(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy directly when bound, or through a DELETE service intent
            // otherwise.
            case CACHE_DELETE_MENU_ID:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService == null) {
                            Intent intent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            this.audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (trackEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * True when the service's playlist is this activity's list by isSamePlaylist; it says nothing
     * about whether audio is actually playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no separate write-settings grant, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the pending request and asks the user; OK opens the system write-settings screen for
     * this package, whose result returns to onActivityResult with request code 50 and resumes the
     * flow there.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.welbenex.suara.hantu.menyeramkan.terlengkap"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    private boolean hasTelephony() {
        // "phone" is the telephony system service name.
        TelephonyManager manager = (TelephonyManager) getSystemService("phone");
        // The check counts as telephony when the manager is unavailable.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order external storage, playlist, a valid index, a non-live item and, for
     * ringtones only, telephony, showing a toast for the first failure. When all pass it starts
     * SetRingtoneService with the item, the playlist folder and the type; its outcome is broadcast
     * to SetRingtoneReceiver.
     */
    private void setRingtone(int selectedPosition, int ringtoneType) {
        AudioItem selectedItem = null;
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            if (this.playlist.isValidIndex(selectedPosition)) {
                selectedItem = this.playlist.getItem(selectedPosition);
            }
            if (selectedItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (selectedItem.type.isLiveStream()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                                getTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
            } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.AUDIO_ITEM",
                        selectedItem);
                intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.AUDIO_FOLDER",
                        this.playlist.folder);
                intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                startService(intent);
            }
        }
    }

    /**
     * Only the three RingtoneManager types used by this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Looks the view up on first use and keeps it; if none is found the call does nothing.
     */
    private void setCurrentTimeText(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated before the view lookup, so the title survives in saved state even
     * without a view.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Reloads the player type, binds AudioService once (bindPending blocks a second bind until the
     * connection arrives), binds the cache service and registers three local receivers. Each
     * receiver is created only when its field is null, matching onStop, which unregisters and
     * nulls them.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            // START action with player type 0; BIND_AUTO_CREATE creates the service if it is not
            // running.
            Intent intent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // bindService returns false when binding fails, leaving cacheBound false so onStop
            // skips the unbind.
            this.cacheBound = bindService(new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCache.action.START",
                    null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // Playback state, title, position, track and error broadcasts from the service.
            IntentFilter intentFilter = new IntentFilter("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            // Results from SetRingtoneService.
            IntentFilter intentFilter = new IntentFilter("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            // Outcomes of load, save and expand requests sent to the playlist manager.
            IntentFilter intentFilter = new IntentFilter("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376407.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376407.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376407.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376407.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Sync the controls with the service right away; if the connection is not there yet,
        // onServiceConnected repeats this.
        updateControls();
    }

    /**
     * Scrolls to the row stored by saveListPosition, or 0 when nothing was saved; these are this
     * activity's own preferences, separate from getPrefs.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's state when there is one; nothing is
     * saved before the layout manager exists.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            // NO_POSITION (-1) comes back when no row is fully visible, and is stored as 0.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    // The playback state name and current track index are stored beside the list
                    // index.
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Returns the persisted mode. loadShuffleMode returns a value whenever getPrefs is non-null,
     * defaulting to SEQUENTIAL, so the playlist, service and SEQUENTIAL fallbacks apply only when
     * getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same scheme for repeat: the persisted value defaults to OFF, and the fallbacks are used only
     * when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string names no constant.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * A fixed preferences file name, so shuffle and repeat modes persist across instances and
     * restarts.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Null and empty messages are ignored.
     */
    private void showToast(String message) {
        if (message == null) {
            return;
        }
        if (message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and drops the cached title and
     * seek bar views, which updateControls and the setters look up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.isExpandable && !Audio376407_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind still pending was issued by bindService, so it needs the unbind too.
        if (this.serviceBound || this.bindPending) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        stopRefreshing();
    }

    /**
     * The static setter makes this list available to the playlist manager before the SAVE intent
     * starts it.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376407.PlaylistManager.action.SAVE",
                null, this, Audio376407_PlaylistManager.class);
        intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME",
                "Audio376407_playlist.json");
        Audio376407_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Re-reads the seek bar, then either resets everything to the idle look when the service is
     * absent or holds another playlist, or mirrors duration, position, title and play state from
     * the service and attaches a listener that seeks on user drags.
     */
    private void updateControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is taken from the service only when no title view is cached, none was
                // set, or the placeholder shows; playTrack nulls titleView to force this refresh.
                if (this.titleView == null || this.statusText == null
                        || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int progress = this.audioService.getPosition();
                if (progress != -1) {
                    this.seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = this.audioService.getDuration();
                // A duration of -1 means unknown and is shown as 0:00.
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                // Start the once-a-second position updates only while audio plays.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // A drag seeks only when the service holds this playlist, but the time label
                    // follows the thumb either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayControls(this.audioService.isPlaying());
        }
    }

    /**
     * Moves the list cursor to index and, when the adapter has an item there and the service is
     * known, hands the list to the service and sends a PLAY intent with that index. If the service
     * is not bound, the same intent is used to bind and updateControls waits for
     * onServiceConnected.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.currentIndex = 0;
            this.audioService.setResumePlayback(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the cached title view lets updateControls take the new track's title.
            this.titleView = null;
            if (!this.serviceBound) {
                this.bindPending = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * "mounted" is the MEDIA_MOUNTED state string.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Zeroes the seek bar and the current time text, looking the seek bar up if onStop dropped it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * The time is made visible again so stopping does not leave it hidden mid-blink; without a
     * known time view nothing is stopped.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws both mode icons from the persisted modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * False without a cache service or with a null or empty name; otherwise checks the service's
     * path for the file on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the freshly loaded playlist to the service, keeping the track it is currently on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // Both callers set this.playlist to newPlaylist before calling, so this compares
                // the service's list with the new one; the remapping below runs only when they do
                // not match.
                if (!servicePlaylist.matches(this.playlist)) {
                    // A different playlist on the service is left alone; the method returns
                    // without replacing it.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it still names the track the
                    // service is on; otherwise the new list is searched by item, then by URI, and
                    // a miss leaves -1. For example, a track at index 3 that the new list holds at
                    // 5 moves the new list's cursor to 5.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index outside the new list, including -1, leaves its cursor unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so rows show the right state
                // after the swap.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Also reached when the service had no list at all, which then simply receives the new
            // one.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.currentIndex = 0;
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    private void startRefreshing() {
        // progressPending stays true when the menu item is absent. onCreateOptionsMenu starts the
        // indicator once the item exists.
        this.progressPending = true;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.progressPending = false;
        }
    }

    /**
     * Clears the deferred request too, so a menu built later does not start the indicator.
     */
    private void stopRefreshing() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }

    /**
     * broadcastManager is created first because onStart registers receivers with it; then the
     * control bar is inflated and wired, the list is set up, saved state restored, and the
     * playlist either requested from the manager or built directly.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio376407_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // If there is a ViewStub for the music controls, inflate it.
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the stub's inflated layout under its own ids.
            stub.setInflatedId(View.NO_ID);
            // Hide the stub area if nothing was inflated.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must provide R.id.recycler; it is used here without a null check.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppUtils.getAppNameId(this);
        }
        boolean trackInfoActive;
        // trackInfoActive ends true when the dialog was showing or a fetch was in progress, which
        // later selects a zero maximum age for the playlist load.
        if (bundle != null) {
            trackInfoActive = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoActive;
            // Restores lastFailedUri under the same key onSaveInstanceState uses.
            this.lastFailedUri = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoActive = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString(STATUS_TEXT_STATE);
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // Restores the deferred refresh indicator and the refresh and expandable flags.
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.isExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent has no AutoPlayTrack extra.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // With the manager idle, an expandable playlist is loaded with a maximum age of 86400000
        // ms (24 hours), or 0 when track info was showing or pending; a fixed playlist is built
        // straight from the resource arrays with the persisted modes and shown at once.
        if (!Audio376407_PlaylistManager.isLoadingOrExpanding(this)) {
            this.isExpandable = Playlist.isExpandable(this, R.array.Audio376407_track_types,
                    R.array.Audio376407_track_files);
            if (this.isExpandable) {
                this.needRefresh = true;
                requestPlaylistLoad(!this.showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio376407/playlist_1";
                expander = expander.fromResources(this, R.array.Audio376407_track_files,
                        R.array.Audio376407_track_titles,
                        R.array.Audio376407_track_descriptions,
                        R.array.Audio376407_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();
                refreshList();
            }
        } else {
            if (bundle == null) {
                this.needRefresh = this.isExpandable = Playlist.isExpandable(this,
                        R.array.Audio376407_track_types, R.array.Audio376407_track_files);
            }
            if (Audio376407_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        // The volume keys control music playback.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The ad goes into the content ad container; onDelayedAdLoad repeats this call.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is the window system service name; the current rotation is stored in
        // lastRotation.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the tint from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * -1 means no vibrant swatch and leaves the controls background unchanged; the primary color,
     * or the theme color when it is -1, becomes the active tint.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int primaryColor) {
        if (vibrantColor != -1) {
            this.toolbarColor = vibrantColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    /**
     * -1 selects the toolbar theme's active color; if the theme attribute is absent, activeColor
     * keeps its previous value. The inactive tint is derived from the active one, and the shuffle
     * and repeat icons start inactive until the mode icon updates repaint them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme),
                    this.activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Only for expandable playlists: an EXPANDED status re-runs the expansion, a SAVED status
     * reloads the saved file with the 24-hour maximum age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.isExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio376407_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running track info fetch and drops the item and service references before
     * super.onDestroy; the blinker is stopped so it no longer changes the time view.
     */
    @Override
    public void onDestroy() {
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        this.blinker.stop();
        super.onDestroy();
    }

    /**
     * Creates the adapter on the first call and later swaps the list into it, restores the scroll
     * position, and plays a requested track when the service is stopped, or paused on another
     * playlist. With no autoplay request the method returns without touching autoPlayFirst.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                        R.layout.audio_list_row_audio376407));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            restoreListPosition();
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean playingCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // && binds tighter than ||, so this reads stopped, or paused and on another
                    // playlist; a service that is playing is not interrupted here.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !playingCurrentPlaylist) {
                        playTrack(this.autoPlayTrack);
                    }
                    // Cleared even when nothing was played, so the intent's request is used once.
                    this.autoPlayTrack = -1;
                } else if (this.autoPlayFirst) {
                    boolean playingCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !playingCurrentPlaylist) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                this.autoPlayFirst = false;
            }
        }
    }

    /**
     * Publishes a base playlist built by the expander through setCurrentPlaylist, then starts the
     * manager's EXPAND action with the four resource array ids, the file name and
     * SAVE_AFTER_EXPANDING. The refresh indicator runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376407.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio376407_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio376407/playlist_1";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio376407_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio376407_track_files);
        intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio376407_track_titles);
        intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio376407_track_descriptions);
        intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio376407_track_types);
        intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME",
                "Audio376407_playlist.json");
        intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshing();
    }

    /**
     * A negative position, such as RecyclerView's NO_POSITION, is ignored.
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
     * The dialog scroll offset is read from the live view only while the dialog shows; otherwise
     * no scroll key is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastFailedUri);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.isExpandable);
        bundle.putString(STATUS_TEXT_STATE, this.statusText);
    }

    /**
     * Marks that a non-configuration instance is being retained; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds the managed dialogs. The track info dialog gets a freshly inflated view kept in
     * trackInfoView, and its OK and cancel handlers mark it closed. The progress dialog's cancel
     * stops a running fetch and removes the dialog so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DLG:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case PENDING_ITEM_DLG:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlgInterface) {
                        // Without a running task the cancel leaves pendingItem as it is.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(PENDING_ITEM_DLG);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on every showDialog. For track info it shows each section only when its text is
     * non-empty and hides heading, divider and text otherwise; for the pending item it starts the
     * background fetch that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DLG) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(this.trackInfoTitle);
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                    // No description means nothing to scroll, so the saved offset is not
                    // reapplied.
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posting delays the scroll until after layout, when the text's height is
                        // known.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == PENDING_ITEM_DLG) {
            // A live stream is fetched with DownloadHelper unless its URI is lastFailedUri, in
            // which case empty info is shown at once; an asset opens its file descriptor from the
            // app's assets; any other item goes to MetadataTask. loadTask keeps the task so the
            // progress dialog's cancel can stop it.
            final AudioItem pending = this.pendingItem;
            if (pending != null) {
                if (pending.type.isLiveStream()) {
                    if (isNewUri(pending.uri)) {
                        this.pendingItem = pending;
                        DownloadHelper task = new DownloadHelper(new TrackInfoDownloadCallback(this, pending));
                        this.loadTask = task;
                        task.execute(new String[]{pending.uri});
                        return;
                    }
                    showTrackInfo(pending, TrackInfo.empty());
                    return;
                }
                this.pendingItem = pending;
                PendingTrackInfoCallback callback = new PendingTrackInfoCallback(pending);
                if (pending.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                    this.loadTask = assetTask;
                    try {
                        String fileUri = pending.uri;
                        String dir = this.playlist != null ? this.playlist.folder : null;
                        // The playlist folder prefixes the asset name: folder "sounds" and uri
                        // "a.mp3" give "sounds/a.mp3", while a null or empty folder leaves
                        // "a.mp3".
                        String path = dir != null && !"".equals(dir) ? dir + "/" + fileUri : fileUri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.loadTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(PENDING_ITEM_DLG);
                                    showTrackInfo(pending, TrackInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                MetadataTask metadataTask = new MetadataTask(callback);
                this.loadTask = metadataTask;
                metadataTask.execute(new String[]{pending.uri});
                return;
            }
            // No pending item, as after a cancelled fetch, so the progress dialog is simply
            // removed.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(PENDING_ITEM_DLG);
                    }
                });
            }
        }
    }

    /**
     * A null URI counts as not new.
     */
    private boolean isNewUri(String uri) {
        return uri != null && !uri.equals(this.lastFailedUri);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Reacts to playlist manager results: a loaded or expanded list becomes the activity's list
     * and goes to the service, a failed load falls back to expanding, and an ERROR with
     * ERROR_EXPANDING status stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376407.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced: true when the service is bound and either
                // has no list or holds the same playlist as the old one, so a service playing an
                // unrelated list gives false and keeps it.
                boolean handOver = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                // The persisted modes are applied to the loaded list, so the user's shuffle and
                // repeat choice carries over.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio376407_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // The loaded list is published and saved again through the manager.
                    savePlaylistState();
                    // audioService is non-null whenever handOver is true.
                    if (handOver) {
                        audioService.setPlaylist(playlist);
                        audioService.currentIndex = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list, so build it by expansion; that reply comes back as
                // PLAYLIST_EXPANDED.
                expandPlaylist();
                return;
            }
            if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376407.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean handOver = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio376407_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (handOver) {
                        audioService.setPlaylist(playlist);
                        audioService.currentIndex = 0;
                    }
                }
                // The indicator stops even when no list was published.
                stopRefreshing();
                return;
            }
            // Only ERROR broadcasts reach this block; PLAYLIST_SAVED needs no action.
            if (!"com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376407.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376407.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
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
     * Updates the controls from service broadcasts, but only while the service holds this
     * activity's playlist; broadcasts about other lists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.STATE");
                intent.getIntExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing already shows pause, the new title and a zeroed position before
                    // audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        stopBlinking();
                        // A real title is blanked on stop, while the placeholder stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateControls restarts the once-a-second progress updates.
                        updateControls();
                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position in the same units as the seek bar's progress; 0 when the extra is
                    // absent.
                    int seekPosition = intent.getIntExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder; a title arriving while stopped, over a real
                // title, becomes blank to match the Stopped handling.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.TRACK_CHANGED".equals(action)
                    && "com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts get here; the error message replaces the title.
                String errorMessage = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Both outcomes open the dialog: failure passes empty info, so the title and description still
     * show.
     */
    private final class PendingTrackInfoCallback implements TrackInfoListener {
        private final AudioItem item;

        PendingTrackInfoCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            showTrackInfo(item, trackInfo);
        }

        public final void onTrackInfoFailed() {
            showTrackInfo(item, TrackInfo.empty());
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's fields on a worker
         * thread.
         */
        Audio376407 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Availability needs any connection, while queued downloads start only on Wi-Fi.
                boolean hasInternet = ConnectionState.isConnected();
                boolean downloadAllowed = ConnectionState.isOnWifi();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() is used when the service holds another list, so no row
                    // matches as current.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.available) {
                                    // The item is marked downloaded but its file is gone, or
                                    // there is no internet, so it is marked unavailable.
                                    if (!(hasInternet && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (hasInternet && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading on Wi-Fi if they are still
                                // downloadable and not live.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other player state leaves
                            // the entry untouched.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.available) {
                                    if (hasInternet && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemAvailable(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (hasInternet && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
