/*
 * Drives the seller account tab of a main screen. The constructor binds the tab's rows to one
 * shared click listener and shows the installed version name. Each click first checks the session
 * login and sends logged-out users to the login screen. Otherwise it opens the matching screen,
 * toggles reservations, shares, or checks for updates. Network calls go through one MyHttpPost
 * whose replies arrive on two Handlers: mHandler tells a shop-info reply (what 1) from a
 * reservation-change reply (what 2), and mHandlerUpdate handles the version check.
 */
package com.veltera.seller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.ldp.update.NotificationUpdateActivity;
import com.veltera.config.MyConfig;
import com.veltera.config.MySession;
import com.veltera.util.MyHttpPost;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Not a View itself: it wraps a view passed in and needs an Activity whose application is a Myapp,
 * and for logout a MainActivity.
 */
public class SellerPage {
	private Activity mContext;
	private View mView;
	private Myapp app;

	private RelativeLayout mInfoBt;
	private RelativeLayout mPicBt;
	private RelativeLayout mServiceBt;
	private RelativeLayout mBalanceBt;
	private RelativeLayout mYuyueBt;
	private Button mExitLoginBt;
	private ImageView mYyBt;
	private RelativeLayout mChangePwdBt;
	private RelativeLayout mSellerXieYiBt;
	private RelativeLayout mAboutUsBt;

	private TextView mUpdateTv;
	private RelativeLayout mUpdateBt;
	private RelativeLayout mShareBt;
	private RelativeLayout mYjfkBt;
	
	private String mSoftwareCodeStr;

	/**
	 * Last reservation state confirmed by the server; the icon is restored from it when a change
	 * fails.
	 */
	private boolean mIsYy = false;
	/**
	 * True from a toggle tap until the what-2 reply is handled; taps in between are ignored.
	 */
	private boolean mIsLoading = false;
	/**
	 * State requested by the pending toggle, copied into mIsYy only on a successful reply.
	 */
	private boolean mbWantYy = false;
	
	/**
	 * One poster for all three requests; each handler reads the reply text from it through
	 * getResponse.
	 */
	MyHttpPost mPost = new MyHttpPost();

	public SellerPage(Activity context, View v) {
		mView = v;
		mContext = context;
		app = (Myapp) mContext.getApplication();

		mInfoBt = (RelativeLayout) mView.findViewById(R.id.rl_info);
		mPicBt = (RelativeLayout) mView.findViewById(R.id.rl_pic);
		mServiceBt = (RelativeLayout) mView.findViewById(R.id.rl_service);
		mBalanceBt = (RelativeLayout) mView.findViewById(R.id.rl_balance);
		mYuyueBt = (RelativeLayout) mView.findViewById(R.id.rl_yy);
		mExitLoginBt = (Button) mView.findViewById(R.id.button1);
		mYyBt = (ImageView) mView.findViewById(R.id.yy_iv);

		MyOnclick onclick = new MyOnclick();
		mInfoBt.setOnClickListener(onclick);
		mPicBt.setOnClickListener(onclick);
		mServiceBt.setOnClickListener(onclick);
		mBalanceBt.setOnClickListener(onclick);
		mYuyueBt.setOnClickListener(onclick);
		mExitLoginBt.setOnClickListener(onclick);
		mYyBt.setOnClickListener(onclick);

		mChangePwdBt = (RelativeLayout) mView
				.findViewById(R.id.rl_change_pwd);
		mChangePwdBt.setOnClickListener(onclick);
		
		mSellerXieYiBt = (RelativeLayout) mView
				.findViewById(R.id.rl_service_xieyi);
		mSellerXieYiBt.setOnClickListener(onclick);

		mAboutUsBt = (RelativeLayout) mView
				.findViewById(R.id.rl_about_us);
		mAboutUsBt.setOnClickListener(onclick);
		
		mUpdateTv = (TextView) mView.findViewById(R.id.update_tv);
		
		mUpdateBt = (RelativeLayout) mView.findViewById(R.id.rl_update);
		mShareBt = (RelativeLayout) mView.findViewById(R.id.rl_share);
		mYjfkBt = (RelativeLayout) mView.findViewById(R.id.rl_yjfk);
		
		mUpdateBt.setOnClickListener(onclick);
		mShareBt.setOnClickListener(onclick);
		mYjfkBt.setOnClickListener(onclick);

		
		// getVerName returns an empty string if the package lookup fails, so the label is blank
		// and compareVersion then compares against a single empty part.
		mSoftwareCodeStr = getVerName(mContext);
		mUpdateTv.setText(mSoftwareCodeStr);
	}

