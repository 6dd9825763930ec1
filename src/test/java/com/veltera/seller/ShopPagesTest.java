/*
 * Covers the shop's own pages reached from the seller part of the main screen: editing the
 * information, the photo slots, the image viewer and the reservation switch. Each test builds the
 * screen from the intent the main screen started and checks what it shows against the stub
 * server's data and files. SLOTS and MARKS list nine picture slots and their delete marks in
 * parallel, and slots and marks render them as short strings. Pictures arrive after a delay, so
 * waitForPictures advances the main looper's clock by 50 ms on each poll before it checks.
 */
package com.veltera.seller;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.ldp.allphoto.AllphotoMain;
import com.veltera.stub.ApiServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shop's pages on "我的": information, photos, the image viewer and the reservation switch. */
public class ShopPagesTest extends AppTest {
	/**
	 * Nine slots in screen order; MARKS[i] is the delete mark of SLOTS[i].
	 */
	private static final int[] SLOTS = {R.id.imageView11, R.id.imageView12, R.id.imageView13, R.id.imageView14, R.id.imageView15,
			R.id.yy_iv, R.id.imageView17, R.id.imageView18, R.id.imageView19};
	private static final int[] MARKS = {R.id.x1, R.id.x2, R.id.x3, R.id.x4, R.id.x5, R.id.x6, R.id.x7, R.id.x8, R.id.x9};

	/** As waitFor, with the clock running: Picasso hands its decoded pictures over after a delay. */
	private static void waitForPictures(String what, Callable<Boolean> condition) throws Exception {
		waitFor(what, () -> {
			// idleFor moves the main looper's clock forward 50 ms and runs the tasks that fall
			// due, including delayed picture handoffs.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return condition.call();
		});
	}

