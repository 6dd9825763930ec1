// Replacement backend: the cities.
package com.veltera.stub;

import org.json.JSONObject;

class CityRoutes {
	static void register(final ApiServer s) {
		// every city the server knows, open or not
		s.route("/city/openList", new ApiServer.Route() {
			public JSONObject handle(JSONObject data) throws Exception {
				return ApiServer.ok(s.db.getJSONArray("cities"));
			}
		});
	}
}
