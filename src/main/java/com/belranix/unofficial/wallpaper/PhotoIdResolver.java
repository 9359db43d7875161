/*
 * Takes the int extra "index_position" from the intent that started the activity.
 */
package com.belranix.unofficial.wallpaper;

import android.app.Activity;

/** Reads the photo position that a screen was started with; -1 when it names none. */
public final class PhotoIdResolver {

	public static int resolve(Activity activity) {
		return activity.getIntent().getIntExtra("index_position", -1);
	}
}
