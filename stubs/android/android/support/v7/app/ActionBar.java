/*
 * Concrete and platform-backed here; appcompat's ActionBar is abstract.
 */
package android.support.v7.app;

/**
 * Stand-in for the appcompat-v7 ActionBar (appcompat is served only as resource AARs, none at a
 * version with ActionBarActivity): wraps the platform action bar of the activity's window.
 */
public class ActionBar {

	public static final int NAVIGATION_MODE_STANDARD = android.app.ActionBar.NAVIGATION_MODE_STANDARD;

	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	@SuppressWarnings("deprecation")
	public void setNavigationMode(int mode) {
		bar.setNavigationMode(mode);
	}

	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}
}
