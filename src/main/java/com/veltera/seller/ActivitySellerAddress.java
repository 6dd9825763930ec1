/*
 * Lets the user pick a shop location on a Baidu map and hands it back to the launching activity as
 * a result. The first location fix places a draggable marker at that point and starts a reverse
 * geocode. Each drag of the marker starts another reverse geocode. The GeoCoder callback fills the
 * address, city and district fields, while mGeoCount and mIsGeo track requests that have not been
 * answered yet. The OK button returns at once, or, while a geocode is pending, sets mIsReturn so
 * that the callback returns once the answer arrives.
 */
package com.veltera.seller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

public class ActivitySellerAddress extends Activity 
{
	private RelativeLayout mReturnBt;
	private Button mOkBt;
	private MapView mMapView = null;
	private BaiduMap mMap;
	/**
	 * Cleared after the first fix, so later fixes only move the my-location dot and leave the
	 * marker and camera alone.
	 */
	private boolean mIsFirstLoc = true;
	private LocationClient mLocClient;
	public MyLocationListenner myListener = new MyLocationListenner();
    private BitmapDescriptor mBd;
    private Marker mMarker;
    GeoCoder mSearch = null;
    /**
     * mIsGeo is true while a reverse geocode is unanswered; mIsReturn records that OK was pressed
     * during that time, so the geocode callback finishes the activity.
     */
    boolean mIsGeo = false, mIsReturn = false;
    // Reverse geocodes asked for and not yet answered; only the last one's answer is taken.
    int mGeoCount = 0;
    /**
     * Coordinates of the marker, set at the first fix and at each drag end, before the address for
     * them has arrived.
     */
    private double mLatitude, mLontitude;
    private String mAddress, mCity, mDistrict;
	
    /**
     * Returns cancelled when no address was ever obtained; otherwise hands back coordinates,
     * address, city and district in the extras of the launching Intent.
     */
    private void goBack()
    {
    	if(mAddress == null)
    	{
    		setResult(RESULT_CANCELED);
    		finish();
    	}else
    	{
    		Intent it = getIntent();
    		Bundle bd = new Bundle();
    		// Longitude is stored under "jingdu" and latitude under "weidu".
    		bd.putDouble("jingdu", mLontitude);
    		bd.putDouble("weidu", mLatitude);
    		bd.putString("address", mAddress);
    		// Drops the last character of the city name, so a four-character name is returned with
    		// three; a null or empty city is passed on unchanged.
    		if(mCity != null && mCity.length() > 0)
    			mCity = mCity.substring(0, mCity.length()-1);
    		bd.putString("city", mCity);
    		bd.putString("district", mDistrict);
    		it.putExtras(bd);
    		setResult(RESULT_OK, it);
    		finish();
    	}
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        // The SDK is initialised before the layout holding the MapView is inflated.
        SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_seller_address);
		mReturnBt = (RelativeLayout)findViewById(R.id.return_bt);
		mReturnBt.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Back always cancels, even when an address is already known, unlike the OK path
				// through goBack.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		mOkBt = (Button)findViewById(R.id.button1);
		mOkBt.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// wait for the pending reverse geocode before returning
				if(mIsGeo)
				{
					mIsReturn = true;
				}else
					goBack();
			}
		});
        mMapView = (MapView) findViewById(R.id.bmapView);
        mMap = mMapView.getMap();
        mMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        mMap.setOnMarkerDragListener(new BaiduMap.OnMarkerDragListener() 
        {
			@Override 
			public void onMarkerDrag(Marker marker) 
			{
			}
			@Override
			public void onMarkerDragEnd(Marker marker) 
			{
				// Stores the new coordinates at once, while the address for them arrives later in
				// the geocode callback; mGeoCount rises by one per request, so only the newest
				// answer is applied.
				LatLng ll = marker.getPosition();
				mLatitude = ll.latitude;
				mLontitude = ll.longitude;
				mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(ll));
				mIsGeo = true;
				mGeoCount++;
				Toast.makeText(ActivitySellerAddress.this, "拖拽结束，新位置：" + marker.getPosition().latitude + ", " + marker.getPosition().longitude, Toast.LENGTH_LONG).show();
			}
			@Override
			public void onMarkerDragStart(Marker marker) 
			{
			}
		});
        mBd = BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding);
        mLocClient = new LocationClient(this);
        mLocClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        option.setCoorType("bd09ll"); // 设置坐标类型
        // Asks for a new fix every 1000 ms, and each fix updates the my-location dot.
        option.setScanSpan(1000);
        mLocClient.setLocOption(option);
        mLocClient.start();
        
        mSearch = GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() 
        {
			@Override
			public void onGetGeoCodeResult(GeoCodeResult result) 
			{
			}
			@Override
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) 
			{
				// An older position's answer is dropped while the marker's last one is on its way.
				if(--mGeoCount > 0)
					return;
				// Only the answer to the latest request gets here, so the pending flag is cleared
				// on both success and failure.
				mIsGeo = false;
				// On failure the address, city and district keep their earlier values, from the
				// first fix or from an older successful geocode.
				if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR)
                {
					Toast.makeText(ActivitySellerAddress.this, "抱歉，未能找到结果", Toast.LENGTH_LONG).show();
				    // If OK was pressed while waiting, finish now with whatever fields are set.
				    if(mIsReturn)
				    	goBack();
				}else
				{
					mAddress = result.getAddress();
					Toast.makeText(ActivitySellerAddress.this, mAddress, Toast.LENGTH_LONG).show();
					mCity = result.getAddressDetail().city;
					mDistrict = result.getAddressDetail().district;
					if(mIsReturn)
						goBack();
				}
			}
		});
	}
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Stops location updates and frees the map, the marker bitmap and the geocoder.
		mLocClient.stop();
		mMap.setMyLocationEnabled(false);
        mMapView.onDestroy();
        mBd.recycle();
        mSearch.destroy();
	}
	@Override
	protected void onResume() 
	{
		super.onResume();
		// The MapView follows the activity's resume and pause.
		mMapView.onResume();
	}
	@Override
	protected void onPause() 
	{
		super.onPause();
		mMapView.onPause();
	}
	public class MyLocationListenner implements BDLocationListener 
	{
		@Override
		public void onReceiveLocation(BDLocation location) 
		{
			// map view 销毁后不在处理新接收的位置
			if (location == null || mMapView == null)
				return;
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
							// 此处设置开发者获取到的方向信息，顺时针0-360
					.direction(0).latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			mMap.setMyLocationData(locData);
			// The fix's own address fields serve as the result until the reverse geocode started
			// below answers and overwrites them.
			if (mIsFirstLoc) 
			{
				mAddress = location.getAddrStr();
				mCity = location.getCity();
				mDistrict = location.getDistrict();
				mLatitude = location.getLatitude();
				mLontitude = location.getLongitude();
				LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
				mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(point));
				mIsGeo = true;
				mGeoCount++;
				
				// The marker is draggable, which is what drives onMarkerDragEnd, and uses the icon
				// loaded into mBd in onCreate.
				OverlayOptions option = new MarkerOptions().position(point).zIndex(1).draggable(true).icon(mBd);
				mMarker = (Marker) (mMap.addOverlay(option));
				
				// Centres on the point at once, then animates the zoom to level 18 starting from
				// that centred status.
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(point);
				mMap.setMapStatus(u);
				MapStatus ms = new MapStatus.Builder(mMap.getMapStatus()).zoom(18).build();
				MapStatusUpdate u1 = MapStatusUpdateFactory.newMapStatus(ms);
				mMap.animateMapStatus(u1);
				mIsFirstLoc = false;
			}
		}
	}
}
