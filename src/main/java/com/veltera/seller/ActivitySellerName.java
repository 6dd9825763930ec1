/*
 * Lets a seller edit one text field of their shop, chosen by the "what" extra of the starting
 * intent, which also sets the screen title and hint. For most field kinds the OK button returns
 * the text to the caller through setResult. For "editphonenum" and "editenv" it instead posts the
 * change to /shop/modifyShop, and it only returns a result once mHandler reads a reply carrying
 * the expected code. The click listener and mHandler share the fields mIsLoading, name and mPost.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltera.config.MySession;
import com.veltera.util.MyEditText;
import com.veltera.util.MyHttpPost;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class ActivitySellerName extends Activity {
	private MyEditText mText;
	private Button mOkBt;//确定按钮
	private TextView mTitleTv;
	private RelativeLayout mReturnBt;//返回键
	/**
	 * Selects both the title and hint set in onCreate and the branch taken when OK is pressed; any
	 * other value leaves the layout's default title and makes OK do nothing beyond the checks.
	 */
	String what;//标识是哪个信息
	/**
	 * Starts as the "name" extra, is overwritten with the edited text when OK is pressed, and is
	 * what mHandler puts into the result after a successful upload.
	 */
	String name;//信息
	/**
	 * Keeps a second press of OK from sending another request while one is pending; it is set
	 * before posting and cleared when mHandler receives message 1 or 2.
	 */
	boolean mIsLoading = false;
	//提交修改申请
	MyHttpPost mPost = new MyHttpPost();
	/**
	 * Message 1 comes from postChangeContact and message 2 from postChangeEnv, set by the last
	 * argument of postData. On the expected code the edited text is returned with RESULT_OK under
	 * "num" or "env". Any other code leaves the screen open with only the loading flag cleared.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 1){
				mIsLoading = false;
				try {
					JSONObject js = new JSONObject(mPost.getResponse());
					String code = js.getString("code");
					if(code.equals("200000")){
						Toast.makeText(getApplicationContext(), "修改成功", Toast.LENGTH_SHORT).show();
						// This intent only carries extras back through setResult, so
						// ActivitySellerInfo is not started by it.
						Intent it = new Intent(ActivitySellerName.this, ActivitySellerInfo.class);
						Bundle bd = new Bundle();
				        bd.putString("num", name );
				        it.putExtras(bd); 
		                ActivitySellerName.this.setResult(RESULT_OK,it);
		                ActivitySellerName.this.finish();
					}
				} catch (JSONException e) {}
			}
			else if(msg.what == 2){
				mIsLoading = false;
				try {
					JSONObject js = new JSONObject(mPost.getResponse());
					String code = js.getString("code");
					if(code.equals("200000")){
						Toast.makeText(getApplicationContext(), "修改成功", Toast.LENGTH_SHORT).show();
						Intent it = new Intent(ActivitySellerName.this, ActivitySellerInfo.class);
						Bundle bd = new Bundle();
				        bd.putString("env", name );
				        it.putExtras(bd); 
		                ActivitySellerName.this.setResult(RESULT_OK,it);
		                ActivitySellerName.this.finish();
					}
				} catch (JSONException e) {}
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seller_name);
		
		mText = (MyEditText) this.findViewById(R.id.editText1);
		mTitleTv = (TextView) this.findViewById(R.id.nametv);
		// The extras must exist and hold "what" and "name", because what.equals is called on the
		// value without a null check.
		Intent it = getIntent();
		Bundle bd = it.getExtras();
		what = bd.getString("what");
		name = bd.getString("name");
		// Prefills the field with the passed name; the two edit kinds below replace it with
		// "oldnum" or "oldenv" and set no hint.
		mText.setText(name);
		if(what.equals("sellername")){
			mTitleTv.setText("店铺名称");
			mText.setHint("  请输入店铺名称");
		}
		else if(what.equals("sellermanname")){
			mTitleTv.setText("联系人");
			mText.setHint("  请输入联系人名称");
		}
		else if(what.equals("phonenum")){
			mTitleTv.setText("电话号码");
			mText.setHint("  请输入电话号码");
		}
		else if(what.equals("time")){
			mTitleTv.setText("营业时间");
			mText.setHint("  请输入营业时间范围");
		}
		else if(what.equals("env")){
			mTitleTv.setText("店铺环境");
			mText.setHint("  请描述店铺环境");
		}
		else if(what.equals("info")){
			mTitleTv.setText("店铺简介");
			mText.setHint("  请输入店铺简介");
		}
		else if(what.equals("editphonenum")){
			mTitleTv.setText("修改联系方式");
			mText.setText(bd.getString("oldnum"));
		}
		else if(what.equals("editenv")){
			mTitleTv.setText("修改店铺环境");
			mText.setText(bd.getString("oldenv"));
		}
		
		
		mReturnBt = (RelativeLayout) this.findViewById(R.id.return_bt);
		// The back button always finishes with RESULT_CANCELED and returns no data.
		mReturnBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivitySellerName.this.setResult(RESULT_CANCELED);
                ActivitySellerName.this.finish();
			}
		});
		
		mOkBt = (Button) this.findViewById(R.id.button1);
		mOkBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The edited text is stored in the name field rather than a local, so mHandler can
				// return it after an upload.
				name = mText.getText().toString();
				// An empty field cancels instead of saving: clearing the text and pressing OK
				// returns RESULT_CANCELED.
				if(name == null || name.length() < 1)
				{
					ActivitySellerName.this.setResult(RESULT_CANCELED);
	                ActivitySellerName.this.finish();
	                return;
				}
				// For example, 101 characters shows this toast and keeps the screen open, while
				// exactly 100 passes.
				if(name.length() > 100){
					Toast.makeText(getApplicationContext(), "字数不要超过100", Toast.LENGTH_SHORT).show();
				}
				else{
					Intent it = new Intent(ActivitySellerName.this, ActivityEditSellerInfo.class);
					Bundle bd = new Bundle();
					// Each local kind stores the text under a key equal to the value of what, so
					// the caller can tell which field changed.
					if(what.equals("sellername")){
						if(name == null || name.isEmpty()){
							Toast.makeText(ActivitySellerName.this, "商家名字不能为空", Toast.LENGTH_SHORT);
						}
						else{
							bd.putString("sellername", name);
							it.putExtras(bd); 
							ActivitySellerName.this.setResult(RESULT_OK,it);
							ActivitySellerName.this.finish();
						}
					}
					else if(what.equals("sellermanname")){
						if(name == null || name.isEmpty()){
							Toast.makeText(ActivitySellerName.this, "名字不能为空", Toast.LENGTH_SHORT);
						}
						else{
							bd.putString("sellermanname", name);
							it.putExtras(bd); 
							ActivitySellerName.this.setResult(RESULT_OK,it);
							ActivitySellerName.this.finish();
						}
					}
					else if(what.equals("phonenum")){
						if(name == null || name.isEmpty()){
							Toast.makeText(ActivitySellerName.this, "电话号码不能为空", Toast.LENGTH_SHORT);
						}
						else{
							bd.putString("phonenum", name);
							it.putExtras(bd); 
							ActivitySellerName.this.setResult(RESULT_OK,it);
							ActivitySellerName.this.finish();
						}
					}
					else if(what.equals("time")){
						if(name == null || name.isEmpty()){
							Toast.makeText(ActivitySellerName.this, "营业时间段不能为空", Toast.LENGTH_SHORT);
						}
						else{
							bd.putString("time", name);
							it.putExtras(bd); 
							ActivitySellerName.this.setResult(RESULT_OK,it);
							ActivitySellerName.this.finish();
						}
					}
					else if(what.equals("env")){
						if(name == null || name.isEmpty()){
							Toast.makeText(ActivitySellerName.this, "环境描述不能为空", Toast.LENGTH_SHORT);
						}
						else{
							bd.putString("env", name);
							it.putExtras(bd); 
							ActivitySellerName.this.setResult(RESULT_OK,it);
							ActivitySellerName.this.finish();
						}
					}
					else if(what.equals("info")){
						if(name == null || name.isEmpty()){
							Toast.makeText(ActivitySellerName.this, "店铺简介不能为空", Toast.LENGTH_SHORT);
						}
						else{
							bd.putString("info", name);
							it.putExtras(bd); 
							ActivitySellerName.this.setResult(RESULT_OK,it);
							ActivitySellerName.this.finish();
						}
					}
					else if(what.equals("editphonenum")){
						// The result is not set here; it arrives later through mHandler message 1
						// after the server replies.
						if(!mIsLoading){
							mIsLoading = true;
							postChangeContact(name);
						}
					}
					else if(what.equals("editenv")){
						if(!mIsLoading){
							mIsLoading = true;
							postChangeEnv(name);
						}
					}
				}
					
			}	
		});
	}
	
	//修改店铺环境
	void postChangeEnv(String env){
		// The envelope holds caller, a sign computed from the timestamp id, and the id itself. Its
		// data object holds sellersn, shopId, the field name under "filed" and the new content.
		// postChangeContact builds the same shape with a different "filed" value.
		String id = MySession.getTimeStamp();
		JSONObject postjson = new JSONObject();
		JSONObject postjson2 = new JSONObject();
		try {
			postjson.put("caller", "ShopAndroid");
			postjson.put("sign", MySession.getSign(id));
			postjson.put("id", id);
			postjson2.put("sellersn", MySession.getInstance().sellersn);
			postjson2.put("shopId", MySession.getInstance().shopId);
			postjson2.put("filed", "scapeDesc");
			postjson2.put("content", env);
			postjson.put("data", postjson2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Message code 2 sends the reply to mHandler's second branch, which returns the text under
		// "env".
		mPost.postData("/shop/modifyShop", postjson, mHandler, 2);
	}
	
	//修改联系方式
	void postChangeContact(String contact){
		String id = MySession.getTimeStamp();
		JSONObject postjson = new JSONObject();
		JSONObject postjson2 = new JSONObject();
		try {
			postjson.put("caller", "ShopAndroid");
			postjson.put("sign", MySession.getSign(id));
			postjson.put("id", id);
			postjson2.put("sellersn", MySession.getInstance().sellersn);
			postjson2.put("shopId", MySession.getInstance().shopId);
			postjson2.put("filed", "contact");
			postjson2.put("content", contact);
			postjson.put("data", postjson2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Message code 1 sends the reply to mHandler's first branch, which returns the text under
		// "num".
		mPost.postData("/shop/modifyShop", postjson, mHandler, 1);
	}
	
}