	/**
	 * Asks for the shop's details only to learn its reservation flag; the reply comes to mHandler
	 * as what 1.
	 */
	public void getSellerInfo() {

		String id = MySession.getTimeStamp();
		
		JSONObject obj = new JSONObject();
		JSONObject obj2 = new JSONObject();
		try {
			obj.put("caller", "ShopAndroid");
			// The sign is computed from the same timestamp that is sent as id, so both come from
			// one getTimeStamp call.
			obj.put("sign", MySession.getSign(id));
			obj.put("id", id);
			obj2.put("shopId", MySession.getInstance().shopId);
			obj.put("data", obj2);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mPost.postData("/shop/getInfo", obj, mHandler, 1);
	}

	Handler mHandler = new Handler() {

		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// what 1 is the shop-info reply from getSellerInfo; a non-200000 code or a JSON error
			// leaves mIsYy and the icon unchanged.
			if (msg.what == 1) {

				try {
					JSONObject obj = new JSONObject(mPost.getResponse());
					if (obj.getString("code").equals("200000")) {
						JSONObject obj2 = obj.getJSONObject("data");
						JSONObject shopDetail = obj2.getJSONObject("shopDetail");
						mIsYy = shopDetail.getBoolean("reservation");
						if (mIsYy) {
							mYyBt.setImageResource(R.drawable.yy_open);
						} else {
							mYyBt.setImageResource(R.drawable.yy_close);
						}
					}
				} catch (JSONException e) {
				}
			}else if (msg.what == 2) {
				// Reply to setYy: clearing the flag first lets the next tap through whatever the
				// outcome.
				mIsLoading = false;
				try {
					JSONObject obj = new JSONObject(mPost.getResponse());
					if (obj.getString("code").equals("200000")) {
						
						Toast.makeText(mContext, "修改成功", Toast.LENGTH_SHORT).show();
						// Success commits the requested state; e.g. with mIsYy false and one tap,
						// mbWantYy is true, so mIsYy becomes true and the open icon set by the tap
						// stays.
						mIsYy = mbWantYy;
						if (mIsYy) {
							mYyBt.setImageResource(R.drawable.yy_open);
						} else {
							mYyBt.setImageResource(R.drawable.yy_close);
						}
					}else{
						// On a rejected change the icon, already switched by the tap, is reset
						// from the unchanged mIsYy.
						Toast.makeText(mContext, "修改失败", Toast.LENGTH_SHORT).show();
						if (mIsYy) {
							mYyBt.setImageResource(R.drawable.yy_open);
						} else {
							mYyBt.setImageResource(R.drawable.yy_close);
						}
					}
				} catch (JSONException e) {
					// restore the icon to the last confirmed state
					if (mIsYy) {
						mYyBt.setImageResource(R.drawable.yy_open);
					} else {
						mYyBt.setImageResource(R.drawable.yy_close);
					}
				}
			}
		}
	};

	

