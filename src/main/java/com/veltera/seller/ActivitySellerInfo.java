/*
 * Shows a shop's profile and lets the user change its phone number and environment description.
 * onCreate wires up the views and posts a getInfo request. The reply comes back through mHandler
 * as message 1, which parses the JSON and fills the fields and views. The phone and environment
 * rows open ActivitySellerName in different modes, and onActivityResult writes the returned value
 * into the matching field and TextView.
 */
package com.veltera.seller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltera.config.MySession;
import com.veltera.util.MyHttpPost;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySellerInfo extends Activity 
{
	private RelativeLayout mReturnBt;
	ImageView mHeadPicIv;
	TextView mSellerNameTv, mSellerAddressTv, mSellerPhoneTv, mSellerEnvTv, mSellerInfoTv;
	RelativeLayout mPhoneBt, mEnvBt;
	
	MyHttpPost mPost = new MyHttpPost();
	
	String mName, mManager, mContact, mAddress, mOfficeHours, mIntroduce,  mShopPicUrl, mEnv;
	
	/**
	 * Sends an envelope holding the caller, a signature made from the timestamp, that same
	 * timestamp as id, and the shop id under data; the handler reads the reply for what 1 from
	 * mPost.getResponse().
	 */
	private void postGetSellerInfo()
	{
		String timestamp =  MySession.getTimeStamp();
		JSONObject obj = new JSONObject();
		JSONObject obj2 = new JSONObject();
		try 
		{
			obj.put("caller", "ShopAndroid");
			obj.put("sign", MySession.getSign(timestamp));
			obj.put("id", timestamp);
			obj2.put("shopId", MySession.getInstance().shopId);
			obj.put("data", obj2);
		} catch (JSONException e) {e.printStackTrace();}
		mPost.postData("/shop/getInfo", obj, mHandler, 1);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seller_info);
		mReturnBt = (RelativeLayout)findViewById(R.id.return_bt);
		mReturnBt.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		mHeadPicIv = (ImageView)findViewById(R.id.imageView4);
		mSellerNameTv = (TextView)findViewById(R.id.txt1);
		mSellerAddressTv = (TextView)findViewById(R.id.textView7);
		mSellerPhoneTv = (TextView)findViewById(R.id.textView10);
		mSellerEnvTv = (TextView)findViewById(R.id.textView18);
		mSellerInfoTv = (TextView)findViewById(R.id.textView16);
		
		mPhoneBt = (RelativeLayout)findViewById(R.id.rl4);
		mEnvBt = (RelativeLayout)findViewById(R.id.rl5);
		
		mPhoneBt.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent it = new Intent(ActivitySellerInfo.this, ActivitySellerName.class);
				Bundle bd = new Bundle();
				bd.putString("what", "editphonenum");
				bd.putString("oldnum", mContact);
				it.putExtras(bd);
				// Request code 2 marks a phone edit, answered with a "num" extra read in
				// onActivityResult.
				startActivityForResult(it, 2);
			}
		});
		mEnvBt.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent it = new Intent(ActivitySellerInfo.this, ActivitySellerName.class);
				Bundle bd = new Bundle();
				bd.putString("what", "editenv");
				bd.putString("oldenv", mEnv);
				it.putExtras(bd);
				// Request code 1 marks an environment edit, answered with an "env" extra.
				startActivityForResult(it, 1);
			}
		});
		
		postGetSellerInfo();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results and replies without data leave the fields unchanged; a returned value
		// changes only the local copy and its view, and nothing is posted back from here.
		if(resultCode == RESULT_OK)
		{
			if(requestCode == 2)
			{
				if(data != null)
				{
					String phonenum = data.getExtras().getString("num");
					mContact = phonenum;
					mSellerPhoneTv.setText(phonenum);
				}
			}else if(requestCode == 1)
			{
				if(data != null)
				{
					String env = data.getExtras().getString("env");
					mEnv = env;
					mSellerEnvTv.setText(env);
				}
			}
		}
	}
	
	/**
	 * Created with no looper argument, so it is bound to the looper of the thread that constructs
	 * the activity.
	 */
	private Handler mHandler = new Handler()
	{
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			switch(msg.what)
			{
			case 1:
				JSONObject obj;
				try 
				{
					obj = new JSONObject(mPost.getResponse());
					// Only code "200000" counts as success; any other code leaves the screen as it
					// was.
					if(obj.getString("code").equals("200000"))
					{
						// Each getString throws if its key is missing, and every read comes before
						// any view is set, so one absent field leaves all views unfilled.
						JSONObject ooo = obj.getJSONObject("data").getJSONObject("shopDetail");
						mName =  ooo.getString("name");
						mManager =  ooo.getString("manager");
						mContact =  ooo.getString("contact");
						mAddress =  ooo.getString("address");
						mOfficeHours =  ooo.getString("officeHours");
						mIntroduce =  ooo.getString("introduce");
						mShopPicUrl =  ooo.getString("shopPicUrl");
						mEnv = ooo.getString("scapeDesc");
						
						// Picasso loads the shop picture into the image view in the background.
						Picasso.with(ActivitySellerInfo.this).load(mShopPicUrl).into(mHeadPicIv);
						mSellerNameTv.setText(mName);
						mSellerAddressTv.setText(mAddress);
						mSellerPhoneTv.setText(mContact);
						mSellerEnvTv.setText(mEnv);
						mSellerInfoTv.setText(mIntroduce);
					}
				} catch (JSONException e) {e.printStackTrace();}
				
				break;
			}
		}
	};
}
