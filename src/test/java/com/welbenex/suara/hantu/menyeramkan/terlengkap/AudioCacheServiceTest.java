/*
 * Runs AudioCacheService against a local HTTP server with three paths: a 1000-byte audio file, a
 * text/html page and a 3 MiB audio file that stalls after its first MiB until the release latch
 * opens. setUp clears LocalBroadcastManager's and the service's static state by reflection, starts
 * the server and the service, then records every matching local broadcast together with the
 * download notification's progress. run() delivers pending main-looper work and then runs each
 * IntentService the cache started, synchronously on the test thread, until none is left. Tests
 * check download, cache hits, cancel, delete, errors, saving and loading cache files, and
 * switching between them.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.welbenex.suara.hantu.menyeramkan.terlengkap.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The audio cache jobs, through AudioCacheService's intents and binder and the real IntentServices. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefix of FileDownloader's action and broadcast names.
     */
    private static final String FD = "com.welbenex.suara.hantu.menyeramkan.terlengkap.FileDownloader.";
    /**
     * 3 × 1024 × 1024 = 3,145,728 bytes; big.mp3 sends 1,048,576 of them and then waits.
     */
    private static final int SIZE = 3 * 1024 * 1024;

    /**
     * Every recorded broadcast, in arrival order; received(action) filters it.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * EXTRA_PROGRESS of the download notification at each PROGRESS broadcast.
     */
    private final List<Integer> notifiedProgress = new ArrayList<>();
    /**
     * A single countDown frees every stalled response; tearDown counts it down as well, so no
     * server thread is left waiting its 10 s.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception
    {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A fresh LocalBroadcastManager per test keeps receivers registered in earlier tests from
        // getting these broadcasts.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        // cacheMaps is static, so it is cleared for each test to start with no cache in memory.
        setStatic(AudioCacheService.class, "cacheMaps", null);
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free loopback port; base holds it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", exchange -> respond(exchange, "audio/mpeg", 1000, 0));
        server.createContext("/page", exchange -> respond(exchange, "text/html; charset=utf-8", 100, 0));
        server.createContext("/big.mp3", exchange -> respond(exchange, "audio/mpeg", SIZE, 1024 * 1024));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // Matches the downloader's PROGRESS and CANCELLED broadcasts and each service broadcast
        // listed below.
        final IntentFilter filter = new IntentFilter(FD + "broadcast.PROGRESS");
        filter.addAction(FD + "broadcast.CANCELLED");
        for (final String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_ERROR,
                AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_SAVED})
        {
            filter.addAction(action);
        }
        // A filter only matches an intent whose categories it all lists, so broadcasts sent with
        // DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        startCacheService();
        // registered after the service's receivers, so it sees the notification the service just updated
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(final Context context, final Intent intent)
            {
                received.add(intent);
                // Read inside the receiver, so the notification is the one current at that
                // broadcast.
                final Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
                // Only PROGRESS broadcasts are counted, and only while a download notification
                // exists.
                if (intent.getAction().endsWith("PROGRESS") && notification != null)
                {
                    notifiedProgress.add(notification.extras.getInt(Notification.EXTRA_PROGRESS));
                }
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        // The latch opens first so a stalled response can finish before the service and server go
        // down.
        release.countDown();
        controller.destroy();
        server.stop(0);
    }

    private static void setStatic(final Class<?> type, final String name, final Object value) throws Exception
    {
        // Throws NoSuchFieldException if the named static field does not exist; the null target
        // sets the static value.
        final Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    // Sends length bytes; after the first pause bytes it waits until the test releases it.
    private void respond(final HttpExchange exchange, final String type, final int length, final int pause) throws IOException
    {
        exchange.getResponseHeaders().add("Content-Type", type);
        // The fixed length tells the client the full size, even when the body stalls part way.
        exchange.sendResponseHeaders(200, length);
        try (OutputStream out = exchange.getResponseBody())
        {
            // The body is all zero bytes; only its length and content type matter.
            final byte[] data = new byte[length];
            // With a pause, only the first pause bytes go out before waiting; with 0, the whole
            // body goes out at once.
            out.write(data, 0, pause > 0 ? pause : length);
            out.flush();
            if (pause > 0)
            {
                // The wait ends at 10 s even without release, and the rest of the body is then
                // written.
                release.await(10, TimeUnit.SECONDS);
                out.write(data, pause, length - pause);
            }
        }
        catch (final InterruptedException | IOException e)
        {
            // the client stopped reading
        }
    }

    private void startCacheService()
    {
        // The service is created but not started; each test sends its own start commands or calls
        // it through the binder.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The binder's serviceRef gives the service instance, used for direct calls such as
        // download and getItem.
        final ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class));
        service = (AudioCacheService) binder.serviceRef.get();
    }

    private void start(final String action, final String extra, final String value)
    {
        // Each command is sent with start id 1.
        controller.withIntent(new Intent(action).putExtra(extra, value)).startCommand(0, 1);
    }

    // Delivers the local broadcasts and runs every service the cache started, until nothing is left.
    @SuppressWarnings("unchecked")
    private void run() throws Exception
    {
        // Delivers queued local broadcasts first, since the service may start work from them.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        // A service run here may start another, so the loop runs until getNextStartedService
        // returns null.
        while ((next = shadowOf(app).getNextStartedService()) != null)
        {
            final Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(next.getComponent().getClassName());
            // handleIntent runs onHandleIntent on this thread; idling afterwards delivers what it
            // broadcast.
            Robolectric.buildIntentService(type, next).create().handleIntent().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<Intent> received(final String action)
    {
        final List<Intent> results = new ArrayList<>();
        for (final Intent intent : received)
        {
            if (action.equals(intent.getAction()))
            {
                results.add(intent);
            }
        }
        return results;
    }

    private String download(final String url) throws Exception
    {
        // Runs the whole download before returning, so the returned path points at a finished
        // file.
        start(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, url);
        run();
        return service.getFilePath(url);
    }

    @Test
    public void downloadLandsInCacheDirectoryWithBroadcastsAndNotification() throws Exception
    {
        final String url = base + "/a.mp3";
        start(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, url);
        // The foreground notification is already there once the command is handled, before any
        // download runs.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        run();

        final File file = new File(service.getFilePath(url));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertEquals(1000, file.length());
        assertEquals(1, received(AudioCacheService.BROADCAST_DOWNLOADING).size());
        // The 1000-byte body yields exactly one PROGRESS broadcast.
        assertEquals(1, received(FD + "broadcast.PROGRESS").size());
        assertEquals(file.getPath(), received(AudioCacheService.BROADCAST_DOWNLOADED).get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(CacheState.DOWNLOADED, service.getItem(url).state);
        assertTrue(service.getItem(url).available);
        // The notification's progress at that broadcast is the byte count, 1000.
        assertEquals(List.of(1000), notifiedProgress);
        // Foreground ends once no download is left.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void secondRequestAnswersAlreadyInCache() throws Exception
    {
        final String path = download(base + "/a.mp3");
        // A cached url returns true without starting the downloader, as the next lines check.
        assertTrue(service.download(base + "/a.mp3"));
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(path, received(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // Answering from the cache moves the item to READY, which differs from DOWNLOADED after a
        // fresh download.
        assertEquals(CacheState.READY, service.getItem(base + "/a.mp3").state);
    }

    @Test
    public void requestThatStartsNoDownloadLeavesTheForeground() throws Exception
    {
        download(base + "/a.mp3");
        assertTrue(service.download(base + "/a.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
        // An empty url is refused with false and does not bring the foreground back.
        assertFalse(service.download(""));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelDownloadStopsTheRunningDownload() throws Exception
    {
        final String url = base + "/big.mp3";
        assertTrue(service.download(url));
        // The downloader start that download() queued, taken off by hand so it can run on its own
        // thread.
        final Intent request = shadowOf(app).getNextStartedService();
        final IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, request).create();
        // the download runs on the IntentService's own thread, as on a device
        downloader.get().onStartCommand(request, 0, 1);
        // Polls up to 500 × 10 ms = 5 s; the server stalls after the first MiB, so the download
        // stays DOWNLOADING.
        for (int i = 0; i < 500 && service.getItem(url).state != CacheState.DOWNLOADING; i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(CacheState.DOWNLOADING, service.getItem(url).state);

        // cancelDownload starts a second FileDownloader intent carrying the cancel.
        service.cancelDownload(url);
        // Start id 2 follows the download's id 1.
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        // Opens the stalled response so the worker thread can get past its read and finish
        // cancelling.
        release.countDown();
        // Polls up to 5 s for both CANCELLED broadcasts.
        for (int i = 0; i < 500 && received(FD + "broadcast.CANCELLED").size() < 2; i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(2, received(FD + "broadcast.CANCELLED").size());
        assertEquals(CacheState.CANCELLED, service.getItem(url).state);
        assertFalse(service.isCached(url));
        // The partial file is removed, leaving the cache directory empty.
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
        assertTrue(received(AudioCacheService.BROADCAST_DOWNLOADED).isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelWithNoExtrasIsAnsweredCancelled() throws Exception
    {
        final IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class).create();
        // A cancel with no url still answers with one CANCELLED broadcast.
        downloader.get().onStartCommand(new Intent(FD + "action.CANCEL"), 0, 1);
        downloader.destroy();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received(FD + "broadcast.CANCELLED").size());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception
    {
        final String url = base + "/a.mp3";
        final String path = download(url);
        start(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, url);
        // Delete is done by the service itself, so idling the looper suffices and no IntentService
        // runs.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
        assertEquals(url, received(AudioCacheService.BROADCAST_DELETED).get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }

    @Test
    public void refusedMimeTypeAndUnreachableUrlEndInError() throws Exception
    {
        final int closedPort;
        // The socket is bound and closed again, so connecting to that port fails.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")))
        {
            closedPort = socket.getLocalPort();
        }
        final String page = base + "/page";
        final String unreachable = "http://127.0.0.1:" + closedPort + "/b.mp3";
        // The page is refused for its text/html content type; the message names that type.
        download(page);
        download(unreachable);

        // Errors come in request order: the page first, then the unreachable url.
        final List<Intent> errors = received(AudioCacheService.BROADCAST_ERROR);
        assertEquals(2, errors.size());
        assertEquals(page, errors.get(0).getStringExtra(AudioCacheService.EXTRA_FILE));
        assertTrue(errors.get(0).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertEquals(unreachable, errors.get(1).getStringExtra(AudioCacheService.EXTRA_FILE));
        assertNotNull(errors.get(1).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        assertEquals(CacheState.ERROR, service.getItem(page).state);
        assertEquals(CacheState.ERROR, service.getItem(unreachable).state);
        // Neither failure leaves a file in the cache directory.
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void saveCacheWritesTheFileAndLoadCacheReadsItBack() throws Exception
    {
        final String url = base + "/a.mp3";
        // The selected file is where SAVE_CACHE and LOAD_CACHE go when sent an empty filename.
        service.selectCache("a.dat");
        run();
        final String path = download(url);
        start(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "");
        run();
        assertEquals("a.dat", received(AudioCacheService.BROADCAST_SAVED).get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(app.getFileStreamPath("a.dat").exists());

        // a new service with nothing in memory
        controller.destroy();
        setStatic(AudioCacheService.class, "cacheMaps", null);
        startCacheService();
        service.selectCache("a.dat");
        run();
        start(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "");
        run();

        // LOADED is counted over both services, two broadcasts in all.
        assertEquals(2, received(AudioCacheService.BROADCAST_LOADED).size());
        assertTrue(service.isCached(url));
        // The loaded entry points at the same file as before, so nothing is downloaded again.
        assertEquals(path, service.getFilePath(url));
        assertEquals(CacheState.DOWNLOADED, service.getItem(url).state);
    }

    @Test
    public void selectCacheSwitchesAndMergeAndDeleteTakesInAnOldCacheFile() throws Exception
    {
        final String url = base + "/a.mp3";
        service.selectCache("old.dat");
        run();
        download(url);
        // Downloading into the selected cache writes old.dat.
        assertTrue(app.getFileStreamPath("old.dat").exists());

        controller.destroy();
        setStatic(AudioCacheService.class, "cacheMaps", null);
        startCacheService();
        service.selectCache("audio_cache.dat");
        run();
        assertFalse(service.isCached(url));
        // Merging takes old.dat's entries into the current cache and deletes old.dat.
        service.mergeAndDelete("old.dat");
        run();

        assertTrue(service.isCached(url));
        assertFalse(app.getFileStreamPath("old.dat").exists());
        assertEquals("old.dat", received(AudioCacheService.BROADCAST_LOADED).get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // With old.dat gone, a second merge starts no service.
        service.mergeAndDelete("old.dat");
        assertNull(shadowOf(app).getNextStartedService());

        // switching saves the current cache and starts from the other file
        service.selectCache("other.dat");
        run();
        assertFalse(service.isCached(url));
        // Switching to other.dat wrote the current entries to audio_cache.dat before emptying
        // memory.
        assertTrue(AudioCacheMap.read(app, "audio_cache.dat").isCached(url));
    }

    @Test
    public void switchingAwayFromACacheStillLoadingKeepsItsFile() throws Exception
    {
        final String url = base + "/a.mp3";
        service.selectCache("a.dat");
        run();
        download(url);

        controller.destroy();
        setStatic(AudioCacheService.class, "cacheMaps", null);
        startCacheService();
        service.selectCache("a.dat");
        // The load of a.dat is taken before the switch, so it can run only after b.dat is
        // selected.
        final Intent load = shadowOf(app).getNextStartedService();
        service.selectCache("b.dat");
        run();
        // the load of a.dat ends only after the switch
        Robolectric.buildIntentService(AudioCacheLoader.class, load).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        // The late load does not overwrite a.dat with an empty cache.
        assertTrue(AudioCacheMap.read(app, "a.dat").isCached(url));
    }

    @Test
    public void downloadForACacheNoLongerCurrentIsWrittenToItsFile() throws Exception
    {
        final String url = base + "/a.mp3";
        service.selectCache("a.dat");
        run();
        // The download is queued for a.dat but not yet run when the switch to b.dat happens.
        assertTrue(service.download(url));
        service.selectCache("b.dat");
        run();

        // The finished download is not in b.dat's memory, but it is written into a.dat's file.
        assertFalse(service.containsItem(url));
        assertTrue(AudioCacheMap.read(app, "a.dat").isCached(url));
        assertEquals(url, received(AudioCacheService.BROADCAST_DOWNLOADED).get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
