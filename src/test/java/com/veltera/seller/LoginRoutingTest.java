/*
 * Checks where LoginActivity sends each seeded seller and how it handles bad input. Each test gets
 * a login screen built with an empty intent and a device serial set by hand, in place of the
 * sign-in MainActivity would run first. The logIn helper enters the seeded password abc123 and
 * returns the intent the screen starts next.
 */
package com.veltera.seller;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.veltera.config.MySession;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** LoginActivity opened as MainActivity opens it, after the device sign-in. */
public class LoginRoutingTest extends AppTest {
	private LoginActivity login;

	@Before
	public void openLogin() {
		MySession.getInstance().devicesn = "D1";
		login = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
	}

	private Intent logIn(String mobile) throws Exception {
		logIn(login, mobile, "abc123");
		return nextStarted(login);
	}

	@Test
	public void emptyFieldsAndAWrongPasswordKeepTheScreen() throws Exception {
		click(login, R.id.login_bt);
		waitForToast("请输入用户名和密码");
		// Empty fields are refused before any request. A wrong password clears the password field
		// and leaves the screen open.
		assertEquals(0, server.posted.size());

		setText(login, R.id.login_phonenum_edit, "13800000001");
		setText(login, R.id.login_password_edit, "wrong1");
		click(login, R.id.login_bt);
		waitForToast("密码错误");
		assertEquals("", text(login, R.id.login_password_edit));
		assertFalse(login.isFinishing());
	}

	@Test
	public void aRefusedShopOpensTheEditorWithTheAuditReason() throws Exception {
		// 13800000002's shop was refused: the editor opens with status 3 and the audit reason as
		// an extra.
		Intent editor = logIn("13800000002");
		assertEquals(ActivityEditSellerInfo.class.getName(), editor.getComponent().getClassName());
		assertEquals(3, editor.getIntExtra("status", 0));
		assertEquals("营业执照照片不清晰", editor.getStringExtra("reason"));
	}

	@Test
	public void aSellerWithoutShopOpensTheEditorToSubmit() throws Exception {
		// 13800000003 has no shop: the editor opens with status 4, and the session's shopId is -1.
		Intent editor = logIn("13800000003");
		assertEquals(ActivityEditSellerInfo.class.getName(), editor.getComponent().getClassName());
		assertEquals(4, editor.getIntExtra("status", 0));
		assertEquals(-1, MySession.getInstance().shopId);
	}

	@Test
	public void theLinksOpenForgottenPasswordAndRegistration() throws Exception {
		click(login, R.id.forget_pas_tv);
		assertEquals(ActivityForgetPassword.class.getName(), nextStarted(login).getComponent().getClassName());
		click(login, R.id.homepage_member_entrance_bt2);
		// Registration is started for a result, so it is read from the for-result record. Back
		// then closes the login screen with RESULT_CANCELED.
		assertEquals(RegisterActivity.class.getName(), shadowOf(login).getNextStartedActivityForResult().intent.getComponent().getClassName());
		login.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
	}
}
