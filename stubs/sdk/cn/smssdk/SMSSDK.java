// Stand-in for the SMS SDK: makes a code for a number, "sends" it to the log as an SMS would
// show it, and checks a submitted code, for the app and, as the SMS service would, for the backend.
package cn.smssdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class SMSSDK {
	public static final int RESULT_COMPLETE = -1;
	public static final int RESULT_ERROR = 0;
	public static final int EVENT_GET_VERIFICATION_CODE = 2;
	public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;

	private static final ArrayList<EventHandler> sHandlers = new ArrayList<EventHandler>();
	private static final HashMap<String, String> sCodes = new HashMap<String, String>();
	private static final Random sRandom = new Random();

	public static void initSDK(Context context, String appKey, String appSecret) {
	}

	public static synchronized void registerEventHandler(EventHandler handler) {
		sHandlers.add(handler);
	}

	public static synchronized void unregisterAllEventHandler() {
		sHandlers.clear();
	}

	public static void getVerificationCode(String country, String phone) {
		String code = String.format("%04d", sRandom.nextInt(10000));
		synchronized (SMSSDK.class) {
			sCodes.put(country + phone, code);
		}
		Log.i("SMSSDK", "SMS to +" + country + " " + phone + ": 验证码 " + code);
		fire(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, null);
	}

	public static void submitVerificationCode(String country, String phone, String code) {
		if (verify(country, phone, code)) {
			fire(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, phone);
		} else {
			fire(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR, new Throwable("wrong verification code"));
		}
	}

	/** Whether the code is the one last sent to the number. */
	public static synchronized boolean verify(String country, String phone, String code) {
		String sent = sCodes.get(country + phone);
		return sent != null && sent.equals(code);
	}

	private static void fire(int event, int result, Object data) {
		ArrayList<EventHandler> handlers;
		synchronized (SMSSDK.class) {
			handlers = new ArrayList<EventHandler>(sHandlers);
		}
		for (EventHandler h : handlers) {
			h.afterEvent(event, result, data);
		}
	}
}
