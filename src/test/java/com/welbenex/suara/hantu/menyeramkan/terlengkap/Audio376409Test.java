/*
 * Runs Audio376409 under Robolectric with a ServiceHost and a real AudioService, and follows the
 * playlist manager through the local broadcasts it sends. setUp makes every track decode as 65000
 * ms, registers a receiver for five manager actions that records the last dot-separated part of
 * each action, and launches the screen; tearDown destroys the screen and unregisters the receiver.
 * Helpers tap views, call onOptionsItemSelected or onContextItemSelected with RoboMenuItems, or
 * lay the list out and click a row, each followed by host.deliver. AsyncTasks are not redirected
 * here, so the track-info test polls for its dialog.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welbenex.suara.hantu.menyeramkan.terlengkap.provider.FileAssetProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Audio376409's jobs, through the screen as the launcher starts it, with its real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio376409Test
{
    private static final String P = "com.welbenex.suara.hantu.menyeramkan.terlengkap.";

    /**
     * Short names of the manager broadcasts in the order they arrive, compared as the list's
     * string form.
     */
    private final List<String> broadcasts = new ArrayList<String>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // Keeps only the text after the last dot, so an action ending in
            // broadcast.PLAYLIST_SAVED is recorded as PLAYLIST_SAVED.
            broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };
    private ServiceHost host;
    private AudioService audio;
    private ActivityController<Audio376409> controller;
    private Audio376409 screen;

    @Before
    public void setUp() throws Exception
    {
        // Every track decodes as a 65 s sound that is ready at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        host = new ServiceHost();
        audio = host.audio;
        final IntentFilter filter = new IntentFilter();
        for (final String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
        {
            // Each action is package-qualified under Audio376409.PlaylistManager.broadcast.
            filter.addAction(P + "Audio376409.PlaylistManager.broadcast." + name);
        }
        // An intent matches only if every category it carries is in the filter, so broadcasts sent
        // with CATEGORY_DEFAULT still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before launch, so the first start's broadcasts are recorded too.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
        launch(new Intent(host.app, Audio376409.class));
    }

    /** LocalBroadcastManager outlives a test: the screen and the receiver leave it. */
    @After
    public void tearDown()
    {
        controller.pause().stop().destroy();
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
    }

    private void launch(final Intent intent) throws Exception
    {
        // setup() takes the screen built from this intent to resumed; deliver then lets the
        // manager's broadcasts arrive.
        controller = Robolectric.buildActivity(Audio376409.class, intent).setup();
        screen = controller.get();
        host.deliver();
    }

    private View view(final int id)
    {
        return screen.findViewById(id);
    }

    private String text(final int id)
    {
        return ((TextView) view(id)).getText().toString();
    }

    private void tap(final int id) throws Exception
    {
        view(id).performClick();
        host.deliver();
    }

    private void menu(final int id) throws Exception
    {
        // Passes a bare RoboMenuItem straight to onOptionsItemSelected, without building the
        // options menu.
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.deliver();
    }

    private void contextMenu(final int group, final int index) throws Exception
    {
        // The item id is the row index and the group picks the action. These tests use groups 1 to
        // 3 for ringtone, notification and alarm, 4 for share and 6 for track info.
        final RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.deliver();
    }

    private void playRow(final int index) throws Exception
    {
        final RecyclerView list = (RecyclerView) view(R.id.recycler);
        // Measures and lays out the list at 480 by 800 so that its rows have view holders to
        // click.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        host.deliver();
    }

    @Test
    public void firstStartExpandsAndSavesTheListThenTheNextStartLoadsItAndRefreshExpandsItAgain() throws Exception
    {
        // The first start finds no stored list, expands one and saves it.
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
        assertEquals(3, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
        controller.pause().stop().destroy();
        broadcasts.clear();
        launch(new Intent(host.app, Audio376409.class));
        // The second start's broadcasts begin with SAVED before LOADED, and the service ends up on
        // the playlist with id Audio376409/playlist_3.
        assertEquals("[PLAYLIST_SAVED, PLAYLIST_LOADED, PLAYLIST_SAVED]", broadcasts.toString());
        assertEquals("Audio376409/playlist_3", audio.getPlaylist().id);
        assertEquals(3, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());

        // Builds the options menu into a MenuBuilder only to check that it has a refresh item.
        final Menu options = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(options);
        assertNotNull(options.findItem(R.id.refresh));
        final Playlist before = audio.getPlaylist();
        broadcasts.clear();
        menu(R.id.refresh);
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
        // Refresh expands and saves again, and the service then holds a different Playlist object
        // with the same three rows.
        assertNotSame(before, audio.getPlaylist());
        assertEquals(3, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void tapPlaysTheRowAndTheButtonsAndSeekBarDriveTheService() throws Exception
    {
        playRow(1);
        assertTrue(audio.isPlaying());
        assertEquals("Suara Langkah", text(R.id.track_title));
        // The 65000 ms duration reads 1:05.
        assertEquals("1:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

        final SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // A user seek to 61000 ms, which reads 1:01 once delivered.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        host.deliver();
        assertEquals(61000, audio.getPosition());
        assertEquals("1:01", text(R.id.time_current));

        tap(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        tap(R.id.play);
        assertTrue(audio.isPlaying());
        tap(R.id.next);
        assertEquals("Suara Lonceng", audio.getCurrentItem().title);
        tap(R.id.prev);
        assertEquals("Suara Langkah", text(R.id.track_title));
        tap(R.id.stop);
        assertTrue(audio.isStopped());
        // Once stopped, the current time resets to 0:00.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void autoPlaysTheRequestedTrackWhenTheServiceIsStopped() throws Exception
    {
        controller.pause().stop().destroy();
        // Relaunches with AutoPlayTrack set to 1, so row 1 starts playing while the service is
        // stopped.
        launch(new Intent(host.app, Audio376409.class).putExtra("AutoPlayTrack", 1));
        assertTrue(audio.isPlaying());
        assertEquals("Suara Langkah", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenu() throws Exception
    {
        tap(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());

        // Two taps on repeat go ONE_TRACK, then ALL_TRACKS; the menu item then sets OFF.
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
    }

    @Test
    public void sharesThePlayingTrackAndTheChosenRow() throws Exception
    {
        // The options share uses the playing row 0, while context group 4 with id 1 shares row 1
        // instead.
        playRow(0);
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Suara Pintu"), share.getStringExtra(Intent.EXTRA_TEXT));
        contextMenu(4, 1);
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals(screen.getString(R.string.listening_to, "Suara Langkah"), share.getStringExtra(Intent.EXTRA_TEXT));

        // Even with row 0 playing, going to the current track shows the no_current_track toast
        // here.
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keepsPlaybackAndTitleAcrossARotation() throws Exception
    {
        playRow(2);
        // Across recreation the service keeps playing row 2, and the new screen's title, pause
        // button and list follow it.
        controller.recreate();
        screen = controller.get();
        host.deliver();
        assertTrue(audio.isPlaying());
        assertEquals("Suara Lonceng", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(3, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void showsTheTrackInfoOfAnAsset() throws Exception
    {
        contextMenu(6, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Polls up to 100 times, 20 ms apart, delivering each time, until the latest dialog is the
        // support AlertDialog with the track info.
        for (int i = 0; i < 100 && !(dialog instanceof android.support.v7.app.AlertDialog); i++)
        {
            Thread.sleep(20);
            host.deliver();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertTrue(dialog.isShowing());
        assertEquals("Suara Pintu", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A creaking door", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void setsTheTrackAsRingtoneNotificationSoundAndAlarm() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // FakeMediaStore is registered under the authority media and also as 0@media, so the
        // resolver finds it under either name.
        final SetRingtoneServiceTest.FakeMediaStore store = Robolectric.setupContentProvider(SetRingtoneServiceTest.FakeMediaStore.class, "media");
        ShadowContentResolver.registerProviderInternal("0@media", store);
        // The file track is read through FileAssetProvider
        Robolectric.setupContentProvider(FileAssetProvider.class, P + "provider.FileAssetProvider");
        final String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        // Groups 1 to 3 set ringtone, notification and alarm, each on row group-1. Each insert
        // must carry the matching flag, and the recorded write must hold 2044 entries.
        for (int group = 1; group <= 3; group++)
        {
            contextMenu(group, group - 1);
            assertTrue(store.inserted.get(group - 1).getAsBoolean(flags[group - 1]));
            assertEquals(2044, store.written.get(group - 1).size());
        }
        // The third insert, the alarm for row 2, is titled Suara Lonceng.
        assertEquals("Suara Lonceng", store.inserted.get(2).getAsString(MediaStore.MediaColumns.TITLE));
    }
}
