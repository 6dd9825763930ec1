/*
 * Runs a four-page swipeable home screen (order page, PzmPage, seller page and find page) with a
 * row of tab buttons kept in step with the pager, and drives the startup network chain. onCreate
 * loads the cached city list, or fetches and stores it from the server when the cache is empty,
 * and only then starts the location client. The location listener maps the located city to a
 * cached id and may ask the user to switch cities. Separately, push setup calls back into device
 * sign-in, whose reply leads either to the login screen or to a background login. Every server
 * reply returns through mHandler keyed by a message code, and child screens report back through
 * onActivityResult using the same constants.
 */
package com.veltera.seller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.SDKInitializer;
import com.ldp.database.DatabaseHelper;
import com.veltera.config.CityInfo;
import com.veltera.config.MyConfig;
import com.veltera.config.MySession;
import com.veltera.util.MyHttpPost;
import com.veltera.util.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	/*  @添加一个tab时需修改的地方：
	 *  1.onPageSelected方法中的tag值判断，包括按钮的变色处理代码
	 *  2.resetButtonColor方法下，主页按钮置灰处理
	 */
	
	//@外部调用变量
	public OrderPage mOrderPage;
	/**
	 * Created in onCreate and started only once mCityData is filled, either from the database or
	 * from the server's city-list reply.
	 */
	public LocationClient mLocationClient;
	/**
	 * Its callbacks look names up in mCityData, so a located city can only be matched after the
	 * city map is loaded.
	 */
	public MyLocationListener mMyLocationListener;
	
	//@界面切换控制变量
	public static final int REQ_EDIT_INFO=1; //商户资料修改或注册
	/**
	 * Used as the request code for an order-confirm screen, which refreshes orders in
	 * onActivityResult, and also as the mHandler message code for the device sign-in reply.
	 * REQ_EDIT_INFO likewise tags the background login reply, so codes that share a channel must
	 * stay distinct.
	 */
	public static final int REQ_CONFIRM_ORDER=2; //确认接单
	public static final int REQ_LOGIN=3; //登陆
	public static final int REQUEST_CITY=4; //选择城市
	public static final int REQUEST_ADD_PUBLISH=5; //添加发布
	public static final int MESSAGE_CHANGE_CITY=6; //城市改变
	public static final int MESSAGE_GET_CITY=7; //获取城市列表
	public static final int REQUEST_MMHH_COMMENT=9; //发现界面的买卖呼唤的发布评论界面跳转
	
	// 网络请求句柄
	private MyHttpPost mPost = new MyHttpPost();
	/**
	 * The city-list request uses its own poster, so MESSAGE_GET_CITY reads its reply from mPost2,
	 * while device sign-in and login replies are read from mPost.
	 */
	private MyHttpPost mPost2 = new MyHttpPost();
	
	//@主页布局
	private int mNumOfViewPage=4;
	/**
	 * Pages in pager order; the adapter serves views straight from this list, and setFindpageView
	 * swaps slot 3.
	 */
	private List<View> list = new ArrayList<View>();
	private ViewPager mViewPager;
	private MyPagerAdapter mPagerAdapter = null;
	private int mViewPageId=R.id.FramePager; //viewPage的id
	/**
	 * Parallel id arrays read by initPageView, which indexes each one from 0 to mNumOfViewPage-1.
	 */
	private int[] mPageIds=new int[]{}; //每个分页的资源id
	private int[] mBtIds=new int[]{}; //每个分页的按钮控件
	private int[] mImgIds=new int[]{}; //每个分页的按钮图片资源
	private int[] mTextIds=new int[]{}; //每个分页的按钮文字资源
	private View[] mPages; //每个分页的view句柄
	private LinearLayout[] mBts; //每个分页的按钮句柄
	private ImageView[] mImgViews; //每个分页的按钮图片句柄
	private TextView[] mTextViews; //每个分页的按钮文字句柄
	
	/**
	 * Set to 0–3 from the selected page's tag in onPageSelected and from tab clicks.
	 */
	private int mCurPage=0; //@当前界面索引，从0开始，顺序由左到右
	private View view,view1,view2,view3,viewFindMmhh;//四个主页分页对应的view对象
	
	/**
	 * Milliseconds of the last back press; because it starts at 0, the first press always only
	 * shows the hint.
	 */
	private long mExitTime; //上次按返回键的时间

	private LinearLayout mBtn1, mBtn2, mBtn3, mBtn4;//四个主页按钮
	private ImageView mImg1, mImg2, mImg3, mImg4;//四个主页按钮图标
	private TextView mTv1, mTv2, mTv3, mTv4;//四个主页按钮文字
	
	private FindPage mFindPage; //发现页
	private FindMmhhPage mFindMmhhPage; //买卖呼唤
	private PzmPage mPzmPage; //凭证码
	private SellerPage mSellerPage; //我的
	private Map<String,Integer> mCityData=new HashMap<String,Integer>();//城市数据
	/**
	 * Set after the first switch prompt, so the location listener asks at most once per activity
	 * instance.
	 */
	boolean bRequestChangeCity=false; //是否已提示过切换城市
	
	/**
	 * 按资源id数组初始化各分页
	 */
	private void initPageView()
	{
		// Builds each page and its tab handles from the parallel id arrays, tagging each page with
		// its index as onPageSelected expects; pages are appended to list, and a fresh adapter is
		// attached over it.
		LayoutInflater inflater=LayoutInflater.from(this);
		mPages=new View[mNumOfViewPage];
		mBts=new LinearLayout[mNumOfViewPage];
		mImgViews=new ImageView[mNumOfViewPage];
		mTextViews=new TextView[mNumOfViewPage];
		mViewPager=(ViewPager)findViewById(mViewPageId);
		for(int i=0;i<mNumOfViewPage;i++)
		{
			mPages[i]=inflater.inflate(mPageIds[i], null);
			mPages[i].setTag(i);
			list.add(mPages[i]);
			mBts[i]=(LinearLayout)findViewById(mBtIds[i]);
			mImgViews[i]=(ImageView)findViewById(mImgIds[i]);
			mTextViews[i]=(TextView)findViewById(mTextIds[i]);
		}
		mPagerAdapter=new MyPagerAdapter();
		mViewPager.setAdapter(mPagerAdapter);
	}
	
	/**
	 * 切换发现页显示的页面：0为发现，1为买卖呼唤
	 */
	public void setFindpageView(int type)
	{
		// Type 0 puts the find view back in slot 3 and type 1 puts viewFindMmhh there; any other
		// value leaves the slot unchanged but still moves to page 3 and reloads.
		if(type==0) list.set(3,view3);
		else if(type==1) list.set(3,viewFindMmhh);
 
		mViewPager.setCurrentItem(3);
		// Both candidate views carry tag 3, so the find button stays highlighted whichever view is
		// shown.
		mPagerAdapter.notifyDataSetChanged();
		mFindPage.mTitleTv.setText("发现");
		mFindMmhhPage.mTitleTv.setText("买、卖、呼唤");
		// Reloads the FindMmhhPage list each time, whichever view ended up in slot 3.
		mFindMmhhPage.postGetMmhhList();
	}
	
	/**
	 * 去掉button按钮的选中效果
	 */
	private void resetButtonColor()
	{
		//@按钮图标置灰，按钮颜色黑
		mImg1.setImageResource(R.drawable.order_normal);
		mImg2.setImageResource(R.drawable.pzm_normal);
		mImg3.setImageResource(R.drawable.seller_normal);
		mImg4.setImageResource(R.drawable.find_normal);
		mTv1.setTextColor(getResources().getColor(R.color.black));
		mTv2.setTextColor(getResources().getColor(R.color.black));
		mTv3.setTextColor(getResources().getColor(R.color.black));
		mTv4.setTextColor(getResources().getColor(R.color.black));
	}

	
	/**
	 * 封装了每个分页的内容
	 */
	private void createView()
	{
		LayoutInflater inflater=LayoutInflater.from(this);
		// The order of the adds fixes pager positions 0–3, and each tag equals that position; each
		// page object receives this activity and its inflated view.
		view =inflater.inflate(R.layout.activity_order, null);
		view.setTag(0);
		list.add(view);
		mOrderPage = new OrderPage(this,view);
		view1=inflater.inflate(R.layout.activity_pzm, null);
		view1.setTag(1);
		list.add(view1);
		mPzmPage = new PzmPage(this,view1);
		view2=inflater.inflate(R.layout.activity_seller, null);
		view2.setTag(2);
		list.add(view2);
		mSellerPage = new SellerPage(this,view2);
		view3=inflater.inflate(R.layout.activity_find, null);
		view3.setTag(3);
		list.add(view3);
		mFindPage = new FindPage(this,view3);
		// Inflated with tag 3 but kept out of list; setFindpageView swaps it into slot 3.
		viewFindMmhh=inflater.inflate(R.layout.activity_mmhh, null);
		viewFindMmhh.setTag(3);
		mFindMmhhPage = new FindMmhhPage(this,viewFindMmhh);
	}
	
	/**
	 * 绘制界面
	 */
	private void initView()
	{
		mViewPager = (ViewPager) findViewById(R.id.FramePager);

		mBtn1 = (LinearLayout) findViewById(R.id.ll_order);
		mBtn2 = (LinearLayout) findViewById(R.id.ll_pzm);
		mBtn3 = (LinearLayout) findViewById(R.id.ll_seller);
		mBtn4 = (LinearLayout) findViewById(R.id.ll_finds);

		// One listener serves all four buttons and switches on the clicked view's id.
		MyBtnOnclick mytouchlistener = new MyBtnOnclick();

		mBtn1.setOnClickListener(mytouchlistener);
		mBtn2.setOnClickListener(mytouchlistener);
		mBtn3.setOnClickListener(mytouchlistener);
		mBtn4.setOnClickListener(mytouchlistener);

		mImg1 = (ImageView) findViewById(R.id.iv_order);
		mImg2 = (ImageView) findViewById(R.id.iv_pzm);
		mImg3 = (ImageView) findViewById(R.id.iv_seller);
		mImg4 = (ImageView) findViewById(R.id.iv_finds);

		mTv1=(TextView)findViewById(R.id.tv_order);
		mTv2=(TextView)findViewById(R.id.tv_pzm);
		mTv3=(TextView)findViewById(R.id.tv_seller);
		mTv4=(TextView)findViewById(R.id.tv_finds);
		
		// list must be filled before the adapter is attached, because getCount returns
		// list.size().
		createView();
		mPagerAdapter = new MyPagerAdapter();
		mViewPager.setAdapter(mPagerAdapter);
		// 注册滑动事件
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int pos)
			{
				resetButtonColor();
				// The view's tag, not pos, decides which button lights up; for example,
				// viewFindMmhh sitting in slot 3 has tag 3 and highlights the find button.
				int flag=(Integer)list.get(pos).getTag();
				if(flag==0)//1 item
				{
					mImg1.setImageResource(R.drawable.order_selected);
					mTv1.setTextColor(getResources().getColor(R.color.menuitem_pressed_color));
					mCurPage=0;
				}
				else if(flag==1)//2 item
				{
					mImg2.setImageResource(R.drawable.pzm_selected);
					mTv2.setTextColor(getResources().getColor(R.color.menuitem_pressed_color));
					mCurPage=1;
				}
				else if(flag==2)//3 item
				{
					mImg3.setImageResource(R.drawable.seller_selected);
					mTv3.setTextColor(getResources().getColor(R.color.menuitem_pressed_color));
					mCurPage=2;
				}
				else if(flag==3)//4 item
				{
					mImg4.setImageResource(R.drawable.find_selected);
					mTv4.setTextColor(getResources().getColor(R.color.menuitem_pressed_color));
					mCurPage=3;
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{

			}

			@Override
			public void onPageScrollStateChanged(int arg0)
			{

			}
		});

		// The pager already shows item 0, so this call may report no page change; the first icon
		// and mCurPage are therefore set by hand.
		mViewPager.setCurrentItem(0);
		mImg1.setImageResource(R.drawable.order_selected);
		mCurPage=0;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // The map SDK is initialised with the application context before the layout is set.
        SDKInitializer.initialize(getApplicationContext());
		this.mLocationClient = new LocationClient(this.getApplicationContext());
        setContentView(R.layout.activity_main);
        MySession.getInstance().getUserAndPhoneInfo(this);
        // Either starts the location client right away from cached cities or posts a city-list
        // request whose reply starts it later.
        getAllCityFromDb();
        mMyLocationListener = new MyLocationListener();
        mLocationClient.registerLocationListener(mMyLocationListener);
        // Push setup runs only when NetUtil reports a connection; its alias callback leads to
        // device sign-in and then to login.
        initJpush();
        initView();

    }
    
    /**
     * 获取所有城市信息并保存
     */
    void postGetCityInfo()
    {
    	// Request envelope shared by every post here: id is a timestamp, sign is derived from it,
    	// and the payload sits under "data". A JSONException is only printed, and the request is
    	// still sent with whatever fields were set.
    	JSONObject json=new JSONObject();
    	JSONObject data=new JSONObject();
		String id=MySession.getTimeStamp();
		try 
		{
			json.put("id", id);
			json.put("caller","ShopAndroid");
			json.put("sign", MySession.getSign(id));
			data.put("devicesn",MySession.getInstance().devicesn);
			json.put("data", data);
		} catch (JSONException e) 
		{
			e.printStackTrace();
		}
		// The reply arrives as MESSAGE_GET_CITY and is read from mPost2.
		mPost2.postData("/city/openList", json, mHandler, MESSAGE_GET_CITY);
    }
    
    void saveCityDataToDb()
    {
    	// 获得SQLiteDatabase实例
    	DatabaseHelper dbHelper=new DatabaseHelper(this);
    	SQLiteDatabase db = dbHelper.getReadableDatabase();
    	
        // The table is replaced each time, so the cache afterwards holds exactly the current
        // mCityData.
        String strSql="DROP TABLE IF EXISTS citys";
        db.execSQL(strSql);
        // cityname is the primary key; map keys are unique names, so the inserts cannot collide.
        strSql="create table citys(cityname varchar(20) PRIMARY KEY,cityid INTEGER not null)";
        db.execSQL(strSql);
        
        strSql="insert into citys(cityname,cityid) values(?,?)";
        for (Map.Entry<String, Integer> entry : mCityData.entrySet())
        {
        	// Each name and id are bound to the two ? parameters.
        	db.execSQL(strSql, new Object[]{entry.getKey(), entry.getValue()});
        }
        db.close();
    }
    
    void getAllCityFromDb()
    {
    	DatabaseHelper dbHelper=new DatabaseHelper(this);
    	SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor=db.rawQuery("select * from citys;", null);

        // On an empty table the cursor counts as after the last row, so the loop body never runs.
        cursor.moveToFirst();  
        
        while (!cursor.isAfterLast()) 
        {  
            CityInfo ci=new CityInfo();
            int colName = cursor.getColumnIndex("cityname");// 获取属性对应的列的索引值  
            int colId = cursor.getColumnIndex("cityid");  
          
            //读取城市数据  
            ci.name=cursor.getString(colName);
            ci.id=cursor.getInt(colId);
            mCityData.put(ci.name, ci.id);
            cursor.moveToNext();  
        } 
        cursor.close();
        db.close();
        
        // An empty cache triggers a server fetch whose handler stores the list and starts
        // location; otherwise location starts now.
        if(mCityData.size()==0) postGetCityInfo();
        else mLocationClient.start();
    }
    
    /**
     * 启动选择城市界面
     */
    public void selectedCity()
    {
    	// The result returns under REQUEST_CITY, where onActivityResult updates the find page's
    	// address label.
    	Intent it=new Intent(MainActivity.this,SelectCityActivity.class);
    	MainActivity.this.startActivityForResult(it, REQUEST_CITY);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	/**
	 * 初始化极光推送功能
	 */
	public void initJpush() 
	{

		if (NetUtil.isConnect(this))
		{
			JPushInterface.init(this.getApplicationContext());
			// The alias is the session's jpushId.
			JPushInterface.setAlias(this, MySession.getInstance().jpushId,new jpushCallback());
		}
	}
	/**
	 * 极光推送回调函数
	 */
	class jpushCallback implements TagAliasCallback
	{

		@Override
		public void gotResult(int responseCode, String pushToken, Set<String> arg2) 
		{
			// The string the callback receives is forwarded as the device token, whatever
			// responseCode reports.
			MainActivity.this.registerDevice(pushToken);
		}
		
	}
	
	/**
	 * 注册设备
	 */
	private void registerDevice(String pushToken)
	{
        // 构造要发送到服务器的json对象
		JSONObject json=new JSONObject();
		// Sends device and phone details with the callback's string as "token", and openUdid as an
		// empty string; the reply arrives under REQ_CONFIRM_ORDER and is read from mPost.
		JSONObject data=new JSONObject();
		String id=MySession.getTimeStamp();
		try 
		{
			json.put("id", id);
			json.put("caller", "ShopAndroid");
			json.put("sign", MySession.getSign(id));
			data.put("client", "ANDROID");
			data.put("imei", MySession.getInstance().imei);
			data.put("sn", MySession.getInstance().sn);
			data.put("openUdid", "");
			data.put("phoneBrand",MySession.getInstance().phoneBrand);
			data.put("phoneModel",MySession.getInstance().phoneModel);
			data.put("phonePlatform",MySession.getInstance().phonePlatform);
			data.put("appType",MyConfig.APPTYPE);
			data.put("token", pushToken);
			json.put("data", data);
		} catch (JSONException e) 
		{
			
			e.printStackTrace();
		}

		//提交json到服务端
		mPost.postData("/device/signIn", json, mHandler, REQ_CONFIRM_ORDER);
	}
	
	/**
	 * 登陆
	 */
	private void postLoginIn()
	{
		// A null or empty mobile means no stored login, so the login screen opens and reports back
		// as REQ_LOGIN; otherwise the stored mobile and password are posted.
		if(MySession.getInstance().mobile==null||MySession.getInstance().mobile.isEmpty())
		{//未登陆，跳转到登陆界面
 			Intent it=new Intent(MainActivity.this,LoginActivity.class);
			MainActivity.this.startActivityForResult(it,REQ_LOGIN);
		}
		else
		{//已登陆，后台自动登陆
			//构造要发送到服务器的json对象
			String id=MySession.getTimeStamp();
			JSONObject postjson = new JSONObject();
			JSONObject postjson2 = new JSONObject();
			try 
			{
				postjson2.put("devicesn", MySession.getInstance().devicesn);
				postjson2.put("mobile", MySession.getInstance().mobile);
				postjson2.put("password", MySession.getInstance().password);
				postjson.put("data", postjson2);
				postjson.put("id", id);
				postjson.put("caller", "ShopAndroid");
				postjson.put("sign", MySession.getSign(id));
			} catch (JSONException e) 
			{
				e.printStackTrace();
			}
			//提交json到服务端
			mPost = new MyHttpPost();
			// mPost was just replaced, so the REQ_EDIT_INFO branch reads the login reply from this
			// new instance.
			mPost.postData("/seller/login", postjson, mHandler, REQ_EDIT_INFO);
		}	
	}
	
	// 自定义回调函数的实现
	Handler mHandler = new Handler() {
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			// Each branch parses the reply from the poster that sent the request; a JSON error is
			// printed and the message is dropped.
			super.handleMessage(msg);
			if (msg.what == REQ_EDIT_INFO)
			{
				try 
				{
					JSONObject obj = new JSONObject(mPost.getResponse());
					// 判断json对象的code值，成功为200000，其它都是失败
					if (((String) obj.get("code")).equals("200000")) 
					{
						// On code "200000" the data object supplies sellersn, shopStatus, shopId
						// and, for status 3, auditOpinion.
						JSONObject oj=obj.getJSONObject("data");
						MySession.getInstance().sellersn=(String) oj.get("sellersn");//获得商户sn号
						int showEdit;
						
						try
						{
							// If shopId is missing after shopStatus was read, the catch still
							// overrides showEdit to 4. Such a seller is then sent to the edit
							// screen without an audit reason, and shopId is -1.
							showEdit=oj.getInt("shopStatus");
							MySession.getInstance().shopId=oj.getInt("shopId");
						}catch(JSONException e)
						{
							e.printStackTrace();
							MySession.getInstance().shopId=-1;
							showEdit=4;
						}
						
						// optInt keeps the server's shopStatus whenever it is present, so the
						// stored status can differ from showEdit after the fallback; for example,
						// shopStatus 2 with no shopId leaves showEdit at 4 but stores 2.
						MySession.getInstance().shopStatus=oj.optInt("shopStatus", showEdit);
						
						//设置用户登陆状态为已登陆，在登出或签退控制中设为未登陆
						MySession.getInstance().setIsLogin(true);
						
						//刷新我的界面信息
						mSellerPage.getSellerInfo();
						
						//主页跳转到接单列表，并刷新一次
						mOrderPage.clickBtn(2);
						Toast.makeText(getApplicationContext(), "登陆成功", Toast.LENGTH_SHORT).show();
						// Status 2 stays on this screen; 3 opens the edit screen with the audit
						// opinion; any other value, including the fallback 4, opens it with the
						// status only. Both edit paths finish this activity.
						if(showEdit==3)// 带上审核意见跳转资料编辑
						{
							Intent it=new Intent(MainActivity.this,ActivityEditSellerInfo.class);
							Bundle bd = new Bundle();
							bd.putInt("status", showEdit);
							bd.putString("reason", oj.getString("auditOpinion"));
							it.putExtras(bd);
							startActivity(it);
    						finish();
						}
						else if(showEdit != 2)// 其它状态跳转资料编辑
						{
							Intent it=new Intent(MainActivity.this,ActivityEditSellerInfo.class);
							Bundle bd = new Bundle();
							bd.putInt("status", showEdit);
							it.putExtras(bd);
							startActivity(it);
    						finish();
						}					
					}
					else
					{
						// The failure toast appends the server's message field.
						Toast.makeText(getApplicationContext(), "登陆失败"+(String) obj.get("message"), Toast.LENGTH_SHORT).show();
					}
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
			else if(msg.what == REQ_CONFIRM_ORDER)
			{
				try 
				{
					JSONObject obj = new JSONObject(mPost.getResponse());
					// 判断json对象的code值，成功为200000，其它都是失败
					if (((String) obj.get("code")).equals("200000")) 
					{
						// The device serial is stored before login, because the login payload
						// sends it as devicesn.
						MySession.getInstance().devicesn=obj.getString("data");
						// Login runs only after a successful device sign-in; a non-success code
						// ends the chain without a message.
						postLoginIn();
					}

				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}

			}else if(msg.what == MESSAGE_CHANGE_CITY)
			{
				// The prompt names the session's selected city and the city the location listener
				// stored in mUserCurCity.
				String selectedCity= MySession.getInstance().getCityInfo(MainActivity.this).name;
				String curCity=MySession.getInstance().getMyCurCity().name;
				new AlertDialog.Builder(MainActivity.this).setTitle("城市切换")
		    	.setMessage("您选择了"+selectedCity+",是否切换到当前城市"+curCity)
		    	.setPositiveButton("确定", new DialogInterface.OnClickListener(){
		    		@Override
		    		public void onClick(DialogInterface dialog,int which)
		    		{
		    			// Both answers set mIsUserSelectCity, which turns off the listener's
		    			// prompt condition; only OK adopts mUserCurCity as the session city and
		    			// shows it on the find page.
		    			MySession.getInstance().mIsUserSelectCity=true;
		    			MySession.getInstance().setCityInfo(getApplicationContext(),MySession.getInstance().mUserCurCity);
		    			mFindPage.mAddressTv.setText(MySession.getInstance().mUserCurCity.name);
		    		}
		    	}).setNegativeButton("取消", new DialogInterface.OnClickListener(){
		    		@Override
		    		public void onClick(DialogInterface dialog,int which)
		    		{
		    			MySession.getInstance().mIsUserSelectCity=true;
		    		}
		    	}).show();
			}else if(msg.what == MESSAGE_GET_CITY)
			{
	    		JSONObject obj;
	    		try {
					obj = new JSONObject(mPost2.getResponse());
		            
		            if(obj.getString("code").equals("200000"))//获取成功
		            {
		            	// Only name and id go into mCityData, keyed by name; a repeated name keeps
		            	// the last id.
		            	JSONArray allCity=(JSONArray) obj.get("data");

		    			for(int i=0;i<allCity.length();i++)
		    			{
		        			JSONObject city=allCity.getJSONObject(i);
		        			CityInfo ci=new CityInfo();
		        			ci.firstLetter=city.getString("firstLetter");
		        			ci.name=city.getString("name");
		        			ci.id=city.getInt("id");
		        			ci.openFlag=city.getBoolean("openFlag");
		        			ci.spelling=city.getString("spelling");
		        			ci.jindu=(float) city.getDouble("cjd");
		        			ci.weidu=(float) city.getDouble("cwd");
		        			mCityData.put(ci.name, ci.id);
		    			}
		    			// Location starts only after a successful list; a non-success code or bad
		    			// JSON is logged and location stays off.
		    			saveCityDataToDb();// 存储城市信息
		    			mLocationClient.start();
		            }
		            else Log.e(MyConfig.TAG, "获取城市列表："+obj.getString("message"));
				} catch (JSONException e) 
				{
					e.printStackTrace();
					Log.e(MyConfig.TAG, "解析城市列表json错误");
				}
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==RESULT_OK)//返回成功时
		{
			if(requestCode == REQ_CONFIRM_ORDER)//接单之后
			{
				//刷新接单列表和已接单列表
				mOrderPage.refreshOrderList();
			}
			else if(requestCode==REQ_LOGIN) //登陆之后
			{
				// Mirrors the successful background login: mark the user logged in, refresh seller
				// info and open the order list through clickBtn(2).
				MySession.getInstance().setIsLogin(true);
				//刷新我的界面信息
				mSellerPage.getSellerInfo();
				//主页跳转到接单列表，并刷新一次
				mOrderPage.clickBtn(2);
			}
			else if(requestCode == REQUEST_CITY)//选择城市之后
			{
				if (data != null) 
				{
					// The label updates only when the picker returned data; the arrow icon is
					// reset either way.
					mFindPage.mAddressTv.setText(MySession.getInstance().mCityInfo.name);
				}
				mFindPage.mCitySelectIv.setImageResource(R.drawable.arrow_up);
			}else if(requestCode==REQUEST_MMHH_COMMENT)// 发现页的买卖呼唤，刷新数据
			{
				// A null Intent ends handling; otherwise "update" set to true resets the refresh
				// state and reloads the FindMmhhPage list.
				if(data==null) return;
				Bundle b=data.getExtras();
				if(b.getBoolean("update"))
				{
					mFindMmhhPage.setRefreshState();
					mFindMmhhPage.postGetMmhhList();
				}
			}
		}
		else
		{
			if(requestCode==REQ_LOGIN) //取消登陆
			{
				// Any non-OK result from the login screen finishes this activity.
				finish();
			}
		}
	}
	
	/**
	 * 两次退出程序
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean ret=false;
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			// Two presses within 2000 ms exit. For example, a press at 10000 shows the hint and
			// stores 10000; a press at 11500 gives 1500, which is not over 2000, so the activity
			// finishes; a press at 13000 would give 3000 and show the hint again.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {  
	            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();                                
	            mExitTime = System.currentTimeMillis();   
	        } else {
	            finish();
	        }
			// Back is always consumed here; other keys go to the default handling.
			ret=true;
		}
		else
		{
			ret=super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	private class MyBtnOnclick implements View.OnClickListener
	{
		@Override
		public void onClick(View arg0)
		{
			// Clicks choose the page by fixed position 0–3, while onPageSelected highlights by the
			// view's tag, so a new tab needs matching changes in both places.
			int mBtnid = arg0.getId();
			switch (mBtnid)
			{
				case R.id.ll_order:
					mViewPager.setCurrentItem(0);
					mCurPage=0;
					resetButtonColor();
					mImg1.setImageResource(R.drawable.order_selected);
					mTv1.setTextColor(getResources().getColor(R.color.menuitem_pressed_color));
					break;
				case R.id.ll_pzm:
					mViewPager.setCurrentItem(1);
					mCurPage=1;
					resetButtonColor();
					mImg2.setImageResource(R.drawable.pzm_selected);
					mTv2.setTextColor(getResources().getColor(R.color.menuitem_pressed_color));
					break;
				case R.id.ll_seller:
					mViewPager.setCurrentItem(2);
					mCurPage=2;
					resetButtonColor();
					mImg3.setImageResource(R.drawable.seller_selected);
					mTv3.setTextColor(getResources().getColor(R.color.menuitem_pressed_color));
					break;
				case R.id.ll_finds:
					mViewPager.setCurrentItem(3);
					mCurPage=3;
					resetButtonColor();
					mImg4.setImageResource(R.drawable.find_selected);
					mTv4.setTextColor(getResources().getColor(R.color.menuitem_pressed_color));
					break;
				default:
					break;
					
			}
		}
	}

	class MyPagerAdapter  extends PagerAdapter 
	{
		private boolean bChangeHomepage=false; 

    	@Override  
    	public int getItemPosition (Object object)
    	{
    		//每次刷新都重建所有分页，使替换后的分页得以显示
    		return POSITION_NONE;
    	}
    	@Override  
        public boolean isViewFromObject(View arg0, Object arg1) 
    	{  
            // instantiateItem returns the view itself as the key, so an identity comparison pairs
            // each page with its view.
            return arg0==arg1;  
        }  
        @Override  
        public int getCount() 
        {  
            return list.size();
        }  
        @Override  
        public void destroyItem(ViewGroup container, int position, Object object) 
        {  
            // The view is detached but stays in list, so the same view object is re-added when
            // that position is shown again.
            container.removeView((View)object);  
        }  
  
        @Override  
        public Object instantiateItem(ViewGroup container, int position) 
        {  
            View v =list.get(position);
            container.addView(v); 
            return v;
        }
	}
	
	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListener implements BDLocationListener
	{

		@Override
		public void onReceiveLocation(BDLocation location) 
		{
	        // Coordinates and radius are read up front but stored only when the located city is
	        // open.
	        double longtitude=location.getLongitude();
	        double latitude=location.getLatitude();
	        double radius=location.getRadius();
	        
			String cn=location.getCity();
			// A null city name leaves the session data untouched.
			if(cn!=null)
			{
				//去掉城市名的最后一个字
				if(cn.length()>0) cn=cn.substring(0,cn.length()-1);
				if(mCityData.containsKey(cn))
				{
					//用户未手动选择城市且定位城市与当前城市不同时，提示切换
					if(!MySession.getInstance().mIsUserSelectCity&&!bRequestChangeCity)
					{
						CityInfo cci=MySession.getInstance().getCityInfo(getApplicationContext());
						// Compares the ids, not the names, of the session city and the located
						// city.
						if(cci.id!=mCityData.get(cn).intValue())
						{
							mHandler.sendEmptyMessage(MESSAGE_CHANGE_CITY);
							bRequestChangeCity=true;
						}
					}
					// mUserCurCity is updated on every fix in an open city, whether or not a
					// prompt was sent; choosing OK in the prompt adopts this object.
					MySession.getInstance().mUserCurCity.name=cn;
					MySession.getInstance().mUserCurCity.id=mCityData.get(cn);
					MySession.getInstance().mUserCurCity.jindu=longtitude;
					MySession.getInstance().mUserCurCity.weidu=latitude;
					MySession.getInstance().mUserCurCity.radius=radius;
				}
				else
				{
					// A city missing from mCityData is reported as not open, and mUserCurCity is
					// replaced with an empty CityInfo.
					Toast.makeText(MainActivity.this, "您当前所在的城市未开放", Toast.LENGTH_SHORT).show();
					MySession.getInstance().mUserCurCity=new CityInfo();
				}
			}
		} 	
	}
}
