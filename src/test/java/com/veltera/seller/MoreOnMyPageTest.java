/*
 * Drives the rows of the seller's "我的" page and checks what each one opens or sends against the
 * test server's data. The @Before method logs in, switches to the page and waits for its shop
 * info. Each test then taps a row and builds the started activity from the intent main started, so
 * that activity gets the same extras it would on a device. The update tests steer the version
 * comparison by changing the server's SELLER version record or the installed versionName. The
 * feedback test reads back what the server stored.
 */
package com.veltera.seller;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ldp.update.NotificationUpdateActivity;
import com.veltera.config.MySession;
import com.veltera.stub.ApiServer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The agreement, about, update, share and feedback rows of "我的". */
public class MoreOnMyPageTest extends AppTest {
	/**
	 * Reassigned in aVersionPartWithMoreDigitsIsNewer, so each test uses whichever MainActivity it
	 * last built.
	 */
	private MainActivity main;

	@Before
	public void openMyPage() throws Exception {
		main = startLoggedIn();
		click(main, R.id.ll_seller);
		// the page's own reply (/shop/getInfo) is in before a row posts through the same MyHttpPost
		final ImageView yy = (ImageView) main.findViewById(R.id.yy_iv);
		// The page sets yy_iv to the yy_open drawable once the shop reply is applied, so the
		// drawable's source resource is what gets polled.
		waitFor("the shop info", () -> shadowOf(yy.getDrawable()).getCreatedFromResId() == R.drawable.yy_open);
	}

	@Test
	public void agreementAndAboutPagesShowTheirTitlesAndAddresses() throws Exception {
		// The three arrays are read at the same index, so row i must open a page titled titles[i]
		// that loads urls[i].
		int[] rows = { R.id.rl_service_xieyi, R.id.rl_about_us };
		String[] titles = { "商户协议", "关于7车会" };
		String[] urls = { "http://203.0.113.24:81/html/SellerAgreement.html", "http://203.0.113.24:81/html/AboutVelteRa.html" };
		for (int i = 0; i < rows.length; i++) {
			click(main, rows[i]);
			ActivityWebview page = Robolectric.buildActivity(ActivityWebview.class, nextStarted(main)).setup().get();
			assertEquals(titles[i], text(page, R.id.ueser_xieyi_tv_name));
			assertEquals(urls[i], shadowOf((WebView) page.findViewById(R.id.user_xieyi_wv)).getLastLoadedUrl());
			click(page, R.id.user_xieyi_return_bt);
			// The return button must finish the page, and each pass taps its row on the main
			// activity, which is still running.
			assertTrue(page.isFinishing());
		}
	}

	@Test
	public void aNewerVersionIsDownloadedWithItsProgressAndInstalled() throws Exception {
		click(main, R.id.rl_update);
		// Waits for a dialog whose title is the new-version text, not just for any dialog.
		waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "检测到新版本".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Tapping the positive button starts the update screen, and building it from that intent
		// runs its download.
		NotificationUpdateActivity update = Robolectric.buildActivity(NotificationUpdateActivity.class, nextStarted(main)).setup().get();

		Intent install = nextStarted(update);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The bytes at the install intent's data path must equal the server's seller-1.1.apk, so
		// the whole file was saved before the install intent was started.
		assertArrayEquals(server.files.get("seller-1.1.apk"), Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		assertEquals("已下载 100%", text(update, R.id.currentPos));
		Notification n = shadowOf((NotificationManager) update.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		// Inflating the notification's RemoteViews against the activity gives the views the
		// notification shows, so its text and its progress bar at 100 can be read.
		View shown = n.contentView.apply(update, null);
		assertEquals("已下载 100%", ((TextView) shown.findViewById(R.id.tv_progress)).getText().toString());
		assertEquals(100, ((ProgressBar) shown.findViewById(R.id.progressbar)).getProgress());
	}

	@Test
	public void theAppsOwnVersionIsLatestAndAFailedDownloadSaysSo() throws Exception {
		// With the server's SELLER version set to 1.0, the check finds nothing newer and only
		// shows a toast.
		server.find("versions", "appType", "SELLER").put("version", "1.0");
		click(main, R.id.rl_update);
		waitForToast("当前软件为最新版本");

		Myapp.apkurl = ApiServer.HOST + "/files/none.apk";
		// Built with no intent, so the download here follows the static Myapp.apkurl set just
		// above, a path this test expects to fail.
		NotificationUpdateActivity update = Robolectric.buildActivity(NotificationUpdateActivity.class).setup().get();
		waitForToast("下载失败");
		assertEquals("下载失败", text(update, R.id.currentPos));
		// A failed download must start nothing, in particular no install intent.
		assertNull(shadowOf(update).getNextStartedActivity());
	}

	@Test
	public void aVersionPartWithMoreDigitsIsNewer() throws Exception {
		// Installed 1.9 against server 1.10: compared as text, "1.9" ranks higher because '9' >
		// '1'. The test expects the dialog, so it requires the dot-separated parts to be compared
		// as numbers (10 > 9).
		shadowOf(main.getPackageManager()).getInternalMutablePackageInfo("com.veltera.seller").versionName = "1.9";
		main = Robolectric.buildActivity(MainActivity.class).setup().get(); // signs in with the saved account
		click(main, R.id.ll_seller);
		final ImageView yy = (ImageView) main.findViewById(R.id.yy_iv);
		// The same wait as openMyPage, repeated because main is a new activity whose page has not
		// loaded yet.
		waitFor("the shop info", () -> shadowOf(yy.getDrawable()).getCreatedFromResId() == R.drawable.yy_open);
		server.find("versions", "appType", "SELLER").put("version", "1.10");
		click(main, R.id.rl_update);
		waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "检测到新版本".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
	}

	@Test
	public void shareOpensTheChooserWithTheAppsText() throws Exception {
		click(main, R.id.rl_share);
		// Share starts a chooser whose EXTRA_INTENT carries the SEND intent with its subject and
		// text.
		Intent chooser = nextStarted(main);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("7车会商家", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// Only the opening of the text is fixed; whatever follows the start of the link is not
		// checked.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("这个养车软件不错哦，赶紧试试吧 http://www.carshop.example/carruanjian/"));
	}

	@Test
	public void feedbackRefusesEmptyTextThenSendsItThanksAndCloses() throws Exception {
		click(main, R.id.rl_yjfk);
		ActivityYjfk yjfk = Robolectric.buildActivity(ActivityYjfk.class, nextStarted(main)).setup().get();
		// The first tap has empty text, so it must show a toast and post nothing, which the single
		// stored feedback below confirms.
		click(yjfk, R.id.button1);
		waitForToast("意见不能为空");
		setText(yjfk, R.id.editText1, "希望增加夜间服务");
		click(yjfk, R.id.button1);
		waitForToast("感谢您的宝贵意见");
		assertTrue(yjfk.isFinishing());
		// Exactly one record: the empty tap sent nothing and the second tap sent once, tagged with
		// the session's devicesn.
		JSONArray kept = server.db.getJSONArray("feedbacks");
		assertEquals(1, kept.length());
		assertEquals("希望增加夜间服务", kept.getJSONObject(0).getString("content"));
		assertEquals(MySession.getInstance().devicesn, kept.getJSONObject(0).getString("devicesn"));
	}
}
