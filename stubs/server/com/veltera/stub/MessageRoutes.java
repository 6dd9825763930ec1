// Replacement backend: the buy / sell / call board, its pictures, likes and comments.
package com.veltera.stub;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

class MessageRoutes {
	static final String[] KEYS = { "id", "dataType", "pubUsername", "content", "avatarUrl", "imageSize", "createTime", "likes", "images" };

	static void register(final ApiServer s) {
		// the board: open messages of a city (and those visible nationwide) or of all cities (-1)
		s.route("/message/filter", new ApiServer.Route() {
			public JSONObject handle(final JSONObject data) throws Exception {
				final int city = data.optInt("cityId", -1);
				return ApiServer.ok(page(s, data, new ApiServer.Match() {
					public boolean test(JSONObject m) throws Exception {
						return !m.optBoolean("unshelved") && (city == -1 || m.getInt("cityId") == city || m.getInt("cityId") == -1)
								&& (!data.has("regionId") || m.getInt("regionId") == data.getInt("regionId"));
					}
				}));
			}
		});
		// the seller's own messages
		s.route("/message/myList", new ApiServer.Route() {
			public JSONObject handle(final JSONObject data) throws Exception {
				return ApiServer.ok(new JSONObject().put("messages", page(s, data, new ApiServer.Match() {
					public boolean test(JSONObject m) throws Exception {
						return m.getString("sellersn").equals(data.optString("sellersn"));
					}
				})));
			}
		});
		s.route("/message/myDelete", new ApiServer.Route() {
			public JSONObject handle(JSONObject data) throws Exception {
				JSONArray all = s.db.getJSONArray("messages");
				for (int i = 0; i < all.length(); i++) {
					JSONObject m = all.getJSONObject(i);
					if (m.getInt("id") == data.optInt("messageId") && m.getString("sellersn").equals(data.optString("sellersn"))) {
						all.remove(i);
						return ApiServer.ok(null);
					}
				}
				return ApiServer.fail("300040", "信息不存在");
			}
		});
		// taken off the board, still in the seller's list
		s.route("/message/unShelve", new ApiServer.Route() {
			public JSONObject handle(JSONObject data) throws Exception {
				JSONObject m = s.find("messages", "id", data.optInt("messageId"));
				if (m == null || !m.getString("sellersn").equals(data.optString("sellersn"))) return ApiServer.fail("300040", "信息不存在");
				m.put("unshelved", true);
				return ApiServer.ok(null);
			}
		});
		// one like per device (the device signed in under devicesn, whichever sign-in)
		s.route("/message/doLike", new ApiServer.Route() {
			public JSONObject handle(JSONObject data) throws Exception {
				JSONObject m = s.find("messages", "id", data.optInt("messageId"));
				if (m == null) return ApiServer.fail("300040", "信息不存在");
				JSONObject device = s.find("devices", "devicesn", data.optString("devicesn"));
				String key = m.getInt("id") + "/" + (device == null ? data.optString("devicesn") : device.optString("imei"));
				if (s.find("likes", "key", key) != null) return ApiServer.fail("300041", "已经赞过了");
				s.db.getJSONArray("likes").put(new JSONObject().put("key", key));
				m.put("likes", m.getInt("likes") + 1);
				return ApiServer.ok(null);
			}
		});
		// a new message without pictures yet; the reply is its id
		s.route("/message/publish", new ApiServer.Route() {
			public JSONObject handle(JSONObject data) throws Exception {
				String name = name(s, data.optString("sellersn"));
				if (name == null) return ApiServer.fail("300003", "商家不存在");
				int id = s.nextId();
				s.db.getJSONArray("messages").put(new JSONObject(data, new String[] { "sellersn", "dataType", "content" }).put("id", id)
						.put("cityId", data.optInt("cityId", -1)).put("regionId", data.optInt("regionId", -1)).put("pubUsername", name)
						.put("avatarUrl", JSONObject.NULL).put("createTime", now()).put("likes", 0).put("images", new JSONArray()).put("imageSize", 0));
				return ApiServer.ok(id);
			}
		});
		// a picture of a message, kept, served and added to it
		s.route("/message/uploadImage", new ApiServer.Route() {
			public JSONObject handle(JSONObject data) throws Exception {
				JSONObject m = s.find("messages", "id", data.optInt("messageId"));
				if (m == null) return ApiServer.fail("300040", "信息不存在");
				byte[] image = Base64.getMimeDecoder().decode(data.optString("imageData"));
				String url = s.putFile("msg" + m.getInt("id") + "-" + data.optInt("imageIndex") + data.optString("imageSuffix"), image);
				JSONArray images = m.getJSONArray("images").put(new JSONObject().put("ossUrl", url));
				m.put("imageSize", images.length());
				return ApiServer.ok(url);
			}
		});
		// one page of a message's comments, newest first
		s.route("/message/comments", new ApiServer.Route() {
			public JSONObject handle(final JSONObject data) throws Exception {
				if (s.find("messages", "id", data.optInt("messageId")) == null) return ApiServer.fail("300040", "信息不存在");
				JSONArray rows = s.newestPage("comments", data, new ApiServer.Match() {
					public boolean test(JSONObject c) throws Exception {
						return c.getInt("messageId") == data.optInt("messageId");
					}
				}), page = new JSONArray();
				for (int i = 0; i < rows.length(); i++)
					page.put(new JSONObject(rows.getJSONObject(i), new String[] { "nickName", "nickAvatar", "content", "createTime" }));
				return ApiServer.ok(page);
			}
		});
		s.route("/message/postComment", new ApiServer.Route() {
			public JSONObject handle(JSONObject data) throws Exception {
				String name = name(s, data.optString("sellersn"));
				if (name == null) return ApiServer.fail("300003", "商家不存在");
				if (s.find("messages", "id", data.optInt("messageId")) == null) return ApiServer.fail("300040", "信息不存在");
				s.db.getJSONArray("comments").put(new JSONObject().put("messageId", data.optInt("messageId")).put("nickName", name)
						.put("nickAvatar", JSONObject.NULL).put("content", data.optString("content")).put("createTime", now()));
				return ApiServer.ok(null);
			}
		});
	}

	/** One page of the matching messages (and of the type asked for), newest first, with their comment counts. */
	static JSONArray page(ApiServer s, final JSONObject data, final ApiServer.Match match) throws Exception {
		JSONArray rows = s.newestPage("messages", data, new ApiServer.Match() {
			public boolean test(JSONObject m) throws Exception {
				return match.test(m) && (!data.has("dataType") || m.getString("dataType").equals(data.getString("dataType")));
			}
		}), page = new JSONArray();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject m = rows.getJSONObject(i);
			int comments = 0;
			JSONArray cs = s.db.getJSONArray("comments");
			for (int j = 0; j < cs.length(); j++)
				if (cs.getJSONObject(j).getInt("messageId") == m.getInt("id")) comments++;
			page.put(new JSONObject(m, KEYS).put("comments", comments));
		}
		return page;
	}

	/** The name a seller posts under: his shop's, or his number without a shop; null for no seller. */
	static String name(ApiServer s, String sellersn) throws Exception {
		JSONObject seller = s.find("sellers", "sellersn", sellersn), shop = s.find("shops", "sellersn", sellersn);
		return seller == null ? null : shop == null ? seller.getString("mobile") : shop.getString("name");
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}
}
