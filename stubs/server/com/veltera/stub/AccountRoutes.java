// Replacement backend: device sign-in and the seller's account.
package com.veltera.stub;

import cn.smssdk.SMSSDK;

import org.json.JSONObject;

class AccountRoutes {
	static void register(final ApiServer s) {
		// a new device record; its devicesn is the reply's data
		s.route("/device/signIn", new ApiServer.Route() {
			public JSONObject handle(JSONObject data) throws Exception {
				String devicesn = "D" + s.nextId();
				s.db.getJSONArray("devices").put(new JSONObject(data.toString()).put("devicesn", devicesn));
				return ApiServer.ok(devicesn);
			}
		});
		s.route("/seller/login", new ApiServer.Route() {
			public JSONObject handle(JSONObject data) throws Exception {
				JSONObject seller = s.find("sellers", "mobile", data.optString("mobile"));
				if (seller == null) return ApiServer.fail("300001", "该手机号未注册");
				if (!seller.getString("password").equals(data.optString("password")))
					return ApiServer.fail("300002", "密码错误");
				JSONObject reply = new JSONObject().put("sellersn", seller.getString("sellersn"))
						.put("mobile", seller.getString("mobile"));
				JSONObject shop = s.find("shops", "sellersn", seller.getString("sellersn"));
				if (shop == null) return ApiServer.ok(reply.put("shopStatus", 4));
				reply.put("shopId", shop.getInt("id")).put("shopStatus", shop.getInt("status"));
				if (shop.has("auditOpinion")) reply.put("auditOpinion", shop.getString("auditOpinion"));
				return ApiServer.ok(reply);
			}
		});
		// data: whether the number is registered
		s.route("/seller/checkMobile", new ApiServer.Route() {
			public JSONObject handle(JSONObject data) throws Exception {
				return ApiServer.ok(s.find("sellers", "mobile", data.optString("mobile")) != null);
			}
		});
		// a new seller without a shop; data: its sellersn
		s.route("/seller/register", new ApiServer.Route() {
			public JSONObject handle(JSONObject data) throws Exception {
				String mobile = data.optString("mobile");
				if (s.find("sellers", "mobile", mobile) != null) return ApiServer.fail("300003", "该手机号已注册");
				String sellersn;
				do sellersn = "S" + s.nextId(); while (s.find("sellers", "sellersn", sellersn) != null); // one no seller holds
				s.db.getJSONArray("sellers").put(new JSONObject().put("sellersn", sellersn).put("mobile", mobile)
						.put("password", data.optString("password")));
				return ApiServer.ok(sellersn);
			}
		});
		s.route("/user/resetPassword", new ApiServer.Route() {
			public JSONObject handle(JSONObject data) throws Exception {
				JSONObject seller = s.find("sellers", "mobile", data.optString("mobile"));
				if (seller == null) return ApiServer.fail("300001", "该手机号未注册");
				// the SMS code sent to the number, checked with the SMS service
				if (!SMSSDK.verify("86", seller.getString("mobile"), data.optString("code")))
					return ApiServer.fail("300005", "验证码错误");
				seller.put("password", data.optString("newPassword"));
				return ApiServer.ok(null);
			}
		});
		s.route("/seller/changePassword", new ApiServer.Route() {
			public JSONObject handle(JSONObject data) throws Exception {
				JSONObject seller = s.find("sellers", "mobile", data.optString("mobile"));
				if (seller == null) return ApiServer.fail("300001", "该手机号未注册");
				if (!seller.getString("password").equals(data.optString("oldPassword")))
					return ApiServer.fail("300004", "原密码错误");
				seller.put("password", data.optString("newPassword"));
				return ApiServer.ok(null);
			}
		});
	}
}
