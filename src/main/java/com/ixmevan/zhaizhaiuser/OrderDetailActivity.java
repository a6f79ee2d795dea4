/*
 * Shows one service order: the project summary, a row per engineer booking, contact details and a
 * total, and offers pay, comment, confirm or cancel depending on the order state. onCreate reads
 * everything from the launching Intent, then fetches either the project detail (no order state,
 * meaning a fresh booking) or the full order detail by orderId. Both requests return
 * asynchronously to public callbacks named by string. The order-detail callback overwrites the
 * shared fields and re-runs initOrderTime, setServiceInfo, setTextInfo and initPayButton, so those
 * methods must stay callable more than once. Confirm and cancel go through a full-screen
 * PopupWindow held in pop, and both successful paths start MainActivity.
 */
package com.ixmevan.zhaizhaiuser;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.ixmevan.zhaizhaiuser.all.Const;
import com.ixmevan.zhaizhaiuser.all.MyLog;
import com.ixmevan.zhaizhaiuser.domain.EngineerBean;
import com.ixmevan.zhaizhaiuser.domain.ServiceTimeBean;
import com.ixmevan.zhaizhaiuser.utils.CheckUtils;
import com.ixmevan.zhaizhaiuser.utils.HttpRequestUtil;
import com.ixmevan.zhaizhaiuser.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailActivity extends Activity implements View.OnClickListener {
	private RelativeLayout rl_back;
	private TextView tv_title;
	private ImageLoader loader;
	private TextView tv_order_service_name;
	private TextView tv_order_price;
	private CircleImageView iv_img;
	private TextView tv_cancel_order_number;
	private TextView tv_cancel_order_location;
	private TextView tv_order_phone;
	private TextView tv_order_people;
	private TextView tv_service_order_count;
	private TextView tv_order_total;
	private TextView tv_order_minutes;
	private TextView tv_order_num;
	private TextView tv_location;
	private LinearLayout ll_quan;
	private TextView tv_order_location;
	private Button btn_order_pay;
	private Button btn_order_cancel;
	private AQuery aq;
	/**
	 * Shared request parameters for getServiceInfo and getOrderDetail, cleared before each use;
	 * assureService and cancelOrder build their own local maps instead.
	 */
	private Map<String,Object> param;
	
	private PopupWindow pop;
	private LinearLayout ll_order_list;
	private LinearLayout ll_comment;
	/**
	 * times, engineer_level and time_code are loaded from resources in initData. times and
	 * time_code are read as parallel arrays, since switchWorkHour returns a position in time_code
	 * that is then used to index times.
	 */
	private String [] times;
	private String [] engineer_level;
	private String [] time_code;
	private String service_url = Const.HOST.concat("IUser/GetProjectDetail");
	private String order_url = Const.HOST.concat("IUser/GetOrderDetail");
	
	private String cancel_url = Const.HOST.concat("IUser/CancelOrder");
	
	private String assure_url = Const.HOST.concat("IUser/FinishOrder");
	
	private int time;
	private String serviceName;
	private String imgUrl;
	private int order_count;
	private String phone;
	private String contact;
	private String location;
	/**
	 * Shown as the order total. For online orders it is computed in initOrderTime from price, row
	 * count and taxiFee; otherwise it is taken from TotalPrice in the order detail.
	 */
	private int totalPrice = 0;
	private int price_service;
	private int count;
	
	private String pid = "";
	private int price;
	private String orderNum = "";
	/**
	 * Running sum of every row's taxiCost, added to by each initOrderTime pass.
	 */
	private int taxiFee = 0;
	private String orderTime;
	private List<ServiceTimeBean> list;
	
	//已支付的订单
	private Boolean hasPayed;
	
	//已完成的状态下的 评价内容
	private String orderState = "";
	private String orderId = "";
	private int star = 1;
	private String commentDate = "";
	private String commentContent = "";
	private TextView tv_comment_date;
	private TextView tv_comment_content;
	private RatingBar ratingbar_comment;
	//退款金额
	private int refundprice = 0;
	
	/**
	 * 0 and 1 select online and offline handling. 1 relabels two fields, hides the confirm button
	 * and skips parsing the engineer list.
	 */
	private int orderType = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: initView needs the inflated layout, and initData must run first because
		// initView and the fetch choice read orderState and orderType.
		setContentView(R.layout.activity_cancel_order);
		initData();
		initView();
		// An empty or absent orderState means no order exists yet, so only the project is fetched;
		// otherwise the order detail supplies everything and later refreshes the page.
		if(TextUtils.isEmpty(orderState)){
			getServiceInfo();
		}else{
			getOrderDetail();
		}
		initOrderTime();
		// Called again here because initView's earlier setTextInfo ran before initOrderTime
		// computed count and totalPrice.
		setTextInfo();
	}
	
	private void initData() {
		Resources res = getResources();
		times = res.getStringArray(R.array.arr_engineer_time);
		engineer_level = res.getStringArray(R.array.array_engineer_level);
		time_code = res.getStringArray(R.array.arr_engineer_time_code);
		aq = new AQuery(this);
		param = new HashMap<String,Object>();
		Intent intent = getIntent();
		orderState = intent.getStringExtra("orderState");
		orderId = intent.getStringExtra("orderId");
		orderType = intent.getIntExtra("orderType", 0);
		hasPayed = intent.getBooleanExtra("hasPayed", false);
		// The list arrives as a Serializable extra. A missing extra becomes an empty list, so
		// initOrderTime and the callbacks can iterate and append without null checks.
		list = (List<ServiceTimeBean>) intent.getSerializableExtra("timelist");
		if(list == null){
			list = new ArrayList<ServiceTimeBean>();
		}
		MyLog.i("test1", list.toString());
		pid = intent.getStringExtra("pid");
		orderNum = intent.getStringExtra("orderNum");
		contact = intent.getStringExtra("contact");
		phone = intent.getStringExtra("phone");
		location = intent.getStringExtra("location");
		price = intent.getIntExtra("price", 0);
		this.loader = ImageLoader.getInstance();
	}

	

	private void initView() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		iv_img = (CircleImageView) findViewById(R.id.civ_order_img);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_order_service_name = (TextView) findViewById(R.id.tv_order_service_name);
		tv_order_price = (TextView) findViewById(R.id.tv_order_price);
		tv_cancel_order_number = (TextView) findViewById(R.id.tv_cancel_order_number);
		tv_order_phone = (TextView) findViewById(R.id.tv_order_phone);
		tv_cancel_order_location = (TextView) findViewById(R.id.tv_cancel_order_location);
		tv_order_people = (TextView) findViewById(R.id.tv_order_people);
		tv_service_order_count = (TextView) findViewById(R.id.tv_service_order_count);
		tv_order_total = (TextView) findViewById(R.id.tv_order_total);
		tv_order_minutes = (TextView) findViewById(R.id.tv_order_minutes);
		tv_order_num = (TextView) findViewById(R.id.tv_order_num);
		tv_location = (TextView) findViewById(R.id.tv_location);
		ll_quan = (LinearLayout) findViewById(R.id.ll_quan);
		tv_order_location = (TextView) findViewById(R.id.tv_order_location);
		btn_order_pay = (Button) findViewById(R.id.btn_order_pay);
		btn_order_cancel = (Button) findViewById(R.id.btn_order_cancel);
		ll_order_list = (LinearLayout) findViewById(R.id.ll_order_list);
		ll_comment = (LinearLayout) findViewById(R.id.ll_comment);
		tv_comment_date = (TextView) findViewById(R.id.tv_comment_date);
		tv_comment_content = (TextView) findViewById(R.id.tv_comment_content);
		ratingbar_comment = (RatingBar) findViewById(R.id.ratingbar_comment);
		
		rl_back.setVisibility(View.VISIBLE);
		tv_title.setText(R.string.cancel_order_title);
		
		rl_back.setOnClickListener(this);
		btn_order_pay.setOnClickListener(this);
		btn_order_cancel.setOnClickListener(this);
		
		//线下服务改变部分UI语义
		if(1 == orderType){
			tv_location.setText("兑换码");
			tv_order_location.setText("商家地址");
		}
		initPayButton();
	}
	
	private void initPayButton(){
		// Unpaid (state "0") and fresh orders keep the default pay and cancel buttons.
		if("0".equals(orderState) || TextUtils.isEmpty(orderState)){
			//支付按钮 加载订单数据
			setTextInfo();
		}else if("30".equals(orderState)){
			// A comment that is absent on the server can arrive as the text "null", so both it and
			// an empty string mean not yet commented.
			if(TextUtils.isEmpty(commentContent) || "null".equals(commentContent)){
				btn_order_cancel.setVisibility(View.GONE);
				btn_order_pay.setText("去评价");
			}else{
				//已经评价过
				ll_comment.setVisibility(View.VISIBLE);
				btn_order_pay.setVisibility(View.GONE);
				tv_comment_content.setText(commentContent);
				tv_comment_date.setText(CheckUtils.transferDate(commentDate));
				ratingbar_comment.setProgress(star);
			}
		}else if("40".equals(orderState)){
			btn_order_cancel.setVisibility(View.GONE);
			btn_order_pay.setVisibility(View.GONE);
		}else{
			if(1 == orderType){
				btn_order_pay.setVisibility(View.GONE);
			}else{
				btn_order_pay.setText("确认服务");
			}
		}
	}

	private void setTextInfo() {
		tv_cancel_order_number.setText(orderNum);
		tv_order_people
				.setText(1 == orderType && "0".equals(orderState)? "未付款,暂无兑换码" : contact);
		tv_order_phone.setText(phone);
		tv_cancel_order_location.setText(location);
		tv_order_total.setText("￥" + totalPrice);
		tv_order_num.setText(count + "");
	}

	private void initOrderTime() {
		for (int i = 0; i < list.size(); i++) {
			View view = getLayoutInflater().inflate(R.layout.item_order_time,
					null);
			CircleImageView civ_engineer_img = (CircleImageView) view
					.findViewById(R.id.civ_engineer_img);
			TextView tv_engineer_name = (TextView) view
					.findViewById(R.id.tv_engineer_name);
			TextView tv_engineer_level = (TextView) view
					.findViewById(R.id.tv_engineer_level);
			TextView text_taxi_cost_num = (TextView) view
					.findViewById(R.id.text_taxi_cost_num);
			TextView tv_server_time = (TextView) view
					.findViewById(R.id.tv_server_time);
			TextView text_taxi_phone = (TextView) view
					.findViewById(R.id.text_taxi_phone);
			
			ServiceTimeBean bean = list.get(i);
			tv_engineer_name.setText(bean.bean.UserName);
			// LevelNum indexes engineer_level directly, so it must be within that resource array's
			// bounds.
			tv_engineer_level.setText(engineer_level[bean.bean.LevelNum]);

			text_taxi_cost_num.setText("￥" + bean.taxiCost);
			String day = "";
			String orderTime = bean.orderTime;
			// Rows built from a fresh booking carry day and hour codes. Rows parsed from the order
			// detail already carry a formatted orderTime, which is shown as is.
			if(TextUtils.isEmpty(orderTime)){
				// Day codes 1 to 4 map to Const.day01 to day04; any other value leaves the day
				// text empty.
				switch (bean.day) {
				case 1:
					day = Const.day01;
					break;
				case 2:
					day = Const.day02;
					break;
				case 3:
					day = Const.day03;
					break;
				case 4:
					day = Const.day04;
					break;
				}
				String time = this.times[bean.hour];
				tv_server_time.setText(day + " " + time);
			}else{
				tv_server_time.setText(orderTime);
			}
			text_taxi_phone.setText(bean.bean.Phone);

			loader.displayImage(bean.bean.ImgUrl, civ_engineer_img);
			taxiFee += bean.taxiCost;

			ll_order_list.addView(view);
		}
		//线上可能存在两种可能  1 已获取到本地 list 中  2 初次进入 需要根据返回的数据 自己生成list
		if(orderType == 0 && TextUtils.isEmpty(orderState)){
			//1 点击项目跳转进入
			count = list.size();
			totalPrice = price * list.size() + taxiFee;
		}else if(orderType == 0 && !TextUtils.isEmpty(orderState)){
			//2 任务列表跳转进入
			count = list.size();
			totalPrice = price * list.size() + taxiFee;
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_title_right:
			this.finish();
			break;
		case R.id.rl_back:
			// Leaving an unsaved booking goes through backMain, which tells the user the order
			// waits among unpaid orders.
			if(TextUtils.isEmpty(orderState)){
				backMain();
			}else{
				//已有订单状态 直接关闭
				this.finish();
			}
			break;
		case R.id.btn_order_pay:
			if("0".equals(orderState) || TextUtils.isEmpty(orderState)){
				//未支付的进行支付操作
				Intent intent = new Intent(this, PayServiceActivity.class);
				// The pay screen receives the total and order number as currently held by this
				// page.
				intent.putExtra("totalPrice", this.totalPrice);
				intent.putExtra("orderNum", this.orderNum);
				startActivity(intent);
			}else if("30".equals(orderState)){
				//未评价的进行评价操作
				Intent intent = new Intent(this, CommentActivity.class);
				intent.putExtra("oid", this.orderId);
				// The cast needs the runtime list to be Serializable; the ArrayList created in
				// initData is.
				intent.putExtra("list", (Serializable)list);
				intent.putExtra("pid", pid);
				startActivity(intent);
			}else{
				//已支付 完成 未完成 等状态的 对应 确认服务操作
				showCancelPopWindow(true);
			}
			
			break;
		case R.id.btn_order_cancel:
			//refundprice 保持为0
			showCancelPopWindow(false);
			break;
		}
	}

	//确认服务
	private void assureService(){
		// Sends orderId as oid. The reply goes to assureOrderCallback, named here by string, so
		// the method name and this text must match.
		Map<String,Object> param = new HashMap<String,Object>();
		param.put("token", "YOUR_API_TOKEN");
		param.put("oid", orderId);
		HttpRequestUtil.sendRequestWithDialog(aq, assure_url, param, JSONObject.class, this,
				"assureOrderCallback", true);
	}
	
	public void assureOrderCallback(String url,JSONObject json,AjaxStatus status){
		if (status.getCode() == 200) {
			try {
				// Success needs both an HTTP 200 and a true Data flag. A false flag leaves the
				// screen without a message, while a missing or non-boolean Data raises
				// JSONException and shows the failure toast.
				if(json != null && json.getBoolean("Data")){
					Toast.makeText(this, "确认订单成功！！", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(this, MainActivity.class);
					startActivity(intent);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(this, "操作失败，请稍候再试！", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, "操作失败，请稍候再试！", Toast.LENGTH_SHORT).show();
		}
	}
	
	//展示取消订单或确认服务的对话框  true对应 确认服务  false对应 取消
	private void showCancelPopWindow(final boolean isEnsure) {
		// Inflates a fresh layout on every call and replaces pop, so pop always refers to the
		// latest window. The ensure variant only changes the message text.
		final View view = getLayoutInflater().inflate(
				R.layout.item_pop_cancel_order, null);
		if(isEnsure){
			((TextView)view.findViewById(R.id.tv_message)).setText("是否确认服务？");
		}
		RelativeLayout rl_bg = (RelativeLayout) view.findViewById(R.id.rl_bg);
		Button btn_yes = (Button) view.findViewById(R.id.btn_yes);
		Button btn_no = (Button) view.findViewById(R.id.btn_no);
		pop = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		pop.showAtLocation(btn_order_cancel, Gravity.CENTER, 0, 0);
		// Tapping the dimmed background behaves like No.
		rl_bg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		btn_no.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		btn_yes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//确认服务
				if (isEnsure){
					assureService();
				}else{
					//取消
					//线下服务且未支付时 退款金额为0
					if (1 == orderType&&"0".equals(orderState)){
						refundprice = 0;
					}
					//发送取消订单请求
					cancelOrder();
				}
			
			}
		});
	}
	
	//取消订单
	private void cancelOrder(){
		//参数
		Map<String,Object> param = new HashMap<String,Object>();
		param.put("token", "YOUR_API_TOKEN");
		// Cancellation is keyed by order number, unlike confirmation, which sends orderId.
		param.put("orderNo", this.orderNum);
		param.put("refundprice", refundprice);
		HttpRequestUtil.sendRequestWithDialog(aq, cancel_url, param, JSONObject.class, this,
				"cancelCallback", true);
	}
	
	public void cancelCallback(String url,JSONObject json,AjaxStatus status){
		if (status.getCode() == 200) {
			if (json != null) {
				MyLog.i("goodman", json.toString());
				try {
					// Only a Code of "400" counts as failure; any other code is taken as a
					// successful cancel. A missing Code throws JSONException, which is only
					// logged.
					if(json.getString("Code").equals("400")){
						Toast.makeText(this, "操作失败！", Toast.LENGTH_SHORT).show();
					}else {
						Toast.makeText(this, "取消成功！", Toast.LENGTH_SHORT).show();
						//返回主界面
						Intent intent_back = new Intent(this,MainActivity.class);
						startActivity(intent_back);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			Toast.makeText(this, "操作失败！", Toast.LENGTH_SHORT).show();
		}
		// Reached on every outcome of this callback, so the dialog closes whether or not the
		// cancel worked.
		pop.dismiss();
	}
	
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Same rule as the back arrow in onClick: with no order state go through backMain,
		// otherwise finish.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if(TextUtils.isEmpty(orderState)){
				backMain();
			}else{
				//已有订单状态 直接关闭
				this.finish();
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void backMain() {
		// Passes currpage 1 to MainActivity. This method starts it but does not finish the current
		// activity.
		Intent intent_back = new Intent(this,MainActivity.class);
		intent_back.putExtra("currpage", 1);
		startActivity(intent_back);
		Toast.makeText(this, "订单已放入未支付订单！", Toast.LENGTH_SHORT).show();
	}
	
	//初始化项目图片 标题 服务时长等信息
	private void getServiceInfo(){
		param.clear();
		param.put("token", "YOUR_API_TOKEN");
		param.put("pid", pid);
		HttpRequestUtil.sendRequestWithDialog(aq, service_url, param, JSONObject.class, this, "serviceDetailCallback", true);
	}
	
	public void serviceDetailCallback(String url,JSONObject json,AjaxStatus status){
		// The HTTP status is not checked here. Any reply with a Data object fills the project
		// fields, and a JSONException leaves the header unchanged.
		if(json != null){
			MyLog.e("goodman", json.toString());
			try {
				JSONObject obj = json.getJSONObject("Data");
				imgUrl = obj.getString("ImgUrl");
				serviceName = obj.getString("Title");
				time = obj.getInt("Time");
				order_count = obj.getInt("Count");
				price_service = obj.getInt("Price");
				setServiceInfo();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void setServiceInfo() {
		tv_order_service_name.setText(serviceName);
		tv_order_minutes.setText(time + "分钟");
		tv_order_price.setText("￥" + price_service);
		tv_service_order_count.setText(order_count + "单");
		ImageLoader.getInstance().displayImage(imgUrl, iv_img);
	}
	
	private void getOrderDetail(){
		param.clear();
		param.put("token", "YOUR_API_TOKEN");
		param.put("oid", orderId);
		HttpRequestUtil.sendRequestWithDialog(aq, order_url, param, JSONObject.class, this, "orderInfoCallback", true);
	}
	
	public void orderInfoCallback(String url,JSONObject json,AjaxStatus status){
		if (status.getCode() == 200) {
			if (json != null) {
				MyLog.i("goodman", "详情：" + json.toString());
				try {
					// Every key below must parse. A single missing key throws JSONException before
					// any refresh call runs, leaving the page as first drawn.
					JSONObject obj = json.getJSONObject("Data");
					phone = obj.getString("Phone");
					contact = obj.getString("Contact");
					location = obj.getString("Address");
					totalPrice = obj.getInt("TotalPrice");
					count = obj.getInt("Count");
					price = obj.getInt("P_Price");	
					// The project price field then shows the order's P_Price.
					price_service = price;
					time = obj.getInt("P_Time");
					order_count = obj.getInt("P_Count");
					imgUrl = obj.getString("P_ImgUrl");
					serviceName = obj.getString("P_Title");
					pid = obj.getInt("P_Id") + "";
					star = obj.getInt("StarLevel");
					commentDate = obj.getString("CommentTime");
					commentContent = obj.getString("Comment");
					//只有线上订单才解析工程师列表
					if(orderType == 0){
						JSONArray arr = obj.getJSONArray("engineerList");
						int length = arr.length();
						for(int i=0;i<length;i++){
							JSONObject obj_order = arr.getJSONObject(i);
							String date = CheckUtils.transferDateWithoutHour(obj_order.getString("WorkDay"));
							int day = switchWorkDay(date);
							int hour = switchWorkHour(obj_order.getString("WorkTime"));
							// Building orderTime here makes initOrderTime print it directly
							// instead of rebuilding it from day and hour.
							String orderTime = date + " " + times[hour]; 
							int taxiCost = obj_order.getInt("Traffic");
							String userName = obj_order.getString("UserName");
							String Phone = obj_order.getString("Phone");
							int id = obj_order.getInt("EngineerId");
							int levelNum = obj_order.getInt("LevelNum");
							int itemId = obj_order.getInt("ItemId");
							String ImgUrl = obj_order.getString("ImgUrl");
							// Rows are appended to the list received from the Intent rather than
							// replacing it.
							list.add(new ServiceTimeBean(day, hour, new EngineerBean(userName, id, ImgUrl, levelNum, itemId,Phone), taxiCost, orderTime));
						}
					}
					//重新初始化工程师列表
					initOrderTime();
					//重新初始化项目表格参数
					setServiceInfo();
					//重新初始化  订单参数列表
					setTextInfo();
					//重新初始化按钮操作状态
					initPayButton();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private int switchWorkDay(String date){
		// Unknown dates fall back to 1, the same as Const.day01.
		int day = 1;
		if(Const.day01.equals(date)){
			day = 1;
		}else if(Const.day02.equals(date)){
			day = 2;
		}else if(Const.day03.equals(date)){
			day = 3;
		}else if(Const.day04.equals(date)){
			day = 4;
		}
		return day;
	}
	
	//根据时间编码 获取时间的index位置
	private int switchWorkHour(String hour){
		// Example: if time_code[2] equals the WorkTime code, 2 is returned and times[2] becomes
		// the displayed hour. An unknown code yields 0.
		for(int i=0;i<time_code.length;i++){
			if(time_code[i].equals(hour)){
				return i;
			}
		}
		return 0;
	}
	
	//计算退款金额
	private int caculateRefund(){
		return 100;
	}
	
}
