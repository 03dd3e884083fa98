package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/** Blocking download of a URL into a file, used by FileDownloader. */
public final class DownloadTask
{
    public interface ProgressListener
    {
        int getChunkSize();

        /** Called after each chunk and at the end; returning true stops the download. */
        boolean onProgress(long downloadedBytes);

        void setTotalBytes(long totalBytes);
    }

    private DownloadTask()
    {
    }

    /**
     * Downloads fromUri into the file to, sending acceptHeader as the Accept header and refusing the
     * unacceptable MIME types. The data goes to a ".part" file that is renamed when complete, so a
     * stopped or failed download leaves nothing at to.
     * @return true when the file was saved, false when the listener stopped the download
     */
    public static boolean download(final String fromUri, final File to, final String acceptHeader,
                                   final Collection<String> unacceptableMimeTypes, final ProgressListener listener) throws IOException
    {
        final URLConnection connection = new URL(fromUri).openConnection();
        // The .part file sits beside the target, so the final rename stays within one directory.
        final File part = new File(to.getPath() + ".part");
        try
        {
            if (acceptHeader != null)
            {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            if (connection instanceof HttpURLConnection)
            {
                final HttpURLConnection http = (HttpURLConnection) connection;
                final int code = http.getResponseCode();
                // Anything outside 200–299 throws before any .part file is created.
                if (code < 200 || code >= 300)
                {
                    throw new IOException("HTTP " + code + " " + http.getResponseMessage());
                }
            }
            final String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null)
            {
                // Parameters are cut off before comparing; for example, "text/html; charset=UTF-8"
                // matches "text/html".
                final String mimeType = contentType.split(";")[0].trim();
                for (final String unacceptable : unacceptableMimeTypes)
                {
                    if (mimeType.equalsIgnoreCase(unacceptable))
                    {
                        throw new IOException("Unacceptable MIME type: " + mimeType);
                    }
                }
            }

            // getContentLength() is -1 when the length is unknown; the listener then gets 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            final int chunkSize = listener.getChunkSize();
            long downloaded = 0;
            long reported = 0;
            boolean stopped = false;
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(part);
            try
            {
                final byte[] buffer = new byte[8192];
                int count;
                while (!stopped && (count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                    downloaded += count;
                    // Reports once at least chunkSize bytes have arrived since the last report. A
                    // chunkSize of 0 or less reports after every read.
                    if (downloaded - reported >= chunkSize)
                    {
                        reported = downloaded;
                        stopped = listener.onProgress(downloaded);
                    }
                }
            }
            finally
            {
                in.close();
                out.close();
            }
            // Reports the tail that did not fill a chunk, unless no byte arrived. The listener may
            // still stop the download at this point.
            if (!stopped && downloaded != reported)
            {
                stopped = listener.onProgress(downloaded);
            }
            if (stopped)
            {
                return false;
            }
            // renameTo signals failure by returning false, so the failure is turned into an
            // exception here.
            if (!part.renameTo(to))
            {
                throw new IOException("Unable to save " + to);
            }
            return true;
        }
        finally
        {
            // Runs on every exit. After a successful rename the .part file is already gone;
            // otherwise the partial data is removed.
            part.delete();
            if (connection instanceof HttpURLConnection)
            {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
