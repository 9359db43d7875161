/*
 * Abstract base for the app's screens. Subclasses answer the hooks for layout, title, ad choice
 * and related values, and their onCreate calls setContentViewWithTaskManager to apply the layout
 * and title. The nested AdHelper allows every network name except "none", and so also allows null.
 */
package com.belranix.unofficial.wallpaper;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens: each screen gives its layout, title and ad choice through the hooks
 * below.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Decides whether an ad network may show ads; "none" names no network. */
	public static class AdHelper {
		public boolean shouldShow(Context context, String adNetwork) {
			return !"none".equals(adNetwork);
		}
	}

	protected abstract String getActivityTypeName();

	protected abstract String getActivityTitle();

	protected abstract boolean shouldShowAd();

	protected abstract boolean isHomeScreen();

	public abstract String[] getActivityClasses();

	protected abstract void applyContentView();

	/** Applies the screen's layout and shows its title on the screen and in the recents list. */
	protected void setContentViewWithTaskManager() {
		// The layout must be set before the subclass looks up any of its views.
		applyContentView();
		String title = getActivityTitle();
		setTitle(title);
		// TaskDescription exists only from API 21, so older versions show the title in the action
		// bar alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setTaskDescription(new ActivityManager.TaskDescription(title));
		}
	}

	/** Screens with an ad area load it again here. */
	public void refreshAds() {
	}
}
