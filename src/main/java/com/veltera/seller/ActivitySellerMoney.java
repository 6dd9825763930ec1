/*
 * Shows a seller's balance figures and a paged list of withdrawal requests, lets the seller file a
 * new withdrawal to one of two account kinds, and lets them cancel a pending one. Each request
 * builds a signed JSON envelope and is posted by one of four MyHttpPost objects, together with
 * mHandler and a code from 1 to 4; the handler branch for that code reads that poster's response.
 * onCreate calls getSellerMoney, and a good balance reply (code 2) resets paging and calls
 * getTxRecord, whose reply (code 1) fills mData for the adapter. A successful submit (3) or cancel
 * (4) calls getSellerMoney again, so the figures and the list both reload.
 */
package com.veltera.seller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltera.config.MySession;
import com.veltera.util.MyHttpPost;
import com.veltera.util.MyUtil;
import com.veltera.util.XListView;
import com.veltera.util.XListView.IXListViewListener;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySellerMoney extends Activity {
	/**
	 * Paging state shared by the list listener and the handler: mbLoadMore makes the next list
	 * reply append rather than replace, mbNoMore is set once a page comes back empty, and mCurPage
	 * is the page number sent by getTxRecord.
	 */
	boolean mbLoadMore = false;
	boolean mbNoMore = false;
	int mCurPage = 1;

	LinearLayout mParentView;
	/**
	 * Set only from a good balance reply; both withdrawal forms reject an amount above this value.
	 */
	double mAvailableMoney = 0;// 余额
	double mFrozenMoney = 0;// 冻结资金
	double onlineMoney = 0;
	double withdraw = 0;
	double offlineMoney = 0;
	double totalMoney = 0;

	/**
	 * Keeps at most two decimals and drops trailing zeros, so 12.5 shows as "12.5", 3.456 as
	 * "3.46" and 10.0 as "10".
	 */
	DecimalFormat mDoubleFormat = new DecimalFormat("#.##");

	TextView offlineMoneyTv;
	TextView onlineMoneyTv;
	TextView totalMoneyTv;
	TextView withdrawTv;

	private XListView mListView;
	SellerMoneyAdapter mAdapter;
	TextView mAvailableMoneyTv;
	TextView mFrozenMoneyTv;
	Button mTxBt;
	RelativeLayout mReturnBt;

	/**
	 * Backs the adapter: a refresh reply clears it before filling, and a load-more reply appends
	 * to it.
	 */
	private ArrayList<SellerMoneyData> mData = new ArrayList<SellerMoneyData>();

	/**
	 * The popup and its form fields are replaced each time a popup is built, so they always refer
	 * to the popup shown last.
	 */
	PopupWindow mPopWnd;
	EditText mZfbEt;
	EditText mMoneyEt;
	EditText mNameEt;
	EditText mRemarkEt;
	TextView mTipTv;

	ProgressDialog mProgressDialog = null;
	/**
	 * Set while a cancel request is pending, so tapping another row opens no second cancel dialog;
	 * cleared in the code 4 branch.
	 */
	boolean mIsUpLoading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seller_money);
		mParentView = (LinearLayout) findViewById(R.id.money_layout);
		mListView = (XListView) findViewById(R.id.listView1);
		mAvailableMoneyTv = (TextView) findViewById(R.id.money_tv);
		mFrozenMoneyTv = (TextView) findViewById(R.id.frozen_money_tv);
		onlineMoneyTv = (TextView) findViewById(R.id.textView8);
		withdrawTv = (TextView) findViewById(R.id.textView12);
		offlineMoneyTv = (TextView) findViewById(R.id.textView7);
		totalMoneyTv = (TextView) findViewById(R.id.textView9);

		mAdapter = new SellerMoneyAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(new XListViewListener());
		mListView.setPullLoadEnable(true);
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The list's row positions run one ahead of mData's indexes, so position 1 reads
				// mData[0].
				final SellerMoneyData oid = mData.get(position - 1);
				// Only rows whose status code is 0 offer cancelling.
				if(oid.statusId==0&&!mIsUpLoading){
					Builder normalDia=new Builder(ActivitySellerMoney.this);
					normalDia.setIcon(R.drawable.ic_launcher);
					normalDia.setTitle("取消提现");
					normalDia.setMessage("您要取消这条提现申请吗？");
					normalDia.setPositiveButton("是", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The request is sent before the flag is set, but the reply is handled
							// on this same main thread only after this click returns, so the flag
							// is always set by then.
							postCancleTiXiang(oid.id);
							mIsUpLoading=true;
							mProgressDialog = new ProgressDialog(ActivitySellerMoney.this);
							mProgressDialog.setTitle("取消提现");
							mProgressDialog.setMessage("正在取消..");
							mProgressDialog.show();
						}
					});
					normalDia.setNegativeButton("否", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
					normalDia.create().show();
				}
			}
		});

		mTxBt = (Button) findViewById(R.id.tx_bt);
		mReturnBt = (RelativeLayout) findViewById(R.id.return_bt);
		mReturnBt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivitySellerMoney.this.finish();
			}
		});
		mTxBt.setOnClickListener(new OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// The withdraw button opens a chooser popup; each choice dismisses it and opens
				// the matching form, which takes over mPopWnd.
				LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View txView = mLayoutInflater.inflate(
						R.layout.popup_tixiang, null, true);
				txView.setFocusableInTouchMode(true);
				// Any key, not only back, closes the popup while it shows, and the key is
				// consumed.
				txView.setOnKeyListener(new OnKeyListener() {
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if (mPopWnd != null && mPopWnd.isShowing()) {
							mPopWnd.dismiss();
							return true;
						}
						return false;
					}
				});
				// The last argument makes the popup focusable, so it receives the key events
				// handled above.
				mPopWnd = new PopupWindow(txView, LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT, true);
				ImageView mBankZfBt = (ImageView) txView.findViewById(R.id.bank_bt);
				ImageView mZfbZfBt = (ImageView) txView.findViewById(R.id.zfb_bt);
				mBankZfBt.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mPopWnd.dismiss();
						popupBankTixiang();
					}
				});
				mZfbZfBt.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mPopWnd.dismiss();
						popupZfbTixiang();
					}
				});
				mPopWnd.update();
				mPopWnd.showAtLocation(mParentView, Gravity.CENTER, 0, 0);
			}
		});
		getSellerMoney();
	}

	@SuppressWarnings("deprecation")
	private void popupZfbTixiang() {
		LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View txView = mLayoutInflater.inflate(
				R.layout.popup_tixiang2, null, true);
		txView.setFocusableInTouchMode(true);
		txView.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (mPopWnd != null && mPopWnd.isShowing()) {
					mPopWnd.dismiss();
					return true;
				}
				return false;
			}
		});
		mPopWnd = new PopupWindow(txView, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, true);
		Button mOkBt = (Button) txView.findViewById(R.id.okbt);
		Button mCancleBt = (Button) txView.findViewById(R.id.cancelbt);
		mZfbEt = (EditText) txView.findViewById(R.id.zfv_et);
		mMoneyEt = (EditText) txView.findViewById(R.id.money_et);
		mNameEt = (EditText) txView.findViewById(R.id.name_et);
		mRemarkEt = (EditText) txView.findViewById(R.id.remark_et);
		mTipTv = (TextView) txView.findViewById(R.id.textView2);

		mOkBt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String zfb = mZfbEt.getText().toString();
				String money = mMoneyEt.getText().toString();
				String name = mNameEt.getText().toString();
				String remark = mRemarkEt.getText().toString();
				// If the amount cannot be parsed, it counts as not entered, so the empty-text
				// check below asks for it.
				double moneyd=0;
				try {
					moneyd=Double.parseDouble(money);
				} catch (NumberFormatException e) {
					money = "";
				}
				if(zfb==null||zfb.isEmpty()){
					mTipTv.setText("请输入支付宝账号");
					mTipTv.setTextColor(Color.rgb(230, 0, 0));
				}else if(money==null||money.isEmpty()){
					mTipTv.setText("请输入提现金额");
					mTipTv.setTextColor(Color.rgb(230, 0, 0));
				}else if(name==null||name.isEmpty()){
					mTipTv.setText("请输入姓名");
					mTipTv.setTextColor(Color.rgb(230, 0, 0));
				}else if(moneyd>mAvailableMoney){
					mTipTv.setText("提现金额不能大于可取余额");
					mTipTv.setTextColor(Color.rgb(230, 0, 0));
				}else{
					// The form closes before the reply arrives, and the progress dialog shown here
					// is dismissed by the code 3 branch.
					mPopWnd.dismiss();
					// Type 1 makes postTiXiang send the first account label, and the text of the
					// account field goes out as accountNumber.
					postTiXiang(1, zfb, name, moneyd, remark);
					mProgressDialog = new ProgressDialog(ActivitySellerMoney.this);
					mProgressDialog.setTitle("提现");
					mProgressDialog.setMessage("正在提交请求..");
					mProgressDialog.show();
				}

			}
		});
		mCancleBt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mPopWnd.dismiss();
			}
		});
		mPopWnd.update();
		mPopWnd.showAtLocation(mParentView, Gravity.CENTER, 0, 0);
	}
	
	@SuppressWarnings("deprecation")
	private void popupBankTixiang() {
		LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View txView = mLayoutInflater.inflate(
				R.layout.popup_tixiang2, null, true);
		txView.setFocusableInTouchMode(true);
		txView.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (mPopWnd != null && mPopWnd.isShowing()) {
					mPopWnd.dismiss();
					return true;
				}
				return false;
			}
		});
		mPopWnd = new PopupWindow(txView, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, true);
		Button mOkBt = (Button) txView.findViewById(R.id.okbt);
		Button mCancleBt = (Button) txView.findViewById(R.id.cancelbt);
		mZfbEt = (EditText) txView.findViewById(R.id.zfv_et);
		mZfbEt.setHint("银行卡号：");
		mMoneyEt = (EditText) txView.findViewById(R.id.money_et);
		mNameEt = (EditText) txView.findViewById(R.id.name_et);
		mRemarkEt = (EditText) txView.findViewById(R.id.remark_et);
		mRemarkEt.setHint("开户行：");
		mTipTv = (TextView) txView.findViewById(R.id.textView2);

		mOkBt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String banknum = mZfbEt.getText().toString();
				String money = mMoneyEt.getText().toString();
				String name = mNameEt.getText().toString();
				String remark = mRemarkEt.getText().toString();
				double moneyd=0;
				try {
					moneyd=Double.parseDouble(money);
				} catch (NumberFormatException e) {
					money = "";
				}
				if(banknum==null||banknum.isEmpty()){
					mTipTv.setText("请输入银行卡账号");
					mTipTv.setTextColor(Color.rgb(230, 0, 0));
				}else if(money==null||money.isEmpty()){
					mTipTv.setText("请输入提现金额");
					mTipTv.setTextColor(Color.rgb(230, 0, 0));
				}else if(name==null||name.isEmpty()){
					mTipTv.setText("请输入姓名");
					mTipTv.setTextColor(Color.rgb(230, 0, 0));
				}else if(moneyd>mAvailableMoney){
					mTipTv.setText("提现金额不能大于可取余额");
					mTipTv.setTextColor(Color.rgb(230, 0, 0));
				}else{
					mPopWnd.dismiss();
					postTiXiang(0, banknum, name, moneyd, remark);
					mProgressDialog = new ProgressDialog(ActivitySellerMoney.this);
					mProgressDialog.setTitle("提现");
					mProgressDialog.setMessage("正在提交请求..");
					mProgressDialog.show();
				}

			}
		});
		mCancleBt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mPopWnd.dismiss();
			}
		});
		mPopWnd.update();
		mPopWnd.showAtLocation(mParentView, Gravity.CENTER, 0, 0);
	}

	/**
	 * One withdrawal row: money is already formatted text, statusId is the raw code used by the
	 * click rule, and status is the text that MyUtil.getTiXiangStatus gives for that code.
	 */
	class SellerMoneyData {
		int id;
		String type;
		String name;
		String remark;
		String money;
		String time;
		String status;
		int statusId;
	}

	/**
	 * View holder stored in each row's tag, so a reused row skips the findViewById lookups.
	 */
	class SellerMoneyItemView {
		TextView moneyTv;
		TextView timeTv;
		TextView nameTv;
		TextView statusTv;
		TextView remarkTv;
		TextView typeTv;
	}

	/**
	 * Reads mData directly, and getItem and getItemId return nothing useful, which is why the
	 * click handler indexes mData itself.
	 */
	class SellerMoneyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private Context mContext;

		public SellerMoneyAdapter(Context c) {
			mContext = c;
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
			SellerMoneyItemView view;
			if (convertView == null) {
				convertView = mInflater
						.inflate(R.layout.item_seller_money, null);
				view = new SellerMoneyItemView();
				view.moneyTv = (TextView) convertView.findViewById(R.id.moneytv);
				view.nameTv = (TextView) convertView.findViewById(R.id.nametv);
				view.remarkTv = (TextView) convertView
						.findViewById(R.id.remarktv);
				view.statusTv = (TextView) convertView
						.findViewById(R.id.statustv);
				view.timeTv = (TextView) convertView.findViewById(R.id.timetv);
				view.typeTv = (TextView) convertView.findViewById(R.id.typetv);
				convertView.setTag(view);
			} else {
				view = (SellerMoneyItemView) convertView.getTag();
			}

			// A reused row has all six fields overwritten, so no text from its earlier item is
			// left.
			SellerMoneyData smd = mData.get(position);
			view.moneyTv.setText("申请提现： " + smd.money + "元");
			view.nameTv.setText(smd.name);
			view.remarkTv.setText("备注："+smd.remark);
			view.statusTv.setText(smd.status);
			view.timeTv.setText(smd.time);
			view.typeTv.setText(smd.type);
			return convertView;
		}

	}

	/**
	 * Pull-to-refresh reloads page 1 and replaces the list. Load-more moves to the next page
	 * unless an empty page has been seen: if pages 1 and 2 had data and page 3 came back empty, a
	 * further load-more asks for page 3 again, gets nothing and appends nothing.
	 */
	class XListViewListener implements IXListViewListener {

		@Override
		public void onRefresh() {
			mbLoadMore = false;
			mbNoMore = false;
			mCurPage = 1;
			getTxRecord();
		}

		@Override
		public void onLoadMore() {
			if (!mbNoMore) {
				mCurPage++;
			}
			mbLoadMore = true;
			getTxRecord();
		}

	}

	/**
	 * Stops both indicators whichever one was running, and stamps the refresh time label.
	 */
	private void stopListViewLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime("刚刚");
	}


	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				try {
					JSONObject obj = new JSONObject(mPost1.getResponse());
					if (obj.getString("code").equals("200000")) {
						JSONArray arr = obj.getJSONObject("data").getJSONArray(
								"lists");
						int count = arr.length();

						// A load-more reply appends and clears the flag, so the next reply
						// replaces the list by default.
						if (!mbLoadMore) {
							mData.clear();
						} else {
							mbLoadMore = false;
						}

						// Only an empty page sets no-more; a short page that still has rows does
						// not.
						if (count == 0) {
							mbNoMore = true;
							mListView.setNoMore(mbNoMore);
						}

						for (int i = 0; i < count; i++) {
							SellerMoneyData data = new SellerMoneyData();
							JSONObject ooo = arr.getJSONObject(i);
							data.type = ooo.getString("accountType");
							data.name = ooo.getString("accountName");
							data.statusId = ooo.getInt("status");
							data.status = MyUtil.getTiXiangStatus(data.statusId);
							data.remark = ooo.getString("remark");
							data.time = ooo.getString("createTime");
							data.money = mDoubleFormat.format(ooo.getDouble("money"));
							data.id=ooo.getInt("id");
							mData.add(data);

						}
						// The list's refresh and load indicators are stopped on every reply,
						// a refused or unreadable one too.
						stopListViewLoad();
						mAdapter.notifyDataSetChanged();
					} else {
						stopListViewLoad();
					}

				} catch (JSONException e) {
					stopListViewLoad();
					mAdapter.notifyDataSetChanged();
				}

			}

			if (msg.what == 2) {
				// The progress dialog here is the one getSellerMoney shows; the check guards
				// against a reply arriving when none was created.
				if (mProgressDialog != null)
					mProgressDialog.dismiss();
				try {
					JSONObject obj = new JSONObject(mPost2.getResponse());
					// On a refused or unreadable reply the figures and the limit keep their old
					// values, and the list is not reloaded.
					if (obj.getString("code").equals("200000")) {
						JSONObject oo = obj.getJSONObject("data");
						mAvailableMoney = oo.getDouble("available");
						mFrozenMoney = oo.getDouble("frozen");
						onlineMoney=oo.getDouble("online");
						withdraw=oo.getDouble("withdraw");
						offlineMoney=oo.getDouble("offline");
						totalMoney=oo.getDouble("total");
						mAvailableMoneyTv.setText(mDoubleFormat.format(mAvailableMoney));
						mFrozenMoneyTv.setText(mDoubleFormat.format(mFrozenMoney));
						onlineMoneyTv.setText(mDoubleFormat.format(onlineMoney));
						withdrawTv.setText(mDoubleFormat.format(withdraw));
						offlineMoneyTv.setText(mDoubleFormat.format(offlineMoney));
						totalMoneyTv.setText(mDoubleFormat.format(totalMoney));
						// Every good balance reply also reloads the list from page 1, which is how
						// a submit or cancel refreshes the rows.
						mbLoadMore = false;
						mbNoMore = false;
						mCurPage = 1;
						getTxRecord();
					}

				} catch (JSONException e) {

				}
			}

			if(msg.what==3){
				// Dismisses the dialog shown by the form's OK button; a refused submit only shows
				// a toast, and because the form is already closed the seller has to reopen it.
				mProgressDialog.dismiss();
				try {
					JSONObject obj=new JSONObject(mPost3.getResponse());
					if(obj.getString("code").equals("200000")){
						Toast.makeText(ActivitySellerMoney.this, "提交成功", Toast.LENGTH_SHORT).show();
						getSellerMoney();
					}else{
						Toast.makeText(ActivitySellerMoney.this, "信息填写有误", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					
				}
			}
			
			if(msg.what==4){
				// Cleared before parsing, so cancelling works again even if the reply cannot be
				// read.
				mIsUpLoading=false;
				mProgressDialog.dismiss();
				try {
					JSONObject obj=new JSONObject(mPost4.getResponse());
					if(obj.getString("code").equals("200000")){
						Toast.makeText(ActivitySellerMoney.this, "取消成功", Toast.LENGTH_SHORT).show();
						getSellerMoney();
					}
				} catch (JSONException e) {
					
				}
			}
		}
	};

	/**
	 * One poster per request kind: codes 1 to 4 use mPost1 to mPost4, and the handler reads only
	 * the matching poster's response.
	 */
	MyHttpPost mPost1 = new MyHttpPost();
	MyHttpPost mPost2 = new MyHttpPost();
	MyHttpPost mPost3 = new MyHttpPost();
	MyHttpPost mPost4 = new MyHttpPost();

	/**
	 * The envelope carries a timestamp id, a sign that MySession derives from that id, and the
	 * seller and shop ids; this request adds the page number. A JSON error is printed and the
	 * request is still posted.
	 */
	public void getTxRecord() {
		JSONObject json = new JSONObject();
		JSONObject data = new JSONObject();
		String id = MySession.getTimeStamp();
		try {
			json.put("id", id);
			json.put("caller", "ShopAndroid");
			json.put("sign", MySession.getSign(id));
			data.put("sellersn", MySession.getInstance().sellersn);
			data.put("shopId", MySession.getInstance().shopId);
			data.put("pageNumber", mCurPage);
			json.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mPost1.postData("/shop/withdraws", json, mHandler, 1);
	}

	/**
	 * Replaces the shared progress dialog with an untitled one, which the code 2 branch dismisses.
	 */
	public void getSellerMoney() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.show();
		JSONObject json = new JSONObject();
		JSONObject data = new JSONObject();
		String id = MySession.getTimeStamp();
		try {
			json.put("id", id);
			json.put("caller", "ShopAndroid");
			json.put("sign", MySession.getSign(id));
			data.put("sellersn", MySession.getInstance().sellersn);
			data.put("shopId", MySession.getInstance().shopId);
			json.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mPost2.postData("/shop/balance", json, mHandler, 2);
	}

	/**
	 * Type 1 sends the first account label and any other value sends the second; the account
	 * string goes out as accountNumber and the amount as a double.
	 */
	public void postTiXiang(int type, String zfb, String name, double money,
			String remark) {
		JSONObject json = new JSONObject();
		JSONObject data = new JSONObject();
		String id = MySession.getTimeStamp();
		try {
			json.put("id", id);
			json.put("caller", "ShopAndroid");
			json.put("sign", MySession.getSign(id));
			data.put("sellersn", MySession.getInstance().sellersn);
			data.put("shopId", MySession.getInstance().shopId);
			data.put("money", money);
			if(type==1){
				data.put("accountType", "支付宝");
			}else{
				data.put("accountType", "银行卡");
			}
			data.put("accountName", name);
			data.put("accountNumber", zfb);
			data.put("remark", remark);
			json.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mPost3.postData("/shop/addWithdraw", json, mHandler, 3);
	}
	
	/**
	 * Sends the selected row's id as withdrawId; the reply comes back under code 4.
	 */
	private void postCancleTiXiang(int txid) {
		JSONObject json = new JSONObject();
		JSONObject data = new JSONObject();
		String id = MySession.getTimeStamp();
		try {
			json.put("id", id);
			json.put("caller", "ShopAndroid");
			json.put("sign", MySession.getSign(id));
			data.put("sellersn", MySession.getInstance().sellersn);
			data.put("shopId", MySession.getInstance().shopId);
			data.put("withdrawId", txid);
			json.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mPost4.postData("/shop/cancelWithdraw", json, mHandler, 4);
	}
}
