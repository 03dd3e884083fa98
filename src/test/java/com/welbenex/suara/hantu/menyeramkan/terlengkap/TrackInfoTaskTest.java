/*
 * Drives the three track-info tasks under Robolectric and checks what each one hands back. A local
 * HTTP server on a free port answers every path with one fixed status and page, and records each
 * path it is asked for. ShadowMediaMetadataRetriever supplies the tags for empty temp files. Each
 * test starts a task, then finish waits for its background work and idles the main looper so the
 * result is delivered. Both listener and callback append into the shared received list, and the
 * assertions read that list in delivery order.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest
{
    /**
     * Everything delivered, in order: TrackInfo objects and, from onError, strings of the form
     * "uri code".
     */
    private final List<Object> received = new ArrayList<>();
    /**
     * Paths the server saw, so a test can check which status URL the task built from the stream
     * URI.
     */
    private final List<String> requested = new ArrayList<>();
    private final TrackInfoListener listener = received::add;
    private final DownloadHelper.DownloadCallback callback = new DownloadHelper.DownloadCallback()
    {
        @Override
        public void onTrackInfoLoaded(final TrackInfo info)
        {
            received.add(info);
        }

        @Override
        public void onError(final String uri, final int code)
        {
            // Joins URI and code with one space so a failure compares equal to a single string,
            // e.g. "not a uri -3".
            received.add(uri + " " + code);
        }
    };
    private HttpServer server;

    @After
    public void stopServer()
    {
        if (server != null)
        {
            // Stops at once with no grace delay. Tests that stop the server themselves set it to
            // null so it is not stopped twice.
            server.stop(0);
        }
    }

    /** Serves every path with the status and page; returns a stream URI on that server. */
    private String serve(final int status, final String page) throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back from getAddress for the
        // returned URI.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            requested.add(exchange.getRequestURI().getPath());
            final byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The length sent is the UTF-8 byte count, not the character count.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The stream path is "/;stream.mp3"; the first test asserts that the task asks this host
        // for "/7.html" instead.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** Waits for the background work, then runs what the task posted to the main thread. */
    private static void finish(final AsyncTask<?, ?, ?> task) throws Exception
    {
        // Blocks until doInBackground ends, and the timeout fails the test rather than hanging.
        // The result is posted to the main looper, which Robolectric holds until it is idled.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
    }

    /** An asset-like descriptor of a file; left open, as closing one needs java.io opened to Robolectric. */
    private static AssetFileDescriptor open(final File file) throws Exception
    {
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length())
        {
            @Override
            public void close()
            {
            }
        };
    }

    @Test
    public void streamStatusPageIsFetchedAndRead() throws Exception
    {
        final String uri = serve(200, "<html><head></head><body>12,1,30,100,9,128,Band, The - Song</body></html>");

        finish(new DownloadHelper(listener).execute(uri));

        // Exactly one request, to /7.html, so the task neither fetched the stream path nor
        // retried.
        assertEquals(List.of("/7.html"), requested);
        final TrackInfo info = (TrackInfo) received.get(0);
        // The six leading comma-separated numbers map to these fields in page order.
        assertEquals(List.of(12, 1, 30, 100, 9, 128), List.of(info.currentListeners, info.online, info.peakListeners,
                info.maxListeners, info.uniqueListeners, info.bitrate));
        // The title keeps its own comma, so only the first six commas split fields.
        assertEquals("Band, The - Song", info.getSongTitle());
    }

    private void expectError(final String uri, final int code) throws Exception
    {
        received.clear();
        finish(new DownloadHelper(callback).execute(uri));
        // An error arrives first as "uri code", and the empty TrackInfo is delivered after it.
        assertEquals(List.of(uri + " " + code, TrackInfo.empty()), received);
    }

    @Test
    public void failedFetchReportsTheStreamUriAndCodeThenNoInfo() throws Exception
    {
        // -1: the server has no status page (404, or a page that is not one)
        String uri = null;
        for (final String page : new String[] { "", "<html><body>Stream is up</body></html>" })
        {
            // The empty page is served as a 404; the other is a 200 page with no status numbers.
            uri = serve(page.isEmpty() ? 404 : 200, page);
            expectError(uri, -1);
            // Stopping here leaves uri pointing at a closed port, which the -2 check below relies
            // on.
            server.stop(0);
            server = null;
        }
        // -2: nothing answers any more; -3: no status URL can be made
        expectError(uri, -2);
        expectError("not a uri", -3);
    }

    @Test
    public void assetTagsAreReadAndAnUntaggedAssetGivesNoInfo() throws Exception
    {
        final File tagged = File.createTempFile("tagged", ".mp3");
        final File untagged = File.createTempFile("untagged", ".mp3");
        final AssetFileDescriptor taggedFd = open(tagged);
        // The shadow returns these tags only for a data source equal to this one: same descriptor,
        // offset 0 and full length. Album is left unset, so a missing tag reads as "".
        final DataSource source = DataSource.toDataSource(taggedFd.getFileDescriptor(), 0, tagged.length());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        finish(new AssetTrackInfoTask(listener).execute(taggedFd));
        finish(new AssetTrackInfoTask(listener).execute(open(untagged)));

        final TrackInfo info = (TrackInfo) received.get(0);
        assertEquals(List.of("Artist", "", "1999"), List.of(info.artist, info.album, info.year));
        // The untagged file yields the shared empty instance, not a new blank one.
        assertSame(TrackInfo.empty(), received.get(1));
    }

    @Test
    public void fileTagsAreRead() throws Exception
    {
        final File file = File.createTempFile("track", ".mp3");
        final String path = file.getAbsolutePath();
        // Tags are keyed by the absolute path string, the same form MetadataTask is given.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        finish(new MetadataTask(listener).execute(path));

        final TrackInfo info = (TrackInfo) received.get(0);
        assertEquals(List.of("Title", "Artist", "Album", "2001"), List.of(info.getSongTitle(), info.artist, info.album, info.year));
    }

    @Test
    public void cancelledTaskReachesNoOne() throws Exception
    {
        final DownloadHelper task = new DownloadHelper(callback);
        // Waits out the background fetch, so the 404 result is now held on the main looper.
        task.execute(serve(404, "no page")).get(20, TimeUnit.SECONDS);

        // Cancelling after doInBackground but before the looper runs makes AsyncTask call
        // onCancelled in place of onPostExecute. As a result, neither onError nor the listener
        // runs.
        task.cancel(true);
        shadowOf(getMainLooper()).idle();

        assertTrue(received.isEmpty());
    }
}
