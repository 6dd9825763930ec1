/*
 * Drives a list page of buy, sell and call-out messages (data types BUY, SELL and CHANGE) hosted
 * by MainActivity. The constructor wires views and click handlers. Filter taps, pull-to-refresh
 * and load-more each build a signed JSON request, and replies come back to mHandle under message
 * codes 1 to 6, each read through the one shared MyHttpPost. Codes 1 and 2 parse a page of
 * messages into mData, the same list the row adapter holds, so each reload clears or appends that
 * list before notifyDataSetChanged. The filter panel (mContainer with mLv1) replaces the list
 * while mbBuy, mbQuyu or mbMyPublish is set. Liked message ids are kept both in mZanList and in a
 * local SQLite table named zan.
 */
package com.veltera.seller;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ldp.database.DatabaseHelper;
import com.veltera.config.CityQuyu;
import com.veltera.config.MySession;
import com.veltera.util.MyHttpPost;
import com.veltera.util.XListView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindMmhhPage {
	/**
	 * Type sent with both list requests: null for all, otherwise BUY, SELL or CHANGE, copied from
	 * the tapped filter entry.
	 */
	String mDataType;
	
	private MyOnclick onclick = new MyOnclick();
	
	/**
	 * Rows of the message list. Each new MmhhListItemAdapter receives this same object, so the
	 * handlers change it in place rather than replacing it.
	 */
	private ArrayList<ItemData> mData = new ArrayList<ItemData>();
	
	/**
	 * One poster serves all six request kinds, and each handler branch reads its reply back from
	 * it with getResponse.
	 */
	private MyHttpPost mPost = new MyHttpPost();
	
	/**
	 * Client-side filter in handler code 1: 1 keeps data types ending in BUY, 2 those ending in
	 * SELL, 3 those ending in CHANGE, and any other value keeps every row.
	 */
	private int buyOrSell = 0;
	
	/**
	 * 如果是查看买，mbBuy为true，否则为false
	 */
	boolean mbBuy = false;
	/**
	 * 是否是我的发布
	 */
	boolean mbMyPublish = false;
	
	/**
	 * True while the filter panel lists regions. Opening a panel through a tab button sets its own
	 * flag and clears the other two, so at most one is true.
	 */
	private boolean mbQuyu = false;
	/**
	 * Entries of the filter panel: the four type entries from setBuyItemData, or the regions from
	 * setQuyuItemData. setQuyuItemData replaces this reference, so an adapter built earlier still
	 * points at the old list.
	 */
	private ArrayList<CategoryItemData> mCategoryListData = new ArrayList<CategoryItemData>();
	private MmhhCategoryItemAdapter mCategoryAdapter = null;
	/**
	 * Chooses the endpoint used by refresh and load-more. It turns true after a pick in the
	 * my-publish panel, which also shows a delete button on each row.
	 */
	boolean mIsShowMyPublish = false;
	
	/**
	 * -1 means no region filter.
	 */
	int mQuyuId = -1;
	
	/**
	 * Type index of the all-messages view: 0 all, 1 BUY, 2 SELL, 3 CHANGE. It is also passed as
	 * the publish type, with 0 sent as 1.
	 */
	int mCurType = 0;
	int mCurMyType = 0;
	/**
	 * Page numbers for /message/filter and /message/myList, starting at 1; refresh resets them and
	 * onLoadMore advances them.
	 */
	int mCurBuyPage = 1;
	int mCurMePage = 1;
	
	/**
	 * Set once a load-more page comes back empty. After that onLoadMore requests the same page
	 * again instead of moving on.
	 */
	boolean mbNoMore = false;	
	/**
	 * True while the pending list request is a load-more, so the handler appends instead of
	 * clearing mData. It is cleared once the reply has been applied.
	 */
	boolean mbLoadMore = false;
	
	private MmhhListItemAdapter mAdapter;
	
	
	private ArrayList<Integer> mZanList = new ArrayList<Integer>();			// 已赞列表
	private boolean mIsZaning = false;										//是否执行zan请求
	
	/**
	 * msg.what is the code given with each request: 1 filter list, 2 my-publish list, 3 unshelve,
	 * 4 delete, 5 regions, 6 like.
	 */
	Handler mHandle = new Handler(){
		@Override
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 1) {
				try {
					// A reply whose code is not 200000 is not parsed, but it still stops the
					// loading indicator below.
					JSONObject obj = new JSONObject(mPost.getResponse());
					if(obj.getString("code").equals("200000")) {
						JSONArray objdata = obj.getJSONArray("data");
						// Load-more adds to the rows already shown. A fresh request clears them
						// first, so page 1 replaces the list.
						if(mbLoadMore) {
							if(objdata.length()==0) {
								mbNoMore = true;
								mListview.setNoMore(mbNoMore);
							}
						}
						else {
							mData.clear();
						}
						
						for(int i=0; i<objdata.length(); i++) {
							JSONObject tobj = objdata.getJSONObject(i);
							
							// With buyOrSell at 0, no row is skipped.
							if(buyOrSell == 1) {
								if(!tobj.getString("dataType").endsWith("BUY")) continue;
							}
							else if(buyOrSell == 2) {
								if(!tobj.getString("dataType").endsWith("SELL")) continue;
							}
							else if(buyOrSell == 3) {
								if(!tobj.getString("dataType").endsWith("CHANGE")) continue;
							}
							ItemData dd = new ItemData();
							dd.id = tobj.getInt("id");
							dd.type = tobj.getString("dataType");
							// Only BUY and SELL get their own label. CHANGE and any other type get
							// the call-out label.
							if(dd.type.equals("BUY")) {
								dd.type = "【买】";
							}
							else if(dd.type.equals("SELL")) {
								dd.type = "【卖】";
							}
							else {
								dd.type = "【呼唤】";
							}
							dd.name = tobj.getString("pubUsername");
							dd.content = tobj.getString("content");
							dd.imgurl = tobj.getString("avatarUrl");
							dd.imgCount = tobj.getInt("imageSize"); 
							dd.createTime = tobj.getString("createTime");
							dd.cmtNum = tobj.getInt("comments");
							dd.commentNum = Integer.toString(dd.cmtNum);
							dd.zanNum = tobj.getInt("likes");
							dd.zanStr = Integer.toString(dd.zanNum);
							// The comment button later copies imgCount entries out of mImageArray,
							// so imageSize and the length of images are expected to agree.
							JSONArray ar = tobj.getJSONArray("images");
							int len = ar.length();
							if(len > 0) {
								dd.mImageArray = new String[len];
								for(int j=0; j<len; j++) {
									JSONObject oo = ar.getJSONObject(j);
									dd.mImageArray[j] = oo.getString("ossUrl");
								}
							}
							else {
								// null rather than an empty array marks a text-only message;
								// getView uses it to drop all three image rows.
								dd.mImageArray = null;
							}

							mData.add(dd);
						}
					}
					
					// Runs for any reply that parses, whether or not its code is a success, so the
					// pull or load-more indicator stops.
					stopListViewLoad();
					
					
					mAdapter.notifyDataSetChanged();
					
					if(mbLoadMore) {
						mbLoadMore = false;
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}			
			}
			else if(msg.what == 2) {
				try {
					JSONObject obj = new JSONObject(mPost.getResponse());
					if(obj.getString("code").equals("200000")) {
						JSONObject objdata = obj.getJSONObject("data");
						JSONArray array = objdata.getJSONArray("messages");
						if(mbLoadMore) {
							// An empty page of messages marks the end.
							if(array.length()==0) {
								mbNoMore = true;
								mListview.setNoMore(mbNoMore);
							}
						}
						else {
							mData.clear();
						}
						// The toast appears only for an empty first page, never for an empty
						// load-more page.
						if(array.length() == 0 && !mbLoadMore) {
							Toast.makeText(mContext, "没有发现买卖呼唤信息，发布一条吧", Toast.LENGTH_SHORT).show();
						}
						for(int i=0; i<array.length(); i++) {
							JSONObject o = array.getJSONObject(i);
							ItemData dd = new ItemData();
							dd.id = o.getInt("id");
							dd.type = o.getString("dataType");
							if(dd.type.equals("BUY")) {
								dd.type = "【买】";
							}
							else if(dd.type.equals("SELL")) {
								dd.type = "【卖】";
							}
							else {
								dd.type = "【呼唤】";
							}
							dd.name = o.getString("pubUsername");
							dd.content = o.getString("content");
							dd.imgurl = o.getString("avatarUrl");
							dd.imgCount = o.getInt("imageSize"); 
							dd.createTime = o.getString("createTime");
							dd.cmtNum = o.getInt("comments");
							dd.commentNum = Integer.toString(dd.cmtNum);
							
							dd.zanNum = o.getInt("likes");
							dd.zanStr = Integer.toString(dd.zanNum);
							
							JSONArray ar = o.getJSONArray("images");
							int len = ar.length();
							if(len > 0) {
								dd.mImageArray = new String[len];
								for(int j=0; j<len; j++) {
									JSONObject oo = ar.getJSONObject(j);
									dd.mImageArray[j] = oo.getString("ossUrl");
								}
							}
							else {
								dd.mImageArray = null;
							}

							mData.add(dd);
						}
						stopListViewLoad();
						
						mAdapter.notifyDataSetChanged();
						
						if(mbLoadMore) {
							mbLoadMore = false;
						}
						
					}
					else {
						// On a failure code the list is kept as it was, and only the loading state
						// is reset.
						stopListViewLoad();
						mbLoadMore = false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}		
			}
			/**
			 * 下架
			 */
			else if(msg.what == 3) {
				try {
					JSONObject obj = new JSONObject(mPost.getResponse());
					if(obj.getString("code").equals("200000")) {					
						Toast.makeText(mContext, "成功下架", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}		
			}
			/**
			 * 删除
			 */
			else if(msg.what == 4) {
				try {
					// The row was already taken out of mData when its delete button was tapped, so
					// success only shows a toast.
					JSONObject obj = new JSONObject(mPost.getResponse());
					if(obj.getString("code").equals("200000")) {					
						Toast.makeText(mContext, "成功删除", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}				
			}
			// 根据城市获取区域
			else if(msg.what == 5) {
				try {
					JSONObject obj = new JSONObject(mPost.getResponse());
					if(obj.getString("code").equals("200000")) {	
						// Rebuilds the region list in MySession. Position 0 is nationwide with
						// cityId -1, position 1 is the current city, and the server regions
						// follow. Both leading entries use id -1, so picking either sends no
						// region.
						JSONArray quyu = (JSONArray) obj.get("data");
						MySession.getInstance().mCityQuyu = new ArrayList<CityQuyu>();
						CityQuyu qy = new CityQuyu();
						qy.cityId = -1;
						qy.name = "全国";
						qy.id = -1;
						MySession.getInstance().mCityQuyu.add(qy);
						
						CityQuyu qy1 = new CityQuyu();
						qy1.cityId = MySession.getInstance().getCityInfo(mContext).id;
						qy1.name = "本市";
						qy1.id = -1;
						MySession.getInstance().mCityQuyu.add(qy1);
						
						for(int i=0; i<quyu.length(); i++) {
							JSONObject tempjs = (JSONObject) quyu.get(i);
							CityQuyu qy2 = new CityQuyu();
							qy2.id = tempjs.getInt("id");
							qy2.cityId = tempjs.getInt("cityId");
							qy2.name = tempjs.getString("name");
							MySession.getInstance().mCityQuyu.add(qy2);
						}
						
						// A new adapter is needed because setQuyuItemData swaps mCategoryListData
						// for a new list.
						setQuyuItemData();
						mCategoryAdapter = new MmhhCategoryItemAdapter(mContext, mCategoryListData);
						mLv1.setAdapter(mCategoryAdapter);
						mCategoryAdapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else if(msg.what == 6) {
				// Cleared before parsing, so another like can be sent even if this reply fails or
				// does not parse.
				mIsZaning = false;
				try {
					JSONObject obj = new JSONObject(mPost.getResponse());
					if(obj.getString("code").equals("200000")) {
						// The liked message id is read back from the Message bundle under the key
						// int; postZan handed it to postDataWithInt.
						Bundle bd = msg.getData();
						int msgid = bd.getInt("int");
						// Only a confirmed like is recorded in mZanList and the zan table. The
						// row's count was already raised when the button was tapped.
						doZan(msgid);
						Toast.makeText(mContext, "已赞", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	private Context mContext;
	
	private View mView;
	
	private RelativeLayout mReturnBt;
	
	private RelativeLayout mAddBt;
	
	private XListView mListview;	
	
	private RelativeLayout mMaibt;
	private ImageView mMaipic1;
	private ImageView mMaipic2;
	private TextView mMaitv;
	
	private RelativeLayout mMyPublishbt;
	private ImageView mMyPublishpic1;
	private TextView mMyPublishtv;
	
	private RelativeLayout mQuyubt;				// 区域
	private TextView mQuyutv;
	
	int mCityId;
	
	private LinearLayout mContainer;
	private ListView mLv1;
	public TextView mTitleTv;
	
	/**
	 * One message row. commentNum and zanStr are the text forms of cmtNum and zanNum.
	 */
	class ItemData {
		int id;
		String type;					// 买、卖、呼唤
		String name;					// 名字
		String content;					// 内容
		String imgurl;					// 头像图片地址
		String[] mImageArray;			// 图片列表
		int imgCount;
		String commentNum;
		String zanStr;	
		int cmtNum;
		int zanNum;
		String createTime;
	}
	
	/**
	 * Tag of a like button: the message id, the count at bind time, the label to update, and the
	 * row whose zanNum is raised.
	 */
	class ZanData {
		int msgid;
		int count;
		TextView tv;
		ItemData itemdata;
	}
	/**
	 * Views of one inflated row; imgs has one slot for each of the nine image views.
	 */
	class ItemView {
		ImageView headpic;				// 头像
		TextView name;					// 名字
		TextView content;				// 内容
		TextView createTime;
		ImageView zanBt;		
		ImageView commentBt;
		ImageView[] imgs = new ImageView[9];
		LinearLayout ll;
		LinearLayout imgBt;
		
		TextView zanTv;
		TextView typeTv;
		TextView commentNumTv;
		ImageView removeRl;
	}
	
	
	class QuyuData {
		int id;
		String name;
	}
	
	
	/**
	 * One click handler for the page buttons and every row's delete button, told apart by view id.
	 * Tapping a tab button while its panel is open hides the panel and shows the list again
	 * without fetching.
	 */
	class MyOnclick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if(id == R.id.mmhh_return_bt) {
				((MainActivity)mContext).setFindpageView(0);
			}
			else if(id == R.id.mmhh_add_bt) {
				Intent it = new Intent(mContext, ActivityPublish.class);
				Bundle bd = new Bundle();
				// The all filter (0) is sent as type 1, and any other filter type is passed
				// unchanged.
				if(mCurType == 0) {
					bd.putInt("type", 1);
				}
				else {
					bd.putInt("type", mCurType);
				}
				bd.putString("sellersn", MySession.getInstance().sellersn);
				it.putExtras(bd);
				((MainActivity)mContext).startActivityForResult(it, MainActivity.REQUEST_ADD_PUBLISH);
			}
			else if(id == R.id.mmhh_buy_bt) {
				if(mbBuy == true) {
					mbBuy = false;
					mContainer.setVisibility(View.INVISIBLE);
					
					mListview.setVisibility(View.VISIBLE);
				}
				else {
					mListview.setVisibility(View.INVISIBLE);
					mContainer.setVisibility(View.VISIBLE);
					// Rebuilds the four type entries in place and wraps them in a new adapter,
					// replacing any region adapter still set on mLv1.
					setBuyItemData();
					mCategoryAdapter = new MmhhCategoryItemAdapter(mContext, mCategoryListData);
					mLv1.setAdapter(mCategoryAdapter);
					mbBuy = true;
					mbQuyu = false;
					mbMyPublish = false;
				}
			}
			else if(id == R.id.mmhh_quyu_bt) {
				if(mbQuyu == true) {
					mbQuyu = false;
					mContainer.setVisibility(View.INVISIBLE);
					
					mListview.setVisibility(View.VISIBLE);
				}
				else {
					mbBuy = false;
					mbQuyu = true;
					mbMyPublish = false;
					mListview.setVisibility(View.INVISIBLE);
					mContainer.setVisibility(View.VISIBLE);
					// The panel is emptied at once, and the region entries arrive later through
					// handler code 5.
					mCategoryListData.clear();
					if(mCategoryAdapter != null) mCategoryAdapter.notifyDataSetChanged();
					getCityQuyu();
				}
			}
			else if(id == R.id.mmhh_publish_bt) {
				if(mbMyPublish == true) {
					mbMyPublish = false;
					mContainer.setVisibility(View.INVISIBLE);	
					
					mListview.setVisibility(View.VISIBLE);
				}
				else {
					mListview.setVisibility(View.INVISIBLE);
					mContainer.setVisibility(View.VISIBLE);
					// My-publish uses the same four type entries as the buy tab; only the tap
					// handling in mLv1 differs.
					setBuyItemData();
					mCategoryAdapter = new MmhhCategoryItemAdapter(mContext, mCategoryListData);
					mLv1.setAdapter(mCategoryAdapter);
					mbMyPublish = true;
					mbQuyu = false;
					mbBuy = false;
				}				
			}	
			else if(id == R.id.del_mmhh_bt) {
				// The row leaves the list before the server replies. The view tag still holds the
				// ItemData, so its id is read after removal.
				mData.remove((ItemData)v.getTag());
				mAdapter.notifyDataSetChanged();
				postDelMyPublish(((ItemData)v.getTag()).id);
			}
			
		}
	}
	
	/**
	 * Each getView inflates a fresh row and ignores convertView. This matters because unused image
	 * rows are removed from the layout below, and a recycled view could not get them back.
	 */
	class MmhhListItemAdapter extends BaseAdapter {

		private Context mContext;
		private LayoutInflater mInflater;
		/**
		 * Same object as the page's mData, so the page's clears and appends show up after
		 * notifyDataSetChanged.
		 */
		private ArrayList<ItemData> mData;
		
		public MmhhListItemAdapter(Context context, ArrayList<ItemData> data) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);	
			
			mData = data;
			
		}
		@Override
		public int getCount() {
			return mData.size();
		}

		/**
		 * Rows are reached through view tags, not through getItem or getItemId.
		 */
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
			final ItemData idata = mData.get(position);
			View view = mInflater.inflate(R.layout.mmhh_list_item, null);
			ItemView view1 = new ItemView();
			view1.headpic = (ImageView)view.findViewById(R.id.mmhh_head_pic);
			view1.name = (TextView)view.findViewById(R.id.mmhh_name_tv);
			view1.content = (TextView)view.findViewById(R.id.mmhh_content_tv);
			view1.createTime = (TextView)view.findViewById(R.id.textView2);
			view1.typeTv = (TextView)view.findViewById(R.id.type_tv);
			view1.typeTv.setText(idata.type);
			
			view1.imgs[0] = (ImageView)view.findViewById(R.id.imageView1);
			view1.imgs[1] = (ImageView)view.findViewById(R.id.imageView2);
			view1.imgs[2] = (ImageView)view.findViewById(R.id.imageView3);
			view1.imgs[3] = (ImageView)view.findViewById(R.id.imageView4);
			view1.imgs[4] = (ImageView)view.findViewById(R.id.imageView5);
			view1.imgs[5] = (ImageView)view.findViewById(R.id.imageView6);
			view1.imgs[6] = (ImageView)view.findViewById(R.id.imageView7);
			view1.imgs[7] = (ImageView)view.findViewById(R.id.imageView8);
			view1.imgs[8] = (ImageView)view.findViewById(R.id.imageView9);
			
			view1.ll = (LinearLayout)view.findViewById(R.id.lll);
			
			view1.zanTv = (TextView)view.findViewById(R.id.zan_tv);
			view1.zanTv.setText(idata.zanStr);
			view1.removeRl = (ImageView)view.findViewById(R.id.del_mmhh_bt);
			view1.commentBt = (ImageView)view.findViewById(R.id.comment_bt);
			view1.commentBt.setTag(mData.get(position));
			view1.commentNumTv = (TextView)view.findViewById(R.id.comment_num_tv);
			
			view1.zanBt = (ImageView)view.findViewById(R.id.zan_iv);
			
			// A logged-out user never sees the red icon, because isAlreadyZan returns false then.
			if(isAlreadyZan(idata.id)) {
				view1.zanBt.setImageResource(R.drawable.zan_red);
			}

			// ZanData keeps this row's count and label, so the click can update them without
			// looking up the position.
			ZanData zdata = new ZanData();
			zdata.count = idata.zanNum;
			zdata.msgid = idata.id;
			zdata.itemdata = idata;
			zdata.tv = view1.zanTv;
			view1.zanBt.setTag(zdata);
			view1.zanTv = (TextView)view.findViewById(R.id.zan_tv);
			view1.zanBt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ZanData zdata = (ZanData)v.getTag();
					if(isAlreadyZan(zdata.msgid)) {
						Toast.makeText(mContext, "已赞", Toast.LENGTH_SHORT).show();
					}
					else if(!mIsZaning) {			
						// A tap while an earlier like is in flight is ignored. The label,
						// zanNum and zanStr are bumped at once, before the server replies.
						postZan(zdata.msgid);
						// Example: with zanNum 4, the label shows 5 at once, and zanNum and zanStr
						// also become 5.
						zdata.tv.setText(Integer.toString(zdata.count+1));
						zdata.itemdata.zanStr = Integer.toString(++zdata.itemdata.zanNum);
						if(v instanceof ImageView) {
							((ImageView)v).setImageResource(R.drawable.zan_red);
						}
					}
					
				}		
			});
			
			// The delete button is tagged with the row, so MyOnclick can remove that row from
			// mData.
			if(mIsShowMyPublish) {
				view1.removeRl.setVisibility(View.VISIBLE);
				
				view1.removeRl.setTag(idata);
				view1.removeRl.setOnClickListener(onclick);
			}
			else {
				view1.removeRl.setVisibility(View.INVISIBLE);
			}
			if(idata.mImageArray != null) {
				int imgcount = idata.mImageArray.length;
				// Each image view is tagged with its URL, which the click passes to
				// ActivityLookImg.
				for(int i=0; i<imgcount; i++) {
					view1.imgs[i].setTag(idata.mImageArray[i]);
					view1.imgs[i].setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String url = (String)v.getTag();
							Intent it = new Intent(mContext, ActivityLookImg.class);
							Bundle bd = new Bundle();
							bd.putString("url", url);
							it.putExtras(bd);
							mContext.startActivity(it);
							((MainActivity) mContext).overridePendingTransition(R.anim.img_scale_in, R.anim.img_scale_out);
						}					
					});
				}
			}

			
			view1.commentBt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opening comments needs a login. Otherwise the login screen is started for a
					// result.
					if(MySession.getInstance().getIsLogin() == true) {
						ItemData item = (ItemData)v.getTag();
						Intent it = new Intent(mContext, ActivityMmhhComment.class);
						Bundle bd = new Bundle();
						bd.putInt("msgid", item.id);
						bd.putString("imgurl", item.imgurl);
						bd.putString("name", item.name);
						bd.putInt("cmtnum", item.cmtNum);
						bd.putInt("zannum", item.zanNum);
						bd.putString("content", item.content);
						bd.putString("createtime", item.createTime);
						bd.putInt("imgcount", item.imgCount);
						// Image URLs go into the bundle under the keys 0, 1, 2 and so on, with
						// their count under imgcount. A message with no images needs imgCount 0,
						// since its mImageArray is null.
						for(int i=0; i<item.imgCount; i++) {
							bd.putString(Integer.toString(i), item.mImageArray[i]);
						}

						it.putExtras(bd);
						((MainActivity)mContext).startActivityForResult(it, MainActivity.REQUEST_MMHH_COMMENT);
					}
					else {
						Toast.makeText(mContext, "您还没有登录，请先登录", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(mContext, LoginActivity.class);		
						((MainActivity)mContext).startActivityForResult(intent, MainActivity.REQ_LOGIN);
					}
				}
				
			});
			
			view1.commentNumTv.setText(mData.get(position).commentNum);
			view1.zanTv.setText(idata.zanStr);
			
			// Image rows are dropped from the bottom by count: no images keeps none, 1 to 3 keep
			// ll1, 4 to 6 keep ll1 and ll2, and 7 or more keep all three. Example: 5 images
			// removes only ll3.
			if(idata.mImageArray == null) {
				view1.ll.removeView(view.findViewById(R.id.ll3));
				view1.ll.removeView(view.findViewById(R.id.ll2));
				view1.ll.removeView(view.findViewById(R.id.ll1));
			}
			else if(idata.mImageArray.length < 4) {
				view1.ll.removeView(view.findViewById(R.id.ll3));
				view1.ll.removeView(view.findViewById(R.id.ll2));
			}
			else if(idata.mImageArray.length < 7) {
				view1.ll.removeView(view.findViewById(R.id.ll3));
			}

			view1.name.setText(mData.get(position).name);
			view1.content.setText(mData.get(position).content);
			view1.createTime.setText(mData.get(position).createTime);
		
			// The literal text null counts as a missing avatar, because getString turns a JSON
			// null into that text.
			if(idata.imgurl == null || idata.imgurl.isEmpty() || idata.imgurl.equals("null")) {
				view1.headpic.setImageResource(R.drawable.my_headpic_default);
			}
			else {
				Picasso.with(mContext).load(idata.imgurl).into(view1.headpic);
			}
			
			if(idata.mImageArray != null) {
				int len = idata.mImageArray.length;
				for(int i=0; i<len; i++) {
					view1.imgs[i].setVisibility(View.VISIBLE);
					// Each slot is set to white first, so it shows plain white until Picasso's
					// load finishes.
					view1.imgs[i].setImageResource(R.color.white);
					Picasso.with(mContext).load(idata.mImageArray[i]).into(view1.imgs[i]);				
				}
				
				// Slots past the image count are made INVISIBLE, which keeps their space, so the
				// remaining images stay in their grid positions.
				for(int i=len; i<9; i++) {
					view1.imgs[i].setVisibility(View.INVISIBLE);
				}
			}
			
			return view;
		}	

	}
	
	/**
	 * One filter-panel entry. Type entries set dataType (null for all); region entries set Id and
	 * name.
	 */
	class CategoryItemData {
		String dataType;								//类型，买卖
		String name;									// 区域名字		
		int Id;											// 区域id
	}
	
	/**
	 * Shows each entry's name. Unlike the message adapter, it reuses convertView and keeps the
	 * TextView in the view's tag.
	 */
	class MmhhCategoryItemAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList<CategoryItemData> mData;
		private LayoutInflater mInflater;
		
		public MmhhCategoryItemAdapter(Context c, ArrayList<CategoryItemData> data) {
			mContext = c;
			mData = data;
			mInflater = LayoutInflater.from(mContext);
		}
		
		@Override
		public int getCount() {
			return mData.size();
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
	    	View view;
	    	TextView tv;
	    	if(convertView == null) {
	    		view = mInflater.inflate(R.layout.city_item, null);
	    		tv = (TextView)view.findViewById(R.id.city_item_tv);
	    		view.setTag(tv);
	    		convertView = view;
	    	}
	        else {
	        	tv = (TextView)convertView.getTag();
	        }
	    	tv.setText(mData.get(position).name);
	        return convertView;
	    }
	}

	/**
	 * c must be the MainActivity, because the click handlers cast it. The constructor sends no
	 * request, so the list stays empty until postGetMmhhList, a refresh or a filter tap.
	 */
	public FindMmhhPage(Context c, View v) {
		mContext = c;
		mView = v;
		
		mReturnBt = (RelativeLayout)mView.findViewById(R.id.mmhh_return_bt);
		mReturnBt.setOnClickListener(onclick);
		
		mAddBt = (RelativeLayout)mView.findViewById(R.id.mmhh_add_bt);
		mAddBt.setOnClickListener(onclick);
		
		mListview = (XListView)mView.findViewById(R.id.mmhh_lv);
		mListview.setXListViewListener(new XListViewListener());
		mListview.setPullLoadEnable(true);
		// The adapter holds mData; filter taps later build new adapters over that same list.
		mAdapter = new MmhhListItemAdapter(mContext, mData);
		mListview.setAdapter(mAdapter);

		
		mMaibt = (RelativeLayout)mView.findViewById(R.id.mmhh_buy_bt);
		mMaipic1 = (ImageView)mView.findViewById(R.id.imageView3);
		mMaipic2 = (ImageView)mView.findViewById(R.id.seller_sc_star_iv);
		mMaitv = (TextView)mView.findViewById(R.id.unorder_seller_name);
		mMaibt.setOnClickListener(onclick);
		mMaitv.setText("全部");
	
		mMyPublishbt = (RelativeLayout)mView.findViewById(R.id.mmhh_publish_bt);
		mMyPublishpic1 = (ImageView)mView.findViewById(R.id.imageView7);
		mMyPublishtv = (TextView)mView.findViewById(R.id.textView4);
		mMyPublishbt.setOnClickListener(onclick);
	
		
		mQuyubt = (RelativeLayout)mView.findViewById(R.id.mmhh_quyu_bt);
		mQuyutv = (TextView)mView.findViewById(R.id.quyu_tv);
		mQuyubt.setOnClickListener(onclick);
		
		// Starts at the session's city; setBuyItemData and region picks overwrite it.
		mCityId = MySession.getInstance().getCityInfo(mContext).id;
		
		mContainer = (LinearLayout)mView.findViewById(R.id.container);
		mLv1 = (ListView)mView.findViewById(R.id.listView1);
		mTitleTv = (TextView)mView.findViewById(R.id.title_tv);
		mLv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The branch taken depends on the tab that opened the panel, and every branch
				// hides the panel again.
				CategoryItemData cid = mCategoryListData.get(position);
				if(mbBuy == true) {		
					// A null dataType is the all entry; anything other than BUY or SELL is treated
					// as CHANGE.
					if(cid.dataType == null) {
						mCurType = 0;
						mbMyPublish = false;
						mMaitv.setText("全部");
					}
					else if(cid.dataType.equals("BUY")) {
						mCurType = 1;
						mbMyPublish = false;
						mMaitv.setText("买");
					}
					else if(cid.dataType.equals("SELL")) {
						mCurType = 2;
						mbMyPublish = false;
						mMaitv.setText("卖");
					}
					else {
						mCurType = 3;
						mbMyPublish = false;
						mMaitv.setText("呼唤");
					}
					
					mListview.setVisibility(View.VISIBLE);
					mDataType = cid.dataType;
					mCurBuyPage = 1;
					mContainer.setVisibility(View.INVISIBLE);
					mbBuy = false;		
					mIsShowMyPublish = false;

				}
				else if(mbQuyu == true) {
					// Each entry carries its city: -1 for the nationwide entry at position 0, which
					// drops the city filter, and the chosen city for 本市 and the regions.
					mCityId = MySession.getInstance().mCityQuyu.get(position).cityId;
					mQuyuId = cid.Id;
					mCurBuyPage = 1;
					mQuyutv.setText(cid.name);
					mListview.setVisibility(View.VISIBLE);
					mContainer.setVisibility(View.INVISIBLE);
					mbQuyu = false;	
					mIsShowMyPublish = false;

				}
				else if(mbMyPublish == true) {
					// Fetches from /message/myList, then returns early, skipping the shared reload
					// at the end.
					mbMyPublish = false;
					if(cid.dataType == null) {
						mCurMyType = 0;
						mMyPublishtv.setText("全部");
					}
					else if(cid.dataType.equals("BUY")) {
						mCurMyType = 1;
						mMyPublishtv.setText("我要买");
					}
					else if(cid.dataType.equals("SELL")) {
						mCurMyType = 2;
						mMyPublishtv.setText("我要卖");
					}
					else {
						mCurMyType = 3;
						mMyPublishtv.setText("我的呼唤");
					}
					
					mListview.setVisibility(View.VISIBLE);
					mDataType = cid.dataType;
					mContainer.setVisibility(View.INVISIBLE);
					mbBuy = false;	
					mCurMePage = 1;
					mbNoMore = false;
					mbLoadMore = false;
					mData.clear();
					mAdapter = new MmhhListItemAdapter(mContext, mData);
					mListview.setAdapter(mAdapter);
					setRefreshState();
					postGetMyPublish();
					
					mIsShowMyPublish = true;
					return;
				}	
				
				// Type and region picks both end here: paging flags are reset, the list is cleared
				// and a new adapter is set before /message/filter is asked for page 1.
				mbNoMore = false;
				mbLoadMore = false;
				mData.clear();
				mAdapter = new MmhhListItemAdapter(mContext, mData);
				mListview.setAdapter(mAdapter);
				setRefreshState();
				postGetMmhhList();
			}
		});
		
		mContainer.setVisibility(View.INVISIBLE);
		setBuyItemData();
		
		initZanList();
	}
	
	/**
	 * Loads every liked message id from the zan table into mZanList, once at construction; doZan
	 * adds later likes.
	 */
	private void initZanList() {
		DatabaseHelper dbHelper = new DatabaseHelper(mContext);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query("zan", new String[]{"msgid"}, null, null, null, null, null);
		if(cursor.moveToFirst()==true){
		    do{			    	
		    	mZanList.add(cursor.getInt(0));			    	
		    }while(cursor.moveToNext());
		}
		cursor.close();
		dbHelper.close();
	}
	
	/**
	 * Returns false whenever the user is logged out, after a toast, even for a stored id.
	 * Otherwise it checks mZanList.
	 */
	private boolean isAlreadyZan(int msgid) {
		if(MySession.getInstance().getIsLogin() == false) {
			Toast.makeText(mContext, "您还没有登录,请先登陆", Toast.LENGTH_SHORT).show();
			return false;
		}
		return mZanList.contains(msgid);
	}
	
	/**
	 * Writes the id both to mZanList and to the zan table, so the next initZanList reads it back.
	 */
	private void doZan(int msgid) {
		mZanList.add(msgid);
		DatabaseHelper dbHelper = new DatabaseHelper(mContext);
		SQLiteDatabase db = dbHelper.getReadableDatabase();	
		ContentValues cv = new ContentValues();
		cv.put("msgid", Integer.toString(msgid));
		db.insert("zan", null,cv);
		dbHelper.close();
	}
	
	/**
	 * mIsZaning allows one like request at a time and is cleared only when handler code 6 runs.
	 * The message id travels with the request, so the reply can tell which message was liked.
	 */
	void postZan(int msgid) {
		if(!mIsZaning) {
			mIsZaning = true;
			JSONObject json = new JSONObject();
			JSONObject data = new JSONObject();
			// Every request carries a timestamp id, a signature of that id from MySession.getSign,
			// and the caller name ShopAndroid.
			String idd = MySession.getTimeStamp();
			try {
				json.put("id", idd);
				json.put("caller", "ShopAndroid");
				json.put("sign", MySession.getSign(idd));
				data.put("sellersn", MySession.getInstance().sellersn);
				data.put("messageId", msgid);
				data.put("devicesn", MySession.getInstance().devicesn);
				json.put("data", data);
	        } catch (JSONException e) {
				e.printStackTrace();
			}
			mPost.postDataWithInt("/message/doLike", json, mHandle, 6, msgid);
		}
	}
	
	/**
	 * Resets type and paging to their defaults. It leaves region, city, the loaded rows and the
	 * filter labels as they are, and sends no request.
	 */
	public void resetMmhhPage() {
		mDataType = null;
		mCurType = 0;
		mCurBuyPage = 1;
		mCurMePage = 1;
			
		mbNoMore = false;	
		mbLoadMore = false;	
	}
	
	/**
     * 设置区域lv的数据
     */
	void setQuyuItemData() {
		// A new list rather than clear(), so the adapter built before this call keeps the old one;
		// the caller sets a fresh adapter afterwards.
		mCategoryListData = new ArrayList<CategoryItemData>();
		ArrayList<CityQuyu> cq = MySession.getInstance().mCityQuyu;
		// If the regions were never loaded, the panel stays empty.
		if(cq == null) {
			return;
		}
		int count = MySession.getInstance().mCityQuyu.size();
		for(int i=0; i<count; i++) {
			CategoryItemData cid = new CategoryItemData();
			cid.Id = cq.get(i).id;
			cid.name = cq.get(i).name;
			mCategoryListData.add(cid);
		}
		
	}
	
	/**
	 * 设置买、卖lv的数据
	 */
	void setBuyItemData() {
		// Each time the type panel is built, mCityId goes back to the session's city.
		mCityId = MySession.getInstance().getCityInfo(mContext).id;									// 城市id
		
		if(mCategoryListData == null) {
			mCategoryListData = new ArrayList<CategoryItemData>();
		}
		else {
			// Cleared in place, so an adapter already holding this list sees the change.
			mCategoryListData.clear();
		}	
		
		// Order matters: the mLv1 tap handler reads dataType by position, giving null for all,
		// then BUY, SELL and CHANGE.
		CategoryItemData qb = new CategoryItemData();
		qb.dataType = null;
		qb.name = "全部";
		mCategoryListData.add(qb);
		
		CategoryItemData buy = new CategoryItemData();
		buy.dataType = "BUY";
		buy.name = "买";
		mCategoryListData.add(buy);
		
		CategoryItemData sell = new CategoryItemData();
		sell.dataType = "SELL";
		sell.name = "卖";
		mCategoryListData.add(sell);
		
		CategoryItemData hh = new CategoryItemData();
		hh.dataType = "CHANGE";
		hh.name = "呼唤";
		mCategoryListData.add(hh);
	}
	
	/**
	 * 设置刷新状态
	 */
	public void setRefreshState() {
		mListview.setRefreshingState();
	}
	
	/**
	 * Sends city, type, region and page. The reply comes back as handler code 1, which clears or
	 * appends according to mbLoadMore as it stood before the call.
	 */
	public void postGetMmhhList() {
		if(mListview != null) {
			mListview.setRefreshingState();
		}
		JSONObject json = new JSONObject();
		JSONObject data = new JSONObject();
		String idd = MySession.getTimeStamp();
		try {
			json.put("id", idd);
			json.put("caller", "ShopAndroid");
			json.put("sign", MySession.getSign(idd));
			data.put("cityId", mCityId);
			data.put("dataType", mDataType);
			// put with a null value leaves the key out, so a region of -1 sends no regionId at
			// all, and a null mDataType likewise sends no dataType.
			if(mQuyuId == -1) {
				data.put("regionId", null);
			}
			else {
				data.put("regionId", mQuyuId);
			}
			data.put("pageNumber", mCurBuyPage);
			json.put("data", data);
        } catch (JSONException e) {
			e.printStackTrace();
		}
		
		mPost.postData("/message/filter", json, mHandle, 1);
		
	}
	
	/**
	 * Same paging scheme, against /message/myList keyed by sellersn. The reply comes back as
	 * handler code 2, where an empty first page shows a toast.
	 */
	public void postGetMyPublish() {
		if(mListview != null) {
			mListview.setRefreshingState();
			
		}
		JSONObject json = new JSONObject();
		JSONObject data = new JSONObject();
		String idd = MySession.getTimeStamp();
		try {
			json.put("id", idd);
			json.put("caller", "ShopAndroid");
			json.put("sign", MySession.getSign(idd));
			data.put("sellersn", MySession.getInstance().sellersn);
			data.put("dataType", mDataType);
			data.put("pageNumber", mCurMePage);
			
			json.put("data", data);
        } catch (JSONException e) {
			e.printStackTrace();
		}
		mPost.postData("/message/myList", json, mHandle, 2);
	}
	
	/**
	 * Unshelves a message. Reply code 3 only shows a toast and leaves mData unchanged.
	 */
	void postDownMyPublish(int msgid) {
		JSONObject json = new JSONObject();
		JSONObject data = new JSONObject();
		String idd = MySession.getTimeStamp();
		try {
			json.put("id", idd);
			json.put("caller", "ShopAndroid");
			json.put("sign", MySession.getSign(idd));
			data.put("sellersn", MySession.getInstance().sellersn);
			data.put("messageId", msgid);
			json.put("data", data);
        } catch (JSONException e) {
			e.printStackTrace();
		}
		mPost.postData("/message/unShelve", json, mHandle, 3);
	}
	
	/**
	 * Sent after the row has already been removed from mData; the reply comes back as code 4.
	 */
	void postDelMyPublish(int msgid) {
		JSONObject json = new JSONObject();
		JSONObject data = new JSONObject();
		String idd = MySession.getTimeStamp();
		try {
			json.put("id", idd);
			json.put("caller", "ShopAndroid");
			json.put("sign", MySession.getSign(idd));
			data.put("sellersn", MySession.getInstance().sellersn);
			data.put("messageId", msgid);
			json.put("data", data);
        } catch (JSONException e) {
			e.printStackTrace();
		}
		mPost.postData("/message/myDelete", json, mHandle, 4);
	}
	
	/**
	 * Asks for the regions of the session's city rather than mCityId, so after a nationwide pick
	 * the list still holds that city's regions.
	 */
	private void getCityQuyu() {
		JSONObject json = new JSONObject();
		JSONObject data = new JSONObject();
		String id = MySession.getTimeStamp();
		try {
			json.put("id", id);
			json.put("caller", "ShopAndroid");
			json.put("sign", MySession.getSign(id));
			data.put("devicesn", MySession.getInstance().devicesn);
			data.put("cityId", MySession.getInstance().getCityInfo(mContext).id);
			json.put("data", data);
        } catch (JSONException e) {
			e.printStackTrace();
		}
		mPost.postData("/city/region", json, mHandle, 5);
	}

	/**
	 * Pull-to-refresh resets both page counters and fetches page 1 of the view on screen.
	 * Load-more sets mbLoadMore before posting, so the handler appends.
	 */
	class XListViewListener implements XListView.IXListViewListener {
		@Override
		public void onRefresh() {
			mbNoMore = false;
			mCurBuyPage = 1;
			mCurMePage = 1;
			mbLoadMore = false;
			if(mIsShowMyPublish) {
				postGetMyPublish();
			}
			else {
				postGetMmhhList();
			}
			
		}
		@Override
		public void onLoadMore() {
			// Example: on page 2 with more left, load-more asks for page 3. If that page is empty,
			// mbNoMore is set, and later load-more calls ask for page 3 again without advancing.
			mbLoadMore = true;		
			if(!mIsShowMyPublish) {
				if(mbNoMore == false) {
					mCurBuyPage++;
				}		
				postGetMmhhList();
			}
			else {
				if(mbNoMore == false) {
					mCurMePage++;
				}					
				postGetMyPublish();
			}
				
		}					
	}
	
	/**
	 * Stops both indicators, whichever gesture started the request, and sets the last-refresh
	 * text.
	 */
	private void stopListViewLoad() {
		mListview.stopRefresh();
		mListview.stopLoadMore();
		mListview.setRefreshTime("刚刚");
	}
}
