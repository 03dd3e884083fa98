/*
 * Requests reach onPlay, which resumes a paused player, asks a playlist manager to load an absent
 * list through the request's PendingIntent and waits for onPlaylistLoaded, or calls play(index).
 * play builds a fresh MediaPlayer for each track and prepares it asynchronously; onPrepared starts
 * it, onCompletion advances the playlist, and errors from the player or its setup go through fail,
 * which stops and broadcasts a message. The static instance field lets the playlist managers'
 * static callbacks reach the running service, and those callbacks post to the main looper before
 * touching its fields. setState copies the state into the playlist and starts or ends the
 * once-a-second position broadcasts.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer, from the assets or from a URI. Screens bind to it
 * (action audio.action.START) and start it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions;
 * every change is reported by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener
{
    public enum PlayerState
    {
        /**
         * Broadcast by name in EXTRA_STATE and copied into playlist.playbackState; Preparing lasts
         * from play() until onPrepared or a failure.
         */
        Preparing, Playing, Paused, Stopped
    }

    private static final String PREFIX = "com.welbenex.suara.hantu.menyeramkan.terlengkap.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Period of the position broadcasts, sent only while the state is Playing.
     */
    private static final long POSITION_INTERVAL_MILLIS = 1000L;

    /** The running service, for the playlist managers' static calls. Only touched on the main thread. */
    private static AudioService instance;

    /** Set to 0 by the screens each time they hand over a playlist. */
    public int currentIndex;

    /**
     * Runs positionUpdater on the main thread; releasePlayer and setState remove its pending
     * callbacks first, so at most one chain of position updates is queued.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    /** A PLAY for a list that is not here yet: its id and track, played once its manager loads it. */
    private String pendingPlaylistId;
    /**
     * -1 when the PLAY request named no track; read only together with a matching
     * pendingPlaylistId.
     */
    private int pendingTrackIndex = -1;

    private final Runnable positionUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // The chain stops itself as soon as the state leaves Playing; setState starts a new
            // one on the next Playing.
            if (state == PlayerState.Playing)
            {
                broadcastPosition(getPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /** A list was just loaded by a playlist manager; the service adopts it if it holds the same list. */
    static void onPlaylistLoaded(final Playlist loaded)
    {
        // Posted to the main looper so that instance and the service's fields are read and changed
        // on the main thread, where the rest of the service uses them.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                final AudioService service = instance;
                if (service == null || loaded == null)
                {
                    return;
                }
                // A pending request wins: the list is adopted and the requested track is loaded
                // from its beginning.
                if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId))
                {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingTrackIndex);
                }
                else if (loaded.isSamePlaylist(service.playlist))
                {
                    // Keep the track that is loaded in the player current in the adopted list
                    if (service.currentItem != null)
                    {
                        // Matches the item first, then its URI; if neither is found, -1 is passed
                        // to setCurrentIndex.
                        final int index = loaded.indexOf(service.currentItem);
                        loaded.setCurrentIndex(index != -1 ? index : loaded.indexOfUri(service.currentItem.uri));
                    }
                    service.setPlaylist(loaded);
                }
            }
        });
    }

    /**
     * A playlist manager replaced this list by its expanded form. A stopped service drops it, so
     * the screen hands over the expanded list; a track that is playing plays on.
     */
    static void onPlaylistExpanded(final Playlist previous)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                final AudioService service = instance;
                // Compares by reference, so only the very object held is dropped, and only while
                // stopped; a playing or paused service keeps the old object.
                if (service != null && previous != null && service.playlist == previous && service.state == PlayerState.Stopped)
                {
                    service.playlist = null;
                }
            }
        });
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Cleared in onDestroy only while it still points at this service.
        instance = this;
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // A null intent is treated as carrying no action, so nothing but the return happens.
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
        {
            onPlay(intent);
        }
        else if (ACTION_PAUSE.equals(action))
        {
            pause();
        }
        else if (ACTION_STOP.equals(action))
        {
            stop();
        }
        else if (ACTION_PREVIOUS.equals(action))
        {
            // previous() moves the list's current index; play() then loads whatever index that
            // leaves.
            if (playlist != null && playlist.size() > 0)
            {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        else if (ACTION_NEXT.equals(action))
        {
            // A null from advance leaves the player as it is.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL) != null)
            {
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not recreate the service after killing it; a new request must start it
        // again.
        return START_NOT_STICKY;
    }

    private void onPlay(final Intent intent)
    {
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Example: list "a" is held and PLAY arrives with id "b" and a load intent; "b" becomes
        // pending, the intent is sent and nothing plays until onPlaylistLoaded sees "b". Without a
        // load intent the held list is used as it is.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id)))
        {
            // The list is not here: have its manager load it, then play the track (onPlaylistLoaded)
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            try
            {
                loadIntent.send();
            }
            catch (final PendingIntent.CanceledException e)
            {
                // The intent can no longer be sent, so the pending id is cleared and a later
                // loaded list is not taken for this request.
                pendingPlaylistId = null;
            }
            return;
        }
        if (playlist == null)
        {
            return;
        }
        // Resumes without reloading when paused and either no track was named or the named one is
        // current and still the loaded item. Example: paused at index 3, PLAY with 3 resumes; PLAY
        // with 5 falls through and plays 5 from its start.
        if (state == PlayerState.Paused && (index == -1 || (playlist.isCurrentIndex(index) && AudioItem.isSameTrack(playlist.getItem(index), currentItem))))
        {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        if (index == -1 && playlist.getCurrentIndex() == -1)
        {
            // Nothing current: start at the first track in play order
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        }
        // A named track wins over the list's current index.
        play(index != -1 ? index : playlist.getCurrentIndex());
    }

    /** Loads the track at index into a new player and starts preparing it; play starts in onPrepared. */
    private void play(final int index)
    {
        if (playlist == null || !playlist.isValidIndex(index))
        {
            return;
        }
        // The old player is released before the new one is made, so only one MediaPlayer exists
        // and the position chain is stopped.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Screens learn of the new track before the data source is set; if setup throws, fail
        // follows at once.
        setState(PlayerState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcastNowPlayingText();
        try
        {
            if (currentItem.isAsset())
            {
                // Asset tracks are opened by descriptor; the offset and length pick the track's
                // bytes out of the file it refers to, and the descriptor is closed once
                // setDataSource has taken it.
                final AssetFileDescriptor afd = getAssets().openFd(Playlist.assetPath(playlist.folder, currentItem.uri));
                try
                {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                finally
                {
                    afd.close();
                }
            }
            else
            {
                player.setDataSource(this, Uri.parse(currentItem.uri));
            }
            // Returns at once; onPrepared or onError follows on the main thread's looper.
            player.prepareAsync();
        }
        catch (final IOException | RuntimeException e)
        {
            fail();
        }
    }

    @Override
    public void onPrepared(final MediaPlayer mp)
    {
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(final MediaPlayer mp)
    {
        // COMPLETED tells the list the track ended by itself; when no next track is given,
        // playback stops and the service ends.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED) != null)
        {
            play(playlist.getCurrentIndex());
        }
        else
        {
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra)
    {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail()
    {
        // Taken before stop(), which clears currentItem.
        final String title = currentItem != null ? currentItem.title : "";
        stop();
        final Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, title));
        broadcast(intent);
    }

    private void pause()
    {
        if (state == PlayerState.Playing)
        {
            player.pause();
            if (playlist != null)
            {
                // The paused position is saved in the list; stop() resets it to 0.
                playlist.currentPosition = player.getCurrentPosition();
            }
            setState(PlayerState.Paused);
        }
    }

    private void stop()
    {
        // Order matters: the player is released before the state broadcast, and stopSelf ends only
        // the started part, so bound screens keep the service alive.
        releasePlayer();
        currentItem = null;
        if (playlist != null)
        {
            playlist.currentPosition = 0;
        }
        setState(PlayerState.Stopped);
        broadcastNowPlayingText();
        stopSelf();
    }

    private void releasePlayer()
    {
        handler.removeCallbacks(positionUpdater);
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    private void setState(final PlayerState newState)
    {
        state = newState;
        if (playlist != null)
        {
            playlist.playbackState = newState;
        }
        final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // This service always reports player type 0.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
        handler.removeCallbacks(positionUpdater);
        if (newState == PlayerState.Playing)
        {
            // Called directly so the first position goes out at once, then every 1000 ms while
            // playing.
            positionUpdater.run();
        }
    }

    private void broadcastNowPlayingText()
    {
        final Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(intent);
    }

    private void broadcastPosition(final int position)
    {
        final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcast(intent);
    }

    private void broadcast(final Intent intent)
    {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        if (instance == this)
        {
            instance = null;
        }
        super.onDestroy();
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(final Playlist playlist)
    {
        this.playlist = playlist;
        if (playlist != null)
        {
            // The adopted list takes the service's current state so screens reading it agree with
            // the broadcasts.
            playlist.playbackState = state;
        }
    }

    /** The screens only ever turn resuming off, and a track always starts from its beginning. */
    public void setResumePlayback(final boolean resume)
    {
    }

    public PlayerState getPlaybackState()
    {
        return state;
    }

    /** The position in the current track in ms, or -1 when no track is loaded. */
    public int getPosition()
    {
        // Also -1 while Preparing, because isPrepared counts only Playing and Paused.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The length of the current track in ms, or -1 when unknown. */
    public int getDuration()
    {
        return isPrepared() ? player.getDuration() : -1;
    }

    public boolean isPlaying()
    {
        return state == PlayerState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlayerState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlayerState.Stopped;
    }

    /** A track is loaded (playing or paused). */
    public boolean isPrepared()
    {
        // A player exists while Preparing too, but it cannot report position or duration yet, so
        // that state is excluded.
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused);
    }

    /** The current track comes over the network (a remote file or a live stream). */
    public boolean isStreaming()
    {
        return currentItem != null && (currentItem.type == AudioItem.TrackType.REMOTE || currentItem.type == AudioItem.TrackType.LIVE_STREAM);
    }

    /** The title of the loaded track (its URI when untitled), or "" when none is loaded. */
    public String getNowPlayingText()
    {
        if (currentItem == null)
        {
            return "";
        }
        // An empty or null title falls back to the URI; the URI itself may be null.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public void seekTo(final int ms)
    {
        if (isPrepared())
        {
            player.seekTo(ms);
            // The requested position is broadcast at once instead of waiting for the next tick.
            broadcastPosition(ms);
        }
    }

    public void setRepeatMode(final Playlist.RepeatMode mode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // Without a list these getters answer the defaults OFF and SEQUENTIAL; setRepeatMode then
        // does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPrevAction()
    {
        return ACTION_PREVIOUS;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }
}
