/*
 * Only openAssetFile and getType do real work, and both turn the URI into an asset path by
 * dropping the leading slash. query answers null and each write method throws, so callers can only
 * open assets and ask their type.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves the app's assets read-only to other apps: the URI's path is the asset path, as in
 * content://com.welbenex.suara.hantu.menyeramkan.terlengkap.provider.FileAssetProvider/Gallery170168/gallery_8/photo_1.jpg
 */
public class FileAssetProvider extends ContentProvider
{
    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(final Uri uri, final String mode) throws FileNotFoundException
    {
        try
        {
            // openFd needs an asset stored uncompressed in the APK; a compressed or missing asset
            // throws IOException, which is rethrown as the FileNotFoundException this method is
            // declared to throw.
            return getContext().getAssets().openFd(assetPath(uri));
        }
        catch (final IOException e)
        {
            throw new FileNotFoundException(uri + ": " + e.getMessage());
        }
    }

    @Override
    public String getType(final Uri uri)
    {
        // The type follows the extension: a path ending in photo_1.jpg gives jpg and then
        // image/jpeg, while no extension or an unknown one gives null.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(assetPath(uri)));
    }

    private static String assetPath(final Uri uri)
    {
        // Asset paths are relative to the assets root, hence the dropped slash.
        return uri.getPath().substring(1);
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder)
    {
        return null;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values)
    {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs)
    {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs)
    {
        throw new UnsupportedOperationException("read-only");
    }
}
