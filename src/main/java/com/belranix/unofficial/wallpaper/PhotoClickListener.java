/*
 * Callback that receives the position of the tapped photo in the grid.
 */
package com.belranix.unofficial.wallpaper;

/** Told when a photo of the grid is tapped. */
public interface PhotoClickListener {
	void openPhoto(int index);
}
