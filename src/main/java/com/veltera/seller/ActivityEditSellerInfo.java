/*
 * Lets a seller fill in shop details and three pictures, uploads the pictures, and submits
 * everything in one request for review. Field values live in the activity fields and are mirrored
 * into a PreSellerInfo working copy as each edit arrives; that copy is written to storage only
 * after a successful submit. Text fields are edited in child activities started for result, while
 * pictures come from a camera or gallery activity, are previewed at once and uploaded in the
 * background. Network replies arrive on mHandler keyed by a message number, and each branch reads
 * the response from the MyHttpPost instance that sent that request. A submit waits for any picture
 * whose server URL is still null and is then completed from that upload's reply.
 */
package com.veltera.seller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.ldp.allphoto.AllphotoMain;
import com.veltera.config.MyConfig;
import com.veltera.config.MySession;
import com.veltera.config.PreSellerInfo;
import com.veltera.util.ImageUtil;
import com.veltera.util.MyHttpPost;
import com.veltera.util.NetUtil;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityEditSellerInfo extends Activity {
	
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult. The camera
	 * and gallery codes share one branch there, so mGetPic, not the code, decides which picture
	 * slot a result fills.
	 */
	public static int SELECT_PICTURE = 3;
	public static int SELECT_CAMER = 4;
	public static int GET_SELLER_NAME = 5;
	public static int GET_SELLER_MAN_NAME = 6;
	public static int GET_PHONE_NUM = 7;
	public static int GET_SELLER_TIME = 8;
	public static int GET_SELLER_ENV = 9;
	public static int GET_SELLER_INFO = 10;
	public static int GET_ADDRESS = 11;
	/**
	 * Picture slot awaiting a result: 1 shop picture, 2 business licence, 3 tax registration
	 * certificate. MyOnclick sets it before the chooser popup opens; while it is 0, a picture
	 * result is ignored.
	 */
	private int mGetPic = 0;
	
	private TextView mStatusTv;
	private LinearLayout mParentView;
	private PopupWindow mPopWnd;
	private RelativeLayout mPicBt, mShopNameBt, mSellerNameBt, mSellerPhoneNumBt, mSellerAddressBt,
		mSellerTimeBt, mSellerEnvBt, mSellerInfoBt;
	private Button mOkBt;
	private ImageView mPicIv, mYyIv, mSwIv;
	/**
	 * Local file paths of the pictures picked here, kept across recreation. Submit accepts a
	 * picture if either this path is set or its server URL is non-empty.
	 */
	private String mHeadPicPath, mYyPicPath, mSwPicPath;
	private TextView mSellerNameTv, mSellerManNameTv, mPhoneNumTv, mAddressTv, mTimeTv, mEnvTv, mInfoTv;
	private Uri mPhotoUri;
	private String mImageFilePath;
	/**
	 * Server URLs of the uploaded pictures, taken from upload replies or from the stored info.
	 * Null marks a picture whose upload has not replied yet, and submit only posts the form once
	 * all three are non-null.
	 */
	private String mUrl1 = null, mUrl2 = null, mUrl3 = null;
	private int mCurUrl = 0;
	
	private String mSellerName = "";
	//真是姓名
	private String mSellerManName = "";
	//电话号码
	private String mPhoneNum = "";
	//地址
	private String mAddress;
	//所在城市
	private String mCity;
	//所在地域
	private String mDistrict;
	//营业时间
	private String mTime = "";
	//环境
	private String mEnv = "";
	private String mInfo = "";
	//城市id,经度，维度
	private int mCityId, mDistrictId;
	private double mJingdu, mWeidu;
	//商家序列号
	private String sellersn;
	//设备号
	private String devicesn;
	
	/**
	 * Each request kind has its own instance because each handler branch reads getResponse from a
	 * fixed field. mPost carries the shop picture upload, the device sign-in and the login; mPost1
	 * and mPost2 carry the licence and certificate uploads; mPost3 the city list; mPost4 the
	 * districts; mPost5 the info submit.
	 */
	private MyHttpPost mPost = new MyHttpPost();
	private MyHttpPost mPost1 = new MyHttpPost();
	private MyHttpPost mPost2 = new MyHttpPost();
	private MyHttpPost mPost3 = new MyHttpPost();
	private MyHttpPost mPost4 = new MyHttpPost();
	private MyHttpPost mPost5 = new MyHttpPost();
	private MyOnclick mOnclick = new MyOnclick();
	/**
	 * Set when submit finds a picture URL still null, so that the upload reply completing the set
	 * calls postSellerInfo without another tap.
	 */
	boolean bNeedPostSellerInfo = false;
	/**
	 * True from a submit tap until the info reply (message 2) arrives; blocks repeat submits.
	 */
	boolean mbIsUpLoading = false;
	/**
	 * Per-slot upload flags, set right after postPic and cleared at the top of the matching reply
	 * branch whatever its outcome. While one is set, tapping that picture shows a wait toast
	 * instead of the chooser.
	 */
	boolean mbIsUpLoadingImg1 = false;
	boolean mbIsUpLoadingImg2 = false;
	boolean mbIsUpLoadingImg3 = false;
	ProgressDialog mProgressDialog = null;
	
	/**
	 * Working copy of the stored seller info; every accepted edit and upload URL is copied into
	 * it, and it is persisted with bSaved true only after the server accepts a submit.
	 */
	private PreSellerInfo mPreSellerInfo;
	
	/**
	 * Name-to-id maps rebuilt from the city-list and district replies; they turn the names
	 * returned by the address activity into the ids the submit sends.
	 */
	private HashMap<String, Integer> mCitys = new HashMap<String, Integer>();
	private HashMap<String, Integer> mDistricts = new HashMap<String, Integer>();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Session serials are read first so that a restored bundle can overwrite them below.
		sellersn =  MySession.getInstance().sellersn;
		devicesn = MySession.getInstance().devicesn;
		mPreSellerInfo = PreSellerInfo.getPreSellerInfo(this);
		// On recreation the form is rebuilt from the keys written by onSaveInstanceState; absent
		// keys read as null strings and zero numbers.
		if(savedInstanceState!=null){
			mGetPic = savedInstanceState.getInt("getpic");
			mHeadPicPath = savedInstanceState.getString("headpicpath");
			mYyPicPath = savedInstanceState.getString("yypicpath");
			mSwPicPath = savedInstanceState.getString("swpicpath");
			mSellerName = savedInstanceState.getString("sellername");
			mSellerManName = savedInstanceState.getString("sellermanname");
			mPhoneNum = savedInstanceState.getString("phonenum");
			mAddress = savedInstanceState.getString("address");
			mCity = savedInstanceState.getString("city");
			mDistrict = savedInstanceState.getString("district");
			mJingdu = savedInstanceState.getDouble("jingdu");
			mWeidu = savedInstanceState.getDouble("weidu");
			mTime = savedInstanceState.getString("time");
			mEnv = savedInstanceState.getString("env");
			mInfo = savedInstanceState.getString("info");
			sellersn = savedInstanceState.getString("sellersn");
			devicesn = savedInstanceState.getString("devicesn");
			mCityId = savedInstanceState.getInt("cityid");
			mDistrictId = savedInstanceState.getInt("districtid");
			mUrl1 = savedInstanceState.getString("url1");
			mUrl2 = savedInstanceState.getString("url2");
			mUrl3 = savedInstanceState.getString("url3");
			// The copy a submit stores follows the restored form, as each edit keeps it, so the
			// stored-info read below shows the restored form and not the stored one.
			mPreSellerInfo.address = mAddress;
			mPreSellerInfo.cityName = mCity;
			mPreSellerInfo.cityId = mCityId;
			mPreSellerInfo.districtName = mDistrict;
			mPreSellerInfo.districtId = mDistrictId;
			mPreSellerInfo.jingdu = mJingdu;
			mPreSellerInfo.weidu = mWeidu;
			mPreSellerInfo.shopName = mSellerName;
			mPreSellerInfo.sellerName = mSellerManName;
			mPreSellerInfo.time = mTime;
			mPreSellerInfo.phoneNum = mPhoneNum;
			mPreSellerInfo.shopEnv = mEnv;
			mPreSellerInfo.shopIntroduce = mInfo;
			mPreSellerInfo.headPicUrl = mUrl1;
			mPreSellerInfo.url2 = mUrl2;
			mPreSellerInfo.url3 = mUrl3;
		}
		
		setContentView(R.layout.activity_edit_seller_info);
		
		mStatusTv = (TextView)findViewById(R.id.status_tv);
		mParentView = (LinearLayout)findViewById(R.id.edit_seller_info_parent);
		mPicBt = (RelativeLayout)findViewById(R.id.rl1);
		mShopNameBt = (RelativeLayout)findViewById(R.id.rl2);
		mSellerNameBt = (RelativeLayout)findViewById(R.id.rl3);
		mSellerPhoneNumBt = (RelativeLayout)findViewById(R.id.rl4);
		mSellerAddressBt = (RelativeLayout)findViewById(R.id.rl5);
		mSellerTimeBt = (RelativeLayout)findViewById(R.id.rl7);
		mSellerEnvBt = (RelativeLayout)findViewById(R.id.rl8);
		mSellerInfoBt = (RelativeLayout)findViewById(R.id.rl9);
		mYyIv = (ImageView)findViewById(R.id.imageView40);
		mSwIv = (ImageView)findViewById(R.id.imageView50);
		mPicBt.setOnClickListener(mOnclick);
		mShopNameBt.setOnClickListener(mOnclick);
		mSellerNameBt.setOnClickListener(mOnclick);
		mSellerPhoneNumBt.setOnClickListener(mOnclick);
		mSellerAddressBt.setOnClickListener(mOnclick);
		mSellerTimeBt.setOnClickListener(mOnclick);
		mSellerEnvBt.setOnClickListener(mOnclick);
		mSellerInfoBt.setOnClickListener(mOnclick);
		mYyIv.setOnClickListener(mOnclick);
		mSwIv.setOnClickListener(mOnclick);
		
		mPicIv = (ImageView)findViewById(R.id.imageView1);
		mSellerNameTv = (TextView)findViewById(R.id.textView20);
		mSellerManNameTv = (TextView)findViewById(R.id.textView7);
		mPhoneNumTv = (TextView)findViewById(R.id.textView10);
		mAddressTv = (TextView)findViewById(R.id.textView13);
		mTimeTv = (TextView)findViewById(R.id.textView19);
		mEnvTv = (TextView)findViewById(R.id.textView22);
		mInfoTv = (TextView)findViewById(R.id.textView25);
		
		mOkBt = (Button)findViewById(R.id.button1);
		mOkBt.setOnClickListener(mOnclick);
		// Local previews are decoded again from the saved file paths. Only non-null text fields
		// are written, so layout defaults remain for fields that were never set.
		if(savedInstanceState!=null){
				if(mHeadPicPath!=null)
					mPicIv.setImageBitmap(ImageUtil.getSmallBitmap(mHeadPicPath));
				if(mYyPicPath!=null)
					mYyIv.setImageBitmap(ImageUtil.getSmallBitmap(mYyPicPath));
				if(mSwPicPath!=null)
					mSwIv.setImageBitmap(ImageUtil.getSmallBitmap(mSwPicPath));
				if(mSellerName!=null)
					mSellerNameTv.setText(mSellerName);
				if(mSellerManName!=null)
					mSellerManNameTv.setText(mSellerManName);
				if(mPhoneNum!=null)
					mPhoneNumTv.setText(mPhoneNum);
				if(mAddress!=null)
					mAddressTv.setText(mAddress);
				if(mTime!=null)
					mTimeTv.setText(mTime);
				if(mEnv!=null)
					mEnvTv.setText(mEnv);
				if(mInfo!=null)
					mInfoTv.setText(mInfo);
		}
		
		//过来的状态
		Intent it = getIntent();
		// The caller must start this activity with extras. A missing status key reads as 0, which
		// shows the waiting text and disables submit.
		Bundle bd = it.getExtras();
		shopstatus = bd.getInt("status");
		
		// A value other than 4, 0, 1 or 3 leaves the label as laid out and the submit button
		// enabled. Statuses 0 and 1 also make MyOnclick ignore every click.
		if(shopstatus==4)//need to submit
		{
			mStatusTv.setText("请提交商家信息");
		}else if(shopstatus==0)//waiting for review
		{
			mStatusTv.setText("店铺状态：正在等待审核\n软件功能暂时无法使用");
			mOkBt.setEnabled(false);
		}
		else if(shopstatus==1)//under review
		{
			mStatusTv.setText("店铺状态：正在审核中,请耐心等待\n软件功能暂时无法使用");
			mOkBt.setEnabled(false);
		}
		else if(shopstatus==3)//un pass
		{
				// The rejection reason comes from the reason extra; if that extra is missing, Java
				// string concatenation inserts the text null.
				mStatusTv.setText("店铺状态：审核不通过,\n"+bd.getString("reason")+"\n请重新上传资料");
		}
		
	
		//从本地读取预存信息
		if(mPreSellerInfo.bSaved){
			// Stored values replace the fields and views wholesale, including all three picture
			// URLs. A form stored by an earlier successful submit therefore reopens ready to post
			// again without new uploads.
			mAddress =  mPreSellerInfo.address;
			mCity =  mPreSellerInfo.cityName;
			mCityId =  mPreSellerInfo.cityId;
			mDistrict =  mPreSellerInfo.districtName;
			mDistrictId =  mPreSellerInfo.districtId;
			mJingdu =  mPreSellerInfo.jingdu;
			mWeidu =  mPreSellerInfo.weidu;
			mSellerName =  mPreSellerInfo.shopName;
			mSellerManName =  mPreSellerInfo.sellerName;
			mTime =  mPreSellerInfo.time;
			mPhoneNum =  mPreSellerInfo.phoneNum;
			mEnv =  mPreSellerInfo.shopEnv;
			mInfo =  mPreSellerInfo.shopIntroduce;
			mUrl1 =  mPreSellerInfo.headPicUrl;
			mUrl2 =  mPreSellerInfo.url2;
			mUrl3 =  mPreSellerInfo.url3;
			Picasso.with(this).load(mUrl1).into(mPicIv);
			Picasso.with(this).load(mUrl2).into(mYyIv);
			Picasso.with(this).load(mUrl3).into(mSwIv);
			mSellerNameTv.setText(mSellerName);
			mSellerManNameTv.setText(mSellerManName);
			mPhoneNumTv.setText(mPhoneNum);
			mAddressTv.setText(mAddress);
			mTimeTv.setText(mTime);
			mInfoTv.setText(mInfo);
			mEnvTv.setText(mEnv);
		}
		// The city list is fetched on every creation so that mCitys is filled before the user
		// returns from the address screen. If the list has not arrived by then, an address result
		// cannot change the city id.
		postGetCity();
	}
	/**
	 * Logs in with the mobile and password held in the session. It uses the same envelope as every
	 * request here: a timestamp id, the signature of that id, the caller tag and the payload under
	 * data.
	 */
	private void postLoginIn() {
		String id = MySession.getTimeStamp();
		JSONObject postjson = new JSONObject();
		JSONObject postjson2 = new JSONObject();
		try {
			postjson2.put("devicesn", MySession.getInstance().devicesn);
			postjson2.put("mobile", MySession.getInstance().mobile);
			postjson2.put("password", MySession.getInstance().password);
			postjson.put("data", postjson2);
			postjson.put("id", id);
			postjson.put("caller", "ShopAndroid");
			postjson.put("sign", MySession.getSign(id));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Replacing mPost means the handler's branches 11, 20 and 21 all read this new instance
		// from now on; the reply to this request comes back as message 21.
		mPost = new MyHttpPost();
		mPost.postData("/seller/login", postjson, mHandler, 21);
	}
	/**
	 * Signs the device in on mPost, sending the push alias from jpushCallback as the token. The
	 * reply is message 20, and a successful reply stores the device serial and chains into
	 * postLoginIn.
	 */
	private void registerDevice(String token){
		JSONObject json = new JSONObject();
		JSONObject data = new JSONObject();
		String id = MySession.getTimeStamp();
		try {
			json.put("id", id);
			json.put("caller", "ShopAndroid");
			json.put("sign", MySession.getSign(id));
			data.put("client", "ANDROID");
			data.put("imei", MySession.getInstance().imei);
			data.put("sn", MySession.getInstance().sn);
			data.put("openUdid", "");
			data.put("phoneBrand", MySession.getInstance().phoneBrand);
			data.put("phoneModel", MySession.getInstance().phoneModel);
			data.put("phonePlatform", MySession.getInstance().phonePlatform);
			data.put("appType", MyConfig.APPTYPE);
			data.put("token", token);
			json.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mPost.postData("/device/signIn", json, mHandler, 20);
		
	}
	/**
	 * Shows a full-screen focusable chooser whose camera, gallery and cancel rows all go to
	 * MyOnclick. mGetPic must already name the slot, because the picture result is matched only by
	 * it.
	 */
	private void popupSetMyPic(){
		LayoutInflater layoutInflater=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View menuView=layoutInflater.inflate(R.layout.popup_set_mypic,null,true);
		RelativeLayout bt1 = (RelativeLayout)menuView.findViewById(R.id.pop_bt1);
		RelativeLayout bt2 = (RelativeLayout)menuView.findViewById(R.id.pop_bt2);
		RelativeLayout bt3 = (RelativeLayout)menuView.findViewById(R.id.pop_bt3);
		bt1.setOnClickListener(mOnclick);
		bt2.setOnClickListener(mOnclick);
		bt3.setOnClickListener(mOnclick);
		
		// The view takes key focus so the listener below sees key events; any key, not only back,
		// closes the popup while it is showing.
		menuView.setFocusableInTouchMode(true);
		menuView.setOnKeyListener(new View.OnKeyListener() {
	        @Override
	        public boolean onKey(View v, int keyCode, KeyEvent event) {
	            if (mPopWnd!=null && mPopWnd.isShowing()) {
	            	mPopWnd.dismiss();
	                return true;
	            }
	            return false;
	        }
	    });
		
		// mPopWnd keeps only the latest popup, and the dismiss calls in MyOnclick act on it.
		mPopWnd=new PopupWindow(menuView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		mPopWnd.update();
		mPopWnd.showAtLocation(mParentView, Gravity.CENTER, 0, 0);
	}
	/**
	 * Every text editor reuses ActivitySellerName: the what extra tells it which field, and the
	 * name extra prefills it. The reply key differs per field and is read in onActivityResult.
	 */
	private void setSellerName(){
		Intent it = new Intent(this, ActivitySellerName.class);
		Bundle bd = new Bundle();
		bd.putString("what", "sellername");
		bd.putString("name", mSellerName);
		it.putExtras(bd);
		startActivityForResult(it, GET_SELLER_NAME);
	}
	private void setSellerManName(){
		Intent it = new Intent(this, ActivitySellerName.class);
		Bundle bd = new Bundle();
		bd.putString("what", "sellermanname");
		bd.putString("name", mSellerManName);
		it.putExtras(bd);
		startActivityForResult(it, GET_SELLER_MAN_NAME);
	}
	private void setPhoneNum(){
		Intent it = new Intent(this, ActivitySellerName.class);
		Bundle bd = new Bundle();
		bd.putString("what", "phonenum");
		bd.putString("name", mPhoneNum);
		it.putExtras(bd);
		startActivityForResult(it, GET_PHONE_NUM);
	}
	private void setSellerTime(){
		Intent it = new Intent(this, ActivitySellerName.class);
		Bundle bd = new Bundle();
		bd.putString("what", "time");
		bd.putString("name", mTime);
		it.putExtras(bd);
		startActivityForResult(it, GET_SELLER_TIME);
	}
	private void setSellerEnv(){
		Intent it = new Intent(this, ActivitySellerName.class);
		Bundle bd = new Bundle();
		bd.putString("what", "env");
		bd.putString("name", mEnv);
		it.putExtras(bd);
		startActivityForResult(it, GET_SELLER_ENV);
	}
	private void setSellerInfo(){
		Intent it = new Intent(this, ActivitySellerName.class);
		Bundle bd = new Bundle();
		bd.putString("what", "info");
		bd.putString("name", mInfo);
		it.putExtras(bd);
		startActivityForResult(it, GET_SELLER_INFO);
	}
	/**
	 * The address screen starts with no prefill and returns address, city, district and
	 * coordinates together.
	 */
	private void setAddress(){
		Intent it = new Intent(this, ActivitySellerAddress.class);
		startActivityForResult(it, GET_ADDRESS);
	}
	
	
	/**
	 * Camera results come back under SELECT_CAMER with the file path in the imgpath extra, the
	 * same shape as a gallery result.
	 */
	protected void getImageFromCamera() {
		Intent it = new Intent(this, ActivityTakePic.class);
		startActivityForResult(it, SELECT_CAMER);
    }
	
    
    
	/**
	 * Passes the alias on as the device token whatever the result code is.
	 */
	class jpushCallback implements TagAliasCallback {
		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			registerDevice(alias);
			
		}

	}
    /**
     * Starts the push service and sets the session alias. Without a connection it only shows a
     * toast and returns, so no sign-in or login follows.
     */
    public void initJpush(){
    	if(!NetUtil.isConnect(this)){
    		Toast.makeText(this, "没有网络连接", Toast.LENGTH_SHORT).show();
    		return;
    	}
    	JPushInterface.init(getApplicationContext());
    	JPushInterface.setAlias(this, MySession.getInstance().jpushId, new jpushCallback());
    }
    
    /**
     * Shop review status, read from the intent and set to 0 after a successful submit; the values
     * 0 and 1 lock the form.
     */
    int shopstatus;
	//type: 11店铺图片 12营业执照 13税务登记证，同时作为回调消息号
	private void postPic(MyHttpPost post, String filePath,int type) {
		// Uploads one picture as an encoded string under imageData with a .jpg suffix. type picks
		// the encoder and is reused as the reply message number, so the caller must pass the
		// MyHttpPost that the matching handler branch reads.
		String id = MySession.getTimeStamp();
		JSONObject postjson = new JSONObject();
		JSONObject postjson2 = new JSONObject();
		try {
			postjson.put("caller", "ShopAndroid");
			postjson.put("sign", MySession.getSign(id));
			postjson.put("id", id);
			postjson2.put("sellersn", sellersn);
			// Type 11 uses getImageStr, types 12 and 13 use getBigImageStr, and any other type
			// sends no imageData.
			if(type==11)
				postjson2.put("imageData", ImageUtil.getImageStr(filePath));
			else if(type==12)
				postjson2.put("imageData", ImageUtil.getBigImageStr(filePath));
			else if(type==13)
				postjson2.put("imageData", ImageUtil.getBigImageStr(filePath));
			postjson2.put("imageSuffix", ".jpg");
			postjson.put("data", postjson2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		post.postData("/shop/postImage", postjson, mHandler, type);
		
	}
	
	/**
	 * Sends the whole form in one request, with the three picture URLs rather than image data, so
	 * it must run only after all uploads have returned URLs. The reply arrives as message 2 on
	 * mPost5.
	 */
	private void postSellerInfo(){
		String id = MySession.getTimeStamp();
		JSONObject postjson = new JSONObject();
		JSONObject postjson2 = new JSONObject();
		try {
			postjson.put("caller", "ShopAndroid");
			postjson.put("sign", MySession.getSign(id));
			postjson.put("id", id);
			postjson2.put("sellersn", sellersn);
			postjson2.put("shopPicUrl", mUrl1);
			postjson2.put("name", mSellerName);
			postjson2.put("manager", mSellerManName);
			postjson2.put("contact", mPhoneNum);
			postjson2.put("address", mAddress);
			postjson2.put("jingdu", mJingdu);
			postjson2.put("weidu", mWeidu);
			postjson2.put("officeHours", mTime);
			postjson2.put("scapeDesc", mEnv);
			postjson2.put("introduce", mInfo);
			postjson2.put("cityId", mCityId);
			postjson2.put("regionId", mDistrictId);
			postjson2.put("yyzzPicUrl", mUrl2);
			postjson2.put("swdjzPicUrl", mUrl3);
			postjson.put("data", postjson2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mPost5.postData("/shop/postInfo", postjson, mHandler, 2);
		
	}
	/**
	 * Requests the open cities for the session device; the reply, message 3, rebuilds mCitys.
	 */
	private void postGetCity(){
		String id = MySession.getTimeStamp();
		JSONObject postjson = new JSONObject();
		JSONObject postjson2 = new JSONObject();
		try {
			postjson.put("caller", "ShopAndroid");
			postjson.put("sign", MySession.getSign(id));
			postjson.put("id", id);
			postjson2.put("devicesn", MySession.getInstance().devicesn);
			postjson.put("data", postjson2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mPost3.postData("/city/openList", postjson, mHandler, 3);
	}
	
	/**
	 * Requests the districts of one city; the reply, message 4, rebuilds mDistricts and resolves
	 * mDistrict to its id.
	 */
	private void postGetDistrict(int cityid){
		String id = MySession.getTimeStamp();
		JSONObject postjson = new JSONObject();
		JSONObject postjson2 = new JSONObject();
		try {
			postjson.put("caller", "ShopAndroid");
			postjson.put("sign", MySession.getSign(id));
			postjson.put("id", id);
			postjson2.put("devicesn", devicesn);
			postjson2.put("cityId", cityid);
			postjson.put("data", postjson2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mPost4.postData("/city/region", postjson, mHandler, 4);
		
	}
	
	
	/**
	 * The handler is created without a looper during construction, so it is bound to the main
	 * thread and its branches can touch views directly. Only a code of 200000 counts as success;
	 * any other code is logged, shown in a toast or ignored. A parse failure only prints its
	 * trace, and state stays as the branch left it before parsing.
	 */
	private Handler mHandler = new Handler(){
		@SuppressLint("HandlerLeak") @Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Shop picture reply. If a submit is waiting and the other two URLs are set, this
			// reply completes it. Example: the licence and certificate URLs are restored from
			// storage, a new shop picture is uploading, and the user taps submit; this branch then
			// calls postSellerInfo.
			if(msg.what==11){
				mbIsUpLoadingImg1 = false;
				try {
					JSONObject obj = new JSONObject(mPost.getResponse());
					String code = obj.getString("code");
					if(code.equals("200000")){
						mUrl1 = obj.getString("data");
						mPreSellerInfo.headPicUrl = mUrl1;
						if(bNeedPostSellerInfo&&(mUrl2!=null)&&(mUrl3!=null)){
							postSellerInfo();
						}
					}else{
						Log.e(MyConfig.TAG, obj.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else if(msg.what==12){
				// The licence and certificate replies mirror the shop picture branch, each
				// checking the other two URLs before completing a waiting submit.
				mbIsUpLoadingImg2 = false;
				try {
					JSONObject obj = new JSONObject(mPost1.getResponse());
					String code = obj.getString("code");
					if(code.equals("200000")){
						mUrl2 = obj.getString("data");
						mPreSellerInfo.url2 = mUrl2;
						if(bNeedPostSellerInfo&&(mUrl1!=null)&&(mUrl3!=null)){
							postSellerInfo();
						}
					}else{
						Log.e(MyConfig.TAG, obj.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else if(msg.what==13){
				mbIsUpLoadingImg3 = false;
				try {
					JSONObject obj = new JSONObject(mPost2.getResponse());
					String code = obj.getString("code");
					if(code.equals("200000")){
						mUrl3 = obj.getString("data");
						mPreSellerInfo.url3 = mUrl3;
						if(bNeedPostSellerInfo&&(mUrl2!=null)&&(mUrl1!=null)){
							postSellerInfo();
						}
					}else{
						Log.e(MyConfig.TAG, obj.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else if(msg.what==2){
				// Info reply: the submit lock and the dialog are released before parsing, so after
				// a failure the user can submit again.
				mbIsUpLoading = false;
				if(mProgressDialog!=null)
					mProgressDialog.dismiss();
				try {
					JSONObject obj = new JSONObject(mPost5.getResponse());
					String code = obj.getString("code");
					if(code.equals("200000")){
						Toast.makeText(getApplicationContext(), "上传成功", Toast.LENGTH_SHORT).show();
						// On success the returned shop id goes into the session and the form is
						// locked as waiting for review. Only now is the working copy persisted
						// with bSaved set, so the next launch reopens it.
						MySession.getInstance().shopId = obj.getInt("data");
						mStatusTv.setText("店铺状态：正在等待审核\n软件功能暂时无法使用");
						shopstatus = 0;
						mOkBt.setEnabled(false);
						mPreSellerInfo.bSaved = true;
						PreSellerInfo.setPreSellerInfo(mPreSellerInfo, getApplicationContext());
					}else{
						Log.e(MyConfig.TAG, obj.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}else if(msg.what==3){
				try {
					// Because the map is cleared before parsing, a failed or error reply leaves no
					// city known, and later address results keep the old city id.
					mCitys.clear();
					JSONObject obj = new JSONObject(mPost3.getResponse());
					String code = obj.getString("code");
					if(code.equals("200000")){
						JSONArray ja = obj.getJSONArray("data");
						int count = ja.length();
						for(int i=0;i<count;i++){
							JSONObject jobj = ja.getJSONObject(i);
							int id = jobj.getInt("id");
							String name = jobj.getString("name");
							mCitys.put(name, id);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if(msg.what==4){
				try {
					mDistricts.clear();
					JSONObject obj = new JSONObject(mPost4.getResponse());
					String code = obj.getString("code");
					if(code.equals("200000")){
						JSONArray ja = obj.getJSONArray("data");
						int count = ja.length();
						for(int i=0;i<count;i++){
							JSONObject jobj = ja.getJSONObject(i);
							int id = jobj.getInt("id");
							String name = jobj.getString("name");
							mDistricts.put(name, id);
						}
						// The district id is looked up by the name the address activity returned;
						// if that name is absent, the previous id stays. The working copy is
						// updated here because this reply arrives after onActivityResult has
						// already copied the city fields.
						if(mDistricts.containsKey(mDistrict)){
							mDistrictId = mDistricts.get(mDistrict);
							mPreSellerInfo.districtId = mDistrictId;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else if(msg.what==20){
				try {
					// Device sign-in reply: success stores the new device serial in the session
					// and then logs in, and the login reads the serial from there.
					JSONObject obj = new JSONObject(mPost.getResponse());
					String code = (String)obj.get("code");
					if(code.equals("200000")){
						MySession.getInstance().devicesn = obj.getString("data");
						postLoginIn();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else if(msg.what==21){
				try {
					// Login reply: sellersn is refreshed in both the session and the field, and
					// devicesn is copied from the session, so later picture and info posts carry
					// the new serials. A missing shopId is stored as -1.
					JSONObject obj = new JSONObject(mPost.getResponse());
					String code = (String)obj.get("code");
					if(code.equals("200000")){
						
						JSONObject oj = obj.getJSONObject("data");
						MySession.getInstance().sellersn = (String)oj.get("sellersn");
						
						sellersn = MySession.getInstance().sellersn;
						devicesn = MySession.getInstance().devicesn;
						try{
							MySession.getInstance().shopId = oj.getInt("shopId");
						}catch(JSONException ex){
							ex.printStackTrace();
							MySession.getInstance().shopId = -1;
						}
						MySession.getInstance().setIsLogin(true);
						Toast.makeText(getApplicationContext(), "登陆成功", Toast.LENGTH_SHORT)
							.show();
					}else{
						Toast.makeText(getApplicationContext(), "登陆失败"+(String)obj.get("message"), Toast.LENGTH_SHORT)
						.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	
	
	/**
	 * Keys must match the restore in onCreate. The upload flags and shopstatus are not stored
	 * here. After recreation the status comes from the intent.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// mPreSellerInfo itself is not saved; onCreate rebuilds it from these keys.
		outState.putInt("getpic", mGetPic);
		outState.putString("headpicpath", mHeadPicPath);
		outState.putString("yypicpath", mYyPicPath);
		outState.putString("swpicpath", mSwPicPath);
		outState.putString("sellername", mSellerName);
		outState.putString("sellermanname", mSellerManName);
		outState.putString("phonenum", mPhoneNum);
		outState.putString("address", mAddress);
		outState.putString("city", mCity);
		outState.putString("district", mDistrict);
		outState.putDouble("jingdu", mJingdu);
		outState.putDouble("weidu", mWeidu);
		outState.putString("time", mTime);
		outState.putString("env", mEnv);
		outState.putString("info", mInfo);
		outState.putString("sellersn", sellersn);
		outState.putString("devicesn", devicesn);
		outState.putInt("cityid", mCityId);
		outState.putInt("districtid", mDistrictId);
		outState.putString("url1", mUrl1);
		outState.putString("url2", mUrl2);
		outState.putString("url3", mUrl3);
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK replies are handled, so a cancelled editor or chooser leaves the field,
		// the view and the working copy unchanged.
		if(resultCode==RESULT_OK){
			// Camera and gallery replies share this branch. mGetPic, still holding the value set
			// by the tap that opened the popup, picks the slot.
			if (requestCode == SELECT_CAMER || requestCode == SELECT_PICTURE){
	            String imgpath = null;
	            if(data!=null)
	            	imgpath = data.getExtras().getString("imgpath");
	            
	            if(mGetPic==1){
	            	mHeadPicPath = imgpath;
	            	// The URL is cleared before the upload starts, so a submit tapped in the
	            	// meantime waits for the new URL instead of sending the old picture's one.
	            	mUrl1 = null;
	            	postPic(mPost, mHeadPicPath, 11);
	            	mbIsUpLoadingImg1 = true;
	            	// The shop preview uses the small decoder while the licence and certificate
	            	// previews use the big one, matching the upload encoders in postPic.
	            	mPicIv.setImageBitmap(ImageUtil.getSmallBitmap(mHeadPicPath));
	            } else if(mGetPic==2){
					mYyPicPath = imgpath;
					mUrl2 = null;
					postPic(mPost1, mYyPicPath, 12);
					mbIsUpLoadingImg2 = true;
					mYyIv.setImageBitmap(ImageUtil.getBigBitmap(mYyPicPath));
				} else if(mGetPic==3){
					mSwPicPath = imgpath;
					mUrl3 = null;
					postPic(mPost2, mSwPicPath, 13);
					mbIsUpLoadingImg3 = true;
					mSwIv.setImageBitmap(ImageUtil.getBigBitmap(mSwPicPath));
				}
	            
			} else if(requestCode==GET_SELLER_NAME){
				// Each editor reply is read under its own key and copied into the field, its view
				// and the working copy.
				if(data!=null){
					mSellerName = data.getExtras().getString("sellername");
					mSellerNameTv.setText(mSellerName);
					mPreSellerInfo.shopName = mSellerName;
				}
			} else if(requestCode==GET_SELLER_MAN_NAME){
				if(data!=null){
					mSellerManName = data.getExtras().getString("sellermanname");
					mSellerManNameTv.setText(mSellerManName);
					mPreSellerInfo.sellerName = mSellerManName;
				}
			} else if(requestCode==GET_PHONE_NUM){
				if(data!=null){
					mPhoneNum = data.getExtras().getString("phonenum");
					mPhoneNumTv.setText(mPhoneNum);
					mPreSellerInfo.phoneNum = mPhoneNum;
				}
			} else if(requestCode==GET_ADDRESS){
				if(data!=null){
					Bundle bd = data.getExtras();
					// City and district names are taken as given, but the city id changes only if
					// the name is in mCitys. Example: the screen returns a city missing from the
					// list, so mCityId keeps its previous value, no district request goes out, and
					// the old ids are submitted.
					mAddress = bd.getString("address");
					mCity = bd.getString("city");
					mDistrict = bd.getString("district");
					if(mCity!=null){
						if(mCitys.containsKey(mCity)){
							mCityId = mCitys.get(mCity);
							postGetDistrict(mCityId);
							
						}
					}
					mJingdu = bd.getDouble("jingdu");
					mWeidu = bd.getDouble("weidu");
					mAddressTv.setText(mAddress);
					// The working copy takes the city id as it stands now; the district id follows
					// later in the message 4 branch.
					mPreSellerInfo.cityName = mCity;
					mPreSellerInfo.cityId = mCityId;
					mPreSellerInfo.districtName = mDistrict;
					mPreSellerInfo.jingdu = mJingdu;
					mPreSellerInfo.weidu = mWeidu;
					mPreSellerInfo.address = mAddress;
				}
			} 
			else if(requestCode==GET_SELLER_TIME){
				if(data!=null){
					mTime = data.getExtras().getString("time");
					mTimeTv.setText(mTime);
					mPreSellerInfo.time = mTime;
				}
			} 
			else if(requestCode==GET_SELLER_ENV){
				if(data!=null){
					mEnv = data.getExtras().getString("env");
					mEnvTv.setText(mEnv);
					mPreSellerInfo.shopEnv = mEnv;
				}
			} 
			else if(requestCode==GET_SELLER_INFO){
				if(data!=null){
					mInfo = data.getExtras().getString("info");
					mInfoTv.setText(mInfo);
					mPreSellerInfo.shopIntroduce = mInfo;
				}
			}
		}
	}
	
	
	
	/**
	 * One listener serves every row, both pictures, the popup rows and the submit button, and
	 * dispatches by view id.
	 */
	class MyOnclick implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Statuses 0 and 1 mean the shop is waiting for or under review, so every click is
			// ignored, including popup rows and submit.
			if(shopstatus==0||shopstatus==1)
				return;
			if(id==R.id.rl1){
				// A slot with an upload in flight cannot be replaced until its reply arrives.
				if(mbIsUpLoadingImg1)
					Toast.makeText(getApplicationContext(), "正在上传图片，请稍后再更改", Toast.LENGTH_LONG).show();
				else{
				mGetPic = 1;
				popupSetMyPic();
				}
			}else if(id == R.id.rl2){
				setSellerName();
			}else if(id == R.id.rl3){
				setSellerManName();
			}else if(id == R.id.rl4){
				setPhoneNum();
			}else if(id == R.id.rl5){
				setAddress();
			}else if(id == R.id.rl7){
				setSellerTime();
			}else if(id == R.id.rl8){
				setSellerEnv();
			}else if(id == R.id.rl9){
				setSellerInfo();
			}else if(id == R.id.imageView40){
				if(mbIsUpLoadingImg2)
					Toast.makeText(getApplicationContext(), "正在上传图片，请稍后再更改", Toast.LENGTH_LONG).show();
				else{
				mGetPic = 2;
				popupSetMyPic();
				}
			}else if(id == R.id.imageView50){
				if(mbIsUpLoadingImg3)
					Toast.makeText(getApplicationContext(), "正在上传图片，请稍后再更改", Toast.LENGTH_LONG).show();
				else{
					mGetPic = 3;
					popupSetMyPic();
				}
			}
			
			else if(id == R.id.pop_bt1){
				// The popup is dismissed after the activity is started; the result comes later
				// through onActivityResult.
				getImageFromCamera();
				mPopWnd.dismiss();
			}else if(id == R.id.pop_bt2){
				Intent it = new Intent(ActivityEditSellerInfo.this, AllphotoMain.class);
				startActivityForResult(it, SELECT_PICTURE);
				mPopWnd.dismiss();
			}else if(id == R.id.pop_bt3){
				if(mPopWnd!=null)
					mPopWnd.dismiss();
				
			}else if(id == R.id.button1){
				// A submit that has already gone out blocks further taps until message 2 clears
				// the flag.
				if(mbIsUpLoading){
					Toast.makeText(getApplicationContext(), "正在提交资料，请稍等", Toast.LENGTH_SHORT).show();
					return;
				}
				//先判断数据齐全
				if(mHeadPicPath==null){
					// Checks run in screen order and stop at the first missing item with its
					// toast. A picture passes if it has either a new local path or a non-empty
					// stored URL.
					if(mUrl1==null||mUrl1.isEmpty()){
						Toast.makeText(getApplicationContext(), "未选择店铺图片", Toast.LENGTH_SHORT).show();
						return;
					}
					
				}
				if(mSellerName==null||mSellerName.isEmpty()){
					Toast.makeText(getApplicationContext(), "未设置店铺名称", Toast.LENGTH_SHORT).show();
					return;
				}
				if(mSellerManName==null||mSellerManName.isEmpty()){
					Toast.makeText(getApplicationContext(), "未设置联系人姓名", Toast.LENGTH_SHORT).show();
					return;
				}
				if(mPhoneNum==null||mPhoneNum.isEmpty()){
					Toast.makeText(getApplicationContext(), "未设置联系方式", Toast.LENGTH_SHORT).show();
					return;
				}
				if(mAddress==null||mAddress.isEmpty()){
					Toast.makeText(getApplicationContext(), "未设置店铺地址", Toast.LENGTH_SHORT).show();
					return;
				}
				if(mTime==null||mTime.isEmpty()){
					Toast.makeText(getApplicationContext(), "未设置店铺营业时间", Toast.LENGTH_SHORT).show();
					return;
				}
				if(mEnv==null||mEnv.isEmpty()){
					Toast.makeText(getApplicationContext(), "未填写店铺环境", Toast.LENGTH_SHORT).show();
					return;
				}
				if(mInfo==null||mInfo.isEmpty()){
					Toast.makeText(getApplicationContext(), "未填写店铺简介", Toast.LENGTH_SHORT).show();
					return;
				}
				if(mYyPicPath==null){
					if(mUrl2==null||mUrl2.isEmpty()){
						Toast.makeText(getApplicationContext(), "未选定店铺营业执照图片", Toast.LENGTH_SHORT).show();
						return;
					}
				}
					if(mSwPicPath==null){
						if(mUrl3==null||mUrl3.isEmpty()){
							Toast.makeText(getApplicationContext(), "未选定店铺税务登记证图片", Toast.LENGTH_SHORT).show();
							return;
						}
					}
				// From here the form counts as submitting. A null URL means that picture's upload
				// has not replied yet, so the post is left to its reply branch. Otherwise a
				// progress dialog opens, the info goes out at once, and message 2 closes the
				// dialog.
				mbIsUpLoading = true;
				//图片未上传完时，等上传回调后再提交
				if(mUrl1==null){
					bNeedPostSellerInfo = true;
				}
				else if(mUrl2==null){
					bNeedPostSellerInfo = true;
				}
				else if(mUrl3==null){
					bNeedPostSellerInfo = true;
				}
				else{
					mProgressDialog = new ProgressDialog(ActivityEditSellerInfo.this);
					mProgressDialog.setTitle("提交资料");
					mProgressDialog.setMessage("正在上传资料，请稍等");
					mProgressDialog.show();
					postSellerInfo();
				}
			}
			
		}

	}
	
}
