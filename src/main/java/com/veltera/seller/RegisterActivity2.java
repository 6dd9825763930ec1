/*
 * Second registration step. It takes the verified "phonenum" from the launching Intent and checks
 * two password entries. It posts the number and password to /seller/register. On success it stores
 * the returned seller serial and the password in MySession and returns RESULT_OK with a "password"
 * extra.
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

public class RegisterActivity2 extends Activity {
	private RelativeLayout mReturn;
	private String phonenum;
	private Button mOkbt;
	private EditText mPasswordEdit1;
	private EditText mPasswordEdit2;
	private MyHttpPost mPost;
	private String pwd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register2);
		// Requires the launching Intent to carry extras; the value comes from the previous step's
		// result.
		phonenum=this.getIntent().getExtras().getString("phonenum");
		mReturn=(RelativeLayout) this.findViewById(R.id.reg2_return_rl);
	    mReturn.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
	    		RegisterActivity2.this.finish();
	    		
			}
	    	
	    });
	    mPasswordEdit1=(EditText) this.findViewById(R.id.register2_password_edit1);
	    mPasswordEdit2=(EditText) this.findViewById(R.id.register2_password_edit2);
	    mOkbt=(Button) this.findViewById(R.id.register2_ok_bt);
	    mOkbt.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				String p1=mPasswordEdit1.getText().toString();
				String p2=mPasswordEdit2.getText().toString();
				// Checks run in order: first field non-empty, second non-empty, both equal, then
				// the pattern. Only a mismatch clears both fields.
				if(p1 !=null && !p1.isEmpty()){
					if(p2 !=null && !p2.isEmpty()){
						if(p1.equals(p2)){
							//判断密码是否合法
					        //密码必须为6-12位的字母，数字，或字母,数字组合
							String regex = "[0-9A-Za-z]{6,12}";  
							// Exactly 6 to 12 ASCII letters or digits: "abc123" passes, "abc12" (5
							// characters) and "abc_123" (underscore) fail.
							if(!p1.matches(regex)){
								Toast.makeText(getApplicationContext(), "密码必须为6-12位的字母，数字，或字母数字组合", Toast.LENGTH_LONG).show();
								return;
					        }
							// Kept in a field because the reply handler needs it after this click
							// returns; p1 and p2 are equal here.
							pwd=p2;
							String id=MySession.getTimeStamp();
						    JSONObject postjson=new JSONObject();
							JSONObject postjson2=new JSONObject();
							try{
								postjson2.put("devicesn", MySession.getInstance().devicesn);
								postjson2.put("mobile", RegisterActivity2.this.phonenum);
								postjson2.put("password", p1);
								postjson.put("data", postjson2);
								postjson.put("id", id);
								postjson.put("caller", "ShopAndroid");
								postjson.put("sign", MySession.getSign(id));
							
							}catch(JSONException e){
								e.printStackTrace();
							}
							// A fresh poster per submit; the handler reads the response from
							// whichever poster was created last.
							mPost=new MyHttpPost();
							mPost.postData("/seller/register", postjson, mHandler,1);
						}
						else
						{
							Toast.makeText(getApplicationContext(), "两次输入的密码不一样", Toast.LENGTH_SHORT).show();
							mPasswordEdit1.setText("");
							mPasswordEdit2.setText("");
						}
					}
					else
					{
						Toast.makeText(getApplicationContext(), "请再次输入密码", Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					Toast.makeText(getApplicationContext(), "请输入密码", Toast.LENGTH_SHORT).show();
				}
				
			}
	    	
	    });
	}
	
	Handler mHandler=new Handler(){
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				JSONObject obj = null;
				try {
					obj = new JSONObject(mPost.getResponse());
					// On success, data is the seller serial. Both session fields are assigned
					// before setUsernamePassword is called.
					if (((String) obj.get("code")).equals("200000")) {
						
						//注册成功，直接登陆
						MySession.getInstance().sellersn=(String) obj.get("data");
						MySession.getInstance().password=pwd;
						MySession.getInstance().setUsernamePassword(getApplicationContext());
						
						Toast.makeText(getApplicationContext(), "注册成功", Toast.LENGTH_SHORT).show();
						Intent it=new Intent(RegisterActivity2.this,LoginActivity.class);
						Bundle bd=new Bundle();
						bd.putString("password", pwd);
						it.putExtras(bd);
						RegisterActivity2.this.setResult(RESULT_OK,it);
						RegisterActivity2.this.finish();
				
					} else {

						// Any other code shows the server's message text.
						Toast.makeText(getApplicationContext(),
								(String) obj.get("message"), Toast.LENGTH_SHORT)
								.show();

					}
				} catch (JSONException e) {

					// A parse failure is only printed; the user gets no toast and the screen stays
					// open.
					e.printStackTrace();
				}
			}
			
		}
		
	};

}
