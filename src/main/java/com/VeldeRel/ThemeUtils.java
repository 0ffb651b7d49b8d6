package com.VeldeRel;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of the toolbar theme (attribute toolbar_theme) that the screens give their controls.
 */
public final class ThemeUtils {

	/** Primary text on a light background, and on a dark one. */
	private static final int DARK_TEXT = 0xDE000000;
	private static final int LIGHT_TEXT = 0xDFFFFFFF;

	private ThemeUtils() {
	}

	/**
	 * Resource id that the attribute attr of the activity's theme points to, such as the style
	 * of toolbar_theme; 0 when the theme does not set it.
	 */
	public static int getThemeResId(Activity activity, int attr) {
		TypedValue value = new TypedValue();
		if (activity.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/** The activity as a context whose theme is its own with the style themeResId over it. */
	public static Context getThemedContext(Activity activity, int themeResId) {
		return new ContextThemeWrapper(activity, themeResId);
	}

	/** Background colour (colorPrimary) of the activity's theme with the style themeResId over it. */
	public static int getPrimaryColor(Activity activity, int themeResId) {
		return getColor(getThemedContext(activity, themeResId), R.attr.colorPrimary, Color.WHITE);
	}

	/** Primary text colour of a context's theme (textColorPrimary). */
	public static int getTextColor(Context context) {
		return getColor(context, android.R.attr.textColorPrimary, DARK_TEXT);
	}

	/** Text colour that reads on the background colour: dark on light colours, light on dark. */
	public static int getReadableColor(int background) {
		int brightness = (Color.red(background) * 299 + Color.green(background) * 587
				+ Color.blue(background) * 114) / 1000;
		return brightness >= 128 ? DARK_TEXT : LIGHT_TEXT;
	}

	/** Accent for the colour on the background (colorPrimary) of a context's theme. */
	public static int getAccentColor(Context context, int color) {
		return getAccentColor(getColor(context, R.attr.colorPrimary, color), color);
	}

	/**
	 * Accent for the colour on the background colour: the two mixed half and half, a softer
	 * shade of the colour for secondary controls.
	 */
	public static int getAccentColor(int background, int color) {
		return Color.argb((Color.alpha(background) + Color.alpha(color)) / 2,
				(Color.red(background) + Color.red(color)) / 2,
				(Color.green(background) + Color.green(color)) / 2,
				(Color.blue(background) + Color.blue(color)) / 2);
	}

	private static int getColor(Context context, int attr, int fallback) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int color = values.getColor(0, fallback);
		values.recycle();
		return color;
	}
}
