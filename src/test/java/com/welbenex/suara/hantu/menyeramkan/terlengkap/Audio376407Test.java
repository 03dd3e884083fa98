package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Audio376407 as launched: bound to a real AudioService, its intents handed on as Android would. */
@RunWith(RobolectricTestRunner.class)
public class Audio376407Test
{
    private static final String P = "com.welbenex.suara.hantu.menyeramkan.terlengkap.";

    private Application app;
    private AudioService service;
    private ActivityController<Audio376407> controller;

    @Before
    public void setUp()
    {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), service.onBind(null));
        shadowOf(app).declareActionUnbindable(P + "AudioCache.action.START");
        controller = Robolectric.buildActivity(Audio376407.class).setup();
        shadowOf(getMainLooper()).idle();
    }

    /** Stops the screen, so that its receivers leave LocalBroadcastManager, which outlives a test. */
    @After
    public void tearDown()
    {
        controller.pause().stop().destroy();
    }

    /** Runs the AudioService intents the screen started, and what they post back. */
    private void deliver()
    {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
        {
            service.onStartCommand(intent, 0, 1);
        }
        shadowOf(getMainLooper()).idle();
    }

    private void click(final int id)
    {
        controller.get().findViewById(id).performClick();
        deliver();
    }

    private String text(final View root, final int id)
    {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void contextItem(final int group, final int position)
    {
        final RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        controller.get().onContextItemSelected(item);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void tappedTrackPlaysAndTheControlsDriveIt()
    {
        final Audio376407 activity = controller.get();
        final RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        deliver();
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("0:03", text(activity.getWindow().getDecorView(), R.id.time_total));

        final SeekBar bar = activity.findViewById(R.id.seekbar);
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
        shadowOf(activity).clickMenuItem(R.id.stop);
        deliver();
        assertTrue(service.isStopped());
        click(R.id.play);
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenu()
    {
        final Audio376407 activity = controller.get();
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
        contextItem(4, 2);
        final Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.listening_to, "Suara 3"), share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoStaysUpAcrossAConfigurationChange()
    {
        contextItem(6, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Suara 1", text(dialog.getWindow().getDecorView(), R.id.title_text));

        controller.recreate();
        shadowOf(getMainLooper()).idle();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Nada pendek", text(dialog.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void setsATrackAsNotificationSound()
    {
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).clearStartedServices();
        contextItem(2, 1);
        final Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
        assertEquals("suara_2.wav", ((AudioItem) intent.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).uri);
        assertEquals("Audio376407/playlist_1", intent.getStringExtra(SetRingtoneService.AUDIO_FOLDER));
    }

    /** The manager's LOAD finds nothing, the screen has the list expanded and saved, and a later LOAD hands it the saved list. */
    @Test
    public void playlistManagerLoadsExpandsAndSaves()
    {
        final Audio376407 activity = controller.get();
        final Intent load = Audio376407_PlaylistManager.createLoadIntent(activity, "Audio376407_playlist.json");
        shadowOf(app).clearStartedServices();
        runManager(load);
        final Intent expand = shadowOf(app).getNextStartedService();
        assertEquals(Audio376407_PlaylistManager.getActionPrefix() + "action.EXPAND", expand.getAction());
        runManager(expand);
        assertTrue(activity.getFileStreamPath("Audio376407_playlist.json").exists());

        runManager(load);
        final PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        assertEquals(3, adapter.getItemCount());
        assertSame(Audio376407_PlaylistManager.getCurrentPlaylist().getItem(0), adapter.getItem(0));
        assertEquals(Audio376407_PlaylistManager.getActionPrefix() + "action.SAVE", shadowOf(app).getNextStartedService().getAction());
    }

    private void runManager(final Intent intent)
    {
        Robolectric.buildIntentService(Audio376407_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        shadowOf(getMainLooper()).idle();
    }
}
