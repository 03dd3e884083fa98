/*
 * Tests that SetRingtoneService copies a track into the media store and makes it the default sound
 * of a ring type, or answers with an error broadcast. FakeMediaStore is registered under both the
 * "media" and "0@media" authorities. Each insert records its values, gets the next row id and gets
 * an in-memory stream that receives the service's writes. setSound starts the IntentService
 * synchronously, idles the main looper so local broadcasts arrive, and requires exactly one
 * answer.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /** Stands in for the system MediaStore, which Robolectric lacks: keeps each insert and the bytes written to it. */
    public static class FakeMediaStore extends ContentProvider
    {
        /**
         * These two lists share their index: insert n (from 0) has its values at n, its bytes at n
         * and row id n+1.
         */
        final List<ContentValues> inserted = new ArrayList<>();
        final List<ByteArrayOutputStream> written = new ArrayList<>();

        @Override
        public Uri insert(final Uri uri, final ContentValues values)
        {
            inserted.add(values);
            written.add(new ByteArrayOutputStream());
            // The id is the insert count, so the first insert gets row 1 and the third gets row 3.
            final Uri row = ContentUris.withAppendedId(uri, inserted.size());
            // Registering the stream makes openOutputStream on the new row return this buffer, so
            // the bytes the service writes can be compared.
            shadowOf(getContext().getContentResolver()).registerOutputStream(row, written.get(written.size() - 1));
            return row;
        }

        @Override
        public String getType(final Uri uri)
        {
            // Every URI is reported as WAV audio, whatever track was inserted.
            return "audio/x-wav";
        }

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] args, final String order)
        {
            // Only insert and getType carry behaviour; queries return null and updates and deletes
            // change no rows.
            return null;
        }

        @Override
        public int update(final Uri uri, final ContentValues values, final String selection, final String[] args)
        {
            return 0;
        }

        @Override
        public int delete(final Uri uri, final String selection, final String[] args)
        {
            return 0;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private FakeMediaStore store;

    @Before
    public void setUp()
    {
        // The provider takes the "media" authority, the one MediaStore's audio URIs use, so the
        // service's inserts land here.
        store = Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        // RingtoneManager asks for the type under the user-qualified authority
        ShadowContentResolver.registerProviderInternal("0@media", store);
        // The filter takes both answers, and its default category lets broadcasts that carry that
        // category still match.
        final IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ServiceHost.listen(filter, broadcasts);
    }

    /** Starts the service the way the screens do and returns the broadcast it answers with. */
    private Intent setSound(final AudioItem item, final String folder, final int type)
    {
        final Intent intent = new Intent(context, SetRingtoneService.class);
        // The extra keys are the fully qualified names the service reads.
        intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.welbenex.suara.hantu.menyeramkan.terlengkap.SetRingtoneService.RINGTONE_TYPE", type);
        // Clearing first makes the single broadcast checked below the answer to this run only.
        broadcasts.clear();
        // handleIntent runs the service's work on the test thread, so it has finished by the next
        // line.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(getMainLooper()).idle();
        // A run must answer exactly once, whether it succeeds or fails.
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    @Test
    public void eachTypeBecomesTheDefaultPointingAtTheCopiedTrack() throws Exception
    {
        final File track = File.createTempFile("scream", ".wav");
        final byte[] bytes = { 'R', 'I', 'F', 'F', 1, 2, 3 };
        Files.write(track.toPath(), bytes);
        // The track is a plain FILE given by absolute path, so its bytes come from the temp file
        // written above.
        final AudioItem item = new AudioItem(track.getAbsolutePath(), "Scream", "", AudioItem.TrackType.FILE);
        // Each case gives a ring type, the media folder the copy must go into, and the column that
        // must be set true for that type.
        final Object[][] cases = {
                { RingtoneManager.TYPE_RINGTONE, "Ringtones/", MediaStore.Audio.AudioColumns.IS_RINGTONE },
                { RingtoneManager.TYPE_NOTIFICATION, "Notifications/", MediaStore.Audio.AudioColumns.IS_NOTIFICATION },
                { RingtoneManager.TYPE_ALARM, "Alarms/", MediaStore.Audio.AudioColumns.IS_ALARM } };
        for (int i = 0; i < cases.length; i++)
        {
            final int type = (Integer) cases[i][0];

            assertEquals(SetRingtoneService.RINGTONE_SET, setSound(item, "", type).getAction());

            // The store persists across the loop, so case i reads insert i: the alarm case is the
            // third insert and its default must point to row 3.
            final ContentValues values = store.inserted.get(i);
            assertEquals(List.of(cases[i][1], "Scream", track.getName(), true), List.of(values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH),
                    values.getAsString(MediaStore.MediaColumns.TITLE), values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME),
                    values.getAsBoolean((String) cases[i][2])));
            assertArrayEquals(bytes, store.written.get(i).toByteArray());
            // The new default must be the external audio URI with the row id the fake store gave.
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(context, type));
        }
    }

    @Test
    public void missingAssetEndsInErrorAndNoDefaultChanges()
    {
        // An ASSET track is looked up under the folder argument, so the error message must name
        // "sounds/missing.mp3".
        final AudioItem item = new AudioItem("missing.mp3", "Missing", "", AudioItem.TrackType.ASSET);

        final Intent answer = setSound(item, "sounds", RingtoneManager.TYPE_RINGTONE);

        assertEquals(SetRingtoneService.ERROR, answer.getAction());
        assertTrue(answer.getStringExtra(SetRingtoneService.ERROR_MESSAGE).contains("sounds/missing.mp3"));
        // A failure must insert nothing and leave the ringtone default unset.
        assertTrue(store.inserted.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
