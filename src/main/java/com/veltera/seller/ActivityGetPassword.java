/*
 * Runs the second step of a password reset: it reads the phone number and SMS code passed from
 * ActivityForgetPassword, takes a new password typed twice, and posts it with the code to
 * /user/resetPassword. The reply comes back to mHandler as what=1. A "200000" code shows a success
 * toast and closes the screen; any other code shows a failure toast.
 */
package com.veltera.seller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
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

public class ActivityGetPassword extends Activity{
	private EditText met1, met2;
	private String mphonenum, mcode;
	private Button mbt;
	MyHttpPost mPost = new MyHttpPost();
	private RelativeLayout mReturnBt;
	private String mpas1, mpas2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_password);
		Intent it = getIntent();
		// Expects the extras set by ActivityForgetPassword; if the intent has no extras,
		// getExtras() returns null and this line throws.
		mphonenum = it.getExtras().getString("phonenum");
		mcode = it.getExtras().getString("code");
		mReturnBt = (RelativeLayout) findViewById(R.id.return_btt);
		mReturnBt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}

			
		});
		met1 = (EditText) findViewById(R.id.editText1);
		met2 = (EditText) findViewById(R.id.editText2);
		mbt = (Button) findViewById(R.id.button1);
		mbt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				mpas1 = met1.getText().toString();
				mpas2 = met2.getText().toString();
				// Returns silently when the first field is empty or the two entries differ. When
				// they are equal and non-empty, both are non-empty.
				if((mpas1.length()==0) || (mpas2==null) || (!mpas1.equals(mpas2))){
					return;
				}
				setNewPassword(mphonenum, mpas1);
			
			}

			
		});

	}
	
	/**
	 * Handles replies from both setNewPassword and login, since both post with what=1; a JSON
	 * parse error is only printed.
	 */
	Handler mHandler = new Handler(){
		@Override
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			
			super.handleMessage(msg);
			if(msg.what == 1){
				try {
					String st = mPost.getResponse();
					JSONObject obj = new JSONObject(st);
					String code = obj.getString("code");
					if(code.equals("200000")){
						Toast.makeText(ActivityGetPassword.this.getApplicationContext(), "修改密码成功", Toast.LENGTH_SHORT).show();
						finish();
					}
					else{
						Toast.makeText(ActivityGetPassword.this.getApplicationContext(), "修改密码失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		}
	};
	/**
	 * Builds a login request from the mobile, password and devicesn held in MySession.
	 */
	void login() {
		JSONObject data = new JSONObject();
		JSONObject json = new JSONObject(); 
		String timeStamp = MySession.getTimeStamp();
		
		try {
			data.put("devicesn", MySession.getInstance().devicesn);
			data.put("mobile", MySession.getInstance().mobile);
			data.put("password", MySession.getInstance().password);
			json.put("id", timeStamp);
			json.put("caller", "ShopAndroid");
			json.put("sign", MySession.getSign(timeStamp));
			json.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Replaces mPost so the handler's getResponse() reads this request's reply.
		mPost = new MyHttpPost();
		mPost.postData("/user/login", json, mHandler,1);

	}
	
	/**
	 * pn is the number verified on the previous screen and ps is the confirmed new password.
	 */
	void setNewPassword(String pn, String ps){
		JSONObject json = new JSONObject(); 
		JSONObject data = new JSONObject();
		String timeStamp = MySession.getTimeStamp();

		try {
			json.put("id", timeStamp);
			json.put("caller", "ShopAndroid");
			json.put("sign", MySession.getSign(timeStamp));
			data.put("devicesn", MySession.getInstance().devicesn);
			data.put("mobile", pn);
			data.put("newPassword", ps);
			// The code checked on the previous screen is sent along with the new password.
			data.put("code", mcode); // the SMS code checked on the forget screen
			json.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		
		mPost.postData("/user/resetPassword", json, mHandler,1);
	}
}
