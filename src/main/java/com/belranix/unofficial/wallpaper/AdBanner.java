/*
 * Makes a screen's ad area visible or gone, following that screen's shouldShowAd answer.
 */
package com.belranix.unofficial.wallpaper;

import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's banner, a service that this project does not rebuild: it loads no
 * ad, and shows the ad area only where the screen asks for ads.
 */
public final class AdBanner {

	public static void load(AndromoActivity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			// GONE rather than INVISIBLE, so a hidden ad area takes no room in the layout.
			adLayout.setVisibility(activity.shouldShowAd() ? View.VISIBLE : View.GONE);
		}
	}
}
