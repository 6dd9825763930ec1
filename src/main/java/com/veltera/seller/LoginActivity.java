/*
 * Collects a phone number and password, posts them as a signed JSON request to "/seller/login",
 * and handles the reply in mHandler. The 1 passed to postData is the value the handler's case 1
 * handles. On a success code, the handler fills the MySession singleton and then either returns
 * RESULT_OK to the caller or opens ActivityEditSellerInfo, depending on the shop status.
 * Registration chains RegisterActivity (request 1) and RegisterActivity2 (request 2), then logs in
 * with the phone number and password they return. The handler reads the response from the mPost
 * that postLoginIn last created, and it dismisses the mProgressDialog that the callers show.
 */
package com.veltera.seller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltera.config.MySession;
import com.veltera.util.MyHttpPost;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	private EditText mUsernameEdit;
	private EditText mPasswordEdit;
	private Button mLoginBt;
	private Button mRegisterBt;
	private RelativeLayout mReturnBt;
	private TextView mForgetTv;
	private Intent intent;
	private MyHttpPost mPost;

	private String mPassword;
	private String mPhoneNum;

	ProgressDialog mProgressDialog = null;

	/**
	 * Parses mPost.getResponse() rather than the message payload, so it depends on mPost still
	 * pointing at the request that produced this message.
	 */
	private Handler mHandler = new Handler() {

		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			JSONObject objdata;
			JSONObject obj;
			
			switch (msg.what) {
			case 1:

				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}

				try {
					obj = new JSONObject(mPost.getResponse());
					// Only the exact string "200000" counts as success; any other code shows the
					// server's "message" and clears the password field.
					if (obj.getString("code").equals("200000")) {
						Toast.makeText(getApplicationContext(), "登录成功", Toast.LENGTH_SHORT).show();
						objdata = (JSONObject) obj.get("data");
						MySession s = MySession.getInstance();
						// If any of the four fields is missing, the getter throws, the fields
						// after it stay unset and shopId becomes -1, which later forces status 4.
						try {
							s.sellersn = objdata.getString("sellersn");
							s.shopStatus = objdata.getInt("shopStatus");
							s.mobile = objdata.getString("mobile");
							s.shopId=objdata.getInt("shopId");
							
						} catch (JSONException e) {
							s.shopId = -1;
						}
						// Overwritten below with mPassword; on the registration path that holds
						// the password returned by RegisterActivity2, not the edit text's content.
						s.password=mPasswordEdit.getText().toString();
						MySession.getInstance().setIsLogin(true);
						MySession.getInstance().sellersn=s.sellersn;
						MySession.getInstance().mobile=s.mobile;
						MySession.getInstance().password=mPassword;
						
						// Runs after mobile and password are assigned, so it receives this
						// response's values.
						MySession.getInstance().setUsernamePassword(getApplicationContext());
						
						// This is read outside the inner try. If it is missing, shopId is -1 and
						// the seller goes to the editor as status 4.
						int shopStatus = objdata.optInt("shopStatus", 4);
						MySession.getInstance().shopStatus = shopStatus;
						// Example: shopId -1 gives status 4 whatever the server sent. With a valid
						// shopId and status 3, the editor gets status 3 plus "auditOpinion" as
						// "reason", and break leaves the msg.what switch. If "auditOpinion" is
						// absent, getString throws into the outer catch after the session is
						// already filled.
						if (s.shopId == -1)// 未编辑品牌信息
							shopStatus = 4;
						else if(shopStatus == 3){//审核不通过
							Intent it=new Intent(LoginActivity.this,ActivityEditSellerInfo.class);
							Bundle bd=new Bundle();
							bd.putInt("status", shopStatus);
							bd.putString("reason", objdata.getString("auditOpinion"));
							it.putExtras(bd);
							startActivity(it);
							finish();
							break;
						}
						
						// Status 3 cannot reach this switch. Status 2 returns RESULT_OK with
						// login=true on the launching intent. Status 4 and every other value open
						// the editor with only the status.
						switch (shopStatus) {
						case 4:
							Intent it=new Intent(LoginActivity.this,ActivityEditSellerInfo.class);
							Bundle bd=new Bundle();
							bd.putInt("status", shopStatus);
							it.putExtras(bd);
							startActivity(it);
							finish();
							break;
						case 2:
							Bundle bundle=new Bundle();
							bundle.putBoolean("login", true);
							intent.putExtras(bundle);
							setResult(RESULT_OK,intent);
							finish();
							
							break;
						default:
							Intent it1=new Intent(LoginActivity.this, ActivityEditSellerInfo.class);
							Bundle bd1=new Bundle();
							bd1.putInt("status", shopStatus);
							it1.putExtras(bd1);
							startActivity(it1);
							finish();
							break;
						
						}
					} else {
						Toast.makeText(getApplicationContext(), obj.getString("message"), Toast.LENGTH_SHORT).show();
						mPasswordEdit.setText(null);
					}

				} catch (JSONException e) {
					// A malformed response only prints the stack trace; the dialog is already
					// dismissed and the activity stays open.
					e.printStackTrace();
				}
			default:
				break;
			}

		}
	};

	/**
	 * Builds {id, caller, sign, data{devicesn, mobile, password}}, with sign derived from the same
	 * timestamp id. Each call replaces mPost.
	 */
	private void postLoginIn(String un, String pwd) {

		JSONObject data = new JSONObject();
		JSONObject post = new JSONObject();

		String id = MySession.getTimeStamp();
		try {
			data.put("devicesn", MySession.getInstance().devicesn);
			data.put("mobile", un);
			data.put("password", pwd);
			post.put("id", id);
			post.put("caller", "ShopAndroid");
			post.put("sign", MySession.getSign(id));
			post.put("data", data);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		mPost = new MyHttpPost();
		mPost.postData("/seller/login", post, mHandler, 1);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		intent = getIntent();
		mUsernameEdit = (EditText) findViewById(R.id.login_phonenum_edit);
		mPasswordEdit = (EditText) findViewById(R.id.login_password_edit);
		mLoginBt = (Button) findViewById(R.id.login_bt);
		mRegisterBt = (Button) findViewById(R.id.homepage_member_entrance_bt2);

		mLoginBt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				// Taps while the dialog is showing are ignored, so at most one login is pending
				// per dialog.
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					return;
				}

				String username = mUsernameEdit.getText().toString();
				String password = mPasswordEdit.getText().toString();
				// Saved before validation because the handler stores mPassword in the session.
				mPassword = password;
				// Empty fields show a centered toast and send nothing.
				if (username == null || password == null || username.length() == 0 || password.length() == 0) {
					Toast msg = Toast.makeText(getApplicationContext(), "请输入用户名和密码", Toast.LENGTH_LONG);
					msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
					msg.show();
					return;
				}
				postLoginIn(username, password);
				// Shown after the request starts; the handler's case 1 dismisses it.
				mProgressDialog = new ProgressDialog(LoginActivity.this);
				mProgressDialog.show();
			}
		});

		mRegisterBt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
				// Request code 1 selects the first branch of onActivityResult.
				startActivityForResult(intent, 1);

			}
		});

		mForgetTv = (TextView) findViewById(R.id.forget_pas_tv);
		mForgetTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(LoginActivity.this, ActivityForgetPassword.class);
				startActivity(it);
			}
		});
		mReturnBt = (RelativeLayout) findViewById(R.id.return_bt);
		mReturnBt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();

			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back reports RESULT_CANCELED to the caller.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED, intent);
			finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Intent intent;
		Bundle bundle;
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				if (data != null) {
					mPhoneNum = data.getExtras().getString("phonenum");
					intent = new Intent(this, RegisterActivity2.class);
					bundle = new Bundle();
					bundle.putString("phonenum", mPhoneNum);
					intent.putExtras(bundle);
					startActivityForResult(intent, 2);

				}
			} else if (requestCode == 2) {
				if (data != null) {
					mPassword = data.getExtras().getString("password");
					postLoginIn(mPhoneNum, mPassword);
					mProgressDialog = new ProgressDialog(this);
					mProgressDialog.show();

				}
			}
		}
	}
}
