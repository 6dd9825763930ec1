/*
 * Wires the views of the find page inside a page view owned by MainActivity. The trading button
 * sends logged-out users to LoginActivity and otherwise asks MainActivity to switch the page with
 * setFindpageView(1). The city button flips the arrow icon and calls MainActivity.selectedCity.
 * Both click handlers cast the context, so it must be a MainActivity.
 */
package com.veltera.seller;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltera.config.MySession;

public class FindPage {
	
	private View mPageView;
	private Context mContext;
	
	public TextView mAddressTv;
	public TextView mTitleTv;
	
	private RelativeLayout mMmhhBt;//买卖呼唤
	public ImageView mCitySelectIv;
	private RelativeLayout mCitySelectBt;//城市选择按钮
	
	public FindPage(Context context, View pageView) {
		mPageView = pageView;
		mContext = context;
		
		mTitleTv = (TextView) mPageView.findViewById(R.id.find_tv_name);
		
		
		mMmhhBt = (RelativeLayout)mPageView.findViewById(R.id.find_maimai_bt);
		mMmhhBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!MySession.getInstance().getIsLogin()) {
					Toast.makeText(mContext,"请先登陆", Toast.LENGTH_SHORT).show();
					Intent it = new Intent(mContext, LoginActivity.class);
					mContext.startActivity(it);
				}else{
					((MainActivity)mContext).setFindpageView(1);
				}
			}
		});
		
		//城市选择按钮
		mCitySelectIv = (ImageView) mPageView.findViewById(R.id.nearseller_quyu_iv1);
		mAddressTv = (TextView) mPageView.findViewById(R.id.tv_address);
		// When the stored city's id is -1, the label keeps its text from the layout.
		if (MySession.getInstance().getCityInfo(mContext).id != -1) mAddressTv.setText(MySession.getInstance().getCityInfo(mContext).name);
		mCitySelectBt = (RelativeLayout) mPageView.findViewById(R.id.select_city_bt);
		mCitySelectBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCitySelectIv.setImageResource(R.drawable.arrow_down);
				((MainActivity)mContext).selectedCity();
			}
		});
	}
	
}
