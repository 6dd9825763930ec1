/*
 * Shows one order and runs a single action on it. onCreate reads the extras, shows the status the
 * caller passed, then posts /seller/order/detail with what 1 so mHandler can fill the fields from
 * the server. The button posts to consume or confirm with what 2, using the same body built by
 * post. mConsume decides the URL, the button text, which status shows the button and whether the
 * voucher code is sent.
 */
package com.veltera.seller;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.veltera.config.MySession;
import com.veltera.util.MyHttpPost;
import com.veltera.util.MyUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One order, loaded by its ordersn. From the order list (status, ordersn, payway) it confirms an
 * order that waits for confirmation; from the voucher page (bconsume, ordersn, pzmcode) it consumes
 * the order with the voucher code. Success returns RESULT_OK and closes.
 */
public class ActivityOrderDetail extends Activity {
	/**
	 * Set from the "bconsume" extra; when that extra is absent, the screen is in confirm mode.
	 */
	private boolean mConsume;
	private String mOrdersn;
	private String mPzmCode;
	private Button mConfirmBt;
	/**
	 * Two posts let the detail and the action each keep their own response, read by the matching
	 * what.
	 */
	private MyHttpPost mPost = new MyHttpPost(); // 订单详情
	private MyHttpPost mPost2 = new MyHttpPost(); // 确认或消费

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				try {
					JSONObject obj = new JSONObject(mPost.getResponse());
					if (obj.getString("code").equals("200000")) {
						JSONObject o = obj.getJSONObject("data");
						setText(R.id.ordernum, "订单号：" + o.getString("ordersn"));
						setText(R.id.name, o.getString("service"));
						setText(R.id.man, "车主：" + o.getString("username"));
						setText(R.id.contact, "电话：" + o.getString("mobile"));
						String yytime = o.getString("planToTime");
						// The server may send an empty string or the text "null" for no
						// appointment time; both show as any time.
						setText(R.id.yytime, "预约：" + (yytime.isEmpty() || yytime.equals("null") ? "随时" : yytime));
						setText(R.id.ordertime, "下单：" + o.getString("createTime"));
						setText(R.id.money, Double.toString(o.getDouble("totalMoney")) + "元");
						// The server's status replaces the one from the extras, so the button
						// follows the order's current state.
						showStatus(o.getInt("status"), o.getString("payWay"));
					} else {
						Toast.makeText(ActivityOrderDetail.this, obj.getString("message"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (msg.what == 2) {
				try {
					JSONObject obj = new JSONObject(mPost2.getResponse());
					if (obj.getString("code").equals("200000")) {
						Toast.makeText(ActivityOrderDetail.this, mConsume ? "消费成功" : "接单成功", Toast.LENGTH_SHORT).show();
						setResult(RESULT_OK);
						finish();
					} else {
						Toast.makeText(ActivityOrderDetail.this, obj.getString("message"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);
		Bundle bd = getIntent().getExtras();
		mConsume = bd.getBoolean("bconsume", false);
		mOrdersn = bd.getString("ordersn");
		mPzmCode = bd.getString("pzmcode");

		findViewById(R.id.return_bt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mConfirmBt = (Button) findViewById(R.id.confirm_bt);
		mConfirmBt.setText(mConsume ? "确认消费" : "确认接单");
		mConfirmBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				post(mConsume ? "/seller/order/consume" : "/seller/order/confirm", mPost2, 2);
			}
		});
		// What the list knew shows until the order loads.
		showStatus(bd.getInt("status"), bd.getString("payway"));
		post("/seller/order/detail", mPost, 1);
	}

	private void setText(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}

	/** Only a waiting order (2) can be confirmed, and only an unconsumed one (4) consumed. */
	private void showStatus(int status, String payway) {
		setText(R.id.status, MyUtil.getStatus(status));
		// The constant is compared first, so a null payway just shows a blank.
		setText(R.id.payway, "OFFLINE".equals(payway) ? "【到店支付】" : " ");
		// In consume mode, status 4 shows the button and any other status hides it; in confirm
		// mode the same holds for status 2.
		mConfirmBt.setVisibility(status == (mConsume ? 4 : 2) ? View.VISIBLE : View.GONE);
	}

	private void post(String url, MyHttpPost post, int what) {
		JSONObject data = new JSONObject();
		try {
			data.put("sellersn", MySession.getInstance().sellersn);
			data.put("ordersn", mOrdersn);
			// Only consume sends orderCode; detail and confirm send just sellersn and ordersn.
			if (mConsume) {
				data.put("orderCode", mPzmCode);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		MyUtil.postData(url, post, mHandler, data, what);
	}
}
