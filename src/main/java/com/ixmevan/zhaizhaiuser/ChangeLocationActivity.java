/*
 * Lets the user replace their stored address. The done button trims the input, rejects an empty
 * value with a toast, and posts the stored user id with the new address. When the body's Code is
 * "200" and Data is true, locationCallback saves the address locally, returns it to the caller
 * under "location" with result code 100, and closes.
 */
package com.ixmevan.zhaizhaiuser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.ixmevan.zhaizhaiuser.all.Const;
import com.ixmevan.zhaizhaiuser.all.MyLog;
import com.ixmevan.zhaizhaiuser.utils.HttpRequestUtil;
import com.ixmevan.zhaizhaiuser.utils.SharePreference;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeLocationActivity extends Activity implements View.OnClickListener {
	private RelativeLayout rl_back;
	private TextView tv_done, tv_title;
	private EditText et_changeloc_location;
	/**
	 * Holds the trimmed input from the last done tap; the callback reuses it, so this is the value
	 * that gets saved and returned.
	 */
	private String location;
	
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_location);

		initView();
	}

	private void initView() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		tv_done = (TextView) findViewById(R.id.tv_title_right);
		tv_title = (TextView) findViewById(R.id.tv_title);
		et_changeloc_location = (EditText) findViewById(R.id.et_changeloc_location);
		
		rl_back.setVisibility(View.VISIBLE);
		tv_done.setVisibility(View.VISIBLE);
		tv_done.setText(R.string.done);
		tv_title.setText(R.string.change_location_title);

		rl_back.setOnClickListener(this);
		tv_done.setOnClickListener(this);
		
		// Set here rather than at declaration, so commitLocation depends on initView having run
		// first, which onCreate ensures.
		url = Const.HOST.concat("IUser/SetAddress");
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.tv_title_right:
			location = et_changeloc_location.getText().toString().trim();
			if (TextUtils.isEmpty(location)) {
				Toast.makeText(ChangeLocationActivity.this, "请输入地址", Toast.LENGTH_SHORT).show();
			} else {
				commitLocation();
			}
			break;
		default:
			break;
		}
	}
	/**
	 * 提交地址
	 */
	private void commitLocation() {
		AQuery aq = new AQuery(ChangeLocationActivity.this);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", "YOUR_API_TOKEN");
		params.put("uid", SharePreference.getString(ChangeLocationActivity.this, Const.User_ID));
		params.put("address", location);
		// The callback is found through this name string, so renaming locationCallback means
		// changing the string too.
		HttpRequestUtil.sendRequestWithDialog(aq, url, params, JSONObject.class, ChangeLocationActivity.this, "locationCallback", false);
	}
	public void locationCallback(String url, JSONObject json, AjaxStatus status) {
		// A failed HTTP status only adds a toast; the body is still checked below. If Code is not
		// "200" or Data is false, nothing else happens and the screen stays open.
		if (status.getCode() != 200) {
			Toast.makeText(ChangeLocationActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
		}
		if (json != null) {
			MyLog.e("goodman", "改变地址" + json.toString());
			try {
				String code = json.getString("Code");
				if ("200".equals(code)) {
					Boolean hasSuccess = json.getBoolean("Data");
					if (hasSuccess){
						SharePreference.save(ChangeLocationActivity.this, Const.User_Address, location);
						Toast.makeText(ChangeLocationActivity.this, "修改成功!", Toast.LENGTH_SHORT).show();
						Intent data = new Intent();
						data.putExtra("location", location);
						setResult(100,data);
						finish();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
