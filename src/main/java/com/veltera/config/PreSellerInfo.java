/*
 * Saves and restores the shop form as one set of keys in the "preSellerInfo" preferences file.
 * setPreSellerInfo writes every field in one commit, and getPreSellerInfo reads them all back into
 * a new object. Missing keys fall back to false or zero, to null for address, city, district and
 * picture URLs, and to the empty string for the text fields.
 */
package com.veltera.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The shop information form as last submitted, kept in preferences so that the editor shows it
 * again.
 */
public class PreSellerInfo {
	private static final String PREFS = "preSellerInfo";

	/**
	 * Reads false on a fresh install, which lets a reader tell a saved form from none.
	 */
	public boolean bSaved;
	public String address, cityName, districtName;
	public int cityId, districtId;
	public double jingdu, weidu;
	public String shopName, sellerName, time, phoneNum, shopEnv, shopIntroduce;
	public String headPicUrl, url2, url3;

	public static PreSellerInfo getPreSellerInfo(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		PreSellerInfo info = new PreSellerInfo();
		info.bSaved = sp.getBoolean("bSaved", false);
		info.address = sp.getString("address", null);
		info.cityName = sp.getString("cityName", null);
		info.districtName = sp.getString("districtName", null);
		info.cityId = sp.getInt("cityId", 0);
		info.districtId = sp.getInt("districtId", 0);
		// Doubles are stored as their raw 64-bit pattern in a long, since preferences have no
		// double type. The round trip is exact, and a missing key gives bits 0, which is 0.0.
		info.jingdu = Double.longBitsToDouble(sp.getLong("jingdu", 0));
		info.weidu = Double.longBitsToDouble(sp.getLong("weidu", 0));
		info.shopName = sp.getString("shopName", "");
		info.sellerName = sp.getString("sellerName", "");
		info.time = sp.getString("time", "");
		info.phoneNum = sp.getString("phoneNum", "");
		info.shopEnv = sp.getString("shopEnv", "");
		info.shopIntroduce = sp.getString("shopIntroduce", "");
		info.headPicUrl = sp.getString("headPicUrl", null);
		info.url2 = sp.getString("url2", null);
		info.url3 = sp.getString("url3", null);
		return info;
	}

	public static void setPreSellerInfo(PreSellerInfo info, Context context) {
		// commit writes synchronously. A null string passed to putString removes that key, so it
		// reads back as its default.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putBoolean("bSaved", info.bSaved)
				.putString("address", info.address)
				.putString("cityName", info.cityName)
				.putString("districtName", info.districtName)
				.putInt("cityId", info.cityId)
				.putInt("districtId", info.districtId)
				.putLong("jingdu", Double.doubleToLongBits(info.jingdu))
				.putLong("weidu", Double.doubleToLongBits(info.weidu))
				.putString("shopName", info.shopName)
				.putString("sellerName", info.sellerName)
				.putString("time", info.time)
				.putString("phoneNum", info.phoneNum)
				.putString("shopEnv", info.shopEnv)
				.putString("shopIntroduce", info.shopIntroduce)
				.putString("headPicUrl", info.headPicUrl)
				.putString("url2", info.url2)
				.putString("url3", info.url3)
				.commit();
	}
}
