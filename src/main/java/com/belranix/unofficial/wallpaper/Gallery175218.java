/*
 * Shows the gallery's bundled image assets as a grid of thumbnails. A tap opens a separate photo
 * activity. A long press offers a context menu to set the photo as wallpaper or to share it.
 * Setting a wallpaper needs storage permission, so the chosen position is saved in
 * selectedPosition while the permission request runs and is picked up again in
 * onRequestPermissionsResult. The wallpaperPending flag is shared between the direct
 * WallpaperManager path and WallpaperSetReceiver, which shows a success toast when the
 * wallpaper-changed broadcast arrives.
 */
package com.belranix.unofficial.wallpaper;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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

public class Gallery175218 extends AndromoActivity implements PhotoClickListener {

	/**
	 * Static because the nested static PhotoViewHolder reads these flags to decide which context
	 * menu entries to add.
	 */
	private static boolean canShare = true;
	private static boolean canSetWallpaper = !FeatureFlags.isWallpaperDisabled();
	private static AndromoActivity.AdHelper adsHelper = new AndromoActivity.AdHelper();
	PhotoAdapter adapter;
	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	/**
	 * Set to 2 before a permission request, and the rationale dialog reuses it, so it must match
	 * the case handled in onRequestPermissionsResult.
	 */
	int pendingRequestCode;
	/**
	 * Holds the adapter position across the asynchronous permission request, so setAsWallpaper can
	 * run later with the right photo.
	 */
	private int selectedPosition;
	int categoryId = -1;
	private int lastIndex = -1;

	/**
	 * Set only just before a direct WallpaperManager call, so the receiver toasts only for
	 * wallpaper changes this activity started.
	 */
	private boolean wallpaperPending = false;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
	/**
	 * Both values are computed from the display size in onCreate. columnWidth also becomes the
	 * square thumbnail size.
	 */
	private int columnWidth = 0;
	private int spanCount = 0;
	/**
	 * 1 selects a grid with spacing decoration; 0 or any other value selects a vertical list.
	 */
	private int layoutType = 1;

