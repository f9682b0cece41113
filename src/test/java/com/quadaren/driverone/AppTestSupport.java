package com.quadaren.driverone;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.quadaren.driverone.managers.SessionManager;
import com.quadaren.driverone.util.Constants;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared steps of the app tests: run what the app posted or started, and wait for its effects. */
public final class AppTestSupport {

	private AppTestSupport() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static SharedPreferences pf() {
		// Mode 0 is MODE_PRIVATE; the tests put session data such as the token here before they
		// start a screen.
		return app().getSharedPreferences("stx.driver", 0);
	}

	/** Points the app at a dispatch API; SessionManager's one instance is made again, as it keeps the URL it was made with. */
	public static void useServer(String apiBase) throws ReflectiveOperationException {
		Constants.SERVER = apiBase;
		Field single = SessionManager.class.getDeclaredField("sessionManager");
		single.setAccessible(true);
		// The private static field is replaced only after SERVER is set, so the new instance is
		// built against the new base.
		single.set(null, new SessionManager());
	}

	public static void idleMain() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs every service the app started since the last call, as the system would. */
	@SuppressWarnings("unchecked")
	public static void runStartedServices() {
		Intent intent;
		// Start ids count up from 1 within one call, so services started in the same drain get
		// distinct ids.
		int id = 1;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			try {
				// Only explicit intents are expected here, because the component names the service
				// class to build.
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				// Each start builds a new service instance and gives it a single start command, so
				// a service started twice runs as two instances.
				Robolectric.buildService(cls, intent).create().startCommand(0, id++);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Idles the main looper and runs started services until cond holds; fails after 10 s. */
	public static void waitFor(String what, BooleanSupplier cond) {
		// The deadline is fixed once, before the first pass.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idleMain();
			runStartedServices();
			// The condition is tested before the deadline, so a pass that runs past the deadline
			// but meets the condition still succeeds.
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				// A short sleep between passes lets background threads, such as servers and
				// connections, make progress without a busy spin.
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
