// Replacement backend: the seller's orders.
package com.veltera.stub;

import org.json.JSONArray;
import org.json.JSONObject;

class OrderRoutes {
	static final int PAGE_SIZE = 10;

	static void register(final ApiServer s) {
		list(s, "/seller/order/unConfirmList", 2);
		list(s, "/seller/order/unFilledList", 4);
		list(s, "/seller/order/filledList", 5);
	}

	/** One page of the seller's orders in a state, newest first; total is the page's count. */
	private static void list(final ApiServer s, String path, final int status) {
		s.route(path, new ApiServer.Route() {
			public JSONObject handle(JSONObject data) throws Exception {
				JSONArray all = s.db.getJSONArray("orders");
				JSONArray page = new JSONArray();
				int skip = (data.optInt("pageNumber", 1) - 1) * PAGE_SIZE;
				for (int i = all.length() - 1; i >= 0 && page.length() < PAGE_SIZE; i--) {
					JSONObject o = all.getJSONObject(i);
					if (o.getInt("status") != status || !o.getString("sellersn").equals(data.optString("sellersn")))
						continue;
					if (skip-- > 0) continue;
					page.put(o);
				}
				return ApiServer.ok(new JSONObject().put("total", page.length()).put("orders", page));
			}
		});
	}
}
