/*
 * Password-recovery screen that wires its title bar, phone, code and password fields to click
 * handlers and mirrors the typed phone number into the shared Const.PHONE field. While alive it
 * registers itself as Const.CONTEXT, and on destroy it clears that reference only if no other
 * screen has taken it over. The get-code button only records the phone and shows a toast. The
 * login link and the confirm button both simply close the screen.
 */
package com.ixmevan.zhaizhaiuser;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmevan.zhaizhaiuser.all.Const;
import com.ixmevan.zhaizhaiuser.view.TimeButton;

public class FindPasswordActivity extends Activity implements View.OnClickListener{

	private EditText et_find_phone,et_find_code,et_find_pwd,et_find_affirm_pwd;//用户的手机号码
	private TextView tv_title,tv_right;
	private RelativeLayout rl_back;
	private TimeButton tbn_get_code;//获取验证码
	private Button btn_affirm;//确认
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_password);
		initView();
	}
	
	private void initView() {
		rl_back=(RelativeLayout)findViewById(R.id.rl_back);
		tv_title=(TextView)findViewById(R.id.tv_title);
		tbn_get_code=(TimeButton)findViewById(R.id.tbn_get_code);
		tv_right=(TextView)findViewById(R.id.tv_title_right);
		et_find_phone=(EditText)findViewById(R.id.et_find_phone);
		et_find_code=(EditText)findViewById(R.id.et_find_checkcode);
		et_find_pwd=(EditText)findViewById(R.id.et_find_pwd);
		et_find_affirm_pwd=(EditText)findViewById(R.id.et_find_affirm_pwd);
		btn_affirm=(Button)findViewById(R.id.btn_find_sure);
		tv_title.setText(R.string.find_pwd);
		tv_right.setVisibility(View.VISIBLE);
		tv_right.setText(R.string.login);
		tv_right.setOnClickListener(this);
		tbn_get_code.setOnClickListener(this);
		btn_affirm.setOnClickListener(this);
		// Const.PHONE is reset so that a number left by another screen does not carry over before
		// the user types.
		Const.CONTEXT = this;
		Const.PHONE = "";
		et_find_phone.addTextChangedListener(mWatcher);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_title_right://去登陆
			finish();
			break;

		case R.id.tbn_get_code://获取验证码
			Const.PHONE = et_find_phone.getText().toString().trim();
			Toast.makeText(this, "发送验证码", Toast.LENGTH_SHORT).show();
			break;
			
		case R.id.btn_find_sure://确认修改密码
			finish();
			break;

		default:
			break;
		}
	}
	
	private TextWatcher mWatcher=new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Runs after every edit, so Const.PHONE always matches the trimmed field text,
			// including an empty string once the field is cleared.
			Const.PHONE = s.toString().trim();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// LoginActivity registers itself in Const.CONTEXT the same way, so this check keeps a
		// newer screen's reference from being cleared.
		if (Const.CONTEXT == this) {
			Const.CONTEXT = null;
		}
	}
}
