// Replacement backend: the seller's shop.
package com.veltera.stub;

import org.json.JSONObject;

class ShopRoutes {
	static void register(final ApiServer s) {
		s.route("/shop/getInfo", new ApiServer.Route() {
			public JSONObject handle(JSONObject data) throws Exception {
				JSONObject shop = s.find("shops", "id", data.optInt("shopId"));
				if (shop == null) return ApiServer.fail("300010", "店铺不存在");
				return ApiServer.ok(new JSONObject().put("shopDetail", shop));
			}
		});
	}
}