	private Uri exportPhoto(int index, boolean wallpaper) {
		String assetPath = this.getPhotoPath(index);
		String newPhotoUrl = null;
		Uri uri = null;
		File outFile = null;
		if (assetPath != "") {
			Uri externalUri = Uri.parse(assetPath);
			if (externalUri != null) {
				String fileName = externalUri.getLastPathSegment();
				String extension = fileName.substring(fileName.lastIndexOf("."));
				if (wallpaper) {
					if (fileName != null && !"".equals(fileName)) {
						extension = fileName.substring(fileName.lastIndexOf("."));
						fileName = "wallpaper";
					}
					else {
						fileName = "wallpaper";
						extension = ".jpg";
					}
				}
				else {
					if (fileName == null || "".equals(fileName)) {
						fileName = "image";
						extension = ".jpg";
					}					
				}
				//create local copy of file so that it can be scanned
				File saveDir;
				// getExternalStoragePublicDirectory exists only from API 8, so older devices build
				// the same Pictures path by hand.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					saveDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Wedding Invitations Creative");
				}
				else {
					saveDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Wedding Invitations Creative");
				}
				// The mkdirs result is not checked. If the folder can't be created, the
				// FileOutputStream in copyAsset throws, and uri ends up null.
				if (!saveDir.exists()) {
					saveDir.mkdirs();
				}
				newPhotoUrl = saveDir.getAbsolutePath();
				if (newPhotoUrl != null) {
					newPhotoUrl = buildUniqueFileUrl(newPhotoUrl, fileName, extension);
				}
				if (newPhotoUrl != null) {
					uri = Uri.parse(newPhotoUrl);
					if (uri != null) {
						outFile = new File(uri.getPath());
					}
				}
				if (outFile != null) {
					try {
						copyAsset(this.getResources().getAssets().openFd(assetPath), outFile);
						// Asks for a media scan so the file can get a MediaStore row, which
						// setAsWallpaper then looks up.
						this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
					} catch (IOException e) {
						e.printStackTrace();
						uri = null;
					}
				}
			}
		}
		return uri;
	}

	private static String buildUniqueFileUrl(String dirPath, String fileName, String extension) {
		File f = new File(dirPath, fileName + extension);
		int index = 0;
		while (f.exists()) {
			index++;
			f = new File(dirPath, fileName + index + extension);
		}
		return "file://" + dirPath + File.separator + f.getName();
	}

	/**
	 * Streams in 8 KB chunks. Errors are logged and rethrown, so exportPhoto skips the media scan
	 * and returns null when the copy fails.
	 */
	private static void copyAsset(AssetFileDescriptor assetFd, File outFile) throws IOException {
		final byte[] buffer = new byte[8192];
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new BufferedInputStream(assetFd.createInputStream());
			// FileOutputStream creates outFile, or truncates it if it already exists.
			out = new BufferedOutputStream(new FileOutputStream(outFile));
			int len = -1;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}


	/**
	 * Indexes the full-size photo_files array, while the adapter builds thumbnails from
	 * photo_index_files at the same position, so both arrays must list photos in the same order.
	 * An empty entry yields "".
	 */
	private String getPhotoPath(int index) {
		String photoAsset = "";
		String[] photos = this.getResources().getStringArray(R.array.Gallery175218_photo_files);
		if (!"".equals(photos[index])) {
			photoAsset = "Gallery175218/gallery_860223_693820_175218/" + photos[index];
		}
		return photoAsset;
	}

	private void setAsWallpaper(int index) {
		if (canSetWallpaper) {
			// On releases before Gingerbread, unless direct setting is flagged unsupported, the
			// asset is streamed straight into WallpaperManager with no copy to storage.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.isDirectSetUnsupported()) {
				String assetPath = this.getPhotoPath(index);
				if (assetPath != "") {

					try {								
						// Raised before the call so the wallpaper-changed broadcast finds it set.
						// It is lowered again on failure, so a later unrelated change shows no
						// toast.
						wallpaperPending = true;
						InputStream is = this.getResources().getAssets().open(assetPath);
						try {
							WallpaperManager.getInstance(this).setStream(is);
						} finally {
							is.close();
						}
						Analytics.logEvent("Photo", "Set as wallpaper", assetPath);
						Analytics.logEvent("Photo", "Set as wallpaper");
					} catch (IOException e) {
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();

					}
				}
			}
			else {
				if (canSetWallpaper) {

					String assetPath = getPhotoPath(index);
					if (assetPath != "") {
						// Newer releases hand a MediaStore content Uri to a chooser, so the asset
						// must first exist as a real file.
						Uri saveUri = exportPhoto(index, canSetWallpaper);
						if (saveUri == null) {
							Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
							return;
						}

						File savedFile = new File(saveUri.getPath());
						String filePath = savedFile.getAbsolutePath(); 
						ContentResolver resolver = getContentResolver();
						// The media scan requested in exportPhoto runs asynchronously and may not
						// have finished. So the row is looked up by its file path, and inserted
						// directly when it is missing but the file exists.
						Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",
								new String[] {filePath}, null);
						Uri contentUri = null;
						if (cursor != null && cursor.moveToFirst()) {
							int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
							contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
						} else if (savedFile.exists()) {
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.DATA, filePath);
							contentUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						}
						if (cursor != null) {
							cursor.close();
						}
						if (contentUri != null) {    

								// ATTACH_DATA lets the user pick any app that accepts an image,
								// such as a wallpaper or contact-photo setter. The grant flags let
								// that app open the content Uri.
								Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
								intent.setDataAndType(contentUri, "image/*");
								intent.putExtra("mimeType", "image/*");
								intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
								Intent chooserIntent = Intent.createChooser(intent, this.getString(R.string.set_as_chooser_title));
								chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								Analytics.logEvent("Photo", "Set picture as", assetPath);
								Analytics.logEvent("Photo", "Set picture as");
								try {							
									this.startActivity(chooserIntent);
								}
								catch (ActivityNotFoundException e) {
									if (WallpaperSupport.hasAlternativePicker()) {
										WallpaperSupport.showAlternativePicker(this);
									}
									else {
										try {
											if (assetPath != "") {

												try {								
													wallpaperPending = true;
													InputStream is = this.getResources().getAssets().open(assetPath);
													try {
														WallpaperManager.getInstance(this).setStream(is);
													} finally {
														is.close();
													}
													Analytics.logEvent("Photo", "Set as wallpaper", assetPath);
													Analytics.logEvent("Photo", "Set as wallpaper");
												} catch (IOException ex) {
													wallpaperPending = false;
													Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
												}
											}
										} catch (NullPointerException ex) {
											// fallback failed; nothing more to do
										}
									}

								}
							}
						}
					}
				}

		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Menu item ids carry the adapter position and group ids carry the action, as added in
	 * PhotoViewHolder.onCreateContextMenu: 1 is wallpaper and 3 is share. An item id of -1, which
	 * is what getAdapterPosition returns when the holder has no position, is passed to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId != -1) {
			switch (item.getGroupId()) {
			case 1:
				if (canSetWallpaper) {
					boolean shouldPrompt;
					this.pendingRequestCode = 2;
					this.selectedPosition = itemId;
					// Without permission, a rationale dialog is shown only when the system says
					// one is due. Otherwise permission is requested directly, or setAsWallpaper
					// runs at once when permission is already held.
					if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
						if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							shouldPrompt = true;
						}
						else {
							shouldPrompt = false;
						}
					}
					else {
						shouldPrompt = false;
					}
					if (!shouldPrompt) {
						if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
							ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
						}
						else {
							this.setAsWallpaper(this.selectedPosition);
						}
					}
					else {
						String message = this.getString(R.string.file_save_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Gallery175218.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Gallery175218.this.pendingRequestCode);
									break;
								default:
									//canceled
									break;
								}
							}
						};
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener);
						builder.create().show();
					}

					return true;
				}
				break;
			case 2:
				break;
			case 3:
				if (canShare) {
					Intent subIntent = null;
					if (canShare) {
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("image/jpeg");
						String assetPath = this.getPhotoPath(itemId);
						if (assetPath != "") {
							// Sharing points at a content Uri on the app's asset provider followed
							// by the asset path, so no copy to storage and no storage permission
							// are needed. The MIME type is always image/jpeg, whatever the file's
							// extension.
							sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.belranix.unofficial.wallpaper.provider.FileAssetProvider/" + assetPath));
							subIntent = Intent.createChooser(sendIntent, this.getString(R.string.share_using));
						}
					}
					if (subIntent != null) {
						this.startActivity(subIntent);
					}
					return true;
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
		}
		else {
			return super.onContextItemSelected(item);
		}
		// Reached for group 2, and for groups 1 or 3 when their feature flag is off, so those
		// items still count as handled.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered here and unregistered in onDestroy, so the receiver lives for the whole
		// activity, including while another app sets the wallpaper.
		this.registerReceiver(wallpaperReceiver, wallpaperFilter);
		
		if (this.categoryId == -1) {
			this.categoryId = PhotoIdResolver.resolve(this);
		}
		
		setContentViewWithTaskManager();		
		recyclerView = findViewById(R.id.recycler);
		if (recyclerView != null) {
			Display dsp = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			// Picks the number of columns by rounding up, so no column is wider than a third of
			// the shorter screen side. At 1000x1920: min(333, 640) = 333, 1000/333 = 3, which is
			// less than 3.003, so spanCount becomes 4 and columnWidth 250. At 1080x1920 this gives
			// exactly 3 columns of 360.
			columnWidth = Math.min(dsp.getWidth()/3, dsp.getHeight()/3);
			spanCount = dsp.getWidth()/columnWidth;
			if (spanCount < ((double)dsp.getWidth()/columnWidth)) {
				spanCount++;
			}
			columnWidth = dsp.getWidth()/spanCount;
			recyclerView.setHasFixedSize(true);
			switch(layoutType) {
			case 0:
				layoutManager = new LinearLayoutManager(this);
				break;
			case 1:
				layoutManager = new GridLayoutManager(this, spanCount);
				break;
			default:
				layoutManager = new LinearLayoutManager(this);				
			}
			recyclerView.setLayoutManager(layoutManager);
			
			// The adapter gets columnWidth as the square thumbnail size and this activity as the
			// click listener.
			adapter = new PhotoAdapter(this, columnWidth, this);
			if (layoutType == 1) {
				recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0f));
			}
			recyclerView.setAdapter(adapter);
		}
		AdBanner.load(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(this.wallpaperReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	/**
	 * Only request code 2 is handled here. A denial or an empty result does nothing; any other
	 * code goes to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch(requestCode) {
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsWallpaper(this.selectedPosition);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		return;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected String getActivityTypeName() {
		return "Photo Index";
	}

	@Override
	protected String getActivityTitle() {
		return this.getString(R.string.Gallery175218_activity_title);
	}

	@Override
	protected boolean shouldShowAd() {
		return adsHelper.shouldShow(this, "none");
	}

	@Override
	protected boolean isHomeScreen() {
		return false;
	}

	@Override
	public String[] getActivityClasses() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected void applyContentView() {
		setContentView(R.layout.photo_index_main);
	}

	@Override
	public void refreshAds() {
		super.refreshAds();
		
		AdBanner.load(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public void openPhoto(int index) {
		// The content activity is loaded by class name. If it is missing, the tap is silently
		// ignored. CLEAR_TOP reuses an existing instance, and the index_position extra tells it
		// which photo to show.
		try {
			Class<?> resolvedClass = Class.forName("com.belranix.unofficial.wallpaper.Gallery175218_Content");
			Intent intent = new Intent(this, resolvedClass);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("index_position", index);
			ActivityLauncher.start(this, intent);
		} catch (ClassNotFoundException e) {

		}
	}
	
	/**
	 * The item count comes from the photo_index_files array. Each position shows the thumbnail of
	 * the asset at that index under the gallery's asset folder.
	 */
	public static final class PhotoAdapter extends RecyclerView.Adapter {

		private ImageCache imageCache = null;
		int fileListResId = R.array.Gallery175218_photo_index_files;
		private final LayoutInflater inflater;
		Resources resources;
		String[] photoFiles;		
		private PhotoClickListener listener;
		private int thumbSize;

		public PhotoAdapter(Context context, int thumbSize, PhotoClickListener listener) {
			this.inflater = LayoutInflater.from(context);
			this.imageCache = ImageCache.getInstance(context);
			this.resources = context.getResources();
			this.photoFiles = this.resources.getStringArray(this.fileListResId);	
			this.thumbSize = thumbSize;
			this.listener = listener;
		}		

		@Override
		public int getItemCount() {
			return this.photoFiles.length;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			PhotoViewHolder vh = (PhotoViewHolder)holder;
			if (vh != null && vh.thumbnail != null) {
				String assetPath = "Gallery175218/gallery_860223_693820_175218/" + this.photoFiles[position];

				BitmapDrawable d = null;
				ThumbnailTask task = new ThumbnailTask(vh.thumbnail, assetPath);

				// The view is tagged with its asset path before the cache lookup. When the cache
				// returns a drawable at once, it is shown and the tag cleared. Otherwise the
				// ThumbnailTask passed in is left to fill the view.
				vh.thumbnail.setTag(assetPath);
				d = this.imageCache.getThumbnail(assetPath, task);

				if (d != null) {
					vh.thumbnail.setImageDrawable(d);
					vh.thumbnail.setTag(null);
				}
			}

		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {	
			View v;
			v =
					LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);

			return new PhotoViewHolder(v, this.thumbSize, this.listener);
		}

		/**
		 * Sizes the thumbnail as a square of thumbSize. A tap forwards the adapter position to the
		 * listener. The context menu is attached only when wallpaper or share is enabled.
		 */
		public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

			ImageView thumbnail = null;

			private PhotoClickListener listener;

			public PhotoViewHolder(View view, int thumbSize, PhotoClickListener listener) {
				super(view);
				this.listener = listener;
				view.setOnClickListener(this);
				if (canSetWallpaper || canShare) {
					view.setOnCreateContextMenuListener(this);
				}
				this.thumbnail = view.findViewById(R.id.thumbnail);
				if (this.thumbnail != null) {
					this.thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbSize, thumbSize));
				}
				
			}

			@Override
			public void onClick(View view) {
				if (this.listener != null) {
					int position = getAdapterPosition();
					this.listener.openPhoto(position);
				}
			}

			@Override
			public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				int curPos = this.getAdapterPosition();
				menu.setHeaderTitle(R.string.photo_context_menu_title);
				if (canSetWallpaper) {
					// The group id carries the action and the item id carries the position;
					// onContextItemSelected reads both back.
					menu.add(1, curPos, 0, R.string.photo_context_menu_wallpaper);
				}
				if (canShare) {
					menu.add(3, curPos, 0, R.string.photo_context_menu_share);
				}
			}
		}		
	}
	/**
	 * Shows the success toast only when wallpaperPending is set and then clears it. The
	 * ATTACH_DATA chooser path never sets the flag, so wallpapers set through another app show no
	 * toast here.
	 */
	private final class WallpaperSetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}

		}
	}

}
