// Replacement backend: the service catalogue and the services each shop offers.
package com.veltera.stub;

import org.json.JSONArray;
import org.json.JSONObject;

class ServiceRoutes {
	static void register(final ApiServer s) {
		// the shop's services, split by their category's id (1 to 3)
		s.route("/shop/services", new ApiServer.Route() {
			public JSONObject handle(JSONObject data) throws Exception {
				JSONObject reply = new JSONObject();
				for (int c = 1; c <= 3; c++) reply.put("category" + c + "Services", new JSONArray());
				JSONArray owned = s.db.getJSONArray("shopServices");
				for (int i = 0; i < owned.length(); i++) {
					JSONObject o = owned.getJSONObject(i);
					if (o.getInt("shopId") != data.optInt("shopId")) continue;
					JSONObject svc = s.find("services", "id", o.getInt("serviceId"));
					reply.getJSONArray("category" + svc.getInt("categoryId") + "Services").put(new JSONObject().put("id", svc.getInt("id")));
				}
				return ApiServer.ok(reply);
			}
		});
		// every category in order, each with its services
		s.route("/category/getAll", new ApiServer.Route() {
			public JSONObject handle(JSONObject data) throws Exception {
				JSONArray cats = s.db.getJSONArray("categories");
				JSONArray svcs = s.db.getJSONArray("services");
				JSONArray reply = new JSONArray();
				for (int i = 0; i < cats.length(); i++) {
					JSONArray list = new JSONArray();
					for (int j = 0; j < svcs.length(); j++) {
						JSONObject svc = svcs.getJSONObject(j);
						if (svc.getInt("categoryId") == cats.getJSONObject(i).getInt("id"))
							list.put(new JSONObject().put("id", svc.getInt("id")).put("name", svc.getString("name")));
					}
					reply.put(new JSONObject().put("services", list));
				}
				return ApiServer.ok(reply);
			}
		});
		s.route("/shop/addService", new ApiServer.Route() {
			public JSONObject handle(JSONObject data) throws Exception {
				if (s.find("services", "id", data.optInt("serviceId")) == null) return ApiServer.fail("300030", "服务不存在");
				if (index(s, data) < 0)
					s.db.getJSONArray("shopServices").put(new JSONObject().put("shopId", data.optInt("shopId")).put("serviceId", data.optInt("serviceId")));
				return ApiServer.ok(null);
			}
		});
		s.route("/shop/removeService", new ApiServer.Route() {
			public JSONObject handle(JSONObject data) throws Exception {
				int i = index(s, data);
				if (i < 0) return ApiServer.fail("300031", "未提供该服务");
				s.db.getJSONArray("shopServices").remove(i);
				return ApiServer.ok(null);
			}
		});
	}

	/** The row of the request's shop and service in shopServices, or -1. */
	private static int index(ApiServer s, JSONObject data) throws Exception {
		JSONArray owned = s.db.getJSONArray("shopServices");
		for (int i = 0; i < owned.length(); i++) {
			JSONObject o = owned.getJSONObject(i);
			if (o.getInt("shopId") == data.optInt("shopId") && o.getInt("serviceId") == data.optInt("serviceId")) return i;
		}
		return -1;
	}
}
