/*
 * Home-page list of nearby engineers with pull-to-refresh and load-more. Each request sends the
 * saved location, the city and the current page. The response callback replaces the list for page
 * 1 and appends for later pages, then stops both pull indicators and redraws. The page counter is
 * shared state: refresh resets it to 1, load-more advances it before asking, and a failed load
 * steps it back so the same page is requested next time. Tapping a row opens the engineer's
 * details, or the login screen when no user is saved.
 */
package com.ixmevan.zhaizhaiuser.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.ixmevan.zhaizhaiuser.EngineerDetailActivity;
import com.ixmevan.zhaizhaiuser.LoginActivity;
import com.ixmevan.zhaizhaiuser.R;
import com.ixmevan.zhaizhaiuser.adpater.SelectEngineerAdapter;
import com.ixmevan.zhaizhaiuser.all.Const;
import com.ixmevan.zhaizhaiuser.domain.EngineerBean;
import com.ixmevan.zhaizhaiuser.utils.CheckUtils;
import com.ixmevan.zhaizhaiuser.utils.HttpRequestUtil;
import com.ixmevan.zhaizhaiuser.utils.OrderUtils;
import com.ixmevan.zhaizhaiuser.utils.SharePreference;
import com.ixmevan.zhaizhaiuser.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页的技师页：附近的技师
 */
public class MainEngineerFragment extends Fragment implements XListView.IXListViewListener {

	private XListView xlv;
	private SelectEngineerAdapter adapter;
	private List<EngineerBean> list;
	private View view;
	private AQuery aq;
	/**
	 * 1-based page sent as pagenow; the next response is treated as belonging to this page.
	 */
	private int page = 1;
	private int pagesize = 10;
	private String url_engineer = Const.HOST + "IUser/GetNearEngineerListByCity";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The nsvp view is used only for layout params; attachToRoot is false, so the fragment
		// manager attaches the view.
		view = inflater.inflate(R.layout.item_listview, (ViewGroup) getActivity().findViewById(R.id.nsvp), false);
		aq = new AQuery(view);
		// Created before onViewCreated hands it to the adapter, and filled in place, so the
		// adapter shows new rows after notifyDataSetChanged.
		list = new ArrayList<EngineerBean>();
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		xlv = (XListView) view.findViewById(R.id.lv_orders);
		adapter = new SelectEngineerAdapter(getActivity(), list);
		xlv.setAdapter(adapter);
		xlv.setOnItemClickListener(mItemListener);
		xlv.setPullLoadEnable(true);
		xlv.setPullRefreshEnable(true);
		xlv.setXListViewListener(this);
		getEngineerList();
	}

	private AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent;
			// Login is checked on every tap, since it can change while the list is showing.
			if (!CheckUtils.checkHasLogin(getActivity())) {
				Toast.makeText(getActivity(), "您还未登录，请先登录！", Toast.LENGTH_SHORT).show();
				intent = new Intent(getActivity(), LoginActivity.class);
			} else {
				intent = new Intent(getActivity(), EngineerDetailActivity.class);
				// position 0 is the list header
				intent.putExtra("engineerBean", list.get(position - 1));
			}
			getActivity().startActivity(intent);
		}
	};

	private void getEngineerList() {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("token", "YOUR_API_TOKEN");
		param.put("lat", SharePreference.getString(getActivity(), Const.lat));
		param.put("lng", SharePreference.getString(getActivity(), Const.lng));
		param.put("city", SharePreference.getString(getActivity(), "city_id"));
		param.put("pagenow", page + "");
		param.put("pagesize", pagesize + "");
		// engineerCallback is named as a string with this as the handler, so it must keep exactly
		// that public name and signature.
		HttpRequestUtil.sendRequestWithDialog(aq, url_engineer, param, JSONObject.class, this, "engineerCallback", true);
	}

	public void engineerCallback(String url, JSONObject json, AjaxStatus status) {
		if (status.getCode() == 200) {
			if (json != null) {
				try {
					JSONArray array = json.getJSONArray("Data");
					// 第一页替换列表，之后的页追加
					if (page == 1) {
						list.clear();
					}
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						list.add(new EngineerBean(obj.getString("UserName"), obj.getInt("Id"), obj.getString("ImgUrl"),
								obj.getInt("LevelNum"), obj.getInt("OrderCount"), (float) obj.getDouble("Distance"),
								obj.getString("Phone")));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A parse error partway through keeps the rows already added. On page 3, for
					// example, the counter drops to 2, so the next load-more asks for page 3
					// again.
					if (page > 1) page--;
				}
			}
		} else {
			Toast.makeText(getActivity(), "网络错误！" + status.getCode(), Toast.LENGTH_SHORT).show();
			if (page > 1) page--;// 没取到的一页留给下次加载更多
		}
		// Runs on every path through this method, so neither pull indicator is left spinning after
		// a response.
		xlv.stopRefresh();
		xlv.stopLoadMore();
		xlv.setRefreshTime(OrderUtils.getCurrentHour());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onRefresh() {
		page = 1;
		getEngineerList();
	}

	@Override
	public void onLoadMore() {
		// Advancing before the request means the callback sees the new page: from page 1 this asks
		// for page 2 and appends.
		page++;
		getEngineerList();
	}
}
