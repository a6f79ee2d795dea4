/*
 * Top-up screen: the user picks one of five fixed amounts and a payment method, and the amount
 * goes straight to Billing with no order number. Both choices must be made before Billing is
 * called. Success shows a message and closes the screen; failure keeps it open for another try.
 */
package com.ixmevan.zhaizhaiuser;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.billing.Billing;

/**
 * 充值：选择金额和支付方式，交给支付服务
 */
public class RechargeActivity extends Activity implements View.OnClickListener {
	/**
	 * MONEY_IDS and MONEY are parallel arrays: the button at index i stands for MONEY[i], so
	 * rb_charge_03 means 200.
	 */
	private static final int[] MONEY_IDS = { R.id.rb_charge_01, R.id.rb_charge_02, R.id.rb_charge_03,
			R.id.rb_charge_04, R.id.rb_charge_05 };
	private static final int[] MONEY = { 50, 100, 200, 500, 1000 };
	private RelativeLayout rl_back;
	private TextView tv_title;
	private RadioGroup rg_pay_money, rg_payway;
	private Button btn_recharge;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge);
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		rg_pay_money = (RadioGroup) findViewById(R.id.rg_pay_money);
		rg_payway = (RadioGroup) findViewById(R.id.rg_payway);
		btn_recharge = (Button) findViewById(R.id.btn_recharge);
		rl_back.setVisibility(View.VISIBLE);
		tv_title.setText(R.string.recharge_title);
		rl_back.setOnClickListener(this);
		btn_recharge.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.btn_recharge:
			// Stays 0 when no amount button is checked, which the first check below reports.
			int money = 0;
			for (int i = 0; i < MONEY_IDS.length; i++) {
				if (rg_pay_money.getCheckedRadioButtonId() == MONEY_IDS[i]) {
					money = MONEY[i];
				}
			}
			int way = rg_payway.getCheckedRadioButtonId();
			if (money == 0) {
				Toast.makeText(this, "请选择充值金额！", Toast.LENGTH_SHORT).show();
			} else if (way == View.NO_ID) {
				Toast.makeText(this, "请选择支付方式！", Toast.LENGTH_SHORT).show();
			} else if (Billing.pay(this, way == R.id.rb_charge_alipay ? "alipay" : way == R.id.rb_charge_wxpay ? "wxpay"
					: "card", "", money)) {
				Toast.makeText(this, "充值成功！", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(this, "支付未完成，请重试！", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
}
