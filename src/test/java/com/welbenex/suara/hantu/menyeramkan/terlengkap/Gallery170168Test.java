/*
 * Robolectric tests that drive the Gallery170168 screen through its photo grid, tap, long-press
 * menu, storage permission flow and wallpaper broadcast receiver, checking the intents it starts
 * and the content it serves. Before each test, setUp builds a fully started activity and looks up
 * its RecyclerView. Checks that need drawn images call settle(), so that thumbnail loading and the
 * main-thread posts it makes finish before the assertions. longPressItem rebuilds a grid child's
 * context menu, so onContextItemSelected gets the same item the framework would pass. Sharing is
 * checked through the app's content provider, and setting a wallpaper through a permission request
 * with code 2.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ImageView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Gallery170168Test
{
    private Gallery170168 activity;
    private RecyclerView recycler;

    @Before
    public void setUp()
    {
        // setup() takes the activity through create, start, resume and visible, so the grid
        // already has laid-out children when a test reads them.
        activity = Robolectric.buildActivity(Gallery170168.class).setup().get();
        recycler = (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** Runs the thumbnail tasks on their executor, then their results on the main thread. */
    static void settle() throws InterruptedException
    {
        // Forty rounds of 25 ms give the background tasks about a second of wall time, and each
        // round drains the main looper so their posted results are applied; slower tasks would
        // leave drawables null.
        for (int i = 0; i < 40; i++)
        {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Builds the long-press menu of the photo at a position, as the framework does. */
    private MenuItem longPressItem(final int position, final int index)
    {
        // createContextMenu lets the child's registered listener fill the menu, so the index picks
        // entries in the order the screen adds them: these tests use 0 for wallpaper and 1 for
        // share.
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        recycler.getChildAt(position).createContextMenu(menu);
        return menu.getItem(index);
    }

    @Test
    public void gridShowsEachThumbnail() throws Exception
    {
        settle();
        // Exactly three photos must be laid out, and after settle() each thumbnail must hold a
        // drawable.
        assertEquals(3, recycler.getChildCount());
        for (int i = 0; i < 3; i++)
        {
            final ImageView thumbnail = (ImageView) recycler.getChildAt(i).findViewById(R.id.thumbnail);
            assertNotNull(thumbnail.getDrawable());
        }
    }

    @Test
    public void tapOpensDetailScreenOnThatPhoto() throws Exception
    {
        // A click needs no settle(); the position clicked must come through as the
        // "index_position" extra.
        recycler.getChildAt(1).performClick();
        final Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Gallery170168_Content.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("index_position", -1));

        // The captured intent is replayed into a new detail activity, which must load the photo
        // for that position.
        final Activity detail = Robolectric.buildActivity(Gallery170168_Content.class, started).setup().get();
        settle();
        assertNotNull(((ImageView) detail.findViewById(R.id.photo)).getDrawable());
    }

    @Test
    public void shareSendsContentUriThatOpensThePhoto() throws Exception
    {
        // Position 2 and entry 1 share the third photo, so the URI below ends in photo_3.jpg: grid
        // positions count from 0, file names from 1.
        final MenuItem share = longPressItem(2, 1);
        assertEquals(activity.getString(R.string.photo_context_menu_share), share.getTitle().toString());
        assertTrue(activity.onContextItemSelected(share));

        final Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        final Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The authority is the provider's fully qualified class name, and the path repeats the
        // asset path under the gallery folder.
        assertEquals("content://com.welbenex.suara.hantu.menyeramkan.terlengkap.provider.FileAssetProvider/Gallery170168/gallery_8/photo_3.jpg", uri.toString());

        // The provider must report the JPEG type and stream the asset's bytes unchanged.
        assertEquals("image/jpeg", activity.getContentResolver().getType(uri));
        try (InputStream shared = activity.getContentResolver().openInputStream(uri);
             InputStream asset = activity.getAssets().open("Gallery170168/gallery_8/photo_3.jpg"))
        {
            assertArrayEquals(readAll(asset), readAll(shared));
        }
    }

    private static byte[] readAll(final InputStream in) throws Exception
    {
        // Reads the stream to its end so that whole files can be compared.
        return in.readAllBytes();
    }

    @Test
    public void wallpaperAsksForStorageThenCopiesPhotoAndOpensAttachChooser() throws Exception
    {
        // As on a device, the public Pictures folder lies on the external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Robolectric records a permission request as an ACTION_REQUEST_PERMISSIONS activity
        // start, so that start must be consumed before the chooser is read.
        final ShadowActivity shadow = shadowOf(activity);
        final MenuItem wallpaper = longPressItem(0, 0);
        assertTrue(activity.onContextItemSelected(wallpaper));
        final ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadow.getNextStartedActivity().getAction());

        // The grant is made first so that the permission check passes, and the result callback is
        // then called by hand with request code 2.
        shadow.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        // The photo at position 0 must be copied to Pictures/SUARA HANTU/wallpaper.jpg with the
        // same length as the asset photo_1.jpg.
        final File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SUARA HANTU/wallpaper.jpg");
        assertTrue(copy.exists());
        assertEquals(activity.getAssets().openFd("Gallery170168/gallery_8/photo_1.jpg").getLength(), copy.length());
        final Intent chooser = shadow.getNextStartedActivity();
        final Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/*", attach.getType());
        // The chooser's data URI must open and give back as many bytes as the copy holds.
        try (InputStream handedOn = activity.getContentResolver().openInputStream(attach.getData()))
        {
            assertEquals(copy.length(), readAll(handedOn).length);
        }

        // The wallpaper app's change broadcast then confirms the request, once.
        activity.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        // The broadcast is only delivered when the main looper runs. The second broadcast below
        // shows that the receiver confirms only once per request.
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        activity.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        ShadowLooper.idleMainLooper();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wallpaperRefusedOrRationaleDeclinedChangesNothing()
    {
        final ShadowActivity shadow = shadowOf(activity);
        // Position 1 and entry 0 set that photo as wallpaper. The permission request start is
        // consumed here, so a denial must leave nothing more started.
        activity.onContextItemSelected(longPressItem(1, 0));
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadow.getNextStartedActivity().getAction());
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadow.getNextStartedActivity());

        // With a rationale to show, the request waits for the dialog's OK.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // This time the rationale dialog is shown and no request is made at once; its negative
        // button must end the flow without starting the permission activity.
        activity.onContextItemSelected(longPressItem(1, 0));
        final android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void destroyReleasesWallpaperReceiver()
    {
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        final Intent changed = new Intent(Intent.ACTION_WALLPAPER_CHANGED);
        // The count is taken first because setUp's activity already registered a receiver; each
        // new screen adds one, and destroy must remove it.
        final int before = app.getReceiversForIntent(changed).size();
        final ActivityController<Gallery170168> screen = Robolectric.buildActivity(Gallery170168.class).setup();
        assertEquals(before + 1, app.getReceiversForIntent(changed).size());
        screen.pause().stop().destroy();
        assertEquals(before, app.getReceiversForIntent(changed).size());
    }
}
