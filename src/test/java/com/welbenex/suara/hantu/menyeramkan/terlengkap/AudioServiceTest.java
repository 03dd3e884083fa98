/*
 * Drives AudioService directly through onStartCommand, with every media source reporting a 1000 ms
 * length, and records its local broadcasts through ServiceHost.listen. setUp gives the service a
 * three-track list, one asset and two files, titled One, Two and Three. send() builds the action,
 * adds a track index only when it is non-negative, then idles the main looper so posted state
 * changes and broadcasts arrive; idling for 1001 ms lets a track reach its end. Tests cover play,
 * pause, seek and stop with their broadcasts, skipping and the repeat modes, shuffle order, a
 * missing asset, a list loaded through its manager, and the static list hooks.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    private static final String P = "com.welbenex.suara.hantu.menyeramkan.terlengkap.";

    /**
     * Each matching broadcast in arrival order; extras() reads values from it.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private Application app;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // Every source decodes as a 1 s track that is ready at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        final IntentFilter filter = new IntentFilter();
        // The five broadcast actions the service sends, all under the package prefix.
        for (final String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
        {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ServiceHost.listen(filter, received);
        // Created, not started; commands arrive only through send().
        service = Robolectric.buildService(AudioService.class).create().get();
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("audiocore", "Test");
        // The asset is audiocore/tone.wav: the folder is the id
        playlist = expander.expand(new String[] {"tone.wav", "/data/two.ogg", "/data/three.ogg"}, new String[] {"One", "Two", "Three"},
                new String[0], new String[] {"asset", "file", "file"}).build();
        service.setPlaylist(playlist);
    }

    private void send(final String action, final int index)
    {
        final Intent intent = new Intent(P + "audio.action." + action);
        if (index >= 0)
        {
            // A negative index sends no TRACK_INDEX, so PLAY resumes or starts from the list's
            // current index.
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> extras(final String broadcast, final String extra)
    {
        final List<String> values = new ArrayList<String>();
        for (final Intent intent : received)
        {
            if ((P + "broadcast." + broadcast).equals(intent.getAction()))
            {
                // An intent without extras, or without that extra, is recorded as "null".
                values.add(String.valueOf(intent.getExtras() != null ? intent.getExtras().get(P + "extra." + extra) : null));
            }
        }
        return values;
    }

    @Test
    public void playsPausesResumesSeeksAndStopsWithBroadcasts()
    {
        send("PLAY", 0);
        assertEquals(AudioService.PlayerState.Playing, service.getPlaybackState());
        // Preparing comes before Playing, as the track is prepared first.
        assertEquals("[Preparing, Playing]", extras("STATE_CHANGED", "STATE").toString());
        assertEquals("[One]", extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT").toString());
        // One TRACK_CHANGED per new track; resuming later adds none.
        assertEquals(1, extras("TRACK_CHANGED", "STATE").size());
        // The 1000 ms from the media info provider.
        assertEquals(1000, service.getDuration());

        send("PAUSE", -1);
        assertTrue(service.isPaused());
        // Seeking while paused moves the position and sends POSITION_CHANGED with 500.
        service.seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, service.getPosition());
        assertTrue(extras("POSITION_CHANGED", "SEEK_POSITION").contains("500"));
        send("PLAY", -1);
        assertEquals(AudioService.PlayerState.Playing, service.getPlaybackState());
        // It resumes where it was, not from the start
        assertTrue(service.getPosition() >= 500);
        assertEquals(1, extras("TRACK_CHANGED", "STATE").size());

        send("STOP", -1);
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        // Each change is broadcast once, in order, ending with Stopped.
        assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", extras("STATE_CHANGED", "STATE").toString());
        // Stop sends an empty now-playing text, which shows as the empty last entry.
        assertEquals("[One, ]", extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT").toString());
    }

    @Test
    public void skipsAndAdvancesOnCompletionByRepeatMode()
    {
        send("PLAY", 0);
        send("NEXT", -1);
        assertEquals("Two", service.getNowPlayingText());
        send("PREVIOUS", -1);
        assertEquals("One", service.getNowPlayingText());

        // A finished track moves on; ONE_TRACK plays it again; ALL_TRACKS wraps; OFF stops at the end
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        assertEquals("Two", service.getNowPlayingText());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        assertEquals("Two", service.getNowPlayingText());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS from track 2, the last: its end wraps to track 0, One.
        send("PLAY", 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        assertEquals("One", service.getNowPlayingText());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // OFF from track 2: its end stops playback, and the mode stays OFF.
        send("PLAY", 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        assertTrue(service.isStopped());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void shufflePlaysEachTrackOnceInAShuffledOrder()
    {
        // The list's mode is set directly on the list, not through the service.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        final Set<String> orders = new HashSet<String>();
        for (int run = 0; run < 20; run++)
        {
            // Each run reshuffles and resets to -1, so a PLAY with no index starts at the head of
            // the new order.
            playlist.shuffle();
            playlist.setCurrentIndex(-1);
            send("PLAY", -1);
            final List<String> played = new ArrayList<String>();
            // The cap of 4 stops the loop if playback goes past three tracks, which the size
            // checks then catch.
            while (service.isPlaying() && played.size() < 4)
            {
                played.add(service.getNowPlayingText());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
            }
            assertEquals(3, new HashSet<String>(played).size());
            // Exactly three plays of three distinct titles: each track once, then playback stops.
            assertEquals(3, played.size());
            orders.add(played.toString());
        }
        // Played in list order every time, the runs would all be alike
        assertTrue(orders.size() > 1);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void missingAssetReportsError()
    {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("audiocore", "Test");
        // The null arrays are accepted; the asset absent.wav cannot be opened.
        service.setPlaylist(expander.expand(new String[] {"absent.wav"}, new String[] {"Gone"}, null, null).build());
        send("PLAY", 0);
        assertTrue(service.isStopped());
        // The error message names the track by its title.
        assertEquals("[Unable to play Gone]", extras("ERROR", "ERROR_MESSAGE").toString());
    }

    @Test
    public void playForAnUnloadedListLoadsItThroughItsManagerThenPlays() throws Exception
    {
        // Writes the list to the file that the manager's load intent reads.
        new Playlist.PlaylistLoader(playlist).write(app, "audiocore_playlist.json");
        // With no list set, PLAY must load one before it can play.
        service.setPlaylist(null);
        final Intent load = Audio376409_PlaylistManager.createLoadIntent(app, "audiocore_playlist.json");
        final Intent play = new Intent(P + "audio.action.PLAY");
        play.putExtra(P + "extra.TRACK_INDEX", 2);
        play.putExtra(P + "extra.PLAYLIST_ID", "audiocore");
        // The load request travels as a PendingIntent, which the service sends and which starts
        // the manager.
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        final Intent started = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());

        // The manager is driven by hand, so the load runs on this thread.
        final Audio376409_PlaylistManager manager = Robolectric.buildIntentService(Audio376409_PlaylistManager.class).create().get();
        manager.onHandleIntent(started);
        shadowOf(Looper.getMainLooper()).idle();
        // After loading, the service plays from the manager's own list instance.
        assertSame(Audio376409_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        // TRACK_INDEX 2 from the PLAY intent picks Three once the list arrives.
        assertEquals("Three", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void managerHooksAdoptALoadedListAndDropAnExpandedOne()
    {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("audiocore", "Test");
        // The reloaded list has tone.wav at index 1, not 0.
        final Playlist reloaded = expander.expand(new String[] {"/data/three.ogg", "tone.wav"}, null, null, new String[] {"file"}).build();
        send("PLAY", 0);
        AudioService.onPlaylistLoaded(reloaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(reloaded, service.getPlaylist());
        // The playing tone.wav is found at index 1 of the adopted list.
        assertEquals(1, reloaded.getCurrentIndex());

        // A list expanded while playback runs is kept.
        AudioService.onPlaylistExpanded(reloaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(reloaded, service.getPlaylist());
        send("STOP", -1);
        // Once stopped, an expanded list makes the service drop its list.
        AudioService.onPlaylistExpanded(reloaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(service.getPlaylist());
    }
}
