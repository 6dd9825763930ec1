/*
 * Tests the buy, sell and call board reached from 发现, with 杭州 set as the city before login, and
 * the screens it opens: the picture viewer, the publish screen with album and camera pictures, and
 * the comment screen. openBoard stores the city, logs in and enters the board. The helpers read
 * rows from the adapter wrapped inside the list's header-and-footer adapter, open filter
 * drop-downs, tap the footer to load more, and send raw touch events for a tap or a pull-down.
 * Child screens' results are passed back by hand, and server.db is edited mid-test to make
 * requests fail.
 */
package com.veltera.seller;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ldp.allphoto.AllphotoMain;
import com.veltera.config.CityInfo;
import com.veltera.config.MySession;
import com.veltera.stub.ApiServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The buy / sell / call board (发现, then find_maimai_bt) with 杭州 chosen, and the screens it opens. */
@Config(shadows = ShopFormTest.JpegCamera.class)
public class MmhhBoardTest extends AppTest {
	private MainActivity main;
	/**
	 * The view two levels above the board list. It is found again on each entry, and the filter
	 * drop-downs are searched under it.
	 */
	private View board;

	private void openBoard() throws Exception {
		CityInfo hz = new CityInfo();
		hz.id = 1;
		hz.name = "杭州";
		// The city is stored before login so the board opens on 杭州, id 1.
		MySession.getInstance().setCityInfo(RuntimeEnvironment.getApplication(), hz);
		main = startLoggedIn();
		enterBoard();
	}

	private void enterBoard() throws Exception {
		click(main, R.id.ll_finds);
		click(main, R.id.find_maimai_bt);
		board = (View) main.findViewById(R.id.mmhh_lv).getParent().getParent();
		// Ten rows is the first page's size; the board holds eleven messages in all.
		waitRows(10);
	}

	private ListView list() {
		return (ListView) board.findViewById(R.id.mmhh_lv);
	}

	private BaseAdapter rows() {
		// The list wraps its row adapter with header and footer views. Unwrapping it gives counts
		// and positions of messages only.
		return (BaseAdapter) ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter();
	}

	private String row(int i, int id) {
		// getView with no view to reuse builds a new row view, so reading it leaves the shown list
		// unchanged.
		return ((TextView) rows().getView(i, null, list()).findViewById(id)).getText().toString();
	}

	private void waitRows(int n) throws Exception {
		waitFor(n + " rows", () -> rows().getCount() == n);
	}

