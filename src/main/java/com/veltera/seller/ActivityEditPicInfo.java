/*
 * Lets a shop manage up to nine shop photos, each held in a PicView slot that pairs a photo view
 * with a delete mark. onCreate builds the slots and asks the server for the shop's image list; the
 * handler fills slots in order and reveals the next empty one as the add slot. Tapping an empty
 * slot stores its 1-based position in mGetPic and opens a popup for camera, album or cancel, and
 * the returned file is uploaded into that slot. The edit button shows delete marks on filled
 * slots, and mIsUploading blocks slot and mark taps while a request is pending.
 */
package com.veltera.seller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ldp.allphoto.AllphotoMain;
import com.veltera.config.MySession;
import com.veltera.util.ImageUtil;
import com.veltera.util.MyHttpPost;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//商家自己修改 照片
public class ActivityEditPicInfo extends Activity{

	/**
	 * 从相册获取图片result code
	 */
	public static int SELECT_PICTURE = 3;
	/** 打开照相机程序获取图片result code */
	public static int SELECT_CAMER = 4;
	private static int IV_ID = 1000;
	
	private RelativeLayout mReturnBt;
	private PicView[] mPicViews;
	private PopupWindow mPopWnd;
	private LinearLayout mParentView;
	private Button mEditBt;
	
	/**
	 * Indexes mPicViews as mGetPic-1, so it must be set by a slot tap before any pick result
	 * arrives; it is saved across recreation.
	 */
	private int mGetPic = 0;					//1-9 当前选择的照片位置
	@SuppressWarnings("unused")
	private int mBkColor;
	private Uri mPhotoUri;
	private PicView mCurPostImg;				//当前添加的图片
	private PicView mCurDelImg;					//当前要删除的图片
	private boolean mIsDeleteImg = false;		//是否要删除图片
	/**
	 * Set before every request and cleared when its reply is handled, whatever the reply code.
	 */
	private boolean mIsUploading = false;		//图片上传中,屏蔽点击
	/**
	 * Flipped only by onEditBt; the edit button's label follows it.
	 */
	private boolean mIsEditing = false;
	private MyOnclick mOnclick = new MyOnclick();
	private MyHttpPost mPost = new MyHttpPost();
	private MyHttpPost mPostImg = new MyHttpPost();	//上传图片
	
