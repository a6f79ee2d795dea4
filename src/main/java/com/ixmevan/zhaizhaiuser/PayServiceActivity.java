/*
 * Pays for one order. It shows the order total, the chosen coupon's deduction and the amount due,
 * then pays either from the account balance through the server or through Billing for the other
 * methods. Choosing a coupon goes out to MyDiscountActivity and comes back through
 * onActivityResult, which updates couponId and couponMoney and redraws the prices. Both payment
 * paths end in paySuccess; the balance path reaches it only from payCallback, once the server
 * answers with Code "200".
 */
package com.ixmevan.zhaizhaiuser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.billing.Billing;
import com.ixmevan.zhaizhaiuser.all.Const;
import com.ixmevan.zhaizhaiuser.all.MyLog;
import com.ixmevan.zhaizhaiuser.utils.HttpRequestUtil;
import com.ixmevan.zhaizhaiuser.utils.SharePreference;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付订单 "orderNum"，金额 "totalPrice"；可选一张优惠券，余额支付经服务器，其他方式交给支付服务
 */
public class PayServiceActivity extends Activity implements View.OnClickListener {
	/** 选择优惠券的请求码，MyDiscountActivity 以 200 返回 couponId、couponMoney */
	private static final int CHOOSE_COUPON = 100;
	private RelativeLayout rl_back;
	private TextView tv_title, tv_total_price, tv_coupon_price, tv_real_price;
	private LinearLayout ll_coupon;
	private RadioGroup rg_payway;
	private Button btn_pay;

	private String orderNum;
	private int totalPrice;
	/**
	 * Empty means no coupon is chosen; the value is sent as it is in the balance request.
	 */
	private String couponId = "";
	/**
	 * Deduction of the chosen coupon, parsed from the string the chooser returns.
	 */
	private double couponMoney = 0;
	private String url_pay = Const.HOST + "IUser/PayOrder";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_service);
		orderNum = getIntent().getStringExtra("orderNum");
		totalPrice = getIntent().getIntExtra("totalPrice", 0);
		initView();
		setPriceText();
	}

	private void initView() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_total_price = (TextView) findViewById(R.id.tv_total_price);
		tv_coupon_price = (TextView) findViewById(R.id.tv_coupon_price);
		tv_real_price = (TextView) findViewById(R.id.tv_real_price);
		ll_coupon = (LinearLayout) findViewById(R.id.ll_coupon);
		rg_payway = (RadioGroup) findViewById(R.id.rg_payway);
		btn_pay = (Button) findViewById(R.id.pay);

		rl_back.setVisibility(View.VISIBLE);
		tv_title.setText(R.string.cancel_order_pay);
		rl_back.setOnClickListener(this);
		ll_coupon.setOnClickListener(this);
		btn_pay.setOnClickListener(this);
	}

	/**
	 * Total minus coupon, never below zero: a total of 30 with a 50 coupon gives 0.0, and a total
	 * of 100 with a 20 coupon gives 80.0.
	 */
	private double getRealPrice() {
		return Math.max(0, totalPrice - couponMoney);
	}

	private void setPriceText() {
		tv_total_price.setText("￥" + totalPrice);
		tv_coupon_price.setText(TextUtils.isEmpty(couponId) ? "未使用" : "-￥" + couponMoney);
		// The amount is a double, so it displays with a decimal, for example "￥80.0".
		tv_real_price.setText("￥" + getRealPrice());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.ll_coupon:
			Intent intent = new Intent(this, MyDiscountActivity.class);
			intent.putExtra("code", CHOOSE_COUPON);
			startActivityForResult(intent, CHOOSE_COUPON);
			break;
		case R.id.pay:
			// The checked id picks the path: the balance button goes to the server, alipay and
			// wxpay map to their Billing names, and any other id is passed as "card".
			int way = rg_payway.getCheckedRadioButtonId();
			if (way == R.id.rb_pay_zhaizhai) {
				payByBalance();
			} else if (Billing.pay(this, way == R.id.rb_pay_alipay ? "alipay" : way == R.id.rb_pay_wxpay ? "wxpay"
					: "card", orderNum, getRealPrice())) {
				paySuccess();
			} else {
				Toast.makeText(this, "支付未完成，请重试或使用余额支付！", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 200 with data counts, so backing out of the chooser leaves the current
		// coupon unchanged.
		if (requestCode == CHOOSE_COUPON && resultCode == 200 && data != null) {
			couponId = data.getStringExtra("couponId");
			// couponMoney must be a numeric string, because parseDouble throws otherwise.
			couponMoney = Double.parseDouble(data.getStringExtra("couponMoney"));
			setPriceText();
		}
	}

	/** 从账户余额支付 */
	private void payByBalance() {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("token", "YOUR_API_TOKEN");
		param.put("uid", SharePreference.getString(this, Const.User_ID));
		param.put("orderNo", orderNum);
		param.put("couponid", couponId);
		param.put("money", getRealPrice() + "");
		// payCallback is named as a string with this as the handler, so that method must keep
		// exactly that public name and signature.
		HttpRequestUtil.sendRequestWithDialog(new AQuery(this), url_pay, param, JSONObject.class, this,
				"payCallback", true);
	}

	public void payCallback(String url, JSONObject json, AjaxStatus status) {
		// The request needs HTTP 200 and a body first; after that, the server's own Code field
		// decides success.
		if (status.getCode() == 200 && json != null) {
			MyLog.i("goodman", json.toString());
			try {
				if ("200".equals(json.getString("Code"))) {
					// On success Data carries the new balance, which is stored under User_Balance
					// before the screen leaves.
					SharePreference.save(this, Const.User_Balance, json.getString("Data"));
					paySuccess();
				} else {
					Toast.makeText(this, json.getString("Message"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				// A missing field ends here with no message shown to the user.
				e.printStackTrace();
			}
		} else {
			Toast.makeText(this, "支付失败，请稍后重试！", Toast.LENGTH_SHORT).show();
		}
	}

	/** 支付成功后回到订单页 */
	private void paySuccess() {
		Toast.makeText(this, "支付成功！", Toast.LENGTH_SHORT).show();
		Intent intent = new Intent(this, MainActivity.class);
		// Index 1 is the page MainActivity is asked to open; finish removes this screen, so Back
		// doesn't return to a paid order.
		intent.putExtra("currpage", 1);
		startActivity(intent);
		finish();
	}
}