	/** The types of the rows shown, in order. */
	private String types() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rows().getCount(); i++) sb.append(row(i, R.id.type_tv));
		return sb.toString();
	}

	/** Opens the drop-down of a filter button and picks the entry at the position. */
	private void pick(int button, int position, int entries) throws Exception {
		click(main, button);
		ListView menu = (ListView) board.findViewById(R.id.listView1);
		// Some drop-downs fill in after a reply, so the entry count is awaited first. No item view
		// is passed, only the position.
		waitFor(entries + " entries", () -> menu.getAdapter().getCount() == entries);
		menu.performItemClick(null, position, 0);
	}

	/** The list's footer, tapped to load more. */
	private static TextView loadMore(ListView lv) {
		// The footer is the last item of the outer adapter. Tapping its content asks for the next
		// page, and its hint text then reports the outcome.
		View footer = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
		footer.findViewById(R.id.xlistview_footer_content).performClick();
		return (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
	}

	/** A quick tap on the first row the list shows. */
	private static void tap(ListView lv) {
		// A down and an up at the same spot, five pixels into the first child, with no move
		// between them, count as a tap.
		int y = lv.getChildAt(0).getTop() + 5;
		lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
	}

	private static void pullDown(ListView lv) {
		// A 400-pixel drag down from the top refreshes the list, which reloads page one.
		lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 400, 0));
		lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 400, 0));
	}

	@Test
	public void theBoardListsPagesAndFiltersByTypeAndRegion() throws Exception {
		openBoard();
		assertEquals("买、卖、呼唤", text(main, R.id.title_tv));
		// The first message's type, author, content, like count and comment count, joined with
		// bars.
		assertEquals("【买】|车主13|求购车顶行李架|2|11", String.join("|", row(0, R.id.type_tv), row(0, R.id.mmhh_name_tv),
				row(0, R.id.mmhh_content_tv), row(0, R.id.zan_tv), row(0, R.id.comment_num_tv)));
		// Page two adds the eleventh message. A further request reports no more, and pulling down
		// goes back to page one and resets the hint text.
		loadMore(list());
		waitRows(11);
		TextView hint = loadMore(list());
		waitFor("no more", () -> "没有更多了".equals(hint.getText().toString()));
		assertEquals(11, rows().getCount());
		pullDown(list());
		waitRows(10);
		assertEquals("查看更多", hint.getText().toString());

		// The type drop-down has four entries: all, buy, sell and call, at positions 0 to 3.
		pick(R.id.mmhh_buy_bt, 1, 4);
		waitRows(5);
		assertEquals("买", text(main, R.id.unorder_seller_name));
		assertEquals("【买】【买】【买】【买】【买】", types());
		pick(R.id.mmhh_buy_bt, 2, 4);
		waitRows(3);
		assertEquals("【卖】【卖】【卖】", types());
		pick(R.id.mmhh_buy_bt, 3, 4);
		waitRows(3);
		assertEquals("【呼唤】【呼唤】【呼唤】", types());
		pick(R.id.mmhh_buy_bt, 0, 4);
		waitRows(10);
		click(main, R.id.mmhh_quyu_bt); // a tap before the regions come picks nothing
		tap((ListView) board.findViewById(R.id.listView1));
		click(main, R.id.mmhh_quyu_bt);

		// regions: 全国, 本市, then 杭州's three
		pick(R.id.mmhh_quyu_bt, 0, 5);
		waitRows(10);
		assertEquals("全国", text(main, R.id.quyu_tv));
		// 全国 also includes messages from other cities, so it reaches 13 rows over two pages.
		assertEquals("徐汇出售车载冰箱", row(6, R.id.mmhh_content_tv));
		loadMore(list());
		waitRows(13);
		assertEquals("浦东有人周末一起自驾吗", row(10, R.id.mmhh_content_tv));
		// Position 2 is the first of 杭州's three regions, 西湖区, which has five messages.
		pick(R.id.mmhh_quyu_bt, 2, 5);
		waitRows(5);
		assertEquals("西湖区", text(main, R.id.quyu_tv));
		assertEquals("求购二手电瓶", row(0, R.id.mmhh_content_tv));
		pick(R.id.mmhh_quyu_bt, 1, 5);
		waitRows(10);
		assertEquals("本市", text(main, R.id.quyu_tv));
		assertEquals("转让洗车机一台", row(6, R.id.mmhh_content_tv));

		click(main, R.id.mmhh_return_bt);
		assertEquals("发现", text(main, R.id.find_tv_name));
		assertNull(main.findViewById(R.id.mmhh_lv));
	}

	@Test
	public void myPostsListByTypeAndOneIsDeleted() throws Exception {
		openBoard();
		// The publish drop-down lists the seller's own posts. All three fit on one page, so
		// loading more only reports that there are no more, with no toast.
		pick(R.id.mmhh_publish_bt, 0, 4);
		waitRows(3);
		assertEquals("全部", text(main, R.id.textView4));
		assertEquals("【呼唤】【买】【卖】", types());
		ShadowToast.reset();
		TextView hint = loadMore(list());
		waitFor("no more", () -> "没有更多了".equals(hint.getText().toString()));
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(3, rows().getCount());
		pick(R.id.mmhh_publish_bt, 1, 4);
		waitRows(1);
		assertEquals("我要买", text(main, R.id.textView4));
		View mine = rows().getView(0, null, list());
		assertEquals("收购旧车座套", ((TextView) mine.findViewById(R.id.mmhh_content_tv)).getText().toString());
		// Deleting removes message 4 from the backend. Asking for the buy posts again then gives
		// the empty-list toast, and all shows the two that remain.
		mine.findViewById(R.id.del_mmhh_bt).performClick();
		waitForToast("成功删除");
		assertEquals(0, rows().getCount());
		assertNull(server.find("messages", "id", 4));
		pick(R.id.mmhh_publish_bt, 1, 4);
		waitForToast("没有发现买卖呼唤信息，发布一条吧");
		pick(R.id.mmhh_publish_bt, 0, 4);
		waitRows(2);
		assertEquals("【呼唤】【卖】", types());
	}

	@Test
	public void aLikeCountsOnceAndIsRememberedAfterARestart() throws Exception {
		openBoard();
		View first = rows().getView(0, null, list());
		// The like shows on the row at once, going from 2 to 3. A second like sent while the first
		// request is pending is ignored.
		first.findViewById(R.id.zan_iv).performClick();
		assertEquals("3", ((TextView) first.findViewById(R.id.zan_tv)).getText().toString());
		View second = rows().getView(1, null, list());
		second.findViewById(R.id.zan_iv).performClick(); // while the first is on its way: not taken
		assertEquals("0", ((TextView) second.findViewById(R.id.zan_tv)).getText().toString());
		waitForToast("已赞");
		// The backend counted message 13's like exactly once.
		assertEquals(3, server.find("messages", "id", 13).getInt("likes"));
		loadMore(list());
		waitRows(11);
		// After page two loads, row 0 still shows 3.
		assertEquals("3", row(0, R.id.zan_tv));

		// a new process: the session is read again, the device signs in and the seller logs in again
		Field instance = MySession.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The saved login lets the app log back in without showing the login screen.
		waitFor("the automatic login", () -> MySession.getInstance().getIsLogin());
		enterBoard();
		View again = rows().getView(0, null, list());
		assertEquals("3", ((TextView) again.findViewById(R.id.zan_tv)).getText().toString());
		// The liked state survives the restart and the icon stays red. Another tap only shows 已赞
		// and sends no second /message/doLike.
		assertEquals(R.drawable.zan_red, shadowOf(((ImageView) again.findViewById(R.id.zan_iv)).getDrawable()).getCreatedFromResId());
		ShadowToast.reset();
		again.findViewById(R.id.zan_iv).performClick();
		assertEquals("已赞", ShadowToast.getTextOfLatestToast());
		assertEquals(1, Collections.frequency(server.posted, "/message/doLike"));
		assertEquals(3, server.find("messages", "id", 13).getInt("likes"));
	}

	@Test
	public void aPictureOpensTheViewer() throws Exception {
		openBoard();
		View row = rows().getView(3, null, list()); // 出售全新雨刮器, three pictures: one row of them
		// Three pictures fill one row, so the second picture row ll2 is absent, and row 0, which
		// has no pictures, has no ll1.
		assertNull(row.findViewById(R.id.ll2));
		assertEquals(View.VISIBLE, row.findViewById(R.id.imageView3).getVisibility());
		assertNull(rows().getView(0, null, list()).findViewById(R.id.ll1));
		row.findViewById(R.id.imageView2).performClick();
		Intent it = nextStarted(main);
		// The viewer is given the URL of the tapped picture.
		assertEquals("https://api.example/files/msg10-2.png", it.getStringExtra("url"));
		ActivityLookImg look = Robolectric.buildActivity(ActivityLookImg.class, it).setup().get();
		ViewPager pager = (ViewPager) look.findViewById(R.id.viewpager1);
		// The viewer has one page; tapping the loaded picture closes it.
		assertEquals(1, pager.getAdapter().getCount());
		ImageView shown = (ImageView) pager.getChildAt(0);
		waitFor("the picture", () -> shown.getDrawable() != null);
		shown.performClick();
		assertTrue(look.isFinishing());
	}

	/** Taps a picture slot of the publish screen and picks the source (0 album, 1 camera); answers the screen's intent. */
	private static Intent source(ActivityPublish pub, int slot, int which) throws Exception {
		// The slot opens a chooser dialog; clickOnItem picks the source, and the screen then
		// starts the album or the camera.
		click(pub, slot);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(which);
		return nextStarted(pub);
	}

	@Test
	public void aMessageWithAnAlbumAndACameraPictureIsPublished() throws Exception {
		openBoard();
		click(main, R.id.mmhh_add_bt);
		Intent started = nextStarted(main);
		ActivityController<ActivityPublish> screen = Robolectric.buildActivity(ActivityPublish.class, started).setup();
		ActivityPublish pub = screen.get();
		ListView scopes = (ListView) pub.findViewById(R.id.listView1);
		// The scopes are 全国, 本市 and 杭州's three regions; position 3 is 上城区.
		waitFor("全国, 本市 and 杭州's regions", () -> scopes.getCount() == 5);
		scopes.performItemClick(null, 3, 0); // 上城区
		assertEquals("发布买信息", text(pub, R.id.name));
		// With no text nothing is published, so no progress dialog is created.
		click(pub, R.id.button1); // no text: nothing is published
		assertNull(pub.mProgressDialog);
		click(pub, R.id.button3);
		assertEquals("发布卖信息", text(pub, R.id.name));
		setText(pub, R.id.editText1, "出售千斤顶");

		// The picture is placed in the external Pictures folder so that the album finds exactly
		// one file.
		File png = new File(Environment.getExternalStorageDirectory(), "Pictures/jack.png");
		png.getParentFile().mkdirs();
		Files.copy(new File("stubs/files/shop1.png").toPath(), png.toPath());
		Intent it = source(pub, R.id.imageView2, 0);
		AllphotoMain album = Robolectric.buildActivity(AllphotoMain.class, it).setup().get();
		GridView grid = (GridView) album.findViewById(R.id.photo_gridview);
		waitFor("the album", () -> grid.getCount() == 1);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		shadowOf(pub).receiveResult(it, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
		it = source(pub, R.id.imageView3, 1);
		ActivityTakePic camera = Robolectric.buildActivity(ActivityTakePic.class, it).setup().get();
		// surfaceCreated is called by hand so the camera opens on the shadowed surface before the
		// shutter button is tapped.
		camera.surfaceCreated(((SurfaceView) camera.findViewById(R.id.surface_camera)).getHolder());
		click(camera, R.id.takepic);
		shadowOf(pub).receiveResult(it, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		it = source(pub, R.id.imageView2, 0); // the first picture again, the screen recreated meanwhile (a turned phone)
		album = Robolectric.buildActivity(AllphotoMain.class, it).setup().get();
		GridView again = (GridView) album.findViewById(R.id.photo_gridview);
		waitFor("the album", () -> again.getCount() > 0);
		again.performItemClick(again.getAdapter().getView(0, null, again), 0, 0);
		// recreate returns a new instance that never started the album request. So the result is
		// delivered with callOnActivityResult under the screen's SELECT_PICTURE code.
		pub = screen.recreate().get();
		shadowOf(pub).callOnActivityResult(pub.SELECT_PICTURE, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
		// After recreation, slot 3 still holds the camera picture and slot 4 is still empty.
		assertNotEquals(R.drawable.addgreen, shadowOf(((ImageView) pub.findViewById(R.id.imageView3)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.addgreen, shadowOf(((ImageView) pub.findViewById(R.id.imageView4)).getDrawable()).getCreatedFromResId());

		JSONArray all = server.db.getJSONArray("messages");
		int n = all.length();
		click(pub, R.id.button1);
		// Polls for up to about 15 s until the publish has stored a new message on the backend.
		for (int i = 0; all.length() == n && i < 1500; i++) Thread.sleep(10);
		all.remove(n); // taken away before its pictures go up: they are refused, and 发布 is pressed again
		ProgressDialog d = pub.mProgressDialog;
		// The progress dialog is dismissed once the failed upload has been handled.
		waitFor("the refused upload", () -> !d.isShowing());
		click(pub, R.id.button1);
		waitFor("the publish", pub::isFinishing);
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
		shadowOf(main).receiveResult(started, shadowOf(pub).getResultCode(), shadowOf(pub).getResultIntent());
		JSONObject m = server.find("messages", "content", "出售千斤顶");
		// Stored fields: type SELL, city 1, region 12, the author name, and two pictures.
		assertEquals("SELL|1|12|西湖汽车美容店|2", String.join("|", m.getString("dataType"), m.getString("cityId"),
				m.getString("regionId"), m.getString("pubUsername"), m.getString("imageSize")));
		for (int i = 0; i < 2; i++) {
			// Each picture is looked up by the part of its URL after HOST/files/. Its first two
			// bytes, read low byte first, must equal 0xd8ff, meaning byte 0 is 0xff and byte 1 is
			// 0xd8.
			byte[] stored = server.files.get(m.getJSONArray("images").getJSONObject(i).getString("ossUrl").substring((ApiServer.HOST + "/files/").length()));
			assertEquals(0xd8ff, (stored[0] & 0xff) | (stored[1] & 0xff) << 8);
		}

		pullDown(list());
		// A refresh shows the new message first; its first picture slot is visible and its second
		// is invisible.
		waitFor("the new message", () -> "出售千斤顶".equals(row(0, R.id.mmhh_content_tv)));
		View row = rows().getView(0, null, list());
		assertEquals("【卖】", ((TextView) row.findViewById(R.id.type_tv)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.imageView2).getVisibility());
		assertEquals(View.INVISIBLE, row.findViewById(R.id.imageView3).getVisibility());
	}

	@Test
	public void aCommentIsSentWithinItsLengthAndTheBoardReloadsOnReturn() throws Exception {
		openBoard();
		rows().getView(0, null, list()).findViewById(R.id.comment_bt).performClick();
		Intent it = nextStarted(main);
		ActivityMmhhComment c = Robolectric.buildActivity(ActivityMmhhComment.class, it).setup().get();
		ListView lv = (ListView) c.findViewById(R.id.listView1);
		BaseAdapter comments = (BaseAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		// Message 13 has eleven comments: ten on page one and one on page two.
		waitFor("page 1", () -> comments.getCount() == 10);
		assertEquals("求购车顶行李架", text(c, R.id.mmhh_content_tv));
		assertEquals("11", text(c, R.id.comment_num_tv));
		loadMore(lv);
		waitFor("page 2", () -> comments.getCount() == 11);

		click(c, R.id.button1); // empty
		// 150 copies of one character, the most a comment may hold; one more character is refused
		// with a toast.
		String most = new String(new char[150]).replace('\0', '好');
		setText(c, R.id.editText1, most + "!");
		click(c, R.id.button1);
		waitForToast("一条评论不能超过150个字");
		setText(c, R.id.editText1, most);
		click(c, R.id.button1);
		waitForToast("评论成功");
		// Only the comment of valid length reached the backend.
		assertEquals(1, Collections.frequency(server.posted, "/message/postComment"));
		// The count rises to 12, the field is cleared, and page one reloads with the new comment
		// first.
		assertEquals("12", text(c, R.id.comment_num_tv));
		assertEquals("", text(c, R.id.editText1));
		waitFor("page 1, the comment first", () -> comments.getCount() == 10
				&& most.equals(((TextView) comments.getView(0, null, lv).findViewById(R.id.content)).getText().toString()));
		loadMore(lv);
		waitFor("page 2", () -> comments.getCount() == 12);
		TextView hint = loadMore(lv);
		waitFor("no more", () -> "没有更多了".equals(hint.getText().toString()));
		pullDown(lv);
		waitFor("page 1 again", () -> comments.getCount() == 10);
		assertEquals("查看更多", hint.getText().toString());
		JSONObject m = server.find("messages", "id", 13);
		m.put("id", -13); // taken away meanwhile: the page is refused, the loading ends, the page is asked again
		loadMore(lv);
		// The hint shows again once the failed load ends, so the page can be requested again.
		waitFor("the refused page", () -> hint.getVisibility() == View.VISIBLE);
		m.put("id", 13);
		loadMore(lv);
		waitFor("page 2 again", () -> comments.getCount() == 12);

		click(c, R.id.return_bt);
		assertTrue(c.isFinishing());
		// Returning passes the result to MainActivity, which reloads the board so that row 0 shows
		// 12 comments.
		shadowOf(main).receiveResult(it, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		waitFor("the board reloaded", () -> "12".equals(row(0, R.id.comment_num_tv)));
	}
}
