// Replacement backend: the cities.
package com.veltera.stub;

import org.json.JSONArray;
import org.json.JSONObject;

class CityRoutes {
	static void register(final ApiServer s) {
		// every city the server knows, open or not
		s.route("/city/openList", new ApiServer.Route() {
			public JSONObject handle(JSONObject data) throws Exception {
				return ApiServer.ok(s.db.getJSONArray("cities"));
			}
		});
		// the regions (districts) of a city
		s.route("/city/region", new ApiServer.Route() {
			public JSONObject handle(JSONObject data) throws Exception {
				JSONArray all = s.db.getJSONArray("regions"), regions = new JSONArray();
				for (int i = 0; i < all.length(); i++) {
					if (all.getJSONObject(i).getInt("cityId") == data.optInt("cityId")) regions.put(all.getJSONObject(i));
				}
				return ApiServer.ok(regions);
			}
		});
	}
}
