/*
 * Edits either the nickname or the real name on one screen, chosen by the "type" intent extra: 0
 * for nickname, 1 for real name. The confirm button trims the input, rejects empty text, and posts
 * it with the stored user id to the matching endpoint. The matching callback saves the new value
 * under its own SharePreference key and returns it to the caller. A nickname comes back with
 * result code 200 and extra "username", a real name with 100 and "realname", so the caller can
 * tell them apart.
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

public class ChangeNameActivity extends Activity implements View.OnClickListener {
	private RelativeLayout rl_back;
	private TextView tv_sure;
	private TextView tv_title;
	private EditText et_new_name;
	private String name;

	private String url_username;
	private String url_realname;
	/**
	 * Any value other than 0 or 1 shows the nickname title, but a confirm tap then sends nothing.
	 */
	private int type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_name);
		// initData must run before initView, because the title choice reads type.
		initData();
		initView();
	}
	private void initData(){
		url_username = Const.HOST.concat("IUser/SetUserName");
		url_realname = Const.HOST.concat("IUser/SetRealName");
		type = getIntent().getIntExtra("type", 0);
	}
	
	
	private void initView() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_sure = (TextView) findViewById(R.id.tv_title_right);
		et_new_name = (EditText) findViewById(R.id.et_new_name);

		rl_back.setVisibility(View.VISIBLE);
		int titleResId = type == 1?R.string.changename_real_name:R.string.changename_title;
		tv_title.setText(titleResId);
		tv_sure.setText(R.string.affirm);
		tv_sure.setVisibility(View.VISIBLE);

		rl_back.setOnClickListener(this);
		tv_sure.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.tv_title_right:
			// Kept in a field because the callback saves and returns this same value once the
			// request completes.
			name = et_new_name.getText().toString().trim();
			if (TextUtils.isEmpty(name)) {
				Toast.makeText(ChangeNameActivity.this, "请输入姓名！", Toast.LENGTH_SHORT).show();
			} else {
				if (type == 0) {
					changeNickName();
				} else if (type == 1){
					changeRealName();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 改变昵称
	 */
	private void changeNickName() {
		AQuery aq = new AQuery(ChangeNameActivity.this);
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("token", "YOUR_API_TOKEN");
		param.put("uid", SharePreference.getString(ChangeNameActivity.this, Const.User_ID));
		param.put("username", name);
		// usernameCallback is reached through this name string, so the two must be renamed
		// together.
		HttpRequestUtil.sendRequestWithDialog(aq, url_username, param, JSONObject.class, ChangeNameActivity.this, "usernameCallback", false);
	}
	public void usernameCallback(String url, JSONObject json, AjaxStatus status) {
		 // A bad HTTP status only shows a toast; the body is still read. Code is compared as the
		 // string "200", and a false Data leaves the screen open with no message.
		 if (status.getCode() != 200) {
				Toast.makeText(ChangeNameActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
		 }
		 if (json != null) {
			 MyLog.e("goodman", "用户名" + json.toString());
				try {
					String code = json.getString("Code");
					if ("200".equals(code)) {
						Boolean hasSuccess = json.getBoolean("Data");
						if (hasSuccess){
							SharePreference.save(ChangeNameActivity.this, Const.User_Name, name);
							Toast.makeText(ChangeNameActivity.this, "修改成功!", Toast.LENGTH_SHORT).show();
							Intent data = new Intent();
							data.putExtra("username", name);
							// Result code 200 here, against 100 in realnameCallback, is what
							// separates the two results for the caller.
							setResult(200,data);
							finish();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
		 }
	}
	 
	 /**
	     * 改变真实姓名
	     */
	    private void changeRealName() {
	    	AQuery aq = new AQuery(ChangeNameActivity.this);
	    	Map<String, Object> param = new HashMap<String, Object>();
	    	param.put("token", "YOUR_API_TOKEN");
	    	param.put("uid", SharePreference.getString(ChangeNameActivity.this, Const.User_ID));
	    	param.put("realname", name);
	    	// Same request shape as changeNickName, but it posts "realname" and names
	    	// realnameCallback by string.
	    	HttpRequestUtil.sendRequestWithDialog(aq, url_realname, param, JSONObject.class, ChangeNameActivity.this, "realnameCallback", false);
	    }
	    /**
	     * Mirrors usernameCallback but saves under Const.User_RealName and returns result code
	     * 100.
	     */
	    public void realnameCallback(String url, JSONObject json, AjaxStatus status) {
	    	 if (status.getCode() != 200) {
	 			Toast.makeText(ChangeNameActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
	 		}
	    	 if (json != null) {
	    		 MyLog.e("goodman", "真实姓名" + json.toString());
	 			try {
	 				String code = json.getString("Code");
	 				if ("200".equals(code)) {
	 					Boolean hasSuccess = json.getBoolean("Data");
	 					if (hasSuccess){
	 						SharePreference.save(ChangeNameActivity.this, Const.User_RealName, name);
	 						Toast.makeText(ChangeNameActivity.this, "修改成功!", Toast.LENGTH_SHORT).show();
	 						Intent data = new Intent();
	 						data.putExtra("realname", name);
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
