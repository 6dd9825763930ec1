/*
 * Drives one app start end to end under Robolectric with native graphics. It starts the backend
 * replacement through Host, builds MainActivity, and runs the main looper until MainActivity
 * starts its next activity. It then prints what the backend received, the device serial the
 * session holds and the main screen's texts. It renders the decor view into a 480 by 800 bitmap
 * and saves it as a PNG. Last, it builds the started activity from the captured intent and prints
 * that screen's texts, so the intent must be captured before that step.
 */
package com.veltera.start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.veltera.config.MySession;
import com.veltera.seller.MainActivity;
import com.veltera.stub.ApiServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here: the backend replacement, then the manifest's
 * launcher activity. Prints the main screen, the device sign-in round trip and the screen opened
 * next, and writes target/main-screen.png. Run with README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		final ApiServer server = Host.server();
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A one-slot array lets the lambda keep the intent. getNextStartedActivity removes the
		// intent it returns, so the poll reads it only while the slot is still empty and keeps it
		// once seen.
		final Intent[] next = new Intent[1];
		Host.waitFor("the device sign-in and the next screen", () -> {
			if (next[0] == null) next[0] = shadowOf(main).getNextStartedActivity();
			return next[0] != null;
		});
		System.out.println("== posted to the backend: " + server.posted);
		System.out.println("== devicesn from /device/signIn: " + MySession.getInstance().devicesn);
		System.out.println("== main screen: " + screenTexts(main));

		// The decor view is measured and laid out at exactly 480 by 800, the bitmap's size, so
		// that the whole screen is drawn onto the bitmap.
		View root = main.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== picture of the main screen: " + png.getAbsolutePath());

		@SuppressWarnings("unchecked")
		Class<? extends Activity> nextClass = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
		Activity opened = Robolectric.buildActivity(nextClass, next[0]).setup().get();
		System.out.println("== opened next: " + nextClass.getSimpleName() + ": " + screenTexts(opened));
	}

	private static ArrayList<String> screenTexts(Activity a) {
		ArrayList<String> texts = new ArrayList<String>();
		Host.texts(a.getWindow().getDecorView(), texts);
		return texts;
	}
}
