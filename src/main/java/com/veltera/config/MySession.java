package com.veltera.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.UUID;

/**
 * The process-wide session: device facts, the logged-in seller, the chosen and the located city,
 * and the helpers that sign each request.
 */
public class MySession {
	private static final String PREFS = "session";
	private static MySession sInstance;

	public String devicesn, imei, sn, phoneBrand, phoneModel, phonePlatform, jpushId;
	public String mobile, password, sellersn;
	public int shopId = -1, shopStatus;
	private boolean mIsLogin;
	private Context mContext;

	public CityInfo mCityInfo;
	public CityInfo mUserCurCity = new CityInfo();
	public boolean mIsUserSelectCity;
	public ArrayList<CityQuyu> mCityQuyu;

	public static synchronized MySession getInstance() {
		if (sInstance == null) sInstance = new MySession();
		return sInstance;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Reads the saved account and the device facts; the push alias is made once per install.
	 */
	public void getUserAndPhoneInfo(Context context) {
		mContext = context.getApplicationContext();
		SharedPreferences sp = prefs(context);
		mobile = sp.getString("mobile", null);
		password = sp.getString("password", null);
		jpushId = sp.getString("jpushId", null);
		if (jpushId == null) {
			jpushId = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("jpushId", jpushId).commit();
		}
		imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		sn = Build.SERIAL;
		phoneBrand = Build.BRAND;
		phoneModel = Build.MODEL;
		phonePlatform = "Android " + Build.VERSION.RELEASE;
	}

	/** Keeps mobile and password for the automatic login of the next start. */
	public void setUsernamePassword(Context context) {
		prefs(context).edit().putString("mobile", mobile).putString("password", password).commit();
	}

	public void setIsLogin(boolean isLogin) {
		mIsLogin = isLogin;
	}

	public boolean getIsLogin() {
		return mIsLogin;
	}

	/** Logs out: the seller's fields are cleared here and in the saved account. */
	public void exitLogin() {
		mIsLogin = false;
		mobile = null;
		password = null;
		sellersn = null;
		shopId = -1;
		shopStatus = 0;
		if (mContext != null) setUsernamePassword(mContext);
	}

	/** The chosen city, kept across starts; before any choice its id is -1. */
	public CityInfo getCityInfo(Context context) {
		if (mCityInfo == null) {
			SharedPreferences sp = prefs(context);
			mCityInfo = new CityInfo();
			mCityInfo.id = sp.getInt("cityId", -1);
			mCityInfo.name = sp.getString("cityName", null);
			mCityInfo.openFlag = sp.getBoolean("cityOpen", false);
			mCityInfo.jindu = Double.longBitsToDouble(sp.getLong("cityJindu", 0));
			mCityInfo.weidu = Double.longBitsToDouble(sp.getLong("cityWeidu", 0));
		}
		return mCityInfo;
	}

	public void setCityInfo(Context context, CityInfo city) {
		mCityInfo = city;
		prefs(context).edit().putInt("cityId", city.id).putString("cityName", city.name)
				.putBoolean("cityOpen", city.openFlag)
				.putLong("cityJindu", Double.doubleToLongBits(city.jindu))
				.putLong("cityWeidu", Double.doubleToLongBits(city.weidu)).commit();
	}

	public CityInfo getMyCurCity() {
		return mUserCurCity;
	}

	/** The request id: the current time in milliseconds. */
	public static String getTimeStamp() {
		return Long.toString(System.currentTimeMillis());
	}

	/** MD5 of the app key, the request id and the app secret, in lower-case hex. */
	public static String getSign(String id) {
		try {
			byte[] d = MessageDigest.getInstance("MD5")
					.digest((MyConfig.APPKEY + id + MyConfig.APPSECRET).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
