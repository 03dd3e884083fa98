/*
 * Shows a scrolling grid of photo thumbnails read from the app's assets, and lets the user open a
 * photo, share it or set it as wallpaper. PhotoAdapter builds square thumbnail cells. A tap goes
 * back through PhotoClickListener to openPhotoDetail, and a long-press menu carries the adapter
 * position as the item id into onContextItemSelected. The wallpaper path checks the storage
 * permission first and parks the position in pendingPosition until onRequestPermissionsResult. It
 * then copies the asset into the public pictures folder, resolves a content Uri and offers it
 * through a set-as chooser. wallpaperPending is raised before each hand-off and lowered by the
 * receiver registered in onCreate, which shows the success toast.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This is the index activity for Gallery170168 activity
 * It has a Recycler View containing photo thumbnails. Clicking on any of them opens the
 * Photo Detail activity.
 */
public class Gallery170168 extends AndromoActivity implements PhotoClickListener {
	// For optional content integration
	private static boolean wallpaperEnabled = true;
	/**
	 * Neither flag is reassigned except wallpaperEnabled in the static block below; both flags
	 * decide which context menu entries appear and whether their handlers act.
	 */
	private static boolean shareEnabled = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker ();
	static {
		// Runs once when the class loads, so on a restricted device the wallpaper entry never
		// appears and applyWallpaper and attachAsWallpaper return at once.
		if (DeviceInfo.isWallpaperRestricted ()) {
			wallpaperEnabled = false;
		}
	}

	/**
	 * Supplies one square thumbnail cell per entry of the photo index array; being static, it
	 * reaches the activity only through the PhotoClickListener it is given.
	 */
	public static final class PhotoAdapter extends RecyclerView.Adapter {
		private ImageCache imageLoader = null;
		/**
		 * Positions in this array are the positions later passed to getPhotoPath, which reads a
		 * different array, R.array.Gallery170168_photo_files, so both arrays must list the photos
		 * in the same order.
		 */
		int filesArrayRes = R.array.Gallery170168_photo_index_files;
		private final LayoutInflater inflater;
		Resources resources;
		String [] photoFiles;
		// Listener to forward any clicks to the hosting activity.
		private PhotoClickListener clickListener;
		// Size of the image thumbnails
		private int thumbnailSize;

