package com.VeldeRel;

import android.app.Activity;
import android.content.Context;

/**
 * The application's name, for messages such as the share text when nothing is playing.
 */
public final class AppInfo {

	private AppInfo() {
	}

	/**
	 * Resource id of the application's label (android:label in the manifest), or 0 when the label
	 * is not a resource.
	 */
	public static int getAppNameResId(Activity activity) {
		return activity.getApplicationInfo().labelRes;
	}

	/**
	 * The application's name: the string resource nameResId, or the package manager's label of
	 * the application when nameResId is 0.
	 */
	public static String getAppName(Context context, int nameResId) {
		if (nameResId != 0) {
			return context.getString(nameResId);
		}
		return String.valueOf(context.getPackageManager().getApplicationLabel(
				context.getApplicationInfo()));
	}
}
