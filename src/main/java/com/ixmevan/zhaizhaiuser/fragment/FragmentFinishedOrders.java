/*
 * Shows the user's finished orders from the GetFinishOrderList endpoint in a pull-to-refresh,
 * load-more list of five orders per page. The view, adapter and backing list are created once in
 * onCreate, and the adapter reads that same list. Resume, pull-to-refresh and refreshData restart
 * at page 1 with an emptied list, and load-more requests the next page. payListCallback appends
 * each parsed order, steps the page back after a failed load, then stops both spinners and
 * redraws.
 */
package com.ixmevan.zhaizhaiuser.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.ixmevan.zhaizhaiuser.R;
import com.ixmevan.zhaizhaiuser.adpater.FinishedOrdersAdapter;
import com.ixmevan.zhaizhaiuser.all.Const;
import com.ixmevan.zhaizhaiuser.all.MyLog;
import com.ixmevan.zhaizhaiuser.domain.OrderListBean;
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

public class FragmentFinishedOrders extends Fragment implements
		XListView.IXListViewListener {

	private XListView lv_orders;
	/**
	 * Holds the last page requested, counted from 1; lowered again when a page fails so load-more
	 * retries it.
	 */
	private int page = 1;
	private int pagesize = 5;
	private String url_finish = Const.HOST
			+ "IUser/GetFinishOrderList";
	private AQuery aq;
	private List<OrderListBean> list;
	private FinishedOrdersAdapter adapter;
	private View view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list is created before the adapter that wraps it, so the adapter and this fragment
		// share one list object.
		list = new ArrayList<OrderListBean>();
		LayoutInflater inflater = getActivity().getLayoutInflater();
		view = inflater.inflate(R.layout.item_listview,
				((ViewGroup) getActivity().findViewById(R.id.nsvp)), false);
		aq = new AQuery(view);
		lv_orders = (XListView) view.findViewById(R.id.lv_orders);
		lv_orders.setPullLoadEnable(true);
		lv_orders.setPullRefreshEnable(true);
		lv_orders.setXListViewListener(this);
		adapter = new FinishedOrdersAdapter(getActivity(), list);
		lv_orders.setAdapter(adapter);
	}

	public void refreshData() {
		page = 1;
		list.clear();
		adapter.notifyDataSetChanged();
		getOrders(page);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume discards loaded pages and fetches page 1 again.
		refreshData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return view;
	}

	/**
	 * The page argument shadows the field; the field is not touched here, only sent as "pagenow".
	 */
	private void getOrders(int page) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("token", "YOUR_API_TOKEN");
		param.put("uid", SharePreference.getString(getActivity(), Const.User_ID));
		param.put("pagenow", page + "");
		param.put("pagesize", pagesize + "");
		// The callback is named by the string "payListCallback", so the method below must keep
		// that exact name.
		HttpRequestUtil.sendRequestWithDialog(aq, url_finish, param,
				JSONObject.class, this, "payListCallback", false);
	}

	public void payListCallback(String url, JSONObject json, AjaxStatus status) {
		if (status.getCode() == 200) {
			if (null != json) {
				// Logs the whole response body before parsing.
				MyLog.i("goodman", "jinxinghzong " + json.toString());
				try {
					// No length check here: an empty array adds nothing, and a Data value that is
					// not an array throws and falls into the catch.
					JSONArray arr = json.getJSONArray("Data");
					int length = arr.length();
					for (int i = 0; i < length; i++) {
						JSONObject obj = arr.getJSONObject(i);
						String CreateTime = obj.getString("CreateTime");
						String ImgUrl = obj.getString("ImgUrl");
						String OrderId = obj.getString("OrderId");
						String OrderNo = obj.getString("OrderNo");
						String Title = obj.getString("Title");
						int State = obj.getInt("State");
						// getInt throws on a missing field, which ends the loop; orders parsed
						// before that entry remain in the list.
						int TotalPrice = obj.getInt("TotalPrice");
						int orderType=obj.getInt("OrderType");
						list.add(new OrderListBean(CreateTime, OrderId, OrderNo,
								ImgUrl, Title, State, TotalPrice,orderType));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Example: load-more moved page from 4 to 5 and parsing failed, so page goes
					// back to 4 and the next load-more asks for 5 again; page 1 is never lowered.
					if (page > 1) page--;
				}
			}
		} else if (page > 1) {
			page--;// 没取到的一页留给下次加载更多
		}
		// Runs on every path, including a null response, so neither spinner is left running
		// whichever gesture started the request.
		lv_orders.stopRefresh();
		lv_orders.stopLoadMore();
		lv_orders.setRefreshTime(OrderUtils.getCurrentHour());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onRefresh() {
		// Same steps as refreshData: page 1, empty list, immediate redraw, then a new request.
		page = 1;
		// The list is told at once, so rows are never drawn from the emptied list.
		list.clear();
		adapter.notifyDataSetChanged();
		getOrders(page);
	}

	@Override
	public void onLoadMore() {
		// Raised before the request; payListCallback lowers it again if the page fails.
		page++;
		getOrders(page);
	}
}
