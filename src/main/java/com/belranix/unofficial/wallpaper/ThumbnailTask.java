/*
 * Background decoder for one grid thumbnail. The constructor records the view, the asset path and
 * the view's layout width. doInBackground reads the image bounds, picks a power-of-two sample
 * size, decodes the image and stores it in ImageCache. onPostExecute then runs on the main thread
 * and sets the image only if the view's tag still equals the asset path.
 */
package com.belranix.unofficial.wallpaper;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an asset to about its view's width, caches it, and shows it while the view's tag still
 * names that asset (a recycled view waits for another one).
 */
public class ThumbnailTask extends AsyncTask<Void, Void, BitmapDrawable> {

	private final ImageView view;
	private final String assetPath;
	private final int size;

	public ThumbnailTask(ImageView view, String assetPath) {
		this.view = view;
		this.assetPath = assetPath;
		// With no layout params, or a MATCH_PARENT or WRAP_CONTENT width (negative), size is not
		// positive and the loop below never downsamples.
		this.size = view.getLayoutParams() != null ? view.getLayoutParams().width : 0;
	}

	@Override
	protected BitmapDrawable doInBackground(Void... params) {
		AssetManager assets = this.view.getContext().getAssets();
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// This first pass fills only outWidth and outHeight and allocates no pixels, which is
			// why the asset is opened twice.
			options.inJustDecodeBounds = true;
			decode(assets, options);
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			// Doubles while the next step still keeps the shorter side at least size. Example:
			// 1000x800 with size 150 gives 800/2=400 and 800/4=200, both kept, then 800/8=100
			// fails, so the sample size stays 4.
			while (this.size > 0 && Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= this.size) {
				options.inSampleSize *= 2;
			}
			Bitmap bitmap = decode(assets, options);
			// The second decode gives null when the data is not a readable image.
			if (bitmap == null) {
				return null;
			}
			BitmapDrawable drawable = new BitmapDrawable(this.view.getResources(), bitmap);
			// The drawable is cached even if the view has since been recycled, so a later request
			// for this path is a hit.
			ImageCache.getInstance(this.view.getContext()).put(this.assetPath, drawable);
			return drawable;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private Bitmap decode(AssetManager assets, BitmapFactory.Options options) throws IOException {
		try (InputStream in = assets.open(this.assetPath)) {
			return BitmapFactory.decodeStream(in, null, options);
		}
	}

	@Override
	protected void onPostExecute(BitmapDrawable drawable) {
		// A recycled view carries another path in its tag, so a stale result never lands on the
		// wrong cell.
		if (drawable != null && this.assetPath.equals(this.view.getTag())) {
			this.view.setImageDrawable(drawable);
			this.view.setTag(null);
		}
	}
}
