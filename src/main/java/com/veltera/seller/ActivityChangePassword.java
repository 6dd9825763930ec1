/*
 * Checks the three password fields in order and stops at the first problem with a toast: old
 * empty, new empty, repeat empty, the two new ones differ (both are then cleared), or the new one
 * is not 6 to 12 letters and digits. A valid form posts the device sn, the mobile and both
 * passwords through MyUtil.postData with what 1. On code "200000", mHandler stores the new
 * password in MySession and in preferences, then closes.
 */
package com.veltera.seller;

import android.annotation.SuppressLint;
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
import com.veltera.util.MyUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the logged-in seller's password: the old one and the new one twice, checked as at
 * registration, are posted to /seller/changePassword; the new one is kept in MySession.
 */
public class ActivityChangePassword extends Activity {
	private RelativeLayout mReturn;
	private Button mOkbt;
	private EditText mOldEdit;
	private EditText mPasswordEdit1;
	private EditText mPasswordEdit2;
	private MyHttpPost mPost;
	/**
	 * Holds the submitted new password until the server answers, so the handler saves what was
	 * actually sent.
	 */
	private String pwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		mReturn=(RelativeLayout) this.findViewById(R.id.return_bt);
		mReturn.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				ActivityChangePassword.this.finish();
			}

		});
		mOldEdit=(EditText) this.findViewById(R.id.editText1);
		mPasswordEdit1=(EditText) this.findViewById(R.id.editText2);
		mPasswordEdit2=(EditText) this.findViewById(R.id.editText3);
		mOkbt=(Button) this.findViewById(R.id.okbt);
		mOkbt.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				String old=mOldEdit.getText().toString();
				String p1=mPasswordEdit1.getText().toString();
				String p2=mPasswordEdit2.getText().toString();
				if(old.isEmpty()){
					Toast.makeText(getApplicationContext(), "请输入原密码", Toast.LENGTH_SHORT).show();
				}
				else if(p1.isEmpty()){
					Toast.makeText(getApplicationContext(), "请输入新密码", Toast.LENGTH_SHORT).show();
				}
				else if(p2.isEmpty()){
					Toast.makeText(getApplicationContext(), "请再次输入新密码", Toast.LENGTH_SHORT).show();
				}
				else if(!p1.equals(p2)){
					Toast.makeText(getApplicationContext(), "两次输入的密码不一样", Toast.LENGTH_SHORT).show();
					mPasswordEdit1.setText("");
					mPasswordEdit2.setText("");
				}
				else if(!p1.matches("[0-9A-Za-z]{6,12}")){
					Toast.makeText(getApplicationContext(), "密码必须为6-12位的字母，数字，或字母数字组合", Toast.LENGTH_LONG).show();
				}
				else{
					// Set before posting, because mHandler reads it only when the reply arrives.
					pwd=p1;
					JSONObject data=new JSONObject();
					try{
						data.put("devicesn", MySession.getInstance().devicesn);
						data.put("mobile", MySession.getInstance().mobile);
						data.put("oldPassword", old);
						data.put("newPassword", p1);
					}catch(JSONException e){
						e.printStackTrace();
					}
					// A new MyHttpPost for each submit; mHandler reads mPost, which points at the
					// most recent request.
					mPost=new MyHttpPost();
					MyUtil.postData("/seller/changePassword", mPost, mHandler, data, 1);
				}
			}

		});
	}

	/**
	 * Code "200000" keeps the new password and closes; any other code shows the server's "message".
	 */
	Handler mHandler=new Handler(){
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				try {
					// A reply that is not JSON, or that lacks "code", throws a JSONException that
					// is only logged, so the screen stays open with no toast.
					JSONObject obj = new JSONObject(mPost.getResponse());
					if (obj.getString("code").equals("200000")) {
						MySession.getInstance().password=pwd;
						// setUsernamePassword writes both mobile and password, so the next
						// automatic login uses the new password.
						MySession.getInstance().setUsernamePassword(getApplicationContext());
						Toast.makeText(getApplicationContext(), "修改密码成功", Toast.LENGTH_SHORT).show();
						ActivityChangePassword.this.finish();
					} else {
						Toast.makeText(getApplicationContext(), obj.getString("message"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};
}
