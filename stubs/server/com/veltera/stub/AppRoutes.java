// Replacement backend: the app's versions and the users' feedback.
package com.veltera.stub;

import org.json.JSONArray;
import org.json.JSONObject;

class AppRoutes {
	static void register(final ApiServer s) {
		// the version held for the app type and client, with its download address
		s.route("/version/app", new ApiServer.Route() {
			public JSONObject handle(JSONObject data) throws Exception {
				JSONArray all = s.db.getJSONArray("versions");
				for (int i = 0; i < all.length(); i++) {
					JSONObject v = all.getJSONObject(i);
					if (v.getString("appType").equals(data.optString("appType")) && v.getString("client").equals(data.optString("client")))
						return ApiServer.ok(new JSONObject().put("version", v.getString("version"))
								.put("downloadUrl", v.getString("downloadUrl")).put("forceUpdate", v.getBoolean("forceUpdate")));
				}
				return ApiServer.fail("500001", "没有该应用的版本");
			}
		});
		// kept as sent, with the device and client type
		s.route("/feedback/post", new ApiServer.Route() {
			public JSONObject handle(JSONObject data) throws Exception {
				s.db.getJSONArray("feedbacks").put(new JSONObject().put("id", s.nextId()).put("devicesn", data.optString("devicesn"))
						.put("clientType", data.optString("clientType")).put("content", data.optString("content")));
				return ApiServer.ok(null);
			}
		});
	}
}
