/*
 * Lets the user rate and comment on a finished order: a star rating and text for the service as a
 * whole, plus one rating and text per engineer. The engineers arrive as a serialized list of
 * ServiceTimeBean in the launching Intent, and initOrderTime inflates one row per entry into
 * ll_engineer_comments, keeping list order. getServiceInfo asks the server for the project named
 * by pid and fills the header. On confirm, checkCommentDone reads every row into list_comment and
 * the service fields, and commitComment then sends that shared state with oid, so these two must
 * run in that order.
 */
package com.ixmevan.zhaizhaiuser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.ixmevan.zhaizhaiuser.all.Const;
import com.ixmevan.zhaizhaiuser.all.MyLog;
import com.ixmevan.zhaizhaiuser.domain.CommentBean;
import com.ixmevan.zhaizhaiuser.domain.ServiceTimeBean;
import com.ixmevan.zhaizhaiuser.utils.HttpRequestUtil;
import com.ixmevan.zhaizhaiuser.utils.OrderUtils;
import com.ixmevan.zhaizhaiuser.utils.SharePreference;
import com.ixmevan.zhaizhaiuser.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论
 */
public class CommentActivity extends Activity implements View.OnClickListener {

	private RelativeLayout rl_back;
	private TextView tv_title;
	private Button btn_assure;
	private LinearLayout ll_engineer_comments;

	/**
	 * Entry i describes the engineer shown in child row i of ll_engineer_comments;
	 * checkCommentDone relies on this index match.
	 */
	private List<ServiceTimeBean> list;// 封装订单的集合信息
	/**
	 * Indexed by ServiceTimeBean.hour to turn an hour slot into display text.
	 */
	private String[] times;// 时段
	/**
	 * Indexed by an engineer's LevelNum to get the level name.
	 */
	private String[] engineer_level;// 技师等级

	private EditText et_service_comment;
	private RatingBar ratingBar1;
	private TextView tv_service_price;
	private TextView tv_service_time;
	private TextView tv_service_order_count;
	private CircleImageView civ_service_img;
	private TextView tv_service_name;

	private String serviceName = "";
	private String imgUrl;
	private int price_service;
	private int time;
	private int order_count;
	private String pid;// 服务Id
	private String oid;// 订单id
	private String service_url = Const.HOST + "IUser/GetProjectDetail";
	private AQuery aq;
	private String url_comment = Const.HOST + "IUser/CommentOrder";
	/**
	 * Rebuilt from the rows on each confirm tap and serialized as the engineercomment parameter.
	 */
	private List<CommentBean> list_comment;
	/**
	 * service_content and service_star are written by checkCommentDone and read afterwards by
	 * commitComment.
	 */
	private String service_content;
	private int service_star;




	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		// initData must come first: initOrderTime needs list, times and engineer_level. initView
		// must precede initOrderTime and getServiceInfo, which write into the views it finds.
		initData();
		initView();
		initOrderTime();
		getServiceInfo();

	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		aq = new AQuery(this);

		engineer_level = getResources().getStringArray(R.array.array_engineer_level);
		times = getResources().getStringArray(R.array.arr_engineer_time);
		list_comment = new ArrayList<CommentBean>();

		Intent intent = getIntent();
		// 在activity之间传递可序列化的数据用Serializable
		list = (List<ServiceTimeBean>) intent.getSerializableExtra("list");
		pid = intent.getStringExtra("pid");
		oid = intent.getStringExtra("oid");

	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		btn_assure = (Button) findViewById(R.id.btn_assure);
		ll_engineer_comments = (LinearLayout) findViewById(R.id.ll_engineer_comments);

		tv_service_name = (TextView) findViewById(R.id.tv_service_name);
		tv_service_price = (TextView) findViewById(R.id.tv_service_price);
		tv_service_time = (TextView) findViewById(R.id.tv_service_time);
		tv_service_order_count = (TextView) findViewById(R.id.tv_service_order_count);
		civ_service_img = (CircleImageView) findViewById(R.id.civ_service_img);
		ratingBar1 = (RatingBar) findViewById(R.id.ratingBar1);
		et_service_comment = (EditText) findViewById(R.id.et_service_comment);

