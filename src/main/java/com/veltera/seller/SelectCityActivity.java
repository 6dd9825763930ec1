/*
 * Shows the server's list of cities and returns the one the user taps. /city/openList is posted
 * when the screen is created, and its reply fills mCityData, which the list adapter reads
 * directly. Tapping an open city saves it in MySession, sets mIsUserSelectCity and returns
 * RESULT_OK with "cityid" and "name" extras; a closed city only shows a toast. The same handler
 * also takes /city/region replies (what 2), which rebuild the session's region list.
 */
package com.veltera.seller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltera.config.CityInfo;
import com.veltera.config.CityQuyu;
import com.veltera.config.MySession;
import com.veltera.util.MyHttpPost;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectCityActivity extends Activity {
	private RelativeLayout mReturnBt;
	private ListView mCityLv;
	private CityItemAdapter mAdapter; 
	/**
	 * The same Vector instance is handed to the adapter, so appending here and calling
	 * notifyDataSetChanged is enough to refresh the list.
	 */
	Vector<CityInfo> mCityData=new Vector<CityInfo>();
	
	private MyHttpPost mPost=new MyHttpPost();

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_select_city);
		mReturnBt=(RelativeLayout) this.findViewById(R.id.return_bt);
		mCityLv=(ListView) this.findViewById(R.id.city_lv);
		mAdapter=new CityItemAdapter(this,mCityData);
		mCityLv.setAdapter(mAdapter);
		mReturnBt.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				SelectCityActivity.this.setResult(RESULT_CANCELED,null);
				SelectCityActivity.this.finish();
				
			}
			
		});
		
		mCityLv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The tapped position indexes mCityData directly, and openFlag decides between
				// returning and the not-open toast.
				if(mCityData.get(position).openFlag)
				{
					// Reuses the launching Intent as the result, adding cityid and name to it.
					Intent intent=SelectCityActivity.this.getIntent();
					Bundle bd=new Bundle();
					bd.putInt("cityid", mCityData.get(position).id);
					bd.putString("name", mCityData.get(position).name);
					intent.putExtras(bd);
					
					MySession.getInstance().setCityInfo(SelectCityActivity.this, mCityData.get(position));
					
					SelectCityActivity.this.setResult(RESULT_OK,intent);
					MySession.getInstance().mIsUserSelectCity=true;
					SelectCityActivity.this.finish();
				}
				else
				{
					//尽请期望
					Toast.makeText(SelectCityActivity.this.getApplicationContext(), "该城市还未开放，敬请期待", Toast.LENGTH_SHORT).show();
				}
				
				
				
			}
			
		});
		
		// Only request made on creation; the list stays empty until the what 1 reply arrives.
		getCityInfo();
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
							if(obj.getString("code").equals("200000"))
							{
								//得到城市列表
								JSONArray allCity=(JSONArray) obj.get("data");
								for (int i=0;i<allCity.length();i++){
									JSONObject city=allCity.getJSONObject(i);
									CityInfo ci=new CityInfo();
									ci.firstLetter=city.getString("firstLetter");
									ci.name=city.getString("name");
									ci.id=city.getInt("id");
									ci.openFlag=city.getBoolean("openFlag");
									ci.spelling=city.getString("spelling");
									ci.jindu=(float) city.getDouble("cjd");
									ci.weidu=(float) city.getDouble("cwd");
									
									mCityData.add(ci);
									
								}
								
							}
							else
							{
								//服务器错误
								Toast.makeText(SelectCityActivity.this.getApplicationContext(), "获取城市列表："+obj.getString("message") , Toast.LENGTH_SHORT).show();
							}
							// Reached on both the success and the server-error branch, but not
							// when parsing throws.
							mAdapter.notifyDataSetChanged();
						} catch (JSONException e) {
							
							e.printStackTrace();
							Toast.makeText(SelectCityActivity.this.getApplicationContext(), "解析城市列表json错误" , Toast.LENGTH_SHORT).show();
						}
					}
			}
			else if(msg.what==2){
				try {
					 	JSONObject obj=new JSONObject(mPost.getResponse());
						if(obj.getString("code").equals("200000"))
						{
							JSONArray quyu=(JSONArray) obj.get("data");
							// Each reply replaces the session's region list. It starts with a
							// synthetic entry named 全部, with id -1 and the session's current city
							// id, followed by the server regions in order; 3 regions from the
							// server give a list of 4.
							MySession.getInstance().mCityQuyu=new ArrayList<CityQuyu>();
							
						
							//添加一个全部的分区
							CityQuyu qy=new CityQuyu();//各个城市的区域信息
							qy.cityId=MySession.getInstance().getCityInfo(SelectCityActivity.this).id;
							qy.name="全部";
							qy.id=-1;
							MySession.getInstance().mCityQuyu.add(qy);
							for (int i = 0;i<quyu.length();i++){
								JSONObject  tempjs=(JSONObject) quyu.get(i);
								qy=new CityQuyu();
								qy.id=tempjs.getInt("id");
								qy.cityId=tempjs.getInt("cityId");
								qy.name=tempjs.getString("name");
								
								MySession.getInstance().mCityQuyu.add(qy);
								
							}
								
						}
				} catch (JSONException e) {
					
					
				}
			}
		}
		
	};
	/**
	 * Posts the signed envelope (timestamp id, caller, sign from that id, and data holding only
	 * devicesn) to /city/openList, with the reply routed as what 1.
	 */
	void getCityInfo(){
		
		JSONObject json=new JSONObject();
		JSONObject data=new JSONObject();
		String id=MySession.getTimeStamp();

		try{
			json.put("id", id);
			json.put("caller", "ShopAndroid");
			json.put("sign", MySession.getSign(id));
			data.put("devicesn", MySession.getInstance().devicesn);
			json.put("data",data);

		}
		catch(JSONException e){
			e.printStackTrace();
		}
		mPost.postData("/city/openList", json,mHandler,1);
		
	}
	/**
	 * Same envelope with cityId added to data, posted to /city/region; the reply is routed as what
	 * 2.
	 */
	private void getCityQuyu(int cityid){
		JSONObject json=new JSONObject();
		JSONObject data=new JSONObject();
		String id=MySession.getTimeStamp();

		try{
			json.put("id", id);
			json.put("caller", "ShopAndroid");
			json.put("sign", MySession.getSign(id));
			data.put("devicesn", MySession.getInstance().devicesn);
			data.put("cityId", cityid);
			json.put("data",data);

		}
		catch(JSONException e){
			e.printStackTrace();
		}
		mPost.postData("/city/region", json,mHandler,2);

	}
	/**
	 * Shows only each city's name. The row's TextView is cached in the view's tag so recycled rows
	 * skip findViewById. getItem and getItemId return fixed values, so callers read mCityData by
	 * position instead.
	 */
	public class CityItemAdapter extends BaseAdapter{
		
		private Context mContext;
		private LayoutInflater mInflater;
		private Vector<CityInfo> mListData;
		
		public CityItemAdapter(Context c,Vector<CityInfo> listdata){
			mContext=c;
			mListData=listdata;
			mInflater=LayoutInflater.from(mContext);
		}
		
		@Override
		public int getCount() {
			return mListData.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			TextView tv=null;
			if(view==null){
				view=mInflater.inflate(R.layout.city_item, null);
				tv=(TextView) view.findViewById(R.id.city_item_tv);		
				view.setTag(tv);
			}
			else
			{
				tv=(TextView) view.getTag();
				
			}
			tv.setText(mListData.get(position).name);
			return view;
		}
		
	}

}
