/*
 * Lists shops near the user's saved location, page by page, in a pull-to-refresh XListView.
 * onCreateView makes a fresh view, list and AQuery and resets page to 1. onViewCreated wires the
 * adapter to that list, registers this fragment for refresh and load-more, and requests page 1.
 * shopListCallback appends each reply to list and then stops both loading indicators. page is the
 * only paging state: onLoadMore raises it, onRefresh resets it and clears list, and a failed reply
 * lowers it.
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
import com.ixmevan.zhaizhaiuser.LoginActivity;
import com.ixmevan.zhaizhaiuser.R;
import com.ixmevan.zhaizhaiuser.ShopDetailActivity;
import com.ixmevan.zhaizhaiuser.adpater.SelectShopsAdapter;
import com.ixmevan.zhaizhaiuser.all.Const;
import com.ixmevan.zhaizhaiuser.domain.ShopInfoBean;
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

public class MainShopFragment extends Fragment implements XListView.IXListViewListener {

	private XListView xlv;
	
	private SelectShopsAdapter adapter;
	
	private List<ShopInfoBean> list;
	
	private View view;
	
	private AQuery aq;
	
	/**
	 * 1-based page number sent as pagenow. It names the last page requested.
	 */
	private int page = 1;
	
	private int pagesize = 10;
	
	private String url_shops = Const.HOST + "IUser/GetNearShopListByCity";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The list is recreated with the view, so each new view starts empty at page 1.
		view = inflater.inflate(R.layout.item_listview,
				(ViewGroup) getActivity().findViewById(R.id.nsvp), false);
		aq = new AQuery(view);
		list = new ArrayList<ShopInfoBean>();
		page = 1;
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		xlv = (XListView) view.findViewById(R.id.lv_orders);
		adapter = new SelectShopsAdapter(getActivity(), list);
		xlv.setAdapter(adapter);
		xlv.setOnItemClickListener(mItemListener);
		xlv.setPullLoadEnable(true);
		xlv.setPullRefreshEnable(true);
		xlv.setXListViewListener(this);
		getShopList();
	}
	
	private AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent;
			// Shop detail needs a login. Without one, the tap opens LoginActivity instead.
			if (!CheckUtils.checkHasLogin(getActivity())) {
				Toast.makeText(getActivity(), "您还未登录，请先登录！",
						Toast.LENGTH_SHORT).show();
				intent = new Intent(getActivity(), LoginActivity.class);
			} else {
				intent = new Intent(getActivity(), ShopDetailActivity.class);
				// position 0 is the list header
				intent.putExtra("bean", list.get(position - 1));
			}
			// The NEW_TASK flag is set on both the login intent and the detail intent.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getActivity().startActivity(intent);
		}
	};
	
	public void getShopList() {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("token", "YOUR_TOKEN");
		param.put("lat", SharePreference.getString(getActivity(), Const.lat));
		param.put("lng", SharePreference.getString(getActivity(), Const.lng));
		param.put("city", SharePreference.getString(getActivity(), "city_id"));
		param.put("pagenow", page + "");
		param.put("pagesize", pagesize + "");
		// The callback is named as a string, with this fragment as its target, so shopListCallback
		// must keep its name and public signature.
		HttpRequestUtil.sendRequestWithDialog(aq, url_shops, param, JSONObject.class, this, "shopListCallback", true);
	}
	
	public void shopListCallback(String url, JSONObject json, AjaxStatus status) {
		// A 200 with a null body adds nothing, but the indicators below still stop.
		if (status.getCode() == 200) {
			if (json != null) {
				try {
					JSONArray arr = json.getJSONArray("Data");
					JSONObject obj;
					String id;
					String introduction;
					String imgUrl;
					int orderCount;
					float distance;
					String title;
					for (int i = 0; i < arr.length(); i++) {
						obj = arr.getJSONObject(i);
						id = obj.getString("Id");
						introduction = obj.getString("Introduction");
						imgUrl = obj.getString("ImgUrl");
						orderCount = obj.getInt("OrderCount");
						// Distance is read as a double and narrowed to float for ShopInfoBean.
						distance = (float) obj.getDouble("Distance");
						title = obj.getString("Title");
						ShopInfoBean sib = new ShopInfoBean(id, introduction, imgUrl, orderCount, distance, title);
						// Replies append to list, so with pagesize 10 the second page's shops
						// follow the first ten.
						list.add(sib);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// For example, a malformed page 3 sets page back to 2, so the next load-more
					// asks for page 3 again. Page 1 is never lowered.
					if (page > 1) page--;
				}
			}
		} else {
			Toast.makeText(getActivity(), "加载失败，请稍后重试！", Toast.LENGTH_SHORT).show();
			if (page > 1) page--;// 没取到的一页留给下次加载更多
		}
		// Runs after both success and failure, so a pull gesture never stays stuck in its loading
		// state.
		xlv.stopLoadMore();
		xlv.stopRefresh();
		xlv.setRefreshTime(OrderUtils.getCurrentDay());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onRefresh() {
		page = 1;
		list.clear();
		// Notifies before the request, so the old rows disappear at once instead of lingering
		// until the reply arrives.
		adapter.notifyDataSetChanged();
		getShopList();
	}

	@Override
	public void onLoadMore() {
		// The page is raised before the request, so each load-more asks for the next page; a failed
		// answer lowers it again.
		page++;
		getShopList();
	}
}