	/**
	 * Sends one field change, the field name under "filed" and the new value under "content"; the
	 * reply is handled by mHandler as what 2.
	 */
	void setYy(Boolean b) {

		String id = MySession.getTimeStamp();

		JSONObject obj = new JSONObject();
		JSONObject obj2 = new JSONObject();
		try {
			obj.put("caller", "ShopAndroid");
			obj.put("sign", MySession.getSign(id));
			obj.put("id", id);
			obj2.put("sellersn", MySession.getInstance().sellersn);
			obj2.put("shopId", MySession.getInstance().shopId);
			obj2.put("filed", "reservation");
			obj2.put("content", b);
			obj.put("data", obj2);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mPost.postData("/shop/modifyShop", obj, mHandler, 2);
	}

	class MyOnclick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int id = v.getId();

			// This check runs before any id match, so while logged out every row, the exit button
			// and the switch all lead to the login screen.
			if (!MySession.getInstance().getIsLogin()) {
				Toast.makeText(mContext, "请先登陆", Toast.LENGTH_SHORT).show();
				Intent it = new Intent(mContext, LoginActivity.class);
				mContext.startActivity(it);
			}else if (id == R.id.rl_balance) {
				Intent it = new Intent(mContext, ActivitySellerMoney.class);
				mContext.startActivity(it);
			} else if (id == R.id.rl_info) {

				if (MySession.getInstance().getIsLogin()) {

					// A shopId of -1 opens the edit-info screen with status 4 instead of the info
					// view; the pic and service rows below do the same.
					if (MySession.getInstance().shopId == -1) {
						//编辑商家信息
						Intent it = new Intent(mContext,
								ActivityEditSellerInfo.class);
						it.putExtra("status", 4);
						mContext.startActivity(it);
					} else {
						//查看商家信息
						Intent it = new Intent(mContext,
								ActivitySellerInfo.class);
						mContext.startActivity(it);
					}
				} else {
					Intent it = new Intent(mContext, LoginActivity.class);
					mContext.startActivity(it);
				}
			} else if (id == R.id.rl_pic) {

				if (!MySession.getInstance().getIsLogin()) {
					Intent it = new Intent(mContext, LoginActivity.class);
					mContext.startActivity(it);
				} else {
					if (MySession.getInstance().shopId == -1) {
						Intent it = new Intent(mContext,
								ActivityEditSellerInfo.class);
						it.putExtra("status", 4);
						mContext.startActivity(it);
					} else {
						Intent it = new Intent(mContext,
								ActivityEditPicInfo.class);
						mContext.startActivity(it);
					}
				}
			} else if (id == R.id.rl_service) {

				if (!MySession.getInstance().getIsLogin()) {
					Intent it = new Intent(mContext, LoginActivity.class);
					mContext.startActivity(it);
				} else {
					if (MySession.getInstance().shopId == -1) {
						Intent it = new Intent(mContext,
								ActivityEditSellerInfo.class);
						it.putExtra("status", 4);
						mContext.startActivity(it);
					} else {
						Intent it = new Intent(mContext,
								ActivitySellerService.class);
						mContext.startActivity(it);
					}
				}

			} else if (id == R.id.rl_change_pwd) {
				if (MySession.getInstance().getIsLogin()) {

					Intent it = new Intent(mContext,
							ActivityChangePassword.class);
					mContext.startActivity(it);
				} else {
					Toast.makeText(mContext, "请先登陆", Toast.LENGTH_SHORT).show();

					Intent it = new Intent(mContext, LoginActivity.class);
					mContext.startActivity(it);
				}

			} else if(id == R.id.rl_yy) {
				// the reservation row itself does nothing; the switch is yy_iv
			} else if (id == R.id.button1) {
				// Ends the session, then clears the order page; the cast requires mContext to be a
				// MainActivity, else a ClassCastException is thrown.
				MySession.getInstance().exitLogin();
				((MainActivity) mContext).mOrderPage.exitLogin();

				Intent it = new Intent(mContext, LoginActivity.class);
				mContext.startActivity(it);
			} else if (id == R.id.yy_iv) {

				// The icon flips at once, before the reply; mHandler's what-2 branch then keeps or
				// reverts it.
				if(mIsLoading)return;
				mIsLoading = true;
				if (mIsYy) {
					mYyBt.setImageResource(R.drawable.yy_close);

					setYy(false);
					mbWantYy = false;
				} else {
					mYyBt.setImageResource(R.drawable.yy_open);

					setYy(true);
					mbWantYy = true;
				}

			} else if (id == R.id.rl_service_xieyi){
				
				// Both web rows open the same activity and pick the page by the "name" extra.
				Intent it = new Intent(mContext,ActivityWebview.class);
				Bundle bd = new Bundle();	
				bd.putString("name", "xieyi");	
				it.putExtras(bd);
				mContext.startActivity(it);
				
			}else if (id == R.id.rl_about_us){		
				
				Intent it = new Intent(mContext,ActivityWebview.class);
				Bundle bd = new Bundle();	
				bd.putString("name", "aboutus");	
				it.putExtras(bd);
				mContext.startActivity(it);
				
			}else if (id == R.id.rl_update) {
				
				Toast.makeText(mContext, "正在检查更新", Toast.LENGTH_SHORT).show();
				postGetNew();
			}else if (id == R.id.rl_share) {
				
				showShare();
			}else if (id == R.id.rl_yjfk) {	
				Intent itt = new Intent(mContext, ActivityYjfk.class); 
				mContext.startActivity(itt);
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	private void showShare() {
		 // ShareSDK is initialised on each share tap before the share sheet is built.
		 ShareSDK.initSDK(mContext);
		 OnekeyShare oks = new OnekeyShare();
		 //关闭sso授权
		 oks.disableSSOWhenAuthorize(); 

		 // 标题
		 oks.setTitle("7车会商家");
		 // 标题链接
		 oks.setTitleUrl("http://www.carshop.example/carruanjian/");
		 // 分享文本
		 oks.setText("这个养车软件不错哦，赶紧试试吧");
		 // 分享网络图片
		 oks.setImageUrl("http://api.carshop.example/static/images/seller_logo.png");
		 // 分享链接
		 oks.setUrl("http://www.carshop.example/carruanjian/");
		 // 评论
		 oks.setComment("这个养车软件不错哦，赶紧试试吧");
		 // 网站名称
		 oks.setSite("7车会商家");
		 // 网站地址
		 oks.setSiteUrl("http://www.carshop.example/carruanjian/");
		// 启动分享GUI
		 oks.show(mContext);
	}
	
	
	/** 获取版本号 */
	public static int getVerCode(Context context) {
		// -1 is returned when the package lookup fails, after logging the error.
		int verCode = -1;
		try {
			verCode = context.getPackageManager().getPackageInfo(
					"com.prnd.veltera", 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(MyConfig.TAG, e.getMessage());
		}
		return verCode;
	}

	/** 获取版本名 */
	public static String getVerName(Context context) {
		// Version name read from the package manager; left empty on NameNotFoundException.
		String verName = "";
		try {
			verName = context.getPackageManager().getPackageInfo(
					"com.veltera.seller", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(MyConfig.TAG, e.getMessage());
		}
		return verName;
	}
	
	/**
	 * Asks for the latest SELLER app version for ANDROID; the reply goes to mHandlerUpdate as what
	 * 1, apart from mHandler's what 1.
	 */
	void postGetNew() {

		JSONObject json = new JSONObject();
		JSONObject data = new JSONObject();
		String id = MySession.getTimeStamp();
		try {
			json.put("id", id);
			json.put("caller", "ShopAndroid");
			json.put("sign", MySession.getSign(id));
			data.put("appType", "SELLER");
			data.put("client", "ANDROID");
			json.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mPost.postData("/version/app", json, mHandlerUpdate, 1);
	}
	
	Handler mHandlerUpdate = new Handler() {

		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {

				try {
					JSONObject obj = new JSONObject(mPost.getResponse());
					// A non-200000 code shows nothing; a missing version or downloadUrl raises
					// JSONException and shows the failure toast.
					if (obj.getString("code").equals("200000")) {

						JSONObject objdata = obj.getJSONObject("data");
						String version = objdata.getString("version");

						String url = objdata.getString("downloadUrl");
						objdata.getBoolean("forceUpdate");

						// An update is offered only when the server version is greater: server
						// 1.10 against installed 1.9 gives 2-1=1, so the URL is stored on app and
						// the dialog shown.
						if (compareVersion(version, mSoftwareCodeStr) > 0) {
							app.setApkUrl(url);
							showUpdateDialog();
						} else {
							Toast.makeText(mContext, "当前软件为最新版本", Toast.LENGTH_SHORT).show();
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(mContext, "检查更新失败", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
	/** Compares dotted versions part by part, a part with more digits being the greater: 1.10 is newer than 1.9. */
	static int compareVersion(String a, String b) {
		// Missing parts count as empty strings, so 1.0 against 1 compares "0" with "", length 1-0
		// gives 1 and 1.0 counts as newer. Parts of equal length compare by compareToIgnoreCase,
		// so 1.2 against 1.5 gives '2'-'5' = -3. Only the sign of the result matters; its size is
		// a length or character difference.
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < x.length || i < y.length; i++) {
			String p = i < x.length ? x[i] : "", q = i < y.length ? y[i] : "";
			int d = p.length() != q.length() ? p.length() - q.length() : p.compareToIgnoreCase(q);
			if (d != 0)
				return d;
		}
		return 0;
	}
	
	/**
	 * Download starts NotificationUpdateActivity and then sets the app's download flag; the URL
	 * was stored on app before the dialog opened. Cancel only closes the dialog.
	 */
	private void showUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("检测到新版本");
		builder.setMessage("是否下载更新?");
		// 点下载时打开更新界面下载新的apk
		builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent it = new Intent(mContext,NotificationUpdateActivity.class);
				mContext.startActivity(it);
				app.setDownload(true);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

}