		public PhotoAdapter (Context context, int thumbnailSize, PhotoClickListener clickListener) {
			inflater = LayoutInflater.from (context);
			// Shared cache instance; onBindViewHolder asks it for each thumbnail rather than
			// decoding anything here.
			imageLoader = ImageCache.getInstance (context);
			resources = context.getResources ();
			photoFiles = resources.getStringArray (filesArrayRes);
			this.thumbnailSize = thumbnailSize;
			this.clickListener = clickListener;
		}
		/**
		 * Called to return How Many Items are to be shown in this grid.
		 */
		@Override
		public final int getItemCount() {
			return photoFiles.length;
		}
		/**
		 * Called by RecyclerView to bind a particular view once a viewHolder has been provided for that view
		 */
		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			PhotoViewHolder holder = (PhotoViewHolder) viewHolder;
			if (holder == null || holder.thumbnail == null) {
				return;
			}
			// Asset path built from the entry, e.g. "a.jpg" becomes
			// "Gallery170168/gallery_8/a.jpg"; getPhotoPath uses the same prefix, so thumbnails
			// and saved copies come from one folder.
			String localUrl = "Gallery170168/gallery_8/" + photoFiles [position];
			LoadBitmapTask loadBitmapTask = new LoadBitmapTask (holder.thumbnail, localUrl);
			// The tag records which path this recycled view now expects; it is set before
			// loadDrawable so it is already in place whenever the task handed to the cache runs.
			holder.thumbnail.setTag (localUrl);
			BitmapDrawable bitmapDrawable = imageLoader.loadDrawable (localUrl, loadBitmapTask);
			// A non-null result means the cache had the drawable ready, so it is shown at once and
			// the tag is cleared; on null the view keeps its tag and current image, and the task
			// is left to the cache.
			if (bitmapDrawable != null) {
				holder.thumbnail.setImageDrawable (bitmapDrawable);
				holder.thumbnail.setTag (null);
			}
		}
		/**
		 * Called by RecyclerView when it detects the need to create a new viewholder
		 */
		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder (ViewGroup viewGroup, int viewType) {
			View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.index_grid_entry, viewGroup, false);
			// Every holder receives the column width computed in onCreate as its square size.
			return new PhotoViewHolder (itemView, thumbnailSize, clickListener);
		}
		public final static class PhotoViewHolder extends RecyclerView.ViewHolder
				implements View.OnClickListener, View.OnCreateContextMenuListener {
			ImageView thumbnail = null;
			// Click listener to call when a holder is clicked
			private PhotoClickListener clickListener;
			public PhotoViewHolder (View viewItem, int thumbnailSize, PhotoClickListener clickListener) {
				super (viewItem);
				this.clickListener = clickListener;
				viewItem.setOnClickListener (this);
				// The long-press menu is hooked up only when at least one of its two entries could
				// appear.
				if (wallpaperEnabled || shareEnabled) {
					viewItem.setOnCreateContextMenuListener (this);
				}
				thumbnail = (ImageView) viewItem.findViewById(R.id.thumbnail);
				if (thumbnail != null) {
					// Fixes both sides to thumbnailSize, so cells are square and each spans
					// exactly one grid column.
					thumbnail.setLayoutParams (new LinearLayout.LayoutParams (thumbnailSize, thumbnailSize));
				}
			}
			/**
			 * Forwards the click to the listener, if one is available.
			 * @param view view which has been clicked
			 */
			@Override
			public final void onClick (View view) {
				if (clickListener != null) {
					// getAdapterPosition gives the holder's current place in the adapter, which
					// openPhotoDetail forwards as the photo index.
					int position = getAdapterPosition();
					clickListener.openPhotoDetail (position);
				}
			}

			@Override
			public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// The position becomes the item id of each entry, which is how
				// onContextItemSelected learns which photo was pressed; the group id tells the two
				// actions apart.
				int position = getAdapterPosition();
				menu.setHeaderTitle(R.string.photo_context_menu_title);
				if (wallpaperEnabled) {
					menu.add(MENU_GROUP_WALLPAPER, position, Menu.NONE, R.string.photo_context_menu_wallpaper);
				}
				if (shareEnabled) {
					menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.photo_context_menu_share);
				}
			}
		}
	}
	// This adapter handles providing views for the recycler view
	PhotoAdapter adapter;
	// Support for context menu options
	private static final int MENU_GROUP_WALLPAPER = 1;
	/**
	 * These group ids must match the cases in onContextItemSelected, where group 2 is also caught
	 * and consumed without action.
	 */
	private static final int MENU_GROUP_SHARE = 3;
	/**
	 * Photo position held across the asynchronous permission request so that
	 * onRequestPermissionsResult can finish the wallpaper action.
	 */
	private int pendingPosition;
	int appNameId = -1;

	private int lastSelected = -1;
	protected RecyclerView recycler;
	protected RecyclerView.LayoutManager layoutManager;

	/**
	 * Raised just before a wallpaper is handed to the system or another app, and lowered by
	 * WallpaperReceiver or after a failed stream, so the success toast answers only this
	 * activity's own request.
	 */
	private boolean wallpaperPending = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered for the whole life of the activity and unregistered in onDestroy; the two
		// calls must stay paired.
		registerReceiver (wallpaperReceiver, filter);
		// The app name id is only looked up while it still holds its initial -1.
		if (appNameId == -1) {
			appNameId = AppUtils.getAppNameId (this);
		}
		setToolbarTitle (R.string.Gallery170168_activity_title);

		recycler = (RecyclerView) findViewById(R.id.recycler);
		if (recycler != null) {
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			// Column width starts at a third of the shorter screen side and is then widened to
			// fill the row. On a 1080x1920 screen it is min(360, 640) = 360 with spanCount 3. On
			// 1920x1080 it is 360, and 1920/360 = 5 rounds up to 6 because 5 < 5.33, giving a
			// final width of 1920/6 = 320.
			columnWidth = Math.min (display.getWidth() / 3, display.getHeight() / 3);
			spanCount = display.getWidth() / columnWidth;
			if (spanCount < ((double) display.getWidth()) / columnWidth) {
				spanCount++;
			}
			columnWidth = display.getWidth() / spanCount;
			recycler.setHasFixedSize(true);
			// layoutType is private, starts as LAYOUT_GRID and is never reassigned in this class,
			// so the GridLayoutManager with spanCount columns is the one built.
			switch (layoutType) {
				case LAYOUT_LIST:
					layoutManager = new LinearLayoutManager (this);
					break;
				case LAYOUT_GRID:
					layoutManager = new GridLayoutManager (this, spanCount);
					break;
				default:
					layoutManager = new LinearLayoutManager (this);
			}
			recycler.setLayoutManager (layoutManager);
			adapter = new PhotoAdapter (this, columnWidth, this);
			if (layoutType == LAYOUT_GRID) {
				// The spacing decoration is added only for the grid layout.
				recycler.addItemDecoration(new GridSpacingDecoration(this, 4));
			}
			recycler.setAdapter(adapter);
		}
		final LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Ads are requested here and again from onDelayedAdLoad, both into the same container.
		AdManager.loadAd (this, adContainer);
	}
	@Override
	protected void setContentView() {
		setContentView (R.layout.photo_index_main);
	}
	@Override
	public void onDelayedAdLoad () {
		super.onDelayedAdLoad();
		final LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd (this, adContainer);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable (this, "material");
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected String getActivityTitleForAnalytics () {
		return getString (R.string.Gallery170168_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics () {
		return "Photo Index";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	public String [] getParentClassNamesArray() {
		return getResources().getStringArray (R.array.activity_000_classes);
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the adapter position stored by onCreateContextMenu; NO_POSITION (-1)
		// means the holder was unbound when the menu was built, so the item falls through to the
		// superclass.
		int id = item.getItemId();
		if (id != RecyclerView.NO_POSITION) {
			switch (item.getGroupId()) {
				case MENU_GROUP_WALLPAPER: {
					if (wallpaperEnabled) {
						// The request code and position are stored before any dialog or request,
						// because the grant arrives later in onRequestPermissionsResult.
						permissionRequestCode = PERMISSIONS_REQUEST_STORAGE_WALLPAPER;
						pendingPosition = id;
						String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
						int permissionCheck = ContextCompat.checkSelfPermission (this, perm);
						if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
							// When the user has refused before, a dialog explains the need first;
							// OK and Cancel share one listener, and only OK goes on to request the
							// permission.
							if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
								DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog, int which) {
										if (which == DialogInterface.BUTTON_POSITIVE) {
											ActivityCompat.requestPermissions (Gallery170168.this,
													new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
													permissionRequestCode);
										}
									}
								};
								AlertDialog.Builder builder;
								String message = getString(R.string.file_save_permission_request);
								builder = new AlertDialog.Builder(this)
										.setMessage(message)
										.setPositiveButton(android.R.string.ok, clickListener)
										.setNegativeButton(android.R.string.cancel, clickListener);
								builder.create().show();
							} else {
								// Without explanation.
								ActivityCompat.requestPermissions(this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										PERMISSIONS_REQUEST_STORAGE_WALLPAPER);
							}
						} else {
							// Permission is already granted, so the wallpaper is applied at once
							// with the stored position.
							applyWallpaper(pendingPosition);
						}
					}
					break;
				}
				case 2:
					// Group 2 is consumed with no action and still returns true.
					break;
				case MENU_GROUP_SHARE: {
					if (shareEnabled) {
						// getShareIntent returns null when sharing is off or no path is found, and
						// then nothing is started.
						Intent intent = getShareIntent(id);
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	@Override
	public void onDestroy() {
		// Unregistered before super.onDestroy, matching the registration in onCreate.
		unregisterReceiver (wallpaperReceiver);
		super.onDestroy();
	}
	@Override
	public void openPhotoDetail (int position) {
		Class clazz = null;
		try {
			// Fully qualify the class name
			clazz = Class.forName ("com.welbenex.suara.hantu.menyeramkan.terlengkap.Gallery170168_Content");
		} catch (ClassNotFoundException e) {
		}
		if (clazz != null) {
			Intent intent = new Intent(this, clazz);
			// CLEAR_TOP reuses a detail activity already on the back stack, clearing those above
			// it, instead of stacking another; the position travels as the "index_position" extra.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("index_position", position);
			ActivityLauncher.launch(this, intent);
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected (item);
	}
	private int permissionRequestCode;
	private static final int PERMISSIONS_REQUEST_STORAGE_WALLPAPER = 2;
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_STORAGE_WALLPAPER: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Uses the position parked by onContextItemSelected; a denial leaves nothing
					// done and shows no message.
					applyWallpaper(pendingPosition);
				}
				return;
			}
		}
		// Other request codes go to the superclass; the wallpaper code returns before reaching it.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	private int columnWidth = 0;
	private int spanCount = 0;
	private int layoutType = LAYOUT_GRID;
	protected static final int LAYOUT_LIST = 0;
	protected static final int LAYOUT_GRID = 1;
	final class WallpaperReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive (Context context, Intent intent) {
			// Only a change this activity asked for produces the toast; the flag is then cleared
			// so later changes stay silent.
			if (wallpaperPending) {
				Toast.makeText (context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	/**
	 * This method will apply the photo, based on position, passed in as an image
	 * wallpaper.
	 * @param position position of the image for which we want to apply as wallpaper.
	 */
	private void applyWallpaper(int position) {
		if (!wallpaperEnabled) {
			return;
		}
		// On API 9 and later, or when DeviceQuirks requires a chooser, the work goes through
		// attachAsWallpaper; the direct setStream below runs only otherwise.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || DeviceQuirks.requiresChooser ()) {
			attachAsWallpaper (position);
			return;
		}
		String localUrl = getPhotoPath (position);
		if (localUrl != "") {
			try {
				// Raised before setStream so the resulting ACTION_WALLPAPER_CHANGED broadcast
				// finds it set, and lowered again if the asset cannot be read.
				wallpaperPending = true;
				InputStream is = getResources().getAssets().open(localUrl);
				WallpaperManager wm = WallpaperManager.getInstance(this);
				wm.setStream(is);
				is.close();
				getActivityTitleForAnalytics();
			} catch (IOException e) {
				wallpaperPending = false;
				Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
			}
		}
	}
	private void attachAsWallpaper (int position) {
		if (!wallpaperEnabled) {
			return;
		}
		String localUrl = getPhotoPath (position);
		if (localUrl != "") {
			// The asset is copied into public storage first, because the chooser is handed a media
			// Uri backed by a real file; that copy's path is then turned into a content Uri.
			Uri fileUri = saveImage (position, wallpaperEnabled);
			Uri mediaUri = findOrInsertMediaUri (this, new File (fileUri.getPath ()));
			// No Uri means neither the MediaStore nor the file itself could supply one, and no
			// chooser is shown.
			if (mediaUri != null) {
				Intent intent = new Intent (Intent.ACTION_ATTACH_DATA);
				intent.setDataAndType (mediaUri, "image/*");
				intent.putExtra ("mimeType", "image/*");
				// The chosen app is granted read and write access to the Uri for this intent.
				intent.addFlags (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				Intent chooserIntent =
						Intent.createChooser (intent, getString (R.string.set_as_chooser_title));
				chooserIntent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
				getActivityTitleForAnalytics();
				try {
					// The chosen app's ACTION_WALLPAPER_CHANGED broadcast shows the success toast.
					wallpaperPending = true;
					startActivity (chooserIntent);
				} catch (ActivityNotFoundException e) {
					// With no app able to handle the chooser, a device-specific fallback is used
					// if one exists; otherwise the asset is streamed straight into
					// WallpaperManager, as in applyWallpaper.
					if (DeviceQuirks.hasFallback ()) {
						DeviceQuirks.openFallback (this);
						return;
					}
					try {
						if (localUrl != "") {
							try {
								wallpaperPending = true;
								InputStream is = getResources().getAssets().open(localUrl);
								WallpaperManager wm = WallpaperManager.getInstance(this);
								wm.setStream(is);
								is.close();
								getActivityTitleForAnalytics();
							} catch (IOException e2) {
								wallpaperPending = false;
								Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
							}
						}
					} catch (NullPointerException npe) {
						return;
					}
				}
			}
		}
	}
	/**
	 * Saves the photo at the given position into the public pictures directory and returns its file Uri.
	 * @param position position of image to be saved
	 */
	private Uri saveImage (int position, boolean forWallpaper) {
		String localUrl = getPhotoPath (position);
		if (localUrl != "") {
			// The asset path is parsed only so its last segment can serve as a file name.
			Uri fileUri = Uri.parse (localUrl);
			if (fileUri != null) {
				// We have the Uri, now lets give it a file name
				String fileNameBase = fileUri.getLastPathSegment();
				// The extension runs from the last dot, e.g. "photo.png" gives ".png"; wallpaper
				// copies keep that extension but are renamed "wallpaper".
				String ext = fileNameBase.substring(fileNameBase.lastIndexOf("."));
				if (forWallpaper) {
					// then we need to create a separate wallpaper name
					if (fileNameBase == null || "".equals (fileNameBase)) {
						fileNameBase = "wallpaper";
						ext = ".jpg";
					} else {
						// Keep only the extension of the original file name
						ext = fileNameBase.substring(fileNameBase.lastIndexOf("."));
						fileNameBase = "wallpaper";
					}
				} else {
					// This is for normal photo saving
					if (fileNameBase == null || "".equals (fileNameBase)) {
						fileNameBase = "image";
						ext = ".jpg";
					}
				}
				// Get a file name, external to app, in photos dir
				File picturesDir;
				// API 8 and later use the public pictures directory, while older releases build
				// the same Pictures path under external storage by hand; both end in one app-named
				// subfolder.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					picturesDir = new File (
							Environment.getExternalStoragePublicDirectory (
									Environment.DIRECTORY_PICTURES), File.separator + "SUARA HANTU");
				} else {
					picturesDir = new File (
							Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "SUARA HANTU");
				}
				if (! picturesDir.exists()) {
					// Created on demand, together with any missing parent folders.
					picturesDir.mkdirs();
				}
				// Create the file based on Uri and external storage directory
				String photoFilePath = picturesDir.getAbsolutePath();
				if (photoFilePath != null) {
					// Picks a name not yet taken in the folder, so earlier saves are kept rather
					// than overwritten.
					String photoFileUri = buildUniqueFileUri (photoFilePath, fileNameBase, ext);
					if (photoFileUri != null) {
						fileUri = Uri.parse (photoFileUri);
					} else {
						fileUri = null;
					}
				} else {
					fileUri = null;
				}
				if (fileUri != null) {
					File photoFile = new File (fileUri.getPath());
					try {
						// openFd gives a descriptor over the asset, which copyAssetToFile streams
						// into the new file.
						copyAssetToFile (getResources().getAssets().openFd (localUrl), photoFile);
						// Add the image to the system gallery
						Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
								fileUri);
						// The scan broadcast asks the media scanner to index the new file so it
						// appears in the system gallery.
						sendBroadcast(intent);
					} catch (IOException e) {
						e.printStackTrace ();
						// A partial copy is removed on error.
						photoFile.delete();
					}
				}
				// A failed copy is deleted, so the caller finds no file at this Uri and shows no
				// chooser.
				return fileUri;
			}
		}
		return null;
	}
	private static Uri findOrInsertMediaUri (Context context, File newImage) {
		String filePath = newImage.getAbsolutePath();
		// Looks up an existing MediaStore row by the file's absolute path in the DATA column, so a
		// file saved earlier is reused rather than inserted twice.
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Images.Media._ID},
				MediaStore.Images.Media.DATA + "=? ",
				new String[]{filePath}, null);
		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			cursor.close();
			// Builds the content Uri from the row id, e.g. id 42 gives EXTERNAL_CONTENT_URI
			// followed by "/42".
			return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
		} else {
			if (cursor != null) {
				cursor.close();
			}
			// image isn't published yet
			if (newImage.exists()) {
				// Android 10 and later refuse a row given by its _data path: the copy is handed
				// on through the app's own FileProvider instead.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// The authority is the package name plus ".fileprovider", which has to match a
					// FileProvider declared for this app.
					return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", newImage);
				}
				// add the image to the media store
				ContentValues values = new ContentValues();
				// Before Android 10 a new row is created from the path alone, and insert returns
				// its Uri.
				values.put(MediaStore.Images.Media.DATA, filePath);
				return context.getContentResolver().insert(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						values);
			} else {
				// No file exists on disk, so there is nothing to publish and the caller shows no
				// chooser.
				return null;
			}
		}
	}
	private static String buildUniqueFileUri (String photoFilePath, String baseFileName, String fileExtension) {
		File file;
		String fileName = baseFileName + fileExtension;
		file = new File (photoFilePath, fileName);
		// Tries the bare name first, then appends 1, 2, ... before the extension; with
		// "wallpaper.jpg" and "wallpaper1.jpg" present, the result is "wallpaper2.jpg".
		for (int i = 1; file.exists(); i++) {
			fileName = baseFileName + i + fileExtension;
			file = new File (photoFilePath, fileName);
		}
		return "file://" + photoFilePath + File.separator + fileName;
	}
	private static void copyAssetToFile (AssetFileDescriptor afd, File targetFile) throws IOException {
		InputStream is = null;
		// Copies in 8 KB chunks until read returns -1 at the end of the asset.
		byte[] buf = new byte [8192];
		OutputStream os = null;
		try {
			is = new BufferedInputStream(afd.createInputStream());
			os = new BufferedOutputStream(new FileOutputStream (targetFile));
			int numRead;
			while ((numRead = is.read (buf)) != -1) {
				os.write (buf, 0, numRead);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Logged, then rethrown so that saveImage can delete the partial file.
			throw e;
		} finally {
			// Both streams are closed here whether or not the copy succeeded, and a failure while
			// closing is also rethrown.
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (IOException e2) {
				e2.printStackTrace();
				throw e2;
			}
		}
	}
	private String getPhotoPath (int position) {
		// Reads the full photo list rather than the adapter's index list and prefixes the same
		// asset folder the thumbnails use; position must be a valid index into this array.
		String [] fileNames = getResources().getStringArray (R.array.Gallery170168_photo_files);
		return fileNames [position] != "" ? "Gallery170168/gallery_8/" + fileNames [position] : "";
	}
	private Intent getShareIntent(int position) {
		if (!shareEnabled) {
			return null;
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/jpeg");
		String localUrl = getPhotoPath (position);
		if (localUrl != "") {
			// The asset path is appended to the app's asset provider authority, so the receiving
			// app reads the photo through that provider without any saved copy.
			Uri photoFileUri = Uri.parse ("content://com.welbenex.suara.hantu.menyeramkan.terlengkap.provider.FileAssetProvider/".concat(localUrl));
			shareIntent.putExtra(Intent.EXTRA_STREAM, photoFileUri);
			// Wrapped in a chooser titled from share_using, so the user picks the target each
			// time.
			return Intent.createChooser(shareIntent, getString (R.string.share_using));
		}
		return null;
	}
}
