/*
 * Covers coupons, cashback, withdrawal and recharge for USER_PHONE, reached from the 我的 tab
 * through MineTest.mineTab. The account starts with 88.5 of cashback, so a refused form ends by
 * rereading the server's cashback to show that nothing moved. A withdrawal needs the SMS code
 * returned by sendCode, and expiry is tested by shifting Const.Check_Mills. Server answers arrive
 * asynchronously and are awaited with waitFor or settle.
 */
package com.ixmevan.zhaizhaiuser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;

import com.billing.Billing;
import com.ixmevan.zhaizhaiuser.all.Const;
import com.ixmevan.zhaizhaiuser.view.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MoneyTest extends AppTestBase {
	/**
	 * A 19-digit card number; its first 15 digits serve as one that is too short.
	 */
	private static final String CARD = "6222020200112233445";
	private ActivityController<MainActivity> main;

	/** Logs in and taps a row of the 我的 tab. */
	private View tapMineRow(int row) {
		login(USER_PHONE);
		main = Robolectric.buildActivity(MainActivity.class).setup();
		View mine = MineTest.mineTab(main);
		// Cleared so that next finds the screen started by the row, not one started during setup.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		mine.findViewById(row).performClick();
		return mine;
	}

	/** Taps data row n (list position n + 1) once the list has laid out. */
	private static void tapRow(XListView list, int n) {
		// Idling the main looper lets the list lay out its children before one is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Position 0 is the XListView header, so data row n (counted from 0) sits at n + 1.
		// getChildAt takes an index among visible children, hence the subtraction.
		int position = n + 1;
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
	}

	private WithdrawMoneyActivity openWithdraw() {
		tapMineRow(R.id.ll_wallet);
		MyCashActivity cash = next(MyCashActivity.class);
		click(cash, R.id.btn_withdraw);
		// The withdraw button closes the cashback screen as it opens the next one.
		assertTrue(cash.isFinishing());
		WithdrawMoneyActivity withdraw = next(WithdrawMoneyActivity.class);
		// The withdraw screen loads the cashback from the server; the rules below are judged
		// against this 88.5.
		waitFor(() -> text(withdraw, R.id.tixian_layout_lastBalance).equals("￥88.5"));
		return withdraw;
	}

	private static void fill(WithdrawMoneyActivity w, String name, String card, String money, String code) {
		type(w, R.id.tixian_layout_name, name);
		type(w, R.id.tixian_layout_bank, card);
		type(w, R.id.tixian_layout_money, money);
		type(w, R.id.et_code, code);
		click(w, R.id.tixian_layout_btn);
	}

	/** Asks for an SMS code for the saved phone and waits until the screen says it was sent. */
	private static String sendCode(WithdrawMoneyActivity w) {
		// Counting toasts before the click lets the wait tell the new toast from older ones.
		int shown = ShadowToast.shownToastCount();
		click(w, R.id.tbn_get_code);
		waitFor(() -> ShadowToast.shownToastCount() > shown);
		assertEquals("验证码已发送，三分钟内有效！", toast());
		// Returns the code the app stored as sent, read from the preferences.
		return pref(Const.CheckCode);
	}

	/** The cashback the server holds, read by a fresh cashback screen. */
	private static String cashback() {
		// settle runs first, so the value read comes after any pending request has been answered.
		settle();
		MyCashActivity cash = start(MyCashActivity.class);
		waitFor(() -> !text(cash, R.id.tv_money).isEmpty());
		return text(cash, R.id.tv_money);
	}

	/** Coupon cards load five at a time; in pick mode a tap returns that coupon to the pay screen. */
	@Test
	public void couponsPageAndArePicked() {
		tapMineRow(R.id.mll_count);
		MyDiscountActivity mine = next(MyDiscountActivity.class);
		XListView list = (XListView) mine.findViewById(R.id.xlv_discount);
		// The first page holds five coupons; the footer then loads the rest, bringing the list to
		// seven.
		waitFor(() -> rows(list) == 5);
		shadowOf(Looper.getMainLooper()).idle();
		View card = list.getChildAt(1 - list.getFirstVisiblePosition());
		assertEquals("￥10", text(card, R.id.tv_discount_money));
		assertEquals("新人专享券", text(card, R.id.tv_discount_title));
		assertEquals("30天", text(card, R.id.tv_number_discount_days));
		assertTrue(text(card, R.id.tv_send_date).startsWith("发券日期：20"));
		list.findViewById(R.id.xlistview_footer_content).performClick();
		waitFor(() -> rows(list) == 7);
		tapRow(list, 1);
		// Outside pick mode a tap does not close the list.
		assertFalse(mine.isFinishing());
		// a refresh empties the list at once; a touch before the answer finds the list told
		View last = row(list, 7);
		mine.onRefresh();
		touch(list, last);
		waitFor(() -> rows(list) == 5);

		// The pay screen is started directly with an order number and a total, so its coupon row
		// opens the list in pick mode.
		Intent order = new Intent(RuntimeEnvironment.getApplication(), PayServiceActivity.class)
				.putExtra("orderNum", "20240101000004").putExtra("totalPrice", 160);
		PayServiceActivity pay = Robolectric.buildActivity(PayServiceActivity.class, order).setup().get();
		click(pay, R.id.ll_coupon);
		Intent request = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		MyDiscountActivity picker = next(MyDiscountActivity.class);
		XListView pick = (XListView) picker.findViewById(R.id.xlv_discount);
		waitFor(() -> rows(pick) == 5);
		tapRow(pick, 1);
		assertTrue(picker.isFinishing());
		Intent result = shadowOf(picker).getResultIntent();
		// The picker answers with result code 200 and the coupon's id and amount as strings; data
		// row 1 is the second coupon, id 2, worth 20.
		assertEquals(200, shadowOf(picker).getResultCode());
		assertEquals("2", result.getStringExtra("couponId"));
		assertEquals("20", result.getStringExtra("couponMoney"));
		shadowOf(pay).receiveResult(request, 200, result);
		assertEquals("-￥20.0", text(pay, R.id.tv_coupon_price));
	}

	/** A confirmed amount of cashback moves into the balance; the withdraw button opens the withdraw screen. */
	@Test
	public void cashbackMovesIntoBalance() {
		View mine = tapMineRow(R.id.ll_wallet);
		MyCashActivity cash = next(MyCashActivity.class);
		assertEquals("返现", text(cash, R.id.tv_title));
		waitFor(() -> text(cash, R.id.tv_money).equals("88.5元"));
		type(cash, R.id.et_withdraw, "20.5");
		click(cash, R.id.btn_recharge);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog quotes the typed amount before anything is sent.
		assertEquals("是否充值 20.5元到账户？", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(cash::isFinishing);
		assertEquals("操作成功！", toast());

		main.pause().resume();
		// Moving 20.5 out of 88.5 leaves 68.0, shown on the 我的 tab after it resumes.
		waitFor(() -> text(mine, R.id.tv_wallet).equals("68.0元"));
		mine.findViewById(R.id.ll_wallet).performClick();
		MyCashActivity again = next(MyCashActivity.class);
		click(again, R.id.btn_withdraw);
		assertTrue(again.isFinishing());
		next(WithdrawMoneyActivity.class);
	}

	/** Cashback rules: an empty, zero or too large amount is refused without a dialog; cancel sends nothing. */
	@Test
	public void cashbackRefusesBadAmounts() {
		tapMineRow(R.id.ll_wallet);
		MyCashActivity cash = next(MyCashActivity.class);
		waitFor(() -> text(cash, R.id.tv_money).equals("88.5元"));
		// Each pair is an input and the toast it must give: empty, zero, a bare dot, and 88.6,
		// which is 0.1 more than the 88.5 held.
		String[][] cases = { { "", "请输入提现金额！" }, { "0", "请输入金额！" }, { ".", "请输入金额！" }, { "88.6", "金额不足！" } };
		for (String[] c : cases) {
			type(cash, R.id.et_withdraw, c[0]);
			click(cash, R.id.btn_recharge);
			assertEquals(c[1], toast());
		}
		// None of these inputs reached the confirm dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		type(cash, R.id.et_withdraw, "88.5");
		click(cash, R.id.btn_recharge);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(cash.isFinishing());
		// Cancelling the dialog keeps the full 88.5 on the server.
		assertEquals("88.5元", cashback());
	}

	/** With the SMS code sent for the saved phone, a withdrawal is submitted for review. */
	@Test
	public void withdrawIsSubmittedForReview() {
		WithdrawMoneyActivity withdraw = openWithdraw();
		// The code is sent to Const.PHONE, which must be the logged-in user's number.
		assertEquals(USER_PHONE, Const.PHONE);
		String code = sendCode(withdraw);
		assertFalse(withdraw.findViewById(R.id.tbn_get_code).isEnabled());
		fill(withdraw, "张三", CARD, "30", code);
		// After submitting, the balance shown drops from 88.5 to 58.5, the 30 withdrawn.
		waitFor(() -> text(withdraw, R.id.tixian_layout_lastBalance).equals("￥58.5"));
		assertEquals("提交成功，等待后台审核！", toast());
	}

	/** Withdraw rules: an empty field, a missing, wrong or expired code, too much, a short card: refused, nothing sent. */
	@Test
	public void withdrawRefusesBadInput() {
		WithdrawMoneyActivity w = openWithdraw();
		// An empty amount is refused before the code is even looked at.
		fill(w, "张三", CARD, "", "");
		assertEquals("不能为空", toast());
		fill(w, "张三", CARD, "10", "");
		assertEquals("请输入验证码！", toast());
		String code = sendCode(w);
		fill(w, "张三", CARD, "10", code.equals("123456") ? "654321" : "123456");
		assertEquals("验证码输入错误！", toast());
		// Moving the send time back 181 s puts the code past its three minutes; adding it back
		// makes it valid again for the cases that follow.
		Const.Check_Mills -= 181000;
		fill(w, "张三", CARD, "10", code);
		assertEquals("验证码已失效，请重新获取！", toast());
		Const.Check_Mills += 181000;
		fill(w, "张三", CARD, ".", code);
		assertEquals("金额有误！", toast());
		fill(w, "张三", CARD, "88.6", code);
		assertEquals("超出账户余额", toast());
		// Only the card number is wrong now, cut to 15 of its 19 digits.
		fill(w, "张三", CARD.substring(0, 15), "10", code);
		assertEquals("银行卡号有误！", toast());
		// None of the refused forms changed the cashback on the server.
		assertEquals("88.5元", cashback());
	}

	/** Recharge needs an amount and a pay way; the billing service answers unpaid and the screen stays. */
	@Test
	public void rechargeGoesToBilling() {
		tapMineRow(R.id.ll_money);
		RechargeActivity recharge = next(RechargeActivity.class);
		assertEquals("充值", text(recharge, R.id.tv_title));
		// With neither choice made, the amount is asked for first.
		click(recharge, R.id.btn_recharge);
		assertEquals("请选择充值金额！", toast());
		((RadioButton) recharge.findViewById(R.id.rb_charge_02)).setChecked(true);
		click(recharge, R.id.btn_recharge);
		assertEquals("请选择支付方式！", toast());
		((RadioButton) recharge.findViewById(R.id.rb_charge_alipay)).setChecked(true);
		click(recharge, R.id.btn_recharge);
		// Billing answers unpaid, so the screen stays open.
		assertEquals("支付未完成，请重试！", toast());
		assertFalse(recharge.isFinishing());

		// With Billing.paid set, the same click succeeds and the screen closes.
		Billing.paid = true;
		click(recharge, R.id.btn_recharge);
		assertEquals("充值成功！", toast());
		assertTrue(recharge.isFinishing());
	}
}
