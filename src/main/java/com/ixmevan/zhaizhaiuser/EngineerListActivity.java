/*
 * Lists nearby engineers page by page, fetched from the server using the latitude, longitude and
 * city id held in SharePreference, and shows them in a pull-to-refresh XListView through
 * SelectEngineerAdapter. The page field is shared between the request methods and
 * engineerCallback. A refresh resets it to 1, so the callback clears the list. A load-more raises
 * it first, so the callback appends. A failed answer lowers it again. Tapping a row opens
 * EngineerDetailActivity with that engineer, or LoginActivity when the user is not logged in.
 */
package com.ixmevan.zhaizhaiuser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.ixmevan.zhaizhaiuser.adpater.SelectEngineerAdapter;
import com.ixmevan.zhaizhaiuser.all.Const;
import com.ixmevan.zhaizhaiuser.all.MyLog;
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
 * 类描述：技师列表
 * 
 */
public class EngineerListActivity extends Activity implements View.OnClickListener, XListView.IXListViewListener {

	private RelativeLayout rl_back;
	private TextView tv_title;

	private List<EngineerBean> list;
	private SelectEngineerAdapter adapter;
	private XListView xlv_select_engineer;
	/**
	 * A 1-based page number; engineerCallback reads it to choose between clearing the list and
	 * appending to it.
	 */
	private int page = 1;
	private int pagesize = 10;
	private String url_engineer = Const.HOST + "IUser/GetNearEngineerListByCity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_engineer_list);
		// initView must run first, because the callback fills list and notifies the adapter that
		// initView creates.
		initView();
		initData();
	}

	/**
	 * 请求数据
	 */
	private void initData() {
		page = 1;

		getFreeEngineer(page);
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		list = new ArrayList<EngineerBean>();
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		xlv_select_engineer = (XListView) findViewById(R.id.xlv_select_engineer);

		rl_back.setVisibility(View.VISIBLE);
		tv_title.setText(R.string.near_engineer);// 设置标题

		rl_back.setOnClickListener(this);
		adapter = new SelectEngineerAdapter(this, list);
		xlv_select_engineer.setAdapter(adapter);
		xlv_select_engineer.setOnItemClickListener(mItemListener);
		xlv_select_engineer.setPullLoadEnable(true);
		xlv_select_engineer.setPullRefreshEnable(true);
		xlv_select_engineer.setXListViewListener(this);

	}

	/**
	 * 控件事件监听
	 * 
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		}

	}

	/**
	 * 获取附近的工程师信息
	 */
	private void getFreeEngineer(int currPage) {
		AQuery aq = new AQuery(this);
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("token", "YOUR_API_TOKEN");
		param.put("lat", SharePreference.getString(this, Const.lat));// 纬度
		param.put("lng", SharePreference.getString(this, Const.lng));// 经度
		param.put("city", SharePreference.getString(this, "city_id"));// 城市Id

		// The page number and page size are sent as strings; each response holds at most pagesize
		// engineers.
		param.put("pagenow", currPage + "");
		param.put("pagesize", pagesize + "");
		MyLog.i("applog", param.toString());
		// The callback is passed by its method name, so engineerCallback must stay public with
		// this name and its (String, JSONObject, AjaxStatus) parameters.
		HttpRequestUtil.sendRequestWithDialog(aq, url_engineer, param, JSONObject.class, this, "engineerCallback", true);

	}

	/**
	 * 获取工程师信息的数据的回调
	 * 
	 * @param url
	 * @param json
	 * @param status
	 */
	public void engineerCallback(String url, JSONObject json, AjaxStatus status) {

		if (status.getCode() == 200) {
			if (json != null) {
				MyLog.i("applog", json.toString());
				JSONArray array;
				try {
					array = json.getJSONArray("Data");
					MyLog.i("applog", array.toString());

					// For example, with pagesize 10, page 1 replaces the list with 10 rows, and
					// page 2 then appends to give 20.
					if (page == 1) {
						list.clear();
					}

					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						String username = obj.getString("UserName");
						String ImgUrl = obj.getString("ImgUrl");
						String phone = obj.getString("Phone");
						MyLog.i("Main", "phone:" + phone);
						int id = obj.getInt("Id");
						int LevelNum = obj.getInt("LevelNum");
						int OrderCount = obj.getInt("OrderCount");
						// Distance is read as a double and narrowed to float for EngineerBean.
						float Distance = (float) obj.getDouble("Distance");
						list.add(new EngineerBean(username, id, ImgUrl, LevelNum, OrderCount, Distance, phone));
					}

					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
					xlv_select_engineer.stopRefresh();
					xlv_select_engineer.stopLoadMore();
					if (page > 1) page--;
				}
			}
		} else {
			Toast.makeText(this, "网络错误！" + status.getCode(), Toast.LENGTH_SHORT).show();
			if (page > 1) page--;// 没取到的一页留给下次加载更多
		}
		// These run on every path, including a 200 with a null body, so the header and footer
		// spinners always stop.
		xlv_select_engineer.stopRefresh();
		xlv_select_engineer.stopLoadMore();
		xlv_select_engineer.setRefreshTime(OrderUtils.getCurrentHour());

	}

	/**
	 * 选择工程师监听
	 */
	private AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The login check runs on each tap, so a user who logs in and comes back can open
			// details without reloading.
			boolean hasLogin = CheckUtils.checkHasLogin(EngineerListActivity.this);

			Intent intent;

			if (!hasLogin) {

				Toast.makeText(EngineerListActivity.this, "您还未登录，请先登录！", Toast.LENGTH_SHORT).show();
				intent = new Intent(EngineerListActivity.this, LoginActivity.class);
			} else {
				intent = new Intent(EngineerListActivity.this, EngineerDetailActivity.class);
				// 列表带有下拉刷新头部，位置需减一
				MyLog.i("Main", "list:" + list.get(position - 1).toString());

				intent.putExtra("engineerBean", list.get(position - 1));

			}
			startActivity(intent);
		}

	};

	@Override
	public void onRefresh() {
		// Resetting to 1 makes engineerCallback clear the old rows before adding the first page.
		page = 1;
		getFreeEngineer(page);
	}

	@Override
	public void onLoadMore() {
		// page is raised before the request, so engineerCallback sees the new page and appends
		// rather than clears; a failed answer lowers it again.
		page++;
		getFreeEngineer(page);

	}

}
