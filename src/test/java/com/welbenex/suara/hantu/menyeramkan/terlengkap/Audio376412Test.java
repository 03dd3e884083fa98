/*
 * Robolectric tests that build Audio376412 with a fixed 10-second media duration and AsyncTask
 * work run inline. They check its playlist manager's job log, playback controls, shuffle and
 * repeat with their stored values, sharing, track info across recreation, and setting ringtone,
 * notification and alarm sounds. Context-menu actions go through a real menu built from a row, and
 * the write-settings permission round trip is driven through the AlertDialog and a faked activity
 * result. tearDown takes the activity through pause, stop and destroy after every test.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import static com.welbenex.suara.hantu.menyeramkan.terlengkap.ServiceHost.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The jobs of Audio376412, started as from the launcher, with its player and playlist manager running. */
@RunWith(RobolectricTestRunner.class)
public class Audio376412Test
{
    /**
     * Package prefix that forms the full SetRingtoneService extra keys.
     */
    private static final String P = "com.welbenex.suara.hantu.menyeramkan.terlengkap.";

    private ServiceHost host;
    private Application app;
    /**
     * The same AudioService instance as host.audio, named player here.
     */
    private AudioService player;
    private ActivityController<Audio376412> controller;
    private Audio376412 screen;

    @Before
    public void setUp() throws Exception
    {
        // A 10000 ms duration per source gives time_total "0:10" and leaves room to seek to 5000
        // ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Runnable::run makes AsyncTask background work run on the calling thread, so results are
        // ready when the posting call returns and later looper idling delivers them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = new ServiceHost();
        app = host.app;
        player = host.audio;
        // Built without a launcher intent, unlike the other screens' tests.
        controller = Robolectric.buildActivity(Audio376412.class).setup();
        screen = controller.get();
        host.deliver();
    }

    /** Unregisters the screen's receivers from the app-wide LocalBroadcastManager, which outlives the test. */
    @After
    public void tearDown()
    {
        controller.pause().stop().destroy();
    }

