/*
 * Covers app start-up, with a local DispatchServer as the backend: the Application's start logs
 * and setup, the launcher activity's download button, and AppStart's printed first screens.
 * Constants.SERVER is pointed at the server before each test, and the server is stopped after it.
 */
package com.quadaren.driverone;

import static com.quadaren.driverone.AppTestSupport.app;
import static com.quadaren.driverone.AppTestSupport.pf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quadaren.driverone.util.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import stubserver.DispatchServer;

/** J1 the app's start: the Application, the launcher's splash with its store link, and the README's start command. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	DispatchServer server;

	@Before
	public void start() throws Exception {
		server = new DispatchServer(0);
		server.start();
		Constants.SERVER = server.apiBase();
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * True if any log entry for the tag contains every part; the parts need not appear in order.
	 */
	static boolean logged(String tag, String... parts) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> List.of(parts).stream().allMatch(item.msg::contains));
	}

	@Test
	public void applicationSetsUpAnalyticsCrashReportsImagesAndVersion() {
		// These entries were logged by the Application's onCreate, which Robolectric ran before
		// the test.
		assertTrue(logged("MixpanelAPI", "App start", "\"App version\":\"1.0\""));
		assertTrue(logged("BugSenseHandler", "session started for com.quadaren.driverone with key " + Constants.BUGSENSE_APIKEY));
		ImageLoader.getInstance().destroy(); // the loader outlives each test's Application: set it up afresh
		((Application) app()).onCreate();
		assertTrue(ImageLoader.getInstance().isInited());
		assertEquals("1.0", pf().getString("version", null));
		assertEquals("1.0", Constants.getVersion());
	}

	@Test
	public void launcherDownloadButtonOpensTheStore() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		// The launcher is resolved from the manifest, so the test follows whichever activity
		// handles MAIN with the LAUNCHER category.
		String launcher = app().getPackageManager().resolveActivity(main, 0).activityInfo.name;
		Activity splash = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), main).setup().get();
		splash.findViewById(R.id.button_downloadapp).performClick();
		Intent store;
		// Skips other activities started during setup until the first VIEW intent; if none was
		// started, getNextStartedActivity returns null and the loop throws.
		do
			store = shadowOf(app()).getNextStartedActivity();
		while (!Intent.ACTION_VIEW.equals(store.getAction()));
		assertEquals("market://details?id=com.quadaren.driver.android", store.getDataString());
	}

	@Test
	public void startCommandPrintsTheFirstScreens() throws Exception {
		File shot = new File("target/screens/2-RegisterActivity.png");
		// Deleting the old screenshot first makes the length check below prove that this run wrote
		// it.
		shot.delete();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// run returns the names of the screens it printed, in order.
		assertEquals(List.of("FirstActivity", "RegisterActivity"), AppStart.run(new PrintStream(out, true, "UTF-8"), false));
		String printed = out.toString(StandardCharsets.UTF_8);
		assertTrue(printed, printed.contains("FirstActivity: [") && printed.contains("Descargar aplicación"));
		assertTrue(printed, printed.contains("RegisterActivity: [") && printed.contains("Colombia - Bogota"));
		assertTrue(shot.length() > 0);
	}
}
