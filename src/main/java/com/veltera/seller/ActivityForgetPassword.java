/*
 * Runs the first step of a password reset: it checks that the entered mobile number is 11 digits,
 * asks the seller backend whether that number is registered, and only then asks the SMS SDK to
 * send a verification code. A 120-tick countdown on the get-code button blocks repeat requests.
 * SDK callbacks, the backend reply and countdown ticks all arrive at mHandler as messages with
 * what values 1, 2 and 4, so every UI change runs on the main thread. When the SDK accepts the
 * entered code, ActivityGetPassword opens with the phone number and that code, and this screen
 * closes.
 */
package com.veltera.seller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.veltera.config.MyConfig;
import com.veltera.config.MySession;
import com.veltera.util.MyHttpPost;
import com.veltera.util.MyUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityForgetPassword extends Activity{
	private EditText mPhoneNumEdit , mCheckCodeEdit;
	private Button mBt,mGetCode;
	private RelativeLayout mReturnBt;
	/**
	 * mbIsGet guards the get-code button. It is set when a check starts and cleared when the
	 * number is unregistered, when the backend reply is not a success or cannot be parsed, or when
	 * the countdown reaches zero.
	 */
	private boolean mbgetcode = false, mbCheck = false, mbIsGet = false;
	private String mPhonenum;
	/**
	 * Seconds left on the get-code countdown. It is reset to 120 each time a code is requested.
	 */
	private int mTimeCount = 120;
	/**
	 * mPost keeps the last response, which the handler reads back with getResponse() when what is
	 * 2.
	 */
	MyHttpPost mPost = new MyHttpPost();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_password);
		
		mPhoneNumEdit = (EditText) findViewById(R.id.editText1);
		mCheckCodeEdit = (EditText) findViewById(R.id.editText2);
		mGetCode = (Button) findViewById(R.id.button3);
		mGetCode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// Taps are ignored while a registration check or a countdown is still pending.
				if(!mbIsGet){
				String str = mPhoneNumEdit.getText().toString();
				if((str == null) || (str.length()!=11)|| !MyUtil.isMobileNum(str)){
					Toast.makeText(ActivityForgetPassword.this, "请输入正确的手机号码", Toast.LENGTH_LONG).show();
					return ;
				}
				mbIsGet = true;
				// mPhonenum is assigned only here. It is the number used later for the SMS
				// request, the code submission and the next screen.
				mPhonenum = str;
				postCheckPhoneNum();
				Toast.makeText(ActivityForgetPassword.this, "正在验证手机号", Toast.LENGTH_LONG).show();
				
				}
			}

			
		});
		mReturnBt = (RelativeLayout) findViewById(R.id.return_bt);
		mReturnBt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}

			
		});
		mBt = (Button) findViewById(R.id.button1);
		mBt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				String checkedcode = mCheckCodeEdit.getText().toString();
				if(checkedcode != null){
					// Uses the country code "86". The outcome comes back through the EventHandler
					// registered below as an EVENT_SUBMIT_VERIFICATION_CODE event.
					SMSSDK.submitVerificationCode("86", mPhonenum, checkedcode);
				}
			
			}


			
		});
		// The SDK is initialised before the handler is registered; onDestroy unregisters it again.
		SMSSDK.initSDK(this, MyConfig.APPKEY, MyConfig.APPSECRET);
		EventHandler eh=new EventHandler(){
		    @Override
			public void afterEvent(int event, int result, Object data)
		    {
		        // Repackages the SDK callback as a what=1 message (event in arg1, result in arg2,
		        // payload in obj) so the toasts and navigation run on the handler's thread.
		        Message msg = new Message();
		        msg.what = 1;
		        msg.arg1 = event;
		        msg.arg2 = result;
		        msg.obj = data;
		        mHandler.sendMessage(msg);
		    }};
		SMSSDK.registerEventHandler(eh); 
	}
	
	Handler mHandler = new Handler(){
		@Override
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			
			super.handleMessage(msg);
			if(msg.what == 1){
				int event = msg.arg1;
	            int result = msg.arg2;
	            Object data = msg.obj;
	            Log.e("event", "event=" + event);
	            if (result == SMSSDK.RESULT_COMPLETE) {  
	                if (event ==SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {//提交验证码成功  
	                	Toast.makeText(getApplicationContext(), "验证成功", Toast.LENGTH_SHORT).show();
	                    Intent it = new Intent(ActivityForgetPassword.this, ActivityGetPassword.class);
	                    Bundle bd = new Bundle();
	                    bd.putString("phonenum", mPhonenum);
	                    // Passes the entered code along so the reset request on the next screen
	                    // can include it.
	                    bd.putString("code", mCheckCodeEdit.getText().toString()); // the reset's proof
	                    it.putExtras(bd);
	                    startActivity(it);
	                    finish(); 
	                } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE){//服务器验证码发送成功  
	                	mbgetcode = true;
	                    Toast.makeText(getApplicationContext(), "正在发送验证码注意查收", Toast.LENGTH_SHORT).show();  
	                }
	            }
				else {
	                ((Throwable)data).printStackTrace();
	                // Every non-complete result shows this same toast, whichever event failed,
	                // including a failed send request.
	                Toast.makeText(getApplicationContext(), "验证码错误", Toast.LENGTH_SHORT).show();
	            }
			}
			else if(msg.what == 2){
				try {
					String res = mPost.getResponse();
					
					JSONObject obj = new JSONObject(res);
					// "200000" is the backend's success code. Any other code leaves the check
					// failed and re-enables the button.
					if(obj.getString("code").equals("200000")){
						
						// A true data value means the number is registered, so the SMS code can be
						// sent.
						boolean bResult = obj.getBoolean("data");
						if(bResult ){
							SMSSDK.getVerificationCode("86", mPhonenum);
							// Starts the countdown: the first what=4 tick fires one second later.
							mTimeCount = 120;
							Message bb = mHandler.obtainMessage(4);
							mHandler.sendMessageDelayed(bb, 1000);
						}
						else{
							mbIsGet = false;
							Toast.makeText(ActivityForgetPassword.this, "该手机还没注册，请先注册", Toast.LENGTH_LONG).show();

						}
					}
					else mbIsGet = false;
				} catch (JSONException e) {
					mbIsGet = false;
					e.printStackTrace();
				}
			}
			else if(msg.what ==4){
				
				// Trace: the first tick shows 120 and lowers the count to 119. The tick that shows
				// 1 lowers it to 0, which restores the label and colour and clears mbIsGet. That
				// is 120 ticks, one second apart.
				mGetCode.setText("获取验证码"+Integer.toString(mTimeCount));
				mGetCode.setTextColor(Color.rgb(100, 100, 100));
				mTimeCount--;
				if(mTimeCount == 0){
					mbIsGet= false;
					mGetCode.setText("获取验证码");
					mGetCode.setTextColor(Color.rgb(5, 179, 38));
				}
				else{
					Message bb = mHandler.obtainMessage(4);
					mHandler.sendMessageDelayed(bb, 1000);
					
				}
			}
		}
	};

	/**
	 * 发送手机号给服务器验证是否已经注册
	 */
	private void postCheckPhoneNum(){
		// The same timestamp feeds both the request id and getSign, so the two must come from one
		// call.
		String timeStamp = MySession.getTimeStamp();

		JSONObject postjson = new JSONObject(); 
		JSONObject postjson2 = new JSONObject(); 
		try {
			postjson2.put("devicesn" , MySession.getInstance().devicesn);
			postjson2.put("mobile", mPhonenum);
			postjson.put("data", postjson2);
			postjson.put("id", timeStamp);
			postjson.put("caller", "ShopAndroid");
			postjson.put("sign", MySession.getSign(timeStamp));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		
		
		// The reply is delivered to mHandler as what=2.
		mPost.postData("/seller/checkMobile", postjson, mHandler, 2);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SMSSDK.unregisterAllEventHandler();
		// Drops pending countdown ticks so no tick updates the button after the activity is
		// destroyed.
		mHandler.removeMessages(4);
	}
}
