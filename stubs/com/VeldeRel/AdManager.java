package com.VeldeRel;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stands in for the ad network's content ads that the screens show under their list. There is
 * no ad network here: no ad is loaded and the ad container stays hidden.
 */
public final class AdManager {

	private AdManager() {
	}

	/** Would load an ad into the container; hides the container instead. */
	public static void loadContentAd(Activity activity, LinearLayout container) {
		if (container != null) {
			container.setVisibility(View.GONE);
		}
	}

	/** Would reload the ads when a screen restarts; there are none to reload. */
	public static void refresh() {
	}
}
