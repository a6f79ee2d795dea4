/*
 * Shows a shop's address text under a fixed title and a back button. The address comes from the
 * address extra; when none is given, TextView shows an empty line.
 */
package com.ixmevan.zhaizhaiuser.map;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixmevan.zhaizhaiuser.R;

/**
 * 地图上显示商家地址 "address"
 */
public class MapActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		RelativeLayout rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		TextView tv_location_content = (TextView) findViewById(R.id.tv_location_content);
		rl_back.setVisibility(View.VISIBLE);
		rl_back.setOnClickListener(this);
		tv_title.setText("商家位置");
		tv_location_content.setText(getIntent().getStringExtra("address"));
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
