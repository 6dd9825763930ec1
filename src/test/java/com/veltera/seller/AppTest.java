package com.veltera.seller;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Intent;
import android.widget.TextView;

import com.veltera.config.MySession;
import com.veltera.start.Host;
import com.veltera.stub.ApiServer;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts with the backend replacement at its seed and a new session.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected ApiServer server;

	@Before
	public void freshBackendAndSession() throws Exception {
		server = Host.server();
		ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(true); // windows as on a phone
		Field instance = MySession.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		Host.waitFor(what, condition);
	}

	/** The next activity the given one starts, waiting for the replies it needs. */
	protected static Intent nextStarted(final Activity a) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor("an activity started by " + a.getClass().getSimpleName(), () -> {
			next[0] = shadowOf(a).getNextStartedActivity();
			return next[0] != null;
		});
		return next[0];
	}

	protected static void waitForToast(final String text) throws Exception {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static void setText(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** Fills the login screen and taps its button. */
	protected static void logIn(LoginActivity la, String mobile, String password) {
		setText(la, R.id.login_phonenum_edit, mobile);
		setText(la, R.id.login_password_edit, password);
		click(la, R.id.login_bt);
	}

	/** Logs the seeded approved seller in as the app does at start and answers MainActivity. */
	protected MainActivity startLoggedIn() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent login = nextStarted(main);
		final LoginActivity la = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		logIn(la, "13800000001", "abc123");
		waitFor("login", la::isFinishing);
		shadowOf(main).receiveResult(login, shadowOf(la).getResultCode(), shadowOf(la).getResultIntent());
		return main;
	}
}
