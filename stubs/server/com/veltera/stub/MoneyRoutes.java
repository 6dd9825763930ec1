// Replacement backend: each shop's balance and its withdrawals.
package com.veltera.stub;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

class MoneyRoutes {
	static final String[] FIGURES = { "available", "frozen", "online", "withdraw", "offline", "total" };

	static void register(final ApiServer s) {
		s.route("/shop/balance", new ApiServer.Route() {
			public JSONObject handle(JSONObject data) throws Exception {
				JSONObject b = s.find("balances", "shopId", data.optInt("shopId"));
				if (b == null) return ApiServer.fail("300010", "店铺不存在");
				return ApiServer.ok(new JSONObject(b, FIGURES));
			}
		});
		// one page of the shop's withdrawals, newest first
		s.route("/shop/withdraws", new ApiServer.Route() {
			public JSONObject handle(final JSONObject data) throws Exception {
				JSONArray rows = s.newestPage("withdraws", data, new ApiServer.Match() {
					public boolean test(JSONObject w) throws Exception {
						return w.getInt("shopId") == data.optInt("shopId");
					}
				}), page = new JSONArray();
				for (int i = 0; i < rows.length(); i++)
					page.put(new JSONObject(rows.getJSONObject(i), new String[] { "id", "accountType", "accountName", "money", "remark", "status", "createTime" }));
				return ApiServer.ok(new JSONObject().put("lists", page));
			}
		});
		// a new withdrawal (status 0) whose sum moves from available to frozen
		s.route("/shop/addWithdraw", new ApiServer.Route() {
			public JSONObject handle(JSONObject data) throws Exception {
				JSONObject b = s.find("balances", "shopId", data.optInt("shopId"));
				if (b == null) return ApiServer.fail("300010", "店铺不存在");
				double money = data.optDouble("money");
				if (money > b.getDouble("available")) return ApiServer.fail("300020", "提现金额不能大于可取余额");
				s.db.getJSONArray("withdraws").put(new JSONObject(data, new String[] { "accountType", "accountName", "accountNumber", "money", "remark" })
						.put("id", s.nextId()).put("shopId", data.optInt("shopId")).put("status", 0)
						.put("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())));
				move(b, money);
				return ApiServer.ok(null);
			}
		});
		// only a new withdrawal (status 0) can be cancelled; its sum goes back to available
		s.route("/shop/cancelWithdraw", new ApiServer.Route() {
			public JSONObject handle(JSONObject data) throws Exception {
				JSONObject w = s.find("withdraws", "id", data.optInt("withdrawId"));
				if (w == null || w.getInt("shopId") != data.optInt("shopId") || w.getInt("status") != 0)
					return ApiServer.fail("300021", "该提现申请不能取消");
				w.put("status", -1);
				move(s.find("balances", "shopId", data.optInt("shopId")), -w.getDouble("money"));
				return ApiServer.ok(null);
			}
		});
	}

	/** Moves a sum from available to frozen (a negative sum moves it back). */
	private static void move(JSONObject b, double money) throws Exception {
		b.put("available", b.getDouble("available") - money).put("frozen", b.getDouble("frozen") + money);
	}
}
