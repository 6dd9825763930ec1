/*
 * Tests how the chosen city is stored, shown and checked against the device's location. firstStart
 * runs MainActivity until it has started its next screen and the local citys table holds three
 * rows. choose opens the city list from 发现, can first tap the closed third entry, then picks a
 * city and passes SelectCityActivity's result back. restart clears the session singleton and the
 * dialog shadow and builds MainActivity again, so the session is read from what was saved.
 * Location moves through the baidu.device system property, which must be cleared afterwards.
 */
package com.veltera.seller;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ImageView;
import android.widget.ListView;

import com.ldp.database.DatabaseHelper;
import com.veltera.config.MySession;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device sits in 杭州 (stubs/baidu-places.json) unless "baidu.device" moves it. */
public class CityTest extends AppTest {

	/** A first start: device sign-in (then the login screen) and the city table filled. */
	private static MainActivity firstStart() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		nextStarted(main);
		// The table is filled from the server after the start, so its row count is polled. Three
		// rows match the three entries the city list later shows.
		SQLiteDatabase db = new DatabaseHelper(main).getReadableDatabase();
		waitFor("the city table", () -> DatabaseUtils.queryNumEntries(db, "citys") == 3);
		db.close();
		return main;
	}

	/** A new process: the session is read again from what was saved. */
	private static MainActivity restart() throws Exception {
		// Nulling sInstance makes the next getInstance build the session again from what was
		// saved. Resetting ShadowAlertDialog keeps a dialog from the first run from counting as a
		// new prompt.
		Field instance = MySession.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		ShadowAlertDialog.reset();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.ll_finds);
		return main;
	}

	/** Opens the city list from 发现, picks the open city at the position and hands the result back. */
	private static void choose(MainActivity main, int position, boolean closedFirst) throws Exception {
		click(main, R.id.ll_finds);
		click(main, R.id.select_city_bt);
		// The arrow shows arrow_down while the list is open and arrow_up once the result has been
		// handled.
		assertEquals(R.drawable.arrow_down, arrow(main));
		Intent it = shadowOf(main).getNextStartedActivity();
		SelectCityActivity sc = Robolectric.buildActivity(SelectCityActivity.class, it).setup().get();
		final ListView lv = (ListView) sc.findViewById(R.id.city_lv);
		waitFor("the city list", () -> lv.getCount() == 3);
		if (closedFirst) {
			// Position 2 is 北京, which is not open yet: a toast shows and the list stays open.
			lv.performItemClick(lv.getAdapter().getView(2, null, lv), 2, 0); // 北京, closed
			waitForToast("该城市还未开放，敬请期待");
			assertFalse(sc.isFinishing());
		}
		// An open city finishes the list at once, so its result is passed to MainActivity by hand.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, 0);
		assertTrue(sc.isFinishing());
		shadowOf(main).receiveResult(it, shadowOf(sc).getResultCode(), shadowOf(sc).getResultIntent());
		assertEquals(R.drawable.arrow_up, arrow(main));
	}

	private static int arrow(MainActivity main) {
		return shadowOf(((ImageView) main.findViewById(R.id.nearseller_quyu_iv1)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void anOpenCityIsShownOnFindAlsoAfterARestartAndAClosedOneIsRefused() throws Exception {
		MainActivity main = firstStart();
		// no city chosen yet: the first fix, after the table is in, asks to switch to 杭州
		waitFor("the 城市切换 dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("城市切换", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The switch prompt arrives without any toast.
		assertNull(ShadowToast.getTextOfLatestToast());
		choose(main, 0, true);
		assertEquals("杭州", text(main, R.id.tv_address));

		MainActivity again = restart();
		assertEquals("杭州", text(again, R.id.tv_address));
		assertEquals("杭州", MySession.getInstance().getMyCurCity().name);
		assertNull("located in the chosen city: no prompt", ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void locatedInAnotherListedCityTheSwitchPromptChangesTheShownCity() throws Exception {
		choose(firstStart(), 1, false); // 上海
		MainActivity again = restart();
		assertEquals("上海", text(again, R.id.tv_address));
		waitFor("the 城市切换 dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("城市切换", shadowOf(dialog).getTitle().toString());
		assertEquals("您选择了上海,是否切换到当前城市杭州", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("杭州 shown", () -> "杭州".equals(text(again, R.id.tv_address)));
		// Accepting the switch stores 杭州, whose id is 1.
		assertEquals(1, MySession.getInstance().getCityInfo(again).id);
	}

	@Test
	public void locatedInACityTheServerDoesNotListShowsTheToast() throws Exception {
		firstStart();
		ShadowToast.reset();
		System.setProperty("baidu.device", "32.0606,118.8030"); // 南京市
		try {
			restart();
			waitForToast("您当前所在的城市未开放");
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			// A city the server does not list leaves the current city id at -1, and only the toast
			// shows, with no dialog.
			assertEquals(-1, MySession.getInstance().getMyCurCity().id);
		} finally {
			// Cleared in finally so that later tests are back at the default 杭州 location even if
			// an assertion fails.
			System.clearProperty("baidu.device");
		}
	}
}
