/*
 * Shows certification details for an engineer or a shop, and lets the user page through the
 * certificate photos. onCreate reads the eid, sid and enter_type extras, picks the endpoint,
 * builds the views and posts one request. getCertifiedCallback then fills the text fields
 * (engineer case only) and appends photo URLs to list, which backs the grid adapter. The click
 * handler reads the urls array, not list, so castArray must run again whenever list changes.
 */
package com.ixmevan.zhaizhaiuser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.ixmevan.zhaizhaiuser.adpater.CertificationAdapter;
import com.ixmevan.zhaizhaiuser.all.Const;
import com.ixmevan.zhaizhaiuser.all.MyLog;
import com.ixmevan.zhaizhaiuser.utils.HttpRequestUtil;
import com.ixmevan.zhaizhaiuser.view.MyGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CertificationActivity extends Activity implements View.OnClickListener {
	private RelativeLayout rl_back;
	private TextView tv_title;
	private TextView tv_introduction;
	private MyGridView gv_photo;
	private TextView tv_area;
	private TextView tv_level;
	private TextView tv_idcard;
	private String eid, sid;

	private String server_area, id_code, engineer_level, photos, introducation;

	private AQuery aq;
	private CertificationAdapter adapter;
	private List<String> list;
	private String[] urls;
	private LinearLayout ll_01, ll_02, ll_03;
	private TextView tv_04;
	/**
	 * Read from the intent in onCreate. 2 selects the shop endpoint and hides the engineer-only
	 * rows; any other value uses the engineer endpoint.
	 */
	private int enter_type = 0;

	private String url_engineer = Const.HOST.concat("IEngineer/GetCertifiedData");
	private String url_shop = Const.HOST.concat("IShop/GetCertifiedData");
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_certification);

		aq = new AQuery(this);
		eid = getIntent().getStringExtra("eid");
		sid = getIntent().getStringExtra("sid");
		enter_type = getIntent().getIntExtra("enter_type", 0);
		if (2 == enter_type) {
			url = url_shop;
		} else {
			url = url_engineer;
		}
		list = new ArrayList<String>();
		// Runs before any data arrives so urls is an empty array, not null, from the start.
		castArray();
		initView();
		getCertification();
	}

	private void initView() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_introduction = (TextView) findViewById(R.id.tv_introduction);
		tv_area = (TextView) findViewById(R.id.tv_area);
		tv_level = (TextView) findViewById(R.id.tv_level);
		tv_idcard = (TextView) findViewById(R.id.tv_idcard);
		gv_photo = (MyGridView) findViewById(R.id.gv_photo);
		ll_01 = (LinearLayout) findViewById(R.id.ll_01);
		ll_02 = (LinearLayout) findViewById(R.id.ll_02);
		ll_03 = (LinearLayout) findViewById(R.id.ll_03);
		tv_04 = (TextView) findViewById(R.id.tv_04);
		if (2 == enter_type) {
			ll_01.setVisibility(View.GONE);
			ll_02.setVisibility(View.GONE);
			ll_03.setVisibility(View.GONE);
			tv_04.setVisibility(View.GONE);
		}
		rl_back.setVisibility(View.VISIBLE);
		tv_title.setText(R.string.shop_detail_ceterfy);
		adapter = new CertificationAdapter(CertificationActivity.this, list);
		gv_photo.setAdapter(adapter);

		rl_back.setOnClickListener(this);
		gv_photo.setOnItemClickListener(mListener);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rl_back:
			finish();
			break;
		default:
			break;
		}
	}

	private void imageBrower(int position, String[] urls) {
		Intent intent = new Intent(this, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private AdapterView.OnItemClickListener mListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			imageBrower(position, urls);
		}
	};

	private void getCertification() {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("token", "YOUR_API_TOKEN");
		// Only one id is sent: eid when enter_type is 0, sid for every other value.
		if (enter_type == 0) {
			param.put("eid", eid);
		} else {
			param.put("sid", sid);

		}
		MyLog.i("goodman", param.toString());
		HttpRequestUtil.sendRequestWithDialog(aq, url, param,
				JSONObject.class, this, "getCertifiedCallback", true);
	}

	/**
	 * The request names this method by string, so its name and (url, json, status) parameters must
	 * stay in step with getCertification. A non-200 HTTP status or any JSONException, such as a
	 * missing key, shows the same failure toast; a null body with status 200 does nothing.
	 */
	public void getCertifiedCallback(String url, JSONObject json,
			AjaxStatus status) {
		if (status.getCode() == 200) {
			if (json != null) {
				MyLog.i("goodman", "------" + json.toString());
				try {
					JSONObject obj=null;
					JSONArray arr;
					// Only the engineer response is an object holding the profile fields and a
					// Certified array; for other types, Data is the photo array itself.
					if(enter_type==0){
					obj = json.getJSONObject("Data");
					id_code = obj.getString("IdentityNo");
					// encodeIdCode reads the id_code field, so the raw number has to be stored in
					// it first.
					id_code = encodeIdCode();
					engineer_level = obj.getString("LevelNum");
					server_area = obj.getString("ServiceArea");
					introducation = obj.getString("Introduction");
					tv_area.setText(server_area);
					tv_level.setText(engineer_level);
					tv_idcard.setText(id_code);
					tv_introduction.setText("    "+introducation);
					arr = obj.getJSONArray("Certified");
					}else{
						arr = json.getJSONArray("Data");
					}
					// Only the first entry is length-checked. If it has 5 characters, the loop
					// stops and no photos show; once it passes, every later entry is added
					// unchecked.
					for (int i = 0; i < arr.length(); i++) {
						if (i == 0) {
							if(arr.getString(i).length()>=8){
							photos = arr.getString(i);
							list.add(photos);
							} else {
								// 第一项无效时不加载任何图片
								break;
							}
						} else {
							photos = arr.getString(i);
							list.add(photos);
						}
					}
					// Refresh the grid and the urls snapshot together so a tapped position maps to
					// the photo the grid shows.
					adapter.notifyDataSetChanged();
					castArray();
					MyLog.i("goodman", list.toString());
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(CertificationActivity.this, "获取认证信息失败！", Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			Toast.makeText(CertificationActivity.this, "获取认证信息失败！",
					Toast.LENGTH_SHORT).show();
		}
	}

	// 隐藏身份证号中间部分
	private String encodeIdCode() {
		String middle = "";
		// 八位及以下时中间没有可隐藏的部分，整个不显示
		if (TextUtils.isEmpty(id_code) || id_code.length() <= 8) {
			return "";
		} else {
			// For an 18-character number, substring(6, 16) is the middle 10 characters. The result
			// keeps the first six and the last two around eight asterisks, 16 characters in all.
			middle = id_code.substring(6, id_code.length() - 2);
			id_code = id_code.replace(middle, "********");
		}
		return id_code;
	}

	private void castArray() {
		urls = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			urls[i] = list.get(i);
		}
	}
}
