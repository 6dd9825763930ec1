/*
 * Drives the seller's service screen end to end under Robolectric, starting from a logged-in main
 * screen and the seller rows. rows reads each tab as a compact string of each row's name and tick.
 * tap clicks a tick and then waits until the stub server's shopServices ids, read by owned, match
 * an expected list in order. The screen is opened a second time with the same intent, so the
 * assertions show that the state held by the server reaches a fresh activity.
 */
package com.veltera.seller;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SellerServiceTest extends AppTest {

	/** The names and ticks the shown tab lists, e.g. "打蜡+" for a service owned. */
	private static String rows(ActivitySellerService a) {
		ListView lv = (ListView) a.findViewById(R.id.listView1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Passing a null convertView builds a fresh row, so each read shows the adapter's
			// current data rather than a recycled view.
			View row = lv.getAdapter().getView(i, null, lv);
			ImageView tick = (ImageView) row.findViewById(R.id.imageView1);
			// A tick created from gougreen counts as owned and gives "+"; any other drawable gives
			// "-". For example, three rows with only the first ticked give "打蜡+ 内饰清洗- 镀晶-".
			sb.append(((TextView) row.findViewById(R.id.nametv)).getText())
					.append(shadowOf(tick.getDrawable()).getCreatedFromResId() == R.drawable.gougreen ? "+ " : "- ");
		}
		// trim drops the space left after the last mark.
		return sb.toString().trim();
	}

	private static ActivitySellerService open(Intent it) throws Exception {
		final ActivitySellerService a = Robolectric.buildActivity(ActivitySellerService.class, it).setup().get();
		// setup can return before the list has an adapter, so this waits for one to be attached;
		// rows would otherwise read a null adapter.
		waitFor("the services", () -> ((ListView) a.findViewById(R.id.listView1)).getAdapter() != null);
		return a;
	}

	/** Taps the tick of a row of the shown tab and waits for the server to hold the change. */
	private void tap(ActivitySellerService a, int row, final String owned) throws Exception {
		ListView lv = (ListView) a.findViewById(R.id.listView1);
		lv.getAdapter().getView(row, null, lv).findViewById(R.id.imageView1).performClick();
		// The expected string must equal owned() exactly, so both the set of ids and their order
		// on the server are checked.
		waitFor("services " + owned, () -> owned.equals(owned()));
	}

	private String owned() throws Exception {
		JSONArray rows = server.db.getJSONArray("shopServices");
		StringBuilder sb = new StringBuilder();
		// Ids are joined with single spaces in the server array's order, so rows 102 and 201 give
		// "102 201".
		for (int i = 0; i < rows.length(); i++) sb.append(rows.getJSONObject(i).getInt("serviceId")).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void ticksShowTheOwnedServicesAndATapSwitchesOneOnTheServer() throws Exception {
		MainActivity main = startLoggedIn();
		click(main, R.id.ll_seller);
		click(main, R.id.rl_service);
		Intent it = nextStarted(main);
		ActivitySellerService a = open(it);
		assertEquals("打蜡+ 内饰清洗- 镀晶-", rows(a));

		// Ticking row 1 appends 202 at the end of the server's list. Unticking row 0 then removes
		// 201 and leaves the rest in order.
		tap(a, 1, "102 201 301 202");
		tap(a, 0, "102 301 202");
		assertEquals("打蜡- 内饰清洗+ 镀晶-", rows(a));
		// The other tabs still show their own owned services after the taps on this tab.
		click(a, R.id.service_bt1);
		assertEquals("普通洗车- 精致洗车+", rows(a));
		click(a, R.id.service_bt3);
		assertEquals("更换机油+ 轮胎换位-", rows(a));
		click(a, R.id.save_bt);
		// Save closes the screen.
		assertTrue(a.isFinishing());

		// Reopening with the same intent shows the taps as the server holds them.
		ActivitySellerService again = open(it);
		assertEquals("打蜡- 内饰清洗+ 镀晶-", rows(again));
	}
}
