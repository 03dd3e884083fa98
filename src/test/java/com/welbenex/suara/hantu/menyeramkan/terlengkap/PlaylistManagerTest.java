package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Each job through all eight managers, which are separate copies of one template. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    private static final String P = "com.welbenex.suara.hantu.menyeramkan.terlengkap.";
    /**
     * Every test runs once for each manager in this list.
     */
    private static final List<Class<? extends IntentService>> MANAGERS = List.of(Audio376406_PlaylistManager.class,
            Audio376407_PlaylistManager.class, Audio376408_PlaylistManager.class, Audio376409_PlaylistManager.class,
            Audio376410_PlaylistManager.class, Audio376411_PlaylistManager.class, Audio376412_PlaylistManager.class,
            Audio376413_PlaylistManager.class);

    private final List<Intent> received = new ArrayList<Intent>();
    private Application app;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        final IntentFilter filter = new IntentFilter();
        for (final Class<?> manager : MANAGERS)
        {
            for (final String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            {
                // Each manager sends under its own prefix, so one filter listens to all of them.
                filter.addAction(prefix(manager) + "broadcast." + name);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ServiceHost.listen(filter, received);
    }

    private static String prefix(final Class<?> manager)
    {
        // For example, Audio376409_PlaylistManager gives P + "Audio376409.PlaylistManager.".
        return P + manager.getSimpleName().replace("_PlaylistManager", "") + ".PlaylistManager.";
    }

    private static Intent request(final Class<?> manager, final String action, final String filename)
    {
        // The request extras share a single name across all managers; 86400000 ms is 24 h.
        return new Intent(prefix(manager) + "action." + action).putExtra(P + "PlaylistManager.extra.FILENAME", filename)
                .putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
    }

    /** Runs the request as the manager's worker thread would, then delivers the broadcasts. */
    private void handle(final IntentService manager, final Intent intent) throws Exception
    {
        // onHandleIntent is protected, so it is reached by reflection and runs on the test thread.
        final Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The broadcasts since the last call, as "NAME" or "NAME:STATUS" when a status is sent. */
    private String events()
    {
        final List<String> events = new ArrayList<String>();
        for (final Intent intent : received)
        {
            // Keeps the text after the last dot, e.g. "...broadcast.PLAYLIST_LOADED" gives
            // "PLAYLIST_LOADED".
            final String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            final String status = intent.getStringExtra(P + "PlaylistManager.extra.STATUS");
            events.add(status != null ? name + ":" + status : name);
        }
        // Clearing means each call reports only the broadcasts since the one before.
        received.clear();
        return events.toString();
    }

    private Playlist read(final String filename) throws Exception
    {
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, filename);
        return loader.parse(app);
    }

    /** A saved playlist as a screen builds it before expanding: an id and no tracks. */
    private void saveUnexpanded(final Class<?> manager, final String filename) throws Exception
    {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // The id is checked again after SAVE, so a copy must keep it.
        expander.id = manager.getSimpleName() + "/playlist_0";
        new Playlist.PlaylistLoader(expander.build()).write(app, filename);
    }

    @Test
    public void loadsExpandsAndSavesThePlaylist() throws Exception
    {
        for (final Class<? extends IntentService> cls : MANAGERS)
        {
            final IntentService manager = Robolectric.buildIntentService(cls).create().get();
            saveUnexpanded(cls, "list.json");

            handle(manager, request(cls, "LOAD", "list.json"));
            assertEquals(cls + " load", "[PLAYLIST_LOADED]", events());

            // Any framework string array will do; the same one supplies files, titles,
            // descriptions and types, so the track count equals its length.
            final int types = android.R.array.emailAddressTypes;
            handle(manager, request(cls, "EXPAND", "list.json").putExtra(P + "PlaylistManager.extra.FILES_RES_ID", types)
                    .putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", types).putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", types)
                    .putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", types)
                    .putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
            assertEquals(cls + " expand", "[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", events());
            final String[] files = app.getResources().getStringArray(types);
            assertEquals(files.length, read("list.json").size());

            handle(manager, request(cls, "SAVE", "copy.json"));
            assertEquals(cls + " save", "[PLAYLIST_SAVED]", events());
            final Playlist saved = read("copy.json");
            assertEquals(cls.getSimpleName() + "/playlist_0", saved.id);
            // files[1] needs the array to hold at least two entries.
            assertEquals(files[1], saved.getItem(1).uri);
        }
    }

    @Test
    public void staleMissingOrForeignFileIsNotLoaded() throws Exception
    {
        FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "stale.json"));
        // A timestamp of 1 ms after the epoch is far older than the 24 h limit, so the file reads
        // as STALE.
        out.write("{\"timestamp\":1}".getBytes("UTF-8"));
        out.close();
        out = new FileOutputStream(new File(app.getFilesDir(), "foreign.json"));
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
        for (final Class<? extends IntentService> cls : MANAGERS)
        {
            final IntentService manager = Robolectric.buildIntentService(cls).create().get();
            handle(manager, request(cls, "LOAD", "stale.json"));
            handle(manager, request(cls, "LOAD", "absent.json"));
            handle(manager, request(cls, "LOAD", "foreign.json"));
            assertEquals(cls.toString(), "[PLAYLIST_NOT_LOADED:STALE, PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_NOT_LOADED:ERROR_LOADING]", events());
        }
    }

    @Test
    public void cancelStopsLoadingAndExpandingWithOneError() throws Exception
    {
        for (final Class<? extends IntentService> cls : MANAGERS)
        {
            final IntentService manager = Robolectric.buildIntentService(cls).create().get();
            saveUnexpanded(cls, "list.json");
            handle(manager, request(cls, "LOAD", "list.json"));
            // Drops the load broadcast so only the errors remain.
            events();

            // CANCEL goes through onStartCommand; the two jobs after it each end in a single
            // error.
            manager.onStartCommand(new Intent(prefix(cls) + "action.CANCEL"), 0, 2);
            handle(manager, request(cls, "EXPAND", "list.json"));
            handle(manager, request(cls, "LOAD", "list.json"));
            assertEquals(cls.toString(), "[ERROR:CANCELLED_EXPANDING, ERROR:CANCELLED_LOADING]", events());
        }
    }
}
