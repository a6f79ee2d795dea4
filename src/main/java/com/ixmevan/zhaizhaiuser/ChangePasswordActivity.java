/*
 * Password-change screen built on the find-password layout, whose phone number is mirrored into
 * the static Const.PHONE as the user types. initView stores this activity in Const.CONTEXT and
 * clears Const.PHONE, so a number left from an earlier screen does not carry over. onDestroy drops
 * the context reference again.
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

public class ChangePasswordActivity extends Activity implements View.OnClickListener {
	private RelativeLayout rl_back;
	private TextView tv_title;
	private EditText et_find_phone;
	private TimeButton tbn_get_code;
	private EditText et_find_pwd;
	private EditText et_find_affirm_pwd;
	private Button btn_find_sure;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_password);

		initView();
	}

	private void initView() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		et_find_phone = (EditText) findViewById(R.id.et_find_phone);
		tbn_get_code = (TimeButton) findViewById(R.id.tbn_get_code);
		et_find_pwd = (EditText) findViewById(R.id.et_find_pwd);
		et_find_affirm_pwd = (EditText) findViewById(R.id.et_find_affirm_pwd);
		btn_find_sure = (Button) findViewById(R.id.btn_find_sure);

		rl_back.setVisibility(View.VISIBLE);
		tv_title.setText(R.string.change_password);

		rl_back.setOnClickListener(this);
		btn_find_sure.setOnClickListener(this);

		Const.CONTEXT = this;
		Const.PHONE = "";
		et_find_phone.addTextChangedListener(mWatcher);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tbn_get_code:
			Const.PHONE = et_find_phone.getText().toString().trim();
			Toast.makeText(ChangePasswordActivity.this, "发送验证码", Toast.LENGTH_SHORT).show();
			break;
		case R.id.rl_back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 将手机号输入框的内容记录到 Const.PHONE
	 */
	private TextWatcher mWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Runs after every edit, deletions included, so Const.PHONE matches the trimmed field
			// text and becomes empty when the field is cleared.
			Const.PHONE = s.toString().trim();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static field only if it still points here. A newer screen that has since
		// stored itself keeps its reference, and this finished activity is no longer held.
		if (Const.CONTEXT == this) {
			Const.CONTEXT = null;
		}
	}
}
