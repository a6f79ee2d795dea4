/*
 * Lists the user's coupons page by page in a pull-to-refresh list and, when started with code 100,
 * returns the tapped coupon to the caller. onCreate creates list, gives it to DiscountAdapter and
 * requests page 1. getCouponCallback appends each received coupon to that same list and then
 * notifies the adapter. onRefresh resets to page 1 and empties the list before fetching again,
 * while onLoadMore raises page before its request. As a result, page always holds the page last
 * asked for.
 */
package com.ixmevan.zhaizhaiuser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.ixmevan.zhaizhaiuser.adpater.DiscountAdapter;
import com.ixmevan.zhaizhaiuser.all.Const;
import com.ixmevan.zhaizhaiuser.all.MyLog;
import com.ixmevan.zhaizhaiuser.domain.CouponBean;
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
 * 
 * @我的优惠券
 *
 */
public class MyDiscountActivity extends Activity implements View.OnClickListener,XListView.IXListViewListener{

	private AQuery aq;
	private RelativeLayout rl_back;
	private TextView tv_title;
	private EditText et_discount_code;
	private Button btn_discount_affirm;
	private XListView xlv_discount;
	private DiscountAdapter adapter;
	/**
	 * Filled in place by getCouponCallback and cleared by onRefresh. The adapter is built on this
	 * same object.
	 */
	private List<CouponBean>list;
	/**
	 * Sent as pagenow together with pagesize, and only lowered again when a later page fails to
	 * load.
	 */
	private int page = 1;
	private int pagesize = 5;
	private String url_coupon = Const.HOST + "IUser/GetUserCoupon";
	/**
	 * Taken from the starting Intent. Only 100 turns on coupon picking, and any other value, or
	 * none at all (default 0), leaves the list for viewing only.
	 */
	private int code = 0;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_discount);
		aq = new AQuery(this);
		list = new ArrayList<CouponBean>();
		initView();
		getMyCoupon();
	}

	
	private void initView() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		et_discount_code =(EditText) findViewById(R.id.et_discount_code);
		btn_discount_affirm = (Button) findViewById(R.id.btn_discount_affirm);
		xlv_discount = (XListView) findViewById(R.id.xlv_discount);
		
		rl_back.setVisibility(View.VISIBLE);
		tv_title.setText(R.string.discount);
		
		
		rl_back.setOnClickListener(this);
		btn_discount_affirm.setOnClickListener(this);
		
		adapter = new DiscountAdapter(this, list);
		xlv_discount.setAdapter(adapter);
		xlv_discount.setPullLoadEnable(true);
		xlv_discount.setPullRefreshEnable(true);
		
		xlv_discount.setXListViewListener(this);
		
		code = getIntent().getIntExtra("code", 0);
		if(code == 100){
			xlv_discount.setOnItemClickListener(mListener );
		}
	}

	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;

		default:
			break;
		}
	}
	private void getMyCoupon() {
		Map<String,Object>param=new HashMap<String,Object>();
		param.put("token", "API_TOKEN_PLACEHOLDER");
		param.put("uid", SharePreference.getString(MyDiscountActivity.this, Const.User_ID));
		param.put("pagenow",page);
		param.put("pagesize",pagesize);
		HttpRequestUtil.sendRequestWithDialog(aq, url_coupon, param, JSONObject.class, MyDiscountActivity.this, "getCouponCallback",true);
	}

	public void getCouponCallback(String url,JSONObject json,AjaxStatus status){
		if (status.getCode() == 200) {
			if (json != null) {
				MyLog.i("goodman", json.toString());
				try {
					JSONArray arr = json.getJSONArray("Data");
					// Coupons are appended, so a loaded page extends what is already shown rather
					// than replacing it.
					for (int i = 0; i < arr.length(); i++) {
						JSONObject obj = arr.getJSONObject(i);
						String Id = obj.getString("Id");
						String Money = obj.getString("Money");
						String StartTime = obj.getString("StartTime");
						String Title = obj.getString("Title");
						String ValidDay = obj.getString("ValidDay");
						list.add(new CouponBean(Id,Money,StartTime,Title,ValidDay));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (page > 1) page--;// 没取到的一页留给下次加载更多
				}
		}
	}else{
		Toast.makeText(MyDiscountActivity.this, "获取优惠券信息失败，请稍后重试！", Toast.LENGTH_SHORT).show();
		// Example: if loading page 3 fails, page drops back to 2, so the next pull-up asks for
		// page 3 again. Page 1 is never lowered.
		if (page > 1) page--;
	}
	
	// Runs after both success and failure, so the refresh and load-more indicators always stop.
	xlv_discount.stopLoadMore();
	xlv_discount.stopRefresh();
	xlv_discount.setRefreshTime(OrderUtils.getCurrentHour());
	adapter.notifyDataSetChanged();
	
}
	@Override
	public void onRefresh() {
		page = 1;
		// Cleared before the request, so a refresh that fails leaves the list empty.
		list.clear();
		adapter.notifyDataSetChanged();
		getMyCoupon();
	}

	
	@Override
	public void onLoadMore() {
		// Raised before the request, and getCouponCallback lowers it again if that page fails.
		page++;
		getMyCoupon();
	}
	private AdapterView.OnItemClickListener mListener=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// position - 1 skips the list header row
			Intent data = new Intent();
			data.putExtra("couponId",list.get(position - 1).Id);
			data.putExtra("couponMoney",list.get(position - 1).Money);
			// Result code 200 carries the coupon's Id and Money as couponId and couponMoney, which
			// the caller reads in its onActivityResult.
			setResult(200,data);
			finish();
		}
	};
}
