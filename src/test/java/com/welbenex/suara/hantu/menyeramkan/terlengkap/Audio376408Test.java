/*
 * Launches Audio376408 under Robolectric with a ServiceHost supplying a real AudioService and
 * exercises its jobs: building, saving and loading the list through its playlist manager, playback
 * buttons and the blinking time, seeking, shuffle and repeat, sharing, refresh, recreation, track
 * info and setting ringtone, notification and alarm sounds. setUp resets LocalBroadcastManager's
 * singleton, makes every track 125000 ms long and runs AsyncTasks inline; each test then calls
 * launch itself. Helpers read views from an activity or a dialog, reach the toolbar's menu and
 * pick long-press context menu entries from an AlertDialog list. Each action is followed by
 * host.deliver or a looper idle before anything is asserted.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import static com.welbenex.suara.hantu.menyeramkan.terlengkap.ServiceHost.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/** The jobs of Audio376408, started from the launcher with its real services bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio376408Test
{
    /**
     * The app's package prefix. The intent extra keys and the file provider authority checked
     * below are built from it.
     */
    private static final String P = "com.welbenex.suara.hantu.menyeramkan.terlengkap.";

    private ServiceHost host;
    private Application app;
    private AudioService audio;
    private ActivityController<Audio376408> controller;

    @Before
    public void setUp() throws Exception
    {
        // Clears LocalBroadcastManager's static mInstance through reflection, so each test gets a
        // fresh manager without receivers registered by an earlier test's screens; this class has
        // no tearDown that destroys them.
        final Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcastManager.setAccessible(true);
        broadcastManager.set(null, null);
        // Every track decodes as 2:05 long and is ready at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
        // AsyncTasks run on the calling thread, so manager jobs and track-info loading complete
        // inside setup() and deliver.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = new ServiceHost();
        app = host.app;
        audio = host.audio;
    }

    /**
     * Builds and resumes a fresh screen, then delivers what it started. The controller is kept for
     * tests that stop or recreate the screen.
     */
    private Audio376408 launch()
    {
        controller = Robolectric.buildActivity(Audio376408.class).setup();
        host.deliver();
        return controller.get();
    }

    private static int rows(final Activity activity)
    {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    /**
     * Accepts an Activity or a Dialog; anything else fails the cast to Dialog.
     */
    private static String text(final Object parent, final int id)
    {
        final View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((Dialog) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** The options menu that AppCompat built into the action bar. */
    private static Menu menu(final Activity activity)
    {
        // AppCompat places the options menu in the Toolbar with id action_bar. That is why
        // onPrepareOptionsMenu and the refresh action view are checked on this menu.
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
    }

    private void click(final Activity activity, final int id)
    {
        activity.findViewById(id).performClick();
        host.deliver();
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private void pick(final Activity activity, final int index, final int titleId)
    {
        // Entries are matched by their displayed text, so titleId must equal one entry's string
        // exactly; if none matches, an AssertionError names the missing title.
        row(activity, index).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        final ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++)
        {
            if (entries.getItem(i).toString().equals(app.getString(titleId)))
            {
                shadowOf(menu).clickOnItem(i);
                host.deliver();
                return;
            }
        }
        throw new AssertionError("no menu entry " + app.getString(titleId));
    }

    @Test
    public void listIsExpandedAndSavedByItsManagerThenLoaded()
    {
        final Audio376408 first = launch();
        // No saved list yet: LOAD finds none, EXPAND builds it from the arrays and saves it
        assertEquals("[LOAD, EXPAND]", host.jobs(Audio376408_PlaylistManager.class));
        // The list built from the arrays has three rows, and row 1 is Jeritan Malam.
        assertEquals(3, rows(first));
        assertEquals("Jeritan Malam", ((TextView) row(first, 1).findViewById(R.id.row_title)).getText().toString());
        // The stored status is read back through the screen after the first launch's jobs.
        assertEquals(PlaylistStatus.SAVED, Audio376408_PlaylistManager.getStoredStatus(first));

        controller.pause().stop().destroy();
        // Clears host.started so the next job list no longer includes the first launch's LOAD and
        // EXPAND.
        host.started.clear();
        final Audio376408 second = launch();
        // The second launch loads the stored list, so no EXPAND appears.
        assertEquals("[SAVE, LOAD, SAVE]", host.jobs(Audio376408_PlaylistManager.class));
        assertEquals(3, rows(second));
        assertEquals("Lonceng Kuburan", ((TextView) row(second, 2).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void tapAndButtonsDrivePlaybackAndTheTimeBlinksOnlyWhilePaused()
    {
        final Audio376408 activity = launch();
        row(activity, 1).performClick();
        host.deliver();
        assertTrue(audio.isPlaying());
        assertEquals("Jeritan Malam", text(activity, R.id.track_title));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        // Three half-second steps while playing: time_current stays visible at each one, so the
        // time does not blink during playback.
        for (int i = 0; i < 3; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        }

        click(activity, R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Right after the pause click, time_current is INVISIBLE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(activity, R.id.play);
        assertTrue(audio.isPlaying());
        // Resuming makes the current time visible again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(activity, R.id.next);
        assertEquals("Lonceng Kuburan", text(activity, R.id.track_title));
        click(activity, R.id.prev);
        // Prev returns to row 1, read here from the service's now-playing text rather than the
        // screen.
        assertEquals("Jeritan Malam", audio.getNowPlayingText());

        click(activity, R.id.stop);
        assertTrue(audio.isStopped());
        // Once stopped, the title falls back to the no_track string and the play button shows
        // again.
        assertEquals(app.getString(R.string.no_track), text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void seekBarSeeksThePlayingTrackAndShowsTheTimes()
    {
        final Audio376408 activity = launch();
        row(activity, 0).performClick();
        host.deliver();
        final SeekBar bar = activity.findViewById(R.id.seekbar);
        // The bar's maximum is the 125000 ms duration, which reads 2:05.
        assertEquals(125000, bar.getMax());
        assertEquals("2:05", text(activity, R.id.time_total));

        // A user seek to 65000 ms moves the service there, and time_current shows 1:05 (65 s is
        // one minute and five seconds).
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 65000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(65000, audio.getPosition());
        assertEquals("1:05", text(activity, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenu()
    {
        final Audio376408 activity = launch();
        row(activity, 0).performClick();
        host.deliver();

        // Each indicator click changes the mode on the service and toasts the new mode.
        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(activity, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        // The menu's radio items follow when it is shown
        final Menu menu = menu(activity);
        // Calls onPrepareOptionsMenu by hand on the toolbar menu, so that the radio items are
        // synced with the service's modes before they are checked.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void sharesARowsTrackAndTheTrackPlaying()
    {
        final Audio376408 activity = launch();
        // The row menu's share entry sends that row's title while nothing is playing.
        pick(activity, 1, R.string.audio_context_menu_share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Jeritan Malam", send.getStringExtra(Intent.EXTRA_TEXT));

        row(activity, 0).performClick();
        host.deliver();
        // The options menu's share uses the playing track, row 0, Langkah Hantu.
        shadowOf(activity).clickMenuItem(R.id.share);
        send = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Langkah Hantu", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone()
    {
        final Audio376408 activity = launch();
        // No track has been played, so going to the current track only shows a toast.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheListAgainWithTheSpinnerShown()
    {
        final Audio376408 activity = launch();
        final Playlist before = Audio376408_PlaylistManager.getCurrentPlaylist();
        // Clears host.started so only the refresh's own jobs are asserted below.
        host.started.clear();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Before delivery, the refresh item's action view is expanded. It collapses once EXPAND
        // has been handled.
        final MenuItem refresh = menu(activity).findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());

        host.deliver();
        assertEquals("[EXPAND]", host.jobs(Audio376408_PlaylistManager.class));
        assertFalse(refresh.isActionViewExpanded());
        // After EXPAND the manager holds a new Playlist object, still with three rows.
        assertNotSame(before, Audio376408_PlaylistManager.getCurrentPlaylist());
        assertEquals(3, rows(activity));
    }

    @Test
    public void keepsTheTrackAndTheListAcrossAConfigurationChange()
    {
        launch();
        row(controller.get(), 1).performClick();
        host.deliver();
        host.started.clear();

        // Recreation runs SAVE, then LOAD and SAVE for the new screen, while the service keeps
        // playing Jeritan Malam, so the pause button stays visible.
        controller.recreate();
        host.deliver();
        final Audio376408 activity = controller.get();
        assertEquals("[SAVE, LOAD, SAVE]", host.jobs(Audio376408_PlaylistManager.class));
        assertEquals(3, rows(activity));
        assertEquals("Jeritan Malam", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void showsTrackInfoFromTheRowMenu()
    {
        final Audio376408 activity = launch();
        pick(activity, 0, R.string.audio_context_menu_track_info);

        final Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Langkah Hantu", text(info, R.id.title_text));
        assertEquals("Footsteps in an empty house", text(info, R.id.description_text));
        // The artist field of this track's info dialog is GONE.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void setsRingtoneAfterWriteSettingsAccessThenNotificationAndAlarm()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MODE_ERRORED leaves the app without write-settings access, so the ringtone pick first
        // shows a prompt.
        host.writeSettings(AppOpsManager.MODE_ERRORED);
        final Audio376408 activity = launch();
        // Without write-settings access the settings screen is offered first; the ringtone is set on return
        pick(activity, 0, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // No SetRingtoneService intent has been started yet; the ringtone waits for that result.
        assertTrue(host.startedFor(SetRingtoneService.class).isEmpty());
        // Access and the storage permission are granted before the result comes back, so the
        // pending ringtone is set on return.
        host.writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.deliver();

        pick(activity, 1, R.string.audio_context_menu_notification_sound);
        pick(activity, 2, R.string.audio_context_menu_alarm_sound);
        // The three picks run in the order ringtone, notification, alarm. Rows 0 and 1 give bare
        // file names, while row 2's uri goes through FileAssetProvider's content authority with
        // its folder path.
        final int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        final String[] uris = {"hantu_langkah.wav", "hantu_jeritan.wav", "content://" + P + "provider.FileAssetProvider/Audio376408/playlist_2/hantu_lonceng.wav"};
        assertEquals(3, host.startedFor(SetRingtoneService.class).size());
        for (int i = 0; i < 3; i++)
        {
            final Intent intent = host.startedFor(SetRingtoneService.class).get(i);
            // Extra keys are package-qualified names; the default of -1 would show up if the extra
            // were missing.
            assertEquals(types[i], intent.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
            assertEquals(uris[i], ((AudioItem) intent.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
            assertEquals("Audio376408/playlist_2", intent.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        }
    }
}
