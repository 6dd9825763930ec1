/*
 * Shows images full screen in a ViewPager. The screen shows either a single URL from the intent
 * or, when "sellerpic" is true, a shop's album fetched from /shop/images. The adapter reads imgurl
 * on every call, so the handler can replace the array and call notifyDataSetChanged to fill the
 * pager once the reply arrives. Tapping an image or pressing back closes the screen with the same
 * scale animation.
 */
package com.veltera.seller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.veltera.config.MyConfig;
import com.veltera.config.MySession;
import com.veltera.util.MyHttpPost;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLookImg extends Activity{
	
	
	PagerAdapter adapter;   
	/**
	 * Stays null until the album reply is parsed; getCount reports 0 pages until then.
	 */
	String[] imgurl;
	int mShopId;
	private ViewPager viewPager;
	
	private int  currentPage = 0;
	int count = 0;
	boolean mIsNoPic = false;
	 @Override  
	    public void onCreate(Bundle savedInstanceState) {  
	        super.onCreate(savedInstanceState);  
	        setContentView(R.layout.activity_look_img);  
	  
	        viewPager= (ViewPager)findViewById(R.id.viewpager1);  
	        Intent it = getIntent();
	        Bundle bd = it.getExtras();
	        // Defaults to false, so an intent without this extra shows the single "url" image.
	        boolean bShowSellerPic = bd.getBoolean("sellerpic", false);
	        if(bShowSellerPic){
	        	mShopId = bd.getInt("shopid");
	        	// The request is asynchronous, so the pager starts with no pages and fills in when
	        	// the handler gets the reply.
	        	getSellerImgs(mShopId);//这里可以显示商家相册照片
	        }
	        else{
	        	imgurl = new String[1];
	        	imgurl[0] = bd.getString("url");
	        }
	        adapter=new PagerAdapter(){  

	            @Override  
	            public int getCount() {  
	            	return imgurl == null?0:imgurl.length;  
	            }  

	            @Override  
	            public boolean isViewFromObject(View arg0, Object arg1) {  
	                // Each page object is the ImageView itself, so identity is enough to match a
	                // view to its page.
	                return arg0==arg1;  
	            }  

	            @Override  
	            public void destroyItem(ViewGroup container, int position,  
	                    Object object) {  
	                 container.removeView((View) object);
	            }  
	            //这个方法用来实例化页面  
	            @Override  
	            public Object instantiateItem(ViewGroup container, int position) {  
	                 ImageView im = new ImageView(ActivityLookImg.this);
	                 // Picasso loads the URL asynchronously into the new view, so pages appear
	                 // before their images finish loading.
	                 Picasso.with(ActivityLookImg.this).load(imgurl[position]).into(im);
	                 container.addView(im);
	                 im.setOnClickListener(new View.OnClickListener() {
	 					
	 					@Override
	 					public void onClick(View v) {
	 						finish();
	 						// Called right after finish() so the closing uses the scale animation
	 						// instead of the default transition.
	 						overridePendingTransition(R.anim.img_scale_in,R.anim.img_scale_out);
	 					}
	 				});
	                  	return im;  
	            }  

	        };  
	    viewPager.setAdapter(adapter);  
	        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				public void onPageSelected(int arg0) {
		
				}
				
				public void onPageScrolled(int arg0, float arg1, int arg2) {
					
				}
				
				@Override
				public void onPageScrollStateChanged(int arg0) {
					
				}
			});
	          
	    }
	 
	 private MyHttpPost mPost = new MyHttpPost();
		/**
		 * 拉取商家相册
		 * @param shopid 商家id
		 */
	 void getSellerImgs(int shopid){
	 		JSONObject json = new JSONObject(); 
			JSONObject data = new JSONObject();
			String timeStamp = MySession.getTimeStamp();
			try {
				json.put("id", timeStamp);
				json.put("caller", "ShopAndroid");
				json.put("sign", MySession.getSign(timeStamp));
				data.put("shopId", shopid);
				json.put("data", data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// The album reply returns to mHandler as what=1.
			mPost.postData("/shop/images", json, mHandler,1);
	 	}
		
		private Handler mHandler = new Handler(){
			@Override
			@SuppressLint("HandlerLeak")
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				JSONObject obj ;
				int what = msg.what;
		
				try{
				if(what == 1){
					obj = new JSONObject(mPost.getResponse());
					if(obj.getString("code").equals("200000")){
			            JSONArray json ;
						try {
							// If "data" is missing or is not an array, the toast is shown and
							// imgurl is left as it was.
							json = obj.getJSONArray("data");
						} catch (JSONException e) {
							Toast.makeText(ActivityLookImg.this.getApplicationContext(), "该商家没有上传图片", Toast.LENGTH_LONG).show();
							return ;
						}
						
			            // Example: a three-element data array gives count 3, and imgurl becomes a
			            // new three-slot array filled from each entry's ossUrl.
			            count = json.length();
			            imgurl = new String[count];
			        	for(int i=0; i<count; i++){
				        	JSONObject jo = json.getJSONObject(i);

				        	// An entry without ossUrl makes getString throw. The outer catch then
				        	// handles it before notifyDataSetChanged runs, so the pager is not
				        	// refreshed.
				        	String url = jo.getString("ossUrl");
				        	if(url != null){
				        		imgurl[i] = url;
				        	}
			        	}
			        	// Tells the pager that getCount and the pages have changed, so it builds
			        	// views for the new URLs.
			        	adapter.notifyDataSetChanged();    //通知适配器图片列表已更新
					}
				}
				}catch (JSONException e) {
					e.printStackTrace();
					Log.e(MyConfig.TAG,"解析商家相册json错误");
				}
			}
		};
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		 boolean flag = false;
		 // Handles back here so it plays the same exit animation as a tap. Returning true consumes
		 // the key; other keys go to the default handling.
		 if(keyCode == KeyEvent.KEYCODE_BACK){
			 ActivityLookImg.this.finish();
			 overridePendingTransition(R.anim.img_scale_in,R.anim.img_scale_out);
			 flag = true;
		}
		 else{
			 flag = super.onKeyDown(keyCode, event);
		 }
		return flag;
	 }
}
