/*
 * A button for requesting a verification code. A tap is accepted only when Const.PHONE holds
 * exactly eleven digits. Then the button disables itself and counts down sixty seconds on its
 * label before it restores the original text. The button is its own click listener, and
 * setOnClickListener only stores the caller's listener, which runs after the checks pass. Rejected
 * taps therefore never reach the caller.
 */
package com.ixmevan.zhaizhaiuser.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.ixmevan.zhaizhaiuser.all.Const;

/**
 * 获取验证码按钮：Const.PHONE 是 11 位手机号时开始倒计时，并把点击交给页面设置的监听去发送验证码
 */
public class TimeButton extends Button implements View.OnClickListener {
	private static final int SECONDS = 60;
	private OnClickListener listener;
	private CharSequence text;
	private int left;
	private final Handler handler = new Handler();
	/**
	 * Runs on the main thread once a second. Each run lowers left and posts itself again until
	 * left reaches zero.
	 */
	private final Runnable tick = new Runnable() {

		@Override
		public void run() {
			left--;
			if (left > 0) {
				setText(left + "秒后重新获取");
				handler.postDelayed(this, 1000);
			} else {
				setText(text);
				setEnabled(true);
			}
		}
	};

	public TimeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// super must be called here because the override below only stores the listener and does
		// not register it.
		super.setOnClickListener(this);
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		listener = l;
	}

	@Override
	public void onClick(View v) {
		// Null, or anything other than exactly eleven digits (ten digits, a plus sign, spaces),
		// shows a toast through Const.CONTEXT and neither starts the countdown nor notifies the
		// listener.
		if (Const.PHONE == null || !Const.PHONE.matches("\\d{11}")) {
			Toast.makeText(Const.CONTEXT, "请输入正确的手机号码！", Toast.LENGTH_SHORT).show();
			return;
		}
		// The label is saved before the countdown replaces it, so the tick can put it back.
		text = getText();
		left = SECONDS;
		setText(left + "秒后重新获取");
		setEnabled(false);
		// The label shows 60 now, 59 after one second, and so on down to 1. On the sixtieth tick
		// left reaches 0 and the saved label and the enabled state return.
		handler.postDelayed(tick, 1000);
		if (listener != null) {
			listener.onClick(v);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Removing the pending tick stops the countdown from posting again once the view leaves
		// the window.
		handler.removeCallbacks(tick);
		super.onDetachedFromWindow();
	}
}
