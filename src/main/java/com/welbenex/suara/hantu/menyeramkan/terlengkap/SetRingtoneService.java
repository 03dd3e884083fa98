/*
 * The request runs on the IntentService worker thread. onHandleIntent passes the item, folder and
 * type extras to store, which chooses the public folder and MediaStore flag for the type, opens
 * the track and writes it into a new MediaStore entry through copy. Only the URI that store
 * returns becomes the system default. The outcome goes out as a local broadcast, so only receivers
 * in this process hear it.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a track (an asset under the playlist's folder, or a local file) as the ringtone,
 * notification sound or alarm: copies it to the public folder of that type, adds it to the
 * MediaStore flagged for that type, makes it the default and broadcasts RINGTONE_SET, or ERROR
 * with a message.
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.";
    static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ERROR = PREFIX + "ERROR";
    /**
     * Extra key of the ERROR broadcast; it does not use PREFIX, so receivers must read it through
     * this constant.
     */
    static final String ERROR_MESSAGE = "com.welbenex.suara.hantu.menyeramkan.terlengkap.extra.ERROR_MESSAGE";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onHandleIntent(final Intent intent)
    {
        final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        // Without the extra the track becomes the ringtone.
        final int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try
        {
            final Uri uri = store(item, intent.getStringExtra(AUDIO_FOLDER), type);
            // Runs only after store succeeded, so a failed copy or insert leaves the current
            // default untouched; without write-settings access this call throws a
            // SecurityException, which the catch below turns into ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(RINGTONE_SET);
        }
        catch (final IOException | RuntimeException e)
        {
            result = new Intent(ERROR);
            result.putExtra(ERROR_MESSAGE, e.toString());
        }
        // An intent carrying a category matches only IntentFilters that list it, so receivers of
        // these actions must add CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Copies the track to the public folder of the type and adds it to the MediaStore. */
    @SuppressWarnings("deprecation")
    private Uri store(final AudioItem item, final String folder, final int type) throws IOException
    {
        final String directory;
        final String flag;
        // Maps the type to a folder and flag. For example, TYPE_ALARM goes to the Alarms folder
        // with IS_ALARM, while every other value, TYPE_RINGTONE included, falls to the ringtone
        // pair.
        switch (type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;

            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;

            default:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
        }

        // Assets are read through the asset path built from the playlist folder, "content:" URIs
        // through the resolver, and anything else as a file path. The stream is opened before the
        // try, so a failed open throws with nothing to close.
        final InputStream in = item.isAsset()
                ? getAssets().open(Playlist.assetPath(folder, item.uri))
                : item.uri.startsWith("content:") ? getContentResolver().openInputStream(Uri.parse(item.uri)) : new FileInputStream(item.uri);
        try
        {
            // The stored name is the last path segment of item.uri, so a track keeps its file name
            // in the public folder.
            final String name = new File(item.uri).getName();
            final ContentResolver resolver = getContentResolver();
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(flag, true);
            final Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                // The MediaStore creates the file in the public folder; the track is written into it
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null)
                {
                    throw new IOException("MediaStore refused " + name);
                }
                try
                {
                    copy(in, resolver.openOutputStream(uri));
                }
                catch (final IOException e)
                {
                    // Removes the half-written entry so a failed copy leaves no broken sound in
                    // the MediaStore.
                    resolver.delete(uri, null, null);
                    throw e;
                }
            }
            else
            {
                // Before Q the file is written directly; if mkdirs fails, the FileOutputStream
                // below throws FileNotFoundException, which is an IOException.
                final File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                final File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
                // getContentUriForPath picks the internal or external audio table from the file's
                // path.
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null)
                {
                    throw new IOException("MediaStore refused " + file);
                }
            }
            return uri;
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Copies in 8192-byte chunks until read returns -1 and always closes out; in stays open for
     * the caller, which closes it in store's finally.
     */
    private static void copy(final InputStream in, final OutputStream out) throws IOException
    {
        try
        {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
        }
        finally
        {
            out.close();
        }
    }
}
