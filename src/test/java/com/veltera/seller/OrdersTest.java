/*
 * Exercises the order tabs inside MainActivity: listing by tab, paging, pull-to-refresh,
 * confirming an order, dropping a stale reply and consuming an order by voucher code. Each test
 * starts logged in with tab 2's first ten rows loaded. It then drives OrderPage's buttons,
 * adapter, list and handler directly, and waits on adapter counts because replies arrive
 * asynchronously. Detail screens are built from the intent main started, and a detail's result is
 * handed back to main by hand. List positions count a header at 0, so the first order is item 1.
 */
package com.veltera.seller;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veltera.config.MySession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class OrdersTest extends AppTest {

	/**
	 * The list sits in the view two levels above the first tab button, so it is found from there
	 * and not from the activity.
	 */
	private static ListView list(OrderPage p) {
		return (ListView) ((View) p.mBt1.getParent().getParent()).findViewById(R.id.listView1);
	}

	/**
	 * Renders row i straight from the adapter into a fresh view, so rows that are off screen or
	 * not yet laid out can still be read.
	 */
	private static String row(OrderPage p, int i, int id) {
		return ((TextView) p.mAdapter.getView(i, null, list(p)).findViewById(id)).getText().toString();
	}

	/**
	 * The tap only starts a load; the helper then waits until the adapter holds exactly that many
	 * rows.
	 */
	private static void tab(final OrderPage p, View bt, final int rows) throws Exception {
		bt.performClick();
		waitFor(rows + " rows", () -> p.mAdapter.getCount() == rows);
	}

	/** Logged in, with tab 2's first page (the main screen's first load) in. */
	private MainActivity start() throws Exception {
		final MainActivity main = startLoggedIn();
		waitFor("tab 2", () -> main.mOrderPage.mAdapter.getCount() == 10);
		return main;
	}

	/** Opens the order detail the main screen started last, as it started it. */
	private static ActivityOrderDetail detail(MainActivity main) throws Exception {
		final ActivityOrderDetail d = Robolectric.buildActivity(ActivityOrderDetail.class, nextStarted(main)).setup().get();
		// An empty ordernum means the detail reply has not been applied yet.
		waitFor("the order", () -> text(d, R.id.ordernum).length() > 0);
		return d;
	}

	private static void enterCode(MainActivity main, String code) {
		// button1 is looked up inside the code field's parent, so the button beside that field is
		// the one tapped, not another view with the same id.
		View pzm = (View) main.findViewById(R.id.editText1).getParent();
		((TextView) pzm.findViewById(R.id.editText1)).setText(code);
		pzm.findViewById(R.id.button1).performClick();
	}

	@Test
	public void theTabsListTheSellersOrdersByStateAndNeedALogin() throws Exception {
		MainActivity main = start();
		OrderPage p = main.mOrderPage;
		assertEquals("订单号：O20260014", row(p, 0, R.id.ordersn));
		// In the server's data, tab 1 holds 3 orders and tab 3 holds 2.
		tab(p, p.mBt1, 3);
		assertEquals("车主17", row(p, 0, R.id.name));
		assertEquals("待确认", row(p, 0, R.id.status));
		assertEquals("预约：随时", row(p, 0, R.id.yytime));
		assertEquals("45.5元", row(p, 0, R.id.money));
		tab(p, p.mBt3, 2);
		// In tab 3 the yytime field shows the consumption time instead of the appointment.
		assertEquals("消费：2026-12-02 15:00", row(p, 0, R.id.yytime));

		// Once logged out, tapping a tab must show a toast and start LoginActivity instead of
		// loading.
		MySession.getInstance().exitLogin();
		p.mBt1.performClick();
		waitForToast("您还没有登录，请先登陆");
		assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
	}

	@Test
	public void loadMoreEndsAtTheLastPageAndPullRefreshStartsOver() throws Exception {
		MainActivity main = start();
		final OrderPage p = main.mOrderPage;
		ListView lv = list(p);
		// The footer is the last item of the list's own adapter, which wraps p.mAdapter with a
		// header and footer.
		View footer = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
		final TextView hint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		footer.findViewById(R.id.xlistview_footer_content).performClick();
		// A page holds 10 orders, so page 2 adds the remaining 2 (10 + 2 = 12). The next tap gets
		// none, shows the no-more hint and leaves the count at 12.
		waitFor("page 2", () -> p.mAdapter.getCount() == 12);
		assertEquals("查看更多", hint.getText().toString());
		footer.findViewById(R.id.xlistview_footer_content).performClick();
		waitFor("no more", () -> "没有更多了".equals(hint.getText().toString()));
		assertEquals(12, p.mAdapter.getCount());

		// a finger put on the first row, held, pulled down and released refreshes and opens nothing
		View row = lv.getChildAt(1);
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// Idling a second between down and move holds the finger still. The 400 px pull and
		// release should start a refresh, and the second idle lets it run.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y + 400, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y + 400, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The refresh reloads page 1 (10 rows) and resets the footer hint, and the long hold
		// opened no detail.
		waitFor("page 1 again", () -> p.mAdapter.getCount() == 10);
		assertEquals("查看更多", hint.getText().toString());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void aConfirmedOrderMovesToTab2AfterTheRefresh() throws Exception {
		MainActivity main = start();
		OrderPage p = main.mOrderPage;
		tab(p, p.mBt1, 3);
		list(p).performItemClick(null, 1, 0);
		ActivityOrderDetail d = detail(main);
		// An order opened from tab 1 carries status extra 2.
		assertEquals(2, d.getIntent().getIntExtra("status", 0));
		assertEquals("订单号：O20260017", text(d, R.id.ordernum));
		assertEquals("车主：车主17", text(d, R.id.man));
		assertEquals("电话：13900000017", text(d, R.id.contact));
		assertEquals("待确认", text(d, R.id.status));
		click(d, R.id.confirm_bt);
		waitFor("confirmed", d::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		// The detail's result is delivered to main by hand with its request intent, and main must
		// then reload tab 1, which drops from 3 rows to 2.
		shadowOf(main).receiveResult(d.getIntent(), Activity.RESULT_OK, null);
		waitFor("tab 1 refreshed", () -> p.mAdapter.getCount() == 2);

		// The confirmed order now leads tab 2, where its detail shows the unconsumed status and no
		// confirm button.
		tab(p, p.mBt2, 10);
		assertEquals("订单号：O20260017", row(p, 0, R.id.ordersn));
		list(p).performItemClick(null, 1, 0);
		d = detail(main);
		assertEquals("未消费", text(d, R.id.status));
		assertEquals(View.GONE, d.findViewById(R.id.confirm_bt).getVisibility());
	}

	@Test
	public void aLateReplyFromTheTabLeftIsDropped() throws Exception {
		MainActivity main = start();
		OrderPage p = main.mOrderPage;
		p.mBt1.performClick();
		// Polls up to 1500 × 10 ms (15 s) for the handler's message 1 from the tab 1 tap, then
		// removes it so it can be re-sent later.
		for (int i = 0; i < 1500 && !p.mHandler.hasMessages(1); i++) Thread.sleep(10);
		p.mHandler.removeMessages(1); // tab 1's reply comes after tab 3's
		tab(p, p.mBt3, 2);
		// Delivering the held message after the switch must leave tab 3's 2 rows in place.
		p.mHandler.sendEmptyMessage(1);
		ShadowLooper.idleMainLooper();
		assertEquals(2, p.mAdapter.getCount());
		assertEquals("订单号：O20260001", row(p, 1, R.id.ordersn));
	}

	@Test
	public void anOrderLackingAKeyStopsTheLoadingWithATip() throws Exception {
		MainActivity main = start();
		OrderPage p = main.mOrderPage;
		// The edit holds the server's monitor, so it does not interleave with any server code
		// synchronized on the same object.
		synchronized (server) {
			server.find("orders", "ordersn", "O20260016").remove("payWay");
		}
		// Parsing O20260016 without payWay fails, so the load must end with a toast and the
		// header's progress bar must be hidden.
		p.mBt1.performClick();
		waitForToast("获取订单失败");
		assertEquals("订单号：O20260017", row(p, 0, R.id.ordersn));
		View header = list(p).getAdapter().getView(0, null, list(p));
		assertEquals(View.GONE, header.findViewById(R.id.xlistview_header_progressbar).getVisibility());
	}

	@Test
	public void aVoucherCodeConsumesItsOrder() throws Exception {
		MainActivity main = start();
		OrderPage p = main.mOrderPage;
		enterCode(main, "400003");
		enterCode(main, "123456"); // tapped again while the check runs
		// Only one detail opens, for the first code 400003; the second entry changed nothing.
		ActivityOrderDetail d = detail(main);
		// A voucher code opens the detail with bconsume true and the code, and the detail's button
		// becomes the consume action.
		assertEquals(true, d.getIntent().getBooleanExtra("bconsume", false));
		assertEquals("400003", d.getIntent().getStringExtra("pzmcode"));
		assertEquals("订单号：O20260003", text(d, R.id.ordernum));
		assertEquals("【到店支付】", text(d, R.id.payway));
		assertEquals("确认消费", text(d, R.id.confirm_bt));
		click(d, R.id.confirm_bt);
		waitFor("consumed", d::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		// After consuming, tab 3 grows from 2 rows to 3, with O20260003 on top.
		tab(p, p.mBt3, 3);
		assertEquals("订单号：O20260003", row(p, 0, R.id.ordersn));
	}

	@Test
	public void wrongEmptyAndWaitingCodesConsumeNothing() throws Exception {
		MainActivity main = start();
		// Empty and wrong codes only show toasts, while a waiting order's code (200015) opens its
		// detail without a confirm button.
		enterCode(main, "");
		waitForToast("请输入凭证码");
		enterCode(main, "123456");
		waitForToast("凭证码错误");
		enterCode(main, "200015");
		ActivityOrderDetail d = detail(main);
		assertEquals("待确认", text(d, R.id.status));
		assertEquals(View.GONE, d.findViewById(R.id.confirm_bt).getVisibility());
	}
}
