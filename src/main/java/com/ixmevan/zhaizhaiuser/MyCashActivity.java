/*
 * Shows the user's returnable balance and lets them move part of it into their account. onCreate
 * builds the views and then requests the balance, which withdrawCallback stores in cash and
 * prints. The recharge button checks the typed amount against cash, keeps it in withdraw_num and
 * asks for confirmation. Only a confirmed dialog calls recharge, which posts withdraw_num and
 * closes the screen when the server reports success. The withdraw button opens
 * WithdrawMoneyActivity and finishes this one instead.
 */
package com.ixmevan.zhaizhaiuser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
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

/**
 * 
 * @返现页面
 *
 */
public class MyCashActivity extends Activity implements View.OnClickListener{

	private AQuery aq;
	private RelativeLayout rl_back;
	private TextView tv_title;
	private EditText et_withdraw;
	private TextView tv_money;
	private Button btn_recharge;
	private Button btn_withdraw;
	
	/**
	 * Set only by withdrawCallback and 0.0 until then, so before the balance arrives every
	 * positive amount is refused as insufficient.
	 */
	private double cash = 0.0;
	/**
	 * Parsed in onClick and reused by the dialog text and by recharge, so the amount sent is the
	 * one that passed the checks.
	 */
	private double withdraw_num = 0.0;
	
	private String url = Const.HOST + "IUser/GetLastWithdraw";
	private String url_recharge = Const.HOST + "IUser/Recharge";
 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_cash);
		aq = new AQuery(this);
		initView();
		// Called after initView because withdrawCallback writes into tv_money.
		getWithdrawMoney();
	}

	private void initView() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		et_withdraw = (EditText) findViewById(R.id.et_withdraw);
		tv_money = (TextView) findViewById(R.id.tv_money);
		btn_recharge = (Button) findViewById(R.id.btn_recharge);
		btn_withdraw = (Button) findViewById(R.id.btn_withdraw);
		
		btn_recharge.setOnClickListener(this);
		btn_withdraw.setOnClickListener(this);
		
		tv_title.setText("返现");
		rl_back.setVisibility(View.VISIBLE);
		rl_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.btn_recharge:
			String withdraw = et_withdraw.getText().toString().trim();
			if(TextUtils.isEmpty(withdraw)){
				Toast.makeText(MyCashActivity.this, "请输入提现金额！", Toast.LENGTH_SHORT).show();
				return;
			}else{
				try {
					// Example: "12.5" parses to 12.5, which is refused when cash is 10.0 and opens
					// the dialog when cash is 20.0.
					withdraw_num = Double.parseDouble(withdraw);
				} catch (NumberFormatException e) {
					withdraw_num = 0;// 只有小数点等无法识别的金额按未输入处理
				}
				// A typed "0" or "0.00" also parses to 0 and gets this prompt.
				if(withdraw_num == 0){
					Toast.makeText(this, "请输入金额！", Toast.LENGTH_SHORT).show();
					return;
				}
				if(withdraw_num > cash){
					Toast.makeText(this, "金额不足！", Toast.LENGTH_SHORT).show();
					return;
				}
				showRechargeDialog();
			}
			
			
			break;
			
		case R.id.btn_withdraw:
			Intent intent = new Intent(MyCashActivity.this,WithdrawMoneyActivity.class);
			startActivity(intent);
			finish();
			break;

		default:
			break;
		}
	}
	
	private void showRechargeDialog(){
		new AlertDialog.Builder(MyCashActivity.this)
		.setTitle("确认充值")
		.setMessage("是否充值 " + withdraw_num + "元到账户？")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The request is sent only from the positive button, and cancelling just closes
				// the dialog.
				recharge();
			}
		})
		.setNegativeButton("取消", null)
		.create().show();
	}
	
	/**
	 * 获取可提现金额
	 */
	private void getWithdrawMoney(){
		Map<String,Object> param = new HashMap<String,Object>();
		param.put("token", "API_TOKEN_PLACEHOLDER");
		param.put("uid", SharePreference.getString(MyCashActivity.this, Const.User_ID));
		// The reply goes to the public method named "withdrawCallback" on this activity, so that
		// method's name and parameters must stay matched to this string.
		HttpRequestUtil.sendRequestWithDialog(aq, url, param, JSONObject.class, MyCashActivity.this, "withdrawCallback",true);
	}
	
	public void withdrawCallback(String url, JSONObject json,
			AjaxStatus status) {
		if (status.getCode() == 200) {
			if (json != null) {
				MyLog.i("goodman", json.toString());
				try {
					// Data must hold a number, and for example 10 is shown as "10.0元". If it is
					// missing or not a number, cash keeps its old value and a failure toast is
					// shown.
					cash = json.getDouble("Data");
					tv_money.setText(cash + "元");
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(MyCashActivity.this, "获取可提现金额失败，请稍后重试！", Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			Toast.makeText(MyCashActivity.this, "获取可提现金额失败，请稍后重试！",
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 充值到账户
	 */
	private void recharge(){
		Map<String,Object> param = new HashMap<String,Object>();
		param.put("token", "API_TOKEN_PLACEHOLDER");
		param.put("uid", SharePreference.getString(MyCashActivity.this, Const.User_ID));
		// The amount is sent as text, so a typed 10 goes out as "10.0".
		param.put("money",withdraw_num + "" );
		HttpRequestUtil.sendRequestWithDialog(aq, url_recharge, param, JSONObject.class, MyCashActivity.this, "rechargeCallback",true);
	}
	
	public void rechargeCallback(String url, JSONObject json,
			AjaxStatus status) {
		if (status.getCode() == 200) {
			if (json != null) {
				MyLog.i("goodman", json.toString());
				try {
					boolean success = json.getBoolean("Data");
					// Only a 200 reply whose Data is true counts as success. When Data is false
					// the server's Message is shown, or a fixed text if there is none.
					if(success){
						Toast.makeText(MyCashActivity.this, "操作成功！", Toast.LENGTH_SHORT).show();
						finish();
					}else{
						Toast.makeText(MyCashActivity.this, json.optString("Message", "操作失败！"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(MyCashActivity.this, "操作失败,请联系客服！", Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(MyCashActivity.this, "操作失败，请联系客服！", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(MyCashActivity.this, "操作失败！",
					Toast.LENGTH_SHORT).show();
		}
	}
}
