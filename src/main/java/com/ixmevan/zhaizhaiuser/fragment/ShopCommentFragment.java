/*
 * Shows a paged, pull-to-refresh list of comments for an engineer (mode 0) or a shop (mode 2). The
 * mode and id are stored in the arguments so a fragment rebuilt through the empty constructor can
 * restore them; onViewCreated reads them back, picks the endpoint and loads page 1. Refresh resets
 * to page 1 and clears the list, load-more advances the page before fetching, and the callback
 * appends parsed comments, steps the page back on failure and ends both loading indicators.
 */
package com.ixmevan.zhaizhaiuser.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.ixmevan.zhaizhaiuser.R;
import com.ixmevan.zhaizhaiuser.adpater.ShopCommentAdapter;
import com.ixmevan.zhaizhaiuser.all.Const;
import com.ixmevan.zhaizhaiuser.all.MyLog;
import com.ixmevan.zhaizhaiuser.domain.CommentBean;
import com.ixmevan.zhaizhaiuser.utils.HttpRequestUtil;
import com.ixmevan.zhaizhaiuser.utils.OrderUtils;
import com.ixmevan.zhaizhaiuser.view.XListView;
import com.ixmevan.zhaizhaiuser.view.XListView.IXListViewListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopCommentFragment extends Fragment implements IXListViewListener{

	private View view;
	private AQuery aq;
	private List<CommentBean> list;
	private XListView lv_orders;
	private ShopCommentAdapter adapter;
	/**
	 * Chosen in onViewCreated from enter_way; stays empty for any other mode.
	 */
	private String url = "";
	/**
	 * 1-based page number sent as pagenow; failures only lower it when above 1, so it never drops
	 * below 1.
	 */
	private int page = 1;
	private int pagesize = 5;
	private String engineer_comment = Const.HOST + "IEngineer/GetCommentList";
	private String shop_comment = Const.HOST + "IShop/GetCommentList";
	private String engineerId;//师傅id
	private int enter_way;// 0: 师傅评论, 2: 店铺评论
	private String sid;//店铺id
	
	public ShopCommentFragment(){
		
	}
	
	/**
	 * Keeps the mode in a field only, with no id and no arguments.
	 */
	public ShopCommentFragment(int enter_way){
		this.enter_way = enter_way;
	}
	
	public ShopCommentFragment(int enter_way, String id) {
		this.enter_way = enter_way;
		if(enter_way == 0){
			this.engineerId = id;
		}else if(2 == enter_way){
			this.sid = id;
		}
		// 系统重建页面时只调用空构造方法，模式和id从参数里取回
		Bundle args = new Bundle();
		args.putInt("enter_way", enter_way);
		args.putString("id", id);
		setArguments(args);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.item_listview, (ViewGroup)getActivity().findViewById(R.id.nsvp), false);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Bundle args = getArguments();
		// Argument values replace the constructor fields, so mode and id come back after the
		// system rebuilds the fragment.
		if (args != null) {
			enter_way = args.getInt("enter_way");
			if (enter_way == 0) {
				engineerId = args.getString("id");
			} else if (2 == enter_way) {
				sid = args.getString("id");
			}
		}
		if(2 == enter_way){
			url = shop_comment;
		}else if(0 == enter_way){
			url = engineer_comment;
		}
		aq = new AQuery(view);
		list = new ArrayList<CommentBean>();
		lv_orders = (XListView) view.findViewById(R.id.lv_orders);
		adapter = new ShopCommentAdapter(getActivity(), list);
		lv_orders.setAdapter(adapter);
		lv_orders.setPullRefreshEnable(true);// 设置允许下拉
		lv_orders.setPullLoadEnable(true);// 设置允许上拉
		lv_orders.setXListViewListener(this);
		// The first page is requested as soon as the view exists.
		getComment();
	}

	private void getComment() {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("token", "YOUR_API_TOKEN");
		if(enter_way == 0){
			param.put("eid", engineerId);
		}else if(2 == enter_way){
			param.put("sid", sid);
		}
		// Page and size go as strings, e.g. "3" and "5".
		param.put("pagenow", page+"");
		param.put("pagesize", pagesize+"");
		MyLog.i("goodman", param.toString());
		HttpRequestUtil.sendRequestWithDialog(aq, url, param, JSONObject.class, this, "commentCallback", true);
	}
	
	public void commentCallback(String url, JSONObject json, AjaxStatus status) {
		if (status.getCode() == 200) {
			if (json != null) {
				MyLog.i("goodman", json.toString());
				try {
					// A Data string of three characters or fewer counts as no comments, so "[]"
					// skips parsing; anything longer must be an array of objects carrying Comment,
					// CommentTime, StarLevel and UserName.
					if (json.getString("Data").length()>3) {
						JSONArray arr = json.getJSONArray("Data");
					for (int i = 0; i < arr.length(); i++) {
						JSONObject obj = arr.getJSONObject(i);
						String comment = obj.getString("Comment");
						String commentTime = obj.getString("CommentTime");
						int starLevel = obj.getInt("StarLevel");
						String userName = obj.getString("UserName");
						// Comments are appended, so load-more grows the list; only onRefresh
						// empties it.
						list.add(new CommentBean(comment, commentTime, starLevel, userName));
					}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Stepping back lets the next load-more ask for the same page again.
					if (page > 1) page--;
				}
			}
		} else {
			Toast.makeText(getActivity(), "获取评论失败！", Toast.LENGTH_SHORT).show();
			if (page > 1) page--;// 没取到的一页留给下次加载更多
		}
		// Both indicators are stopped after any reply, including a null body, so the list does not
		// stay in a loading state.
		lv_orders.stopLoadMore();
		lv_orders.stopRefresh();
		lv_orders.setRefreshTime(OrderUtils.getCurrentHour());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onRefresh() {
		// The list is emptied before fetching, so the refreshed first page replaces the old data
		// instead of extending it.
		page = 1;
		list.clear();
		adapter.notifyDataSetChanged();
		getComment();
	}

	@Override
	public void onLoadMore() {
		// Advanced before fetching; commentCallback steps it back on failure, e.g. page 2 fails,
		// page returns to 1, and the next load-more retries 2.
		page++;
		getComment();
	}

}
