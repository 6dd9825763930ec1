/*
 * Sends a code entered in the text field to the server and, when the server accepts it, opens the
 * order detail screen in consume mode. The button listener checks the login and that the field is
 * not empty, stores the code in orderCode and calls checkPzm. mIsUploading blocks further
 * submissions until mHandler handles the tag-1 reply, whose data gives the order number passed on
 * with the code.
 */
package com.veltera.seller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.veltera.config.MySession;
import com.veltera.util.MyHttpPost;

import org.json.JSONException;
import org.json.JSONObject;

public class PzmPage {

	private View mView; 
	private Context mContext;
	private EditText mEdt;
	private Button mOkBt;
	/**
	 * True from submission until the reply is handled; clicks in between do nothing.
	 */
	private boolean mIsUploading = false;
	private MyHttpPost mPost = new MyHttpPost();

	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The busy flag is cleared first, so the seller can submit again after any outcome;
			// code 200000 means the code was accepted, and data then holds the order number.
			if (msg.what == 1) {
				mIsUploading = false;
				JSONObject obj = null;
				try {
					obj = new JSONObject(mPost.getResponse());
					String code = obj.getString("code");
					if (code.equals("200000")) {
						mEdt.setText("");
						ordersn = obj.getString("data");
						Intent it = new Intent(mContext, ActivityOrderDetail.class);
						Bundle bd = new Bundle();
						// The detail screen gets bconsume true, the returned order number and the
						// entered code as pzmcode.
						bd.putBoolean("bconsume", true);
						bd.putString("ordersn", ordersn);
						bd.putString("pzmcode", orderCode);
						it.putExtras(bd);
						mContext.startActivity(it);

					} else {
						Toast.makeText(mContext, "凭证码错误", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(mContext, "凭证码验证失败", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
	private String orderCode;
	private String ordersn;
	
	public PzmPage(Context c, View v) {
		mContext = c;
		mView = v;
		mEdt = (EditText)mView.findViewById(R.id.editText1);
		mOkBt = (Button)mView.findViewById(R.id.button1);
		
		mOkBt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (MySession.getInstance().getIsLogin() == false) {
					Toast.makeText(mContext, "请先登陆", Toast.LENGTH_SHORT).show();
					Intent it = new Intent(mContext, LoginActivity.class);
					mContext.startActivity(it);
				} else {
					if (mIsUploading == false) {
						// The entered code is kept so the detail screen receives it as "pzmcode";
						// while a check is pending, it stays the code being checked.
						orderCode = mEdt.getText().toString();
						// An empty field shows a tip and sends nothing, leaving the busy flag
						// unset.
						if (orderCode != null && orderCode.isEmpty() == false) {
							checkPzm(orderCode);
							mIsUploading = true;
						} else {
							Toast.makeText(mContext, "请输入凭证码", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});
	}
	
	/**
	 * Builds the signed envelope (timestamp id, caller, sign of that id) with the seller number,
	 * shop id and code, and posts it to /shop/authCode with tag 1 for mHandler.
	 */
	private void checkPzm(String pzmstr) {
		String id = MySession.getTimeStamp();
		String sign = MySession.getSign(id);
		JSONObject obj = new JSONObject();
		JSONObject obj2 = new JSONObject();
		try {
			obj.put("caller", "ShopAndroid");
			obj.put("sign", sign);
			obj.put("id", id);
			obj2.put("sellersn", MySession.getInstance().sellersn);
			obj2.put("shopId", MySession.getInstance().shopId);
			obj2.put("orderCode", pzmstr);
			obj.put("data", obj2);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mPost.postData("/shop/authCode", obj, mHandler, 1);
	}
}
