package com.VeldeRel;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of every screen: sets the screen's layout and its toolbar as the action bar, offers Up
 * navigation to a parent screen, tells the screen the toolbar's colours and when to load its ads.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether the current theme of an activity belongs to a theme family, which the parent
	 * navigation needs.
	 */
	public static class ThemeChecker {

		/**
		 * True when the name of the activity's theme (its own or the application's) holds the
		 * family name, case aside: "material" matches a theme named "MaterialTheme".
		 */
		public boolean isReachable(Activity activity, String family) {
			try {
				int theme = activity.getPackageManager().getActivityInfo(
						activity.getComponentName(), 0).getThemeResource();
				return theme != 0 && activity.getResources().getResourceEntryName(theme)
						.toLowerCase(Locale.US).contains(family.toLowerCase(Locale.US));
			} catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
				return false;
			}
		}
	}

	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			if (!isFinishing()) {
				onDelayedAdLoad();
			}
		}
	};

	/** Title of the screen, for analytics (no analytics service is part of this app). */
	protected abstract String getActivityTitleForAnalytics();

	/** Kind of screen, such as "Radio", for analytics. */
	protected abstract String getActivityTypeForAnalytics();

	/** True when the base colours the window's status bar with the toolbar's colour. */
	protected abstract boolean getHandleCustomWindowColor();

	/** Class names of the screens that Up leads to; the first that exists is the parent. */
	public abstract String[] getParentClassNamesArray();

	/** True for a screen opened from another one: Up closes it and so returns there. */
	protected abstract boolean isDetailActivity();

	/** True when Up navigation to the parent screen is offered. */
	protected abstract boolean isParentReachable();

	/** True when the layout's toolbar (id toolbar) is the action bar. */
	protected abstract boolean isToolbarEnabled();

	/** Sets the screen's layout; called first in onCreate. */
	protected abstract void setContentView();

	/**
	 * Called once the screen is built with the toolbar's background colour (-1 when it has
	 * none) and a text colour that reads on it (-1 likewise).
	 */
	protected abstract void onToolbarSwatchReady(int toolbarColor, int textColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && isParentReachable() && getParentClass() != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		int toolbarColor = -1;
		boolean hasToolbarColor = false;
		if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable) {
			toolbarColor = ((ColorDrawable) toolbar.getBackground()).getColor();
			hasToolbarColor = true;
		}
		if (hasToolbarColor && getHandleCustomWindowColor()
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(toolbarColor);
		}
		onToolbarSwatchReady(toolbarColor,
				hasToolbarColor ? ThemeUtils.getReadableColor(toolbarColor) : -1);
		getWindow().getDecorView().post(delayedAdLoad);
	}

	@Override
	protected void onDestroy() {
		getWindow().getDecorView().removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/** Called after the screen is first shown, to load the ads that are not needed at once. */
	public void onDelayedAdLoad() {
	}

	/** Shows the string resource titleResId as the screen's title in the toolbar. */
	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	/**
	 * Ends a screen's onCreateOptionsMenu once it has inflated its items with inflater. The
	 * screens pass false for tintIcons: their icons keep their own colours. True: the menu shows.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (isDetailActivity()) {
				finish();
				return true;
			}
			Class<?> parent = getParentClass();
			if (parent != null) {
				Intent up = new Intent(this, parent);
				up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(up);
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/** The first class of getParentClassNamesArray that exists, or null. */
	private Class<?> getParentClass() {
		String[] names = getParentClassNamesArray();
		if (names != null) {
			for (String name : names) {
				try {
					return Class.forName(name);
				} catch (ClassNotFoundException e) {
					// Try the next one.
				}
			}
		}
		return null;
	}
}
