/*
 * Drives the Audio376406 screen as a user would, through clicks, option-menu items and
 * context-menu items. It checks the outcome in the AudioService, the kept modes, toasts, dialogs,
 * started intents and the system's default sounds. setUp makes every media source report a 90 s
 * length, creates the ServiceHost, starts the screen and calls services.deliver(); every helper
 * that acts on the screen calls deliver again before returning, so the assertions after it see the
 * result. Tests that restart the screen replace controller and activity, leaving tearDown to stop
 * the last one.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Audio376406 started as from the launcher, with the real AudioService, cache service, playlist manager and ringtone service. */
@RunWith(RobolectricTestRunner.class)
public class Audio376406Test
{
    /**
     * Package prefix used to build the expected manifest action names, as in the refresh test.
     */
    private static final String P = "com.welbenex.suara.hantu.menyeramkan.terlengkap.";

    private Application app;
    private ServiceHost services;
    private AudioService audioService;
    private ActivityController<Audio376406> controller;
    private Audio376406 activity;

    @Before
    public void setUp()
    {
        // Every track decodes as a 90 s track that is ready at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        services = new ServiceHost();
        app = services.app;
        audioService = services.audio;
        // setup() takes the screen through create, start and resume before the first deliver.
        controller = Robolectric.buildActivity(Audio376406.class).setup();
        activity = controller.get();
        services.deliver();
    }

    /** Stops the screen, so its receivers leave the process-wide LocalBroadcastManager. */
    @After
    public void tearDown()
    {
        controller.pause().stop().destroy();
    }

