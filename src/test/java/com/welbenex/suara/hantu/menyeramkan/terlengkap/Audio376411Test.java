package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.concurrent.TimeUnit;

/** Audio376411 from its launcher: its list comes through its own manager, and track info goes through its helpers. */
@RunWith(RobolectricTestRunner.class)
public class Audio376411Test
{
    private static final String FILE_TRACK = "content://com.welbenex.suara.hantu.menyeramkan.terlengkap.provider.FileAssetProvider/Audio376411/playlist_5/ketukan.wav";

    @Test
    public void listIsLoadedThroughItsManagerAndTrackInfoShowsTheTags() throws Exception
    {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent bind = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(bind));
        final Intent bindCache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(bindCache));
        ShadowMediaMetadataRetriever.addMetadata(FILE_TRACK, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kuntilanak");

        final Audio376411 screen = Robolectric.buildActivity(Audio376411.class).setup().get();
        // LOAD finds no saved file, so the screen asks for EXPAND, which also saves
        final Audio376411_PlaylistManager manager = Robolectric.buildService(Audio376411_PlaylistManager.class).create().get();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle())
        {
            if (Audio376411_PlaylistManager.class.getName().equals(started.getComponent().getClassName()))
            {
                manager.onHandleIntent(started);
            }
        }
        assertEquals(PlaylistStatus.SAVED, Audio376411_PlaylistManager.readStatus(app));
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());

        final RoboMenuItem trackInfo = new RoboMenuItem(2);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        screen.trackInfoTask.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Ketukan", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Kuntilanak", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
    }
}
