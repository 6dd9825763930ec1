/*
 * Tests MainActivity on its own: the city table download and the tab bar. The first test uses the
 * posted list to show that /city/openList is requested at the first start, and that once the table
 * is stored locally, the next start only signs the device in. The second test moves the pager both
 * by tab clicks and by setCurrentItem, and checks that the tab icons follow, that the options menu
 * is built, and that back must be pressed twice to finish.
 */
package com.veltera.seller;

import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.ldp.database.DatabaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTest {

	/**
	 * Reads which drawable resource the tab icon was created from; this is how the selected and
	 * normal states are compared.
	 */
	private static int drawable(MainActivity main, int id) {
		return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void theCityTableIsFilledOnceAndReadAtTheNextStart() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		nextStarted(main);
		assertTrue(server.posted.contains("/city/openList"));
		Cursor c = new DatabaseHelper(main).getReadableDatabase().rawQuery("select cityid from citys where cityname=?", new String[] { "上海" });
		assertTrue(c.moveToFirst());
		assertEquals(2, c.getInt(0));
		c.close();

		// Clearing posted before the second start makes the final comparison cover that start
		// alone.
		server.posted.clear();
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		nextStarted(again);
		assertEquals("[/device/signIn]", server.posted.toString());
	}

	@Test
	public void tabsSwitchPagesAndBackTwiceCloses() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.FramePager);

		click(main, R.id.ll_pzm);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(R.drawable.pzm_selected, drawable(main, R.id.iv_pzm));
		assertEquals(R.drawable.order_normal, drawable(main, R.id.iv_order));
		assertEquals(main.getResources().getColor(R.color.menuitem_pressed_color), ((TextView) main.findViewById(R.id.tv_pzm)).getCurrentTextColor());

		pager.setCurrentItem(3); // a swipe to the last page
		assertEquals(R.drawable.find_selected, drawable(main, R.id.iv_finds));
		assertEquals(R.drawable.pzm_normal, drawable(main, R.id.iv_pzm));

		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertEquals(R.id.action_settings, menu.getItem(0).getItemId());

		// The first back press leaves the screen open; only the second one finishes it.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}
}
