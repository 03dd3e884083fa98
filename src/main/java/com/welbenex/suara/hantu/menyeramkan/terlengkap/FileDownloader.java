package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * This class is a wrapper for {@link DownloadTask} that provides a service
 * interface to download operations.
 */
public class FileDownloader extends IntentService {
    LocalBroadcastManager localBroadcastManager;
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    volatile ProgressNotifier listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Download a file, broadcasting its progress to local receivers.
     * <p>
     * @param fromUri the URL of the file to download
     * @param toPath the file's destination on the device
     * @param acceptHeader optional Accept: header
     * @param unacceptableMimeTypes optional list of forbidden MIME types
     * @param overwrite if true forces overwriting of existing file
     * @param originalIntent optional parameter, the service's original intent
     * (to be included in the broadcast intents)
     * @return the downloaded or already existing file or <tt>null</tt> if the
     * download failed
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null)
            return null;
        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            // Derive the file name from the download URL
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            // Thrown rather than broadcast, since only IOException is caught below.
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, fileName);
        }
        // With overwrite off, an existing file counts as success and no DOWNLOADING broadcast is
        // sent.
        if (!overwrite && toFile.exists())
            return toFile;
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it regardless of
                // how many acquires ran.
                wifiLock.setReferenceCounted(false);
                try {
                    // Failing to acquire the lock is logged and the download still proceeds.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // Full path to the file being downloaded
            String toFilePath = toFile.getAbsolutePath();
            // Broadcast an intent saying the download has started
            Intent intent = new Intent();
            intent.setAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Extras of the starting intent are copied first so receivers can match the broadcast
            // to their request; FROM_URI and TO_PATH then override them.
            if (originalIntent != null)
                intent.putExtras(originalIntent.getExtras());
            intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.FROM_URI", fromUri);
            intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.TO_PATH", toFilePath);
            localBroadcastManager.sendBroadcast(intent);

            // Start the download and block until it's finished
            listener = new ProgressNotifier(fromUri, new Intent(originalIntent));
            DownloadTask.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, listener);
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            // Only IOException is reported as ERROR; the method then returns null so no DOWNLOADED
            // broadcast follows.
            sendErrorBroadcast(fromUri, e.getMessage(), originalIntent);
        } finally {
            // Released on every path, including success and IOException, so Wi-Fi is not held
            // after the download.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
        return null;
    }

    /**
     * Send a broadcast to notify the recipient that the download has been
     * canceled.
     * @param fromUri the URL of the file being downloaded
     * @param originalIntent optional parameter, the service's original intent
     * (to be included in the broadcast intents)
     */
    private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent);
        intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Send a broadcast to notify recipients that an error occurred during the
     * download process.
     * @param fromUri the URL of the file being downloaded
     * @param errorMessage the error message
     * @param originalIntent optional parameter, the service's original intent
     * (to be included in the broadcast intents)
     */
    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent);
        intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.FROM_URI", fromUri);
        intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both this service and the active listener so a download still in progress stops at
        // its next progress callback.
        cancelled = true;
        if (listener != null)
            listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request is acted on in onStartCommand; its copy queued here is no download
        if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Gather the intent's extras
        fromUri = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so an existing file is replaced unless the caller passes
        // false.
        boolean overwrite = intent.getBooleanExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.OVERWRITE", true);
        // Missing source or destination is reported as an error broadcast instead of starting a
        // download.
        if (fromUri == null || toPath == null) { // Check parameters
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        // Perform the download
        File resultFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result so a cancelled download reports CANCELLED, even if a file was
        // returned.
        if (cancelled) { // Send the cancelled broadcast
            sendCancelledBroadcast(fromUri, intent);
        } else if (resultFile != null) { // Send the downloaded broadcast
            String resultPath = resultFile.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.FileDownloader.broadcast.DOWNLOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                broadcast.putExtras(intent.getExtras());
            broadcast.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.TO_PATH", resultPath);
            localBroadcastManager.sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.welbenex.suara.hantu.menyeramkan.terlengkap.FileDownloader.action.CANCEL")) {
                    String fromUri = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.FROM_URI");
                    long t = intent.getLongExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.TIMESTAMP", 0);
                    // A cancel request older than the current download is ignored
                    boolean cancelById = !((t != 0 && timestamp != 0) && t < timestamp);
                    // A cancel with no FROM_URI cancels whatever is running; otherwise the URI
                    // must be non-empty and match the current download.
                    if (fromUri == null ||
                            (fromUri.length() > 0 && fromUri.equals(this.fromUri) && cancelById)) {
                        cancelled = true;
                        if (listener != null)
                            listener.cancelled = true;
                        sendCancelledBroadcast(this.fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns DownloadTask progress callbacks into PROGRESS broadcasts carrying downloaded and total
     * bytes.
     */
    final class ProgressNotifier implements DownloadTask.ProgressListener {
        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        ProgressNotifier(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // Chunk is 5% of the total but never under 2 MB: a 100 MB file gives 5 MB chunks, a 10
            // MB file gives 2 MB; with total unknown (0) it is 2 MB.
            return Math.max((int) (0.05d * totalBytes), 1024 * 1024 * 2); // 5% of total size (2MB min)
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            // Broadcast an intent saying how much has been downloaded so far
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    intent.putExtras(originalIntent.getExtras());
                intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.FROM_URI", fromUri);
                intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PROGRESS_BYTES", downloadedBytes);
                intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.TOTAL_BYTES", totalBytes);
                localBroadcastManager.sendBroadcast(intent);
            }
            // Returning true tells DownloadTask to stop; the flag is set from onStartCommand or
            // onDestroy on another thread.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
