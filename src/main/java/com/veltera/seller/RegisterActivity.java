/*
 * Registers a seller's phone number in two checks before handing it back to the caller. A valid
 * 11-digit number is first posted to the server to see whether it is already registered. If it is
 * not, an SMS code is requested through SMSSDK and a 120-second countdown runs on the get-code
 * button. SMSSDK events are forwarded into `handler`, and server replies and countdown ticks go to
 * `mHandler` (what 1 and 2). A confirmed code ends the screen with RESULT_OK and a "phonenum"
 * extra. The flags mbIsGet and mbIsSendCode decide which button clicks are acted on.
 */
package com.veltera.seller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.veltera.config.MyConfig;
import com.veltera.config.MySession;
import com.veltera.util.MyHttpPost;
import com.veltera.util.MyUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {
	private RelativeLayout mReturn;
	private EditText mEditPhoneNum;
	private EditText mEditCheckCode;
	private Button mGetCodeBt;
	private Button mOkBt;
	private String phonenum;
	private MyHttpPost mPost=new MyHttpPost();
	/**
	 * Seconds left on the get-code countdown; it is reset to 120 each time a code is requested.
	 */
	int mTimeCount=120;
	/**
	 * True from a get-code click until the number proves registered, the check fails, or the
	 * countdown ends; while true, further get-code clicks do nothing.
	 */
	private boolean mbIsGet=false;
	/**
	 * Set once SMSSDK reports the code was sent and not cleared in this class; the confirm button
	 * refuses to submit until it is true.
	 */
	private boolean mbIsSendCode=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		TextView tv = (TextView) findViewById(R.id.xy_tv);
		tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
		tv.getPaint().setAntiAlias(true);//抗锯齿

	    mReturn=(RelativeLayout) this.findViewById(R.id.reg_return_rl);
	    mReturn.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				RegisterActivity.this.setResult(RESULT_CANCELED);
	    		RegisterActivity.this.finish();
	    		
			}
	    	
	    });
		mEditPhoneNum=(EditText) this.findViewById(R.id.login_phonenum_edit);
		mGetCodeBt=(Button) this.findViewById(R.id.button2);
		mGetCodeBt.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(!mbIsGet){
					// Stored in the field so the SMS request and the later submission use the
					// number from this click, even if the edit text changes afterwards.
					phonenum=mEditPhoneNum.getText().toString();
					if(phonenum!=null && phonenum.length()==11 && MyUtil.isMobileNum(phonenum)){
						mbIsGet=true;
						postCheckPhoneNum();
						
						Toast.makeText(RegisterActivity.this, "正在验证手机号", Toast.LENGTH_LONG).show();
					}
					else
					{
						Toast.makeText(RegisterActivity.this, "请输入正确的手机号码", Toast.LENGTH_LONG).show();
					}
				}
				
			}
			
		});
		//启动短信验证sdk
		SMSSDK.initSDK(this, MyConfig.APPKEY, MyConfig.APPSECRET);
		
		// Packs the SMSSDK callback into a Message (arg1 event, arg2 result, obj data) so
		// `handler` does the UI work on the thread that owns it.
		EventHandler eventHandler= new EventHandler(){

			@Override
			public void afterEvent(int event, int result, Object data) {
				Message msg= new Message();
				msg.arg1=event;
				msg.arg2=result;
				msg.obj=data;
				handler.sendMessage(msg);
			}
			
		};
		SMSSDK.registerEventHandler(eventHandler); //注册短信回调
		
		
		mEditCheckCode=(EditText) this.findViewById(R.id.edit_input_check_code);
		mOkBt=(Button) this.findViewById(R.id.register_check_ok_bt);
			mOkBt.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					String checkedcode=mEditCheckCode.getText().toString();
					if(mbIsSendCode){
						if(checkedcode == null || checkedcode.isEmpty()){
							Toast.makeText(getApplicationContext(), "请输入验证码", Toast.LENGTH_SHORT).show();
							
						}
						else
						{
							//提交短信验证
							SMSSDK.submitVerificationCode("86", phonenum, checkedcode);
						}
							
					}
					else
					{
						Toast.makeText(getApplicationContext(), "请先获取验证码", Toast.LENGTH_SHORT).show();
					}
					
				}
				
			});
		
	}
	
	/**
	 * Created as a field during construction, so it is bound to the main looper; Toasts and
	 * finish() run there.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			int event = msg.arg1;
			int result = msg.arg2;
			Object data = msg.obj;
			Log.e("event", "event=" + event);
			// Any non-complete result casts data to Throwable and shows the code-error toast,
			// whichever event failed.
			if (result == SMSSDK.RESULT_COMPLETE) {
				if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {// 如果提交验证码成功，验证通过
					Toast.makeText(getApplicationContext(), "验证成功", Toast.LENGTH_SHORT).show();
					
					
					// The Intent only carries the result back to the caller; its "phonenum" extra
					// is what the caller reads.
					Intent it=new Intent(RegisterActivity.this,RegisterActivity2.class);
					Bundle bd=new Bundle(); 
					bd.putString("phonenum", phonenum);
					it.putExtras(bd);
					RegisterActivity.this.setResult(RESULT_OK,it);
		    		
		    		RegisterActivity.this.finish();

				} else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
					// Unlocks the confirm button.
					mbIsSendCode=true;// 短信验证码已经发送到客户端
					Toast.makeText(getApplicationContext(), "正在发送验证码注意查收",
							Toast.LENGTH_SHORT).show();
				} else if (event == 1) {
					Toast.makeText(getApplicationContext(), "fffff", Toast.LENGTH_SHORT).show();
				}
			} else {
				((Throwable) data).printStackTrace();
				Toast.makeText(getApplicationContext(), "验证码错误", Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * Builds the request envelope (data with devicesn and mobile, a timestamp id, caller, and a
	 * sign derived from that id) and posts it to /seller/checkMobile. The reply is routed to
	 * mHandler as what 1. A JSONException is only printed, and the post still goes out.
	 */
	private void postCheckPhoneNum(){

		String id=MySession.getTimeStamp();
		JSONObject postjson=new JSONObject();
		JSONObject postjson2=new JSONObject();
		try{
			postjson2.put("devicesn", MySession.getInstance().devicesn);
			postjson2.put("mobile", phonenum);
			postjson.put("data", postjson2);
			postjson.put("id", id);
			postjson.put("caller", "ShopAndroid");
			postjson.put("sign", MySession.getSign(id));
		
		}catch(JSONException e){
			e.printStackTrace();
		}
		mPost.postData("/seller/checkMobile", postjson, mHandler,1);
	}
	private Handler mHandler=new Handler(){
		
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what==1){
				{
					JSONObject  obj=null;
					try {
						obj = new JSONObject(mPost.getResponse());
						if(((String)obj.get("code")).equals("200000"))
						{
							
							// A false data value means the number is free. The SMS code is then
							// requested and the countdown starts, with the first tick one second
							// later.
							if(!obj.getBoolean("data")){
								SMSSDK.getVerificationCode("86", phonenum);
								
								mTimeCount=120;
								Message message=mHandler.obtainMessage(2);
								mHandler.sendMessageDelayed(message, 1000);
								
							}
							else
							{
								//账户已经注册，进行登录
								mbIsGet=false;
								Toast.makeText(RegisterActivity.this, "手机号已经注册，请登录", Toast.LENGTH_LONG).show();
							}
							
							
						}
						else mbIsGet=false; // a refused check lets the number be tried again
					} catch (JSONException e) {
						mbIsGet=false;
						e.printStackTrace();
					}
				}
			}
			else if(msg.what==2)
			{
				mGetCodeBt.setText("获取验证码"+Integer.toString(mTimeCount));
				mGetCodeBt.setTextColor(Color.rgb(100, 100, 100));
				mTimeCount--;
				if(mTimeCount==0){
					mbIsGet=false;
					mGetCodeBt.setText("获取验证码");
					mGetCodeBt.setTextColor(Color.rgb(5, 179, 38));
				}
				else{
					Message message=mHandler.obtainMessage(2);
					mHandler.sendMessageDelayed(message, 1000);
				}
			}
		}
		
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SMSSDK.unregisterAllEventHandler(); //注销短信回调    
		mHandler.removeMessages(2); // the countdown ends with the screen
	}
}
