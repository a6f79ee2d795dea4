/*
 * Hosts ShopServiceFragment in its frame under a back-button title bar and asks the fragment for
 * mode 1, the full list of items. The fragment is added only on a fresh start. After recreation
 * the fragment manager restores the existing fragment, so it is never added twice.
 */
package com.ixmevan.zhaizhaiuser;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixmevan.zhaizhaiuser.fragment.ShopServiceFragment;

/**
 * 更多服务：当前城市的全部项目
 */
public class MoreServiceActivity extends FragmentActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_service);
		RelativeLayout rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		rl_back.setVisibility(View.VISIBLE);
		rl_back.setOnClickListener(this);
		tv_title.setText(R.string.more_service);
		if (savedInstanceState == null) {
			// enter_way 1：全部项目
			getSupportFragmentManager().beginTransaction().add(R.id.frame, ShopServiceFragment.getInstance(1))
					.commit();
		}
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
