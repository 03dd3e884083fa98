/*
 * Drives the Audio376413 screen through Robolectric against the ServiceHost's application and
 * audio service, and checks what the screen shows and what reaches the service. Each helper pairs
 * a click, a menu item or a context item with host.deliver() before the test asserts. setUp runs
 * AsyncTask work inline and gives every track a 5000 ms length, which is where the "0:05" and
 * "0:03" times come from. Tests cover playback controls, repeat and shuffle modes, sharing, the
 * info dialog across recreation, ringtone requests that wait for the write-settings grant, and
 * where the list comes from.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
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

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio376413Test
{
    /**
     * Package prefix for the SetRingtoneService extra keys that the ringtone test reads.
     */
    private static final String P = "com.welbenex.suara.hantu.menyeramkan.terlengkap.";

    private ServiceHost host;
    private Application app;
    private AudioService audio;
    private ActivityController<Audio376413> controller;
    private Audio376413 activity;

    @Before
    public void setUp()
    {
        // AsyncTask bodies run on the calling thread, so list loading and other background steps
        // have finished before the next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every track decodes as a 5 s track that is ready at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The host is built before the activity, and its app and audio service are kept in fields
        // that every test and helper reads.
        host = new ServiceHost();
        app = host.app;
        audio = host.audio;
        // setup() takes the activity through create, start and resume, so the list and controls
        // exist at once.
        controller = Robolectric.buildActivity(Audio376413.class).setup();
        activity = controller.get();
        // Delivers what the screen started while starting, such as loading its list, before any
        // test looks at it.
        host.deliver();
    }

    /** Stops the screen, so that its receivers leave LocalBroadcastManager, which outlives a test. */
    @After
    public void tearDown()
    {
        controller.pause().stop().destroy();
        // Clears the inline executor so the next test installs its own.
        ShadowPausedAsyncTask.reset();
    }

    /**
     * Assumes the view is a TextView; any other view type throws ClassCastException.
     */
    private String text(final int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(final int id)
    {
        activity.findViewById(id).performClick();
        host.deliver();
    }

    private void menu(final int id)
    {
        // The shadow calls the activity's options-item handler for the given id, so no menu has to
        // be opened first.
        shadowOf(activity).clickMenuItem(id);
        host.deliver();
    }

    private void contextMenu(final int group, final int track)
    {
        // Calls the context handler directly with an item built from a group id and a list
        // position, with no long press on a row.
        activity.onContextItemSelected(ServiceHost.contextItem(group, track));
        host.deliver();
    }

    @Test
    public void listPlaysTheTappedTrackWithControlsSeekBarAndTimes()
    {
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The expanded list holds four rows, positions 0 to 3.
        assertEquals(4, list.getAdapter().getItemCount());
        final View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Langkah Kaki", ((TextView) row.findViewById(R.id.row_title)).getText().toString());

        // A row tap is a plain click on the row view; deliver lets the service start the track.
        row.performClick();
        host.deliver();
        assertTrue(audio.isPlaying());
        assertEquals("Langkah Kaki", text(R.id.track_title));
        // 5000 ms from the media info provider shows as 0:05.
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // fromUser is true, so the change counts as a user seek; 3000 ms lands at 3000 and shows
        // as 0:03.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.deliver();
        assertEquals(3000, audio.getPosition());
        assertEquals("0:03", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        // Playback resumes from the seek point and may already have moved on, so only a lower
        // bound is checked.
        assertTrue(audio.getPosition() >= 3000);

        // From row 1, next goes to row 2 and then row 3; three prevs go 3, 2, 1, 0, ending on the
        // first row.
        click(R.id.next);
        assertEquals("Angin Malam", audio.getNowPlayingText());
        // The file track is read through FileAssetProvider
        click(R.id.next);
        assertTrue(audio.isPlaying());
        assertEquals("Ketukan Pintu", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Jeritan Hantu", audio.getNowPlayingText());
        assertEquals("Jeritan Hantu", text(R.id.track_title));

        // Stop comes from the options menu; it brings back the play button and resets the current
        // time to 0:00.
        menu(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenu()
    {
        // The repeat button steps the mode: the first click gives ONE_TRACK with its toast, the
        // second ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // The mode is stored under REPEAT_MODE as the enum name.
        assertEquals("ONE_TRACK", host.modes().getString("REPEAT_MODE", null));
        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", host.modes().getString("REPEAT_MODE", null));
        menu(R.id.repeat_mode_off);
        assertEquals("OFF", host.modes().getString("REPEAT_MODE", null));
        // Leaves ONE_TRACK set, which the service must carry once a row is played.
        menu(R.id.repeat_mode_single);

        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", host.modes().getString("PLAYLIST_MODE", null));

        // The list handed to the service on play carries the chosen modes
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        host.deliver();
        // The modes chosen before any track played reach the service only with the list handed
        // over on the row tap.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        // Once a list is playing, the menu items change the service's modes directly.
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
    }

    @Test
    public void sharesTheAppTheTrackAndTheNowPlayingTitleAndHasNoCurrentTrackToGoTo()
    {
        // With nothing playing, sharing sends the app's name inside the listening_to text.
        menu(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(app.getString(R.string.listening_to, app.getString(AppUtils.getAppNameId(app))), sent.getStringExtra(Intent.EXTRA_TEXT));

        // Artist comes before album, as on the other screens
        final AudioItem item = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(2);
        // The row objects from the adapter are changed in place, so the share text reads the new
        // artist and album.
        item.artist = "Pak Dukun";
        item.album = "Malam";
        // Context group 4 at position 2 shares the "Angin Malam" row.
        contextMenu(4, 2);
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(app.getString(R.string.listening_to, "Angin Malam (Pak Dukun, Malam)"), sent.getStringExtra(Intent.EXTRA_TEXT));

        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        host.deliver();
        menu(R.id.share);
        assertEquals(app.getString(R.string.listening_to, "Jeritan Hantu"), shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoAndPlaybackOutliveAConfigurationChange()
    {
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
        host.deliver();
        // Context group 6 opens the info dialog for row 1.
        contextMenu(6, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Langkah Kaki", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Footsteps in the dark", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());

        // recreate() replaces the activity instance; the field is reassigned because the helpers
        // read it.
        controller.recreate();
        activity = controller.get();
        host.deliver();
        assertEquals("Langkah Kaki", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // A dialog with the same track title is showing after recreation.
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Langkah Kaki", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void setsNotificationSoundAfterTheSettingsPermissionAndAlarmAtOnce()
    {
        // Storage is mounted and the storage permission granted, so only the write-settings grant
        // is missing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // MODE_ERRORED leaves the settings permission refused, so the first request has to wait
        // for it.
        host.writeSettings(AppOpsManager.MODE_ERRORED);
        // Context group 2 asks for row 0 before the grant exists.
        contextMenu(2, 0);
        // Asked first, then sent to the system page that grants it
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.deliver();
        // The system page is opened for a result, and that result resumes the waiting request.
        final Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // The grant is set before the result is delivered, as the screen checks it again on
        // return.
        host.writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.deliver();

        // Context group 3 for row 1 now finds the grant in place, so its service starts at once.
        contextMenu(3, 1);
        final List<Intent> started = host.startedFor(SetRingtoneService.class);
        // Two starts, in request order: row 0's deferred one first, then row 1's.
        assertEquals(2, started.size());
        // Each expected RINGTONE_TYPE pairs with the start at the same index.
        final int[] types = {2, 4};
        for (int i = 0; i < 2; i++)
        {
            final Intent intent = started.get(i);
            assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
            assertEquals(types[i], intent.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
            // Both starts carry the same playlist folder; the uri names which row each one is for.
            assertEquals("Audio376413/playlist_7", intent.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
            assertEquals(i == 0 ? "jeritan.wav" : "langkah.wav",
                    ((AudioItem) intent.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
        }
    }

    /** LOAD finds no saved list, so the screen has it expanded and saved; refresh expands it again; a restart loads the saved one. */
    @Test
    public void listComesFromItsManagerAndRefreshAndRestartRenewIt()
    {
        // The saved list is a file in the app's private files directory, named after the screen.
        assertTrue(activity.getFileStreamPath("Audio376413_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio376413_PlaylistManager.readStatus(app));
        final PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        Playlist current = Audio376413_PlaylistManager.getCurrentPlaylist();
        // Identity, not equality: the adapter, the manager and the service hold the same item and
        // list objects.
        assertTrue(adapter.getItem(3) == current.getItem(3));
        assertTrue(audio.getPlaylist() == current);

        // Refresh builds a new list instance, which the adapter and the service both take over.
        menu(R.id.refresh);
        assertTrue(Audio376413_PlaylistManager.getCurrentPlaylist() != current);
        current = Audio376413_PlaylistManager.getCurrentPlaylist();
        assertTrue(adapter.getItem(0) == current.getItem(0));
        assertTrue(audio.getPlaylist() == current);

        // Stopping and restarting the same activity, without recreating it, makes it load the list
        // again.
        controller.pause().stop();
        host.deliver();
        controller.restart().start().resume();
        host.deliver();
        // The restarted screen loads the saved file into another new instance with the same
        // titles.
        assertTrue(Audio376413_PlaylistManager.getCurrentPlaylist() != current);
        current = Audio376413_PlaylistManager.getCurrentPlaylist();
        assertEquals("Ketukan Pintu", current.getItem(3).title);
        assertTrue(adapter.getItem(3) == current.getItem(3));
        assertTrue(audio.getPlaylist() == current);
        assertEquals(PlaylistStatus.SAVED, Audio376413_PlaylistManager.readStatus(app));
    }
}
