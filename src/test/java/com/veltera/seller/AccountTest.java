/*
 * Exercises the seller's account flows against the backend replacement: registering a new number
 * with an SMS code, refusing bad numbers, wrong codes and invalid passwords, resetting a forgotten
 * password, changing a password, and logging out. Each test builds activities with Robolectric and
 * feeds one screen's result into the one that started it by hand with receiveResult. Because the
 * app's replies arrive on the main looper, the tests wait on toasts or finishing flags. The SMS
 * code is read from the log written under the SMSSDK tag, and SMSSDK's event handlers are cleared
 * before every test.
 */
package com.veltera.seller;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.veltera.config.MySession;
import com.veltera.stub.ApiServer;

import java.util.List;

import cn.smssdk.SMSSDK;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register, forgotten password, change password and logout. */
public class AccountTest extends AppTest {

	@Before
	public void noScreensOfEarlierTests() {
		SMSSDK.unregisterAllEventHandler(); // as their onDestroy would
	}

	/** The code the SMSSDK stand-in last "sent". */
	private static String smsCode() {
		// Takes the last message logged under the SMSSDK tag and keeps its last four characters.
		// This means a code must have been sent first; with no entry, get(-1) throws.
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SMSSDK");
		String sms = logs.get(logs.size() - 1).msg;
		return sms.substring(sms.length() - 4);
	}

	/** LoginActivity as the app's start opens it. */
	private LoginActivity startLogin() throws Exception {
		// MainActivity starts LoginActivity after its device sign-in. nextStarted waits for that
		// intent, so the login screen is built with the same extras the app gives it.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		return Robolectric.buildActivity(LoginActivity.class, nextStarted(main)).setup().get();
	}

