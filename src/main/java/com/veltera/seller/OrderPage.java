/*
 * Drives a three-tab seller order list with pull-to-refresh and load-more paging. Each tab (1
 * unconfirmed, 2 pending, 3 completed) has its own request object and data list. The paging flags,
 * page number and selected tab are shared by all three tabs. A tab click, pull refresh, load-more
 * or refreshOrderList first resets or advances that paging state; a get…OrderList method then
 * posts a signed request tagged with the tab number, and mHandler parses the reply into that tab's
 * list and points the single adapter at it. Row clicks open the detail screen for an order in the
 * selected tab's list.
 */
package com.veltera.seller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltera.config.MySession;
import com.veltera.util.MyHttpPost;
import com.veltera.util.MyUtil;
import com.veltera.util.XListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderPage {

	private View mView;
	private Activity mContext;
	private XListView mListView;
	/**
	 * The one adapter shared by all tabs; it is pointed at a tab's list each time a reply for that
	 * tab is handled.
	 */
	OrderListAdapter mAdapter;
	
	
	/**
	 * True from onLoadMore until a successful reply is handled; it tells mHandler to append the
	 * page instead of clearing the list first.
	 */
	boolean mbLoadMore = false;
	/**
	 * Set once a reply reports a total of 0. While it is set, onLoadMore stops advancing mCurPage
	 * and asks for the same page again; every refresh or tab change clears it.
	 */
	boolean mbNoMore = false;
	/**
	 * 1-based page sent as pageNumber. Example: a refresh sets it to 1, then one load-more makes
	 * it 2 and requests page 2.
	 */
	int mCurPage = 1;
	
	/**
	 * Per-tab lists, filled by the handler branch with the matching tag. The adapter holds one of
	 * them by reference, so clearing a list and notifying the adapter empties the screen.
	 */
	private ArrayList<OrderItemData> mData1 = new ArrayList<OrderItemData>();
	private ArrayList<OrderItemData> mData2 = new ArrayList<OrderItemData>();
	private ArrayList<OrderItemData> mData3 = new ArrayList<OrderItemData>();
	
	RelativeLayout mBt1;
	RelativeLayout mBt2;
	RelativeLayout mBt3;
	TextView mTxt1;
	TextView mTxt2;
	TextView mTxt3;
	/**
	 * Selected tab, 1 to 3, matching the postData tags; it picks the request on refresh and
	 * load-more and the list used by row clicks.
	 */
	int mCurBtn;
	
	MyHttpPost mPost1 = new MyHttpPost(); // 获取未确认订单
	MyHttpPost mPost2 = new MyHttpPost(); // 获取待完成订单
	MyHttpPost mPost3 = new MyHttpPost(); // 获取已完成订单
	
	/**
	 * One parsed order row; status is the display text MyUtil.getStatus derives from statusInt,
	 * and yytime, ordertime and consumetime hold planToTime, createTime and actualToTime as
	 * received.
	 */
	class OrderItemData {
		String name;
		String ordersn;
		String phoneNum;
		int statusInt;
		String status;
		String yytime;
		String ordertime;
		double money;
		String payWay;
		String consumetime;
	}
	
	/**
	 * Handles replies from the three MyHttpPost objects; msg.what is the tag given to postData,
	 * and the reply text is read back from the matching post object.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// msg.what is the tag passed to postData (1, 2 or 3). It selects which request's
			// response to read and which list to fill. A late reply for a tab no longer selected
			// is dropped, since the adapter and the row clicks follow the selected tab.
			if (msg.what != mCurBtn) {
				return;
			}
			if (msg.what == 1) {
				// 获取未确认订单
				JSONObject obj = null;
				try {
					obj = new JSONObject(mPost1.getResponse());
					String code = obj.getString("code");
					// Only code 200000 updates anything. Other codes leave the lists and the
					// refresh and load indicators as they were.
					if (code.equals("200000")) {
						// A refresh or tab change (mbLoadMore false) replaces the list with this
						// page; a load-more keeps earlier pages, appends, and clears the flag so
						// the next reply replaces unless onLoadMore sets it again.
						if (mbLoadMore == false) {
							mData1.clear();
						} else {
							mbLoadMore = false;
						}
						
						JSONObject oo = obj.getJSONObject("data");
						int num = oo.getInt("total");
						// Only a total of exactly 0 sets the end flag; a short final page does
						// not.
						if (num == 0) {
							mbNoMore = true;
							mListView.setNoMore(mbNoMore);
						}
						JSONArray arr = oo.getJSONArray("orders");
						int count = arr.length();
						for (int i = 0; i < count; i++) {
							OrderItemData oid = new OrderItemData();
							JSONObject ooo = arr.getJSONObject(i);
							oid.name = ooo.getString("username");
							oid.ordersn = ooo.getString("ordersn");
							oid.phoneNum = ooo.getString("mobile");
							oid.statusInt = ooo.getInt("status");
							oid.status = MyUtil.getStatus(oid.statusInt);
							oid.payWay = ooo.getString("payWay");
							oid.yytime = ooo.getString("planToTime");
							oid.ordertime = ooo.getString("createTime");
							oid.money = ooo.getDouble("totalMoney");
							// A missing key throws and ends this response. Items already added
							// stay in the list, which the catch below shows with a tip.
							oid.consumetime = ooo.getString("actualToTime");
							
							mData1.add(oid);
						}
						
						// Stops both the refresh and the load-more indicator, whichever started
						// this request, then shows the list as type 1.
						stopListViewLoad();
						mAdapter.setData(mData1, 1);
						mAdapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					stopListViewLoad();
					mAdapter.setData(mData1, 1);
					mAdapter.notifyDataSetChanged();
					Toast.makeText(mContext, "获取订单失败", Toast.LENGTH_SHORT).show();
				}
			} else if (msg.what == 2) {
				// 获取待完成订单
				JSONObject obj = null;
				// Same parsing as tab 1, reading mPost2's reply into mData2 and showing it as type
				// 2, which enables the payment label.
				try {
					obj = new JSONObject(mPost2.getResponse());
					String code = obj.getString("code");
					if (code.equals("200000")) {
						if (mbLoadMore == false) {
							mData2.clear();
						} else {
							mbLoadMore = false;
						}
						
						JSONObject oo = obj.getJSONObject("data");
						int num = oo.getInt("total");
						if (num == 0) {
							mbNoMore = true;
							mListView.setNoMore(mbNoMore);
						}
						JSONArray arr = oo.getJSONArray("orders");
						int count = arr.length();
						for (int i = 0; i < count; i++) {
							OrderItemData oid = new OrderItemData();
							JSONObject ooo = arr.getJSONObject(i);
							oid.name = ooo.getString("username");
							oid.ordersn = ooo.getString("ordersn");
							oid.phoneNum = ooo.getString("mobile");
							oid.statusInt = ooo.getInt("status");
							oid.status = MyUtil.getStatus(oid.statusInt);
							oid.payWay = ooo.getString("payWay");
							oid.yytime = ooo.getString("planToTime");
							oid.ordertime = ooo.getString("createTime");
							oid.money = ooo.getDouble("totalMoney");
							oid.consumetime = ooo.getString("actualToTime");
							mData2.add(oid);
						}
						
						stopListViewLoad();
						mAdapter.setData(mData2, 2);
						mAdapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					stopListViewLoad();
					mAdapter.setData(mData2, 2);
					mAdapter.notifyDataSetChanged();
					Toast.makeText(mContext, "获取订单失败", Toast.LENGTH_SHORT).show();
				}
			} else if (msg.what == 3) {
				// 获取已完成订单
				JSONObject obj = null;
				// Same parsing again for mPost3 into mData3; type 3 makes rows show actualToTime
				// instead of planToTime.
				try {
					obj = new JSONObject(mPost3.getResponse());
					String code = obj.getString("code");
					if (code.equals("200000")) {
						if (mbLoadMore == false) {
							mData3.clear();
						} else {
							mbLoadMore = false;
						}
						
						JSONObject oo = obj.getJSONObject("data");
						int num = oo.getInt("total");
						if (num == 0) {
							mbNoMore = true;
							mListView.setNoMore(mbNoMore);
						}
						JSONArray arr = oo.getJSONArray("orders");
						int count = arr.length();
						for (int i = 0; i < count; i++) {
							OrderItemData oid = new OrderItemData();
							JSONObject ooo = arr.getJSONObject(i);
							oid.name = ooo.getString("username");
							oid.ordersn = ooo.getString("ordersn");
							oid.phoneNum = ooo.getString("mobile");
							oid.statusInt = ooo.getInt("status");
							oid.status = MyUtil.getStatus(oid.statusInt);
							oid.payWay = ooo.getString("payWay");
							oid.yytime = ooo.getString("planToTime");
							oid.ordertime = ooo.getString("createTime");
							oid.money = ooo.getDouble("totalMoney");
							oid.consumetime = ooo.getString("actualToTime");
							mData3.add(oid);
						}
						
						stopListViewLoad();
						mAdapter.setData(mData3, 3);
						mAdapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					stopListViewLoad();
					mAdapter.setData(mData3, 3);
					mAdapter.notifyDataSetChanged();
					Toast.makeText(mContext, "获取订单失败", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
	/**
	 * Row holder stored as the row's tag, so a recycled row reuses its TextViews without another
	 * findViewById lookup.
	 */
	class OrderItemView {
		TextView nameTv;
		TextView ordersnTv;
		TextView phoneNumTv;
		TextView yytimeTv;
		TextView ordertimeTv;
		TextView statusTv;
		TextView moneyTv;
		TextView paywayTv;
		TextView numTv;
	}
	
	class OrderListAdapter extends BaseAdapter {
		private ArrayList<OrderItemData> mData;
		/**
		 * Tab rules applied by getView: 1 to 3 for a tab, 0 while clickBtn has detached the data
		 * (getCount is then 0, so no rows are drawn).
		 */
		private int listType = 0;
		private Context mContext;
		private LayoutInflater mInflater;
		
		public OrderListAdapter(Context c) {
			mContext = c;
			mInflater = LayoutInflater.from(mContext);
		}
		
		/**
		 * Keeps the list by reference, so later changes show after notifyDataSetChanged; null
		 * makes getCount return 0.
		 */
		public void setData(ArrayList<OrderItemData> data, int type) {
			mData = data;
			listType = type;
		}
		
		@Override
		public int getCount() {
			if (mData != null) {
				return mData.size();
			}
			return 0;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			OrderItemView view;
			// A null convertView means a new row, so it is inflated and its TextViews cached;
			// otherwise the holder is read back from the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_orders, null);
				view = new OrderItemView();
				view.nameTv = (TextView) convertView.findViewById(R.id.name);
				view.ordersnTv = (TextView) convertView.findViewById(R.id.ordersn);
				view.phoneNumTv = (TextView) convertView.findViewById(R.id.phonenum);
				view.yytimeTv = (TextView) convertView.findViewById(R.id.yytime);
				view.ordertimeTv = (TextView) convertView.findViewById(R.id.ordertime);
				view.statusTv = (TextView) convertView.findViewById(R.id.status);
				view.moneyTv = (TextView) convertView.findViewById(R.id.money);
				view.paywayTv = (TextView) convertView.findViewById(R.id.payway);
				view.numTv = (TextView) convertView.findViewById(R.id.num);
				convertView.setTag(view);
			} else {
				view = (OrderItemView) convertView.getTag();
			}
			
			OrderItemData oid = mData.get(position);
		
			view.nameTv.setText(oid.name);
			view.ordersnTv.setText("订单号："+oid.ordersn);
			view.phoneNumTv.setText(oid.phoneNum);
			
			if (listType < 3) {
				// A JSON null read with getString arrives as the text "null", so that text, like a
				// missing or empty value, shows 预约：随时.
				if (oid.yytime == null || oid.yytime.isEmpty() || oid.yytime.equals("null")) {
					view.yytimeTv.setText("预约：随时");
				} else {
					view.yytimeTv.setText("预约："+oid.yytime);
				}
			} else if (listType == 3) {
				// The completed tab shows the actualToTime value with a 消费 prefix in place of the
				// planned time.
				view.yytimeTv.setText("消费："+oid.consumetime);
			}
			
			view.ordertimeTv.setText("下单："+oid.ordertime);
			view.statusTv.setText(oid.status);
			// Double.toString formats the amount, e.g. 25 shows as "25.0元".
			view.moneyTv.setText(Double.toString(oid.money) + "元");
			view.numTv.setText(Integer.toString(position+1));
			// The payment label is shown only on tabs 2 and 3, and only when payWay is present.
			view.paywayTv.setText(" ");
			// The label is reset just above because rows are recycled; without that, a row could
			// keep an earlier row's 到店支付. Only the value OFFLINE shows that label.
			if (listType > 1 && oid.payWay != null) {
				if (oid.payWay.equals("OFFLINE")) {
					view.paywayTv.setText("【到店支付】");
				} else {
					view.paywayTv.setText(" ");
				}
			}
			
			return convertView;
		}
		
	}
	
	/**
	 * Binds the list, adapter, pull listener and three tab buttons inside the given view. It sends
	 * no request; a tab click, pull refresh or refreshOrderList loads the first page.
	 */
	public OrderPage(Activity context, View v) {
		mView = v;
		mContext = context;
		
		// 列表
		mListView = (XListView)mView.findViewById(R.id.listView1);
		mAdapter = new OrderListAdapter(mContext);
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(new XListViewListener());
		mListView.setPullLoadEnable(true);
		
		// 按钮
		mTxt1 = (TextView)mView.findViewById(R.id.txt1);
		mTxt2 = (TextView)mView.findViewById(R.id.txt2);
		mTxt3 = (TextView)mView.findViewById(R.id.txt3);
		mBt1 = (RelativeLayout)mView.findViewById(R.id.bt1);
		mBt2 = (RelativeLayout)mView.findViewById(R.id.bt2);
		mBt3 = (RelativeLayout)mView.findViewById(R.id.bt3);
		mBt1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clickBtn(1);
			}
		});
		mBt2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clickBtn(2);
			}
		});
		mBt3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clickBtn(3);
			}
		});
		
		// Tab 2 starts selected, so a pull refresh before any tab click loads pending orders.
		mCurBtn = 2;
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Reads the selected tab's list, matching the list the handler last gave the
				// adapter.
				ArrayList<OrderItemData> data = null;
				if (mCurBtn == 1) {
					data = mData1;
				} else if (mCurBtn == 2) {
					data = mData2;
				} else if (mCurBtn == 3) {
					data = mData3;
				}
				// position runs one ahead of the data index, so list position 1 maps to the first
				// order.
				OrderItemData oid = data.get(position-1);
				
				Intent it = new Intent(mContext, ActivityOrderDetail.class);
				Bundle bd = new Bundle();
				// The detail screen receives the clicked order's numeric status, order number and
				// payment way.
				bd.putInt("status", oid.statusInt);
				bd.putString("ordersn", oid.ordersn);
				bd.putString("payway", oid.payWay);
				it.putExtras(bd);
				// The request code identifies the detail screen's result to the hosting activity.
				mContext.startActivityForResult(it, MainActivity.REQ_CONFIRM_ORDER);
				
			}
			
		});
	}
	
	/**
	 * Clears all three lists and the paging state; the adapter still points at one cleared list,
	 * so notifying it shows an empty list. mCurBtn is left as it was.
	 */
	public void exitLogin() {
		mData1.clear();
		mData2.clear();
		mData3.clear();
		
		mbLoadMore = false;
		mbNoMore = false;
		mCurPage = 1;

		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Posts a request for page mCurPage of unconfirmed orders, tagged 1 so mHandler reads mPost1
	 * and fills mData1. The envelope carries a timestamp id, the caller name and a sign computed
	 * from that id; data carries the seller number and page.
	 */
	public void getUnconfirmOrderList() {
		if (mListView != null) {
			mListView.setRefreshingState();
		}
		JSONObject obj = new JSONObject();
		JSONObject data = new JSONObject();
		String id = MySession.getTimeStamp();
		try {
			obj.put("id", id);
			obj.put("caller", "ShopAndroid");
			obj.put("sign", MySession.getSign(id));
			data.put("sellersn", MySession.getInstance().sellersn);
			data.put("pageNumber", mCurPage);
			obj.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mPost1.postData("/seller/order/unConfirmList", obj, mHandler, 1);
	}
	
	/**
	 * Same request shape for pending orders, with tag 2 for mPost2 and mData2.
	 */
	public void getUncomplementOrderList() {
		if (mListView != null) {
			mListView.setRefreshingState();
		}
		JSONObject obj = new JSONObject();
		JSONObject data = new JSONObject();
		String id = MySession.getTimeStamp();
		try {
			obj.put("id", id);
			obj.put("caller", "ShopAndroid");
			obj.put("sign", MySession.getSign(id));
			data.put("sellersn", MySession.getInstance().sellersn);
			data.put("pageNumber", mCurPage);
			obj.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mPost2.postData("/seller/order/unFilledList", obj, mHandler, 2);
	}
	
	/**
	 * Same request shape for completed orders, with tag 3 for mPost3 and mData3.
	 */
	public void getComplementOrderList() {
		if (mListView != null) {
			mListView.setRefreshingState();
		}
		JSONObject obj = new JSONObject();
		JSONObject data = new JSONObject();
		String id = MySession.getTimeStamp();
		try {
			obj.put("id", id);
			obj.put("caller", "ShopAndroid");
			obj.put("sign", MySession.getSign(id));
			data.put("sellersn", MySession.getInstance().sellersn);
			data.put("pageNumber", mCurPage);
			obj.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mPost3.postData("/seller/order/filledList", obj, mHandler, 3);
	}
	
	/**
	 * Switches to tab which (1 to 3) and reloads its first page. Without a login it only shows a
	 * tip and opens the login screen, leaving the tab and list unchanged.
	 */
	public void clickBtn(int which) {
		if (MySession.getInstance().getIsLogin() == false) {
			Toast.makeText(mContext, "您还没有登录，请先登陆", Toast.LENGTH_SHORT).show();
			Intent it = new Intent(mContext, LoginActivity.class);
			mContext.startActivity(it);
			return;
		}
		
		// Paging restarts at page 1 on every tab change, because the page number and end flag are
		// shared across tabs.
		mbLoadMore = false;
		mbNoMore = false;
		mCurPage = 1;
		mListView.setNoMore(mbNoMore);

		if (which == 1) {
			mTxt1.setTextColor(Color.rgb(3, 179, 35));
			mTxt2.setTextColor(Color.rgb(163, 163, 163));
			mTxt3.setTextColor(Color.rgb(163, 163, 163));
			// The adapter is detached and the tab's list cleared before the request, so old rows
			// vanish at once; mCurBtn must be set before the reply arrives, or mHandler drops it.
			mAdapter.setData(null, 0);
			mData1.clear();
			mAdapter.notifyDataSetChanged();
			mCurBtn = 1;
			getUnconfirmOrderList();
		} else if (which == 2) {
			mTxt2.setTextColor(Color.rgb(3, 179, 35));
			mTxt1.setTextColor(Color.rgb(163, 163, 163));
			mTxt3.setTextColor(Color.rgb(163, 163, 163));
			
			mAdapter.setData(null, 0);
			mData2.clear();
			mCurBtn = 2;
			mAdapter.notifyDataSetChanged();
			getUncomplementOrderList();
		} else if (which == 3) {
			mTxt3.setTextColor(Color.rgb(3, 179, 35));
			mTxt1.setTextColor(Color.rgb(163, 163, 163));
			mTxt2.setTextColor(Color.rgb(163, 163, 163));
			
			mAdapter.setData(null, 0);
			mData3.clear();
			mCurBtn = 3;
			mAdapter.notifyDataSetChanged();
			getComplementOrderList();
		}
	}
	
	
	/**
	 * Ends whichever indicator is running and sets the last-refresh label to 刚刚.
	 */
	private void stopListViewLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime("刚刚");
	}
	
	/**
	 * When not logged in, both pull callbacks only stop the indicators.
	 */
	class XListViewListener implements XListView.IXListViewListener {

		@Override
		public void onRefresh() {
			if (MySession.getInstance().getIsLogin() == false) {
				stopListViewLoad();
				return;
			}
			
			// A pull refresh restarts at page 1 and replaces the selected tab's list.
			mbLoadMore = false;
			mbNoMore = false;
			mCurPage = 1;
			mListView.setNoMore(mbNoMore);
			if (mCurBtn == 1) {
				getUnconfirmOrderList();
			} else if (mCurBtn == 2) {
				getUncomplementOrderList();
			} else if (mCurBtn == 3) {
				getComplementOrderList();
			}
		}

		@Override
		public void onLoadMore() {
			if (MySession.getInstance().getIsLogin() == false) {
				stopListViewLoad();
				return;
			}
			
			// Example: on page 1 with no end flag, mCurPage becomes 2 and page 2 is requested and
			// appended. Once the end flag is set, the same page is requested again.
			if (mbNoMore == false) {
				mCurPage++;
			}
			mbLoadMore = true;
			if (mCurBtn == 1) {
				getUnconfirmOrderList();
			} else if (mCurBtn == 2) {
				getUncomplementOrderList();
			} else if (mCurBtn == 3) {
				getComplementOrderList();
			}
		}

	}
	
	/**
	 * Reloads the selected tab from page 1, like a pull refresh but without the login check.
	 */
	public void refreshOrderList() {
		mbLoadMore = false;
		mbNoMore = false;
		mCurPage = 1;
		mListView.setNoMore(mbNoMore);
		if (mCurBtn == 1) {
			getUnconfirmOrderList();
		} else if (mCurBtn == 2) {
			getUncomplementOrderList();
		} else if (mCurBtn == 3) {
			getComplementOrderList();
		}
	}
}
