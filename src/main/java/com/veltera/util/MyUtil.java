/*
 * Static helpers: a mobile-number format check, two lookups from integer status codes to fixed
 * display labels, full-width to half-width text conversion, and a wrapper that puts request data
 * into a signed envelope before passing it to MyHttpPost.
 */
package com.veltera.util;

import android.os.Handler;

import com.veltera.config.MySession;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MyUtil {
	public static boolean isMobileNum(String mobiles) {
		// Accepts exactly 11 digits: a three-digit prefix (13x, 15x except 154, 18x, 176 to 178,
		// 147 or 145) followed by eight digits. For example, 13812345678 matches.
		Pattern p = Pattern
				.compile("^((13[0-9])|(15[^4,\\D])|(18[0-9])|17[6-8]|147|145)\\d{8}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}
	
	public static String getTiXiangStatus(int id) {
		// Codes outside -1 to 4 match no branch and return null.
		String str = null;
		if (id == -1) {
			str = "已取消";
		} else if (id == 0) {
			str = "新增";
		} else if (id == 1) {
			str = "已受理";
		} else if (id == 2) {
			str = "成功";
		} else if (id == 3) {
			str = "失败";
		} else if (id == 4){
			str = "拒绝受理";
		}
		return str;
	}
	
	public static String getStatus(int id) {
		// Only 1 to 7 and 9 have labels; 8 and any other code return null.
		String str = null;
		if (id == 1) {
			str = "待支付";
		} else if (id == 2) {
			str = "待确认";
		} else if (id == 3) {
			str = "已取消";			
		} else if (id == 4){
			str = "未消费";
		} else if (id == 5){
			str = "已消费";
		} else if (id == 6){
			str = "退费中";
		} else if (id == 7){
			str = "退款成功";
		} else if (id == 9){
			str = "已评价";
		}
		return str;
	}

	// converts full-width characters to their half-width forms
	public static String ToDBC(String input) {
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			// The ideographic space, 12288, becomes an ordinary space, 32.
			if (c[i] == 12288) {
				c[i] = (char) 32;
				continue;
			}
			// Code points 65281 to 65374 shift down by 65248 to 33 to 126; for example, 65281
			// becomes 33, which is '!'.
			if (c[i] > 65280 && c[i] < 65375)
				c[i] = (char) (c[i] - 65248);
		}
		return new String(c);
	}		
	
	public static void postData(String interfaceName, MyHttpPost post, Handler handler, JSONObject obj, int msgid){		
		// The value from MySession.getTimeStamp() is used both as the envelope id and as the input
		// to getSign.
		String id = MySession.getTimeStamp();    	            		
		String sign = MySession.getSign(id);
		JSONObject oobj = new JSONObject();
		try {
			oobj.put("caller", "ShopAndroid");
			oobj.put("sign", sign);
			oobj.put("id", id);
			oobj.put("data", obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}						           	
    	// If a put throws, the exception is only printed and the partly filled envelope is still
    	// posted.
    	post.postData(interfaceName, oobj, handler, msgid);  
	}
}
