package com.veltera.seller;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.veltera.config.MySession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartAndLoginTest extends AppTest {

	@Test
	public void startSignsTheDeviceInAndLoginShowsOrderTabTwo() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent login = nextStarted(main);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(MySession.getInstance().devicesn, server.db.getJSONArray("devices").getJSONObject(0).getString("devicesn"));

		LoginActivity la = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		logIn(la, "13800000001", "abc123");
		waitFor("login", la::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(la).getResultCode());
		shadowOf(main).receiveResult(login, Activity.RESULT_OK, shadowOf(la).getResultIntent());

		// order tab 2 (to be consumed) from the server: ten rows on page 1, plus header and footer
		final ListView list = (ListView) main.findViewById(R.id.listView1);
		waitFor("order tab 2", () -> list.getAdapter().getCount() == 12);
		assertEquals("S1001", MySession.getInstance().sellersn);
		assertTrue(MySession.getInstance().getIsLogin());
		assertTrue(server.posted.contains("/shop/getInfo"));
	}

	@Test
	public void theSavedAccountLogsInAtTheNextStart() throws Exception {
		startLoggedIn();
		server.posted.clear();
		MySession.getInstance().setIsLogin(false);

		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView list = (ListView) again.findViewById(R.id.listView1);
		waitFor("automatic login and order tab 2", () -> list.getAdapter().getCount() == 12);
		assertTrue(server.posted.contains("/seller/login"));
		ShadowActivity shadow = shadowOf(again);
		assertEquals(null, shadow.getNextStartedActivity());
	}
}
