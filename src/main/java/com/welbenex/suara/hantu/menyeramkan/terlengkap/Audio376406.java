/*
 * Plays a list of audio tracks through a bound AudioService and keeps a local Playlist in step
 * with the service's copy. onCreate either builds the playlist at once from resource arrays or
 * asks Audio376406_PlaylistManager to load or expand it. The manager answers with local broadcasts
 * that PlaylistManagerReceiver turns into a playlist swap, a service sync and a list refresh.
 * onStart binds the audio and cache services and registers three receivers; onStop unbinds and
 * unregisters them, so service-driven UI updates arrive only between those calls. Row context
 * menus set sounds after a chain of permission steps, share text, or drive cache downloads, while
 * shuffle and repeat modes persist in shared preferences.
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
 * Serves as click listener for its own playback buttons and as both item-click and item-menu
 * listener of the PlaylistAdapter that refreshList creates, so row taps and row menus come back
 * into this activity.
 */
public class Audio376406 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener
{
    private static boolean sFirstRun = true;
    /**
     * Static, so one checker serves every instance; isParentReachable passes it this activity and
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker sParentResolver = new AndromoActivity.ParentChecker();

    /**
     * Set only from onToolbarSwatchReady when a real swatch color (not -1) arrives, and then used
     * as the music controls' background.
     */
    private int toolbarColor;
    /**
     * Holds the last text passed to setTrackTitle, even when the title view is missing. It is
     * saved as "StatusText" and compared with the no_track string to decide whether a real title
     * is showing.
     */
    private String statusText;

    /**
     * Assigned when the audio service connects and cleared only in onDestroy; an unbind leaves it
     * set. Every use null-checks it because it is null until the first connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart and again by the connection callback, so it
     * can be true before the cache service is actually connected.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop, if one is set, so a cache scan does not outlive the
     * screen's visible period.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * Inflated once in onCreateDialog for dialog 2. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position, so both check it for null.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved only while the dialog is
     * showing and is reset to 0 whenever fresh info arrives.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo, restored from the bundle in onCreate, and
     * rendered by onPrepareDialog(2), where an empty or null value hides that section's heading,
     * line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(3), cleared by
     * showTrackInfo and on cancel, and saved as "GettingTrackInfo" so a recreated activity knows a
     * fetch was in progress.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * A live-stream URI whose info lookup came back empty. isNewUri rejects it, so that stream is
     * not queried again. The field is volatile because it is written from the TrackInfoListener
     * callback and read elsewhere.
     */
    volatile String lastFailedUri;

    /**
     * True when the track resources need the playlist manager. It controls saving in onStop and
     * reloading in onRestart, and it survives recreation through the bundle.
     */
    private boolean playlistExpandable;
    /**
     * A request to start track 0 once both a playlist and the service exist. It is consumed by the
     * service connection or refreshList, whichever finds both first.
     */
    private boolean autoPlayPending;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshMenuItem is null when the menu does not exist yet or when the refresh option was
     * removed. progressPending then remembers that the in-progress look must be applied once the
     * menu is built.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh entry. It is true only for an expandable playlist
     * and is carried across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True from the moment showTrackInfo shows dialog 2 until its OK button or a cancel closes it.
     * onPrepareDialog fills the dialog only while this is set.
     */
    boolean showingTrackInfo;

    /**
     * The activity's working playlist. It may be replaced by the service's own instance on
     * connect, or by a list from the playlist manager, so other code should not hold on to an old
     * reference.
     */
    private Playlist playlist;
    private PendingCallback pendingCallback;

    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet looked up. onCreate resolves it once through AppUtils, and the share
     * actions use it to fall back to the app's name.
     */
    int appNameId = -1;

    /**
     * -1 means nothing pending. Types 1, 2 and 3 stand for ringtone, notification and alarm, and
     * the same number is used as the permission request code, so onRequestPermissionsResult can
     * match it.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Replaced with the stored preference on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Both tints are overwritten by applyThemeColors, which onCreate calls. The active color tints
     * playback controls and "on" mode indicators, and the inactive color tints "off" indicators.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBound follows the connection callbacks. serviceBinding marks a bind that has been
     * requested but not yet connected, so onStart does not bind twice and onStop still unbinds it.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate which entries the row context menu and options menu offer, and the handlers
     * check them again before acting.
     */
    private boolean ringtoneOptionEnabled = true;
    private boolean notificationOptionEnabled = true;
    private boolean alarmOptionEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on each blinker tick; its value decides whether the next tick shows or hides the
     * current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so it posts to the main thread. showTrackInfo and
     * the dialog code use it to change dialogs from fetch callbacks.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Read from the default display in onCreate; -1 means no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Taken from the launching intent's "AutoPlayTrack" extra; -1 means no request. It is cleared
     * after the first attempt to play it.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Receives the AudioService instance through the ServiceBinder's serviceRef and then
     * reconciles the two playlists before any autoplay runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // serviceRef.get() can yield null, which is why the steps below check audioService
            // again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Cause the activity to update starting at the current position
            updatePlaybackUi();

            // A service already paused on this screen's list makes the current time blink, just as
            // a live Paused broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlayerState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                final Playlist audioServicePlaylist = audioService.getPlaylist();

