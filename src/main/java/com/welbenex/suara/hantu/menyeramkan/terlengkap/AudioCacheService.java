/*
 * Runs an Android service that keeps one in-memory audio cache map, keyed by source URL, for the
 * currently selected cache name, and drives separate downloader, loader, saver and updater
 * services by starting them with intents. Their results come back as local broadcasts to four
 * inner receivers, which update the map, re-broadcast events to the rest of the app and release a
 * shared count of downloads holding the foreground notification. A static registry keeps maps by
 * name across service instances. Status changes stamp a modification time, and download
 * completions save the changed map only once the last active download has finished.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.welbenex.suara.hantu.menyeramkan.terlengkap.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One map is current at a time, named by currentFilename; other named maps live only in the static
 * registry. Requests arrive through onStartCommand or the public methods of a bound instance, and
 * results arrive as local broadcasts.
 */
@SuppressWarnings({"Convert2MethodRef", "JavaDoc", "unused"})
public class AudioCacheService extends Service implements PendingCallback {
    // Passed as the first constructor argument to every AudioCacheMap this service creates, in the
    // constructor, onCreate and switchToCache.
    static int getDefaultCacheSize() {
        // Per cache default
        return 1024;
    }

    // Set in onCreate and used both to create the notification channel and to post progress
    // updates under the foreground notification's id.
    private NotificationManager notificationManager;

    // Every call raises activeDownloads by one, and each path that ends that download must lower
    // it again. The same notification id is reused for progress updates, so they replace this
    // notification in place rather than adding another.
    private void showForegroundNotification(final Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    // Static, so every instance of the service shares it. Created lazily on the first
    // registration; a ConcurrentHashMap rejects null keys and values, which is why a null cache
    // removes the entry instead of being stored.
    private static Map<String, AudioCacheMap> cacheMaps;

    // A null or empty filename is ignored. A non-null cache replaces any map already registered
    // under that name, and a null cache unregisters the name.
    public static void registerCache(final String filename, final AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    // Returns null when the name is null or empty, when nothing has been registered yet, or when
    // no map is registered under that name.
    public static AudioCacheMap getCache(final String filename) {
        AudioCacheMap results = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            results = cacheMaps.get(filename);
        }
        return results;
    }

    // Stores a flag in the service's private preferences file (named after the class's simple
    // name) under "notfound_" plus the filename. apply() writes asynchronously. Nothing in this
    // class removes the key, so once set, mergeAndDelete skips that name from then on.
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    final String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    // Reads the same "notfound_" key that markNotFound writes, defaulting to false, so a name
    // never marked, or a null or empty name, reports false.
    private static boolean isNotFound(final Context context, final String filename) {
        boolean results = false;

        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                final String key = "notfound_" + filename;
                results = prefs.getBoolean(key, false);
            }
        }

