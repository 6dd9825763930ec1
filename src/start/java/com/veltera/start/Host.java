package com.veltera.start;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltera.stub.ApiServer;

import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the start and the tests share: the backend replacement, running the main looper until the
 * app's replies arrive, and the texts a screen shows.
 */
public class Host {

	/** The backend replacement, started once and back to its seed. */
	public static ApiServer server() throws Exception {
		return ApiServer.start();
	}

	/** Runs the main looper until the condition holds; fails after about 15 s. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			Thread.sleep(10);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** The texts of the visible text views under a view, in layout order. */
	public static void texts(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t.length() > 0) out.add(t.toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
		}
	}
}
