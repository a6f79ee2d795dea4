/*
 * Shows one service's details fetched from the server by pid, lets the user pick a quantity, and
 * then starts either a time-selection screen or a direct shop order. onCreate reads the intent
 * extras, builds the views and a two-page description pager, and then requests the details;
 * serviceDetailCallback fills the header fields and refreshes the total. The quantity in count is
 * shared by the plus and minus buttons, the text watcher and the order requests, and
 * updateServiceData keeps the quantity box and the total price in line with it. The RadioGroup and
 * the ViewPager mirror each other's selection.
 */
package com.ixmevan.zhaizhaiuser;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.ixmevan.zhaizhaiuser.all.Const;
import com.ixmevan.zhaizhaiuser.all.MyLog;
import com.ixmevan.zhaizhaiuser.domain.EngineerBean;
import com.ixmevan.zhaizhaiuser.fragment.WebViewFragment;
import com.ixmevan.zhaizhaiuser.utils.CheckUtils;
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

public class ServiceDetailActivity extends FragmentActivity implements
		View.OnClickListener {
	/**头部*/
	private RelativeLayout rl_back;
	private TextView tv_title;
	
	/**底部*/
	private TextView tv_service_detail_price;
	private ImageView iv_plus;
	private ImageView iv_minus;
	private EditText et_count;
	private Button btn_appointment;
	
	/**上部*/
	private CircleImageView civ_service_img;
	private TextView tv_service_name;
	private TextView tv_service_time;
	private TextView tv_service_order_count;
	private TextView tv_service_price;
	
	/**中部*/
	private ViewPager vp_service_declare;
	private RadioGroup rg_declare;
	private List<Fragment> list;
	
	/**
	 * Entry mode from the intent: 2 sends the appointment button straight to a shop order, and any
	 * other value goes to the time-selection screen.
	 */
	private int enter_way = 1;
	private String service_url = Const.HOST.concat("IUser/GetProjectDetail");
	private String shop_order_url = Const.HOST.concat("IUser/GenerateOrderByShop");
	private String serviceName;
	/**
	 * Quantity chosen by the user. The buttons keep it between 1 and 99, but a typed number is
	 * taken as it is.
	 */
	private int count = 1;
	private int order_count = 0;
	/**
	 * Unit price as an int from the detail response. It stays 0 until that response arrives, so
	 * the total shows ￥0 before then.
	 */
	private int price = 0;
	private int time = 0;
	private String imgUrl = "";
	private String pid = "";
	/** 商铺id*/
	private String sid = "";
	private String orderNum;
	//类对象
	private AQuery aq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_detail);
		// initData must run before initView because the pager adapter reads list. The views must
		// also exist before getData's callback writes to them.
		initData();
		initView();
		getData();
	}
	
	private void initData() {
		Intent intent = getIntent();
		enter_way = intent.getIntExtra("enter_way", 1);
		engineerId = intent.getStringExtra("engineerId");
		pid = intent.getStringExtra("pid");
		sid = intent.getStringExtra("sid");
		engineerBean = (EngineerBean) intent.getSerializableExtra("engineerBean");
		list = new ArrayList<Fragment>();
		// Page 0 gets the project id and page 1 does not. This order must match the child order of
		// the radio buttons, which mPageChangerListener relies on.
		list.add(new WebViewFragment(1, pid));
		list.add(new WebViewFragment(2));
		aq = new AQuery(this);
		MyLog.i("debugtag", pid);
	}

	private void getData() {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("token", "YOUR_API_TOKEN");
		param.put("pid", pid);
		// The request is asynchronous and its result is delivered by method name to
		// serviceDetailCallback, so that method must stay public with this signature.
		HttpRequestUtil.sendRequestWithDialog(aq, service_url, param,
				JSONObject.class, this, "serviceDetailCallback", true);
	}
	
	public void serviceDetailCallback(String url, JSONObject json,
			AjaxStatus status) {
		// A null response is ignored. A missing key throws JSONException after the earlier fields
		// are already set, so the later fields keep their previous values.
		if (json != null) {
			MyLog.e("debugtag", json.toString());
			try {
				JSONObject obj = json.getJSONObject("Data");
				imgUrl = obj.getString("ImgUrl");
				serviceName = obj.getString("Title");
				time = obj.getInt("Time");
				order_count = obj.getInt("Count");
				price = obj.getInt("Price");
				
				ImageLoader.getInstance().displayImage(imgUrl, civ_service_img);
				tv_service_name.setText(serviceName);
				tv_service_time.setText(time + "分钟");
				tv_service_price.setText("￥" + price);
				tv_service_order_count.setText(order_count + "单");
				
				updateServiceData();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		}

	private void initView() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_service_detail_price = (TextView) findViewById(R.id.tv_service_detail_price);
		iv_plus = (ImageView) findViewById(R.id.iv_plus);
		iv_minus = (ImageView) findViewById(R.id.iv_minus);
		tv_service_order_count = (TextView) findViewById(R.id.tv_service_order_count);
		tv_service_time = (TextView) findViewById(R.id.tv_service_time);
		tv_service_price = (TextView) findViewById(R.id.tv_service_price);
		tv_service_name = (TextView) findViewById(R.id.tv_service_name);
		vp_service_declare = (ViewPager) findViewById(R.id.vp_service_declare);
		vp_service_declare.setAdapter(new ServiceDeclareAdapter(getSupportFragmentManager()));
		rg_declare = (RadioGroup) findViewById(R.id.rg_declare);
		btn_appointment = (Button) findViewById(R.id.btn_appointment);
		et_count = (EditText) findViewById(R.id.et_count);
		civ_service_img = (CircleImageView) findViewById(R.id.civ_service_img);

		// Until the detail response arrives, these lines show placeholder values: no name, a time
		// of 0 and a price of ￥0.
		rl_back.setVisibility(View.VISIBLE);
		tv_title.setText(R.string.service_detail_title);
		tv_service_name.setText(serviceName);
		tv_service_time.setText(time+"");
		tv_service_price.setText("￥" + price);
		tv_service_order_count.setText(count + "单");
		rl_back.setOnClickListener(this);
		iv_minus.setOnClickListener(this);
		iv_plus.setOnClickListener(this);
		btn_appointment.setOnClickListener(this);
		et_count.addTextChangedListener(mWatcher);
		rg_declare.setOnCheckedChangeListener(mCheckChangeListener);
		vp_service_declare.setOnPageChangeListener(mPageChangerListener);
		// Checking the first button fires mCheckChangeListener, which selects page 0.
		rg_declare.check(R.id.rb_service_declare);
		
		updateServiceData();
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_minus:
			// count 由 mWatcher 随数量框更新，数量框清空时沿用上次的数量
			if(count>1){
				count--;
				updateServiceData();
			}
			break;
		case R.id.iv_plus:
			// The upper bound of 99 is enforced only here; a larger typed value blocks further
			// increments.
			if(count < 99){
				count++;
				updateServiceData();
			}
			break;
		case R.id.btn_appointment:
			if(CheckUtils.checkHasLogin(this)){
				if(enter_way == 2){
					//从商铺直接购买
					GenerateOrderByShop();
				}else{
					Intent intent;
					// Without an engineerId the next screen gets enter_way 1; with one it gets
					// enter_way 0 plus the engineer data.
					if(TextUtils.isEmpty(engineerId)){
						intent = new Intent(this, SelectServiceTimeActivity.class);
						intent.putExtra("enter_way", 1);
						intent.putExtra("pid", pid);
						intent.putExtra("price", price);
						intent.putExtra("count", count);
					}else{
						intent = new Intent(this, SelectServiceTimeActivity.class);
						intent.putExtra("enter_way", 0);
						intent.putExtra("count", count);
						intent.putExtra("pid", pid);
						intent.putExtra("price", price);
						intent.putExtra("engineerId", engineerId);
						intent.putExtra("engineerBean", engineerBean);
					}
					startActivity(intent);
				}
			}else{
				Toast.makeText(this, "请先登录！", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.rl_back:
			finish();
			break;
		}
	}
	
	private void updateServiceData(){
		// Setting the box text fires mWatcher, which parses the same number back, so count stays
		// unchanged. For example, price 50 and count 3 show ￥150.
		et_count.setText(count + "");
		tv_service_detail_price.setText("￥" + price * count);
	}
	
	private void GenerateOrderByShop(){
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("token", "YOUR_API_TOKEN");
		param.put("uid", SharePreference.getString(this, Const.User_ID));
		param.put("pid", pid);
		param.put("sid", sid);
		param.put("count", count + "");
		// Count and total are sent as strings computed from the current count and unit price.
		param.put("totalprice", count*price + "");
		HttpRequestUtil.sendRequestWithDialog(aq, shop_order_url, param,
				JSONObject.class, this, "shopOrderCallback", true);
	}
	
	public void shopOrderCallback(String url, JSONObject json,
			AjaxStatus status) {
		// Only HTTP 200 counts as success. A 200 with a null body does nothing, and a body without
		// a string Data only logs the exception.
		if(status.getCode() == 200){
			if (json != null) {
				MyLog.i("debugtag", json.toString());
				try {
					orderNum = json.getString("Data");
					Intent intent = new Intent(this, PayServiceActivity.class);
					intent.putExtra("orderNum", orderNum);
					// The total is recomputed from the current fields and passed as an int extra.
					intent.putExtra("totalPrice", price * count);
					intent.putExtra("IsFromDaoJia", true);
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else{
			Toast.makeText(this, "生成订单失败！", Toast.LENGTH_SHORT).show();
		}
	}
	
	private TextWatcher mWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String str = et_count.getText().toString().trim(); 
			if(TextUtils.isEmpty(str)){
				return;
			}else{
				// The field is qualified because the callback's own count parameter hides it.
				// Every non-empty edit, including the setText in updateServiceData, updates count
				// and the displayed total.
				ServiceDetailActivity.this.count = Integer.parseInt(str);
				tv_service_detail_price.setText("￥" + price * ServiceDetailActivity.this.count);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};
	
	private RadioGroup.OnCheckedChangeListener mCheckChangeListener = new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (checkedId == R.id.rb_service_declare) {
				vp_service_declare.setCurrentItem(0);
			} else if (checkedId == R.id.rb_service_order) {
				vp_service_declare.setCurrentItem(1);
			}
		}
	};
	
	private ViewPager.OnPageChangeListener mPageChangerListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int pos) {
			// This assumes the RadioGroup's children are the buttons in page order. Checking one
			// fires onCheckedChanged, which sets the page that is already current, so the two
			// listeners do not loop.
			rg_declare.check(rg_declare.getChildAt(pos).getId());
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}
		
		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}
	};

	private class ServiceDeclareAdapter extends FragmentPagerAdapter {
		public ServiceDeclareAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int pos) {
			// Pages come from list, which initData builds, and its size fixes the number of pages.
			return list.get(pos);
		}

		@Override
		public int getCount() {
			return list.size();
		}
	}
	private EngineerBean engineerBean;
	/**
	 * Set from the intent in initData. When it is null or empty, the appointment goes to the
	 * generic time selection without engineer data.
	 */
	private String engineerId;
}