	/** The screen a "我的" row opens. */
	private static <T extends Activity> T openRow(MainActivity main, int row, Class<T> type) throws Exception {
		click(main, R.id.ll_seller);
		click(main, row);
		Intent it = nextStarted(main);
		// Checks that the row opened the expected screen before building it.
		assertEquals(type.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(type, it).setup().get();
	}

	/** Edits a row of the shop info through ActivitySellerName, which sends the change to the server. */
	private static void edit(ActivitySellerInfo info, int row, String title, String old, String value) throws Exception {
		click(info, row);
		Intent it = shadowOf(info).getNextStartedActivity();
		ActivitySellerName name = Robolectric.buildActivity(ActivitySellerName.class, it).setup().get();
		// The title and the old value are checked together, for example "修改联系方式 0571-88886666".
		assertEquals(title + " " + old, text(name, R.id.nametv) + " " + text(name, R.id.editText1));
		setText(name, R.id.editText1, value);
		click(name, R.id.button1);
		// The screen finishes only after the change has been sent, so the test waits for that
		// before handing back the result.
		waitFor("the change sent", name::isFinishing);
		shadowOf(info).receiveResult(it, shadowOf(name).getResultCode(), shadowOf(name).getResultIntent());
	}

	private static String info(ActivitySellerInfo a) {
		// The five shown texts joined with '|'.
		return String.join("|", text(a, R.id.txt1), text(a, R.id.textView7), text(a, R.id.textView10), text(a, R.id.textView18), text(a, R.id.textView16));
	}

	@Test
	public void shopInfoShowsTheShopAndItsContactAndEnvironmentEdits() throws Exception {
		MainActivity main = startLoggedIn();
		ActivitySellerInfo info = openRow(main, R.id.rl_info, ActivitySellerInfo.class);
		String seeded = "西湖汽车美容店|杭州市西湖区文三路100号|0571-88886666|宽敞明亮，有休息区|专业洗车、保养、美容";
		waitFor("the shop", () -> seeded.equals(info(info)));
		waitForPictures("the shop's picture", () -> ((ImageView) info.findViewById(R.id.imageView4)).getDrawable() != null);

		edit(info, R.id.rl4, "修改联系方式", "0571-88886666", "0571-12345678");
		edit(info, R.id.rl5, "修改店铺环境", "宽敞明亮，有休息区", "四个工位");
		String changed = "西湖汽车美容店|杭州市西湖区文三路100号|0571-12345678|四个工位|专业洗车、保养、美容";
		assertEquals(changed, info(info));
		// A fresh screen shows both edits, so they reached the server.
		ActivitySellerInfo again = openRow(main, R.id.rl_info, ActivitySellerInfo.class);
		waitFor("the changed shop", () -> changed.equals(info(again)));
	}

	/** Each slot: "-" hidden, "+" empty, else the id of its picture, once the picture shows. */
	private static String slots(Activity a) {
		StringBuilder sb = new StringBuilder();
		for (int id : SLOTS) {
			ImageView iv = (ImageView) a.findViewById(id);
			ActivityEditPicInfo.PicView pv = (ActivityEditPicInfo.PicView) iv.getTag();
			// "-" for a hidden slot, "+" for the add slot, "?" while a picture slot has no
			// drawable yet, and otherwise the picture's id. For example, three pictures and an add
			// slot give "1 2 3 + - - - - -".
			sb.append(iv.getVisibility() != View.VISIBLE ? "-" : pv.canUpload ? "+" : iv.getDrawable() == null ? "?" : "" + pv.imgId).append(' ');
		}
		return sb.toString().trim();
	}

	private static String marks(Activity a) {
		StringBuilder sb = new StringBuilder();
		// 'x' for a visible mark, '.' for a hidden one.
		for (int id : MARKS) sb.append(a.findViewById(id).getVisibility() == View.VISIBLE ? 'x' : '.');
		return sb.toString();
	}

	@Test
	public void shopPhotosShowAddFromTheAlbumAndDeleteInEditMode() throws Exception {
		MainActivity main = startLoggedIn();
		click(main, R.id.ll_seller);
		click(main, R.id.rl_pic);
		ActivityController<ActivityEditPicInfo> screen = Robolectric.buildActivity(ActivityEditPicInfo.class, nextStarted(main)).setup();
		ActivityEditPicInfo first = screen.get();
		waitForPictures("the shop's pictures", () -> "1 2 3 + - - - - -".equals(slots(first)));

		// The PNG copied into DCIM is the album's only picture, so the grid is expected to hold
		// exactly one.
		File png = new File(Environment.getExternalStorageDirectory(), "DCIM/new.png");
		png.getParentFile().mkdirs();
		Files.copy(new File("stubs/files/shop1.png").toPath(), png.toPath());
		// The add slot is the fourth; tapping it opens the popup, and pop_bt2 leads to the album.
		click(first, R.id.imageView14);
		Field popup = ActivityEditPicInfo.class.getDeclaredField("mPopWnd");
		popup.setAccessible(true);
		((PopupWindow) popup.get(first)).getContentView().findViewById(R.id.pop_bt2).performClick();
		Intent it = shadowOf(first).getNextStartedActivity();
		// The album's result goes to the recreated screen, so the slot waiting for the picture has
		// to survive the turn.
		ActivityEditPicInfo pics = screen.recreate().get(); // turned while the album is open
		assertEquals(AllphotoMain.class.getName(), it.getComponent().getClassName());
		AllphotoMain album = Robolectric.buildActivity(AllphotoMain.class, it).setup().get();
		GridView grid = (GridView) album.findViewById(R.id.photo_gridview);
		waitFor("the album", () -> grid.getCount() == 1);
		// A null view with position 0 selects the album's only picture.
		grid.performItemClick(null, 0, 0);
		shadowOf(pics).receiveResult(it, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
		JSONArray rows = server.db.getJSONArray("shopImages");
		// The upload adds a fourth shopImages row. Its id fills the fourth slot, and the add slot
		// moves to the fifth.
		waitFor("the upload", () -> rows.length() == 4);
		String added = rows.getJSONObject(3).getString("id");
		waitForPictures("the added picture", () -> ("1 2 3 " + added + " + - - - -").equals(slots(pics)));
		byte[] stored = server.files.get(rows.getJSONObject(3).getString("ossUrl").substring((ApiServer.HOST + "/files/").length()));
		assertEquals(0xd8ff, (stored[0] & 0xff) | (stored[1] & 0xff) << 8);

		click(pics, R.id.button1);
		// In edit mode the button text changes and a mark shows on each of the four filled slots,
		// but not on the add slot.
		assertEquals("取消 xxxx.....", text(pics, R.id.button1) + " " + marks(pics));
		// Deleting the first picture turns its slot into "+" and hides its mark, while the other
		// pictures keep their places. On the server, rows 2, 3 and the added one remain in order.
		click(pics, R.id.x1);
		waitForToast("删除成功");
		assertEquals("+ 2 3 " + added + " + - - - -", slots(pics));
		assertEquals(".xxx.....", marks(pics));
		assertEquals("2 3 " + added, rows.getJSONObject(0).getInt("id") + " " + rows.getJSONObject(1).getInt("id") + " " + rows.getJSONObject(2).getInt("id"));
		assertEquals(3, rows.length());
		// Leaving edit mode hides every mark.
		click(pics, R.id.button1);
		assertEquals("编辑 .........", text(pics, R.id.button1) + " " + marks(pics));
	}

	private static ActivityLookImg look(Intent it) {
		return Robolectric.buildActivity(ActivityLookImg.class, it).setup().get();
	}

	/** The viewer's first page, once its picture shows. */
	private static ImageView firstPage(ActivityLookImg a, int pages) throws Exception {
		ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager1);
		// Ready once the adapter has the expected page count and the first child page has drawn
		// its picture.
		waitForPictures(pages + " pages", () -> pager.getAdapter().getCount() == pages && pager.getChildCount() > 0
				&& ((ImageView) pager.getChildAt(0)).getDrawable() != null);
		return (ImageView) pager.getChildAt(0);
	}

	@Test
	public void theViewerShowsOneUrlOrAShopsPicturesAndCloses() throws Exception {
		// A single url gives one page, and a tap on it closes the viewer.
		ActivityLookImg one = look(new Intent().putExtra("url", ApiServer.HOST + "/files/shop1.png"));
		firstPage(one, 1).performClick();
		assertTrue(one.isFinishing());

		// Shop 1 has three pictures on the server, so the viewer has three pages.
		ActivityLookImg shop = look(new Intent().putExtra("sellerpic", true).putExtra("shopid", 1));
		firstPage(shop, 3);
		ViewPager pager = (ViewPager) shop.findViewById(R.id.viewpager1);
		pager.setCurrentItem(1, false);
		pager.setCurrentItem(2, false);
		assertEquals(2, pager.getChildCount()); // the first page, out of reach, is let go
		// onKeyDown with back returns true and finishes the viewer.
		assertTrue(shop.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(shop.isFinishing());

		// Shop 2 has no pictures, so the viewer only shows the toast.
		look(new Intent().putExtra("sellerpic", true).putExtra("shopid", 2));
		waitForToast("该商家没有上传图片");
	}

	private static int icon(MainActivity main) {
		// The resource id the reservation icon was created from.
		return shadowOf(((ImageView) main.findViewById(R.id.yy_iv)).getDrawable()).getCreatedFromResId();
	}

	/** The reservation switch on "我的", once it shows the server's state. */
	private MainActivity reservationOn() throws Exception {
		MainActivity main = startLoggedIn();
		click(main, R.id.ll_seller);
		// The seeded shop has reservation on, so the icon settles on yy_open.
		waitFor("the server's reservation", () -> icon(main) == R.drawable.yy_open);
		return main;
	}

	@Test
	public void theReservationIconFollowsTheServerAndATapFlipsIt() throws Exception {
		MainActivity main = reservationOn();
		// The first tap turns reservation off and the second turns it back on. Toasts are reset
		// each round so that the earlier round's toast cannot satisfy the wait.
		for (boolean state : new boolean[] {false, true}) {
			ShadowToast.reset();
			click(main, R.id.yy_iv);
			waitForToast("修改成功");
			assertEquals(state, server.find("shops", "id", 1).getBoolean("reservation"));
			assertEquals(state ? R.drawable.yy_open : R.drawable.yy_close, icon(main));
		}
	}

	@Test
	public void aRefusedReservationChangePutsTheIconBack() throws Exception {
		MainActivity main = reservationOn();
		// The shop row is removed while the server's lock is held, so the reservation change for
		// shop 1 fails.
		synchronized (server) {
			server.db.getJSONArray("shops").remove(0);
		}
		click(main, R.id.yy_iv);
		// The icon flips as soon as it is tapped; the failure reply then puts it back.
		assertEquals(R.drawable.yy_close, icon(main));
		waitForToast("修改失败");
		assertEquals(R.drawable.yy_open, icon(main));
	}
}
