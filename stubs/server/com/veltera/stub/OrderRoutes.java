// Replacement backend: the seller's orders.
package com.veltera.stub;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

class OrderRoutes {
	static void register(final ApiServer s) {
		list(s, "/seller/order/unConfirmList", 2);
		list(s, "/seller/order/unFilledList", 4);
		list(s, "/seller/order/filledList", 5);
		s.route("/shop/authCode", new ApiServer.Route() {
			public JSONObject handle(JSONObject data) throws Exception {
				JSONArray all = s.db.getJSONArray("orders");
				for (int i = 0; i < all.length(); i++) {
					JSONObject o = all.getJSONObject(i);
					if (o.getString("sellersn").equals(data.optString("sellersn")) && o.getString("orderCode").equals(data.optString("orderCode")))
						return ApiServer.ok(o.getString("ordersn"));
				}
				return ApiServer.fail("400301", "凭证码错误");
			}
		});
		s.route("/seller/order/detail", new ApiServer.Route() {
			public JSONObject handle(JSONObject data) throws Exception {
				JSONObject o = order(s, data), d = new JSONObject();
				if (o == null) return ApiServer.fail("400302", "订单不存在");
				for (String k : new String[] { "ordersn", "service", "username", "mobile", "status", "payWay", "planToTime", "createTime", "totalMoney" })
					d.put(k, o.get(k));
				return ApiServer.ok(d);
			}
		});
		s.route("/seller/order/confirm", new ApiServer.Route() {
			public JSONObject handle(JSONObject data) throws Exception {
				JSONObject o = order(s, data);
				if (o == null || o.getInt("status") != 2) return ApiServer.fail("400303", "订单不能确认");
				o.put("status", 4);
				return ApiServer.ok(null);
			}
		});
		s.route("/seller/order/consume", new ApiServer.Route() {
			public JSONObject handle(JSONObject data) throws Exception {
				JSONObject o = order(s, data);
				if (o == null || o.getInt("status") != 4 || !o.getString("orderCode").equals(data.optString("orderCode")))
					return ApiServer.fail("400304", "订单不能消费");
				o.put("status", 5).put("actualToTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
				return ApiServer.ok(null);
			}
		});
	}

	/** The seller's order named by data's ordersn, or null. */
	private static JSONObject order(ApiServer s, JSONObject data) throws Exception {
		JSONObject o = s.find("orders", "ordersn", data.optString("ordersn"));
		return o != null && o.getString("sellersn").equals(data.optString("sellersn")) ? o : null;
	}

	/** One page of the seller's orders in a state, newest first; total is the page's count. */
	private static void list(final ApiServer s, String path, final int status) {
		s.route(path, new ApiServer.Route() {
			public JSONObject handle(final JSONObject data) throws Exception {
				JSONArray page = s.newestPage("orders", data, new ApiServer.Match() {
					public boolean test(JSONObject o) throws Exception {
						return o.getInt("status") == status && o.getString("sellersn").equals(data.optString("sellersn"));
					}
				});
				return ApiServer.ok(new JSONObject().put("total", page.length()).put("orders", page));
			}
		});
	}
}
