/*
 * Builds the home screen: a segmented control that switches a NoScrollViewPager among three child
 * fragments, and a city chooser. Each resume fetches the city list. cityListCallback rebuilds
 * list_city, and for the city whose code matches the saved city_code it shows that city's name,
 * saves its id and tells the grid fragment to reload. Tapping the city bar opens a drop-down grid
 * over list_city. Picking a city saves its code, name and id to shared preferences and triggers
 * the same reload. The popup is dismissed when the fragment pauses.
 */
package com.ixmevan.zhaizhaiuser.fragment;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.ixmevan.zhaizhaiuser.R;
import com.ixmevan.zhaizhaiuser.adpater.CitySelectAdapter;
import com.ixmevan.zhaizhaiuser.all.Const;
import com.ixmevan.zhaizhaiuser.domain.CityBean;
import com.ixmevan.zhaizhaiuser.utils.HttpRequestUtil;
import com.ixmevan.zhaizhaiuser.utils.SharePreference;
import com.ixmevan.zhaizhaiuser.view.NoScrollViewPager;
import com.ixmevan.zhaizhaiuser.view.SegmentControlView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends Fragment implements View.OnClickListener {

	private SegmentControlView segmentControlView;
	public NoScrollViewPager nsvp_main;
	private View view;
	/**
	 * The order of this list fixes the pager positions: 0 is the grid fragment, 1 the engineer
	 * fragment and 2 the shop fragment.
	 */
	private List<Fragment> list;
	private MainGridViewFragment gridFragment;
	private MainEngineerFragment engineerFragment;
	private MainShopFragment shopFragment;
	private RelativeLayout rl_choose_city;
	private TextView tv_select_city;
	private PopupWindow pop;
	private List<CityBean> list_city;
	private CitySelectAdapter adapter;
	private String url_city = Const.HOST + "IBase/GetCityList";

	/**
	 * Pages and their count come straight from the outer list, so adding or reordering fragments
	 * there changes the pager.
	 */
	private class MainFragmentPagerAdapter extends FragmentPagerAdapter {

		public MainFragmentPagerAdapter(FragmentManager fm) {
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

	private SegmentControlView.onSegmentControlViewClickListener segmentListener = new SegmentControlView.onSegmentControlViewClickListener() {

		@Override
		public void onSegmentControlViewClick(View v, int position) {
			// The segment position is used directly as the pager index, so the control's segments
			// must be in the same order as list.
			nsvp_main.setCurrentItem(position);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		view = inflater.inflate(R.layout.layout_main_main,
				((ViewGroup) getActivity().findViewById(R.id.nsvp)), false);
		segmentControlView = (SegmentControlView) view
				.findViewById(R.id.segmentControlView);
		nsvp_main = (NoScrollViewPager) view.findViewById(R.id.nsvp_main);
		rl_choose_city = (RelativeLayout) view
				.findViewById(R.id.rl_choose_city);
		tv_select_city = (TextView) view.findViewById(R.id.tv_select_city);
		list_city = new ArrayList<CityBean>();

		list = new ArrayList<Fragment>();
		gridFragment = new MainGridViewFragment();
		engineerFragment = new MainEngineerFragment();
		shopFragment = new MainShopFragment();
		list.add(gridFragment);
		list.add(engineerFragment);
		list.add(shopFragment);
		// The child fragment manager is used because the pages are nested inside this fragment,
		// not attached to the activity.
		nsvp_main.setAdapter(new MainFragmentPagerAdapter(
				getChildFragmentManager()));

		segmentControlView.setOnSegmentControlViewClickListener(segmentListener);

		rl_choose_city.setOnClickListener(this);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// 1.刚进入的时候获取城市列表
		getCityList();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_choose_city:
			showChooseCityPop(v);
			break;

		default:
			break;
		}
	}

	/**
	 * 2.点击选择城市
	 */
	private void showChooseCityPop(View v) {
		// This local view shadows the fragment's view field and holds only the popup's content.
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.item_select_city, rl_choose_city, false);
		GridView gv_city = (GridView) view.findViewById(R.id.gv_city);
		// A new adapter over the shared list_city is made on each open, so the grid shows whatever
		// the latest fetch stored; before the first fetch returns it is empty.
		adapter = new CitySelectAdapter(getActivity(), list_city);
		gv_city.setAdapter(adapter);
		pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background drawable is needed for setOutsideTouchable to let touches outside the popup
		// dismiss it.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.showAsDropDown(v);

		gv_city.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The clicked position indexes list_city, the same list the adapter displays, so
				// the chosen bean matches the tapped cell.
				CityBean bean = list_city.get(position);
				tv_select_city.setText(bean.Name);
				// 把城市code保存到sharepreference
				SharePreference.save(getActivity(), Const.city_code, bean.Code);
				// 把城市name保存到sharepreference
				SharePreference.save(getActivity(), Const.city_name, bean.Name);
				// The id is stored as a string under a plain "city_id" key, the same key
				// cityListCallback writes.
				SharePreference.save(getActivity(), "city_id",bean.Id + "");
				pop.dismiss();
				// Called only after the code, name and id have been saved to preferences.
				gridFragment.getMainService();
			}
		});
	}

	/**
	 * 3.获取城市列表
	 */
	public void getCityList() {
		// A new AQuery bound to the fragment's root view is made for each fetch.
		AQuery aq = new AQuery(view);
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("token", "YOUR_API_TOKEN");
		HttpRequestUtil.sendRequestWithDialog(aq, url_city, param,
				JSONObject.class, this, "cityListCallback", false);
	}

	public void cityListCallback(String url, JSONObject json, AjaxStatus status) {
		// On a non-200 status only a toast is shown; list_city and the selected city are left as
		// they were.
		if (status.getCode() != 200) {
			Toast.makeText(getActivity(), "网络错误！", Toast.LENGTH_SHORT).show();
		} else {
			if (null != json) {
				try {
					JSONArray arr = json.getJSONArray("Data");
					int length = arr.length();
					// 这里清空是很重要的，不然每次都会把重复的数据加到list里面
					list_city.clear();
					for (int i = 0; i < length; i++) {
						JSONObject obj = arr.getJSONObject(i);
						int id = obj.getInt("Id");
						int isActive = obj.getInt("IsActive");
						String name = obj.getString("Name");
						String province = obj.getString("Province");
						String code = obj.getString("Code");
						String createTime = obj.getString("CreateTime");
						// Checked for every city. Since this runs on each resume, a matching saved
						// code reloads the grid fragment once per fetch; if several cities
						// matched, each would reload it and the last one's name would stay on
						// screen.
						if (SharePreference.getString(getActivity(), Const.city_code)
								.equals(code)) {
							tv_select_city.setText(name);
							SharePreference.save(getActivity(), "city_id",id + "");
							gridFragment.getMainService();
						}
						// Every city is added, whether it matched the saved code or not.
						list_city.add(new CityBean(name, id, province,
								isActive, code, createTime));
					}
				} catch (JSONException e) {
					// Because list_city was cleared first, a parse error leaves only the cities
					// read before the bad entry.
					e.printStackTrace();
				}

			}

		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// pop stays null until the chooser has been opened once, hence the check.
		if (pop != null) {
			pop.dismiss();
		}

	}

}
