/*
 * Lets the user request a cash withdrawal from their account balance. onCreate binds the views and
 * then fetches the withdrawable amount into cash. The code button calls getCode, whose callback
 * stores the received code in SharePreference and its arrival time in Const.Check_Mills. The
 * submit button checks the inputs against that stored code, a three-minute window and cash, and
 * only then calls CommitCashLog; a successful submit fetches the balance again. onDestroy clears
 * the stored code and the shared Const values, so a code cannot outlive this screen.
 */
package com.ixmevan.zhaizhaiuser;

import android.app.Activity;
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
import com.ixmevan.zhaizhaiuser.view.TimeButton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提现
 */
public class WithdrawMoneyActivity extends Activity implements View.OnClickListener{
	private RelativeLayout rl_back;
	private TextView tv_title;
	private TextView tixian_layout_lastBalance;
	private EditText tixian_layout_name;
	private EditText tixian_layout_bank;
	private EditText tixian_layout_money;
	private Button tixian_layout_btn;
	private EditText et_code;
	private TimeButton tbn_get_code;
	/**
	 * Withdrawable amount from the last GetLastWithdraw response; it stays 0.0 until that callback
	 * succeeds, so before then any positive amount fails the balance check.
	 */
	private double cash;
	private AQuery aq ;
	/**
	 * These four, with code, are captured from the inputs by onClick just before CommitCashLog
	 * reads them.
	 */
	private String accountname;
	private String bankno;
	private String money;
	private String pwd;
	private String code;
	/**
	 * Submit endpoint; the next two read the withdrawable amount and send the verification code,
	 * all relative to Const.HOST.
	 */
	private String url = Const.HOST + "IBase/CommitCashLog";
	private String url_withdraw = Const.HOST + "IUser/GetLastWithdraw";
	private String url_code = Const.HOST + "IBase/SendValidCode";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_withdraw_money);
		aq = new AQuery(this);
		initView();
		// Runs after initView because withdrawCallback writes into tixian_layout_lastBalance,
		// which must already be bound.
		getWithdrawMoney();
		
	}
	private void initView() {
		// Process-wide values shared through Const; onDestroy resets them.
		Const.CONTEXT = this;
		Const.PHONE =SharePreference.getString(WithdrawMoneyActivity.this, Const.User_Phone);
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tixian_layout_lastBalance = (TextView) findViewById(R.id.tixian_layout_lastBalance);
		tixian_layout_name = aq.id(R.id.tixian_layout_name).getEditText();
		tixian_layout_bank = aq.id(R.id.tixian_layout_bank).getEditText();
		tixian_layout_money = aq.id(R.id.tixian_layout_money).getEditText();
		tixian_layout_btn = aq.id(R.id.tixian_layout_btn).getButton();
		et_code = (EditText) findViewById(R.id.et_code);
		tbn_get_code = (TimeButton) findViewById(R.id.tbn_get_code);
		tbn_get_code.setOnClickListener(this);
		tv_title.setText("提现");
		rl_back.setVisibility(View.VISIBLE);
		rl_back.setOnClickListener(this);
		tixian_layout_btn.setOnClickListener(this);
	}
	
	/**
	 * 提现
	 */
	public void CommitCashLog()
	{	
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", "YOUR_API_TOKEN");
		params.put("uid", SharePreference.getString(WithdrawMoneyActivity.this, Const.User_ID));
		params.put("accountname", accountname);
		params.put("bankno", bankno);
		params.put("money", money);
		params.put("pwd", "");
		params.put("code", code);
		params.put("from", "用户端");
		// AQuery finds the callback by its name, so CommitCashLogCallBack must stay public with
		// the (String, JSONObject, AjaxStatus) signature.
		HttpRequestUtil.sendRequestWithDialog(aq, url, params, JSONObject.class, this, "CommitCashLogCallBack", true);	
	}
	/**
	 * 提现回调
	 * @param url
	 * @param json
	 */
	public void CommitCashLogCallBack(String url,JSONObject json,AjaxStatus status){
		// A non-200 HTTP status or an empty body ends here without any message to the user.
		if(status.getCode() == 200&&null != json){
			try {
				String result = json.getString("Code");
				// The server's own Code field, which is separate from the HTTP status; on success
				// the balance is fetched again so cash matches the new amount.
				if(result.equals("200")){
					MyLog.i("CommitCashLogCallBack", json.toString());
					Toast.makeText(WithdrawMoneyActivity.this, "提交成功，等待后台审核！", Toast.LENGTH_SHORT).show();
					getWithdrawMoney();
				}else{
					Toast.makeText(WithdrawMoneyActivity.this, json.getString("Message"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Reached when Code or Message is missing from the response.
				Toast.makeText(WithdrawMoneyActivity.this, "提交失败，请稍后重试！", Toast.LENGTH_SHORT).show();
			}
			
		}		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
			
		case R.id.tixian_layout_btn:
			 accountname = tixian_layout_name.getText().toString().trim();
			 bankno = tixian_layout_bank.getText().toString().trim();
			 money = tixian_layout_money.getText().toString().trim();
			 code = et_code.getText().toString().trim();
			 // Milliseconds since the last code arrived; if no code was ever received, Check_Mills
			 // is 0, which the expiry check below catches separately.
			 long code_get_time = System.currentTimeMillis()-Const.Check_Mills;
			// Checks run in order, and the first one that fails shows its message and sends
			// nothing.
			if (TextUtils.isEmpty(accountname)||TextUtils.isEmpty(bankno)||TextUtils.isEmpty(money)) {
				Toast.makeText(WithdrawMoneyActivity.this, "不能为空", Toast.LENGTH_SHORT).show();
			}else if (TextUtils.isEmpty(code)) {
				Toast.makeText(WithdrawMoneyActivity.this, "请输入验证码！", Toast.LENGTH_SHORT).show();
			}else if (Const.Check_Mills == 0||code_get_time>1000*60*3||TextUtils.isEmpty(SharePreference.getString(WithdrawMoneyActivity.this, Const.CheckCode))) {
				Toast.makeText(WithdrawMoneyActivity.this, "验证码已失效，请重新获取！", Toast.LENGTH_SHORT).show();
			}else if(!code.equals(SharePreference.getString(WithdrawMoneyActivity.this, Const.CheckCode))){
				Toast.makeText(WithdrawMoneyActivity.this, "验证码输入错误！", Toast.LENGTH_SHORT).show();
			}else if(!money.matches("\\d+(\\.\\d*)?|\\.\\d+")){
				Toast.makeText(WithdrawMoneyActivity.this, "金额有误！", Toast.LENGTH_SHORT).show();
			}else if(Double.parseDouble(money)>cash){
				Toast.makeText(WithdrawMoneyActivity.this, "超出账户余额", Toast.LENGTH_SHORT).show();
			}else if(bankno.length()<16||bankno.length()>19){
				Toast.makeText(WithdrawMoneyActivity.this, "银行卡号有误！", Toast.LENGTH_SHORT).show();
			}else{
				CommitCashLog();
			}
			break;
		case R.id.tbn_get_code:
			getCode();
			break;
		default:
			break;
		}
	}
	/*获取最后一次可提现金额*/
	private void getWithdrawMoney(){
		
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("token", "YOUR_API_TOKEN");
		param.put("uid",
				SharePreference.getString(WithdrawMoneyActivity.this, Const.User_ID));
		HttpRequestUtil.sendRequestWithDialog(aq, url_withdraw, param, JSONObject.class,
				this, "withdrawCallback", true);
	}
	public void withdrawCallback(String url, JSONObject json, AjaxStatus status) {
		// HTTP 200 with a null body shows nothing and leaves cash unchanged.
		if (status.getCode() == 200) {
			if (json != null) {
				MyLog.i("goodman", json.toString());
				try {
					// If Data is missing or not numeric, JSONException leaves cash at its previous
					// value.
					cash = json.getDouble("Data");
					
					// The double is printed as-is, so 100 shows as "￥100.0" and 12.5 as "￥12.5".
					tixian_layout_lastBalance.setText("￥"+cash);
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(WithdrawMoneyActivity.this, "获取可提现金额失败，请稍后重试！", Toast.LENGTH_SHORT).show();
				}
			} 
		}else{
			Toast.makeText(WithdrawMoneyActivity.this, "获取可提现金额失败，请稍后重试！", Toast.LENGTH_SHORT).show();
		}
	}
	
	//获取验证码
	private void getCode() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token","YOUR_API_TOKEN");
		params.put("phone", SharePreference.getString(WithdrawMoneyActivity.this, Const.User_Phone));
		// This local AQuery shadows the field and sends the request without the dialog used
		// elsewhere.
		AQuery aq = new AQuery(this);
		MyLog.e("goodman", params.toString());
		aq.ajax(url_code, params, JSONObject.class, this, "getCodeCallback");
	}

	public void getCodeCallback(String url, JSONObject json, AjaxStatus status) {
		// The body is still parsed below after this message, if one arrived.
		if (status.getCode() != 200) {
			Toast.makeText(WithdrawMoneyActivity.this, "网络连接失败", Toast.LENGTH_SHORT)
					.show();
		}
		if (json != null) {
			MyLog.e("goodman", json.toString());
			try {
				String code = json.getString("Code");
				// Data must be longer than three characters to count as a code; it is then stored
				// verbatim as the value that onClick compares with the user's input.
				if("200".equals(code)&&json.getString("Data").length()>3){
					//获取到验证码之后，如果关闭页面，就应该把验证码清除
					String data = json.getString("Data");
					SharePreference.save(WithdrawMoneyActivity.this, Const.CheckCode, data);
					// Starts the three-minute window checked in onClick.
					Const.Check_Mills = System.currentTimeMillis();
					Toast.makeText(WithdrawMoneyActivity.this, "验证码已发送，三分钟内有效！", Toast.LENGTH_SHORT).show();
				}else{
					// The server's Code is appended so the failure reason is visible.
					Toast.makeText(WithdrawMoneyActivity.this, "验证码发送失败，请重试！"+code, Toast.LENGTH_SHORT).show();
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(WithdrawMoneyActivity.this, "验证码发送失败，请重试！", Toast.LENGTH_SHORT).show();
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Emptying the stored code makes the expiry check reject any later submit that reuses it.
		SharePreference.save(WithdrawMoneyActivity.this, Const.CheckCode, "");
		Const.PHONE = "";
		// The reset only happens if no other screen has replaced Const.CONTEXT since initView.
		if (Const.CONTEXT == this) {
			Const.CONTEXT = null;
		}
	}
}
