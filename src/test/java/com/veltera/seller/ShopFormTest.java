/*
 * Walks the shop information form through its whole flow under Robolectric. A login opens the
 * form, and each row or picture view starts a sub-screen (text entry, camera, album, map) whose
 * result the test hands back by hand; the form's private state is read by reflection. started
 * keeps the intent of the last sub-screen, so start must run before giveBack for the same screen.
 * form keeps the controller of the editor opened last, so a test can recreate it and check that
 * its state survives a configuration change. JpegCamera replaces the camera, so a shutter tap
 * yields a real JPEG that the test compares with the saved file.
 */
package com.veltera.seller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.baidu.mapapi.map.MapView;
import com.ldp.allphoto.AllphotoMain;
import com.veltera.config.MySession;
import com.veltera.config.PreSellerInfo;
import com.veltera.stub.ApiServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shop information form (ActivityEditSellerInfo) and the screens it opens. */
@Config(shadows = ShopFormTest.JpegCamera.class)
public class ShopFormTest extends AppTest {
	/** The device's camera: Robolectric's shadow camera, whose pictures are real JPEGs. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/**
		 * Holds the bytes of the latest picture; each takePicture call replaces it.
		 */
		static byte[] jpeg;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback callback) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The 64x48 blank bitmap is compressed at quality 90. Its content doesn't matter, only
			// that the bytes are a valid JPEG, which starts with the bytes FF D8.
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			// Only the final JPEG callback receives the data; the shutter and raw callbacks are
			// never called.
			callback.onPictureTaken(jpeg = out.toByteArray(), null);
		}
	}

	private Intent started;
	private ActivityController<ActivityEditSellerInfo> form;

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the runtime class, so a field declared in a superclass
		// throws NoSuchFieldException.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Logs the seller in; LoginActivity opens the form. */
	private ActivityEditSellerInfo openEditor(String mobile) throws Exception {
		// No MainActivity is started in these tests, so the session's device serial is set by hand
		// before the login.
		MySession.getInstance().devicesn = "D1";
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
		logIn(login, mobile, "abc123");
		// The intent the login starts opens the form; the controller is kept in form for later
		// recreate calls.
		form = Robolectric.buildActivity(ActivityEditSellerInfo.class, nextStarted(login)).setup();
		return form.get();
	}

	/** Runs the main looper's tasks one at a time until the condition holds. */
	private static void stepUntil(Callable<Boolean> done) throws Exception {
		// Capped at 1000 tasks, so a condition that never holds ends the loop instead of hanging,
		// and the caller's next assertion fails. Tasks run one at a time, so a test can act
		// between them, for example while a reply is still queued.
		for (int i = 0; i < 1000 && !done.call(); i++) shadowOf(Looper.getMainLooper()).runOneTask();
	}

	/** The screen the caller has just started for result, created. */
	private <T extends Activity> T start(Activity caller, Class<T> type) {
		// getNextStartedActivity consumes the intent. It is kept in started because receiveResult
		// in giveBack is matched by that intent.
		started = shadowOf(caller).getNextStartedActivity();
		assertEquals(type.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(type, started).setup().get();
	}

	/** Hands the finished screen's result back to its caller; answers the result's data. */
	private Intent giveBack(Activity caller, Activity done) {
		// A result is handed back only once the screen has called finish.
		assertTrue(done.isFinishing());
		shadowOf(caller).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		return shadowOf(done).getResultIntent();
	}

	private void setField(ActivityEditSellerInfo editor, int row, String title, String value) {
		// Opens the text screen for a row, checks its title, enters the value, confirms, and hands
		// the result back to the form.
		click(editor, row);
		ActivitySellerName name = start(editor, ActivitySellerName.class);
		assertEquals(title, text(name, R.id.nametv));
		setText(name, R.id.editText1, value);
		click(name, R.id.button1);
		giveBack(editor, name);
	}

	/** A tap on the picture view, then the popup's camera or album button. */
	private Activity openPicker(ActivityEditSellerInfo editor, int view, int popButton) throws Exception {
		click(editor, view);
		// The popup is read from the private mPopWnd. It must show after the tap and close after
		// one of its buttons is tapped.
		PopupWindow popup = (PopupWindow) field(editor, "mPopWnd");
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(popButton).performClick();
		assertFalse(popup.isShowing());
		// pop_bt1 leads to the camera screen; any other button leads to the album.
		return popButton == R.id.pop_bt1 ? start(editor, ActivityTakePic.class) : start(editor, AllphotoMain.class);
	}

	private String takePicture(ActivityEditSellerInfo editor, int view) throws Exception {
		Activity camera = openPicker(editor, view, R.id.pop_bt1);
		// Robolectric's SurfaceView has a fake holder. Calling surfaceCreated on each registered
		// callback stands in for the surface appearing, and the next line checks that the camera
		// preview started then.
		SurfaceHolder holder = shadowOf((SurfaceView) camera.findViewById(R.id.surface_camera)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks())
			c.surfaceCreated(holder);
		assertTrue(shadowOf((Camera) field(camera, "mCamera")).isPreviewing());
		click(camera, R.id.takepic);
		// The camera screen returns the saved file's path as "imgpath".
		return giveBack(editor, camera).getStringExtra("imgpath");
	}

	/** The album picture, a PNG on external storage. */
	private static File albumPicture() throws Exception {
		File png = new File(Environment.getExternalStorageDirectory(), "Pictures/shop.png");
		// mkdirs returns true only when it has just created the directory, so the PNG is copied
		// once per fresh storage and later calls in the same test reuse the file.
		if (png.getParentFile().mkdirs())
			Files.copy(new File("stubs/files/shop1.png").toPath(), png.toPath());
		return png;
	}

	private String pickFromAlbum(ActivityEditSellerInfo editor, int view) throws Exception {
		final String png = albumPicture().getPath();
		Activity album = openPicker(editor, view, R.id.pop_bt2);
		final GridView grid = (GridView) album.findViewById(R.id.photo_gridview);
		// The grid fills after setup, so this waits for at least one picture before searching it.
		waitFor("the album's pictures", () -> grid.getCount() > 0);
		// newest first: the camera's shots may stand before the album picture
		int at = 0;
		while (!((File) grid.getAdapter().getItem(at)).getPath().equals(png)) at++;
		// Position and id are both set to the found index.
		grid.performItemClick(grid.getAdapter().getView(at, null, grid), at, at);
		return giveBack(editor, album).getStringExtra("imgpath");
	}

	/** The map screen's result, after its first fix or after the marker is dragged to Binjiang. */
	private Intent pickAddress(ActivityEditSellerInfo editor, boolean drag) throws Exception {
		// Waits until the form's private city map is filled before the address row is tapped.
		waitFor("the city list", () -> !((Map<?, ?>) field(editor, "mCitys")).isEmpty());
		click(editor, R.id.rl5);
		ActivitySellerAddress map;
		if (drag) { // the marker is dragged while the first fix's address is on its way
			started = shadowOf(editor).getNextStartedActivity();
			// Only create runs, not setup. The main looper is then stepped one task at a time,
			// only until the marker exists.
			map = Robolectric.buildActivity(ActivitySellerAddress.class, started).create().get();
			stepUntil(() -> field(map, "mMarker") != null);
		} else {
			map = start(editor, ActivitySellerAddress.class);
			// The first fix's address is shown as a toast.
			waitForToast("浙江省杭州市西湖区文三路90号");
		}
		MapView view = (MapView) map.findViewById(R.id.bmapView);
		// The map view is drawn once into an offscreen 480x800 bitmap.
		view.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888))); // the marker's icon resolves
		if (drag) {
			float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
			// Degrees of longitude per pixel at zoom 18 with 256-pixel tiles: 360 / (256 × 2^18) =
			// 360 / 67,108,864 ≈ 5.364e-6.
			double perPixel = 360 / (256 * Math.pow(2, 18));
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
			// A down and up with no move between them shifts the pointer by 0.06 / perPixel ≈
			// 11,185 px to the right and by 0.0675 / perPixel ≈ 12,583 px down.
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + (float) ((120.2120 - 120.1520) / perPixel),
					y + (float) ((30.2760 - 30.2085) / perPixel), 0));
		}
		click(map, R.id.button1);
		if (drag) { // OK waits for the marker's last address
			// After the drag, OK does not finish the screen at once. The loop steps until the
			// screen finishes, and the latest toast must then be the dragged address.
			stepUntil(map::isFinishing);
			assertEquals("浙江省杭州市滨江区江南大道3850号", ShadowToast.getTextOfLatestToast());
		}
		Intent result = giveBack(editor, map);
		// The district id the form must reach is 13 after the drag and 11 for the first fix; it is
		// set after the result arrives, so the test waits for it.
		final int district = drag ? 13 : 11;
		waitFor("the district id", () -> (Integer) field(editor, "mDistrictId") == district);
		return result;
	}

	@Test
	public void mySellerInfoRowOpensTheFormForASellerWithoutShop() throws Exception {
		// No one is logged in. nextStarted consumes the login screen that the start opens.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		nextStarted(main);
		click(main, R.id.ll_seller);
		click(main, R.id.rl_info);
		// While logged out, the info row opens the login screen.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, nextStarted(main)).setup().get();
		logIn(login, "13800000003", "abc123");
		// Whatever the login starts is dropped. The info row is then tapped again and must open
		// the form, since this seller has no shop yet.
		nextStarted(login);
		click(main, R.id.rl_info);
		ActivityEditSellerInfo editor = start(main, ActivityEditSellerInfo.class);
		assertEquals("请提交商家信息", text(editor, R.id.status_tv));
	}

	@Test
	public void theStatusSetsTheTextAndLocksEveryTap() throws Exception {
		// A refused shop shows the refusal text and the form stays editable: a row tap still opens
		// the text screen.
		ActivityEditSellerInfo refused = openEditor("13800000002");
		assertEquals("店铺状态：审核不通过,\n营业执照照片不清晰\n请重新上传资料", text(refused, R.id.status_tv));
		click(refused, R.id.rl2);
		start(refused, ActivitySellerName.class);

		String[] texts = {"店铺状态：正在等待审核\n软件功能暂时无法使用", "店铺状态：正在审核中,请耐心等待\n软件功能暂时无法使用"};
		// Statuses 0 and 1 from the intent lock the form. The button is disabled, and tapping any
		// row, picture view or the button starts nothing and never creates the popup (mPopWnd
		// stays null).
		for (int status = 0; status < 2; status++) {
			ActivityEditSellerInfo locked = Robolectric.buildActivity(ActivityEditSellerInfo.class,
					new Intent().putExtra("status", status)).setup().get();
			assertEquals(texts[status], text(locked, R.id.status_tv));
			assertFalse(locked.findViewById(R.id.button1).isEnabled());
			for (int id : new int[] {R.id.rl1, R.id.rl2, R.id.rl3, R.id.rl4, R.id.rl5, R.id.rl7, R.id.rl8, R.id.rl9, R.id.imageView40, R.id.imageView50, R.id.button1})
				click(locked, id);
			assertNull(shadowOf(locked).getNextStartedActivity());
			assertNull(field(locked, "mPopWnd"));
		}
	}

	@Test
	public void textFieldsGoThroughActivitySellerName() throws Exception {
		ActivityEditSellerInfo editor = openEditor("13800000003");
		assertEquals("请提交商家信息", text(editor, R.id.status_tv));
		setField(editor, R.id.rl2, "店铺名称", "西湖洗车");
		setField(editor, R.id.rl3, "联系人", "张师傅");
		setField(editor, R.id.rl4, "电话号码", "0571-12345678");
		setField(editor, R.id.rl7, "营业时间", "8:00-20:00");
		setField(editor, R.id.rl8, "店铺环境", "两个工位");
		setField(editor, R.id.rl9, "店铺简介", "洗车打蜡");
		// views[i] must show shown[i]; both arrays follow the order of the setField calls above.
		int[] views = {R.id.textView20, R.id.textView7, R.id.textView10, R.id.textView19, R.id.textView22, R.id.textView25};
		String[] shown = {"西湖洗车", "张师傅", "0571-12345678", "8:00-20:00", "两个工位", "洗车打蜡"};
		for (int i = 0; i < views.length; i++)
			assertEquals(shown[i], text(editor, views[i]));

		// the screen opens with the value; empty text closes it as cancelled
		click(editor, R.id.rl2);
		ActivitySellerName name = start(editor, ActivitySellerName.class);
		assertEquals("西湖洗车", text(name, R.id.editText1));
		setText(name, R.id.editText1, "");
		click(name, R.id.button1);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(name).getResultCode());
		giveBack(editor, name);
		assertEquals("西湖洗车", text(editor, R.id.textView20));

		// over 100 characters is refused, 100 are taken
		click(editor, R.id.rl9);
		name = start(editor, ActivitySellerName.class);
		// new char[100] holds 100 NUL chars, and replace turns them into 100 copies of '好', so
		// hundred + "!" has 101 chars.
		String hundred = new String(new char[100]).replace('\0', '好');
		setText(name, R.id.editText1, hundred + "!");
		click(name, R.id.button1);
		waitForToast("字数不要超过100");
		assertFalse(name.isFinishing());
		setText(name, R.id.editText1, hundred);
		click(name, R.id.button1);
		giveBack(editor, name);
		assertEquals(hundred, text(editor, R.id.textView25));
	}

	@Test
	public void theAddressComesFromTheMapWithServerIds() throws Exception {
		ActivityEditSellerInfo editor = openEditor("13800000003");
		// The drag path returns the Binjiang address, the coordinates it was dragged to, and the
		// ids the form holds afterwards.
		Intent address = pickAddress(editor, true);
		assertEquals("浙江省杭州市滨江区江南大道3850号", address.getStringExtra("address"));
		assertEquals("杭州", address.getStringExtra("city"));
		assertEquals("滨江区", address.getStringExtra("district"));
		assertEquals(30.2085, address.getDoubleExtra("weidu", 0), 1e-4);
		assertEquals(120.2120, address.getDoubleExtra("jingdu", 0), 1e-4);
		assertEquals("浙江省杭州市滨江区江南大道3850号", text(editor, R.id.textView13));
		assertEquals(1, field(editor, "mCityId"));
	}

	@Test
	public void picturesComeFromTheCameraAndTheAlbumAndUpload() throws Exception {
		ActivityEditSellerInfo editor = openEditor("13800000003");
		String shot = takePicture(editor, R.id.rl1);
		// The file saved by the camera screen must hold exactly the bytes JpegCamera produced.
		assertArrayEquals(JpegCamera.jpeg, Files.readAllBytes(new File(shot).toPath()));
		assertEquals(albumPicture().getPath(), pickFromAlbum(editor, R.id.imageView40));
		// back leaves the album with nothing
		Activity album = openPicker(editor, R.id.imageView50, R.id.pop_bt2);
		album.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(album).getResultCode());
		giveBack(editor, album);

		// Each kept picture uploads on its own. Each URL field is awaited, then HOST + "/files/"
		// is stripped to look up the stored bytes in the stub's file map.
		for (String url : new String[] {"mUrl1", "mUrl2"}) {
			waitFor("the upload of " + url, () -> field(editor, url) != null);
			byte[] stored = server.files.get(((String) field(editor, url)).substring((ApiServer.HOST + "/files/").length()));
			// The first two bytes are read little-endian, so FF D8 gives 0xFF | 0xD8 << 8 =
			// 0xd8ff. The album PNG in mUrl2 is therefore stored as a JPEG.
			assertEquals(0xd8ff, (stored[0] & 0xff) | (stored[1] & 0xff) << 8);
		}
		// The cancelled third picture leaves mUrl3 null.
		assertNull(field(editor, "mUrl3"));
	}

	@Test
	public void aSellerWithoutShopSubmitsAndSeesTheSavedForm() throws Exception {
		ActivityEditSellerInfo editor = openEditor("13800000003");
		// Each submit names the first missing item in a fixed order: shop picture, the seven rows,
		// licence picture, tax picture. The loop fills each gap as it is named.
		click(editor, R.id.button1);
		waitForToast("未选择店铺图片");
		takePicture(editor, R.id.rl1);
		int[] rows = {R.id.rl2, R.id.rl3, R.id.rl4, R.id.rl5, R.id.rl7, R.id.rl8, R.id.rl9};
		String[] titles = {"店铺名称", "联系人", "电话号码", null, "营业时间", "店铺环境", "店铺简介"};
		String[] values = {"西湖洗车", "张师傅", "0571-12345678", null, "8:00-20:00", "两个工位", "洗车打蜡"};
		String[] toasts = {"未设置店铺名称", "未设置联系人姓名", "未设置联系方式", "未设置店铺地址", "未设置店铺营业时间", "未填写店铺环境", "未填写店铺简介"};
		for (int i = 0; i < rows.length; i++) {
			click(editor, R.id.button1);
			waitForToast(toasts[i]);
			// The address row has no text screen; a null title sends it through the map instead.
			if (titles[i] == null)
				pickAddress(editor, false);
			else
				setField(editor, rows[i], titles[i], values[i]);
		}
		click(editor, R.id.button1);
		waitForToast("未选定店铺营业执照图片");
		pickFromAlbum(editor, R.id.imageView40);
		click(editor, R.id.button1);
		waitForToast("未选定店铺税务登记证图片");
		takePicture(editor, R.id.imageView50);
		// All three uploads must finish before the submit. After the recreate, the submit reads
		// them from the new activity.
		waitFor("the uploads", () -> field(editor, "mUrl1") != null && field(editor, "mUrl2") != null && field(editor, "mUrl3") != null);
		ActivityEditSellerInfo sent = form.recreate().get(); // turned before the submit
		click(sent, R.id.button1);

		String waiting = "店铺状态：正在等待审核\n软件功能暂时无法使用";
		waitFor("the submit", () -> waiting.equals(text(sent, R.id.status_tv)));
		JSONObject shop = server.find("shops", "sellersn", "S1003");
		assertEquals(shop.getInt("id"), MySession.getInstance().shopId);
		assertEquals(0, shop.getInt("status"));
		// Without a drag, the address sent is the first fix's, with city id 1 and district id 11.
		assertEquals("西湖洗车|张师傅|0571-12345678|浙江省杭州市西湖区文三路90号|8:00-20:00|两个工位|洗车打蜡|1|11",
				String.join("|", shop.getString("name"), shop.getString("manager"), shop.getString("contact"), shop.getString("address"),
						shop.getString("officeHours"), shop.getString("scapeDesc"), shop.getString("introduce"),
						shop.getString("cityId"), shop.getString("districtId")));
		assertEquals(field(sent, "mUrl1"), shop.getString("shopPicUrl"));
		assertEquals(field(sent, "mUrl2") + "|" + field(sent, "mUrl3") + "|" + field(sent, "mJingdu") + "|" + field(sent, "mWeidu"),
				String.join("|", shop.getString("yyzzPicUrl"), shop.getString("swdjzPicUrl"), shop.getString("jingdu"), shop.getString("weidu")));
		// Once sent, the form is locked: a row tap starts nothing, and the button posts nothing
		// more.
		int posts = server.posted.size();
		click(sent, R.id.rl2);
		click(sent, R.id.button1);
		assertNull(shadowOf(sent).getNextStartedActivity());
		assertEquals(posts, server.posted.size());

		// the next login finds the shop waiting and the form as it was sent
		ActivityEditSellerInfo again = openEditor("13800000003");
		assertEquals(waiting, text(again, R.id.status_tv));
		assertEquals("西湖洗车", text(again, R.id.textView20));
		assertEquals("浙江省杭州市西湖区文三路90号", text(again, R.id.textView13));
		assertEquals("洗车打蜡", text(again, R.id.textView25));
		assertEquals(shop.getString("shopPicUrl"), field(again, "mUrl1"));
	}

	@Test
	public void aStoredFormIsCheckedWholeAndKeepsItsEditsThroughATurn() throws Exception {
		PreSellerInfo stored = new PreSellerInfo();
		// A stored draft marked saved holds the shop name and all three picture URLs, so a submit
		// checks the whole form and the first gap it names is the contact name.
		stored.bSaved = true;
		stored.headPicUrl = stored.url2 = stored.url3 = ApiServer.HOST + "/files/shop1.png";
		stored.shopName = "西湖洗车";
		PreSellerInfo.setPreSellerInfo(stored, RuntimeEnvironment.getApplication());
		ActivityEditSellerInfo editor = openEditor("13800000002");
		click(editor, R.id.button1);
		waitForToast("未设置联系人姓名");
		setField(editor, R.id.rl3, "联系人", "张师傅");
		// After the recreate, both the stored name and the newly entered contact remain, and so
		// does the stored third URL.
		ActivityEditSellerInfo turned = form.recreate().get();
		assertEquals("西湖洗车|张师傅", text(turned, R.id.textView20) + "|" + text(turned, R.id.textView7));
		assertEquals(stored.url3, field(turned, "mUrl3"));
	}
}
