// Stand-in for the payment services (Alipay, WeChat Pay, bank card) that the pay and recharge
// screens hand a payment to: no payment can be made here, so it answers unpaid. Only a test may
// set paid.
package com.billing;

import android.app.Activity;

/**
 * pay ignores every argument and returns only the static paid flag.
 */
public class Billing {
	public static boolean paid = false;

	/** way: alipay, wxpay or card; returns whether the payment was made */
	public static boolean pay(Activity activity, String way, String orderNum, double money) {
		return paid;
	}
}