        return results;
    }

    // Current cache
    private String currentFilename;
    // The map for currentFilename. It is replaced by switchToCache and by a merge load, and may be
    // a fresh empty placeholder while its loader is still running. It is non-null from
    // construction until onDestroy sets it to null.
    private AudioCacheMap cacheMap;

    // URLs with a download in flight. ArraySet keeps each URL once, so a repeated DOWNLOADING
    // broadcast adds nothing. The set is reset to null whenever it empties, so every reader checks
    // for null first and addPending recreates it.
    private Set<String> pendingUrls;

    // Set in onCreate; every broadcast sent or received here goes through this local manager, so
    // events stay inside the app process.
    LocalBroadcastManager broadcastManager;

    // A save is due while lastModifiedTime is later than lastSavedTime. Every status change moves
    // lastModifiedTime forward, and only a confirmed SAVED broadcast moves lastSavedTime, to the
    // savingTime at which that save started.
    private long lastModifiedTime;
    private long lastSavedTime;
    // Stamped when a save starts. On a SAVED reply it becomes lastSavedTime rather than the
    // reply's arrival time, so changes made while the save ran stay unsaved. Example: a save
    // starts at 1000, a status change stamps 1200, SAVED arrives; lastSavedTime becomes 1000,
    // which is below 1200, so hasChanged is still true.
    private long savingTime;

    // Name whose save is in flight, or "" when none. saveCache refuses a second save for the same
    // name while it is set, and saver replies for any other name are ignored. Starting a save for
    // a different name overwrites it, so the earlier save's reply is then ignored.
    private String savingFilename;
    // Name whose loader is in flight, or "". startLoader will not start the same name twice,
    // loader CANCELLED, FILE_NOT_FOUND and ERROR replies are matched against it, and selectCache
    // skips saving the current cache while it equals this name.
    private String loadingFilename;
    // Checked after every saver reply: a non-empty value starts a loader for that name and is then
    // cleared. startLoader and the LOADED branch also clear it when they handle the same name.
    private String queuedFilename;

    // Owner callback that statusChangeListener calls after its broadcast; a null value is skipped.
    private StatusListener statusListener;

    // Installed on each map that becomes current. A successful file deletion is broadcast as
    // DELETED with key and path; a failure is broadcast as ERROR carrying a localized message that
    // names the path.
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
      @Override
      public void onDeleted(final String key, final String path, final boolean deleted) {
        if (deleted) {
          broadcastDeleted(key, path);
        } else {
          broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
      }
    };

    // Attached to the current map as its status listener. Stamping lastModifiedTime here is what
    // marks the cache as needing a save for hasChanged. The status is sent by its enum name, so
    // the status must be non-null, and receivers get it back with CacheState.valueOf.
    private StatusListener statusChangeListener = new StatusListener() {
        @Override
        public void onStatusChanged(final String key, final CacheState status) {
            lastModifiedTime = System.currentTimeMillis();

            // app-wide:  let everyone know
            final Intent intent = new Intent();
            intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
            intent.putExtra(AudioCacheService.EXTRA_FILE, key);
            broadcastManager.sendBroadcast(intent);

            // local: let the owner know
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    // All broadcasts are prefaced by AudioCache

    public static final String BROADCAST_DOWNLOADING = "com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DELETED = "com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR = "com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCache.broadcast.ERROR";
    // Sent for every status change with EXTRA_STATUS (the CacheState name) and EXTRA_FILE (the
    // item's key).
    public static final String BROADCAST_STATUS_CHANGE = "com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_LOADED = "com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCache.broadcast.SAVED";
    // Sent by queueDownload instead of DOWNLOADED when the item is flagged cached, its file still
    // exists and overwrite was not requested.
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCache.broadcast.ALREADY_IN_CACHE";

    // All extras are prefaced by the package name

    public static final String EXTRA_FROM_URI = "com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.FROM_URI";
    // Local file path a download writes to; DOWNLOADING, DOWNLOADED, ALREADY_IN_CACHE and DELETED
    // broadcasts carry it next to EXTRA_FROM_URI.
    public static final String EXTRA_TO_PATH = "com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.TO_PATH";
    // Read as a long from PROGRESS broadcasts together with EXTRA_TOTAL_BYTES and cast to int for
    // the notification's progress bar.
    public static final String EXTRA_PROGRESS_BYTES = "com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.TOTAL_BYTES";
    public static final String EXTRA_STATUS = "com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.STATUS";
    public static final String EXTRA_FILE = "com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILENAME = "com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.FILENAME";
    // Put on the loader intent by mergeAndDelete. The loader receiver reads this flag back from
    // each reply to tell a merge load from a normal load.
    public static final String EXTRA_MERGE_AND_DELETE = "com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.MERGE_AND_DELETE";

    // Count of requests holding the foreground notification. Only showForegroundNotification
    // raises it; completion, cancel and error paths lower it, clamp it back to 0 if it drops
    // below, and stop the foreground state once it reaches 0.
    private int activeDownloads;

    // onStartCommand returns at once for this action, so it only gets the service running.
    public static final String ACTION_START = "com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD = "com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCache.action.DELETE";
    public static final String ACTION_LOAD_CACHE = "com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCache.action.LOAD_CACHE";
    // Takes an optional EXTRA_FILENAME, falling back to the current name, and an optional
    // EXTRA_ONLY_IF_CHANGED that skips the save when nothing changed.
    public static final String ACTION_SAVE_CACHE = "com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCache.action.SAVE_CACHE";
    // Accepted by onStartCommand but has no effect.
    public static final String ACTION_SET_ITEM = "com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCache.action.SET_ITEM";

    // Notifications

    private static String CHANNEL_ID = "audio_cache";
    // Built once and then mutated for each update, so settings from the last build carry over.
    // queueDownload resets only the content text, so the progress bar from the previous download
    // stays until the next PROGRESS broadcast.
    private NotificationCompat.Builder notificationBuilder;

    // Lazily builds an ongoing, alert-once notification with the system download icon and no
    // timestamp, on the channel that onCreate creates on API 26 and later.
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private FileDownloaderReceiver downloaderReceiver;

    // Handles FileDownloader broadcasts. An event applies when it carries the current cache's
    // filename, or when the current map already knows the URL. For a finished download that
    // belongs to another cache, the result is forwarded to AudioCacheUpdater.
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            //  nothing requiring a constructor
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String loadedFilename = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.AUDIO_CACHE_FILENAME");
            // True only when the downloader echoed back the cache name that was current when the
            // download was queued, and that name is still current, so a cache switch in between
            // makes it false.
            final boolean correctCache = (loadedFilename != null && loadedFilename.equals(currentFilename));
            if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // A non-null, non-empty URL is required before the map is touched, here and in
                    // every other branch.
                    if (correctCache || cacheMap.contains(fromUri)) {
                        final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);

                        cacheMap.setStatus(fromUri, CacheState.DOWNLOADING);
                        // Marks the URL pending without raising activeDownloads, since only
                        // queueDownload's notification takes a count.
                        addPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (correctCache || cacheMap.contains(fromUri)) {
                        final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);

                        // The cached flag is set before the status, so anything reacting to the
                        // DOWNLOADED status finds the item already flagged cached.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheState.DOWNLOADED);

                        final boolean autoplay = intent.getBooleanExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.AUTOPLAY", false);
                        // Fires the caller's PendingIntent once the file exists; a PendingIntent
                        // that has since been cancelled is skipped without error.
                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignored
                                }
                            }
                        }

                        // Worked out before the URL leaves the set. A broadcast for the current
                        // cache counts as pending even if the URL was never in the set, so it
                        // always releases one count.
                        boolean isPending = correctCache || isPending(fromUri);

                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Reaching zero is the only point where a download completion saves.
                        // Example: two downloads raise the count to 2; the first completion lowers
                        // it to 1 with no save, and the second lowers it to 0, saves once and
                        // removes the notification.
                        if (isPending) {
                            // this is where we decrement active notifications
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();  // will not save automatically until we're done
                                stopForeground(true);
                            }
                        }
                    }
                    // The download was queued under a different cache name, or under none. It is
                    // handed to AudioCacheUpdater, even when the branch above already updated the
                    // current map, provided the cache name, URL and path are all non-empty.
                    if (! correctCache) {
                        final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);

                        if (loadedFilename != null &&
                                ! loadedFilename.isEmpty() &&
                                fromUri != null &&
                                ! fromUri.isEmpty() &&
                                toPath != null &&
                                ! toPath.isEmpty()) {

                            Intent updaterIntent = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every extra of the downloader broadcast, autoplay flags
                                // included. The three explicit extras put after it override any of
                                // the same name.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.AUDIO_CACHE_FILENAME", loadedFilename);
                            updaterIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PATH", toPath);

                            // Started as a foreground service through ContextCompat, which uses
                            // startForegroundService on API 26 and later.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (correctCache || cacheMap.contains(fromUri)) {
                        final long progressBytes = intent.getLongExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, 0);
                        final long totalBytes = intent.getLongExtra(AudioCacheService.EXTRA_TOTAL_BYTES, 0);
                        final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);

                        // Shows only the file name. Example: "/data/files/audio/abc.mp3" gives
                        // "abc.mp3", "C:\x\y.mp3" falls back to the backslash and gives "y.mp3", a
                        // path with no separator is used whole, and a null path gives "".
                        String filename = "";
                        if (toPath != null) {
                            filename = toPath;
                            int currentSlash = toPath.lastIndexOf('/');
                            if (currentSlash < 0) {
                                currentSlash = toPath.lastIndexOf('\\');
                            }
                            if (currentSlash >= 0) {
                                filename = toPath.substring(currentSlash + 1);
                            }
                        }

                        // Byte counts are cast to int, so sizes above Integer.MAX_VALUE wrap. A
                        // missing total reads as 0.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();

                        // Posting under the foreground notification's id updates that notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);

                    }
                }
            }
            // Sets the CANCELLED status and releases the pending entry and count as a completion
            // does, but sends no broadcast of its own apart from the status change.
            if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (correctCache || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheState.CANCELLED);

                        boolean isPending = correctCache || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        if (isPending) {
                            // this is where we decrement active notifications
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();  // will not save automatically until we're done
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // Sends the downloader's message with the URL when it has one; otherwise it sends a
            // generic error whose EXTRA_FILE is empty. The pending entry and count are then
            // released as on completion.
            if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (correctCache || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheState.ERROR);

                        final String errorMessage = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }

                        boolean isPending = correctCache || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        if (isPending) {
                            // this is where we decrement active notifications
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();  // will not save automatically until we're done
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // Returns true when the URL is already pending, taking no second count, when the file is
    // already cached and on disk, or when a download was started. Returns false with no map, a
    // null or empty URL, or no connection. Each path that starts no download gives back the count
    // it took. The overwrite flag only bypasses the cached check here; the downloader itself is
    // always told not to overwrite.
    public final boolean queueDownload(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }

        // The notification is shown even if the file turns out to be cached already; a request
        // that starts no download takes its count back before returning.
        final Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        showForegroundNotification(notification);

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (! overwrite && cacheMap.isCached(fromUri)) {
                final String path = cacheMap.getPath(fromUri);
                // A cached flag counts only while its file still exists; otherwise the URL is
                // downloaded again to a freshly created path.
                if (new File(path).exists()) {
                    cacheMap.setStatus(fromUri, CacheState.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        stopForeground(true);
                    }
                    return true;
                }
            }

            // With no connection nothing changes status, and the method falls through to the count
            // release and returns false.
            if (ConnectionState.isConnected()) {
                // The status, directory and path are set before the downloader starts, so
                // getFilePath already returns the target while the download runs. A failed mkdirs
                // is not checked.
                cacheMap.setStatus(fromUri, CacheState.QUEUED);
                new File(cacheMap.getDirectory()).mkdirs();
                final String path = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, path);

                Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra(EXTRA_FROM_URI, fromUri);
                downloader.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUri));
                downloader.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.AUTOPLAY", autoplay);
                // Echoed back on every downloader broadcast; FileDownloaderReceiver compares it
                // with currentFilename to decide whether the result belongs to the current cache.
                downloader.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloader.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloader.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloader.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.OVERWRITE", false);

                final ArrayList<String> bannedTypes = new ArrayList<>();
                bannedTypes.add("text/html");
                downloader.putStringArrayListExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.UNACCEPTABLE_MIME_TYPES", bannedTypes);

                startService(downloader);
                // The pending entry makes repeat requests return early at the top, and lets the
                // completion broadcast release this request's count.
                addPending(fromUri);
                return true;
            }
        }

        --activeDownloads;
        if (activeDownloads <= 0) {
            stopForeground(true);
        }
        return false;
    }

    // False for a null URL and while the set is null, which is its state whenever no URL is
    // pending.
    final boolean isPending(final String url) {
        return (pendingUrls != null && url != null && pendingUrls.contains(url));
    }

    private void addPending(final String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    // API
    public final boolean download(final String fromUri) {
        // A plain request: no overwrite, no autoplay, and the same true/false result as
        // queueDownload.
        return queueDownload(fromUri, false, false, null);
    }

    // Acts only while the item is QUEUED or DOWNLOADING, by sending a CANCEL action to
    // FileDownloader. The pending entry and count are released later, when the CANCELLED broadcast
    // arrives.
    public final void cancelDownload(final String fromUri) {
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheState status = cacheMap.getStatus(fromUri);
                if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                    Intent cancelDownload = new Intent("com.welbenex.suara.hantu.menyeramkan.terlengkap.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                    cancelDownload.putExtra(EXTRA_FROM_URI, fromUri);
                    cancelDownload.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelDownload.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.AUDIO_CACHE_FILENAME", currentFilename);

                    startService(cancelDownload);
                }
            }
        }
    }

    // Requires a connection and an item flagged cached. It then returns true before any deletion
    // finishes, even when the stored path is empty. An existing file is deleted on a
    // FileDeleteTask, whose callback reads the cacheMap field when it runs, so it acts on
    // whichever map is current then. A file already gone just clears the flag, with no DELETED
    // broadcast.
    public final boolean deleteItem(final String key) {
        boolean results = false;

        if (cacheMap != null && key != null && key.length() > 0) {
            if (ConnectionState.isConnected()) {
                if (cacheMap.isCached(key)) {
                    final String path = cacheMap.getPath(key);
                    if (path != null && path.length() > 0) {
                        File target = new File(path);
                        if (target.exists()) {
                            FileDeleteTask.Callback deleteCallback = new FileDeleteTask.Callback() {
                                @Override
                                public void onResult(final boolean deleted) {
                                    if (deleted) {
                                        cacheMap.setCached(key, false);
                                        cacheMap.setStatus(key, CacheState.READY);

                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            };
                            FileDeleteTask deleter = new FileDeleteTask(deleteCallback);
                            deleter.execute(path);
                        } else {
                            cacheMap.setCached(key, false);
                            cacheMap.setStatus(key, CacheState.READY);
                        }
                    }
                    results = true;
                }
            }
        }

        return results;
    }

    // These setters forward to the current map and do nothing once it is null, which only happens
    // after onDestroy.
    public final void updateItem(final String key, final int progress, final CacheState status) {
        if (cacheMap != null) {
            cacheMap.update(key, progress, status);
        }
    }

    public final void setItemAvailable(final String key, final boolean available) {
        if (cacheMap != null) {
            cacheMap.setCached(key, available);
        }
    }

    public final void setItemProgress(final String key, final int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemStatus(final String key, final CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    // Returns CacheItem.empty() rather than null when there is no map.
    public final CacheItem getItem(final String key) {
        CacheItem results;
        if (cacheMap != null) {
            results = cacheMap.getItem(key);
        } else {
            results = CacheItem.empty();
        }
        return results;
    }

    // False when there is no map; otherwise it is whatever the map reports for the key.
    public final boolean containsItem(final String key) {
        boolean results = false;

        if (cacheMap != null) {
            results = cacheMap.contains(key);
        }

        return results;
    }

    public final boolean isCached(final String key) {
        boolean results = false;

        if (cacheMap != null) {
            results = cacheMap.isCached(key);
        }

        return results;
    }

    // Returns "" when there is no map; otherwise whatever the map reports for the key, unchecked.
    public final String getFilePath(final String key) {
        String results = "";

        if (cacheMap != null) {
            results = cacheMap.getPath(key);
        }

        return results;
    }

    public final String getFileName(final String key) {
        String results = "";

        if (cacheMap != null) {
            results = cacheMap.getFileName(key);
        }

        return results;
    }

    public final String getCacheDirectory() {
        String results = "";
        if (cacheMap != null) {
            results = cacheMap.getDirectory();
        }
        return results;
    }

    // Each broadcast helper below builds a fresh intent with CATEGORY_DEFAULT and sends it through
    // the local manager.
    void broadcastDownloading(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }


    final void broadcastDownloaded(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    // Carries the cache name in EXTRA_FILENAME rather than a URL; sent when a save or load of a
    // named cache is cancelled.
    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    // Carries an empty EXTRA_FILE and no message. It is used when a downloader error has no
    // message and when a cache save or load fails.
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String file, final String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(AudioCacheService.EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String file) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(intent);
    }

    // Persistence

    private void saveIfChanged() {
        // Does nothing unless a status change has come after the last confirmed save. It also does
        // nothing while a save for the same name is still in flight.
        if (hasChanged()) {
            saveCache(currentFilename);
        }
    }

    // Re-registers the current map under its name before saving, so the registry entry matches the
    // map being written.
    private void persistCurrent() {
        registerCache(currentFilename, cacheMap);
        saveCache(currentFilename);
    }

    // With no map registered under the name, a fresh empty map is registered and its loader
    // started. The later LOADED reply calls this again with merging set, picking up whatever map
    // is registered under the name by then and merging the placeholder into it when the two
    // differ. The name is recorded last, after the map is in place.
    private void switchToCache(final String filename, final boolean merging) {
        final AudioCacheMap newcache = getCache(filename);
        if (newcache == null) {
            cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusChangeListener;
            registerCache(filename, cacheMap);

            startLoader(filename);
        } else {
            newcache.deleteListener = deleteListener;
            newcache.statusListener = statusChangeListener;

            if (merging && cacheMap != null && newcache != cacheMap) {
                newcache.merge(cacheMap);
            }

            cacheMap = newcache;
        }

        currentFilename = filename;
    }

    // Throws on a null filename. When there was no current name, the in-memory map is merged into
    // the selected cache rather than saved. Otherwise the current cache is saved before switching,
    // unless it is still loading: its map is then only the empty placeholder.
    public final void selectCache(final String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    // A merge happens only when a map is already registered under the new name;
                    // otherwise switchToCache puts a fresh placeholder in place of the current
                    // map.
                    switchToCache(filename, true);
                    return;
                }
                if (!currentFilename.equals(loadingFilename)) {
                    persistCurrent();
                }
            }
            // Also reached when cacheMap is null after onDestroy, which switches without saving.
            switchToCache(filename, false);
        }
    }

    // Throws on a null name. It skips names marked not found and the current name. It starts the
    // loader directly rather than through startLoader, so loadingFilename is left alone and the
    // replies are told apart by the MERGE_AND_DELETE flag.
    public final void mergeAndDelete(final String filename) {
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFilename)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);

            loader.putExtra(EXTRA_FILENAME, filename);
            loader.putExtra(EXTRA_MERGE_AND_DELETE, true);

            startService(loader);
        }
    }

    // Compares the last status-change stamp with the start time of the last confirmed save.
    private boolean hasChanged() {
        return lastModifiedTime > lastSavedTime;
    }

    // Matches replies against savingFilename. Only SAVED moves lastSavedTime, so after a cancelled
    // or failed save the cache still counts as changed and the next saveIfChanged retries it. Each
    // of the three outcomes clears savingFilename and starts any queued loader.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
            // nothing requiring a constructor
        }

        @Override
        public void onReceive(final android.content.Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    lastSavedTime = savingTime;

                    final Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction(AudioCacheService.BROADCAST_SAVED);
                    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    intentBroadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intentBroadcast);

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
            //  nothing requiring a constructor
        }

        @Override
        public void onReceive(final android.content.Context context, final Intent intent) {
            final String action = intent.getAction();
            // A merge load folds the current map into the loaded one, makes the result current
            // under the current name, then removes the loaded name entirely: its file, its
            // registry entry, and any future merge through the not-found flag. A plain load is
            // applied only if the name is still current.
            if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.length() > 0) {
                    boolean merging = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                    if (merging) {
                        boolean deleted = false;

                        // The current cache itself is never merged into itself and deleted; a
                        // merge reply naming it changes nothing.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            final AudioCacheMap newcache = getCache(filename);
                            if (newcache != null) {
                                newcache.deleteListener = deleteListener;
                                newcache.statusListener = statusChangeListener;
                                if (newcache != cacheMap) {
                                    if (cacheMap != null) {
                                        newcache.merge(cacheMap);
                                    }
                                }

                                cacheMap = newcache;

                                // Registers the merged map under the current name. The loaded name
                                // is removed from the registry a few steps below.
                                registerCache(currentFilename, cacheMap);

                                // The loaded cache's file is looked up in the app's private file
                                // directory. Its delete result is ignored.
                                File target = getFileStreamPath(filename);
                                final String path = target.getAbsolutePath();
                                if (target.exists()) {
                                    FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onResult(final boolean deleted) {}
                                    });
                                    deleter.execute(path);
                                }

                                markNotFound(AudioCacheService.this, filename);

                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                deleted = true;
                            }
                        }

                        if (deleted) {
                            // Stamping the time marks the merged map as changed, so the next
                            // saveIfChanged writes it under the current name.
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load for a name the service has already left is ignored, and
                        // loadingFilename keeps that name.
                        if (filename.equals(currentFilename)) {
                            switchToCache(filename, true);

                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }

                            // Stamped even if nothing changed, so the next saveIfChanged writes
                            // the loaded map back.
                            lastModifiedTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            } else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean merging = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);

                if (merging) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            } else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean merging = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);

                // Errors during a merge load are dropped without a broadcast or a not-found mark,
                // so a later mergeAndDelete may try that name again.
                if (! merging) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;
    // Skips a null or empty name and a name whose load is already in flight. The name is recorded
    // before the service starts so that a second request made meanwhile is refused.
    final void startLoader(final String filename) {
        if (filename != null && filename.length() > 0 && ! filename.equals(loadingFilename)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(loader);

            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    // Matches AudioCacheUpdater replies by item key rather than cache name. A download queued for
    // a cache that is no longer current, and unknown to the current map, releases its pending
    // entry and count here. SAVED broadcasts DOWNLOADED whether or not the key was pending;
    // CANCELLED and ERROR only release.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
            //  nothing requiring a constructor
        }

        @Override
        public void onReceive(final android.content.Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String toPath = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.PATH");

                    final boolean autoplay = intent.getBooleanExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.AUTOPLAY", false);
                    // Sends the autoplay PendingIntent only if the updater's reply carries the
                    // flag; a cancelled PendingIntent is ignored.
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignored
                            }
                        }
                    }

                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(key, toPath);

                        // this is where we decrement active notifications
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();  // will not save automatically until we're done
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, toPath);
                    }
                }
            } else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // this is where we decrement active notifications
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();  // will not save automatically until we're done
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // this is where we decrement active notifications
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();  // will not save automatically until we're done
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    // Constructors and lifecycle

    public AudioCacheService() {
        currentFilename = "";
        queuedFilename = "";
        cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any receiver is registered below and before any status change, since
        // statusChangeListener and every broadcast helper use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectionState.init(this);
        // A static field, so every map, including those created by other instances, takes its
        // directory from here: the "audio" folder under the app's private files.
        AudioCacheMap.directory = new File(getFilesDir(), "audio").getAbsolutePath();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. This one is low importance, hidden on the
        // lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The constructor's map is normally still in place here; a missing map or the shared EMPTY
        // placeholder is replaced so the listener is never attached to EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // Replace a missing or placeholder cache map
            cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = statusChangeListener;

        // Each receiver is registered once per instance, guarded by null; onDestroy unregisters it
        // and nulls the field.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welbenex.suara.hantu.menyeramkan.terlengkap.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting the in-flight name with a fresh registration means no stale save can
                // block saveCache.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.welbenex.suara.hantu.menyeramkan.terlengkap.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so this instance never sees that
        // save's reply. savingFilename is cleared first, so saveCache cannot skip the final save
        // because of an earlier save still in flight.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // manually save if the changes haven't been saved
        saveIfChanged();

        // The map may live on in the static registry, so its listeners are detached to stop it
        // calling back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    // Needs a non-empty name, a map, and no save for the same name already in flight. The map is
    // registered under the name before the saver starts, and the start time is recorded so a
    // confirmed save can move lastSavedTime.
    private final void saveCache(final String filename) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
            Intent saver = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cacheMap);
            saver.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saver);
        }
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    public static final String EXTRA_ONLY_IF_CHANGED = "com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.ONLY_IF_CHANGED";

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Assumes a non-null intent with a non-null action. Every path returns START_NOT_STICKY,
        // so the system does not restart a killed service with a null intent.
        final String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            return START_NOT_STICKY;
        }

        if (action.equals(ACTION_SAVE_CACHE)) {
            final String filename;
            final String extra = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing EXTRA_FILENAME falls back to the current name. When both are
            // empty the extra is passed on and saveCache ignores it; the load branch below does
            // the same through startLoader.
            if (((extra == null || extra.length() == 0)) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            } else {
                filename = extra;
            }
            boolean saving = true;
            // With EXTRA_ONLY_IF_CHANGED set, the save runs only if a status change has come after
            // the last confirmed save.
            if (intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false)) {
                saving = hasChanged();
            }
            if (saving) {
                saveCache(filename);
            }
        } else {
            if (action.equals(ACTION_LOAD_CACHE)) {
                final String filename;
                final String extra = intent.getStringExtra(EXTRA_FILENAME);
                if (((extra == null || extra.length() == 0)) && (currentFilename != null && currentFilename.length() > 0)) {
                    filename = currentFilename;
                } else {
                    filename = extra;
                }
                startLoader(filename);
            } else {
                if (action.equals(ACTION_SET_ITEM)) {
                    // setting a single item is not handled here
                } else {
                    if (action.equals(ACTION_DOWNLOAD)) {
                        final boolean overwrite = intent.getBooleanExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.OVERWRITE", false);
                        final String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                        final boolean autoplay = intent.getBooleanExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.AUTOPLAY", false);
                        final PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.AUTOPLAY_INTENT");
                        // The result is not used; a request that cannot be queued has already
                        // given back its notification count inside queueDownload.
                        queueDownload(url, overwrite, autoplay, autoplayPendingIntent);
                    } else {
                        if (action.equals(ACTION_DELETE)) {
                            final String file = intent.getStringExtra(EXTRA_FROM_URI);
                            // The item to delete is named by EXTRA_FROM_URI, the same key used to
                            // download it.
                            deleteItem(file);
                        }
                    }
                }
            }
        }

        return START_NOT_STICKY;
    }
}
