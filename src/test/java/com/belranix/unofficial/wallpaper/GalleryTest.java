/*
 * Robolectric tests of the gallery screen: launching it through the manifest's launcher intent,
 * the grid of thumbnails that ThumbnailTask decodes, a tap that opens Gallery175218_Content at
 * that position, and the long-press menu whose share item hands the photo to other apps through
 * FileAssetProvider. The static helpers start the gallery, find cells, drive the menu and read
 * streams and assets, and WallpaperTest imports them. Images are matched by the pixel at their
 * centre rather than as whole bitmaps, because thumbnails may be downsampled.
 */
package com.belranix.unofficial.wallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Robolectric runs queued main-looper work only when a test idles the looper, which is why the
 * helpers below idle it after every action.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	/**
	 * Must match the folder prefix that Gallery175218_Content and the share URI use.
	 */
	static final String PHOTO_DIR = "Gallery175218/gallery_860223_693820_175218/";

	/** Starts the activity that the manifest declares as the launcher. */
	static Gallery175218 startGallery() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The launcher comes from the manifest rather than a named class, so the cast below fails
		// if the declared launcher is no longer Gallery175218.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> start = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() runs create, start and resume and makes the window visible, so the grid is laid
		// out and its cells exist.
		return (Gallery175218) Robolectric.buildActivity(start, launch).setup().get();
	}

	static View cell(Activity gallery, int position) {
		// getChildAt counts only laid-out children, so a position works only while that cell is on
		// screen.
		return ((RecyclerView) gallery.findViewById(R.id.recycler)).getChildAt(position);
	}

	/** Long-presses a cell and gives the context menu that opens. */
	static AlertDialog longPress(Activity gallery, int position) {
		cell(gallery, position).performLongClick();
		// Idling lets the menu dialog be shown before it is fetched as the latest dialog.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void choose(AlertDialog menu, int item) {
		// Presses the list entry at that index and then runs the work that the click queued.
		shadowOf(menu).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static byte[] readAll(InputStream in) throws IOException {
		try (InputStream stream = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies in 4096-byte chunks until read returns -1 at the end of the stream.
			for (int n; (n = stream.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
	}

	static byte[] asset(String name) throws IOException {
		return readAll(RuntimeEnvironment.getApplication().getAssets().open(PHOTO_DIR + name));
	}

	private static int centrePixel(Bitmap bitmap) {
		// Example: a 200x100 bitmap is sampled at (100, 50).
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	private static int assetPixel(String name) throws IOException {
		byte[] bytes = asset(name);
		return centrePixel(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
	}

	@Test
	public void launcherShowsGridOfDecodedPhotos() throws Exception {
		// Each thumbnail is decoded by its task here, not taken from an earlier test's cache.
		ReflectionHelpers.setStaticField(ImageCache.class, "instance", null);
		Gallery175218 gallery = startGallery();
		String[] photos = gallery.getResources().getStringArray(R.array.Gallery175218_photo_index_files);
		RecyclerView grid = gallery.findViewById(R.id.recycler);

		assertEquals(gallery.getString(R.string.Gallery175218_activity_title), gallery.getTitle().toString());
		assertTrue(grid.getLayoutManager() instanceof GridLayoutManager);
		// Every photo has a cell on screen at once, so the child count equals the photo count.
		assertEquals(photos.length, grid.getChildCount());
		for (int i = 0; i < photos.length; i++) {
			ImageView thumbnail = cell(gallery, i).findViewById(R.id.thumbnail);
			// Polls up to 500 times 10 ms, about 5 seconds, giving the background decode time to
			// finish and its onPostExecute time to run on the idled looper.
			for (int wait = 0; wait < 500 && thumbnail.getDrawable() == null; wait++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(assetPixel(photos[i]), centrePixel(((BitmapDrawable) thumbnail.getDrawable()).getBitmap()));
		}
		// The launcher screen must leave its ad area gone, which AdBanner does when shouldShowAd
		// is false.
		assertEquals(View.GONE, gallery.findViewById(R.id.contentAdLayout).getVisibility());
	}

	@Test
	public void tapOpensThatPhoto() throws Exception {
		Gallery175218 gallery = startGallery();
		cell(gallery, 1).performClick();

		// The tap only records the intent, so the content screen is built from that intent here.
		Intent started = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Gallery175218_Content.class.getName(), started.getComponent().getClassName());
		assertEquals(1, started.getIntExtra("index_position", -1));

		Activity content = Robolectric.buildActivity(Gallery175218_Content.class, started).setup().get();
		ImageView photo = content.findViewById(R.id.photo);
		String second = gallery.getResources().getStringArray(R.array.Gallery175218_photo_files)[1];
		// The full-size photo must show the second file of the list that the content screen reads.
		assertEquals(assetPixel(second), centrePixel(((BitmapDrawable) photo.getDrawable()).getBitmap()));
	}

	@Test
	public void longPressOffersMenuAndShareHandsOverTheAsset() throws Exception {
		Gallery175218 gallery = startGallery();
		AlertDialog menu = longPress(gallery, 2);

		assertEquals(gallery.getString(R.string.photo_context_menu_title), shadowOf(menu).getTitle().toString());
		// The menu dialog's list holds MenuItems, with the wallpaper entry first and share second.
		MenuItem wallpaper = (MenuItem) menu.getListView().getAdapter().getItem(0);
		MenuItem share = (MenuItem) menu.getListView().getAdapter().getItem(1);
		assertEquals(gallery.getString(R.string.photo_context_menu_wallpaper), wallpaper.getTitle().toString());
		assertEquals(gallery.getString(R.string.photo_context_menu_share), share.getTitle().toString());
		// The group and item ids are pinned, so a change in how menu items are numbered fails
		// here.
		assertEquals(1, wallpaper.getGroupId());
		assertEquals(3, share.getGroupId());
		assertEquals(2, share.getItemId());

		// Index 1 is the share entry.
		choose(menu, 1);
		Intent chooser = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(gallery.getString(R.string.share_using), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String name = gallery.getResources().getStringArray(R.array.Gallery175218_photo_files)[2];
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The URI is the provider authority followed by the asset path, which FileAssetProvider
		// opens after dropping the leading slash.
		assertEquals("content://com.belranix.unofficial.wallpaper.provider.FileAssetProvider/" + PHOTO_DIR + name, stream.toString());
		// Reading through the resolver goes through openAssetFile, and the bytes must equal the
		// packaged asset.
		assertArrayEquals(asset(name), readAll(gallery.getContentResolver().openInputStream(stream)));
		// getType must guess image/jpeg from the file name.
		assertEquals("image/jpeg", gallery.getContentResolver().getType(stream));

		try {
			// Appending to the photo's path names an asset that does not exist, so openFd's
			// IOException must surface as FileNotFoundException.
			gallery.getContentResolver().openInputStream(Uri.withAppendedPath(stream, "missing.jpg"));
			fail("a missing asset must be refused");
		} catch (FileNotFoundException expected) {
		}
	}
}
