/*
 * Shows the home screen's service grid under a rotating banner. onCreate builds the whole view
 * once, fills list_service from the JSON cached under "MainInfo", then requests fresh data.
 * mainServiceCallback caches the new JSON, refills the same list and notifies the grid adapter.
 * Three structures follow the indexes of the ads array: list holds one page view per ad, views
 * holds one dot per ad, and switchPoint lights the dot that matches the current page. A Handler
 * loop started in onCreate advances the pager until onDestroy removes it, and grid taps open a
 * service detail, a phone popup or other screens.
 */
package com.ixmevan.zhaizhaiuser.fragment;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.ixmevan.zhaizhaiuser.EngineerListActivity;
import com.ixmevan.zhaizhaiuser.MoreServiceActivity;
import com.ixmevan.zhaizhaiuser.R;
import com.ixmevan.zhaizhaiuser.ServiceDetailActivity;
import com.ixmevan.zhaizhaiuser.adpater.MyGridAdapter;
import com.ixmevan.zhaizhaiuser.all.Const;
import com.ixmevan.zhaizhaiuser.all.MyLog;
import com.ixmevan.zhaizhaiuser.domain.MainServiceBean;
import com.ixmevan.zhaizhaiuser.utils.DensityUtil;
import com.ixmevan.zhaizhaiuser.utils.HttpRequestUtil;
import com.ixmevan.zhaizhaiuser.utils.SharePreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainGridViewFragment extends Fragment {
	private GridView gv_main;

	private ViewPager vp_main;

	private ViewGroup ll_dots;

	private View view;

	private MyGridAdapter adapter;

	/**
	 * Shared with MyGridAdapter and read by the click handler. It is filled from the cache in
	 * onCreate and replaced on each successful server reply.
	 */
	private List<MainServiceBean> list_service;

	private AQuery aq;

	/**
	 * Banner page views, where index i shows ads[i]. MyPagerAdapter hands out these same instances
	 * rather than inflating new ones.
	 */
	private List<View> list;

	/**
	 * Dot views, where index i belongs to banner page i. initDots builds them and switchPoint
	 * recolours them.
	 */
	private View views[];

	/**
	 * Banner images. The length of this array sets the page count, the dot count and the point
	 * where SwitchTask wraps.
	 */
	private int ads[] = { R.drawable.banner_02,
			R.drawable.ad_02 };

	private String pid = "1";

	/**
	 * Holds only the most recently shown phone popup, so onPause can dismiss it.
	 */
	private PopupWindow pop;

	private String url_main = Const.HOST + "IUser/GetIndexProjectList";

	/**
	 * Raw JSON saved by the last successful mainServiceCallback. If it is empty or absent, the
	 * cache step is skipped.
	 */
	private String old_info;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// The view is inflated here rather than in onCreateView, so it and its data are built once
		// per fragment instance and onCreateView only returns it. Passing false keeps the parent
		// to supplying layout params.
		view = inflater.inflate(R.layout.layout_grid_main,
				(ViewGroup) getActivity().findViewById(R.id.nsvp), false);
		aq = new AQuery(view);
		list_service = new ArrayList<MainServiceBean>();
		old_info = SharePreference.getString(getActivity(), "MainInfo");
		if (!TextUtils.isEmpty(old_info)) {
			// Runs before the adapter is built, so the grid starts with the cached entries instead
			// of empty cells while the request is in flight.
			handleInfo(old_info);
		}
		gv_main = (GridView) view.findViewById(R.id.gv_main);
		vp_main = (ViewPager) view.findViewById(R.id.vp_main);
		ll_dots = (ViewGroup) view.findViewById(R.id.ll_dots);
		adapter = new MyGridAdapter(getActivity(), list_service);
		gv_main.setAdapter(adapter);
		list = new ArrayList<View>();
		for (int i = 0; i < ads.length; i++) {
			// This local shadows the view field. Each banner page gets its own inflated layout.
			View view = inflater.inflate(R.layout.item_image_vp, null);
			ImageView iv = (ImageView) view.findViewById(R.id.iv_vp);
			iv.setBackgroundResource(ads[i]);
			list.add(view);
		}
		// The dots must exist before the page listener can call switchPoint, which indexes views.
		initDots();
		vp_main.setAdapter(new MyPagerAdapter());
		// 启动线程，切换图片
		startSwitch();

		// 给ViewPager加上滑动、选中等监听
		vp_main.setOnPageChangeListener(pageListener);

		gv_main.setOnItemClickListener(myItemListener);
		getMainService();
	}

	/**
	 * 初始化加载小圆点
	 */
	private void initDots() {
		views = new View[ads.length];
		for (int i = 0; i < ads.length; i++) {
			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.item_image_dot, null);
			ImageView iv = (ImageView) view.findViewById(R.id.iv_dot);
			// Only the first dot starts white, matching page 0, which the pager shows first.
			if (i == 0) {
				iv.setBackgroundResource(R.drawable.dot_white);
			} else {
				iv.setBackgroundResource(R.drawable.dot_gray);
			}
			views[i] = view;
			ll_dots.addView(views[i]);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return view;
	}

	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// The page count comes from ads, not from list. onCreate fills both to the same
			// length.
			return ads.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = list.get(position);
			// Adds the cached view to vp_main, the container passed in here. The view itself is
			// returned as the page key, so isViewFromObject can compare by identity.
			vp_main.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View view = list.get(position);
			// Only detaches the view. It stays in list and is added again when its page comes
			// back.
			vp_main.removeView(view);
		}

	}

	private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageSelected(int position) {
			// Both swipes and the setCurrentItem calls from SwitchTask land here, so the dots
			// follow either one.
			switchPoint();
		}
	};

	private AdapterView.OnItemClickListener myItemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			MainServiceBean bean;
			// Positions 1, 4 and 7 open fixed actions; the rest map in order to list_service
			// entries 0 to 5, e.g. position 5 uses entry 3. The adapter disables cells whose entry is
			// missing, so they are never clicked.
			switch (position) {
			case 0:
				bean = list_service.get(position);
				enterServiceDetail(bean.Id + "");
				break;
			case 1:
				showServicePhonePop(gv_main);
				break;
			case 2:
				bean = list_service.get(1);
				enterServiceDetail(bean.Id + "");
				break;
			case 3:
				bean = list_service.get(2);
				enterServiceDetail(bean.Id + "");
				break;
			case 4:
				Intent intent = new Intent(getActivity(),
						EngineerListActivity.class);
				getActivity().startActivity(intent);
				break;
			case 5:
				bean = list_service.get(3);
				enterServiceDetail(bean.Id + "");
				break;
			case 6:
				bean = list_service.get(4);
				enterServiceDetail(bean.Id + "");
				break;
			case 7:
				Intent intent2 = new Intent(getActivity(),
						MoreServiceActivity.class);
				startActivity(intent2);
				break;
			case 8:
				bean = list_service.get(5);
				enterServiceDetail(bean.Id + "");
				break;
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopSwitch();// onCreate 开始的轮播随页面结束
	}

	// 用于定时切换图片的Handler
	private Handler mHandler = new Handler();

	/**
	 * 开始图片的循环播放
	 */
	public void startSwitch() {
		mHandler.postDelayed(new SwitchTask(), 3000);
	}

	/**
	 * 停止图片的循环播放
	 */
	public void stopSwitch() {
		// A null token removes every pending callback and message on this handler, including the
		// SwitchTask that keeps reposting itself.
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * 切换图片的任务, 切换viewpager中的页面
	 */
	private class SwitchTask implements Runnable {

		public SwitchTask() {
		}

		@Override
		public void run() {
			int currentItem = vp_main.getCurrentItem();
			int nextItem;
			// Wraps to page 0 after the last page. With the two ads, page 1 goes to 0 and page 0
			// goes to 1.
			if (currentItem == vp_main.getAdapter().getCount() - 1) {
				nextItem = 0;
			} else {
				nextItem = currentItem + 1;
			}
			vp_main.setCurrentItem(nextItem);
			// Reposts itself, so after the first 3-second delay from startSwitch the banner turns
			// every 5 seconds until stopSwitch clears the handler.
			mHandler.postDelayed(this, 5000);
		}
	}

	/**
	 * 将底部的点设置成相应图片对应的点
	 */
	private void switchPoint() {
		int current = vp_main.getCurrentItem();
		ImageView iv;
		for (int i = 0; i < ads.length; i++) {
			iv = (ImageView) views[i].findViewById(R.id.iv_dot);
			if (i == current) {
				iv.setBackgroundResource(R.drawable.dot_white);
			} else {
				iv.setBackgroundResource(R.drawable.dot_gray);
			}
		}
	}

	/**
	 * 显示服务电话pop
	 * 
	 * @param parent
	 *            在主界面显示
	 */
	private void showServicePhonePop(View parent) {
		// The popup is square, 200 dp on each side converted to pixels.
		int width = DensityUtil.dip2px(getActivity(), 200);

		View view_pop = LayoutInflater.from(getActivity()).inflate(
				R.layout.item_pop_phone, null);
		Button btn_yes = (Button) view_pop.findViewById(R.id.btn_yes);
		Button btn_no = (Button) view_pop.findViewById(R.id.btn_no);
		final TextView tv_phone = (TextView) view_pop
				.findViewById(R.id.tv_phone);

		pop = new PopupWindow(view_pop, width, width);
		// 必须要有背景颜色，否则在对话框外边点击无效
		pop.setBackgroundDrawable(new BitmapDrawable());
		// 能够截取到outside的触摸事件
		pop.setOutsideTouchable(true);
		// 设置能否获取焦点
		pop.setFocusable(false);
		// 显示PopupWindow
		pop.showAtLocation(parent, Gravity.CENTER, 0, 0);
		btn_yes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 实现拨打功能
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
						+ tv_phone.getText().toString().trim()));
				// Uses ACTION_CALL with the trimmed number from the popup's text view, which
				// places the call directly rather than opening the dialer.
				getActivity().startActivity(intent);
				pop.dismiss();
			}
		});
		btn_no.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// pop stays null until the first popup is opened.
		if (pop != null) {
			pop.dismiss();
		}
	}

	/**
	 * 进入服务详情
	 * 
	 * @param pid
	 *            进入必须的参数
	 */
	private void enterServiceDetail(String pid) {
		Intent intent = new Intent(getActivity(), ServiceDetailActivity.class);
		// The detail screen receives enter_way 1 and the service Id as a string under "pid". The
		// parameter shadows the pid field.
		intent.putExtra("enter_way", 1);
		intent.putExtra("pid", pid);
		getActivity().startActivity(intent);
	}

	/**
	 * 获取服务首页信息
	 */
	public void getMainService() {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("token", "YOUR_TOKEN");
		param.put("cityid", SharePreference.getString(getActivity(), "city_id"));
		MyLog.i("Main", SharePreference.getString(getActivity(), "city_id"));
		// The callback is named as a string, with this fragment as its target, so
		// mainServiceCallback must keep its name and public signature.
		HttpRequestUtil.sendRequestWithDialog(aq, url_main, param,
				JSONObject.class, this,
				"mainServiceCallback", true);
	}

	public void mainServiceCallback(String url, JSONObject json,
			AjaxStatus status) {
		// A non-200 status shows a toast. A 200 with a null body does nothing, so the cached
		// entries stay on screen.
		if (status.getCode() == 200) {
			if (json != null) {
				MyLog.i("goodman", "首页" + json.toString());
				// The body is cached before parsing, so the next onCreate replays this reply
				// through handleInfo.
				SharePreference.save(getActivity(), "MainInfo",
						json.toString());
				try {
					JSONArray arr = json.getJSONArray("Data");
					int id;
					String hotImg;
					MainServiceBean msb;
					JSONObject obj;
					// Clearing first makes the reply replace the list rather than append to it. If
					// an entry lacks HotImg or Id, the JSONException skips notifyDataSetChanged
					// and leaves only the entries parsed before it.
					list_service.clear();
					for (int i = 0; i < arr.length(); i++) {
						obj = arr.getJSONObject(i);
						hotImg = obj.getString("HotImg");
						id = obj.getInt("Id");
						msb = new MainServiceBean(hotImg, id);
						list_service.add(msb);
					}
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			Toast.makeText(getActivity(), "数据更新失败！", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * 处理缓存中的数据
	 * 
	 * @param info
	 *            要处理的数据源，json串，类型为String
	 */
	private void handleInfo(String info) {
		// Appends without clearing, which relies on being called only on the fresh list in
		// onCreate. A malformed cache is logged and leaves whatever entries parsed before the
		// error.
		try {
			JSONObject jo = new JSONObject(info);
			JSONArray arr = jo.getJSONArray("Data");
			int id;
			String hotImg;
			MainServiceBean msb;
			JSONObject obj;
			for (int i = 0; i < arr.length(); i++) {
				obj = arr.getJSONObject(i);
				hotImg = obj.getString("HotImg");
				id = obj.getInt("Id");
				msb = new MainServiceBean(hotImg, id);
				list_service.add(msb);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
