/*
 * Only shows the change-pay-password layout; no views are wired and no data is loaded.
 */
package com.ixmevan.zhaizhaiuser;

import android.app.Activity;
import android.os.Bundle;

public class ChangePayPasswordActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pay_password);
	}
}
