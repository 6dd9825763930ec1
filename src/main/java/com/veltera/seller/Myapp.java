package com.veltera.seller;

import android.app.Application;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.SDKInitializer;

/**
 * Initializes the Baidu map SDK at process start. Holds app-wide state: public location and view
 * fields, a download flag reset to false on create, and a static APK URL.
 */
public class Myapp extends Application {

	public LocationClient mLocationClient;
	public TextView mLocationResult, logMsg;

	public TextView trigger, exit;
	private boolean isDownload;
	public static String apkurl;

	public  void setApkUrl(String url){
		apkurl=url;
		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		SDKInitializer.initialize(getApplicationContext());
		isDownload=false;

	}

	public boolean isDownload() {
		return isDownload;
	}

	public void setDownload(boolean isDownload) {
		this.isDownload = isDownload;
	}
}
