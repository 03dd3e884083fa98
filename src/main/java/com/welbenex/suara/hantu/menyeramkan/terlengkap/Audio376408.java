/*
 * Shows one screen's audio playlist with a control bar (play, pause, previous, next, shuffle,
 * repeat, seek bar, time labels, track title) and drives a separate playback service and a
 * download cache service. The playlist is either built at once from resource arrays or, when
 * expandable, loaded, expanded and saved by Audio376408_PlaylistManager, which hands the list back
 * through a static slot and announces it with local broadcasts. onStart binds both services and
 * registers the broadcast receivers, and onStop saves the list, unbinds and unregisters, so
 * service references and receivers exist only while the screen is started. Playback changes arrive
 * as AudioServiceReceiver broadcasts that update the controls, while user actions go back to the
 * service as started-service intents. A per-row context menu adds track info (through managed
 * dialogs and background fetch tasks), download actions and setting a track as ringtone,
 * notification or alarm sound after a two-step permission flow.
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
 * The activity is its own click listener for the control bar and its own row click and row menu
 * listener for PlaylistAdapter. Its state lives in fields declared near the end: playlist is the
 * screen's list and may be swapped for the service's own instance, audioService and
 * audioCacheService are filled by the service connections, and pendingRequestCode with
 * pendingTrackIndex carry a ringtone request across permission screens.
 */
public class Audio376408 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {

