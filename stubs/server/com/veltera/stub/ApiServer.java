// Replacement for the app's backend at https://api.example: a small HTTPS server answering the JSON
// paths the app posts to, with its state in memory, seeded from stubs/seed.json. Its certificate is
// the key store the build makes (javax.net.ssl.keyStore), which the tests' JVM also trusts.
package com.veltera.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.veltera.config.MyConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Requests come as {caller, sign, id, data}; the sign is checked, then the path's route answers
 * {"code":"200000","data":...} or another code with a "message". Files (pictures, the app update)
 * are served under /files/.
 */
public class ApiServer {
	public static final String OK = "200000";
	public static final String HOST = "https://api.example";

	/** Rows of a page. */
	public static final int PAGE_SIZE = 10;

	/** A filter on a table's rows. */
	public interface Match {
		boolean test(JSONObject row) throws Exception;
	}

	/** One path's handler: takes the request's data and answers the reply. */
	public interface Route {
		JSONObject handle(JSONObject data) throws Exception;
	}

	private static ApiServer sInstance;

	private final Map<String, Route> mRoutes = new HashMap<String, Route>();
	/** The whole backend state: the seed's tables, changed by the routes. */
	public JSONObject db;
	/** Served files by name, seeded from stubs/files and added by uploads. */
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/** Every path posted to, in order. */
	public final List<String> posted = Collections.synchronizedList(new ArrayList<String>());
	private int mNextId;

	/** Starts the server once, on the address api.example names, port 443; later calls reset it. */
	public static synchronized ApiServer start() throws Exception {
		if (sInstance == null) {
			ApiServer s = new ApiServer();
			s.reset();
			HttpsServer http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("api.example"), 443), 0);
			http.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
			http.createContext("/", new HttpHandler() {
				@Override
				public void handle(HttpExchange ex) {
					sInstance.serve(ex);
				}
			});
			http.start();
			sInstance = s;
		} else {
			sInstance.reset();
		}
		return sInstance;
	}

	/** Back to the seeded state, with each path's own route. */
	public synchronized void reset() throws Exception {
		mRoutes.clear();
		AccountRoutes.register(this);
		CityRoutes.register(this);
		ShopRoutes.register(this);
		OrderRoutes.register(this);
		AppRoutes.register(this);
		ServiceRoutes.register(this);
		MoneyRoutes.register(this);
		MessageRoutes.register(this);
		db = new JSONObject(new String(Files.readAllBytes(new File("stubs/seed.json").toPath()), "UTF-8"));
		files.clear();
		File[] seeded = new File("stubs/files").listFiles();
		if (seeded != null) {
			for (File f : seeded) files.put(f.getName(), Files.readAllBytes(f.toPath()));
		}
		posted.clear();
		mNextId = 1000;
	}

	public void route(String path, Route route) {
		mRoutes.put(path, route);
	}

	public synchronized int nextId() {
		return mNextId++;
	}

	/** Keeps a file and answers the URL it is served at. */
	public synchronized String putFile(String name, byte[] content) {
		files.put(name, content);
		return HOST + "/files/" + name;
	}

	public static JSONObject ok(Object data) throws Exception {
		JSONObject reply = new JSONObject().put("code", OK);
		if (data != null) reply.put("data", data);
		return reply;
	}

	public static JSONObject fail(String code, String message) throws Exception {
		return new JSONObject().put("code", code).put("message", message);
	}

	/** The first object of the table whose key has the value, or null. */
	public JSONObject find(String table, String key, Object value) throws Exception {
		JSONArray rows = db.getJSONArray(table);
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			if (String.valueOf(value).equals(row.optString(key, null))) return row;
		}
		return null;
	}

	/** Page data.pageNumber of the table's matching rows, newest first. */
	public JSONArray newestPage(String table, JSONObject data, Match match) throws Exception {
		JSONArray all = db.getJSONArray(table), page = new JSONArray();
		int skip = (data.optInt("pageNumber", 1) - 1) * PAGE_SIZE;
		for (int i = all.length() - 1; i >= 0 && page.length() < PAGE_SIZE; i--) {
			JSONObject row = all.getJSONObject(i);
			if (match.test(row) && skip-- <= 0) page.put(row);
		}
		return page;
	}

	public static String md5(String s) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : d) sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	private void serve(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body;
			String type = "application/json;charset=utf-8";
			if (path.startsWith("/files/")) {
				synchronized (this) {
					body = files.get(path.substring(7));
				}
				if (body == null) {
					ex.sendResponseHeaders(404, -1);
					ex.close();
					return;
				}
				type = "application/octet-stream";
			} else {
				posted.add(path);
				body = answer(path, read(ex.getRequestBody())).toString().getBytes("UTF-8");
			}
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, body.length);
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			ex.close();
		}
	}

	private JSONObject answer(String path, String request) throws Exception {
		JSONObject req = new JSONObject(request);
		String id = req.optString("id");
		if (!md5(MyConfig.APPKEY + id + MyConfig.APPSECRET).equals(req.optString("sign"))) {
			return fail("400001", "签名错误");
		}
		Route route = mRoutes.get(path);
		if (route == null) return fail("404000", "接口不存在");
		JSONObject data = req.optJSONObject("data");
		synchronized (this) {
			return route.handle(data == null ? new JSONObject() : data);
		}
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
		return out.toString("UTF-8");
	}
}
