/*
 * Single-photo screen. onCreate applies the photo layout and title through the base class, takes
 * the file name at the intent's position from the photo list, and decodes that asset from the
 * gallery folder at full size into the photo view. It never shows ads and is not the home screen.
 */
package com.belranix.unofficial.wallpaper;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/** Shows one photo of the gallery, the one at the "index_position" that it was started with. */
public class Gallery175218_Content extends AndromoActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before findViewById, since the photo view exists only once the layout is set.
		setContentViewWithTaskManager();
		String[] photos = this.getResources().getStringArray(R.array.Gallery175218_photo_files);
		String assetPath = "Gallery175218/gallery_860223_693820_175218/" + photos[PhotoIdResolver.resolve(this)];
		try (InputStream in = this.getAssets().open(assetPath)) {
			((ImageView) findViewById(R.id.photo)).setImageBitmap(BitmapFactory.decodeStream(in));
		} catch (IOException e) {
			// A missing or unreadable asset is only logged, and the photo view stays without this
			// image.
			e.printStackTrace();
		}
	}

	@Override
	protected String getActivityTypeName() {
		return "Photo";
	}

	@Override
	protected String getActivityTitle() {
		return this.getString(R.string.Gallery175218_activity_title);
	}

	@Override
	protected boolean shouldShowAd() {
		return false;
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
		setContentView(R.layout.photo_content_main);
	}
}
