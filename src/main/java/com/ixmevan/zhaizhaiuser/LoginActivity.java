/*
 * Phone-number login by SMS code: the typed number is saved to preferences once it has eleven
 * characters, a code request posts that saved number, and the reply's code and arrival time are
 * kept for a local check. Login posts the request only when the entered code matches the stored
 * one and is under three minutes old. A successful reply's user fields are written to preferences
 * before the screen closes. AQuery invokes loginCallback and getCodeCallback by name, so they must
 * stay public with this signature, and the stored code is wiped on destroy.
 */
package com.ixmevan.zhaizhaiuser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.ixmevan.zhaizhaiuser.all.Const;
import com.ixmevan.zhaizhaiuser.all.MyLog;
import com.ixmevan.zhaizhaiuser.utils.HttpRequestUtil;
import com.ixmevan.zhaizhaiuser.utils.SharePreference;
import com.ixmevan.zhaizhaiuser.view.TimeButton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {

	private TimeButton tbn_get_code;// 获取验证码
	private TextView tv_title,tv_declaration;
	private EditText et_phone, et_code;
	private Button btn_login;
	private RelativeLayout rl_back;
	private String url,url_code,url_login,phone;
	private LinearLayout ll_bg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_login);
		initView();
	}

	private void initView() {
		url=Const.HOST.concat("IBase/DetailsView/4");
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_declaration=(TextView)findViewById(R.id.tv_declaration);
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_code = (EditText) findViewById(R.id.et_code);
		btn_login = (Button) findViewById(R.id.btn_login);
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		tbn_get_code = (TimeButton) findViewById(R.id.tbn_get_code);
		ll_bg = (LinearLayout) findViewById(R.id.ll_bg);
		rl_back.setVisibility(View.VISIBLE);
		tv_title.setText(R.string.check_phone);
		rl_back.setOnClickListener(this);
		btn_login.setOnClickListener(this);
		tv_declaration.setOnClickListener(this);
		tbn_get_code.setOnClickListener(this);
		ll_bg.setOnClickListener(this);
		Const.CONTEXT = this;
		Const.PHONE = "";
		et_phone.addTextChangedListener(mWatcher);
		url_code=Const.HOST.concat("IBase/SendValidCode");
		url_login=Const.HOST.concat("IUser/Login");
		// Prefills the last eleven-character number saved by the watcher, which is also the number
		// that getCode and loginSuccess send.
		phone=SharePreference.getString(this, Const.User_Phone);
		et_phone.setText(phone);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tbn_get_code:// 获取验证码
			getCode();
			break;

		case R.id.btn_login:// 登陆
			login();
			break;
		case R.id.ll_bg://隐藏输入法
			hideSoft();
			break;
		case R.id.rl_back://返回上一级
			finish();
			break;
		case R.id.tv_declaration://跳转至免责声明
			 Intent intent = new Intent(this, AboutUsActivity.class);
			 intent.putExtra("title", "免责声明");
			 intent.putExtra("url", url);
			 startActivity(intent);	
			break;
		default:
			break;
		}
	}

	private void login() {
		String checkCode = et_code.getText().toString().trim();
		// Age in milliseconds of the last received code, measured from the time getCodeCallback
		// stored in Const.Check_Mills.
		long code_get_time = System.currentTimeMillis() - Const.Check_Mills;
		if (TextUtils.isEmpty(checkCode)) {
			Toast.makeText(this, "请输入验证码！", Toast.LENGTH_SHORT).show();
		} else if (Const.Check_Mills == 0 || code_get_time > 180000L || TextUtils.isEmpty(SharePreference.getString(this, Const.CheckCode))) {
			Toast.makeText(this, "验证码已失效，请重新获取！", Toast.LENGTH_SHORT).show();
		} else if (!checkCode.equals(SharePreference.getString(this, Const.CheckCode))) {
			Toast.makeText(this, "验证码输入错误！", Toast.LENGTH_SHORT).show();
		} else {
			loginSuccess();
		}
	}

	/**
	 * Posts the saved phone number, the entered code and the push registration ID to the login
	 * URL; HttpRequestUtil is given this activity and the name loginCallback, which receives the
	 * reply.
	 */
	private void loginSuccess() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", "YOUR_API_TOKEN");
		params.put("phone", SharePreference.getString(this, Const.User_Phone));
		params.put("code", et_code.getText().toString().trim());
		String registrationID = JPushInterface.getRegistrationID(this);	
		params.put("regIstration_id", registrationID);
		AQuery aq = new AQuery(this);
		HttpRequestUtil.sendRequestWithDialog(aq, url_login, params,
				JSONObject.class, this, "loginCallback", true);

	}
	
	public void loginCallback(String url, JSONObject json, AjaxStatus status) {
		// A non-200 HTTP status only raises a toast; a body that still arrived is processed below.
		if (status.getCode() != 200) {
			Toast.makeText(this, "网络连接失败" + status.getCode(), Toast.LENGTH_SHORT)
					.show();
		}
		if (json != null) {
			MyLog.e("devtag", json.toString());

			try {
				String code = json.getString("Code");
				// The body's own Code field is compared as a string; any other value shows the
				// server's Message instead of logging in.
				if (code.equals("200")) {
					JSONObject result=json.getJSONObject("Data");
					// Every Data field is required: a missing key throws JSONException, which is
					// only printed, so later fields are not saved and finish is skipped.
					int userId=result.getInt("UserId");						
					SharePreference.save(this, Const.User_ID, userId+"");
					SharePreference.save(this, Const.User_Photo, result.getString("UserPhoto"));
					SharePreference.save(this, Const.User_Name, result.getString("UserName"));
					SharePreference.save(this, Const.User_Balance, result.getString("Balance"));	
					SharePreference.save(this, Const.User_Address, result.getString("Address"));		
					finish();
				}else{
					Toast.makeText(this, json.getString("Message"),Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Requests an SMS code for the number saved in preferences rather than the field text, so an
	 * unfinished number still being typed is not the one sent; the reply goes to getCodeCallback.
	 */
	private void getCode() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", "YOUR_API_TOKEN");
		params.put("phone", SharePreference.getString(this,Const.User_Phone ));
		AQuery aq = new AQuery(this);
		MyLog.e("devtag", "phone=" + params.get("phone"));
		aq.ajax(url_code, params, JSONObject.class, this, "getCodeCallback");
	}

	public void getCodeCallback(String url, JSONObject json, AjaxStatus status) {
		if (status.getCode() != 200) {
			Toast.makeText(this, "网络连接失败", Toast.LENGTH_SHORT).show();
		}
		if (json != null) {
			// the response carries the verification code, so only its status is logged
			MyLog.e("devtag", json.optString("Code"));
			try {
				String code = json.getString("Code");
				// A Data value of three characters or fewer is treated as a failed send, so "123"
				// is rejected while "1234" is stored as the code.
				if (!"200".equals(code)||json.getString("Data").length()<=3) {
					Toast.makeText(this, "验证码发送失败，请重试！"+code, Toast.LENGTH_SHORT).show();
				} else {
					String data=json.getString("Data");
					SharePreference.save(this, Const.CheckCode, data);
					// This timestamp starts the three-minute window that login checks.
					Const.Check_Mills = System.currentTimeMillis();
					Toast.makeText(this, "验证码已发送，三分钟内有效！",
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(this, "验证码发送失败，请重试！", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private TextWatcher mWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			Const.PHONE = s.toString().trim();
			// Only an eleven-character entry is persisted, so partial typing leaves the previously
			// saved number in place.
			if(s.toString().trim().length()==11){
				SharePreference.save(LoginActivity.this, Const.User_Phone, s.toString().trim());
			}
		}
	};

	/**
	 * Hides the keyboard of whichever view has focus; with no focused view there is nothing to
	 * hide.
	 */
	private void hideSoft(){
		InputMethodManager manager=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = this.getCurrentFocus();
		if (focus != null) {
			manager.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the stored code makes any later login attempt report it as expired until a new
		// code is fetched.
		SharePreference.save(this, Const.CheckCode, "");
		if (Const.CONTEXT == this) {
			Const.CONTEXT = null;
		}
	}
}
