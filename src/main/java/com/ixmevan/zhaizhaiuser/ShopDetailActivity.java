/*
 * Shows one shop's detail screen. The shop passed in the launching intent supplies the header
 * fields and the id, and that id drives two paged fragments and a detail request. The request's
 * callback fills in the banner URLs, address and phone, then rebuilds the banner pager and its dot
 * indicators. A handler advances the banner pager every three seconds from creation until destroy.
 * The radio group and the fragment pager mirror each other's selection, and click handlers open
 * certification, the map or the dialer, or close the screen.
 */
package com.ixmevan.zhaizhaiuser;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.ixmevan.zhaizhaiuser.all.Const;
import com.ixmevan.zhaizhaiuser.all.MyLog;
import com.ixmevan.zhaizhaiuser.domain.ShopInfoBean;
import com.ixmevan.zhaizhaiuser.fragment.ShopCommentFragment;
import com.ixmevan.zhaizhaiuser.fragment.ShopServiceFragment;
import com.ixmevan.zhaizhaiuser.map.MapActivity;
import com.ixmevan.zhaizhaiuser.utils.HttpRequestUtil;
import com.ixmevan.zhaizhaiuser.utils.SharePreference;
import com.ixmevan.zhaizhaiuser.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopDetailActivity extends FragmentActivity implements
		View.OnClickListener {

	private RelativeLayout rl_back, rl_check_file, rl_call;
	private TextView tv_title, tv_shop_name, tv_distance, tv_order_count,
			tv_location_content;
	private CircleImageView civ_shop_img;
	private ViewPager vp_shop;
	private FragmentPagerAdapter adapter;
	private List<Fragment> list;
	private ShopServiceFragment shopService;
	private ShopCommentFragment shopComment;
	private ShopInfoBean bean;
	private ImageLoader loader;
	private RadioGroup rg_shop;
	private LinearLayout ll_location;
	/**
	 * Both stay null until shopDetailCallback runs, so a map or call click before then gets no
	 * value.
	 */
	private String shop_location,shop_phone;

	private ViewPager vp_main;
	private ViewGroup ll_dots;
	private List<View> list_ad;
	private View[] views;
	/**
	 * Only ads[0] is read, as the fallback image for any banner page whose URL is empty.
	 */
	private int[] ads = { R.drawable.ad_01, R.drawable.ad_02 };
	private String[] banners;
	/**
	 * These start empty so that any banner never filled by the response falls back to the local
	 * drawable in initBanner.
	 */
	private String banner1 = "", banner2 = "", banner3 = "";
	private AQuery aq;
	private String shop_detail_url = Const.HOST + "IShop/GetShopDetail";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_detail);
		// initData must run first because it reads bean, and initView uses bean for the fragments'
		// shop id. The request started there is asynchronous, so its callback arrives after
		// initView has found the views.
		initData();
		initView();
	}

	private void initData() {
		loader = ImageLoader.getInstance();
		aq = new AQuery(this);
		// The launching intent must carry a ShopInfoBean under "bean", since bean.Id is read
		// without a null check here and in initView.
		bean = (ShopInfoBean) this.getIntent().getSerializableExtra("bean");
		getShopDetail();
	}

	private void initView() {
		ll_location = (LinearLayout) findViewById(R.id.ll_location);
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		rl_check_file = (RelativeLayout) findViewById(R.id.rl_check_file);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_shop_name = (TextView) findViewById(R.id.tv_shop_name);
		tv_distance = (TextView) findViewById(R.id.tv_distance);
		tv_order_count = (TextView) findViewById(R.id.tv_order_count);
		tv_location_content = (TextView) findViewById(R.id.tv_location_content);
		civ_shop_img = (CircleImageView) findViewById(R.id.civ_shop_img);
		vp_shop = (ViewPager) findViewById(R.id.vp_shop);
		rg_shop = (RadioGroup) findViewById(R.id.rg_shop);
		vp_main = (ViewPager) findViewById(R.id.vp_main);
		ll_dots = (ViewGroup) findViewById(R.id.ll_dots);
		rl_call = (RelativeLayout) findViewById(R.id.rl_call);

		rl_back.setVisibility(View.VISIBLE);
		tv_title.setText("经络养生堂");

		list = new ArrayList<Fragment>();
		// Both fragments get the same shop id. Their order in list makes page 0 the service
		// fragment and page 1 the comments, matching rb_shop_0 and rb_shop_1.
		shopService = new ShopServiceFragment(2, bean.Id);
		shopComment = new ShopCommentFragment(2, bean.Id);
		list.add(shopService);
		list.add(shopComment);
		adapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
		vp_shop.setAdapter(adapter);

		rl_back.setOnClickListener(this);
		rl_check_file.setOnClickListener(this);
		rl_call.setOnClickListener(this);
		ll_location.setOnClickListener(this);

		vp_shop.setOnPageChangeListener(mChangeListener);
		rg_shop.setOnCheckedChangeListener(mCheckedListener);

		list_ad = new ArrayList<View>();
		// list_ad is empty here, so the banner pager has no pages until the callback fills it and
		// calls notifyDataSetChanged.
		vp_main.setAdapter(new MyPagerAdapter());
		startSwitch();
		vp_main.setOnPageChangeListener(pageListener);

	}

	private void initDots() {
		// views parallels banners index for index, and switchPoint reads views[i] for every
		// banner, so this must run after initBanner has set banners.
		views = new View[banners.length];
		ll_dots.removeAllViews();
		for (int i = 0; i < banners.length; i++) {
			View view = getLayoutInflater().inflate(R.layout.item_image_dot,
					null);
			ImageView iv = (ImageView) view.findViewById(R.id.iv_dot);

			if (i == 0)
				iv.setBackgroundResource(R.drawable.dot_white);
			else
				iv.setBackgroundResource(R.drawable.dot_gray);

			views[i] = view;

			ll_dots.addView(views[i]);
		}
	}

	private void initBanner() {
		// There are always three pages, one per banner field, whether or not a URL is present.
		banners = new String[] { banner1, banner2, banner3 };
		// Clearing first means a repeated callback replaces the pages instead of appending to
		// them.
		list_ad.clear();
		for (int i = 0; i < banners.length; i++) {
			View view = getLayoutInflater().inflate(R.layout.item_image_vp,
					null);
			ImageView iv = (ImageView) view.findViewById(R.id.iv_vp);

			if (TextUtils.isEmpty(banners[i])) {
				iv.setBackgroundResource(ads[0]);
			} else {
				loader.displayImage(banners[i], iv);
				MyLog.i("goodman", banners[i]);
			}

			list_ad.add(view);
		}
	}

	private ViewPager.OnPageChangeListener mChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			// This relies on the radio children being in the same order as the pages, so page 1
			// checks the second child.
			rg_shop.check(rg_shop.getChildAt(position).getId());
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	};

	private RadioGroup.OnCheckedChangeListener mCheckedListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.rb_shop_0:
				vp_shop.setCurrentItem(0);
				break;
			case R.id.rb_shop_1:
				vp_shop.setCurrentItem(1);
				break;
			default:
				break;
			}
		}
	};

	private class MyFragmentPagerAdapter extends FragmentPagerAdapter {

		public MyFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return list.get(position);
		}

		@Override
		public int getCount() {
			return list.size();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_check_file:
			// Opens certification for this shop, passing its id as sid and an entry type of 2.
			Intent intent = new Intent(this, CertificationActivity.class);
			intent.putExtra("sid", bean.Id);
			intent.putExtra("enter_type", 2);
			startActivity(intent);
			break;
		case R.id.ll_location:
			Intent intent_map = new Intent();
			intent_map.putExtra("address", shop_location); // address
			intent_map.setClass(ShopDetailActivity.this, MapActivity.class);
			startActivity(intent_map);
			break;
		case R.id.rl_call:
			// A null or empty phone, as before the callback has run, shows a toast instead of
			// dialing.
			if (!TextUtils.isEmpty(shop_phone)) {
				Intent intent_call = new Intent(Intent.ACTION_CALL,
						Uri.parse("tel:" + shop_phone));
				startActivity(intent_call);
			} else {
				Toast.makeText(this, "电话号码错误，请重新加载！",
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.rl_back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 自定义适配器
	 */
	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return list_ad.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its own view, as returned from instantiateItem.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = list_ad.get(position);
			// This adapter is only set on vp_main, so adding to vp_main is adding to the
			// container.
			vp_main.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View view = list_ad.get(position);
			vp_main.removeView(view);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopSwitch();// onCreate 开始的轮播随页面结束
	}

	/**
	 * 初始化handler
	 */
	private Handler mHandler = new Handler();

	/**
	 * 定时任务
	 */
	private class SwitchTask implements Runnable {

		@Override
		public void run() {
			// Wraps from the last page back to the first. With three pages, item 2 goes to 0 and
			// item 0 goes to 1.
			int currentItem = vp_main.getCurrentItem();
			if (currentItem == vp_main.getAdapter().getCount() - 1) {
				currentItem = 0;
			} else {
				currentItem++;
			}
			vp_main.setCurrentItem(currentItem);
			// The task reposts itself, so one task keeps the carousel running until stopSwitch
			// clears the handler.
			mHandler.postDelayed(this, 3000);
		}

	}

	/**
	 * 开始轮播
	 */
	public void startSwitch() {
		mHandler.postDelayed(new SwitchTask(), 3000);
	}

	/**
	 * 停止轮播
	 */
	public void stopSwitch() {
		// A null token removes every pending callback and message on mHandler, including the
		// self-reposting SwitchTask.
		mHandler.removeCallbacksAndMessages(null);
	}

	private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			switchPoint();
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	};

	private void switchPoint() {
		// Lights the dot at the current index white and the rest gray. The loop runs to
		// banners.length, so views must have at least that many entries.
		int current = vp_main.getCurrentItem();
		for (int i = 0; i < banners.length; i++) {
			ImageView iv = (ImageView) views[i].findViewById(R.id.iv_dot);
			if (i == current)
				iv.setBackgroundResource(R.drawable.dot_white);
			else
				iv.setBackgroundResource(R.drawable.dot_gray);
		}
	}

	private void getShopDetail() {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("token", "YOUR_API_TOKEN");
		param.put("sid", bean.Id);
		// Coordinates come from saved preferences under the Const.lat and Const.lng keys.
		param.put("lat", SharePreference.getString(this, Const.lat));
		param.put("lng", SharePreference.getString(this, Const.lng));
		// The callback is named by string with this as its target, so shopDetailCallback's name
		// and public signature must stay in step with this argument.
		HttpRequestUtil.sendRequestWithDialog(aq, shop_detail_url, param,
				JSONObject.class, this, "shopDetailCallback", true);
	}

	public void shopDetailCallback(String url, JSONObject json, AjaxStatus status) {
		if (status.getCode() == 200) {
			if (json != null) {
				MyLog.i("goodman", json.toString());
				try {
					// Any missing key throws JSONException at that point. Fields already read keep
					// their new values, but setData and the banner rebuild are skipped.
					JSONObject obj = json.getJSONObject("Data");
					banner1 = obj.getString("Banner1");
					banner2 = obj.getString("Banner2");
					banner3 = obj.getString("Banner3");
					shop_location = obj.getString("Address");
					shop_phone = obj.getString("Phone");
					// The order matters: setData shows the shop_location just read, initBanner
					// sets banners, which initDots needs, and notifyDataSetChanged runs only once
					// list_ad holds the new pages.
					setData();
					initBanner();
					initDots();
					vp_main.getAdapter().notifyDataSetChanged();

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			Toast.makeText(ShopDetailActivity.this, "获取信息失败，请稍后重试！",
					Toast.LENGTH_SHORT).show();
		}
	}

	private void setData() {
		// Header values come from the intent's bean, e.g. a Distance of 1.2 shows "1.2km" and an
		// OrderCount of 35 shows "35单".
		loader.displayImage(bean.ImgUrl, civ_shop_img);
		tv_shop_name.setText(bean.Title);
		tv_distance.setText(bean.Distance + "km");
		tv_order_count.setText(bean.OrderCount + "单");
		tv_location_content.setText(shop_location);
	}
}
