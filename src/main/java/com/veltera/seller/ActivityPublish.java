/*
 * Lets a seller write and post a buy, sell or call message with up to nine pictures, scoped
 * nationwide, to the session's city or to one region of it. onCreate shows a region list first and
 * asks the server for the city's regions; picking a row sets the scope and swaps in the publish
 * form. The publish button posts the message, and its reply's id then drives postImg, which
 * uploads one picture per reply until the filled slots run out and the activity finishes with
 * RESULT_OK. mHandler receives all three replies, told apart by what codes 1, 2 and 3, and
 * mIsPublish with mProgressDialog ties the publish and upload steps together.
 */
package com.veltera.seller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ldp.allphoto.AllphotoMain;
import com.veltera.config.CityQuyu;
import com.veltera.config.MySession;
import com.veltera.util.ImageUtil;
import com.veltera.util.MyHttpPost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPublish extends Activity {
	Bitmap bmp;
	private Button mBuyBt;
	private Button mSellBt;
	private Button mCryBt;
	private ImageView mImg1;
	private RelativeLayout mReturnBt;
	private Button mPubBt;
	private EditText mEdt;
	private TextView mHeadText;
	private ListView mQuyuListView;
	private ImageView mReturnQy;
	
	/**
	 * Message kind chosen by the three type buttons: 1 buy, 2 sell, 3 call; setPublishType turns
	 * it into the heading and mTypeStr.
	 */
	private int mType;
	private String mUsersn;
	private String mTypeStr;
	private String mContent;
	
	private ArrayList<CityQuyu> mCityQuyu = new ArrayList<CityQuyu>();
	
	private MyOnclick onclick = new MyOnclick();
	
	/**
	 * Nine picture slots; mImgPaths holds the file path per slot, with null meaning empty, and the
	 * ImageView tags hold the same index.
	 */
	private ImageView mImgs[] = new ImageView[9];
	private String mImgPaths[] = new String[9];
	
	/**
	 * Slot the user last tapped, where the next chosen picture is stored.
	 */
	int mCurIndex=0;
	/**
	 * Next slot to upload; it advances after each upload request.
	 */
	int postImgIndex = 0;
	int mImgCount = 0;
	/**
	 * True from sending the publish request until a failure reply; while set, publish only shows a
	 * wait message.
	 */
	boolean mIsPublish = false;
	
	MyHttpPost mPost = new MyHttpPost();
	/**
	 * Message id from the publish reply, sent with every picture upload.
	 */
	int mMsgId;
	ProgressDialog mProgressDialog = null;
	
	/**
	 * -1 leaves the key out of the publish request; mCityId gets the session city in onCreate.
	 */
	private int mQuyuId = -1;
	private int mCityId = -1;
	
	private QuyuListAdapter mAdapter = new QuyuListAdapter();
	
	private LayoutInflater mInflater;
	private View mPublishView;
	private View mQuyuView;
	
	/**
	 * Row 0 clears both ids, so neither cityId nor regionId is sent; row 1 keeps the city and
	 * clears the region; any later row takes that region's id. Rows 0 and 1 are the two fixed
	 * entries the what 3 reply adds before the server's regions, so row 3, for example, gives the
	 * second server region.
	 */
	private void setQuyuView(){
		setContentView(mQuyuView);
		mReturnQy =(ImageView)mQuyuView.findViewById(R.id.imageView1);
		mReturnQy.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				finish();
			}
			
		});
		mQuyuListView = (ListView)mQuyuView.findViewById(R.id.listView1);
		mQuyuListView.setAdapter(mAdapter);
		mQuyuListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(position == 0){
					mCityId = -1;
					mQuyuId = -1;
				}else if(position == 1){
					mQuyuId = -1;
				}else{
					mQuyuId = mCityQuyu.get(position).id;
				}
				setPublishView();
			}
		});
	}
	
	/**
	 * Only slot 0 gets a click listener here; onActivityResult opens each following slot once the
	 * one before it holds a picture.
	 */
	private void setPublishView(){
		setContentView(mPublishView);
		mBuyBt = (Button)this.findViewById(R.id.button2);
		mSellBt = (Button)this.findViewById(R.id.button3);
		mCryBt = (Button)this.findViewById(R.id.button4);
		mBuyBt.setOnClickListener(onclick);
		mSellBt.setOnClickListener(onclick);
		mCryBt.setOnClickListener(onclick);
		mImg1 = (ImageView)findViewById(R.id.imageView2);
		mReturnBt = (RelativeLayout)findViewById(R.id.return_pub);
		mReturnBt.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		mPubBt = (Button)findViewById(R.id.button1);
		mPubBt.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// Empty text does nothing, with no message.
				mContent = mEdt.getText().toString();
				if(mContent.length() > 0){
					// publish sets mIsPublish only when it actually sends, so a logged-out user
					// gets its toast and no dialog.
					publish();
					// No dialog when nothing was posted (logged out) or one still shows.
					if(!mIsPublish || mProgressDialog != null && mProgressDialog.isShowing())
						return;
					mProgressDialog = new ProgressDialog(ActivityPublish.this);
					mProgressDialog.setTitle("发布信息");
					mProgressDialog.setMessage("正在发布请稍等");
					mProgressDialog.show();
				}
			}
		});
		mEdt = (EditText)findViewById(R.id.editText1);
		mEdt.clearFocus();
		mHeadText = (TextView)findViewById(R.id.name);
		mImgs[0]= (ImageView)findViewById(R.id.imageView2);
		mImgs[1]= (ImageView)findViewById(R.id.imageView3);
		mImgs[2]= (ImageView)findViewById(R.id.imageView4);
		mImgs[3]= (ImageView)findViewById(R.id.imageView5);
		mImgs[4]= (ImageView)findViewById(R.id.imageView6);
		mImgs[5]= (ImageView)findViewById(R.id.imageView7);
		mImgs[6]= (ImageView)findViewById(R.id.imageView8);
		mImgs[7]= (ImageView)findViewById(R.id.imageView9);
		mImgs[8]= (ImageView)findViewById(R.id.imageView10);
		// The tags carry the slot index that MyOnclick reads into mCurIndex.
		mImgs[0].setTag(0);
		mImgs[1].setTag(1);
		mImgs[2].setTag(2);
		mImgs[3].setTag(3);
		mImgs[4].setTag(4);
		mImgs[5].setTag(5);
		mImgs[6].setTag(6);
		mImgs[7].setTag(7);
		mImgs[8].setTag(8);
		mImgs[0].setOnClickListener(onclick);
		setPublishType();
	}
	
	//1:购买，2:出售，3:呼唤
	private void setPublishType(){
		if(mType == 1){
			mHeadText.setText("发布买信息");
			mTypeStr = "BUY";
		}
		else if(mType == 2){
			mHeadText.setText("发布卖信息");
			mTypeStr = "SELL";
		}
		else if(mType == 3){
			mHeadText.setText("发布呼唤信息");
			mTypeStr = "CHANGE";
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInflater = LayoutInflater.from(this);
		mPublishView = mInflater.inflate(R.layout.activity_publish, null);
		mQuyuView = mInflater.inflate(R.layout.activity_publish_quyu, null);
		
		mCityId = MySession.getInstance().getCityInfo(this).id;
		setQuyuView();
		Intent it = getIntent();
		Bundle bd = it.getExtras();
		// Default type; it is applied only when setPublishView calls setPublishType.
		mType = 1;
		mUsersn = bd.getString("sellersn");
		// Recreated while the album or camera was open: back to the publish view with its
		// type, scope and pictures, which fill the slots from 0 as onActivityResult does.
		if(savedInstanceState != null && savedInstanceState.getBoolean("publishview")){
			mType = savedInstanceState.getInt("type");
			mCityId = savedInstanceState.getInt("cityid");
			mQuyuId = savedInstanceState.getInt("quyuid");
			setPublishView();
			// Clicking the type button reapplies the heading and button backgrounds; mType 1, 2 or
			// 3 selects button2, button3 or button4.
			findViewById(new int[]{R.id.button2, R.id.button3, R.id.button4}[mType - 1]).performClick();
			for(int i=0;i < 9 && savedInstanceState.getString("img"+i) != null;i++){
				mImgPaths[i] = savedInstanceState.getString("img"+i);
				mImgs[i].setImageBitmap(ImageUtil.getSmallBitmap(mImgPaths[i]));
				if(i < 8){
					mImgs[i + 1].setOnClickListener(onclick);
					mImgs[i + 1].setImageResource(R.drawable.addgreen);
				}
			}
			// Set after the loop, because the loop only reopens slots and does not move the
			// current slot.
			mCurIndex = savedInstanceState.getInt("curindex");
		}
		// Requested on every creation, since mCityQuyu starts empty on each new instance.
		postGetCityQuyu();
	}
	
	/**
	 * Wraps the request in the shared envelope (timestamp id, caller, signature of that id); the
	 * reply comes back as what 3.
	 */
	void postGetCityQuyu(){
		JSONObject json=new JSONObject();
		JSONObject data=new JSONObject();
		String id = MySession.getTimeStamp();
		try {
			json.put("id",id);
			json.put("caller", "ShopAndroid");
			json.put("sign",MySession.getSign(id));
			
			data.put("devicesn",MySession.getInstance().devicesn);
			data.put("cityId",mCityId);
			json.put("data",data);	
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mPost.postData("/city/region", json,mHandler,3);
	}
	
	
	/**
	 * All three replies are read from the one shared mPost via getResponse, and "200000" is the
	 * success code in each.
	 */
	Handler mHandler = new Handler(){
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			JSONObject obj = null;
			if(msg.what == 1){
				try {
					obj = new JSONObject(mPost.getResponse());
					if(obj.getString("code").equals("200000"))
					{
						// The publish reply's data is the new message id.
						mMsgId = obj.getInt("data");
						// mImgCount was counted by publish when the request was built.
						if(mImgCount > 0){
						postImg(mMsgId);
						}
						else{
							mProgressDialog.dismiss();
							setResult(RESULT_OK);
							finish();
						}
					}
					else{
						mIsPublish = false;
						mProgressDialog.dismiss();
						Toast.makeText(getApplicationContext(), obj.getString("message")+",无法发布",
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mIsPublish = false;
					mProgressDialog.dismiss();
				}
			}else if(msg.what == 2){
				try {
					obj = new JSONObject(mPost.getResponse());
					if(obj.getString("code").equals("200000"))
					{
						// Each successful upload starts the next; postImg finishes the activity
						// once none remain.
						postImg(mMsgId);
					}
					else{
						// As for a refused publish, the user may press publish again, and its
						// pictures then go up from the first.
						mIsPublish = false;
						postImgIndex = 0;
						mProgressDialog.dismiss();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mIsPublish = false;
					postImgIndex = 0;
					mProgressDialog.dismiss();
				}
			}
			else if(msg.what == 3){
				try {
					obj = new JSONObject(mPost.getResponse());
					if(obj.getString("code").equals("200000"))
					{
						// The two fixed rows, both with id 0, are added ahead of the server
						// regions so list positions match setQuyuView's cases.
						JSONArray quyu = (JSONArray)obj.get("data");
						CityQuyu qy = new CityQuyu();
						qy.id = 0;
						qy.cityId = 0;
						qy.name = "全国可见";
						mCityQuyu.add(qy);
						CityQuyu qy1 = new CityQuyu();
						qy1.id = 0;
						qy1.cityId = 0;
						qy1.name = "本市可见";
						mCityQuyu.add(qy1);
						for(int i = 0;i < quyu.length();i++){
							JSONObject tempjs = (JSONObject) quyu.get(i);
							CityQuyu qy2 = new CityQuyu();
							qy2.id = tempjs.getInt("id");
							qy2.cityId =tempjs.getInt("cityId");
							qy2.name = tempjs.getString("name");
							mCityQuyu.add(qy2);
						}
						mAdapter.notifyDataSetChanged();
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}	
			}
			
		}
		
	};
	
	

	
	/**
	 * Uploads the slot at postImgIndex with a 1-based imageIndex. Slots fill from 0 upward, so the
	 * first null marks the end. Example with pictures in slots 0 and 1: the publish reply sends
	 * slot 0 as index 1; its reply sends slot 1 as index 2; the next reply finds slot 2 null,
	 * shows success and finishes.
	 */
	void postImg(int msgid){
		if(postImgIndex < 9 && mImgPaths[postImgIndex] != null){
			JSONObject json=new JSONObject();
			JSONObject data=new JSONObject();
			String idd = MySession.getTimeStamp();
			try {
				json.put("id",idd);
				json.put("caller", "ShopAndroid");
				json.put("sign",MySession.getSign(idd));
				
				data.put("messageId",msgid);
				data.put("imageIndex", postImgIndex+1);
				data.put("imageData",getImageStr(mImgPaths[postImgIndex]));
				data.put("imageSuffix",".jpg");
				json.put("data",data);	
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mPost.postData("/message/uploadImage", json,mHandler,2);
			// Incremented after posting, so the following reply uploads the next slot.
			postImgIndex++;
		}else{
			Toast.makeText(getApplicationContext(), "发布成功",
					Toast.LENGTH_SHORT).show();
			mProgressDialog.dismiss();
			setResult(RESULT_OK);
			finish();
		}
	}
	
	/**
	 * Login is checked on the session's sellersn, while the request carries mUsersn from the
	 * launching intent.
	 */
	void publish(){
		if(MySession.getInstance().sellersn == null){
			Toast.makeText(getApplicationContext(), "未登陆，请先登录",
					Toast.LENGTH_SHORT).show();
			return;
		}
		if(mIsPublish){
			Toast.makeText(getApplicationContext(), "正在发布中，请稍等",
					Toast.LENGTH_SHORT).show();
		}else{
			JSONObject json=new JSONObject();
			JSONObject data=new JSONObject();
			String idd = MySession.getTimeStamp();
			try {
				json.put("id",idd);
				json.put("caller", "ShopAndroid");
				json.put("sign",MySession.getSign(idd));
				
				data.put("sellersn",mUsersn);
				data.put("dataType",mTypeStr);
				data.put("content",mContent);
				data.put("address", null);
				if(mCityId != -1){
				data.put("cityId",mCityId);
				}
				if(mQuyuId != -1){
				data.put("regionId",mQuyuId);
				}
				// Recounted on each publish, so pictures replaced or added since an earlier failed
				// attempt are reflected.
				mImgCount=0;
				for(int i=0;i<9;i++){
					if(mImgPaths[i]!=null){
						mImgCount++;
					}
				}
				data.put("imageSize",mImgCount);
				json.put("data",data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mPost.postData("/message/publish", json,mHandler,1);
			// Set only after the request is handed to mPost, which is why the button handler
			// checks it afterwards.
			mIsPublish = true;
		}
	}

	/**
	 * The album and the in-app camera both return the chosen file's path in an "imgpath" extra,
	 * which onActivityResult stores.
	 */
	public void showPhotos() {
		CharSequence[] items = { "相册", "相机" };
		new AlertDialog.Builder(this).setTitle("选择图片来源")
				.setItems(items, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							Intent it = new Intent(ActivityPublish.this,AllphotoMain.class);
							startActivityForResult(it, SELECT_PICTURE);
						} else {
							getImageFromTakePic();
						}
					}
				}).create().show();
	}

	/**
	 * Request codes that tell onActivityResult which screen returned.
	 */
	int SELECT_PICTURE = 1;
	int SELECT_CAMER = 2;
	int SELECT_MY_CAMER = 3;
	private Uri photoUri;

	protected void getImageFromTakePic() {
		Intent it = new Intent(ActivityPublish.this,ActivityTakePic.class);
		startActivityForResult(it, SELECT_MY_CAMER);
	}
	
	/**
	 * The system camera writes its picture into a new MediaStore entry titled with the current
	 * time, reached through photoUri.
	 */
	protected void getImageFromCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		SimpleDateFormat timeStampFormat = new SimpleDateFormat(
				"yyyy_MM_dd_HH_mm_ss");
		String filename = timeStampFormat.format(new Date());
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, filename);

		photoUri = this.getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

		startActivityForResult(intent, SELECT_CAMER);
	}
	
	/**
	 * Returns null when the file is missing or decoding throws.
	 */
	private Bitmap getDiskBitmap(String pathString) {
        Bitmap bitmap = null;
        try {
            File file = new File(pathString);
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(pathString);
            }
        } catch (Exception e) {
        }
        return bitmap;
	}
	
	/**
	 * Example: a 1080 wide, 1920 high image with targets 480 by 800 gives heightRatio round(2.4)=2
	 * and widthRatio round(2.25)=2, so it is decoded at half size; images within both targets stay
	 * at 1.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {  
        // 源图片的高度和宽度  
        final int height = options.outHeight;  
        final int width = options.outWidth;  
        int inSampleSize = 1;  
        if (height > reqHeight || width > reqWidth) {  
            // 计算出实际宽高和目标宽高的比率  
            final int heightRatio = Math.round((float) height / (float) reqHeight);  
            final int widthRatio = Math.round((float) width / (float) reqWidth);  
           // 选择宽和高中最小的比率作为inSampleSize的值，这样可以保证最终图片的宽和高  
           // 一定都会大于等于目标的宽和高。  
           inSampleSize = heightRatio < widthRatio ? heightRatio: widthRatio;  
        }  
        return inSampleSize;  
	} 
	/**
	 * The first decode only fills the size fields in options and returns no bitmap; the second
	 * decodes scaled down toward 480 wide by 800 high.
	 */
	public Bitmap getSmallBitmap(String filePath) {  
        final BitmapFactory.Options options = new BitmapFactory.Options();  
        options.inJustDecodeBounds = true;  
        BitmapFactory.decodeFile(filePath, options);   
        // 计算缩放比  
        options.inSampleSize = calculateInSampleSize(options, 480, 800);   
        // 完整解析图片返回bitmap  
        options.inJustDecodeBounds = false;   
        return BitmapFactory.decodeFile(filePath, options);  
	} 
	
	/**
	 * The scaled picture is JPEG-compressed at quality 40, and Base64.DEFAULT output includes line
	 * breaks.
	 */
	public String getImageStr(String filePath) {
		Bitmap bm = getSmallBitmap(filePath);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 40, baos);
		byte[] b=baos.toByteArray();  
		return Base64.encodeToString(b,   
		       Base64.DEFAULT);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Each saved path is stored under the key "img" plus its slot index, for slots 0 to 8
		// (null for an empty one). onCreate reads them back with the type, scope and slot.
		outState.putInt("type", mType);
		outState.putString("sellersn", mUsersn);
		outState.putInt("imgcount", mImgCount);
		outState.putInt("cityid", mCityId);
		outState.putInt("quyuid", mQuyuId);
		// mEdt is assigned only in setPublishView, so this records whether the form was showing.
		outState.putBoolean("publishview", mEdt != null);
		for(int i=0;i < 9;i++){
			String str = "img"+i;
			outState.putString(str, mImgPaths[i]);
		}
		outState.putString("content", mContent);
		outState.putInt("curindex", mCurIndex);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK, cancellation included, shows the reselect message.
		if (resultCode == RESULT_OK) {
			if ((requestCode == SELECT_MY_CAMER || requestCode == SELECT_PICTURE) && data != null) {
				Bundle bd = data.getExtras();
				String imgpath = bd.getString("imgpath");
				// mCurIndex is the slot the user tapped. After storing the path, only the next
				// slot, if still empty, gets a click listener and the add icon, so slots open one
				// by one. Slot 8 is the last and has no successor.
				mImgPaths[mCurIndex] = imgpath;
				mImgs[mCurIndex].setImageBitmap(ImageUtil.getSmallBitmap(imgpath));
				if(mCurIndex < 8 && mImgPaths[mCurIndex + 1] == null){
					mImgs[++mCurIndex].setOnClickListener(onclick);
					mImgs[mCurIndex].setImageResource(R.drawable.addgreen);
				}

			}
		} else {
			Toast.makeText(this, "请重新选择图片", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Shared by the three type buttons and the slot images; any view that is not a type button is
	 * a slot, whose tag gives its index.
	 */
	class MyOnclick implements OnClickListener{
		public void onClick(View v) {
			int id = v.getId();
			if(id == R.id.button2){
				mType = 1;
				setPublishType();
				mBuyBt.setBackgroundResource(R.drawable.selbutton);
				mSellBt.setBackgroundResource(R.drawable.selbutton_white);
				mCryBt.setBackgroundResource(R.drawable.selbutton_white);
			}else if(id == R.id.button3){
				mType = 2;
				setPublishType();
				mSellBt.setBackgroundResource(R.drawable.selbutton);
				mBuyBt.setBackgroundResource(R.drawable.selbutton_white);
				mCryBt.setBackgroundResource(R.drawable.selbutton_white);
			}else if(id == R.id.button4){
				mType = 3;
				setPublishType();
				mCryBt.setBackgroundResource(R.drawable.selbutton);
				mSellBt.setBackgroundResource(R.drawable.selbutton_white);
				mBuyBt.setBackgroundResource(R.drawable.selbutton_white);
			}else{
				mCurIndex = (Integer)v.getTag();
				showPhotos();
			}
		}
		
	}
	
	/**
	 * Rows read mCityQuyu directly; getItem and getItemId are not used for selection, which goes
	 * by position.
	 */
	class QuyuListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mCityQuyu.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv;
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.city_item,null);
				tv = (TextView)convertView.findViewById(R.id.city_item_tv);
				// The row's TextView is kept in its tag, so recycled rows skip findViewById.
				convertView.setTag(tv);
			}else{
				tv = (TextView)convertView.getTag();
			}
			tv.setText(mCityQuyu.get(position).name);
			return convertView;
		}
		
	}
}
