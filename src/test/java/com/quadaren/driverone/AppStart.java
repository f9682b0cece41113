/*
 * Drives the app under Robolectric against a DispatchServer and RelayServer started on free ports.
 * It starts the launcher activity, waits while the main looper, services and AsyncTasks run, and
 * then follows the next activity the app starts, up to five hops. Each screen's visible texts are
 * printed and its drawn bitmap is saved as a PNG. The servers and properties are torn down in
 * finally.
 */
package com.quadaren.driverone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadaren.driverone.util.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.DispatchServer;
import stubserver.RelayServer;

/**
 * The README's start, not a test Surefire picks up by itself: `mvn -B -q test -Dtest=AppStart`
 * (add -Dstart.approved=true to start as an approved driver). Starts the stand-in servers on
 * 127.0.0.1, launches the manifest's MAIN/LAUNCHER activity and follows the screens it opens,
 * printing each one's texts and writing its screenshot to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		run(System.out, Boolean.getBoolean("start.approved"));
	}

	/** @return the names of the screens shown, in order */
	static List<String> run(PrintStream out, boolean approved) throws Exception {
		// Port 0 lets the system pick a free port; apiBase and relayBase report the one chosen.
		DispatchServer server = new DispatchServer(0);
		RelayServer relay = new RelayServer(0);
		server.start();
		relay.start();
		List<String> shown = new ArrayList<>();
		try {
			// Assigned directly because the field already read its property when Constants loaded.
			// It is not restored afterwards.
			Constants.SERVER = server.apiBase();
			System.setProperty("cysato.relay", relay.relayBase());
			System.setProperty("cysato.crashreport", relay.relayBase() + "crashreport/");
			// Makes StorageUtils report the external storage as mounted and writable.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			shadowOf(AppTestSupport.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
			if (approved)
				AppTestSupport.pf().edit().putString("token", server.createApprovedDriver()).commit();
			Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(AppTestSupport.app().getPackageName());
			// Resolves the launcher activity from the manifest instead of naming a class, so the
			// run follows what the app declares.
			intent.setClassName(AppTestSupport.app(), AppTestSupport.app().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
			new File("target/screens").mkdirs();
			for (int hop = 1; intent != null && hop <= 5; hop++) {
				// setup() runs the activity through create, start and resume before the wait
				// below.
				Activity a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
				intent = null;
				// a screen that opens no other within 3 s is the last one, unless its AsyncTasks are still at work (up to 20 s)
				for (long start = System.currentTimeMillis(); intent == null; Thread.sleep(50)) {
					// Sampled before the main looper is idled, so work that finishes during this
					// pass still counts as busy once.
					boolean busy = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
					AppTestSupport.idleMain();
					AppTestSupport.runStartedServices();
					Intent next = shadowOf(AppTestSupport.app()).getNextStartedActivity();
					// Only activities in the app's own package are followed; other started intents
					// are ignored.
					if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(a.getPackageName()))
						intent = next;
					long waited = System.currentTimeMillis() - start;
					if (waited > 20000 || !busy && waited > 3000)
						break;
				}
				String name = a.getClass().getSimpleName();
				shown.add(name);
				List<String> texts = new ArrayList<>();
				View root = a.getWindow().getDecorView();
				collect(root, texts);
				out.println("== " + hop + ". " + name + ": " + texts);
				// An activity that was never laid out has width 0. It is measured and laid out at
				// 480x800 so the bitmap has a size.
				if (root.getWidth() == 0) {
					root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
					root.layout(0, 0, 480, 800);
				}
				Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
				root.draw(new Canvas(bitmap));
				File png = new File("target/screens", hop + "-" + name + ".png");
				try (FileOutputStream file = new FileOutputStream(png)) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
				}
				out.println("   screenshot " + png.getPath());
			}
		} finally {
			System.clearProperty("cysato.relay");
			System.clearProperty("cysato.crashreport");
			server.stop();
			relay.stop();
		}
		return shown;
	}

	private static void collect(View v, List<String> texts) {
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0)
			texts.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), texts);
	}
}
