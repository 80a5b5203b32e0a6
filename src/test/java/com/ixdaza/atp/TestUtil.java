/*
 * Shared helpers for the Robolectric tests. They start StubServer, pump the main looper while
 * background work on real threads finishes, log the stored member in through the real login
 * screen, read raw HTTP answers and build the activity another activity asked to start. waitFor is
 * the core that every other wait rests on, and login calls server() itself so it can be used
 * first.
 */
package com.ixdaza.atp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.ixdaza.atp.activity.user.LoginActivity;
import com.ixdaza.atp.cc.Global;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import server.StubServer;

/** Shared test harness: the stub server, waiting for background work, and following started activities. */
public class TestUtil {
	/** starts stubs/server once for the whole run */
	public static void server() {
		StubServer.startOnce();
	}

	/** idles the main looper until cond holds (AsyncTasks run on real threads); false after ~20 s */
	public static boolean waitFor(BooleanSupplier cond) {
		// The deadline is fixed once, before the loop, so a condition that never holds ends the
		// wait after about 20 s instead of hanging the test.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling comes before the check so that callbacks posted by finished background work
			// run on the main looper first, and cond sees their effects.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a failure rather than retrying.
				return false;
			}
		}
	}

	/** the stored member of stubs/server/data.json ("members") */
	public static final String MEMBER = "tennisfan", MEMBER_PASSWORD = "ace123";

	/** logs the stored member in through the app's LoginActivity (fields, login button) and waits for it */
	public static void login() {
		server();
		// Clearing the cookie first gives the wait below its meaning: it passes only once the
		// login has written a new non-empty cookie, not because of one left over from earlier.
		Global.getInstance().setCookiemeber("");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.username_txt)).setText(MEMBER);
		((EditText) login.findViewById(R.id.password_txt)).setText(MEMBER_PASSWORD);
		login.findViewById(R.id.submit_btn).performClick();
		// Both conditions are needed: the cookie shows the login succeeded, and isFinishing shows
		// the screen reacted to it.
		if (!waitFor(() -> !Global.getInstance().getCookiemeber().equals("") && login.isFinishing()))
			throw new AssertionError("the stored member could not log in");
	}

	/** what stubs/server answers for url, which must be 200 */
	public static byte[] fetch(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// The URL is the assertion message, so a failure names the page that did not answer 200.
		assertEquals(url, 200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			return in.readAllBytes();
		}
	}

	/** the web page that stubs/server answers for url */
	public static String page(String url) throws Exception {
		return new String(fetch(url), StandardCharsets.UTF_8);
	}

	/** builds and sets up the activity that from started last, which must be of class type */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		// The class names are compared before the activity is built, and building it from the same
		// intent hands the new activity the extras the caller sent.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
