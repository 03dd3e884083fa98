/*
 * Robolectric tests that launch Audio376410 with a launcher intent and drive it the way a user
 * would. They check that its list loads and is saved by its playlist manager, and that row taps,
 * buttons, menu items, the seek bar and context items reach the AudioService held by the shared
 * ServiceHost. They also check that playback state survives recreation. Each helper performs one
 * UI action and then calls host.deliver(), and the assertions run only after that call.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import static com.welbenex.suara.hantu.menyeramkan.terlengkap.ServiceHost.contextItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** The jobs of Audio376410, started from the launcher, with its playlist manager and the audio service behind it. */
@RunWith(RobolectricTestRunner.class)
public class Audio376410Test
{
    /**
     * The package name with a trailing dot, so P + "SetRingtoneService.AUDIO_ITEM" forms the full
     * extra key checked on SetRingtoneService intents.
     */
    private static final String P = "com.welbenex.suara.hantu.menyeramkan.terlengkap.";

    /**
     * host supplies both the Application and the AudioService instance whose state every test
     * asserts on.
     */
    private ServiceHost host;
    private Application app;
    private AudioService audio;
    /**
     * The controller is kept so that a test can recreate the activity, after which screen must be
     * fetched again.
     */
    private ActivityController<Audio376410> controller;
    private Audio376410 screen;

    @Before
    public void setUp() throws Exception
    {
        // MediaInfo(1000, 0) gives every data source a 1000 ms duration with no preparation delay,
        // which is why time_total reads "0:01". It is set before the activity is built, so the
        // first prepared track already sees it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        host = new ServiceHost();
        app = host.app;
        audio = host.audio;
        final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio376410.class);
        // setup() takes the activity through create, start, resume and visible, so the list and
        // options menu exist before the first host.deliver().
        controller = Robolectric.buildActivity(Audio376410.class, launch).setup();
        screen = controller.get();
        host.deliver();
    }

    private void click(final int id)
    {
        screen.findViewById(id).performClick();
        host.deliver();
    }

    private void menu(final int id)
    {
        shadowOf(screen).clickMenuItem(id);
        host.deliver();
    }

    private RecyclerView list()
    {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private void tapRow(final int position)
    {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so this
        // helper only works for visible positions; the tests use 0 to 2 of a three-row list.
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        host.deliver();
    }

    private String text(final int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void listIsLoadedExpandedAndSavedByItsManagerAndATapPlaysTheRow()
    {
        // Three rows, a SAVED status and the JSON file in the files directory together show that
        // the manager wrote the list during launch.
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Audio376410_PlaylistManager.loadSavedStatus(screen));
        assertTrue(new File(app.getFilesDir(), "Audio376410_playlist.json").exists());

        tapRow(1);
        assertTrue(audio.isPlaying());
        assertEquals("Langkah Kaki", audio.getNowPlayingText());
        assertEquals("Langkah Kaki", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void buttonsAndSeekBarDriveTheService()
    {
        click(R.id.play);
        assertEquals("Jeritan Malam", audio.getNowPlayingText());
        click(R.id.next);
        assertEquals("Langkah Kaki", audio.getNowPlayingText());
        click(R.id.prev);
        assertEquals("Jeritan Malam", audio.getNowPlayingText());

        final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it; 700 ms lies
        // inside the 1000 ms duration.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 700, true);
        host.deliver();
        assertEquals(700, audio.getPosition());

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.stop);
        assertTrue(audio.isStopped());
        // Stopping resets the elapsed-time label as well as the service state.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenu()
    {
        // The first tap on the repeat indicator moves the mode to ONE_TRACK, while the menu item
        // sets ALL_TRACKS directly.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
    }

    @Test
    public void shareGoToCurrentTrackAndRefreshFromTheMenu()
    {
        tapRow(0);
        menu(R.id.share);
        final Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Jeritan Malam", share.getStringExtra(Intent.EXTRA_TEXT));

        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // Refresh must replace the Playlist object (assertNotSame) with one that isSamePlaylist
        // judges equal, keep the row count at 3 and leave the saved status SAVED.
        final Playlist before = audio.getPlaylist();
        menu(R.id.refresh);
        assertNotSame(before, audio.getPlaylist());
        assertTrue(audio.getPlaylist().isSamePlaylist(before));
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Audio376410_PlaylistManager.loadSavedStatus(screen));
    }

    @Test
    public void keepsPlayingStateAcrossAConfigurationChange()
    {
        tapRow(2);
        // recreate() destroys and rebuilds the activity, so the old screen reference would point
        // at a dead instance.
        controller.recreate();
        screen = controller.get();
        host.deliver();
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Lonceng Tua", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void showsTrackInfoAndSetsATrackAsAlarmSound() throws Exception
    {
        // The context item in group 6 on row 0 opens track info, and group 3 on row 1 sets the
        // alarm sound.
        screen.onContextItemSelected(contextItem(6, 0));
        // The info dialog does not appear synchronously, so the test polls up to 250 times, 20 ms
        // apart (about 5 seconds), delivering each time, until an AppCompat AlertDialog is the
        // latest dialog.
        for (int i = 0; i < 250 && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog); i++)
        {
            Thread.sleep(20);
            host.deliver();
        }
        final Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Jeritan Malam", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A scream in the night", ((TextView) info.findViewById(R.id.description_text)).getText().toString());

        // Mounted external storage and the write permission are granted before the set-sound item,
        // which lets the screen go on to start SetRingtoneService.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onContextItemSelected(contextItem(3, 1));
        host.deliver();
        // Only the last SetRingtoneService intent is checked. Row 1 yields "Langkah Kaki" from the
        // folder Audio376410/playlist_4, with TYPE_ALARM.
        final List<Intent> sets = host.startedFor(SetRingtoneService.class);
        final Intent set = sets.get(sets.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Audio376410/playlist_4", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals("Langkah Kaki", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
    }
}
