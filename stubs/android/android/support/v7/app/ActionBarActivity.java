/*
 * Extends Activity here; appcompat's ActionBarActivity extends FragmentActivity.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for appcompat-v7's ActionBarActivity (appcompat is served only as resource AARs, none at
 * a version with this class): an Activity whose support action bar is the platform one.
 */
public class ActionBarActivity extends Activity {

	/**
	 * @return the window's action bar, or null when the theme has none
	 */
	public ActionBar getSupportActionBar() {
		android.app.ActionBar bar = getActionBar();
		return bar == null ? null : new ActionBar(bar);
	}
}