    /**
     * Request code 50 is the one requestWriteSettings uses when it opens the system write-settings
     * screen. The decision rests on canWriteSettings, not on resultCode. When the permission is
     * now held and a ringtone request is still pending, the flow goes on to the storage permission
     * step with the same kind and track index. Otherwise the pending pair is reset to -1 so no
     * later callback acts on a stale track.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        requestRingtoneStorage(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Its onReceive takes no action for any intent it is given.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * onStart registers this receiver for the playback service's STATE_CHANGED,
     * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR broadcasts, and onStop
     * unregisters it. It drops every broadcast while there is no service or playlist or the
     * service holds a different playlist, so the controls only follow this screen's list. As an
     * inner class it writes the activity's view fields directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore this player if not playing the playlist
            if (!isPlayingPlaylist()) {
                return;
            }
            // STATE names a PlayerState constant. Each state sets the play and pause buttons and
            // the blink timer, and afterwards the whole list is redrawn so the row indicators
            // follow the new state.
            if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.STATE");
                intent.getIntExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYER_TYPE", 0);
                // PlayerState.valueOf throws if the STATE extra is missing or does not name a
                // constant. The code assumes the service always sends a valid state name.
                PlayerState ps = PlayerState.valueOf(state);
                switch (ps) {
                    // A track is starting. The title comes from the service, the pause button is
                    // offered, blinking stops, and the bar and the time label are set to zero
                    // before any position broadcast arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinkTimer();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // refreshPlaybackUi reloads the duration, position and title from the service
                    // and schedules progressRunnable. The button update after it passes true,
                    // which updatePlayPauseButtons checks again against isPlayingPlaylist.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinkTimer();
                        break;
                    // While paused the play button returns and the blink timer makes the
                    // current-time label flash.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinkTimer();
                        break;
                    // On stop the bar and label go to zero and the play button shows.
                    case Stopped:
                        // Reset the SeekBar
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        // The time label stays steady in Preparing, Playing and Stopped, and blinks
                        // only on Paused.
                        stopBlinkTimer();
                        // Clear the title unless it shows no_track
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Update the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // A null adapter means refreshList has not yet attached one; the redraw is then
                // skipped.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getPlaybackState() == PlayerState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.TRACK_CHANGED".equals(action)
                    && "com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the playlist: availability
     * flags against the files on disk, and PLAYING, STREAMING and PAUSED marks against what the
     * playback service is doing right now. Each access goes through the activity field, so it has
     * to be set before execute. The boolean result tells onPostExecute whether any record changed
     * and the list needs a redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity; doInBackground and onPostExecute reach the playlist, both services and
         * the list only through this field.
         */
        Audio376408 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Turned true by every record change in either loop and returned as the task result.
            boolean hasChanges = false;
            // With no playlist or no bound cache service nothing is checked and false is returned.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Connectivity is sampled once per run. An item only counts as available when
                // the cache can be used and its cached file exists.
                boolean wifi = ConnectionState.isOnWifi();
                boolean online = ConnectionState.isConnected();
                // If we have an audio service, get current state
                if (activity.audioService != null) {
                    // sameList says whether the service's current item can be matched against
                    // these rows. When the service holds another list, current is
                    // AudioItem.empty(), so isSameTrack gives false for every row and no row
                    // counts as current.
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = activity.playlist.size();
                    // The loop checks isCancelled on each row, so the cancel(true) from onStop
                    // ends the sweep early; records already changed stay changed.
                    for (int i = 0; (i < listSize) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameTrack(current);
                            // Sync all items in the cache database
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.available) {
                                    // An entry marked available is downgraded when the cache is unusable
                                    // or the file has vanished.
                                    if (!(online && activity.filePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemAvailable(url, false);
                                        hasChanges = true;
                                    }
                                } else {
                                    // A DOWNLOADED entry that is not available is either re-marked
                                    // available, when the file is back and the cache usable, or reset to NONE
                                    // so it can be downloaded again.
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        if (online && activity.filePresent(cacheItem.fileName)) {
                                            activity.audioCacheService.setItemAvailable(url, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(url, CacheState.NONE);
                                        }
                                        hasChanges = true;
                                    }
                                }
                                CacheState state = cacheItem.state;
                                // QUEUED rows start downloading only on Wi-Fi and only when the
                                // item is downloadable and not a live stream; otherwise they stay
                                // queued for a later run.
                                if (wifi && (state == CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) {
                                    if (!sameList || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(url, CacheState.STOPPED);
                                        hasChanges = true;
                                    }
                                }
                            }
                            // If item is current
                            if (sameList && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheState.PLAYING);
                                    }
                                    hasChanges = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheState.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the availability checks run; play and pause
                    // marks are left untouched.
                    int listSize = activity.playlist.size();
                    for (int i = 0; (i < listSize) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            // Sync all items in the cache database
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.available) {
                                    if (!(online && activity.filePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemAvailable(url, false);
                                        hasChanges = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        if (online && activity.filePresent(cacheItem.fileName)) {
                                            activity.audioCacheService.setItemAvailable(url, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(url, CacheState.NONE);
                                        }
                                        hasChanges = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return hasChanges;
        }

        /**
         * Nothing to undo on cancel. AsyncTask calls onCancelled instead of onPostExecute for a
         * cancelled task.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread after the background pass; the list is redrawn only when the pass
         * changed at least one record.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChanges = (Boolean) result;
            if (!isCancelled() && hasChanges && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles replies from Audio376408_PlaylistManager, which returns the playlist through its
     * static getCurrentPlaylist instead of inside the intent. Loaded and expanded lists both
     * replace the screen's playlist, keep the screen's shuffle and repeat modes, and are pushed to
     * the playback service when the service holds no list or the same list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376408.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // syncPlayer is computed before playlist is replaced, so it compares the service's
                // list with the old one. Example: the service holds an earlier copy of this list,
                // giving true; the service holds another screen's list, giving false, and the
                // service keeps its own list.
                boolean syncPlayer = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are captured before the swap and written onto the new list, so modes
                // stored inside the loaded file never override the ones the screen uses.
                RepeatMode repeat = getRepeatMode();
                ShuffleMode shuffle = getShuffleMode();
                Playlist loaded = Audio376408_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // syncServicePlaylist may move the new list's current index to the service's
                    // track and hands the list to the service itself.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved back at once. The expand branch below skips this
                    // because expandPlaylist already asks the manager with SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (syncPlayer) {
                        // Each hand-over to the service in this file also resets the service's
                        // public currentIndex field to 0.
                        audioService.setPlaylist(playlist);
                        audioService.currentIndex = 0;
                    }
                    // Title, bar and times are reloaded for the new list, and a paused service
                    // playing it restarts the blinking label.
                    refreshPlaybackUi();
                    if (audioService != null) {
                        // If the audio service is playing this playlist
                        if (isPlayingPlaylist()) {
                            // Update indicators
                            if (audioService.getPlaybackState() == PlayerState.Paused) {
                                startBlinkTimer();
                            }
                        }
                    }
                }
            } else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports no usable saved list, the list is rebuilt through an
                // expand request, which also starts the refresh animation.
                expandPlaylist();
            } else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376408.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncPlayer = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeat = getRepeatMode();
                ShuffleMode shuffle = getShuffleMode();

                Playlist expanded = Audio376408_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (syncPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.currentIndex = 0;
                    }
                }

                // The refresh animation stops even when getCurrentPlaylist returned null.
                stopRefreshAnimation();
            } else if (!"com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376408.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376408.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * onStart registers it for the ringtone service's RINGTONE_SET and ERROR broadcasts; both
     * branches take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Builds the share text for one item: title, then artist, album and year in parentheses joined
     * by ", ", then a space and the uri when the item reports a shareable uri, all passed to the
     * listening_to string. Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)".
     * Without a title only the uri is used; with neither, listening_to gets an empty string.
     */
    private String describeTrack(AudioItem item) {
        String listening = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                boolean hasArtist = (item.artist != null) && (item.artist.length() > 0);
                boolean hasAlbum = (item.album != null) && (item.album.length() > 0);
                boolean hasYear = (item.year != null) && (item.year.length() > 0);
                // The opening parenthesis is added only if at least one of the three parts exists,
                // so a title alone stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + item.artist;
                        if (hasAlbum) {
                            title = title + ", " + item.album;
                        }
                        if (hasYear) {
                            title = title + ", " + item.year;
                        }
                    } else if (hasAlbum) {
                        title = title + item.album;
                        if (hasYear) {
                            title = title + ", " + item.year;
                        }
                    } else if (hasYear) {
                        title = title + item.year;
                    }
                    title = title + ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                listening = title;
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    listening = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, listening);
    }

    /**
     * Row tap from PlaylistAdapter. Negative indexes are ignored; any other index goes to
     * playTrack, which also points the service at this playlist.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu group id encodes the action and the item id carries the track index;
     * onContextItemSelected reads both back. Here group 6 is track info, 1 ringtone, 2
     * notification sound, 3 alarm sound and 4 share. An invalid index gets no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                // A row with no item still gets the ringtone and share entries under a generic
                // title; setAsRingtone and the share case then report that the item could not be
                // found.
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only when hasTelephony is true, which requires a
            // telephony-capable phone type or no TelephonyManager.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio376408_activity_title);
    }

    /**
     * Fixed type label that the base activity uses for analytics.
     */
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control-bar buttons by view id. Play, pause and stop go to the service
     * through startService with action strings the service supplies, so nothing happens while no
     * service is bound. Previous and next only move the local cursor when the service is playing
     * another list.
     */
    @Override
    public void onClick(View widget) {
        if (widget != null) {
            int widgetId = widget.getId();
            if (widgetId == R.id.play) {
                if (audioService != null) {
                    // Make sure audio service is connected to our playlist
                    audioService.setPlaylist(playlist);
                    audioService.currentIndex = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // TRACK_INDEX is the playlist's current row, so Play starts the highlighted
                    // track; with no playlist it is 0.
                    startIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (widgetId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (widgetId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (widgetId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    // We are playing this playlist, call service's previous method
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    // Not playing this playlist, go to the previous track, but don't start playback
                    if (playlist != null) {
                        // previous only moves the playlist's current index; the redraw shows the
                        // new current row, and playback starts only from Play or a row tap.
                        playlist.previous();
                        // Update the list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (widgetId == R.id.next) {
                if (isPlayingPlaylist()) {
                    // We are playing this playlist, call service's next method
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    // Not playing this playlist, go to the next track, but don't start playback
                    if (playlist != null) {
                        // MANUAL is passed to advance; how repeat and shuffle affect the next row
                        // is left to Playlist.
                        playlist.advance(AdvanceReason.MANUAL);
                        // Update the list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (widgetId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; the new mode is stored and
                // announced with a toast.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (widgetId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; each step is stored,
                // applied to the service and announced.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Reverses the encoding from onCreateItemContextMenu: the group id is the action and the item
     * id the track index. An item id of -1 and unknown groups go to the base class. Every handled
     * group returns true, even when its guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int groupId = menuItem.getGroupId();
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (groupId) {
                case 4: {
                    // Share
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(itemId);
                            if (currentItem != null) {
                                // Send intent
                                String listening = describeTrack(currentItem);
                                if (listening.length() == 0) {
                                    listening = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, listening);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                // Setting a ringtone needs two permissions in order: system write-settings first
                // (a settings screen, resumed in onActivityResult with code 50), then
                // WRITE_EXTERNAL_STORAGE (resumed in onRequestPermissionsResult). The first
                // argument, 1, 2 or 3, is the sound kind both callbacks switch on.
                case 1: {
                    // Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneStorage(1, itemId);
                        } else {
                            requestWriteSettings(1, itemId);
                        }
                    }
                    break;
                }
                // Same two-step flow as the ringtone case, with kind 2 for a notification sound.
                case 2: {
                    // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneStorage(2, itemId);
                        } else {
                            requestWriteSettings(2, itemId);
                        }
                    }
                    break;
                }
                // Same two-step flow with kind 3 for an alarm sound.
                case 3: {
                    // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneStorage(3, itemId);
                        } else {
                            requestWriteSettings(3, itemId);
                        }
                    }
                    break;
                }
                // pendingItem hands the item to onPrepareDialog, which starts the metadata fetch
                // each time dialog 3 is shown; the first showDialog(3) creates it in
                // onCreateDialog.
                case 6: {
                    // Track info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Queues a download whose completion fires playPendingIntent, a PendingIntent for
                // an AudioService PLAY of this track in this list. Two fresh IdGenerator codes
                // keep the play and load PendingIntents from matching earlier ones, because the
                // system reuses a PendingIntent with the same request code and an equal intent.
                // The play intent also carries a PendingIntent for a playlist-manager load of the
                // saved playlist file.
                case 11: {
                    // Download and play
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist list = playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYER_TYPE", 0);
                            if (list != null) {
                                playIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYLIST_ID", list.id);
                            }
                            playIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio376408_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio376408_PlaylistManager.createLoadIntent(this, "Audio376408_playlist.json");
                            playIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // getService can return null; then the service is not contacted and an
                            // error toast is shown.
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(item.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // A download with no autoplay: a direct call when the cache service is bound,
                // otherwise a DOWNLOAD intent with AUTOPLAY false. Live streams and items that are
                // not downloadable are skipped.
                case 12: {
                    // Download
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.download(item.uri);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs a bound cache service; without one the selection does nothing.
                case 13: {
                    // Cancel download
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the row, the same path as a row tap.
                case 14:
                case 15: {
                    // Play
                    playTrack(itemId);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause, stop and replay act only when the row is the service's current track in
                // this same playlist. Each first turns off the service's resume-playback flag and
                // sets its currentIndex field to 0.
                case 16: {
                    // Pause
                    if (audioService != null) {
                        if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.currentIndex = 0;
                            audioService.setResumePlayback(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }
                case 17: {
                    // Stop
                    if (audioService != null) {
                        if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.currentIndex = 0;
                            audioService.setResumePlayback(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }
                // The current track is rewound with seekTo(0) and its stored cache progress reset;
                // for any other row only the stored progress is reset, which needs the cache
                // service. A bound playback service is required for both paths, and the list
                // redraws only when something changed.
                case 18: {
                    // Instant replay
                    if (audioService != null) {
                        if ((playlist != null)) {
                            boolean changed = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.currentIndex = 0;
                                audioService.setResumePlayback(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }
                // Deleting cached media uses a direct call when the cache service is bound,
                // otherwise a DELETE intent to AudioCacheService.
                case 19: {
                    // Delete media
                    if ((playlist != null)) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteItem(item.uri);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before anything else because onStart registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio376408_activity_title);

        // Inflate music controls if they exist
        {
            // The control bar comes from a ViewStub. setInflatedId(View.NO_ID) lets the inflated
            // layout keep the id from its own layout file.
            ViewStub stub = findViewById(R.id.music_controls);
            if (stub != null) {
                stub.setLayoutResource(R.layout.music_controls);
                stub.setInflatedId(View.NO_ID);

                // Inflate the stub
                View inflated = stub.inflate();
                if (inflated == null) {
                    // Hide the stub if it couldn't be inflated
                    stub.setVisibility(View.GONE);
                }
            }
        }

        // Add button click listeners
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the RecyclerView
        recyclerView = findViewById(R.id.recycler);
        // recyclerView must exist in the layout; later code calls getAdapter on it without a null
        // check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name id is resolved once and used for the fallback share text.
        if (appNameId == -1) {
            appNameId = AppUtils.getAppNameId(this);
        }

        // Restore the previous state if available
        boolean restoringTrackInfo = false;
        // Restores what onSaveInstanceState wrote under the same keys. A non-null saved item means
        // a track-info fetch was running; restoringTrackInfo then makes the load below use a max
        // age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingItem != null;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check the Intent that launched us for a track to auto play
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the playlist manager is not already loading or expanding the playlist
        if (!Audio376408_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable list is loaded from the saved JSON file with a max age of 86400000 ms
            // (24 hours), or 0 while track info is shown or being restored. A fixed list is built
            // right here from the resource arrays, using the same id as expandPlaylist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio376408_track_types, R.array.Audio376408_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(showingTrackInfo || restoringTrackInfo ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio376408/playlist_2";
                expander = expander.fromResources(this, R.array.Audio376408_track_files, R.array.Audio376408_track_titles, R.array.Audio376408_track_descriptions, R.array.Audio376408_track_types);
                expander.expandMode = ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // A null bundle while the manager is busy means this instance did not restore the
            // flags, so they are computed from the resources again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio376408_track_types, R.array.Audio376408_track_files);
                needRefresh = playlistExpandable;
            }

            // If we're expanding the playlist, start the progress bar
            if (Audio376408_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set the volume controls to affect the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show a content ad
        {
            LinearLayout layout = findViewById(R.id.contentAdLayout);
            AdManager.loadAd(this, layout);
        }

        // The rotation is read once when the screen is created.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch color, so the themed toolbar colors are used.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info in trackInfoView, filled later by onPrepareDialog; closing it with
     * OK or by cancelling clears showingTrackInfo so a recreated screen does not reopen it. Dialog
     * 3 is the indeterminate progress shown during the fetch. Cancelling it cancels the task and
     * removes the dialog, so the next showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case 3: {
                // Getting track info
                ProgressDialog d = new ProgressDialog(this);
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Everything is reset only when a task is still recorded; a fetch that
                        // already finished has cleared infoTask itself.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = d;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Share is shown as a permanent action when enabled and removed otherwise. The refresh item
     * survives only when needRefresh is set, that is for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            // refreshMenuItem is what startRefreshAnimation and stopRefreshAnimation act on. A
            // start requested before the menu existed only set progressPending, and it is replayed
            // here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Start the progress icon if it was requested before the menu existed
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad again into the same layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Show a content ad
        {
            LinearLayout layout = findViewById(R.id.contentAdLayout);
            AdManager.loadAd(this, layout);
        }
    }

    /**
     * The info task is cancelled and the pending item dropped so no dialog opens on a finishing
     * screen; the service reference is released and the blink timer stopped. Unbinding already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Shuffle items set the mode but report unhandled, so the base class sees them too. Repeat
     * items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;

        switch (id) {
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // Prefers the service's now-playing text and current item when it has a prepared
            // track, then the uri if shareable; otherwise the playlist's current row is described.
            // An empty result falls back to listening_to with the app name.
            case R.id.share: {
                // Build describing text
                String sendText = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        // The no_track placeholder is never shared as a title.
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            sendText = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.hasShareableUri()) {
                        if (sendText.length() > 0) {
                            sendText = sendText + " ";
                        }
                        sendText = sendText + currentItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        sendText = describeTrack(playlist.getCurrentItem());
                    }
                }

                if (sendText.length() == 0) {
                    sendText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, sendText);
                startActivity(sendIntent);
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The scroll position is saved first so the list can return to it once the expanded
            // playlist arrives through refreshList.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // The toolbar stop item sends the same stop intent as the control-bar Stop button.
            case R.id.stop:
                // Redirect to the audio service to stop playback.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The first visible row, current track and play state are stored on every pause so the list
     * can scroll back later.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Runs before each showing of a managed dialog. For dialog 2 it copies the trackInfo strings
     * into the view, hiding the heading, divider and text of each empty field. For dialog 3 it
     * starts the background fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleView = trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // A missing or empty title shows track_has_no_title instead of a blank
                        // line.
                        titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist, album, year, stream details and description each follow the same
                    // rule: visible with text when the string is non-empty, otherwise all three
                    // views GONE.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // Scroll to the saved position
                            ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Live streams fetch station HTML, but only when the url differs from lastFailedUri.
                // Other items read metadata from an asset file or from the url. Each path clears
                // pendingItem or posts its result when done.
                AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewUri(item.uri)) {
                            pendingItem = item;
                            // Launch the HTML fetch task
                            Audio376408TrackInfoDownloadCallback callback = new Audio376408TrackInfoDownloadCallback(this, item);
                            DownloadHelper htmlTask = new DownloadHelper(callback);
                            infoTask = htmlTask;
                            htmlTask.execute(item.uri);
                        } else {
                            // This stream url already failed, so the dialog opens with empty
                            // stream details instead of fetching again.
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener callback = new TrackInfoDialogListener(this, item);
                        // Start the asynchronous task
                        if (item.isAsset()) {
                            // Asset uris are relative to playlist.folder when one is set. Example:
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3". If opening fails,
                            // the pending state is cleared and ShowTrackInfoTask is posted to
                            // report the failure.
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                String url = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String fullUrl = (folder != null) && !"".equals(folder) ? folder + "/" + url : url;
                                AssetFileDescriptor afd = getAssets().openFd(fullUrl);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                // Unable to open the file
                                if (uiHandler != null) {
                                    ShowTrackInfoTask failure = new ShowTrackInfoTask(this, item);
                                    uiHandler.post(failure);
                                }
                            }
                        } else {
                            // Other items read their metadata from the uri itself on a background
                            // task.
                            MetadataTask metadataTask = new MetadataTask(callback);
                            infoTask = metadataTask;
                            metadataTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, for example after the fetch was cancelled, a failure
                    // task is posted instead.
                    if (uiHandler != null) {
                        uiHandler.post(new TrackInfoFailureTask(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes, so the menu
     * reflects changes made with the control-bar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode mode = getShuffleMode();
                int id = (mode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                // Starts at the OFF entry so a mode without a case still checks a valid item.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the ringtone kind (1, 2 or 3) and pendingTrackIndex holds the track
        // index. The pending pair is always cleared afterwards, whether granted or not.
        switch (requestCode) {
            // An empty grantResults means the request was interrupted; nothing is set then, and
            // the pair is still cleared below.
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * Coming back to a stopped screen refreshes an expandable list from the manager's stored
     * status: EXPANDED expands again, SAVED reloads with the 24-hour max age, and any other status
     * does nothing. Fixed playlists are left as they are.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Try to refresh the playlist if needed
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus lastStatus = Audio376408_PlaylistManager.getStoredStatus(this);
            if (lastStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (lastStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Sets retainingConfig before handing back the base class's retained object; onPause sets it
     * back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key onCreate reads back, including the running track-info item, the dialog
     * state and its scroll, the progress and refresh flags and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save track info state
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save progress bar state
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three receivers. Each is guarded so a second start
     * without a stop does not bind or register twice, and onStop undoes all of it.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Update playertype
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service if not connected
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect to the audio cache service as well
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a failed bind is retried on the next
            // start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // onStop unregisters each receiver and sets the field back to null, which makes the next
        // onStart register a fresh one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376408.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376408.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376408.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376408.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refresh the playback controls
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it, cancels the
     * cache pass, unbinds both services and unregisters the receivers. audioCacheService is
     * cleared here, audioService only in onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save playlist
        if (playlistExpandable) {
            if (!Audio376408_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the service
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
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

        // Forgetting titleView makes the next refreshPlaybackUi reload the title from the service,
        // since it rewrites the title whenever titleView is null.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A primaryColor of -1 means no swatch; otherwise it colors the control bar background.
     * textColor is passed on as the swatch for applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout for the base activity to inflate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the shared static ParentChecker whether the parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return s_parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Content of dialog 2, created in onCreateDialog. The trackInfo strings below fill it in
     * onPrepareDialog and are saved across recreation with the scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * pendingItem is the item being fetched and infoTask the running fetch. showTrackInfo, the
     * progress dialog's cancel listener and onDestroy clear them.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Url of a stream whose info fetch failed; isNewUri compares against it. Declared volatile, so
     * a write from any thread is visible to the next read.
     */
    volatile String lastFailedUri;

    /**
     * -1 until onCreate resolves the app name id.
     */
    int appNameId = -1;
    /**
     * Ringtone kind (1 to 3) and track index carried across the permission screens; -1 in both
     * means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingConfig;
    private MenuItem refreshMenuItem;
    private PlayerType playerType = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * needRefresh keeps the refresh menu item; progressPending records an animation start
     * requested before the menu existed.
     */
    private boolean needRefresh;
    private boolean progressPending;
    boolean showingTrackInfo;
    private PendingCallback pendingCallback;
    /**
     * The screen's list; after onServiceConnected it may be the very instance the service holds.
     */
    private Playlist playlist;
    private Toast toast = null;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private SeekBar seekBar;
    private int toolbarColor;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Mirrors the text last set in the title, so other code can check it against no_track without
     * reading the view.
     */
    private String statusText;
    /**
     * Both colors start at the same value and are replaced by applyToolbarColors.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBound is true while the playback service is connected; bindRequested is true from the
     * bind call until onStop.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkVisible = false;
    private CacheSyncTask cacheTask;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Created with the activity, so posted work runs on the thread that constructs it, the main
     * thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Row index to start playing once the list and the service are ready, -1 for none.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;

    /**
     * Takes the service from ServiceBinder.serviceRef. If that yields null, audioService stays
     * null and the checks below skip their work.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Refresh the playback controls
            refreshPlaybackUi();
            if (audioService != null) {
                // If the audio service is playing this playlist
                if (isPlayingPlaylist()) {
                    // Update indicators
                    if (audioService.getPlaybackState() == PlayerState.Paused) {
                        startBlinkTimer();
                    }
                }
            }
            // If we have a playlist, sync it with the service's playlist
            if ((playlist != null) && (audioService != null)) {
                // An empty service list is replaced by this playlist. If the service holds the
                // same playlist, its instance is adopted so both sides share one object with one
                // current index and play state, and the adapter is switched to it. A different
                // non-empty list is left alone.
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.currentIndex = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.currentIndex = 0;
                    audioService.setResumePlayback(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // If we need to auto play
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only serviceBound is cleared; bindRequested stays true, so onStart does not bind again
        // while the existing binding still stands.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Selects the shared cache file first, then merges in this screen's older cache file and
     * deletes it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Set cache name
            audioCacheService.selectCache("audio_cache.dat");
            // Merge old cache data
            audioCacheService.mergeAndDelete("Audio376408_cache.dat");
        }

        // The pending callback is dropped when the cache service goes away.
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCallback = null;
        }
    };

    private boolean cacheBound;

    /**
     * True only when both services and the playlist exist and the service's list is the same
     * playlist as this screen's.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each tick flips the current-time label between visible and invisible; Blinker controls the
     * timing.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * A true argument is lowered to false when the service is not on this playlist, so Pause is
     * offered only for this screen's list. Example: a paused service on this list passes false and
     * shows Play; a playing service on another list also shows Play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing) {
            playing = isPlayingPlaylist();
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it active; every other mode resets the
     * drawable and tints it inactive.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
     * drawable, told apart only by the inactive or active tint.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * True when the url differs from lastFailedUri. A null url always gives false.
     */
    private boolean isNewUri(String url) {
        return (url != null) && !url.equals(lastFailedUri);
    }

    /**
     * Clears the fetch state at once and posts the dialog change to uiHandler, so it can be called
     * from any thread. The posted work closes progress dialog 3, fills the fields, resets the
     * scroll and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        infoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUri(item.uri);
                }
            });
        }
    }

    /**
     * Small setters for the track-info state, package-visible like the fields they clear.
     */
    void clearTrackInfoTask() {
        infoTask = null;
    }

    void clearTrackInfoItem() {
        pendingItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * With real info the title becomes the item title, a blank line, then the current song, and
     * the stream block lists status, listener counts, peak, maximum and bitrate on separate lines.
     * The empty TrackInfo, compared by reference, gives just the item title and no block. Artist,
     * album and year are always cleared, and the description is the item's own.
     */
    private void fillStreamTrackInfo(AudioItem item, TrackInfo info) {
        String shoutcastText;
        if ((info != null) && (info != TrackInfo.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Hands newList to the service while trying to keep it on the same track. A service with no
     * list just receives it. When the service list does not match this screen's list but is the
     * same playlist, the playing item is looked up in newList. Example: the service list says row
     * 3, but the item playing has uri U, which sits at row 5 in newList, so newList's current
     * index becomes 5.
     */
    private void syncServicePlaylist(Playlist newList) {
        if ((audioService != null) && (newList != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.validate();
                // matches is stricter than isSamePlaylist. An equal list needs no index remapping.
                if (!serviceList.matches(playlist)) {
                    // Leave the service alone if it holds a different playlist
                    if (!serviceList.isSamePlaylist(newList)) {
                        // A service holding an unrelated playlist keeps it; newList is not handed
                        // over.
                        return;
                    }
                    int currentIndex = serviceList.getCurrentIndex();
                    if ((currentIndex == -1) || !AudioItem.isSameTrack(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            currentIndex = newList.indexOf(current);
                            if (currentIndex == -1) {
                                // Try to find by URL
                                currentIndex = newList.indexOfUri(current.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state, so the rows show the right
                // play or pause marks at once.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.currentIndex = 0;
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file exists at the
     * path the cache service reports for it.
     */
    private boolean filePresent(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * One Toast is reused, so quick repeated toggles replace the text instead of queueing several
     * toasts; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the screen's list and to the service's list, which may be the same
     * object after onServiceConnected adopted it. In that case the screen's shuffle has already
     * reordered it, hasSameOrder is true and it is not shuffled a second time. The mode name is
     * stored under PLAYLIST_MODE, which loadShufflePref parses back.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        // Set playlist's shuffle mode
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Get the service playlist if we have a service
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Shuffle the service's playlist unless it has the same tracks as ours
                if ((playlist == null) ? true : !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Store the value
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Goes through the service's setRepeatMode and sets the screen's list field directly; the name
     * is stored under REPEAT_MODE for loadRepeatPref.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Store the value
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Tints the control bar: play, pause, previous, next, title and both time labels get
     * activeColor; shuffle and repeat get inactiveColor until updateShuffleIcon and
     * updateRepeatIcon apply their mode tint.
     */
    private void applyToolbarColors(int swatchColor) {
        int color = swatchColor;
        // -1 means no swatch. activeColor is then the themed primary text color, or it keeps its
        // previous value when no toolbar theme is set. inactiveColor is derived from activeColor.
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
                activeColor = color;
            }
        } else {
            activeColor = swatchColor;
        }
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarThemeId), activeColor);
        }

        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Modes live in this named preferences file, apart from the activity's own preferences used
     * for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The manager reads the list to save from its static slot, so setCurrentPlaylist has to come
     * before startService.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376408.PlaylistManager.action.SAVE", null, this, Audio376408_PlaylistManager.class);
        saveIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME", "Audio376408_playlist.json");
        Audio376408_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long expirationTime) {
        Intent loadIntent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376408.PlaylistManager.action.LOAD", null, this, Audio376408_PlaylistManager.class);
        loadIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME", "Audio376408_playlist.json");
        loadIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTime);
        startService(loadIntent);
    }

    /**
     * Seeds the manager's static slot with a playlist built from the id, expand mode and current
     * modes, and passes the resource array ids to expand from. The result returns as
     * PLAYLIST_EXPANDED, and SAVE_AFTER_EXPANDING asks the manager to save it under the same file
     * name.
     */
    private void expandPlaylist() {
        // Ask the playlist manager to expand the playlist
        Intent expandIntent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376408.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio376408_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio376408/playlist_2";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio376408_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio376408_track_files);
        expandIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio376408_track_titles);
        expandIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio376408_track_descriptions);
        expandIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio376408_track_types);
        expandIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME", "Audio376408_playlist.json");
        expandIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Start the progress animation
        startRefreshAnimation();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise progressPending lets
     * onCreateOptionsMenu start it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * progressPending is cleared even without a menu item, so a stopped animation is never
     * replayed.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Reloads the seek bar and re-finds it each time. When the service is not on this playlist,
     * everything resets to zero with the no_track title and the list is redrawn. Otherwise the bar
     * is enabled and, for a prepared track, the maximum, position, total time and title come from
     * the service and progress tracking starts.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playingThisPlaylist = true;
            if (((audioService == null) || (playlist == null)) || !isPlayingPlaylist()) {
                playingThisPlaylist = false;
            }

            if (!playingThisPlaylist) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinkTimer();
                // Update the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // Reset the title if the view isn't known yet or the status is empty or no_track
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Restore the position
                    int progress = audioService.getPosition();
                    String progressText;
                    // A position of -1 means none is known, so the bar and label show zero.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        progressText = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        progressText = "0:00";
                    }
                    setCurrentTime(progressText);
                    // Show the correct total time
                    int duration = audioService.getDuration();
                    progressText = "0:00";
                    if ((duration != -1)) {
                        progressText = TimeFormatter.format(duration);
                    }
                    setTotalTime(progressText);
                    // Continue tracking progress if still playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Setup the seekbar listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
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
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Re-finds the seek bar when onStop cleared the field, then zeroes it and the time label.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Called in the Preparing, Playing and Stopped states: the time label stops blinking and stays
     * shown. startBlinkTimer, called on Paused, sets it blinking.
     */
    private void stopBlinkTimer() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The label starts blinking; stopBlinkTimer shows it steadily again.
     */
    private void startBlinkTimer() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * listIndex is the first fully visible row, or 0 when none is; playerState and currentTrack
     * are written too. Example: rows 4 to 9 fully visible stores 4.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Scrolls to the stored first visible row, 0 when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * The stored choice comes first, OFF when nothing is stored; the playlist, service and OFF
     * fallbacks apply only when getPrefs yields null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadRepeatPref();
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
     * Same order as getRepeatMode, with SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadShufflePref();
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

    /**
     * valueOf throws if the stored string is not a RepeatMode constant name.
     */
    private RepeatMode loadRepeatPref() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    /**
     * valueOf throws if the stored string is not a ShuffleMode constant name.
     */
    private ShuffleMode loadShufflePref() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    /**
     * statusText is updated before the view, so it holds the text even while the title view is not
     * found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Moves the screen's current index, reads the row through the adapter, then hands this
     * playlist to the service and starts it with TRACK_INDEX. Without a bound service connection
     * it binds with the same intent and the UI refreshes on connect; otherwise it refreshes now.
     * Nothing plays when the adapter has no item at that index or no service reference exists.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.currentIndex = 0;
                audioService.setResumePlayback(false);
                // Start the service
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio376408.this, audioService.getClass());
                playIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Clearing titleView makes refreshPlaybackUi take the new title from the service.
                titleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Attaches the adapter the first time, otherwise swaps its playlist, then restores the scroll
     * position. Then it consumes a pending autoplay if the service is already bound.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio376408));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // If the playlist is valid
        if ((playlist != null) && (audioService != null)) {
            // If we have a track to auto play
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // If the player is not already playing
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // If the player is not already playing
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Polls the service position once a second while it plays and stops rescheduling once it does
     * not. A position of -1 puts -1 into the bar and "0:00" into the label.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    String progressText;
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        progressText = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(progress);
                        progressText = "0:00";
                    }
                    setCurrentTime(progressText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Here index is a track index, not a request code. Live streams are refused. The ringtone type
     * itself is only set when hasTelephony is true. Notification and alarm sounds are always
     * allowed.
     */
    private void setAsRingtone(int index, int type) {
        // External storage must be mounted; the toast names the sound kind through
        // ringtoneTypeName.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem currentItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()) {
                        // Can't set live-stream as ringtone
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        // Launch the SetRingtoneService to set the item
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.AUDIO_ITEM", currentItem);
                        ringtoneIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Can't set without external storage mounted
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the pending pair first because the rationale dialog and onRequestPermissionsResult
     * both read it back. The request code passed to the system is the sound kind. When the
     * permission is already held, the sound is set at once and the pair cleared.
     */
    private void requestRingtoneStorage(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is read when the button is pressed, so it
                                // still holds the kind stored above.
                                ActivityCompat.requestPermissions(Audio376408.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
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
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the pending pair, then asks the user before opening the system write-settings screen
     * for this package; the reply comes back through onActivityResult with code 50. Declining or
     * cancelling clears the pair.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.welbenex.suara.hantu.menyeramkan.terlengkap"));
                        startActivityForResult(intent, 50);
                        break;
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
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Before Android M there is no separate write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the which argument;
     * dismissing without a button goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * "Audio" lowercased gives "audio", so the result is "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws for any other value.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resId;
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

    /**
     * True only when the storage state is exactly MEDIA_MOUNTED; read-only or removed storage
     * gives false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private static boolean backParentExists = true;
    /**
     * One ParentChecker shared by every instance of this activity.
     */
    private static ParentChecker s_parentChecker = new ParentChecker();
}
