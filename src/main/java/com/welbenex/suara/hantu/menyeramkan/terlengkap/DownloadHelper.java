package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches a live stream's status page, "7.html" at the root of the stream's server, and reads it
 * into a TrackInfo. A failed fetch gives TrackInfo.empty(); a DownloadCallback is told the stream
 * URI and an error code first.
 */
public class DownloadHelper extends TrackInfoTask<String>
{
    /** The stream URI gives no status page URL (malformed, or not HTTP). Do not retry. */
    static final int ERROR_BAD_URI = -3;
    /** The page could not be fetched (network); a later try may work. */
    static final int ERROR_NETWORK = -2;
    /** The server answered, but with no status page. Do not retry. */
    static final int ERROR_NO_STATUS_PAGE = -1;

    /**
     * Used for both connecting and reading, so each stage gives up after 15 seconds.
     */
    private static final int TIMEOUT_MS = 15000;
    /** The page is a single line; a server that sends its stream instead is cut off here. */
    private static final int MAX_PAGE_BYTES = 16384;

    public interface DownloadCallback
    {
        void onTrackInfoLoaded(TrackInfo info);

        void onError(String uri, int code);
    }

    private final DownloadCallback callback;
    private String uri;
    private int errorCode;

    public DownloadHelper(final TrackInfoListener listener)
    {
        super(listener);
        this.callback = null;
    }

    public DownloadHelper(final DownloadCallback callback)
    {
        super(null);
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(final String... uris)
    {
        // Only the first URI is used; it is kept so onError can name it.
        uri = uris[0];
        HttpURLConnection connection = null;
        try
        {
            // Resolving an absolute path keeps scheme, host and port and replaces the path. For
            // example, a stream on port 8000 at /live gives /7.html on that host and port.
            final URL statusUrl = new URL(new URL(uri), "/7.html");
            // Covers http and https; any other scheme counts as a bad URI, so callers are told not
            // to retry.
            if (!statusUrl.getProtocol().startsWith("http"))
            {
                throw new MalformedURLException(uri);
            }
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // The server sends its status page to browsers only; other clients get the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any answer other than 200 counts as having no status page.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                errorCode = ERROR_NO_STATUS_PAGE;
                return TrackInfo.empty();
            }
            return new TrackInfo(read(connection.getInputStream()));
        }
        catch (final MalformedURLException e)
        {
            errorCode = ERROR_BAD_URI;
        }
        catch (final IOException e)
        {
            errorCode = ERROR_NETWORK;
        }
        catch (final IllegalArgumentException e)
        {
            // Any IllegalArgumentException raised while connecting is reported as no status page,
            // not as a bad URI.
            errorCode = ERROR_NO_STATUS_PAGE;
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
        // Reached only after a caught exception, so errorCode is non-zero here.
        return TrackInfo.empty();
    }

    @Override
    protected void onPostExecute(final TrackInfo info)
    {
        // Built with a TrackInfoListener: the base class delivers the result and no error code is
        // passed on.
        if (callback == null)
        {
            super.onPostExecute(info);
            return;
        }
        // errorCode stays 0 after a good fetch. On failure onError comes first, then
        // onTrackInfoLoaded still follows with the empty info.
        if (errorCode != 0)
        {
            callback.onError(uri, errorCode);
        }
        callback.onTrackInfoLoaded(info);
    }

    private static String read(final InputStream in) throws IOException
    {
        try
        {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int count;
            // The cap is checked before each read, so one more full buffer may follow. At most
            // 16383 + 4096 = 20479 bytes are kept.
            while (out.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
            // If the cap splits a multibyte character, decoding turns it into a replacement
            // character.
            return out.toString("UTF-8");
        }
        finally
        {
            in.close();
        }
    }
}