    private RecyclerView list()
    {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String text(final int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(final int id) throws Exception
    {
        screen.findViewById(id).performClick();
        host.deliver();
    }

    /** Opens a row's context menu as a long press does and picks the entry of that group. */
    private void contextMenu(final int row, final int group) throws Exception
    {
        // ContextMenuBuilder is the framework's internal menu type. createContextMenu on the row
        // view fills it through whatever listener the screen registered, so the items carry the
        // screen's real group ids.
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
        {
            final MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group)
            {
                screen.onContextItemSelected(item);
                host.deliver();
                return;
            }
        }
        // Fails loudly when the row offers no item in the requested group, instead of silently
        // doing nothing.
        throw new AssertionError("no context menu entry " + group);
    }

    @Test
    public void listIsLoadedExpandedSavedAndRefreshedThroughItsManager() throws Exception
    {
        // No saved list yet: LOAD finds none, so the screen expands the arrays and the manager saves the result
        assertEquals("[LOAD, EXPAND]", host.jobs(Audio376412_PlaylistManager.class));
        // The save after EXPAND leaves the JSON file in the files directory.
        assertTrue(new File(app.getFilesDir(), "Audio376412_playlist.json").exists());
        final RecyclerView recycler = list();
        assertEquals(4, recycler.getAdapter().getItemCount());
        assertEquals("Pintu Berderit", ((TextView) row(screen, 0).findViewById(R.id.row_title)).getText().toString());
        // Row 0 shows a title and row 1 a description, taken from the expanded arrays.
        assertEquals("Footsteps in the dark", ((TextView) row(screen, 1).findViewById(R.id.row_description)).getText().toString());

        // Refresh expands again, showing progress until the list arrives
        final MenuItem refresh = ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Checked before host.deliver(): the refresh item's action view is expanded while the job
        // is pending and collapses once the list arrives.
        assertTrue(refresh.isActionViewExpanded());
        host.deliver();
        assertFalse(refresh.isActionViewExpanded());
        // Refresh adds exactly one EXPAND job and nothing else.
        assertEquals("[LOAD, EXPAND, EXPAND]", host.jobs(Audio376412_PlaylistManager.class));

        // Leaving saves the list; coming back loads the saved one (no EXPAND) and writes it back
        controller.stop();
        host.deliver();
        controller.restart();
        host.deliver();
        assertEquals("[LOAD, EXPAND, EXPAND, SAVE, LOAD, SAVE]", host.jobs(Audio376412_PlaylistManager.class));
        // The status is read through the Application context, so it does not depend on the
        // activity instance.
        assertEquals(PlaylistStatus.SAVED, Audio376412_PlaylistManager.readStatus(app));
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void tapPlaysAndTheControlsDriveThePlayer() throws Exception
    {
        row(screen, 0).performClick();
        host.deliver();
        assertTrue(player.isPlaying());
        assertEquals("Pintu Berderit", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:10", text(R.id.time_total));

        final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        // Idling the main looper alone is enough to apply the seek. The check divides by 1000 with
        // integer division, so any position from 5000 to 5999 ms passes.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, player.getPosition() / 1000);
        assertEquals("0:05", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player.isPlaying());
        // Resuming after pause keeps the 5-second position instead of restarting the track.
        assertEquals(5, player.getPosition() / 1000);

        click(R.id.next);
        assertEquals("Langkah Kaki", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Pintu Berderit", player.getNowPlayingText());
        click(R.id.stop);
        assertTrue(player.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // Strings are compared through resources here rather than as literals.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenu() throws Exception
    {
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // A second tap moves ONE_TRACK on to ALL_TRACKS, so the indicator steps through the modes.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
        // The stored value under REPEAT_MODE is the enum name, so the choice is persisted as well
        // as applied.
        assertEquals("OFF", host.modes().getString("REPEAT_MODE", null));

        click(R.id.indicator_shuffle);
        // Shuffle is stored under PLAYLIST_MODE, again as the enum name.
        assertEquals("SHUFFLE", host.modes().getString("PLAYLIST_MODE", null));
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", host.modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
    }

    @Test
    public void sharesTheCurrentTrackOrARow() throws Exception
    {
        shadowOf(screen).clickMenuItem(R.id.share);
        // With nothing played yet, the menu share falls back to "Suara Hantu" rather than a track
        // title.
        assertEquals("Listening to Suara Hantu", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 on row 2 shares that row directly with ACTION_SEND, independent of what is
        // playing.
        contextMenu(2, 4);
        final Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Jeritan Hantu", send.getStringExtra(Intent.EXTRA_TEXT));

        row(screen, 1).performClick();
        host.deliver();
        // After row 1 is played, the menu share uses the now-playing title.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Langkah Kaki", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoAndPlaybackSurviveAConfigurationChange() throws Exception
    {
        row(screen, 1).performClick();
        host.deliver();
        // Group 6 on row 0 shows that row's info while row 1 plays, so the dialog and the player
        // refer to different tracks.
        contextMenu(0, 6);
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is shown as activity-managed dialog id 2, which the framework restores after
        // recreate(); that is why the latest dialog still holds row 0's description afterwards.
        assertEquals(Integer.valueOf(2), shadowOf(screen).getLastShownDialogId());
        View info = shadowOf(screen).getDialogById(2).findViewById(R.id.title_text);
        assertEquals("Pintu Berderit", ((TextView) info).getText().toString());

        controller.recreate();
        screen = controller.get();
        host.deliver();
        info = ShadowDialog.getLatestDialog().findViewById(R.id.description_text);
        assertEquals("A creaking door", ((TextView) info).getText().toString());
        assertEquals("Langkah Kaki", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void setsATrackAsRingtoneNotificationOrAlarmSound() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Groups 1, 2 and 3 request ringtone, notification and alarm. These map to RingtoneManager
        // types 1, 2 and 4 in the expected string below.
        contextMenu(0, 1);
        contextMenu(1, 2);

        // Without the right to write settings, the screen asks for it first and carries on when it is given
        host.writeSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(2, 3);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog click finish so the request for the settings screen is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        final Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Access is switched to allowed before the result arrives, so the screen's recheck on
        // RESULT_OK succeeds and it carries on with the pending alarm request.
        host.writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.deliver();

        final List<String> sounds = new ArrayList<String>();
        for (final Intent intent : host.startedFor(SetRingtoneService.class))
        {
            final AudioItem item = intent.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM");
            sounds.add(item.title + ":" + intent.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0)
                    + ":" + intent.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        }
        // All three requests use one folder, and the alarm request comes last because it waited
        // for the permission round trip.
        assertEquals("[Pintu Berderit:1:Audio376412/playlist_6, Langkah Kaki:2:Audio376412/playlist_6, Jeritan Hantu:4:Audio376412/playlist_6]",
                sounds.toString());
    }
}