                // If the audioService has no playlist, then this activity needs to provide one. Otherwise,
                // synch up with whatever the existing playlist has on it...
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
                {
                    // When both describe the same playlist, the activity adopts the service's
                    // instance so track index and playback state are shared, and rebinds the
                    // adapter to it. A different, non-empty service playlist is left alone.
                    if (playlist.isSamePlaylist(audioServicePlaylist))
                    {
                        playlist = audioServicePlaylist;
                        audioService.currentIndex = 0;
                        audioService.setResumePlayback(false);

                        // If the activity already has a list adapter, update it to use the audioService's playlist.
                        final PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (listAdapter != null)
                        {
                            listAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else
                {
                    // A service with no tracks receives this activity's list, so its controls work
                    // at once.
                    audioService.setPlaylist(playlist);
                    audioService.currentIndex = 0;
                    audioService.setResumePlayback(false);
                }

                // Autoplay a track that was requested before the service was connected
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Runs even when either the service or the playlist is null, so indicators still
            // reflect the stored modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag drops here; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Stores the cache service from the binder and selects which cache file it works on.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // selectCache runs before mergeAndDelete, which receives this screen's own cache file
            // name.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio376406_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            // Losing the cache service also drops the pending callback reference.
            pendingCallback = null;
        }
    };

    // Blinks the current time display
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time label from the service's position. It reschedules itself one
     * second later only while the service reports playing, so the loop ends by itself on pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    final int pos = audioService.getPosition();
                    // A position of -1 means none is known. The bar receives -1 but the label
                    // shows "0:00" instead of a formatted negative time.
                    if (pos != -1)
                    {
                        progressBar.setProgress(pos);
                        setCurrentTimeText(formatTime(pos));
                    }
                    else
                    {
                        progressBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text such as "Wind (Night, 2010)" for an item with title "Wind", no artist,
     * album "Night" and year "2010". With an artist it becomes "(artist, album, year)", skipping
     * missing parts, and a shareable URI is appended after a space. A titleless item uses its URI
     * alone, and the result is always wrapped in the listening_to string, even when the
     * description is empty.
     */
    private String describeTrack(final AudioItem item)
    {
        String description = "";

        if (item != null)
        {
            String name = item.title;
            if (name != null && name.length() > 0)
            {
                final String trackArtist = item.artist;
                final String trackAlbum = item.album;
                final String trackYear = item.year;

                final boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
                final boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
                final boolean haveYear = trackYear != null && trackYear.length() > 0;

                if (haveArtist || haveAlbum || haveYear)
                {
                    String text = name + " (";
                    if (haveArtist)
                    {
                        text += trackArtist;
                        if (haveAlbum)
                        {
                            text += (", " + trackAlbum);
                        }
                        if (haveYear)
                        {
                            text += (", " + trackYear);
                        }
                    }
                    else if (!haveAlbum)
                    {
                        if (haveYear)
                        {
                            text += trackYear;
                        }
                    }
                    else
                    {
                        text += trackAlbum;
                        if (haveYear)
                        {
                            text += (", " + trackYear);
                        }
                    }
                    name = text + ")";
                }

                // Now, add the url if there is one
                if (item.hasShareableUri())
                {
                    description = (name.length() > 0 ? name + " " : name) + item.uri;
                }
                else
                {
                    description = name;
                }
            }
            else
            {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Records the request, then ends up in one of three places: a rationale dialog, the system
     * permission prompt, or an immediate setAsSound. The type doubles as the request code, so
     * onRequestPermissionsResult can map it back to a sound type and find the track in
     * pendingPermissionTrack.
     */
    private void requestSavePermission(final int type, final int listIndex)
    {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = listIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // If the user has denied this permission in the past, show a rationale dialog with the
            // permission request in an OK handler
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // OK issues the real permission request with the stored type. Cancel or any other
                // button drops the pending request so a later result cannot act on a stale track.
                final DialogInterface.OnClickListener dlgListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Audio376406.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // User didn't give us permission to store files, can't save the sound
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                };

                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), dlgListener, cancelListener);
                return;
            }

            // The result arrives asynchronously in onRequestPermissionsResult, which reads the
            // pending fields and then clears them, so they must stay set here.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }

        // Permission is already granted
        switch (type)
        {
            case 1:
                setAsSound(listIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(listIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager to read the saved JSON playlist if it is no older than
     * maxAgeMillis. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver. A value of 0 is passed when restoring state.
     */
    private void loadPlaylist(final long maxAgeMillis)
    {
        final Intent intent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376406.PlaylistManager.action.LOAD",
                null, this, Audio376406_PlaylistManager.class);
        intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME",
                "Audio376406_playlist.json");
        intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the pending fetch first, so a state save no longer records it, then posts the dialog
     * work to the main thread. The progress dialog is removed, the info fields are filled, and
     * dialog 2 is shown, with onPrepareDialog copying the fields into its views.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        pendingTask = null;
        pendingTrack = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    // With no extended info only the playlist title is shown; the
                    // stream-statistics text is emptied so its section is hidden.
                    if (info == null || info == TrackInfo.empty())
                    {
                        // No extended info was returned. Use the item's data from the playlist instead.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // A stream's current song title goes under the item title after a blank
                        // line, so "Station" plus song "Song" becomes "Station", an empty line,
                        // then "Song".
                        final String nl = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Builds five lines: online state, current and unique listeners, peak,
                        // maximum and bitrate, each formatted through a string resource.
                        final StringBuilder sb = new StringBuilder();
                        // Any non-zero online value counts as online.
                        sb.append(getString(info.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }

                    // Artist, album and year are never known from this source, so they are emptied
                    // and their dialog rows hide.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog(2), which reads the fields just set, so
                    // they must be assigned before this call.
                    showDialog(2);

                    isNewUri(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: active color for SHUFFLE, inactive color with the default shuffle
     * icon otherwise. Without the indicator view it does nothing.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
    {
        final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                {
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the local list, then to the service's list, then updates the indicator,
     * persists the mode and shows the toast. The mode name is stored under PLAYLIST_MODE, where
     * loadShuffleMode reads it back.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastMessage)
    {
        // Update the activity playlist and shuffle settings
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // Update the service playlist and shuffle settings
        Playlist serviceList;
        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }
        else
        {
            serviceList = null;
        }

        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;

            // Keep the same shuffled order in both lists if they already share it
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true))
            {
                serviceList.shuffle();
            }
        }

        // Update the UI
        updateShuffleIndicator(mode);

        // Save the new mode to shared preferences
        final SharedPreferences p = getPrefs();
        if (p != null)
        {
            final SharedPreferences.Editor e = p.edit();
            if (e != null)
            {
                e.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after this sees the
                // new value.
                e.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Chooses icon and tint per repeat mode; only ONE_TRACK switches to the repeat-one icon, and
     * OFF and unknown modes use the inactive tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode)
    {
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (mode)
            {
                case OFF:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Pushes the mode to the service through its setter, mirrors it on the local list, updates the
     * indicator and persists it under REPEAT_MODE for loadRepeatMode. A null or empty toast
     * message shows nothing.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMessage)
    {
        // First, update the audio service, if there is one
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        // Make sure the local playlist has the mode, too...
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        // Update the UI
        updateRepeatIndicator(mode);

        // Save the new mode to shared preferences
        final SharedPreferences p = getPrefs();
        if (p != null)
        {
            final SharedPreferences.Editor e = p.edit();
            if (e != null)
            {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing by back or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the service is playing and its playlist is this screen's,
     * so playback of another list leaves the play button visible. The two button views are looked
     * up lazily and cached.
     */
    private void updatePlayPauseButtons(final boolean isPlaying)
    {
        final boolean showPauseButton;
        if (isPlaying && isPlayingCurrentPlaylist())
        {
            showPauseButton = true;
        }
        else
        {
            showPauseButton = false;
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPauseButton)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPauseButton)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not connected or the name is null or empty; otherwise it
     * checks the file at the path the cache service returns.
     */
    private boolean cacheFileExists(final String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null url is never new. While lastFailedUri is null, every non-null url counts as new.
     */
    boolean isNewUri(final String url)
    {
        // Return true if the passed in url has not yet been marked as bad
        return url != null && !url.equals(lastFailedUri);
    }

    private static String formatTime(final int time)
    {
        return TimeFormatter.format(time);
    }

    /**
     * Explains the need, then sends the user to the system screen where this app's settings-write
     * access can be granted. Request code 50 brings the return into onActivityResult, which
     * continues with requestSavePermission using the pending fields stored here.
     */
    private void requestWriteSettingsPermission(final int type, final int listIndex)
    {
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };

        pendingPermissionType = type;
        pendingPermissionTrack = listIndex;

        final DialogInterface.OnClickListener dlgListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Send the user to the settings screen where the permission can be granted
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names this app's package so the settings screen opens on
                        // its entry.
                        intent.setData(Uri.parse("package:com.welbenex.suara.hantu.menyeramkan.terlengkap"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), dlgListener, cancelListener);
    }

    // Makes the service use the passed-in playlist, keeping its current track where possible
    private void syncServicePlaylist(final Playlist newList)
    {
        if (audioService != null && newList != null)
        {
            final Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null)
            {
                Playlist.validate();
                // When the service's list already matches the local one, the index search is
                // skipped, but the playback state below is still copied.
                if (!audioServicePlaylist.matches(playlist))
                {
                    // A service playing some unrelated playlist keeps it; the method returns
                    // without handing over newList.
                    if (!audioServicePlaylist.isSamePlaylist(newList))
                    {
                        return;
                    }

                    // Figure out what the current track is in the audioService
                    int currentTrack = audioServicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if the item there is the same track
                    // the service reports as current; otherwise the item is looked up in newList,
                    // first as an item and then by URI.
                    if (currentTrack == -1 ||
                            !AudioItem.isSameTrack(audioServicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
                    {
                        // Try to find the service's current item in the new list, first as an item, then by URI
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            currentTrack = newList.indexOf(item);
                            if (currentTrack == -1)
                            {
                                currentTrack = newList.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            currentTrack = -1;
                        }
                    }

                    // An index that is not valid for newList, including -1 from a failed search,
                    // leaves newList's current index unchanged.
                    if (newList.isValidIndex(currentTrack))
                    {
                        newList.setCurrentIndex(currentTrack);
                    }
                }

                // Make sure the loaded playlist is in the same state
                newList.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newList);
            audioService.currentIndex = 0;
        }
    }

    /**
     * Ignores null and empty messages, and creates the shared Toast on first use with an empty
     * text that is replaced immediately.
     */
    private void showToast(final String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Applies the passed-in color to the playback controls. Passing -1 takes the color from the toolbar theme.
    private void applyThemeColors(int color)
    {
        // For -1 the color comes from the toolbar theme. Without that theme attribute activeColor
        // keeps its previous value, and inactiveColor then equals it.
        if (color == -1)
        {
            final int attribute = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (attribute != 0)
            {
                color = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, attribute));
                activeColor = color;
            }
        }
        else
        {
            activeColor = color;
        }

        // The inactive tint starts equal to the active one and is derived from the themed context
        // when the toolbar theme exists.
        inactiveColor = activeColor;
        final int attribute = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (attribute != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, attribute), activeColor);
        }

        // Buttons, title and time labels take the active color; the shuffle and repeat indicators
        // start with the inactive one until their update methods retint them.
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null)
        {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if (v != null)
        {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(activeColor);
        }

        v = (ImageView) findViewById(R.id.prev);
        if (v != null)
        {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.next);
        if (v != null)
        {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null)
        {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null)
        {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
        {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item, and
     * telephony for ringtones, showing a toast and stopping at the first failure. Only then does
     * SetRingtoneService receive the item, the playlist folder and the RingtoneManager type; its
     * answer comes as a broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(final int listIndex, final int type)
    {
        if (!checkExternalStorage())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            final AudioItem item;
            if (playlist.isValidIndex(listIndex))
            {
                item = playlist.getItem(listIndex);
            }
            else
            {
                item = null;
            }

            if (item != null)
            {
                // Live streams can't be set as sounds
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
                return;
            }

            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the total-time label up lazily and caches it; a layout without that label makes this a
     * no-op.
     */
    private void setTotalTimeText(final String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves the local current index even when nothing can play yet. Playback starts only when the
     * adapter has an item at position and the service exists: the list is handed to the service
     * and a play intent with TRACK_INDEX is started. If not bound, the same intent is used to bind
     * and the UI waits for onServiceConnected.
     */
    protected void playTrack(final int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.currentIndex = 0;
            audioService.setResumePlayback(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling the cached title view makes updatePlaybackUi treat the title as missing and
            // fill it from the service's now-playing text.
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(final String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names for error toasts; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int type)
    {
        final int resourceId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
            {
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        }

        return getString(resourceId);
    }

    /**
     * Stores the text in statusText before touching the view, so saved state and later comparisons
     * see it even when the title view does not exist.
     */
    private void setTrackTitle(final String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from resources through the manager service. The expander with this
     * screen's id, modes and owner is stored in the manager's static slot before the intent
     * starts, so it must be set first. The track arrays and target file go as extras, with saving
     * after expansion requested. The result returns as PLAYLIST_EXPANDED, which hides the refresh
     * progress shown here.
     */
    private void expandPlaylist()
    {
        // Kick off expanding the playlist in the playlist manager service
        final Intent intent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376406.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio376406_PlaylistManager.class);

        final Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.id = "Audio376406/playlist_0";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = getClass().getName();
        Audio376406_PlaylistManager.setLoadedPlaylist(pe.build());

        intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio376406_track_files);
        intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio376406_track_titles);
        intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio376406_track_descriptions);
        intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio376406_track_types);
        intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME",
                "Audio376406_playlist.json");
        intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        // Show the refresh option as "in progress"
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the scroll position. It also consumes pending autoplay requests once playlist and service
     * both exist. Without a RecyclerView it returns at once.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            // Nothing to do. The list isn't ready yet
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // New list. Create an adapter from this activity's playlist
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio376406));
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the last position. Do this AFTER the adapter is created/updated
        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                final boolean isAutoplayItemCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist. For example, index 2 with the service paused on this same list does
                // not play, but the index is still reset to -1.
                if (audioService.isStopped() || (audioService.isPaused() && !isAutoplayItemCurrent))
                {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    return;
                }

                final boolean isAutoplayItemCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isAutoplayItemCurrent))
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file keeps the shuffle and repeat modes; it is separate from
     * getPreferences, which stores the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadRepeatMode supplies OFF's name when nothing is stored, so the fallbacks below run only
     * when getPrefs returns null. A stored name that is not a RepeatMode constant makes valueOf
     * throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same pattern as getRepeatMode: the stored value with SEQUENTIAL as default, and playlist or
     * service fallbacks only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        final SharedPreferences p = getPrefs();
        return p != null ? Playlist.RepeatMode.valueOf(p.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        final SharedPreferences p = getPrefs();
        return p != null ? Playlist.ShuffleMode.valueOf(p.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads the index saved by saveListPosition, defaulting to 0, and scrolls there. It is called
     * after the adapter is set so the position exists.
     */
    private void restoreListPosition()
    {
        // Get the last index the user was on
        final SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null)
        {
            final int index = p.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state name and current index, which can be -1.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            final SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null)
            {
                final SharedPreferences.Editor e = p.edit();
                if (e != null)
                {
                    e.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    e.commit();
                }
            }
        }
    }

    /**
     * Zeroes the seek bar, looking it up if needed, and always resets the current-time label to
     * "0:00".
     */
    private void resetProgress()
    {
        if (progressBar == null)
        {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (progressBar != null)
        {
            progressBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * The main gate for service-driven UI. It is true only when both objects exist and the
     * service's playlist is the same playlist as this screen's.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Marshmallow settings writes need no runtime grant, so it reports true.
     */
    private boolean canWriteSettings()
    {
        // On Marshmallow+, settings aren't always writable. This call determines if they are w/o asking.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
     * false, which hides and blocks the ringtone option.
     */
    private boolean hasPhoneService()
    {
        final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean checkExternalStorage()
    {
        // Returns true if the external storage is mounted and can be accessed
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view shows it as in progress. Without the item, the flag
     * asks onCreateOptionsMenu to do it once the menu exists.
     */
    private void showRefreshAction()
    {
        // Show an "in progress" version of the refresh option if the menu is available. If
        // it isn't available yet, set a flag so it happens when it gets created
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * Clears the deferred flag even when there is no menu item, so a later menu build does not
     * show stale progress.
     */
    private void hideRefreshAction()
    {
        // Show the "not in progress" version of the refresh option if the menu is available
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Re-finds the seek bar on each call and picks one of two paths. When the service plays this
     * screen's list it enables seeking, sets duration, position, times and title, and starts the
     * progress loop. Otherwise every control is reset to an idle "no track" state. Without a seek
     * bar in the layout nothing is updated.
     */
    private void updatePlaybackUi()
    {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                progressBar.setEnabled(true);
                // Before the service is prepared its duration is not used, so the bar stays
                // enabled at 0 with no maximum change.
                if (audioService.isPrepared())
                {
                    progressBar.setMax(audioService.getDuration());
                    // The title is replaced only when none has been shown, the view was dropped,
                    // or it still reads no_track, so a newer broadcast title is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int currentPos = audioService.getPosition();
                    String formattedPosition;
                    if (currentPos != -1)
                    {
                        progressBar.setProgress(currentPos);
                        formattedPosition = TimeFormatter.format(currentPos);
                    }
                    else
                    {
                        progressBar.setProgress(0);
                        formattedPosition = "0:00";
                    }
                    setCurrentTimeText(formattedPosition);

                    final int tempDuration = audioService.getDuration();
                    // -1 from getDuration means unknown and shows "0:00".
                    setTotalTimeText(tempDuration != -1 ? TimeFormatter.format(tempDuration) : "0:00");

                    if (audioService.isPlaying())
                    {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    progressBar.setProgress(0);
                }

                // A new listener is set on every call. Only user drags seek the service, and the
                // service check runs at drag time, so a drag after the service switched lists only
                // updates the label.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Reset the progressBar, make it inactive
            progressBar.setEnabled(false);
            progressBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            // The list is redrawn so row states drop any playing marks.
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Places the current playlist in the manager's static slot before starting the SAVE intent,
     * which must happen in that order for the service to find it. The PLAYLIST_SAVED reply needs
     * no handling.
     */
    private void savePlaylist()
    {
        // Hand the current playlist to the playlist manager service to save
        final Intent intent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376406.PlaylistManager.action.SAVE",
                null, this, Audio376406_PlaylistManager.class);
        intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.FILENAME",
                "Audio376406_playlist.json");
        Audio376406_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reads both modes through the preference-first getters, so indicators show the stored choice
     * rather than the list's fields.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * While the current-time label has not been looked up, the blinker is left running; otherwise
     * it stops and the label is forced visible.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();

            // Show the current time, in case it was invisible when blinking stopped
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored; other row taps play that track.
     */
    @Override
    public final void onItemClick(int track)
    {
        if (track < 0)
        {
            return;
        }

        playTrack(track);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry encodes its action in the group id (1 ringtone, 2 notification, 3 alarm, 4 share,
     * 6 info) and the list index in the item id; onContextItemSelected decodes both. The ringtone
     * entry also needs phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listIndex)
    {
        if (playlist != null && playlist.isValidIndex(listIndex))
        {
            final AudioItem item = playlist.getItem(listIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneOptionEnabled && hasPhoneService())
            {
                menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationOptionEnabled)
            {
                menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmOptionEnabled)
            {
                menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareOptionEnabled)
            {
                menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio376406_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Reads the possible parent activity class names from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return sParentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen from requestWriteSettingsPermission. If
     * settings are now writable and a request is pending, the flow continues to the storage
     * permission step. Otherwise the pending request is dropped, and super is called either way.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write settings screen. There's no permission callback for that.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                {
                    requestSavePermission(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play hands this screen's playlist to the service
     * and starts it at the current index, or 0 without a list. Pause and stop only send service
     * actions.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        final int id = v.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.currentIndex = 0;

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // Prev and next go through the service when it plays this list; otherwise they move
            // only the local list's position and redraw the rows, with a toast when no list
            // exists.
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between two states, while the repeat button cycles OFF,
            // ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            final Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * Group ids 1 to 4 and 6 come from onCreateItemContextMenu. Groups 11 to 19 cover download,
     * cancel, play, pause, stop, progress reset and cache delete, and unknown groups go to super.
     * An item id of -1 is not a list entry and also goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the index into the raw, unshuffled track list
        final int listIndex = item.getItemId();
        if (listIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        // Sets pendingTrack before showDialog(3), because onPrepareDialog(3) reads it to start the
        // fetch.
        if (groupId == 6)
        {
            // Track info
            if (playlist != null)
            {
                final AudioItem audioItem = playlist.getItem(listIndex);
                if (audioItem != null)
                {
                    pendingTrack = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        boolean logEvent = false;
        Intent intent = null;
        AudioItem audioItem;

        switch (groupId)
        {
            // Sound entries first need settings-write access, then storage permission, each step
            // storing the type and index so the chain can resume from a callback.
            case 1:
                if (ringtoneOptionEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSavePermission(1, listIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, listIndex);
                    }
                }
                break;

            case 2:
                if (notificationOptionEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSavePermission(2, listIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, listIndex);
                    }
                }
                break;

            case 3:
                if (alarmOptionEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSavePermission(3, listIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, listIndex);
                    }
                }
                break;

            case 4:
                if (shareOptionEnabled)
                {
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(listIndex);
                        if (audioItem != null)
                        {
                            final String description = describeTrack(audioItem);
                            // An empty description falls back to listening_to with the app name.
                            final String trackName = description.length() == 0
                                    ? getString(R.string.listening_to, AppUtils.getAppName(this, appNameId))
                                    : description;

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackName);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            // Queues a download that plays when done. The play intent carries track index,
            // playlist id, manager prefix, optional title and a nested PendingIntent to load the
            // playlist in case the service starts cold. Distinct IdGenerator request codes keep
            // the PendingIntents from being treated as the same intent, since extras do not count
            // for that match.
            case 11:
                // Download the audio, then play it
                if (playlist != null)
                {
                    audioItem = playlist.getItem(listIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        final int playIntentRequestId = IdGenerator.next();
                        final Playlist list = playlist;
                        final String trackTitle = audioItem.title;

                        // Build the intent that plays the item once the cache has downloaded it
                        final Intent playIntent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.TRACK_INDEX", listIndex);
                        playIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYER_TYPE", 0);
                        if (list != null)
                        {
                            playIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio376406_PlaylistManager.getPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty())
                        {
                            playIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.TITLE", trackTitle);
                        }

                        // Add the intent to load the playlist, in case the audio service isn't running
                        final Intent loadIntent = Audio376406_PlaylistManager.createLoadIntent(this, "Audio376406_playlist.json");
                        playIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        final PendingIntent playPendingIntent = PendingIntent.getService(this, playIntentRequestId, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            // A connected cache service queues the download directly; otherwise a
                            // DOWNLOAD intent with the same autoplay PendingIntent starts it.
                            if (audioCacheService != null)
                            {
                                audioCacheService.queueDownload(audioItem.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                intent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.AUTOPLAY", true);
                                intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            logEvent = true;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Same checks as group 11, but the download is started without autoplay, either
            // directly or by intent.
            case 12:
                // Download without playing
                if (playlist != null)
                {
                    audioItem = playlist.getItem(listIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            intent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the connected cache service; without it the request is dropped
            // silently.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    audioItem = playlist.getItem(listIndex);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(listIndex);
                logEvent = true;
                break;

            // Pause and stop act only when the chosen row is the current track of the list the
            // service is playing; other rows are ignored.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex))
                {
                    audioService.currentIndex = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex))
                {
                    audioService.currentIndex = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // For the service's current track this seeks to 0 and clears cached progress. For any
            // other track only cached progress is cleared, which needs the cache service, and the
            // rows are redrawn when something changed.
            case 18:
                // Reset the playback progress of the track
                if (audioService != null && playlist != null)
                {
                    boolean updateList = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex))
                    {
                        audioService.currentIndex = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(listIndex), 0);
                        }
                        updateList = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(listIndex), 0);
                        updateList = true;
                    }

                    if (updateList)
                    {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file, directly when connected or through a DELETE intent
            // otherwise.
            case 19:
                // Delete the cached file
                if (playlist != null)
                {
                    audioItem = playlist.getItem(listIndex);
                    if (audioItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            intent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        if (logEvent)
        {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Sets up the controls, list and restored state, then picks where the playlist comes from: a
     * manager load, an immediate build from resources, or a manager job already running. Ads,
     * display rotation and theme colors follow. Services are not bound here; onStart does that.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio376406_activity_title);

        // The controls stub is swapped for the music_controls layout and inflated, and hidden when
        // inflation returns nothing.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so R.id.music_controls can still be found
            // later.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The list assumes a RecyclerView with id recycler in the layout; it is dereferenced
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
        {
            appNameId = AppUtils.getAppNameId(this);
        }

        // A pending fetch in the bundle counts as restoring track info, which makes the manager
        // load below accept a saved playlist of any age.
        boolean restoringTrackInfo;
        if (bundle != null)
        {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedUri = bundle.getString("LastBad7Html");
            pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        final Intent intent = getIntent();
        if (intent != null)
        {
            // The "AutoPlayTrack" extra picks a track to start once both playlist and service are
            // ready.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle an expandable playlist is loaded asynchronously, while a fixed
        // one is built from resources and shown at once. With no service connected yet, a
        // requested autoplay then waits for onServiceConnected.
        if (!Audio376406_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio376406_track_types, R.array.Audio376406_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Use any saved playlist when restoring, otherwise one no older than a day
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                final Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.id = "Audio376406/playlist_0";
                final Playlist.PlaylistExpander resourceExpander = pe.fromResources(this,
                        R.array.Audio376406_track_files,
                        R.array.Audio376406_track_titles,
                        R.array.Audio376406_track_descriptions,
                        R.array.Audio376406_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else
        {
            // When the manager is already busy, only a fresh start recomputes expandability; a
            // restore keeps the saved values. A running expansion shows refresh progress.
            if (bundle == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio376406_track_types, R.array.Audio376406_track_files);
            }
            if (Audio376406_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies a swatch
        // color.
        applyThemeColors(-1);
    }

    /**
     * Builds managed dialogs: 2 for track info and 3 for the fetch progress. The activity caches
     * each dialog until removeDialog, so after removeDialog(3) the next showDialog(3) creates it
     * anew and runs onPrepareDialog again, which starts a fresh fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        final Dialog dialog;

        switch (id)
        {
            case 2:
                // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface d, int which)
                            {
                                // Closing the dialog clears the flag, so a later save does not
                                // reopen it after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface d)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
            {
                // Dialog shown while the metadata is fetched
                final ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so a late result cannot reopen it.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface d)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share entry is pinned as an action when enabled, otherwise removed. The refresh entry is
     * kept only for an expandable playlist, and any progress deferred by showRefreshAction is
     * applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and stops the blinker before the activity goes away, and drops
     * the service reference.
     */
    @Override
    public void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;

        audioService = null;
        blinker.stop();

        super.onDestroy();
    }

    /**
     * Menu ids map to actions. Refresh saves the list position before expanding, so the reloaded
     * list can scroll back. Repeat entries need a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        final int id = item.getItemId();

        if (id == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (id == R.id.refresh)
        {
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
        else if (id == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.share)
        {
            String trackName = "";
            // A prepared service supplies now-playing text and its current item's shareable URI,
            // so "Rain" with URI U becomes listening_to("Rain"), a space, then U. Without a
            // prepared service the local current item is described instead.
            if (audioService != null && audioService.isPrepared())
            {
                final String serviceItem = audioService.getNowPlayingText();
                if (serviceItem != null && serviceItem.length() > 0 && !serviceItem.equals(getString(R.string.no_track)))
                {
                    trackName = getString(R.string.listening_to, serviceItem);
                }
                final AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri())
                {
                    if (trackName.length() > 0)
                    {
                        trackName = trackName + " ";
                    }
                    trackName = trackName + currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                trackName = describeTrack(playlist.getCurrentItem());
            }

            final String text = trackName.length() == 0
                    ? getString(R.string.listening_to, AppUtils.getAppName(this, appNameId))
                    : trackName;

            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);

            handled = true;
        }
        else if (id == R.id.shuffle_mode_off)
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
        }

        if (handled)
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position on every pause and lowers the retaining flag raised during
     * configuration change.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs each time they are shown. For 2 it copies the info fields into the
     * views, hiding sections with no text. For 3 it starts the right fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // The fields are rendered only while showingTrackInfo is set and the view was
                // inflated; otherwise the dialog keeps its previous contents.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            view.setText(trackInfoTitle);
                        }
                        else
                        {
                            view.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null)
                        {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null)
                        {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null)
                        {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null)
                        {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null)
                        {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null)
                            {
                                // Scrolling is posted so it runs after the new text is laid out;
                                // an immediate scrollTo could be clamped to the old content
                                // height.
                                sv.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Live streams go to DownloadHelper unless their URI already failed, assets to
            // AssetTrackInfoTask with a file descriptor, and anything else to MetadataTask. Each
            // result goes to showTrackInfo. With no pending track the dialog is removed on the
            // next main-thread turn.
            case 3:
            {
                final AudioItem item = pendingTrack;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        if (isNewUri(item.uri))
                        {
                            pendingTrack = item;
                            final TrackInfoListener listener = new TrackInfoListener()
                            {
                                @Override
                                public void onTrackInfo(final TrackInfo info)
                                {
                                    if (info != TrackInfo.empty())
                                    {
                                        showTrackInfo(item, info);
                                    }
                                    else
                                    {
                                        // Don't try this url again
                                        lastFailedUri = item.uri;
                                        showTrackInfo(item, TrackInfo.empty());
                                    }
                                }
                            };

                            final DownloadHelper task = new DownloadHelper(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }

                        // A previously failed stream is not queried again; the playlist data is
                        // shown directly.
                        showTrackInfo(item, TrackInfo.empty());
                        return;
                    }

                    pendingTrack = item;

                    final TrackInfoListener listener = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(final TrackInfo info)
                        {
                            if (info != TrackInfo.empty())
                            {
                                showTrackInfo(item, info);
                            }
                            else
                            {
                                // Show any track info from the playlist
                                showTrackInfo(item, TrackInfo.empty());
                            }
                        }
                    };

                    if (item.isAsset())
                    {
                        final AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        pendingTask = task;

                        try
                        {
                            final String fileName = item.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            // Asset path: folder "sounds" with file "a.mp3" gives "sounds/a.mp3";
                            // a null or empty folder uses "a.mp3" alone.
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        }
                        catch (final IOException e)
                        {
                            // An unopenable asset drops the pending state and shows the playlist's
                            // own data through the handler.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        showTrackInfo(item, TrackInfo.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }

                    final MetadataTask task = new MetadataTask(listener);
                    pendingTask = task;
                    // Items that are neither live streams nor assets are read through MetadataTask
                    // from their URI.
                    task.execute(new String[]{item.uri});
                    return;
                }

                if (uiHandler != null)
                {
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * opens; repeat defaults to the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            final SubMenu shuffleSubmenu = item.getSubMenu();
            if (shuffleSubmenu != null)
            {
                final int toFind = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                final MenuItem selItem = shuffleSubmenu.findItem(toFind);
                if (selItem != null)
                {
                    selItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            final SubMenu repeatSubmenu = item.getSubMenu();
            if (repeatSubmenu != null)
            {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int toFind = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        toFind = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        toFind = R.id.repeat_mode_all;
                        break;
                    }

                    default:
                        break;
                }

                final MenuItem selItem = repeatSubmenu.findItem(toFind);
                if (selItem != null)
                {
                    selItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the sound types from requestSavePermission; a grant calls setAsSound with
     * the stored track. Pending state is cleared after every result, including codes passed on to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * For an expandable playlist the manager's status decides: EXPANDED runs a new expansion,
     * SAVED reloads a list no older than a day, and other states do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.reset();

            final PlaylistStatus status = Audio376406_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                // Load the saved list, if it isn't older than a day
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key onCreate reads back. The dialog scroll offset is saved only while the track
     * info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        if (pendingTrack != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingTrack);
        }
        bundle.putString("LastBad7Html", lastFailedUri);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            final View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        // The refresh menu option is added/removed/changed as the activity stops/starts and configuration changes.
        // Remember what needs to be done
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);

        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless a bind is live or pending, and the cache service unless it is
     * already marked bound. The three receivers are registered once each, guarded by null, and
     * onStop unregisters and nulls them. The final updatePlaybackUi may take the idle path because
     * binding completes later.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            final Intent intent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound)
        {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376406.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376406.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376406.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376406.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * cache scan, unbinds both services and unregisters receivers. Nulling the cached views forces
     * fresh lookups after the next start.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // If the playlist can be refreshed and isn't saved yet, save it
        if (playlistExpandable && !Audio376406_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheRefreshTask != null)
        {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // A bind still in progress is undone too, so the next onStart binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        progressBar = null;

        hideRefreshAction();
    }

    /**
     * A real swatch color becomes the controls' background, and the title text color is passed on,
     * so -1 there falls back to theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(final int color, final int textTitleColor)
    {
        if (color != -1)
        {
            toolbarColor = color;

            // Use the palette swatch color for the playback controls, too
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textTitleColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded list replaces the local one
     * with the stored modes applied, is synced to the service, and refreshes list and indicators.
     * A missing saved list triggers expansion, and an expansion error hides refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376406.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean isPlayingCurrent;
                // Computed before the swap: a service with no playlist, or one playing the old
                // local list, should follow the new one.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    isPlayingCurrent = true;
                }
                else
                {
                    isPlayingCurrent = false;
                }

                // Get the settings for the new playlist before updating the local playlist/audioService
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Playlist manager loaded and prepared the new playlist. Make it current...
                final Playlist newList = Audio376406_PlaylistManager.getLoadedPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The freshly loaded list is saved back, so its age resets for the next
                    // day-limited load.
                    savePlaylist();

                    if (isPlayingCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.currentIndex = 0;
                    }

                    updatePlaybackUi();

                    // As on connect, a service paused on this list makes the time label blink.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlayerState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Playlist not loaded. Need to expand the raw one...
                expandPlaylist();
            }
            else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376406.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlayingCurrent;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    isPlayingCurrent = true;
                }
                else
                {
                    isPlayingCurrent = false;
                }

                // Get the settings for the new playlist before updating the local playlist/audioService
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist newList = Audio376406_PlaylistManager.getLoadedPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (isPlayingCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.currentIndex = 0;
                    }
                }

                // Runs even when no list came back, so the refresh progress never stays stuck.
                hideRefreshAction();
            }
            else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376406.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.Audio376406.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String status = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies AudioService broadcasts to the controls, but only while the service plays this
     * screen's playlist; anything else is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
            {
                // Our service isn't running, or what it's running isn't what we're playing/managing
                return;
            }

            if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.STATE_CHANGED".equals(action))
            {
                // The playback state changed. Get the new state and take appropriate action
                final String eventState = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.STATE");
                intent.getIntExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayerState.valueOf(eventState))
                {
                    // Preparing already shows the pause button and resets the time, so the user
                    // can stop a slow start.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is cleared unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    default:
                        break;
                }

                // Update the track list so the item states are refreshed
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update the time slider and current time
                if (progressBar != null)
                {
                    // A missing position extra moves the bar and label to 0.
                    final int position = intent.getIntExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
            }
            else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Update the display. If nothing is selected, show "No track..."
                String msg = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text arriving while the service is
                // stopped clears a shown title instead of displaying it.
                if (msg == null || msg.length() == 0)
                {
                    msg = getString(R.string.no_track);
                }
                else
                {
                    // Clear the text if the service is stopped and a track title is showing
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlayerState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            msg = "";
                        }
                    }
                }
                setTrackTitle(msg);
            }
            else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.broadcast.ERROR".equals(action))
            {
                final String message = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries with files on disk and, when the audio service is
     * connected, with its playing state, off the main thread. The activity field must be set
     * before execute. The result says whether anything changed, and onPostExecute redraws the list
     * only then.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        Audio376406 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            final Playlist playlist = activity.playlist;
            boolean updateCache = false;

            if (playlist != null && activity.audioCacheService != null)
            {
                // Availability needs a connection; queued downloads start only on Wi-Fi.
                final boolean hasInternet = ConnectionState.isConnected();
                final boolean canCacheMedia = ConnectionState.isOnWifi();

                if (activity.audioService != null)
                {
                    final boolean isPlayingCurrentCache = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem currentAudioItem = isPlayingCurrentCache ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int cnt = activity.playlist.size();
                    for (int i = 0; i < cnt && !isCancelled(); i++)
                    {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        final String uri = item.uri;
                        final boolean isCurrentItem = item.isSameTrack(currentAudioItem);

                        // Check that the item's state in the cache matches the file and the service
                        if (activity.audioCacheService.containsItem(uri))
                        {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // An entry marked available loses that mark when offline or its file
                            // is gone.
                            if (cacheItem.available)
                            {
                                if (!(hasInternet && activity.cacheFileExists(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setItemAvailable(uri, false);
                                    updateCache = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (hasInternet && activity.cacheFileExists(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setItemAvailable(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updateCache = true;
                            }

                            final CacheItem.CacheState itemState = cacheItem.state;
                            if (canCacheMedia && itemState == CacheItem.CacheState.QUEUED)
                            {
                                // Start a queued download
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingCurrentCache || !isCurrentItem))
                            {
                                // The item is marked as playing but isn't the current item in the service
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                updateCache = true;
                            }
                        }

                        // The service's current item gets STREAMING, PLAYING or PAUSED from the
                        // service; a stopped service leaves it untouched.
                        if (isPlayingCurrentCache && isCurrentItem)
                        {
                            // This is the service's current item. Make sure the cache knows its state
                            final CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    newState = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus(uri, newState);
                            updateCache = true;
                        }
                    }
                }
                else
                {
                    final int cnt = activity.playlist.size();
                    for (int i = 0; i < cnt && !isCancelled(); i++)
                    {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            final String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri))
                            {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.available)
                                {
                                    if (hasInternet && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemAvailable(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (hasInternet && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemAvailable(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updateCache = true;
                            }
                        }
                    }
                }
            }

            return updateCache;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * A cancelled task or an unchanged cache skips the redraw; the result arrives as a Boolean
         * because the task is untyped.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            final Boolean updateCache = (Boolean) result;
            if (!isCancelled() && updateCache && activity.recyclerView != null)
            {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
