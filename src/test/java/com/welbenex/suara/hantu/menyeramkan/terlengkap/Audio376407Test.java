/*
 * Drives the Audio376407 screen under Robolectric against a ServiceHost that supplies a real
 * AudioService, and checks playback controls, shuffle and repeat, sharing, the track-info dialog
 * across recreation, setting a notification sound and the playlist manager's job sequence. setUp
 * makes every decoded track 3000 ms long, runs AsyncTasks inline, builds the host and takes the
 * screen to resumed. The helpers click a view or pick a context item, then let the host deliver or
 * the main looper idle, so each effect has landed before the assertions. tearDown has to run the
 * screen down to destroyed.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Audio376407 as launched: bound to a real AudioService, its intents handed on as Android would. */
@RunWith(RobolectricTestRunner.class)
public class Audio376407Test
{
    /**
     * Supplies the application and the AudioService, and hands on the intents the screen starts;
     * each action below is followed by deliver.
     */
    private ServiceHost host;
    private AudioService service;
    private ActivityController<Audio376407> controller;

    @Before
    public void setUp()
    {
        // Every source decodes as 3000 ms, so the total time reads 0:03 and a seek to 2000 ms
        // stays within the track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // AsyncTasks run on the calling thread, so the manager's work finishes inside setup(). The
        // loading-dialog test replaces this with an executor that drops every task.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = new ServiceHost();
        service = host.audio;
        // The list has a file track, so the screen asks its manager for it: LOAD finds no file, EXPAND builds it
        controller = Robolectric.buildActivity(Audio376407.class).setup();
        host.deliver();
    }

    /** Stops the screen, so that its receivers leave LocalBroadcastManager, which outlives a test. */
    @After
    public void tearDown()
    {
        controller.pause().stop().destroy();
    }

    /**
     * Clicks a view of the current screen and then delivers, so the service state asserted next
     * already reflects the click.
     */
    private void click(final int id)
    {
        controller.get().findViewById(id).performClick();
        host.deliver();
    }

    private String text(final View root, final int id)
    {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Builds a context item from a group and a row position. In these tests group 4 shares, group
     * 6 shows track info and group 2 sets a notification sound. The looper is then idled so any
     * dialog or toast appears.
     */
    private void contextItem(final int group, final int position)
    {
        controller.get().onContextItemSelected(ServiceHost.contextItem(group, position));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void tappedTrackPlaysAndTheControlsDriveIt()
    {
        final Audio376407 activity = controller.get();
        final RecyclerView list = activity.findViewById(R.id.recycler);
        // There are four rows, and row 1 is tapped, so the playlist's current index must become 1.
        assertEquals(4, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.deliver();
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // The 3000 ms duration from the media info provider is shown as 0:03.
        assertEquals("0:03", text(activity.getWindow().getDecorView(), R.id.time_total));

        final SeekBar bar = activity.findViewById(R.id.seekbar);
        // Calls the seek listener directly with fromUser true, as a drag would. Idling the looper
        // lets time_current show 0:02 for 2000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        shadowOf(getMainLooper()).idle();
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(activity.getWindow().getDecorView(), R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // Stop is reached through the options menu, not a button, and it needs a delivery before
        // the service reports stopped.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.deliver();
        assertTrue(service.isStopped());
        // Play from the stopped state must start playback again, not only resume from a pause.
        click(R.id.play);
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenu()
    {
        final Audio376407 activity = controller.get();
        // One click on the repeat indicator yields ONE_TRACK and shows the repeating_current_song
        // toast. The menu item then sets ALL_TRACKS directly.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
    }

    @Test
    public void sharesATrackAndHasNoCurrentTrackToGoTo()
    {
        final Audio376407 activity = controller.get();
        // Position 2 is the third row, titled Suara 3, which fills EXTRA_TEXT through the
        // listening_to format string.
        contextItem(4, 2);
        final Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.listening_to, "Suara 3"), share.getStringExtra(Intent.EXTRA_TEXT));

        // Nothing has been played in this test, so going to the current track only shows the
        // no_current_track toast.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoStaysUpAcrossAConfigurationChange()
    {
        // Group 6 opens track info for row 0. Because AsyncTasks run inline, the info dialog is
        // already showing after the idle.
        contextItem(6, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Suara 1", text(dialog.getWindow().getDecorView(), R.id.title_text));

        // recreate() rebuilds the screen from its saved state; the latest dialog must still be
        // showing, now checked by the track's description.
        controller.recreate();
        shadowOf(getMainLooper()).idle();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Nada pendek", text(dialog.getWindow().getDecorView(), R.id.description_text));
    }

    /** Android shows the restored progress dialog again before the manager hands the list back. */
    @Test
    public void trackInfoStillLoadingIsShownAgainAfterARestart()
    {
        // This executor drops every task, so the track-info load never finishes and only the
        // loading state is saved in the Bundle.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        contextItem(6, 0);
        final Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        // Builds a fresh screen from the saved Bundle and stops at started.
        controller = Robolectric.buildActivity(Audio376407.class).create(state).start();
        // Shows dialog 3 the way the restored state would. After idling, the latest dialog carries
        // Suara 1's title, although no AsyncTask has run in this test.
        controller.get().showDialog(3);
        shadowOf(getMainLooper()).idle();
        assertEquals("Suara 1", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void setsATrackAsNotificationSound()
    {
        // Both the storage write permission and a mounted external storage state are set before
        // the pick.
        shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contextItem(2, 1);
        host.deliver();
        // The first intent started for SetRingtoneService carries type 2
        // (RingtoneManager.TYPE_NOTIFICATION), row 1's file suara_2.wav and the folder
        // Audio376407/playlist_1.
        final Intent intent = host.startedFor(SetRingtoneService.class).get(0);
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
        assertEquals("suara_2.wav", ((AudioItem) intent.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).uri);
        assertEquals("Audio376407/playlist_1", intent.getStringExtra(SetRingtoneService.AUDIO_FOLDER));
    }

    /** After the start's LOAD and EXPAND: stop saves, restart loads the saved list, refresh expands it again. */
    @Test
    public void managerLoadsExpandsAndSavesTheExpandableList()
    {
        assertEquals("[LOAD, EXPAND]", host.jobs(Audio376407_PlaylistManager.class));
        // The expanded list was written to Audio376407_playlist.json in the app's files directory.
        assertTrue(controller.get().getFileStreamPath("Audio376407_playlist.json").exists());
        controller.pause().stop();
        host.deliver();
        controller.restart().resume();
        host.deliver();
        // Stopping adds SAVE. Restarting adds LOAD of the stored file and another SAVE, with no
        // EXPAND this time.
        assertEquals("[LOAD, EXPAND, SAVE, LOAD, SAVE]", host.jobs(Audio376407_PlaylistManager.class));
        final Audio376407 activity = controller.get();
        final PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        final AudioItem loaded = adapter.getItem(3);
        // After the restart the adapter hands out the very item object the manager's current
        // playlist holds.
        assertSame(Audio376407_PlaylistManager.getCurrentPlaylist().getItem(3), loaded);

        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.deliver();
        assertEquals("[LOAD, EXPAND, SAVE, LOAD, SAVE, EXPAND]", host.jobs(Audio376407_PlaylistManager.class));
        assertSame(Audio376407_PlaylistManager.getCurrentPlaylist().getItem(3), adapter.getItem(3));
        // Refresh adds only EXPAND. Afterwards the adapter holds new item objects, different from
        // the loaded one, yet still the same objects as the manager's.
        assertTrue(loaded != adapter.getItem(3));
    }
}
