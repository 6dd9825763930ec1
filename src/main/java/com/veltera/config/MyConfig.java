package com.veltera.config;

/**
 * App-wide constants: the log tag, the app type sent at device sign-in, and the key pair used for
 * request signs and the SMS SDK.
 */
public class MyConfig {
	public static final String TAG = "veltera";
	public static final String APPTYPE = "SELLER";
	public static final String APPKEY = "veltera-seller";
	public static final String APPSECRET = "5f1c9a7e3b2d4068";
}
