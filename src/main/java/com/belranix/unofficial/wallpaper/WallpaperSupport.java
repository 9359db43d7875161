/*
 * Version checks that choose between ways of setting a wallpaper, plus a launcher for the system's
 * ACTION_SET_WALLPAPER screen.
 */
package com.belranix.unofficial.wallpaper;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

/** What the platform offers for setting a wallpaper, decided from its version. */
public final class WallpaperSupport {

	/** WallpaperManager, which sets a wallpaper directly, came with Android 2.0 (API 5). */
	public static boolean isDirectSetUnsupported() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR;
	}

	/** The system's own wallpaper picker is relied on from Android 4.4 (API 19). */
	public static boolean hasAlternativePicker() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static void showAlternativePicker(Activity activity) {
		// startActivity throws ActivityNotFoundException when nothing on the device handles
		// ACTION_SET_WALLPAPER.
		activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
	}
}
