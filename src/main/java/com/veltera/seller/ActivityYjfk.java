/*
 * Feedback screen: a non-empty text is posted with the device serial and client type SELLER. The
 * handler shows a thank-you toast and closes the screen when the reply code is "200000".
 */
package com.veltera.seller;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.veltera.config.MySession;
import com.veltera.util.MyHttpPost;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityYjfk extends Activity{
	private RelativeLayout mReturnBt;
	private EditText mEt;
	private Button mOkBt;
	
	private MyHttpPost mPost = new MyHttpPost();
	
	/**
	 * Message 1 is the feedback reply; for any other code the screen stays open with the text
	 * still entered.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				try {
					JSONObject json = new JSONObject(mPost.getResponse());
					if (json.getString("code").equals("200000")) {
						Toast.makeText(getApplicationContext(), "感谢您的宝贵意见", Toast.LENGTH_SHORT).show();
						ActivityYjfk.this.finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	private void postYj(String yj){
		JSONObject json = new JSONObject();
		JSONObject body = new JSONObject();
		// The timestamp is both the request id and the input to the sign.
		String id = MySession.getTimeStamp();
		try {
			json.put("id", id);
			json.put("caller", "ShopAndroid");
			json.put("sign", MySession.getSign(id));
			
			body.put("devicesn", MySession.getInstance().devicesn);
			body.put("clientType", "SELLER");
			body.put("content", yj);
			json.put("data", body);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mPost.postData("/feedback/post", json, mHandler, 1);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yjfk);
		
		mReturnBt = (RelativeLayout) findViewById(R.id.return_bt);
		mReturnBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityYjfk.this.finish();
			}
		});
		
		mEt = (EditText) findViewById(R.id.editText1);
		
		mOkBt = (Button) findViewById(R.id.button1);
		
		mOkBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = mEt.getText().toString();
				// getText().toString() gives an empty string for an empty field, so blank input
				// gets a warning toast; whitespace-only text still passes and is sent.
				if (content != null && !content.isEmpty()) {
					postYj(content);
				}else{
					Toast.makeText(getApplicationContext(), "意见不能为空", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
