// Replacement backend: the seller's shop.
package com.veltera.stub;

import java.util.Base64;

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
		// a picture of a seller's submission, kept and served; the reply is its URL
		s.route("/shop/postImage", new ApiServer.Route() {
			public JSONObject handle(JSONObject data) throws Exception {
				if (s.find("sellers", "sellersn", data.optString("sellersn")) == null) return ApiServer.fail("300003", "商家不存在");
				byte[] image = Base64.getMimeDecoder().decode(data.optString("imageData"));
				return ApiServer.ok(s.putFile("shop" + s.nextId() + data.optString("imageSuffix"), image));
			}
		});
		// the seller's shop (a new one, or his refused one again) waiting for review; the reply is its id
		s.route("/shop/postInfo", new ApiServer.Route() {
			public JSONObject handle(JSONObject data) throws Exception {
				String sellersn = data.optString("sellersn");
				if (s.find("sellers", "sellersn", sellersn) == null) return ApiServer.fail("300003", "商家不存在");
				JSONObject shop = s.find("shops", "sellersn", sellersn);
				if (shop == null) {
					shop = new JSONObject().put("id", s.nextId()).put("sellersn", sellersn).put("reservation", false);
					s.db.getJSONArray("shops").put(shop);
				}
				shop.put("status", 0).remove("auditOpinion");
				for (String key : new String[] {"name", "manager", "contact", "address", "officeHours", "introduce", "shopPicUrl", "scapeDesc", "cityId"})
					shop.put(key, data.get(key));
				shop.put("districtId", data.getInt("regionId"));
				return ApiServer.ok(shop.getInt("id"));
			}
		});
	}
}
