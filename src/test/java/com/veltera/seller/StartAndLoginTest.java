/*
 * Covers start-up and login through MainActivity, and MyHttpPost on its own. A fresh start
 * registers the device and opens the login screen; a saved account logs in at the next start; and
 * a login reply without a shop status opens the form with status 4. The last test sends two
 * overlapping posts on one MyHttpPost and records each handled message. It checks that each reply
 * reaches the handler with its own what, and with the extra int for postDataWithInt. It then makes
 * the server fail and expects the messages 0 and -1.
 */
package com.veltera.seller;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;

import com.veltera.config.MySession;
import com.veltera.stub.ApiServer;
import com.veltera.util.MyHttpPost;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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
		// The session's device serial must equal the first device the server registered.
		assertEquals(MySession.getInstance().devicesn, server.db.getJSONArray("devices").getJSONObject(0).getString("devicesn"));

		LoginActivity la = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		logIn(la, "13800000001", "abc123");
		waitFor("login", la::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(la).getResultCode());
		// The login screen's result is handed back to the main screen by hand.
		shadowOf(main).receiveResult(login, Activity.RESULT_OK, shadowOf(la).getResultIntent());

		// order tab 2 (to be consumed) from the server: ten rows on page 1, plus header and footer
		final ListView list = (ListView) main.findViewById(R.id.listView1);
		waitFor("order tab 2", () -> list.getAdapter().getCount() == 12);
		assertEquals("S1001", MySession.getInstance().sellersn);
		assertTrue(MySession.getInstance().getIsLogin());
		// The login also fetched the shop's information.
		assertTrue(server.posted.contains("/shop/getInfo"));
	}

	@Test
	public void theSavedAccountLogsInAtTheNextStart() throws Exception {
		startLoggedIn();
		// The posted log is cleared and the session marked logged out, so the next start has to
		// log in again with the saved account.
		server.posted.clear();
		MySession.getInstance().setIsLogin(false);

		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView list = (ListView) again.findViewById(R.id.listView1);
		waitFor("automatic login and order tab 2", () -> list.getAdapter().getCount() == 12);
		assertTrue(server.posted.contains("/seller/login"));
		ShadowActivity shadow = shadowOf(again);
		// No login screen is opened.
		assertEquals(null, shadow.getNextStartedActivity());
	}

	@Test
	public void anAutomaticLoginWithoutShopStatusOpensTheEditor() throws Exception {
		// The login reply has no shop status.
		server.route("/seller/login", data -> ApiServer.ok(new JSONObject().put("sellersn", "S1003").put("mobile", "13800000003")));
		MySession.getInstance().mobile = "13800000003";
		MySession.getInstance().password = "abc123";
		// Stores the mobile and password as the saved account that the start uses.
		MySession.getInstance().setUsernamePassword(RuntimeEnvironment.getApplication());

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent editor = nextStarted(main);
		assertEquals(ActivityEditSellerInfo.class.getName(), editor.getComponent().getClassName());
		// The default 0 is itself a locked status, so only an actual extra of 4 passes.
		assertEquals(4, editor.getIntExtra("status", 0));
		assertTrue(MySession.getInstance().getIsLogin());
	}

	/** Each handled message as what:data of the reply, or what alone for a failure; the int of postDataWithInt last. */
	private static Handler recorder(final MyHttpPost post, final List<String> got) {
		return new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				// For what > 0, the bare word after "data": in the shared response is kept, so
				// {"data":true} under what 1 gives "1:true". For what ≤ 0, only the number is
				// recorded.
				String s = m.what > 0 ? m.what + ":" + post.getResponse().replaceAll(".*\"data\":(\\w+).*", "$1") : "" + m.what;
				// A message carrying the int gets it appended, for example "2:false:7".
				got.add(m.getData().containsKey("int") ? s + ":" + m.getData().getInt("int") : s);
			}
		};
	}

	private static JSONObject checkMobile(String mobile) throws Exception {
		// Each request carries a timestamp id and that id's signature.
		String id = MySession.getTimeStamp();
		return new JSONObject().put("id", id).put("caller", "ShopAndroid").put("sign", MySession.getSign(id))
				.put("data", new JSONObject().put("mobile", mobile));
	}

	@Test
	public void postsOnOneInstanceKeepTheirRequestsAndAFailureIsAnswered() throws Exception {
		MyHttpPost post = new MyHttpPost();
		List<String> got = new ArrayList<>();
		Handler h = recorder(post, got);
		post.postData("/seller/checkMobile", checkMobile("13800000001"), h, 1);
		post.postDataWithInt("/seller/checkMobile", checkMobile("13912345678"), h, 2, 7);
		while (server.posted.size() < 2) Thread.sleep(10);
		Thread.sleep(500); // both replies in before either message is handled
		waitFor("both replies", () -> got.size() == 2);
		// The first number is answered true and the second false, and message 2 carries the int 7.
		assertTrue(got.toString(), got.contains("1:true") && got.contains("2:false:7"));

		got.clear();
		// The route now throws, so both posts fail.
		server.route("/seller/checkMobile", data -> { throw new IllegalStateException("backend down"); });
		post.postData("/seller/checkMobile", checkMobile("13800000001"), h, 1);
		post.postDataWithInt("/seller/checkMobile", checkMobile("13800000001"), h, 2, 7);
		waitFor("both failures", () -> got.size() == 2);
		assertTrue(got.toString(), got.contains("0") && got.contains("-1"));
	}
}
