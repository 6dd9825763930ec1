// Replacement backend: the seller's shop.
package com.veltera.stub;

import java.util.Arrays;
import java.util.Base64;

import org.json.JSONArray;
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
				for (String key : new String[] {"name", "manager", "contact", "address", "officeHours", "introduce", "shopPicUrl", "scapeDesc", "cityId",
						"yyzzPicUrl", "swdjzPicUrl", "jingdu", "weidu"})
					shop.put(key, data.get(key));
				shop.put("districtId", data.getInt("regionId"));
				return ApiServer.ok(shop.getInt("id"));
			}
		});
		// one field of the seller's own shop: the contact and environment texts or the reservation switch, a boolean
		s.route("/shop/modifyShop", new ApiServer.Route() {
			public JSONObject handle(JSONObject data) throws Exception {
				JSONObject shop = ownShop(s, data);
				if (shop == null) return ApiServer.fail("300010", "店铺不存在");
				String field = data.optString("filed");
				Object content = data.opt("content");
				if (field.equals("reservation") ? !(content instanceof Boolean)
						: !Arrays.asList("contact", "scapeDesc").contains(field) || !(content instanceof String))
					return ApiServer.fail("300011", "修改内容无效");
				shop.put(field, content);
				return ApiServer.ok(null);
			}
		});
		// the shop's pictures, oldest first; a shop without any gets no data
		s.route("/shop/images", new ApiServer.Route() {
			public JSONObject handle(JSONObject data) throws Exception {
				if (s.find("shops", "id", data.optInt("shopId")) == null) return ApiServer.fail("300010", "店铺不存在");
				JSONArray rows = s.db.getJSONArray("shopImages"), list = new JSONArray();
				for (int i = 0; i < rows.length(); i++) {
					JSONObject row = rows.getJSONObject(i);
					if (row.getInt("shopId") == data.optInt("shopId"))
						list.put(new JSONObject().put("id", row.getInt("id")).put("ossUrl", row.getString("ossUrl")));
				}
				return ApiServer.ok(list.length() == 0 ? null : list);
			}
		});
		// a picture added to the seller's own shop, kept and served
		s.route("/shop/uploadImage", new ApiServer.Route() {
			public JSONObject handle(JSONObject data) throws Exception {
				if (ownShop(s, data) == null) return ApiServer.fail("300010", "店铺不存在");
				int id = s.nextId();
				byte[] image = Base64.getMimeDecoder().decode(data.optString("imageData"));
				String url = s.putFile("shop" + data.optInt("shopId") + "-pic" + id + data.optString("imageSuffix"), image);
				JSONObject row = new JSONObject().put("id", id).put("shopId", data.optInt("shopId")).put("ossUrl", url);
				s.db.getJSONArray("shopImages").put(row);
				return ApiServer.ok(new JSONObject().put("id", id).put("ossUrl", url));
			}
		});
		s.route("/shop/removeImage", new ApiServer.Route() {
			public JSONObject handle(JSONObject data) throws Exception {
				if (ownShop(s, data) == null) return ApiServer.fail("300010", "店铺不存在");
				JSONArray rows = s.db.getJSONArray("shopImages");
				for (int i = 0; i < rows.length(); i++) {
					JSONObject row = rows.getJSONObject(i);
					if (row.getInt("id") == data.optInt("imageId") && row.getInt("shopId") == data.optInt("shopId")) {
						rows.remove(i);
						s.files.remove(row.getString("ossUrl").substring((ApiServer.HOST + "/files/").length()));
						return ApiServer.ok(null);
					}
				}
				return ApiServer.fail("300012", "图片不存在");
			}
		});
	}

	/** The request's shop if it is the requesting seller's, or null. */
	private static JSONObject ownShop(ApiServer s, JSONObject data) throws Exception {
		JSONObject shop = s.find("shops", "id", data.optInt("shopId"));
		return shop != null && shop.getString("sellersn").equals(data.optString("sellersn")) ? shop : null;
	}
}
