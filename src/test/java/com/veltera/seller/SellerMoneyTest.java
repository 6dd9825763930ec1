/*
 * Checks the seller balance screen: its six figures, the withdrawal list, the withdrawal form
 * popups and cancelling. open() logs in and reaches the screen through the "我的" page's balance
 * row, then waits until at least one withdrawal is listed. figures() and rows() flatten the screen
 * into strings, so a whole state is compared in one assert. form() and submit() drive the popup
 * form as a user would. Server state is read to check what was posted, or altered to make the
 * server refuse.
 */
package com.veltera.seller;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SellerMoneyTest extends AppTest {

	private ActivitySellerMoney open() throws Exception {
		MainActivity main = startLoggedIn();
		click(main, R.id.ll_seller);
		click(main, R.id.rl_balance);
		final ActivitySellerMoney a = Robolectric.buildActivity(ActivitySellerMoney.class, nextStarted(main)).setup().get();
		// rows() reads as empty until the withdrawal list reply has been applied.
		waitFor("the withdrawals", () -> rows(a).length() > 0);
		return a;
	}

	/** Available, frozen, online, withdrawn, offline and total as shown. */
	private static String figures(ActivitySellerMoney a) {
		// Joined with single spaces, so each expected string lists the six values in this order.
		return text(a, R.id.money_tv) + " " + text(a, R.id.frozen_money_tv) + " " + text(a, R.id.textView8) + " "
				+ text(a, R.id.textView12) + " " + text(a, R.id.textView7) + " " + text(a, R.id.textView9);
	}

	/** Each listed withdrawal as "type amount status", newest first. */
	private static String rows(ActivitySellerMoney a) {
		ListView lv = (ListView) a.findViewById(R.id.listView1);
		StringBuilder sb = new StringBuilder();
		// Starting at 1 and stopping before the last item skips the list's header and footer,
		// leaving only withdrawals.
		for (int i = 1; i < lv.getAdapter().getCount() - 1; i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			for (int id : new int[] { R.id.typetv, R.id.moneytv, R.id.statustv })
				sb.append(((TextView) row.findViewById(id)).getText()).append(id == R.id.statustv ? "; " : " ");
		}
		return sb.toString();
	}

	/** Opens the form of the way (bank_bt or zfb_bt) from tx_bt and answers its view. */
	private static View form(ActivitySellerMoney a, int way) {
		click(a, R.id.tx_bt);
		// tx_bt opens a popup offering the two ways, and tapping one opens another popup, so the
		// latest popup is read again to get the form.
		shadowOf(a.getApplication()).getLatestPopupWindow().getContentView().findViewById(way).performClick();
		return shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** Fills the form and taps okbt; answers the tip shown. */
	private static String submit(View form, String account, String money, String name, String remark) {
		((TextView) form.findViewById(R.id.zfv_et)).setText(account);
		((TextView) form.findViewById(R.id.money_et)).setText(money);
		((TextView) form.findViewById(R.id.name_et)).setText(name);
		((TextView) form.findViewById(R.id.remark_et)).setText(remark);
		form.findViewById(R.id.okbt).performClick();
		// textView2 is read right after the tap, so this returns a local check's tip. The server's
		// answer comes later as a toast.
		return ((TextView) form.findViewById(R.id.textView2)).getText().toString();
	}

	private static void waitForFigures(final ActivitySellerMoney a, final String f) throws Exception {
		waitFor("figures " + f, () -> f.equals(figures(a)));
	}

	@Test
	public void withdrawalsAreSubmittedListedAndCancelled() throws Exception {
		final ActivitySellerMoney a = open();
		// Total 2600.5 is online 1780.5 plus offline 820. Each submission moves its amount from
		// available to frozen: 1280.5 − 100 = 1180.5 and 200 + 100 = 300.
		assertEquals("1280.5 200 1780.5 300 820 2600.5", figures(a));
		assertEquals("银行卡 申请提现： 200元 已受理; 银行卡 申请提现： 150元 已取消; 支付宝 申请提现： 300元 成功; ", rows(a));

		submit(form(a, R.id.zfb_bt), "wang@example.com", "100", "王师傅", "");
		waitForToast("提交成功");
		waitForFigures(a, "1180.5 300 1780.5 300 820 2600.5");
		waitFor("the Alipay withdrawal listed", () -> rows(a).startsWith("支付宝 申请提现： 100元 新增; 银行卡 申请提现： 200元"));

		View bank = form(a, R.id.bank_bt);
		// Both ways share the same account field; the bank form changes only its hint.
		assertEquals("银行卡号：", ((TextView) bank.findViewById(R.id.zfv_et)).getHint().toString());
		submit(bank, "6222020000000001", "80.5", "王师傅", "工商银行");
		// 1180.5 − 80.5 = 1100 and 300 + 80.5 = 380.5.
		waitForFigures(a, "1100 380.5 1780.5 300 820 2600.5");
		waitFor("the bank withdrawal listed", () -> rows(a).startsWith("银行卡 申请提现： 80.5元 新增; 支付宝 申请提现： 100元 新增;"));
		JSONObject w = server.find("withdraws", "money", 80.5);
		assertEquals("6222020000000001 王师傅 工商银行", w.getString("accountNumber") + " " + w.getString("accountName") + " " + w.getString("remark"));

		ListView lv = (ListView) a.findViewById(R.id.listView1);
		// Position 1 is the newest withdrawal, the 80.5 one. Confirming cancels it and moves 80.5
		// back, giving 1180.5 available and 300 frozen again.
		lv.performItemClick(null, 1, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("取消成功");
		waitForFigures(a, "1180.5 300 1780.5 300 820 2600.5");
		waitFor("the cancel listed", () -> rows(a).startsWith("银行卡 申请提现： 80.5元 已取消;"));
	}

	@Test
	public void emptyFieldsAndTooLargeAmountsAreRefused() throws Exception {
		ActivitySellerMoney a = open();
		View zfb = form(a, R.id.zfb_bt);
		assertEquals("请输入支付宝账号", submit(zfb, "", "100", "王师傅", ""));
		assertEquals("请输入提现金额", submit(zfb, "wang@example.com", "", "王师傅", ""));
		assertEquals("请输入姓名", submit(zfb, "wang@example.com", "100", "", ""));
		// 1280.51 exceeds the shown available 1280.5 by one cent.
		assertEquals("提现金额不能大于可取余额", submit(zfb, "wang@example.com", "1280.51", "王师傅", ""));
		assertEquals("请输入银行卡账号", submit(form(a, R.id.bank_bt), "", "100", "王师傅", ""));
		// None of the refused forms reached the server.
		assertFalse(server.posted.contains("/shop/addWithdraw"));

		// the balance fell on the server since it was shown: the server refuses
		server.find("balances", "shopId", 1).put("available", 50.0);
		submit(form(a, R.id.zfb_bt), "wang@example.com", "100", "王师傅", "");
		waitForToast("信息填写有误");
		assertEquals(3, server.db.getJSONArray("withdraws").length());

		// only a new withdrawal offers its cancel
		ShadowAlertDialog.reset();
		((ListView) a.findViewById(R.id.listView1)).performItemClick(null, 1, 0);
		// Position 1 is now the accepted 200 withdrawal, not a new one, so no cancel dialog may
		// appear.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void moreWithdrawalsLoadPageByPage() throws Exception {
		JSONArray all = server.db.getJSONArray("withdraws");
		// Adds nine copies of the first withdrawal with ids and amounts 10 to 18, giving 12
		// withdrawals, more than one page of 10.
		for (int i = 10; i < 19; i++) all.put(new JSONObject(all.getJSONObject(0).toString()).put("id", i).put("money", i));
		final ActivitySellerMoney a = open();
		final ListView lv = (ListView) a.findViewById(R.id.listView1);
		assertTrue(rows(a).startsWith("支付宝 申请提现： 18元 成功; 支付宝 申请提现： 17元 成功; "));
		// Ten withdrawals plus the header and footer items.
		assertEquals(10 + 2, lv.getAdapter().getCount());
		click(a, R.id.xlistview_footer_content);
		// Page 2 brings the last two original withdrawals, making 12 plus header and footer. A
		// third tap finds none and shows the no-more hint.
		waitFor("page 2", () -> lv.getAdapter().getCount() == 12 + 2);
		assertTrue(rows(a).endsWith("银行卡 申请提现： 150元 已取消; 支付宝 申请提现： 300元 成功; "));
		click(a, R.id.xlistview_footer_content);
		waitFor("no more", () -> text(a, R.id.xlistview_footer_hint_textview).equals(a.getString(R.string.xlistview_footer_hint_nomore)));
		assertEquals(12 + 2, lv.getAdapter().getCount());
	}
}
