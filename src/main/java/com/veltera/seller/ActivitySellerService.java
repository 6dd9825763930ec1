/*
 * Lists every service in three category tabs and lets the seller turn each one on or off. onCreate
 * first requests the services this seller already offers (message 2). The handler stores their ids
 * and only then requests the full catalogue (message 1), so each catalogue item can be marked
 * selected against those ids. The catalogue is split into three lists and shown through one
 * adapter whose data is swapped as tabs change. Tapping an item's icon flips its state and posts
 * an add (message 3) or remove (message 4) request. Every request uses the same envelope: caller,
 * a sign built from a timestamp, that timestamp as id, and a data body.
 */
package com.veltera.seller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltera.config.MySession;
import com.veltera.util.MyHttpPost;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySellerService extends Activity {
	private Button mSaveBt;
	private RelativeLayout mReturnBt;
	
	private CategeryView mCategeryView1;
	private CategeryView mCategeryView2;
	private CategeryView mCategeryView3;
	
	/**
	 * Highlighted tab, 1 to 3; it decides which of mData1..mData3 the adapter shows.
	 */
	private int mCurSvc;
	
	private MyOnClick onclick = new MyOnClick();
	private ListView mListView;

	public static int ADD_SVC = 1;
	/**
	 * Per-tab item lists filled by message 1: catalogue category 0 goes to mData1, 1 to mData2,
	 * and every later category to mData3.
	 */
	private ArrayList<SvcListItemData> mData1 = new ArrayList<SvcListItemData>();
	private ArrayList<SvcListItemData> mData2 = new ArrayList<SvcListItemData>();
	private ArrayList<SvcListItemData> mData3 = new ArrayList<SvcListItemData>();
	
	/**
	 * Ids of services the seller already offers, filled by message 2 before the catalogue is
	 * parsed.
	 */
	private ArrayList<Integer> mMySvcIds = new ArrayList<Integer>();
	
	/**
	 * Must run after setContentView, because the CategeryView constructors look up their views and
	 * attach the shared click listener.
	 */
	private void initView() {
		mCategeryView1 = new CategeryView(R.id.nametv, R.id.service_bt1);
		mCategeryView2 = new CategeryView(R.id.remarktv, R.id.service_bt2);
		mCategeryView3 = new CategeryView(R.id.textView3, R.id.service_bt3);
		
		
		mSaveBt = (Button) findViewById(R.id.save_bt);
		mSaveBt.setOnClickListener(onclick);
		
		mReturnBt = (RelativeLayout) findViewById(R.id.return_bt);
		mReturnBt.setOnClickListener(onclick);
		
		//第一次进入这个页面默认显示第二类服务
		mCurSvc = 2;
		// A fresh CategeryView is not pushed, so click() highlights tab 2 and returns true; the
		// list gets its adapter only after the catalogue arrives.
		mCategeryView2.click();
		mListView = (ListView) findViewById(R.id.listView1);
	}
	
	/**
	 * Confirmation dialog; only the positive button sends the removal request before dismissing.
	 */
	protected void cancelDialog(final int serid) {
	    AlertDialog.Builder normalDia=new AlertDialog.Builder(this);
        normalDia.setIcon(R.drawable.ic_launcher);
        normalDia.setTitle("取消服务");
        normalDia.setMessage("您想下架这项服务吗");
        normalDia.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	postCancelThisService(serid);
                dialog.dismiss();
            }
        });
        normalDia.setNegativeButton("取消",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // 显示
        normalDia.create().show();
		
	}

	/**
	 * 商家点击服务列表关闭开关时 调用此方法
	 */
	private void postCancelThisService(int serid) {
		// The same timestamp is both signed and sent as "id", so the server can check the sign
		// against the id.
		String mid = MySession.getTimeStamp();
		String sign = MySession.getSign(mid);
		JSONObject json = new JSONObject();
		JSONObject body = new JSONObject();
		try {
			json.put("caller", "ShopAndroid");
			json.put("sign", sign);
			json.put("id", mid);
			body.put("sellersn", MySession.getInstance().sellersn);
			body.put("shopId", MySession.getInstance().shopId);
			body.put("serviceId", serid);
			json.put("data", body);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Message code 4 tells the shared handler which reply this is.
		mPost.postData("/shop/removeService", json, mHandler, 4);
	}

	/**
	 * 商家点击服务列表点亮开关时  调用此方法
	 */
	private void postOfferThisService(int serid) {
		String mid = MySession.getTimeStamp();
		String sign = MySession.getSign(mid);
		JSONObject json = new JSONObject();
		JSONObject body = new JSONObject();
		try {
			json.put("caller", "ShopAndroid");
			json.put("sign", sign);
			json.put("id", mid);
			body.put("sellersn", MySession.getInstance().sellersn);
			body.put("shopId", MySession.getInstance().shopId);
			body.put("serviceId", serid);
			json.put("data", body);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Message code 3 identifies the add-service reply.
		mPost.postData("/shop/addService", json, mHandler, 3);
	}
	
	/**
	 * 获取已提供服务
	 */
	private void postGetSellerService(){
		String mid = MySession.getTimeStamp();
		String sign = MySession.getSign(mid);
		JSONObject json = new JSONObject();
		JSONObject body = new JSONObject();
		try {
			json.put("caller", "ShopAndroid");
			json.put("sign",sign);
			json.put("id",mid);
			body.put("sellersn", MySession.getInstance().sellersn);
			body.put("shopId", MySession.getInstance().shopId);
			json.put("data", body);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The handler's message 2 branch parses this reply and then chains to postGetAllServices.
		mPost.postData("/shop/services", json, mHandler, 2);
	}
	
	/**
	 * 获取全部服务
	 */
	private void postGetAllServices() {
		String mid = MySession.getTimeStamp();
		String sign = MySession.getSign(mid);
		JSONObject json = new JSONObject();
		JSONObject body = new JSONObject();
		
		try {
			json.put("caller", "ShopAndroid");
			json.put("sign", sign);
			json.put("id", mid);
			
			// Unlike the seller requests, the catalogue body carries only the device serial.
			body.put("devicesn", MySession.getInstance().devicesn);
			json.put("data", body);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mPost.postData("/category/getAll", json,mHandler, 1);
	}
	
	class MyOnClick implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// Tab rule: click() returns false on an already-pushed tab, so tapping the current tab
			// does nothing. Otherwise the previous tab is whitened, mCurSvc updated and the
			// adapter pointed at that tab's list. Example: on tab 2, tapping tab 1 highlights view
			// 1, whitens view 2, sets mCurSvc to 1 and shows mData1. Before the catalogue arrives
			// mAdapter is null, so only the highlight changes.
			int id = v.getId();
			if (id == R.id.return_bt) {
				ActivitySellerService.this.finish();
			} else if (id == R.id.service_bt1) {
				if (mCategeryView1.click()) {
					if (mCurSvc == 2) {
						mCategeryView2.setWhite();
					} else if (mCurSvc == 3) {
						mCategeryView3.setWhite();
					}
					mCurSvc = 1;
					if (mAdapter != null) {
						mAdapter.setData(mData1);
						mAdapter.notifyDataSetChanged();
					}
				}
			} else if (id == R.id.service_bt2) {
				if (mCategeryView2.click()) {
					if (mCurSvc == 1) {
						mCategeryView1.setWhite();
					} else if (mCurSvc == 3) {
						mCategeryView3.setWhite();
					}
					mCurSvc = 2;
					if (mAdapter != null) {
						mAdapter.setData(mData2);
						mAdapter.notifyDataSetChanged();
					}
				}
			} else if (id == R.id.service_bt3) {
				if (mCategeryView3.click()) {
					if (mCurSvc == 2) {
						mCategeryView2.setWhite();
					} else if (mCurSvc == 1) {
						mCategeryView1.setWhite();
					}
					mCurSvc = 3;
					if (mAdapter != null) {
						mAdapter.setData(mData3);
						mAdapter.notifyDataSetChanged();
					}
				}
			} else if (id == R.id.save_bt) {
				// Saving just closes the screen, since each toggle has already posted its own
				// request.
				ActivitySellerService.this.finish();
			}
		}
	}
	
	/**
	 * Pairs a tab's label with its clickable layout; mIsPushed records whether the tab is
	 * highlighted.
	 */
	class CategeryView {
		public TextView top;
		public LinearLayout bottom;
		
		public boolean mIsPushed = false;
		
		public CategeryView(int idtop, int idbottom) {
			top = (TextView) findViewById(idtop);
			bottom = (LinearLayout) findViewById(idbottom);
			// All tabs share one listener that dispatches on the view id, so idbottom must be one
			// of service_bt1..service_bt3.
			bottom.setOnClickListener(onclick);
		}
		/**
		 * 如果点击事件生效，返回真
		 * @return
		 */
		public boolean click(){
			// Returns true only when the state changes from unpushed to pushed, which lets callers
			// skip work on repeated taps.
			boolean result = false;
			if (!mIsPushed) {
				top.setBackgroundColor(Color.rgb(0, 255, 0));
				bottom.setBackgroundColor(Color.rgb(100, 100, 100 ));
				mIsPushed = true;
				result = true;
			}
			return result;
		}
		/**
		 * 变为未点击状态
		 */
		public void setWhite(){
			top.setBackgroundColor(Color.rgb(255, 255, 255));
			bottom.setBackgroundColor(Color.rgb(255, 255, 255));
			mIsPushed = false;
		}
	}
	
	/**
	 * Shows whichever list setData last received; the list is held by reference, so callers must
	 * call notifyDataSetChanged after swapping it.
	 */
	class SvcItemAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;
		private ArrayList<SvcListItemData> mData;

		public SvcItemAdapter(Context context, ArrayList<SvcListItemData> data) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			mData = data;
		}

		public void setData(ArrayList<SvcListItemData> data) {
			this.mData = data;
		}

		@Override
		public int getCount() {
			// A null list shows zero rows instead of failing.
			return mData != null ? mData.size() : 0;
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
			// Holder pattern: a row is inflated once, and its views are cached in the tag for
			// recycled rows.
			SvcListItemView view;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.svc_list_item, null);
				view = new SvcListItemView();

				view.txt = (TextView) convertView.findViewById(R.id.nametv);
				view.img = (ImageView) convertView.findViewById(R.id.imageView1);
				convertView.setTag(view);
			} else {
				view = (SvcListItemView) convertView.getTag();
			}
			// The icon's tag holds the item for this position, so a recycled row's listener acts
			// on its current item and not the one it first showed.
			view.img.setTag(mData.get(position));
			view.img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SvcListItemData data = (SvcListItemData) v.getTag();
					// The flag and icon change before the request is sent; selected becomes
					// remove, unselected becomes add.
					if (data.isSelected) {
						data.isSelected = false;
						((ImageView)v).setImageResource(R.drawable.gougray);
						postCancelThisService(data.id);
						
					} else {
						data.isSelected = true;
						((ImageView)v).setImageResource(R.drawable.gougreen);
						postOfferThisService(data.id);
					}
				}
			});
			SvcListItemData data = mData.get(position);
			view.txt.setText(data.svcName);
			// The icon is reset on every bind because a recycled row still shows its previous
			// item's icon.
			if (data.isSelected) {
				view.img.setImageResource(R.drawable.gougreen);
			} else {
				view.img.setImageResource(R.drawable.gougray);
			}
			return convertView;
		}
	}
	
	/**
	 * Mutable row state; the same object sits in the list and in the icon's tag, so a toggle
	 * updates both.
	 */
	class SvcListItemData {
		public int id;
		public String svcName;
		public boolean isSelected;
	}
	
	class ServiceData{
		int id;
		String name;
		boolean isSelected = false;
	}
	
	class SvcListItemView {
		public ImageView img;
		public TextView txt;
	}
	
	//与服务器交互类
	
	MyHttpPost mPost = new MyHttpPost();
	/**
	 * Stays null until the catalogue reply arrives; the tab handler checks for that.
	 */
	private SvcItemAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seller_svc);
		initView();
		// Starts the chain: seller services first, then the catalogue from the handler.
		postGetSellerService();
	}
	
	//消息处理
	Handler mHandler  = new Handler(){
		// Created on the main thread with the default constructor, so its messages run on the UI
		// thread and may touch views.
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
		    super.handleMessage(msg);

		    // Reply shape: "data" is an array of categories, each with a "services" array.
		    // Example: with four categories, indexes 2 and 3 both land in mData3.
		    if (msg.what == 1) {
				JSONObject json;
				try {
					json = new JSONObject(mPost.getResponse());
					// Only code "200000" is parsed; otherwise no lists are filled and no adapter
					// is set.
					if (json.getString("code").equals("200000")) {
						JSONArray arr = json.getJSONArray("data");//最顶层大JSON数组
						int count = arr.length();
						for (int i = 0; i < count; i++) {
							JSONArray array = arr.getJSONObject(i).getJSONArray("services");//每种类别有个"services"的数组
							int length = array.length();
							for (int j = 0; j < length; j++) {
								JSONObject ooo = array.getJSONObject(j);
								int id = ooo.getInt("id");
								String name = ooo.getString("name");
								
								SvcListItemData slid = new SvcListItemData();
								slid.id = id;
								slid.svcName = name;
								
								// The int id is boxed to Integer, so contains compares by value
								// against the stored ids.
								if (mMySvcIds.contains(id)) {
									slid.isSelected = true;
								}else{
									slid.isSelected = false;
								}
								if (i == 0) {
									mData1.add(slid);
								}else if(i == 1){
									mData2.add(slid);
								}else {
									mData3.add(slid);
								}
							}
						}
						// The new adapter starts on the highlighted tab's list (tab 2 by default,
						// as set in initView).
						mAdapter = new SvcItemAdapter(ActivitySellerService.this, mCurSvc == 1 ? mData1 : mCurSvc == 3 ? mData3 : mData2);
			            mListView.setAdapter(mAdapter);
			            mAdapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
				}
		    }else if (msg.what == 2) {//获取请求自己提供的服务
		    	JSONObject json;
		    	try {
		    		json = new JSONObject(mPost.getResponse());
		    		if (json.getString("code").equals("200000")) {
		    			JSONObject oo = json.getJSONObject("data");
		    			JSONArray array = oo.getJSONArray("category1Services");
		    			int count = array.length();
		    			for (int i = 0; i < count; i++) {
		    				JSONObject ooo = array.getJSONObject(i);
		    				int serid = ooo.getInt("id");//获得已提供服务的id
							mMySvcIds.add(serid);
		    			}
		    			
		    			array = oo.getJSONArray("category2Services");
		    			count = array.length();
		    			for (int i = 0; i < count; i++) {
		    				JSONObject ooo = array.getJSONObject(i);
		    				int serid = ooo.getInt("id");
							mMySvcIds.add(serid);
		    			}
		    			
		    			array = oo.getJSONArray("category3Services");
		    			count = array.length();
		    			for (int i = 0; i < count; i++) {
		    				JSONObject ooo = array.getJSONObject(i);
		    				int serid = ooo.getInt("id");
							mMySvcIds.add(serid);
		    			}
		    			// The catalogue is requested only now so that mMySvcIds is complete when
		    			// items are marked selected.
		    			postGetAllServices();
		    		}
		    	} catch (JSONException e) {
				}
		    }else if (msg.what == 3) {//提供某项服务请求
			}else if (msg.what == 4) {//取消某项服务请求
			}
		}
	};
	
}
