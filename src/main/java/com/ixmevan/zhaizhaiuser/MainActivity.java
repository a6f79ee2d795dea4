/*
 * Tab host that shows three fragments (main, order, mine) in a pager kept in step with a radio
 * group. Checking a button moves the pager, and selecting a page checks the radio child at the
 * same index. A connectivity receiver, registered in onCreate and unregistered in onDestroy,
 * re-checks location and refreshes the main fragment's city list whenever mobile or Wi-Fi is
 * connected. Location is also checked on every resume. Back must be pressed twice within two
 * seconds to exit, and an incoming intent can pick the tab through its currpage extra.
 */
package com.ixmevan.zhaizhaiuser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.amap.api.location.LocationManagerProxy;
import com.ixmevan.zhaizhaiuser.fragment.MainFragment;
import com.ixmevan.zhaizhaiuser.fragment.MineFragment;
import com.ixmevan.zhaizhaiuser.fragment.OrderFragment;
import com.ixmevan.zhaizhaiuser.utils.CheckUtils;
import com.ixmevan.zhaizhaiuser.utils.DensityUtil;
import com.ixmevan.zhaizhaiuser.view.NoScrollViewPager;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity implements RadioGroup.OnCheckedChangeListener {

	public NoScrollViewPager nsvp;
	private RadioGroup rg;
	private RadioButton rb_main_1, rb_main_2, rb_main_3;
	private List<Fragment> list;
	private MainFragment main_fragment;
	private MineFragment mine_fragment;
	public OrderFragment order_fragment;
	private int currpage = 0;
	private long mills;
	private BroadcastReceiver receiver;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initView();
		registerNetworkReceiver();
	}

	private void initView() {
		list = new ArrayList<Fragment>();
		nsvp = (NoScrollViewPager) findViewById(R.id.nsvp);
		rg = (RadioGroup) findViewById(R.id.rg);
		rb_main_1 = (RadioButton) findViewById(R.id.rb_main_1);
		rb_main_2 = (RadioButton) findViewById(R.id.rb_main_2);
		rb_main_3 = (RadioButton) findViewById(R.id.rb_main_3);
		// rbs must be filled before setDrawableSize, which iterates over it.
		rbs = new RadioButton[] { rb_main_1, rb_main_2, rb_main_3 };
		setDrawableSize();
		main_fragment = new MainFragment();
		mine_fragment = new MineFragment();
		order_fragment = new OrderFragment();
		// This adding order fixes page indices 0, 1 and 2, which must match both the cases in
		// onCheckedChanged and the child order of the radio group used in onPageSelected.
		list.add(main_fragment);
		list.add(order_fragment);
		list.add(mine_fragment);
		nsvp.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
		rg.setOnCheckedChangeListener(this);
		nsvp.setOnPageChangeListener(mPagerListener);
		nsvp.setCurrentItem(0);
	}

	/**
	 * Resizes each button's top drawable (index 1 of left, top, right, bottom) to 22 dp converted
	 * to pixels, with bounds starting at 1, and drops the other three drawables; every button
	 * needs a top drawable in the layout or index 1 is null.
	 */
	private void setDrawableSize() {
		int size=22;
		int width = DensityUtil.dip2px(this, size);
		int height = DensityUtil.dip2px(this, size);
		for (RadioButton rb : rbs) {
			drawables = rb.getCompoundDrawables();
			drawables[1].setBounds(1, 1, width, height);
			rb.setCompoundDrawables(null, drawables[1], null, null);
		}
		drawables = rb_main_1.getCompoundDrawables();
		drawables[1].setBounds(1, 1, width, height);
		rb_main_1.setCompoundDrawables(null, drawables[1], null, null);
	}

	private RadioButton rbs[];
	private Drawable[] drawables;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// A missing extra falls back to 0, the main tab; the page change then checks the matching
		// radio button through mPagerListener.
		currpage = intent.getIntExtra("currpage", 0);
		nsvp.setCurrentItem(currpage);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.rb_main_1:
			nsvp.setCurrentItem(0);
			break;
		case R.id.rb_main_2:
			nsvp.setCurrentItem(1);
			break;
		case R.id.rb_main_3:
			nsvp.setCurrentItem(2);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long current = System.currentTimeMillis();
			// mills holds the previous back press: presses at 5000 and 6500 ms give 1500 < 2000
			// and finish, while 5000 and 8000 give 3000 and only show the toast.
			if (current - mills < 2000) {
				finish();
			} else {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			}
			// Updated on every back press, so the next press is measured against this one.
			mills = current;
		}
		// 只拦下返回键，音量等其他按键照常处理
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	private class MyPagerAdapter extends FragmentPagerAdapter {

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the instances built in initView; the count is always the list size, three.
			return list.get(position);
		}

		@Override
		public int getCount() {
			return list.size();
		}

	}

	private ViewPager.OnPageChangeListener mPagerListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			// Relies on the radio buttons being the group's children in tab order, so the page
			// index equals the child index.
			rg.check(rg.getChildAt(position).getId());
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			
		}

		int mOrientation = getResources().getConfiguration().orientation;
		if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
			
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * 注册广播接收者
	 */
	private void registerNetworkReceiver() {
		IntentFilter filter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		receiver = new MyConnectionChangerReceiver();
		registerReceiver(receiver, filter);
	}
	
	/**
	 * 解绑广播接收者
	 */
	private void unRegisterReceiver() {
		unregisterReceiver(receiver);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegisterReceiver();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Checks location on each resume, so returning from another screen re-runs the check.
		CheckUtils.checkLocation(this, LocationManagerProxy.getInstance(this));
	}
	/**
	 * 广播接收者接收网络连接改变
	 */
	private class MyConnectionChangerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager manager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobile_info = manager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifi_info = manager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// Either network type counts as connected; otherwise the user is told the network is
			// down.
			if (mobile_info.isConnected() || wifi_info.isConnected()) {
				// 启动定位
				CheckUtils.checkLocation(MainActivity.this, LocationManagerProxy.getInstance(MainActivity.this));
				if(main_fragment!=null)
				{
					main_fragment.getCityList();
				}
			} else {
				Toast.makeText(MainActivity.this, "网络已断开！", Toast.LENGTH_SHORT)
						.show();
			}
		}

	}
}