    private RecyclerView list()
    {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /**
     * The shown row at the given list position, as ServiceHost.row finds it.
     */
    private View row(final int position)
    {
        return ServiceHost.row(activity, position);
    }

    private String text(final int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(final int id)
    {
        activity.findViewById(id).performClick();
        services.deliver();
    }

    private void menu(final int id)
    {
        shadowOf(activity).clickMenuItem(id);
        services.deliver();
    }

    /** Long-presses a row and chooses the context-menu item of that group. */
    private void longPress(final int position, final int group)
    {
        // The row fills a fresh ContextMenuBuilder as a long press would, and the first item of
        // the wanted group goes to onContextItemSelected. In these tests group 1 sets the
        // ringtone, 2 the notification sound and 3 the alarm; 4 shares and 6 opens the track info.
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
        {
            final MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group)
            {
                activity.onContextItemSelected(item);
                services.deliver();
                return;
            }
        }
        fail("no context-menu item in group " + group);
    }

    private String sharedText()
    {
        // Takes the next started activity off the shadow's queue, so each call checks the latest
        // share and the next call sees the one after it.
        final Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listShowsTheTracksAndATapPlaysOne()
    {
        // The screen is bound to both the audio service and the cache service
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Hantu Tertawa", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Pintu Berderit", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
        // Before any tap the title shows the no_track text rather than a track.
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));

        row(1).performClick();
        services.deliver();

        assertTrue(audioService.isPlaying());
        assertEquals("Hantu Menangis", audioService.getCurrentItem().title);
        assertEquals("Hantu Menangis", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        // Only the current track's row is activated.
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void playPauseStopPreviousAndNextDriveTheService()
    {
        // Play with nothing chosen starts the first row's track.
        click(R.id.play);
        assertEquals("Hantu Tertawa", audioService.getCurrentItem().title);
        assertTrue(audioService.isPlaying());

        click(R.id.next);
        assertEquals("Hantu Menangis", audioService.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Hantu Tertawa", audioService.getCurrentItem().title);

        click(R.id.pause);
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        click(R.id.stop);
        assertTrue(audioService.isStopped());
        // Stopping resets the shown position to 0:00.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void seekBarSeeksAndTheTimeBlinksWhilePaused()
    {
        row(0).performClick();
        services.deliver();
        // The 90000 ms from the media info provider formats as 1:30, and the seek bar's max is
        // that length in ms.
        assertEquals("1:30", text(R.id.time_total));

        final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(90000, seekBar.getMax());
        // Calls the listener directly with fromUser true, as a drag would; idling the looper runs
        // whatever the screen posted, after which the service sits at 75000 ms, shown as 1:15.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 75000, true);
        shadowOf(getMainLooper()).idle();
        assertEquals(75000, audioService.getPosition());
        assertEquals("1:15", text(R.id.time_current));

        click(R.id.pause);
        final View time = activity.findViewById(R.id.time_current);
        // While paused, the current time blinks: it is hidden right after the pause, shown after
        // 500 ms and hidden again after another 500 ms.
        assertEquals(View.INVISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());

        click(R.id.play);
        assertTrue(audioService.isPlaying());
        // After resuming, the time ends up shown again.
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreToastedAndKept()
    {
        // Each shuffle click toggles the mode, toasts it and stores SHUFFLE or SEQUENTIAL under
        // PLAYLIST_MODE in services.modes().
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", services.modes().getString("PLAYLIST_MODE", null));
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", services.modes().getString("PLAYLIST_MODE", null));

        // Each repeat click moves on and toasts: current song, then all songs, then off; the kept
        // REPEAT_MODE and the service's mode follow it.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", services.modes().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

        // The menu items set the modes directly instead of cycling.
        menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", services.modes().getString("PLAYLIST_MODE", null));
        menu(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", services.modes().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());

        // A new start of the screen takes the kept modes
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio376406.class).setup();
        activity = controller.get();
        services.deliver();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getPlaylist().repeatMode);

        // A refreshed list plays in a drawn order, not in list order, while shuffle is on
        menu(R.id.repeat_mode_all);
        final Set<String> orders = new HashSet<String>();
        // Twelve runs of refresh, a tap on the first row and four nexts; each run must visit the
        // four tracks once.
        for (int run = 0; run < 12; run++)
        {
            menu(R.id.refresh);
            row(0).performClick();
            services.deliver();
            final List<String> played = new ArrayList<String>();
            for (int i = 0; i < 4; i++)
            {
                played.add(audioService.getCurrentItem().title);
                click(R.id.next);
            }
            assertEquals(4, new HashSet<String>(played).size());
            orders.add(played.toString());
        }
        // After list order is dropped, at least one run must remain, so the test fails only if all
        // twelve runs played in list order.
        orders.remove("[Hantu Tertawa, Hantu Menangis, Hantu Berbisik, Pintu Berderit]");
        assertFalse(orders.isEmpty());
    }

    @Test
    public void shareFromTheMenuAndFromALongPress()
    {
        // With nothing playing, the menu share names the app.
        menu(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)), sharedText());

        // A long press shares that row's title although no track is current.
        longPress(2, 4);
        assertEquals(activity.getString(R.string.listening_to, "Hantu Berbisik"), sharedText());

        row(1).performClick();
        services.deliver();
        // Once a track plays, the menu share names it.
        menu(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, "Hantu Menangis"), sharedText());
    }

    @Test
    public void goToCurrentTrackToasts()
    {
        // With no track current, the menu item only toasts.
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsThePlaylistThroughItsManager()
    {
        final Playlist before = audioService.getPlaylist();
        // The click is not followed by deliver, so the EXPAND start can be peeked before it is
        // handled.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        shadowOf(getMainLooper()).idle();
        final Intent expand = shadowOf(app).peekNextStartedService();
        assertEquals(P + "Audio376406.PlaylistManager.action.EXPAND", expand.getAction());
        services.deliver();

        // After the expand, the manager's kept status is SAVED and it holds a new Playlist object,
        // equal to the one the service now plays.
        assertEquals(PlaylistStatus.SAVED, Audio376406_PlaylistManager.readStatus(app));
        final Playlist after = Audio376406_PlaylistManager.getLoadedPlaylist();
        assertTrue(after != before);
        assertEquals(4, after.size());
        assertEquals(after, audioService.getPlaylist());
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void stateIsKeptAcrossAConfigurationChange()
    {
        row(2).performClick();
        services.deliver();
        click(R.id.pause);

        // recreate() destroys the old instance, which has to unbind both services, then builds a
        // new one that must show the kept list, track and paused state.
        controller.recreate();
        activity = controller.get();
        services.deliver();
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());

        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Hantu Berbisik", text(R.id.track_title));
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertTrue(row(2).isActivated());
    }

    @Test
    public void trackInfoShowsProgressThenTheTrackFields()
    {
        // Runs the info task's background work at once on the calling thread, so the progress
        // dialog is shown and followed by the info dialog within the long press.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        longPress(0, 6);
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        assertTrue(dialog.isShowing());
        // The info dialog shows this asset's title and description; the artist line and the stream
        // section stay hidden for it.
        assertEquals("Hantu Tertawa", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A ghost laughing", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.description_heading).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    /** Android shows the restored progress dialog again before the manager hands the list back. */
    @Test
    public void trackInfoStillLoadingIsShownAgainAfterARestart()
    {
        // This executor drops tasks, so the info never arrives and the progress dialog is still up
        // when the state is saved.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        longPress(0, 6);
        final Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        // The new screen is built from the saved state but only started, not resumed.
        controller = Robolectric.buildActivity(Audio376406.class).create(state).start();
        activity = controller.get();
        // Shows dialog id 3 as Android does for a restored managed dialog; after idling, the
        // latest dialog already carries the first row's title.
        activity.showDialog(3);
        shadowOf(getMainLooper()).idle();
        assertEquals("Hantu Tertawa", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    private void useFakeMediaStore()
    {
        // Sets a GSM phone type and mounted external storage, then registers FakeMediaStore from
        // SetRingtoneServiceTest for the media authority and its user-prefixed form 0@media, so
        // the ringtone service writes into it.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final SetRingtoneServiceTest.FakeMediaStore store = Robolectric.setupContentProvider(SetRingtoneServiceTest.FakeMediaStore.class, "media");
        ShadowContentResolver.registerProviderInternal("0@media", store);
    }

    @Test
    public void setAsRingtoneGoesThroughWriteSettingsAndStoragePermission()
    {
        useFakeMediaStore();
        // Write-settings access is refused first, so setting the ringtone must start with the
        // confirmation dialog.
        services.writeSettings(AppOpsManager.MODE_ERRORED);
        longPress(1, 1);

        // First the write-settings step: a confirmation, then the system's settings screen
        final AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Confirming opens the system's write-settings screen for a result.
        final Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // Then the storage permission
        services.writeSettings(AppOpsManager.MODE_ALLOWED);
        // With access now allowed, returning from settings moves on to the storage permission,
        // requested with code 1, the same number as the context-menu group.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // After the grant and deliver, a default ringtone URI exists.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        services.deliver();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // With both allowed, notification and alarm sounds are set at once; the file track is read through its content URI
        longPress(2, 2);
        longPress(3, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusingWriteSettingsOrStorageSetsNoSound()
    {
        useFakeMediaStore();
        services.writeSettings(AppOpsManager.MODE_ERRORED);
        longPress(1, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        services.writeSettings(AppOpsManager.MODE_ALLOWED);
        longPress(1, 3);
        // With write-settings allowed, the alarm request goes straight to the storage permission,
        // with code 3 matching group 3.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        services.deliver();
        // Denied storage leaves no default alarm sound.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
