/*
 * Reports a compile-time switch; as built the flag is false, so setting a wallpaper stays offered.
 */
package com.belranix.unofficial.wallpaper;

/** Build settings that switch features off. */
public final class FeatureFlags {

	/** True in a build that offers no "set as wallpaper". */
	private static final boolean WALLPAPER_DISABLED = false;

	public static boolean isWallpaperDisabled() {
		return WALLPAPER_DISABLED;
	}
}