	/**
	 * Enters the number and taps send, then waits for the toast announcing that a code was sent.
	 * The screen is returned ready for its code.
	 */
	private RegisterActivity codeSent(Intent it, String mobile) throws Exception {
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, it).setup().get();
		setText(reg, R.id.login_phonenum_edit, mobile);
		click(reg, R.id.button2);
		waitForToast("正在发送验证码注意查收");
		return reg;
	}

	@Test
	public void aNewNumberRegistersWithItsCodeAndIsLoggedIn() throws Exception {
		LoginActivity la = startLogin();
		click(la, R.id.homepage_member_entrance_bt2);
		// The register screen's intent is kept so that it can answer LoginActivity and later build
		// the repeat attempt with the same extras.
		Intent regIntent = nextStarted(la);
		RegisterActivity reg = codeSent(regIntent, "13912345678");
		setText(reg, R.id.edit_input_check_code, smsCode());
		click(reg, R.id.register_check_ok_bt);
		// The code check finishes the register screen. Its result is then passed to LoginActivity
		// by hand, and LoginActivity goes on to start the password step.
		waitFor("code checked", reg::isFinishing);
		shadowOf(la).receiveResult(regIntent, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());

		Intent reg2Intent = nextStarted(la);
		RegisterActivity2 reg2 = Robolectric.buildActivity(RegisterActivity2.class, reg2Intent).setup().get();
		setText(reg2, R.id.register2_password_edit1, "pass99");
		setText(reg2, R.id.register2_password_edit2, "pass99");
		click(reg2, R.id.register2_ok_bt);
		waitFor("registered", reg2::isFinishing);
		shadowOf(la).receiveResult(reg2Intent, shadowOf(reg2).getResultCode(), shadowOf(reg2).getResultIntent());

		// a new seller, numbered on a fresh backend apart from the seeded ones, has no shop yet: logged in, on to the shop editor
		assertEquals(4, nextStarted(la).getIntExtra("status", 0));
		// The registration also logs the seller in, and the session keeps the new number and
		// password.
		assertTrue(MySession.getInstance().getIsLogin());
		assertEquals("13912345678", MySession.getInstance().mobile);
		assertEquals("pass99", MySession.getInstance().password);

		// the same number again is refused, by the number check and by the server
		RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class, regIntent).setup().get();
		setText(again, R.id.login_phonenum_edit, "13912345678");
		click(again, R.id.button2);
		waitForToast("手机号已经注册，请登录");
		RegisterActivity2 twice = Robolectric.buildActivity(RegisterActivity2.class, reg2Intent).setup().get();
		setText(twice, R.id.register2_password_edit1, "pass99");
		setText(twice, R.id.register2_password_edit2, "pass99");
		click(twice, R.id.register2_ok_bt);
		waitForToast("该手机号已注册");
		// Checks that the seller table holds four entries after the two refused attempts, so
		// neither stored a second copy of the number.
		assertEquals(4, server.db.getJSONArray("sellers").length());
	}

	@Test
	public void numberChecksAndAWrongCode() throws Exception {
		// No MainActivity runs the device sign-in in this test, so the session is given a device
		// serial directly.
		MySession.getInstance().devicesn = "D1";
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, new Intent()).setup().get();
		// Two bad numbers are tried: one digit short, and one starting with 12. The assertion
		// follows each click without waiting, so the number check happens locally and at once.
		// ShadowToast is reset before each try so each one is judged by its own toast.
		for (String bad : new String[] { "1391234567", "12345678901" }) {
			ShadowToast.reset();
			setText(reg, R.id.login_phonenum_edit, bad);
			click(reg, R.id.button2);
			assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		}
		click(reg, R.id.register_check_ok_bt);
		waitForToast("请先获取验证码");
		// posted lists each path the backend received, so zero shows that none of the refused
		// inputs made a request.
		assertEquals(0, server.posted.size());

		// a refused check lets the number, a 181 one, be tried again
		server.route("/seller/checkMobile", data -> ApiServer.fail("500000", "系统繁忙"));
		setText(reg, R.id.login_phonenum_edit, "18112345678");
		click(reg, R.id.button2);
		// Once the refused check has been recorded, reset restores the normal routes. The retry
		// click sits inside the poll, so it is tried on each pass until one gets through and the
		// sent-code toast appears.
		waitFor("the refused check", () -> server.posted.size() == 1);
		server.reset();
		waitFor("a second check", () -> {
			click(reg, R.id.button2);
			return "正在发送验证码注意查收".equals(ShadowToast.getTextOfLatestToast());
		});
		String code = smsCode();
		// Chooses a code sure to differ from the one sent: 1111 if the sent code is 0000,
		// otherwise 0000.
		setText(reg, R.id.edit_input_check_code, code.equals("0000") ? "1111" : "0000");
		click(reg, R.id.register_check_ok_bt);
		waitForToast("验证码错误");
		assertFalse(reg.isFinishing());

		// 13912345678 is not in this test's fresh backend, so the forgotten-password screen
		// refuses to send it a code.
		ActivityForgetPassword forget = Robolectric.buildActivity(ActivityForgetPassword.class, new Intent()).setup().get();
		setText(forget, R.id.editText1, "13912345678");
		click(forget, R.id.button3);
		waitForToast("该手机还没注册，请先注册");
	}

	@Test
	public void passwordChecks() throws Exception {
		MySession.getInstance().devicesn = "D1";
		Intent it = new Intent().putExtra("phonenum", "13912345678");
		RegisterActivity2 reg2 = Robolectric.buildActivity(RegisterActivity2.class, it).setup().get();
		// The checks run in order: both fields empty, then only the first field filled, then two
		// different values. Each gives its own toast, and after a mismatch the first field is
		// cleared.
		click(reg2, R.id.register2_ok_bt);
		waitForToast("请输入密码");
		setText(reg2, R.id.register2_password_edit1, "abc123");
		click(reg2, R.id.register2_ok_bt);
		waitForToast("请再次输入密码");
		setText(reg2, R.id.register2_password_edit2, "abc124");
		click(reg2, R.id.register2_ok_bt);
		waitForToast("两次输入的密码不一样");
		assertEquals("", text(reg2, R.id.register2_password_edit1));
		// The bad passwords are too short (5), too long (13) and one with an underscore; each
		// breaks the 6 to 12 letters-or-digits rule. The reset is needed because the latest toast
		// already matches after the first round, so without it waitForToast would pass at once.
		for (String bad : new String[] { "abc12", "abcdefg123456", "abc_123" }) {
			setText(reg2, R.id.register2_password_edit1, bad);
			setText(reg2, R.id.register2_password_edit2, bad);
			click(reg2, R.id.register2_ok_bt);
			waitForToast("密码必须为6-12位的字母，数字，或字母数字组合");
			ShadowToast.reset();
		}

		// Built without extras. Both the mismatch and the three-character new password are caught
		// before any request, as the final posted count of zero shows.
		ActivityChangePassword change = Robolectric.buildActivity(ActivityChangePassword.class).setup().get();
		setText(change, R.id.editText1, "abc123");
		setText(change, R.id.editText2, "xyz789");
		setText(change, R.id.editText3, "xyz788");
		click(change, R.id.okbt);
		waitForToast("两次输入的密码不一样");
		setText(change, R.id.editText2, "xyz");
		setText(change, R.id.editText3, "xyz");
		click(change, R.id.okbt);
		waitForToast("密码必须为6-12位的字母，数字，或字母数字组合");
		assertEquals(0, server.posted.size());
	}

	@Test
	public void aForgottenPasswordIsResetAndTheNewOneLogsIn() throws Exception {
		LoginActivity la = startLogin();
		click(la, R.id.forget_pas_tv);
		// a forget screen left by back must not answer the next one's code
		Intent forgetIntent = nextStarted(la);
		ActivityController<ActivityForgetPassword> back = Robolectric.buildActivity(ActivityForgetPassword.class, forgetIntent).setup();
		ActivityForgetPassword left = back.get();
		// The first screen is backed out and destroyed through its controller. The assertNull
		// further down then shows that it started nothing when the second screen's code arrived.
		click(left, R.id.return_bt);
		back.pause().stop().destroy();
		ActivityForgetPassword forget = Robolectric.buildActivity(ActivityForgetPassword.class, forgetIntent).setup().get();
		// 13800000003 is a seeded seller whose password is abc123, as the later failed login
		// relies on.
		setText(forget, R.id.editText1, "13800000003");
		click(forget, R.id.button3);
		waitForToast("正在发送验证码注意查收");
		setText(forget, R.id.editText2, smsCode());
		click(forget, R.id.button1);
		// A matching code opens the reset screen and passes the number on as phonenum.
		Intent getIntent = nextStarted(forget);
		assertEquals("13800000003", getIntent.getStringExtra("phonenum"));
		assertNull(shadowOf(left).getNextStartedActivity());

		ActivityGetPassword get = Robolectric.buildActivity(ActivityGetPassword.class, getIntent).setup().get();
		setText(get, R.id.editText1, "new456");
		setText(get, R.id.editText2, "new456");
		click(get, R.id.button1);
		waitForToast("修改密码成功");
		assertTrue(get.isFinishing());

		// The login screen from the start of the test is reused: the old password is now refused
		// and the new one logs in.
		logIn(la, "13800000003", "abc123");
		waitForToast("密码错误");
		logIn(la, "13800000003", "new456");
		waitFor("login", () -> MySession.getInstance().getIsLogin());
	}

	@Test
	public void aChangedPasswordLogsInAndTheOldOneIsRefused() throws Exception {
		// startLoggedIn has logged in 13800000001 with abc123. The seller tab then leads to the
		// change-password row, which starts ActivityChangePassword.
		MainActivity main = startLoggedIn();
		click(main, R.id.ll_seller);
		click(main, R.id.rl_change_pwd);
		ActivityChangePassword change = Robolectric.buildActivity(ActivityChangePassword.class, nextStarted(main)).setup().get();
		setText(change, R.id.editText1, "wrong1");
		setText(change, R.id.editText2, "xyz789");
		setText(change, R.id.editText3, "xyz789");
		click(change, R.id.okbt);
		waitForToast("原密码错误");
		setText(change, R.id.editText1, "abc123");
		click(change, R.id.okbt);
		waitFor("changed", change::isFinishing);
		// On success the session keeps the new password.
		assertEquals("xyz789", MySession.getInstance().password);

		// A fresh login screen built with an empty intent. A successful login finishes it with
		// RESULT_OK.
		LoginActivity la = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
		logIn(la, "13800000001", "abc123");
		waitForToast("密码错误");
		logIn(la, "13800000001", "xyz789");
		waitFor("login", la::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(la).getResultCode());
	}

	@Test
	public void afterLogoutTheOrderTabsAskForLogin() throws Exception {
		MainActivity main = startLoggedIn();
		final ListView list = (ListView) main.findViewById(R.id.listView1);
		// The order list counts its header and footer as items, so twelve means ten orders have
		// loaded; after logout only those two remain.
		waitFor("order tab 2", () -> list.getAdapter().getCount() == 12);
		click(main, R.id.ll_seller);
		main.findViewById(R.id.FramePager).findViewWithTag(2).findViewById(R.id.button1).performClick(); // the "我的" page's
		assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		assertFalse(MySession.getInstance().getIsLogin());
		assertEquals(2, list.getAdapter().getCount()); // header and footer only

		// Once logged out, the order tab asks for login and starts LoginActivity instead of
		// requesting the unconfirmed order list, as the final check on posted shows.
		click(main, R.id.bt1);
		waitForToast("您还没有登录，请先登陆");
		assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		assertFalse(server.posted.contains("/seller/order/unConfirmList"));
	}
}
