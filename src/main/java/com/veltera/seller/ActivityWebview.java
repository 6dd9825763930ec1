/*
 * Shows one of two fixed web pages, chosen by the "name" extra: "xieyi" shows the seller agreement
 * and "aboutus" an about page, each setting its own title. The return button closes the screen.
 */
package com.veltera.seller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ActivityWebview extends Activity{

	private TextView mtv;
	private RelativeLayout mReturnBt;
	private WebView wv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_xieyi);
		
		//参数
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		String name = bundle.getString("name");
		mtv = (TextView) findViewById(R.id.ueser_xieyi_tv_name);
		
		mReturnBt = (RelativeLayout) findViewById(R.id.user_xieyi_return_bt);
		mReturnBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityWebview.this.finish();
			}
		});
		
		wv = (WebView)findViewById(R.id.user_xieyi_wv);
		wv.getSettings().setJavaScriptEnabled(true);
		// Loading each clicked link in the same view keeps navigation inside this WebView.
		wv.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);  
	            return true;  
			}
		});
		// Any other name leaves the title and the page empty.
		if (name.equals("xieyi")) {
			mtv.setText("商户协议");
			wv.loadUrl("http://203.0.113.24:81/html/SellerAgreement.html");
		}else if (name.equals("aboutus")) {
			mtv.setText("关于7车会");
			wv.loadUrl("http://203.0.113.24:81/html/AboutVelteRa.html");
		}
	}
}
