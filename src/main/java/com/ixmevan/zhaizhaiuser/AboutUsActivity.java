/*
 * Shows a web page in a WebView under the shared back-button title bar, taking its title and
 * address from the intent extras. When no url extra is given, the title and address are replaced
 * together by the fixed about-us page on Const.HOST. A caller therefore can't set a title without
 * also setting a url.
 */
package com.ixmevan.zhaizhaiuser;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixmevan.zhaizhaiuser.all.Const;

/**
 * 网页：标题和地址由 "title"、"url" 传入，没有传入时显示关于我们
 */
public class AboutUsActivity extends Activity implements View.OnClickListener {
	private RelativeLayout rl_back;
	private TextView tv_title;
	private WebView wb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		wb = (WebView) findViewById(R.id.wb);
		rl_back.setVisibility(View.VISIBLE);
		rl_back.setOnClickListener(this);

		String title = getIntent().getStringExtra("title");
		String url = getIntent().getStringExtra("url");
		if (TextUtils.isEmpty(url)) {
			title = getString(R.string.about_us);
			url = Const.HOST + "IBase/DetailsView/2";
		}
		tv_title.setText(title);
		// JavaScript is enabled before loadUrl so that scripts on the loaded page run from the
		// first load.
		wb.getSettings().setJavaScriptEnabled(true);
		wb.loadUrl(url);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		}
	}
}