	@SuppressWarnings("deprecation")
	private Handler mHandler = new Handler(){
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);				
			// Each request passes its own code here: 1 is an upload, 2 the initial image list, 3 a
			// delete. The upload reads mPostImg, since a screen recreated while the picker is open
			// lists its images and uploads the picked one at once; the other two read the shared
			// mPost, so only one of them may be pending at a time.
			if(msg.what == 1){
				//上传图片网络
				mIsUploading = false;
				try{
					JSONObject obj = new JSONObject(mPostImg.getResponse());
					String code = obj.getString("code");
					// Only "200000" counts as success; any other code leaves the slots as they
					// were.
					if(code.equals("200000")){
						JSONObject jobj = obj.getJSONObject("data");
						int id = jobj.getInt("id");
						String url = jobj.getString("ossUrl");
						//设置当前图片
						mPicViews[mGetPic-1].setNetImg(id, url);
						//显示下一个
						if(mGetPic < 9)
							mPicViews[mGetPic].showIv();
					}					
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
			if(msg.what == 2){
				//获取店家图片
				mIsUploading = false;
				try{
					JSONObject obj = new JSONObject(mPost.getResponse());
					String code = obj.getString("code");
					// i is declared outside the loop so it still holds the image count afterwards.
					int i=0;
					if(code.equals("200000")){
						JSONArray ar = obj.getJSONArray("data");						
						int count = ar.length();
						for(i=0;i<count;i++){
							JSONObject oo = ar.getJSONObject(i);
							int id = oo.getInt("id");
							String url = oo.getString("ossUrl");
							mPicViews[i].setNetImg(id, url);
							mPicViews[i].showIv();
						}
						// With 4 images, indices 0 to 3 are filled and index 4 is revealed as the
						// add slot; with 9 none is left to reveal.
						if(i<9)
							mPicViews[i].showIv();
					}					
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
			if(msg.what == 3){
				//删除图片回调
				mIsUploading = false;
				try{
					JSONObject obj = new JSONObject(mPost.getResponse());
					String code = obj.getString("code");
					if(code.equals("200000")){
						//删除成功					
						mCurDelImg.clearNetImg();
						mIsUploading = false;
						mCurDelImg.hideX();
						Toast.makeText(getApplicationContext(), "删除成功", Toast.LENGTH_SHORT).show();	
					}				
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * 发送请求
	 */
	private void postGetImg(){
		//传递参数		
		this.mIsUploading = true;
		// The timestamp serves both as the request id and as the input to the sign; uploads and
		// deletes build the same envelope around their own data.
		String id = MySession.getTimeStamp();
		JSONObject obj = new JSONObject();
		JSONObject obj2 = new JSONObject();
		try{
			obj.put("caller", "ShopAndroid");
			obj.put("sign", MySession.getSign(id));
			obj.put("id", id);
			obj2.put("shopId", MySession.getInstance().shopId);
			obj.put("data", obj2);
			
		}catch(JSONException e){
			e.printStackTrace();
		}		
		mPost.postData("/shop/images", obj, mHandler, 2);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seller_pics);
		
		mBkColor = getResources().getColor(R.color.activity_bk);
		mReturnBt = (RelativeLayout)findViewById(R.id.return_bt);
		mReturnBt.setOnClickListener(mOnclick);
		mParentView = (LinearLayout)findViewById(R.id.parent);	
		mEditBt = (Button)findViewById(R.id.button1);
		mEditBt.setOnClickListener(mOnclick);
			
		// Must run before postGetImg, because the list reply writes into mPicViews.
		initView();	
		// The slot a picker was opened for survives recreation; onActivityResult fills it.
		if(savedInstanceState != null)
			mGetPic = savedInstanceState.getInt("getpic");
		//获取店家所有照片
		postGetImg();
	}

	/**
	 * Entering edit mode shows marks only on slots holding a server image (canUpload false);
	 * leaving hides all nine. The label switches between the two texts.
	 */
	private void onEditBt(){
		if(mIsEditing){
			//完成
			for(int i=0;i<9;i++)
				mPicViews[i].hideX();
			this.mIsEditing = false;
			mEditBt.setText("编辑");
		}
		else{
			//进入编辑
			for(int i=0;i<9;i++){
				if(!mPicViews[i].canUpload){
					mPicViews[i].showX();
				}
			}
			this.mIsEditing = true;
			mEditBt.setText("取消");
		}
	}
	
	/**
	 * The slots follow screen order; only the first is made visible, so a shop with no photos
	 * still shows one add slot until the list reply reveals more.
	 */
	private void initView(){
		mPicViews = new PicView[9];
		mPicViews[0] = new PicView(R.id.imageView11,R.id.x1);
		mPicViews[1] = new PicView(R.id.imageView12,R.id.x2);
		mPicViews[2] = new PicView(R.id.imageView13,R.id.x3);
		mPicViews[3] = new PicView(R.id.imageView14,R.id.x4);
		mPicViews[4] = new PicView(R.id.imageView15,R.id.x5);
		mPicViews[5] = new PicView(R.id.yy_iv,R.id.x6);
		mPicViews[6] = new PicView(R.id.imageView17,R.id.x7);
		mPicViews[7] = new PicView(R.id.imageView18,R.id.x8);
		mPicViews[8] = new PicView(R.id.imageView19,R.id.x9);
		
		mPicViews[0].showIv();
	}
	
	/**
	 * 弹出选择图片来源的window
	 */
	private void popupSetMyPic() {
		// The popup's three buttons share mOnclick, which dispatches them by id along with the
		// slots.
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View menuView = inflater.inflate(R.layout.popup_set_mypic, null, true);
		RelativeLayout bt1 = (RelativeLayout) menuView.findViewById(R.id.pop_bt1);
		RelativeLayout bt2 = (RelativeLayout) menuView.findViewById(R.id.pop_bt2);
		RelativeLayout bt3 = (RelativeLayout) menuView.findViewById(R.id.pop_bt3);
		bt1.setOnClickListener(mOnclick);
		bt2.setOnClickListener(mOnclick);
		bt3.setOnClickListener(mOnclick);
		// Lets the popup content receive key events; the listener dismisses the popup on any key
		// while it is showing, which covers back.
		menuView.setFocusableInTouchMode(true);
		menuView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean isOnKey = false;
				if (mPopWnd != null && mPopWnd.isShowing()) {
					mPopWnd.dismiss();
					isOnKey = true;
				}
				return isOnKey;
			}
		});		
		// Full-screen and focusable, so touches and keys go to the popup until it is dismissed.
		mPopWnd = new PopupWindow(menuView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		// 刷新状态
		mPopWnd.update();
		mPopWnd.showAtLocation(mParentView, Gravity.CENTER, 0, 0);
	}

	/**
	 * The result comes back through onActivityResult under SELECT_CAMER.
	 */
	protected void getImageFromCamera() {
		Intent it = new Intent(ActivityEditPicInfo.this,ActivityTakePic.class);
		ActivityEditPicInfo.this.startActivityForResult(it, SELECT_CAMER);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate so a pick result after recreation still knows its slot.
		outState.putInt("getpic", mGetPic);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The camera and album screens both return the chosen file under "imgpath". mGetPic
		// was set by the slot click that opened the popup.
		if (resultCode == Activity.RESULT_OK && (requestCode == SELECT_CAMER||requestCode == SELECT_PICTURE)) {
			//手机获取图片处理
			if(data != null){
				// Taken from the extras the picker screen returned; a cancelled or failed pick
				// never reaches here and leaves mIsUploading unchanged.
				String imgpath = data.getExtras().getString("imgpath");
				this.mIsUploading = true;
				// Slot 3 picked means mPicViews[2] uploads the file.
				mPicViews[mGetPic-1].postImages(imgpath);	
			}
		}
	}
		
	
	
	/**
	 * canUpload true marks an empty slot showing the add icon; false means it holds a server image
	 * with imgId and imgUrl. Both views carry this object as their tag, which is how the click
	 * listener finds the slot.
	 */
	class PicView{
		public ImageView xIv;
		public ImageView picIv;
		
		public String imgUrl;
		public int imgId;
		public boolean bEnable = false;
		public boolean canUpload = true;
		
		public PicView(int piciv,int xiv){			
			picIv = (ImageView)findViewById(piciv);
			xIv = (ImageView)findViewById(xiv);
			picIv.setTag(this);
			xIv.setTag(this);
			xIv.setOnClickListener(mOnclick);
			picIv.setOnClickListener(mOnclick);
			canUpload = true;
			hideIv();
			hideX();
		}			
		
		/**
		 * Picasso loads the url into the view asynchronously; the slot counts as filled at once.
		 */
		public void setNetImg(int id,String url){
			this.imgId = id;
			this.imgUrl = url;
			canUpload = false;
			Picasso.with(ActivityEditPicInfo.this).load(this.imgUrl).into(picIv);
		}

		public void clearNetImg(){
			// -1 marks that no server image is held.
			this.imgId = -1;
			this.imgUrl = null;
			canUpload = true;
			this.picIv.setImageResource(R.drawable.addgreen);
		}
		
		public void showIv(){
			picIv.setVisibility(ImageView.VISIBLE);
		}
		public void hideIv(){
			picIv.setVisibility(ImageView.INVISIBLE);
		}	
		public void showX(){
			xIv.setVisibility(ImageView.VISIBLE);
		}
		public void hideX(){
			xIv.setVisibility(ImageView.INVISIBLE);
		}
		
		/**
		 * The file at imgpath is encoded by ImageUtil.getBigImageStr and sent with a fixed ".jpg"
		 * suffix; the reply arrives as message 1 through mPostImg. The return value is always
		 * true.
		 */
		private boolean postImages(String imgpath){		
			String id = MySession.getTimeStamp();
			JSONObject postjson = new JSONObject();
			JSONObject postjson2 = new JSONObject();
			try{
				postjson.put("caller", "ShopAndroid");
				postjson.put("sign", MySession.getSign(id));
				postjson.put("id", id);
				postjson2.put("sellersn", MySession.getInstance().sellersn);
				postjson2.put("shopId", MySession.getInstance().shopId);
				postjson2.put("imageData", ImageUtil.getBigImageStr(imgpath));	//base64编码图片
				postjson2.put("imageSuffix", ".jpg");
				postjson.put("data", postjson2);
			}catch(JSONException e){
				e.printStackTrace();
			}
			mPostImg.postData("/shop/uploadImage", postjson, mHandler, 1);
			return true;
		}	

		/**
		 * Sends this slot's imgId for removal; the reply arrives as message 3 through the shared
		 * mPost, and mCurDelImg tells the handler which slot to clear.
		 */
		private void postDelImg(){
			//传递参数		
			String id = MySession.getTimeStamp();
			JSONObject obj = new JSONObject();
			JSONObject obj2 = new JSONObject();
			try{
				obj.put("caller", "ShopAndroid");
				obj.put("sign", MySession.getSign(id));
				obj.put("id", id);
				obj2.put("sellersn", MySession.getInstance().sellersn);
				obj2.put("shopId", MySession.getInstance().shopId);
				obj2.put("imageId", this.imgId);
				obj.put("data", obj2);
				
			}catch(JSONException e){
				e.printStackTrace();
			}		
			mPost.postData("/shop/removeImage", obj, mHandler, 3);
		}
	}
	
	//按钮点击事件
	class MyOnclick implements View.OnClickListener	{
		@Override
		public void onClick(View v){
			// One listener serves all nine slots, their marks, the popup buttons, the return
			// button and the edit button, dispatching on view id.
			int id = v.getId();
			// Each slot branch ignores taps while a request is pending or when the slot already
			// holds an image; otherwise it records the slot, sets its 1-based position and opens
			// the source popup.
			if(id==R.id.imageView11){
				if(!mIsUploading){
					//左上角
					PicView pv = (PicView)v.getTag();
					if(pv.canUpload){
						mCurPostImg = pv;
						mGetPic = 1;
						popupSetMyPic();
					}					
				}
			}else if(id==R.id.imageView12){
				if(!mIsUploading){
					PicView pv = (PicView)v.getTag();
					if(pv.canUpload){
						mCurPostImg = pv;
						mGetPic = 2;
						popupSetMyPic();
					}					
				}
			}else if(id==R.id.imageView13){
				if(!mIsUploading){
					PicView pv = (PicView)v.getTag();
					if(pv.canUpload){
						mCurPostImg = pv;
						mGetPic = 3;
						popupSetMyPic();
					}					
				}
			}else if(id==R.id.imageView14){
				if(!mIsUploading){
					PicView pv = (PicView)v.getTag();
					if(pv.canUpload){
						mCurPostImg = pv;
						mGetPic = 4;
						popupSetMyPic();
					}					
				}
			}else if(id==R.id.imageView15){
				if(!mIsUploading){
					PicView pv = (PicView)v.getTag();
					if(pv.canUpload){
						mCurPostImg = pv;
						mGetPic = 5;
						popupSetMyPic();
					}					
				}
			}else if(id==R.id.yy_iv){
				if(!mIsUploading){
					PicView pv = (PicView)v.getTag();
					if(pv.canUpload){
						mCurPostImg = pv;
						mGetPic = 6;
						popupSetMyPic();
					}					
				}
			}else if(id==R.id.imageView17){
				if(!mIsUploading){
					PicView pv = (PicView)v.getTag();
					if(pv.canUpload){
						mCurPostImg = pv;
						mGetPic = 7;
						popupSetMyPic();
					}					
				}
			}else if(id==R.id.imageView18){
				if(!mIsUploading){
					PicView pv = (PicView)v.getTag();
					if(pv.canUpload){
						mCurPostImg = pv;
						mGetPic = 8;
						popupSetMyPic();
					}					
				}				
			}else if(id==R.id.imageView19){
				if(!mIsUploading){
					PicView pv = (PicView)v.getTag();
					if(pv.canUpload){
						mCurPostImg = pv;
						mGetPic = 9;
						popupSetMyPic();
					}					
				}
			}else if(id==R.id.x1){
				// Each mark branch records the slot so the delete reply can clear it, then blocks
				// further taps until the reply.
				if(!mIsUploading){
					//右上角 删除					
					mCurDelImg = (PicView)v.getTag();
					mIsUploading = true;
					mCurDelImg.postDelImg();
				}
			}else if(id==R.id.x2){
				if(!mIsUploading){
					mCurDelImg = (PicView)v.getTag();
					mIsUploading = true;
					mCurDelImg.postDelImg();
				}
			}else if(id==R.id.x3){
				if(!mIsUploading){
					mCurDelImg = (PicView)v.getTag();
					mIsUploading = true;
					mCurDelImg.postDelImg();
				}
			}else if(id==R.id.x4){
				if(!mIsUploading){
					mCurDelImg = (PicView)v.getTag();
					mIsUploading = true;
					mCurDelImg.postDelImg();
				}
			}else if(id==R.id.x5){
				if(!mIsUploading){
					mCurDelImg = (PicView)v.getTag();
					mIsUploading = true;
					mCurDelImg.postDelImg();
				}
			}else if(id==R.id.x6){
				if(!mIsUploading){
					mCurDelImg = (PicView)v.getTag();
					mIsUploading = true;
					mCurDelImg.postDelImg();
				}
			}else if(id==R.id.x7){
				if(!mIsUploading){
					mCurDelImg = (PicView)v.getTag();
					mIsUploading = true;
					mCurDelImg.postDelImg();
				}
			}else if(id==R.id.x8){
				if(!mIsUploading){
					mCurDelImg = (PicView)v.getTag();
					mIsUploading = true;
					mCurDelImg.postDelImg();
				}
			}else if(id==R.id.x9){
				if(!mIsUploading){
					mCurDelImg = (PicView)v.getTag();
					mIsUploading = true;
					mCurDelImg.postDelImg();
				}
			}else if(id==R.id.return_bt){
				ActivityEditPicInfo.this.finish();
			}else if(id==R.id.pop_bt1){
				// Opens the camera screen first, then closes the popup that offered it.
				getImageFromCamera();
				mPopWnd.dismiss();
			}else if(id==R.id.pop_bt2){
				//相册
				Intent it = new Intent(ActivityEditPicInfo.this,AllphotoMain.class);
				// The album screen returns its choice under SELECT_PICTURE, handled like the
				// camera result.
				ActivityEditPicInfo.this.startActivityForResult(it, SELECT_PICTURE);
				mPopWnd.dismiss();
			}else if(id==R.id.pop_bt3){
				// Cancel only closes the popup; mGetPic keeps the tapped slot until the next slot
				// tap.
				if (mPopWnd != null) {
					mPopWnd.dismiss();
				}
			}else if(id==R.id.button1){
				// Toggles edit mode, showing or hiding the delete marks.
				ActivityEditPicInfo.this.onEditBt();
			}
		}
	}
}