		rl_back.setVisibility(View.VISIBLE);
		tv_title.setText(R.string.comment_title);
		rl_back.setOnClickListener(this);
		btn_assure.setOnClickListener(this);
		ratingBar1.setOnRatingBarChangeListener(mRatingListener);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.btn_assure:
			Boolean hasCommentDone=checkCommentDone();
			if(hasCommentDone){
				commitComment();
			}else{
				Toast.makeText(this, "给所有的服务都填写评价吧！", Toast.LENGTH_SHORT).show();
			}
			
			break;
		}
	}

	
	
	
	/**
	 * 检查评论完成没
	 * @return
	 */
	private Boolean checkCommentDone() {
		
		// Uses the bar's integer progress, not the float from getRating, as the star value that is
		// sent.
		service_star = ratingBar1.getProgress();
		service_content = et_service_comment.getText().toString();
		// An empty service comment fails the check before any engineer row is read.
		if(!TextUtils.isEmpty(service_content)){
			// Cleared first so repeated taps on confirm do not add duplicate entries.
			list_comment.clear();
			for (int i = 0; i < list.size(); i++) {
				// Reads row i's widgets from the inflated item layout added by initOrderTime.
				RatingBar engineer_ratingbar = (RatingBar) ll_engineer_comments
						.getChildAt(i).findViewById(R.id.ratingBar2);
				EditText et_engineer = (EditText) ll_engineer_comments.getChildAt(i)
				.findViewById(R.id.et_comment2);
				int engineerStar = engineer_ratingbar.getProgress();
				String engineer_comment = et_engineer.getText().toString().trim();
				// The engineer text is trimmed and the service text is not, so a row holding only
				// spaces counts as empty and stops the check. Rows already added stay in
				// list_comment until the next clear.
				if(!TextUtils.isEmpty(engineer_comment)){
					// Each entry carries the engineer's ItemId, the text, today's date from
					// OrderUtils, the star progress and the user name stored in preferences.
					list_comment.add(new CommentBean(list.get(i).bean.ItemId,engineer_comment
							,OrderUtils.getCurrentDay(),engineerStar,SharePreference.getString(this, Const.User_Name)));
					// Attaches the minimum-one-star listener again; initOrderTime already set it
					// on this bar.
					engineer_ratingbar
					.setOnRatingBarChangeListener(mRatingListener);
				}else{
					return false;
				}
				
			}
			
		}else{
			return false;
		}
		
		
		
		
		return true;
	}




	/**
	 * 获取服务的信息
	 */
	private void getServiceInfo() {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("token", "YOUR_API_TOKEN");
		param.put("pid", pid);
		
		// The callback is passed by its method name, so serviceDetailCallback must stay public
		// with this name and its (String, JSONObject, AjaxStatus) parameters.
		HttpRequestUtil.sendRequestWithDialog(aq, service_url, param,
				JSONObject.class, this, "serviceDetailCallback", true);
	}

	/**
	 * 获取服务的信息的接口回调
	 * @param url
	 * @param json
	 * @param status
	 */
	public void serviceDetailCallback(String url, JSONObject json,
			AjaxStatus status) {
		// Any status other than 200 shows an error and closes the screen. A 200 with a null body
		// leaves the header blank.
		if (status.getCode() == 200) {
			if (json != null) {
				MyLog.e("applog", json.toString());
				try {
					// Fields are set one at a time, so a missing key throws partway through and
					// leaves the earlier fields filled and the image unloaded.
					JSONObject obj=json.getJSONObject("Data");
					imgUrl = obj.getString("ImgUrl");
					tv_service_name.setText(obj.getString("Title"));
					tv_service_time.setText(obj.getInt("Time")+"");
					tv_service_order_count.setText(obj.getInt("Count")+"");
					// For example, a Price of 88 is shown as "￥88".
					tv_service_price.setText("￥"+obj.getInt("Price"));
					
					ImageLoader.getInstance().displayImage(imgUrl, civ_service_img);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		} else {
			Toast.makeText(this, "网络错误，请稍后再试！",
					Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	/**
	 * 初始化服务项目
	 */
	private void initOrderTime() {
		// One row per list entry, appended in list order, which gives checkCommentDone its index
		// match.
		for (int i = 0; i < list.size(); i++) {
			View view = getLayoutInflater().inflate(
					R.layout.item_engineer_comment, null);
			// 技师头像
			CircleImageView civ_engineer_img = (CircleImageView) view
					.findViewById(R.id.civ_engineer_img);
			// 技师名称
			TextView tv_engineer_name = (TextView) view
					.findViewById(R.id.tv_engineer_name);
			// 约定时间
			TextView tv_server_time = (TextView) view
					.findViewById(R.id.tv_server_time);
			// 技师级别
			TextView tv_engineer_level = (TextView) view
					.findViewById(R.id.tv_engineer_level);
			// 打车费用
			TextView text_taxi_cost_num = (TextView) view
					.findViewById(R.id.text_taxi_cost_num);

			ServiceTimeBean bean = list.get(i);
			// 技师评分从一开始就不能低于一星
			((RatingBar) view.findViewById(R.id.ratingBar2)).setOnRatingBarChangeListener(mRatingListener);

			tv_engineer_level.setText(engineer_level[bean.bean.LevelNum]);
			tv_engineer_name.setText(bean.bean.UserName);
			text_taxi_cost_num.setText("￥" + bean.taxiCost);
			String day = "";
			String time = "";
			String orderTime = bean.orderTime;

			// Without a fixed orderTime, the text is built from day and hour slots. Day values 1
			// to 4 map to Const.day01 to day04, and any other day leaves day empty. For example,
			// day 2 and hour 3 give Const.day02 + " " + times[3].
			if (TextUtils.isEmpty(orderTime)) {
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
				time = times[bean.hour];
				tv_server_time.setText(day + " " + time);
			} else {
				tv_server_time.setText(orderTime);
			}
			ImageLoader.getInstance()
					.displayImage(bean.bean.ImgUrl, civ_engineer_img);
			ll_engineer_comments.addView(view);
		}

	}
	/*
	 * 方法：提交评论
	 * 参数：无
	 * 返回值：无
	 */
	private void commitComment() {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("token", "YOUR_API_TOKEN");
		param.put("oid", oid);
		param.put("star", service_star);
		param.put("content", service_content);
		// fastjson turns the whole CommentBean list into one JSON string carried inside this
		// single form field.
		param.put("engineercomment", JSON.toJSONString(list_comment));
		HttpRequestUtil.sendRequestWithDialog(aq, url_comment, param, JSONObject.class,
				this, "commitCommentCallback", true);
	}
	
	public void commitCommentCallback(String url, JSONObject json, AjaxStatus status){
		if (status.getCode() == 200) {
			if (json != null) {
				MyLog.i("applog", json.toString());
				
				try {
					// Only a true Data value counts as success and opens MainActivity. A false
					// value shows nothing, and a missing or non-boolean Data lands in the catch
					// and shows the failure toast.
					if(json.getBoolean("Data")){
						Toast.makeText(this, "评论成功！！", Toast.LENGTH_SHORT).show();
						Intent intent=new Intent(this,MainActivity.class);
						startActivity(intent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(this, "评论失败！请稍候再试！", Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			Toast.makeText(this, "评论失败！请稍候再试！", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 监听星级评论变化
	 */
	private RatingBar.OnRatingBarChangeListener mRatingListener = new RatingBar.OnRatingBarChangeListener() {

		@Override
		public void onRatingChanged(RatingBar ratingBar, float rating,
				boolean fromUser) {

			// The cast truncates, so any rating below one star, such as 0.5, becomes 0 and is
			// reset to 1. The reset calls this listener again with 1, which leaves it unchanged.
			int rat = (int) rating;
			if (rat == 0) {
				ratingBar.setRating(1);
			}

		}
	};





}
