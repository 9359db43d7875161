/*
 * Robolectric tests of the long-press "set as wallpaper" entry. With storage permission, the photo
 * is copied to a Pictures folder, announced to the media scanner and offered through an
 * ATTACH_DATA chooser. When nothing handles that intent, either the system picker opens or the
 * wallpaper is set directly, and only a direct set is toasted on a change broadcast. Without
 * permission the app asks for it, after a denial shows a rationale dialog first, and acts only on
 * a grant. The tests reuse GalleryTest's helpers and check results through shadows.
 */
package com.belranix.unofficial.wallpaper;

import static com.belranix.unofficial.wallpaper.GalleryTest.asset;
import static com.belranix.unofficial.wallpaper.GalleryTest.choose;
import static com.belranix.unofficial.wallpaper.GalleryTest.longPress;
import static com.belranix.unofficial.wallpaper.GalleryTest.readAll;
import static com.belranix.unofficial.wallpaper.GalleryTest.startGallery;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

	/**
	 * Index of the wallpaper entry in the long-press menu; share sits at index 1.
	 */
	private static final int SET_AS_WALLPAPER = 0;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The folder that copies are expected in, so its name must match the one the gallery writes
	 * to.
	 */
	private final File saveDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Wedding Invitations Creative");

	private void grantStorage() {
		// Granting at application level lets the gallery's permission check pass without a
		// request.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private static String photo(int position) {
		return RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Gallery175218_photo_files)[position];
	}

	@Test
	public void grantedCopiesThePhotoAndOffersSetAs() throws Exception {
		grantStorage();
		Gallery175218 gallery = startGallery();
		// This is the first save, so the copy takes the plain name.
		choose(longPress(gallery, 1), SET_AS_WALLPAPER);

		File copy = new File(saveDir, "wallpaper.jpg");
		assertArrayEquals(asset(photo(1)), readAll(new FileInputStream(copy)));
		// The first recorded broadcast is the media scan, and the path of its data URI is the
		// copy.
		Intent scan = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(copy.getAbsolutePath(), scan.getData().getPath());
		Intent chooser = shadowOf(gallery).getNextStartedActivity();
		assertEquals(gallery.getString(R.string.set_as_chooser_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
		// ATTACH_DATA carries a media-store content URI, not the file path.
		assertTrue(attach.getData().toString().startsWith("content://media/external/images/media/"));

		// A name already taken gets a number.
		choose(longPress(gallery, 3), SET_AS_WALLPAPER);
		// wallpaper.jpg is already taken, so the second copy becomes wallpaper1.jpg.
		assertArrayEquals(asset(photo(3)), readAll(new FileInputStream(new File(saveDir, "wallpaper1.jpg"))));
	}

	@Test
	public void withNoAppForSetAsThePickerOpensElseTheWallpaperIsSetAndOnlyThatChangeIsToasted() throws Exception {
		grantStorage();
		Gallery175218 gallery = startGallery();
		// With activity checks on, starting an intent that nothing resolves fails, so ATTACH_DATA
		// has no handler while the registered picker does.
		shadowOf(app).checkActivities(true);
		ResolveInfo picker = new ResolveInfo();
		picker.activityInfo = shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("system", "system.Picker"));
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SET_WALLPAPER), picker);

		choose(longPress(gallery, 0), SET_AS_WALLPAPER);
		// At the test's platform version, from Android 4.4 onward, the picker takes over.
		assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(gallery).getNextStartedActivity().getAction());

		gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		// Opening the picker sets nothing itself, so a change broadcast after it brings no toast.
		assertEquals(0, ShadowToast.shownToastCount());

		// The menu opens before the version is faked, so only the choice runs as on Android 4.3.
		android.app.AlertDialog menu = longPress(gallery, 4);
		// Saved so the real version comes back even if choose throws.
		int sdk = Build.VERSION.SDK_INT;
		// Before Android 4.4 no system picker is relied on.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR2);
		try {
			choose(menu, SET_AS_WALLPAPER);
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		// The direct set stored a bitmap as the system wallpaper.
		assertNotNull(shadowOf(WallpaperManager.getInstance(gallery)).getBitmap(WallpaperManager.FLAG_SYSTEM));

		gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		// Two change broadcasts still give only one toast, once for the direct set.
		gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(gallery.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutPermissionItIsAskedForAndOnlyAGrantSetsTheWallpaper() throws Exception {
		Gallery175218 gallery = startGallery();
		ShadowActivity shadow = shadowOf(gallery);
		String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

		choose(longPress(gallery, 2), SET_AS_WALLPAPER);
		// Request code 2 is the one the gallery's onRequestPermissionsResult answers.
		assertEquals(2, shadow.getLastRequestedPermission().requestCode);
		assertArrayEquals(storage, shadow.getLastRequestedPermission().requestedPermissions);
		shadow.getNextStartedActivity(); // the system's permission dialog

		// A denial and an empty result, as from an interrupted request, must both leave nothing
		// copied and nothing started.
		gallery.onRequestPermissionsResult(2, storage, new int[] { PackageManager.PERMISSION_DENIED });
		gallery.onRequestPermissionsResult(2, new String[0], new int[0]);
		assertNull(shadow.getNextStartedActivity());
		// The folder may be absent or exist empty.
		assertTrue(!saveDir.exists() || saveDir.list().length == 0);

		// A grant resumes the pending save for position 2 and opens the chooser.
		gallery.onRequestPermissionsResult(2, storage, new int[] { PackageManager.PERMISSION_GRANTED });
		assertArrayEquals(asset(photo(2)), readAll(new FileInputStream(new File(saveDir, "wallpaper.jpg"))));
		assertEquals(Intent.ACTION_CHOOSER, shadow.getNextStartedActivity().getAction());

		// After a denial the reason comes first, and its OK asks again.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
		// Kept to show that choosing sends no new request while the rationale is shown.
		ShadowActivity.PermissionsRequest earlier = shadow.getLastRequestedPermission();
		choose(longPress(gallery, 0), SET_AS_WALLPAPER);
		assertSame(earlier, shadow.getLastRequestedPermission());
		AlertDialog reason = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(gallery.getString(R.string.file_save_permission_request), ((TextView) reason.findViewById(android.R.id.message)).getText().toString());
		// OK on the rationale sends a fresh request with the same code.
		reason.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(earlier, shadow.getLastRequestedPermission());
		assertEquals(2, shadow.getLastRequestedPermission().requestCode);
	}
}
