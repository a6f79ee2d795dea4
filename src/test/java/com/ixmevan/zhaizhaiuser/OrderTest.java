/*
 * Drives the order lists, the order detail and the pay, confirm, cancel and comment flows through
 * MainActivity's orders tab. It relies on the seeded orders of USER_PHONE: one unpaid, one ongoing
 * and three finished. Lists are found through each pager's FragmentPagerAdapter and read with row
 * helpers whose position 0 is the header. After a flow that changes an order, backHome follows the
 * app's return to the home screen and the lists are counted again. Every load is asynchronous, so
 * counts are awaited with waitFor or settle.
 */
package com.ixmevan.zhaizhaiuser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.androidquery.util.AQUtility;
import com.ixmevan.zhaizhaiuser.all.Const;
import com.ixmevan.zhaizhaiuser.view.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;

public class OrderTest extends AppTestBase {
	/**
	 * Milliseconds in an hour and in a day, used to predict the seeded order times.
	 */
	private static final long HOUR = 3600000L, DAY = 24 * HOUR;
	/**
	 * The current test's home screen, kept so that backHome can hand it new intents.
	 */
	private ActivityController<MainActivity> home;

	/** Logs in, starts the home screen and opens its orders tab. */
	private MainActivity ordersTab(String phone) {
		login(phone);
		home = Robolectric.buildActivity(MainActivity.class).setup();
		click(home.get(), R.id.rb_main_2);
		return home.get();
	}

	/** The lv_orders list of one page of a fragment pager under root. */
	static ListView list(View root, int pager, int page) {
		ViewPager vp = (ViewPager) root.findViewById(pager);
		// getItem(page) must return the fragment already attached, since its view is searched for
		// lv_orders.
		return (ListView) ((FragmentPagerAdapter) vp.getAdapter()).getItem(page).getView().findViewById(R.id.lv_orders);
	}

	/** Taps the orders tab of a page (0 unpaid, 1 ongoing, 2 finished) and returns its list. */
	private ListView orders(int page) {
		// The tab buttons in page order: rb_all shows unpaid, then ongoing, then finished.
		click(home.get(), new int[] { R.id.rb_all, R.id.rb_orders_unfinished, R.id.rb_orders_finished }[page]);
		return list(home.get().order_fragment.getView(), R.id.vp_orders, page);
	}

	/** Starts an orders page's refresh as a pull does and touches its last row before the answer comes. */
	static void touchWhileRefreshing(MainActivity main, int page) {
		ListView lv = list(main.order_fragment.getView(), R.id.vp_orders, page);
		// The last row is read before the refresh, which empties the list at once.
		View last = row(lv, rows(lv));
		ViewPager vp = (ViewPager) main.order_fragment.getView().findViewById(R.id.vp_orders);
		((XListView.IXListViewListener) ((FragmentPagerAdapter) vp.getAdapter()).getItem(page)).onRefresh();
		touch(lv, last);
	}

	/** Rows of an order list after any reload that showing its tab starts has been answered. */
	private int settledRows(int page) {
		orders(page);
		// Showing a tab may start a reload; settle lets it finish so the count read afterwards is
		// the server's, not a stale or emptied one.
		settle();
		return rows(orders(page));
	}

	/** Taps the row whose text view id shows text, once the list has loaded it. */
	static void tapRow(ListView lv, int id, String text) {
		waitFor(() -> rows(lv) > 0);
		// Positions start at 1 because position 0 is the list header; rows counts only the data
		// rows.
		for (int pos = 1; pos <= rows(lv); pos++) {
			if (text.equals(text(row(lv, pos), id))) {
				lv.performItemClick(row(lv, pos), pos, 0);
				return;
			}
		}
		// Fails the test when no row shows the text, rather than tapping the wrong one.
		throw new AssertionError(text + " not listed");
	}

	/** Taps the button of row n of an order list and opens the detail it starts, once loaded. */
	private OrderDetailActivity openOrder(int page, int n) {
		// n is counted from 0, so the list needs more than n rows before row n + 1 is read.
		waitFor(() -> rows(orders(page)) > n);
		// Finished orders carry their action on btn_evaluate, and unpaid and ongoing orders on
		// tv_cancel_order.
		row(orders(page), n + 1).findViewById(page == 2 ? R.id.btn_evaluate : R.id.tv_cancel_order).performClick();
		OrderDetailActivity detail = next(OrderDetailActivity.class);
		// The detail fills in from the server, so the service name shows when it has loaded.
		waitFor(() -> !text(detail, R.id.tv_order_service_name).isEmpty());
		return detail;
	}

	/** Hands the MainActivity intent the app started to the running home screen (singleTask) and resumes it. */
	static void backHome(ActivityController<MainActivity> home, int page) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		// MainActivity is singleTask, so the app's intent reaches the running instance through
		// newIntent rather than a new activity, within the lifecycle steps the system would run.
		home.pause().stop().newIntent(intent).restart().resume();
		// The expected page is where the intent leaves the pager: 1 after paying, 0 after
		// confirming, cancelling or commenting.
		assertEquals(page, ((ViewPager) home.get().findViewById(R.id.nsvp)).getCurrentItem());
	}

	private static boolean shown(View v) {
		return v.getVisibility() == View.VISIBLE;
	}

	/** The unpaid, ongoing and finished/cancelled lists show the user's orders; a row's button opens its detail. */
	@Test
	public void listsShowOrdersByState() {
		MainActivity main = ordersTab(USER_PHONE);
		waitFor(() -> rows(orders(0)) == 1);
		View unpaid = row(orders(0), 1);
		assertEquals("日常保洁", text(unpaid, R.id.tv_event_name));
		assertEquals("￥160", text(unpaid, R.id.event_price));
		assertEquals("去支付", text(unpaid, R.id.tv_cancel_order));
		// Only the unpaid row shows tv_type.
		assertTrue(shown(unpaid.findViewById(R.id.tv_type)));
		waitFor(() -> rows(orders(1)) == 1);
		View ongoing = row(orders(1), 1);
		assertEquals("￥80", text(ongoing, R.id.event_price));
		assertFalse(shown(ongoing.findViewById(R.id.tv_type)));
		waitFor(() -> rows(orders(2)) == 3);
		// Tapping the finished tab also moves vp_orders to page 2.
		assertEquals(2, ((ViewPager) main.findViewById(R.id.vp_orders)).getCurrentItem());
		// The finished list shows the cancelled order first, then the completed ones.
		assertEquals("已取消", text(row(orders(2), 1), R.id.btn_evaluate));
		assertEquals("已完成", text(row(orders(2), 2), R.id.btn_evaluate));
		String number = text(row(orders(2), 2), R.id.tv_order_number);

		// Row 1 is the second finished order, whose number was read above.
		OrderDetailActivity detail = openOrder(2, 1);
		assertEquals(number, text(detail, R.id.tv_cancel_order_number));
		assertEquals("深度保洁", text(detail, R.id.tv_order_service_name));

		// a refresh empties a list at once; a touch before the answer finds the list told
		orders(2);
		settle();
		touchWhileRefreshing(home.get(), 2);
		waitFor(() -> rows(orders(2)) == 3);
	}

	/** An order list asks the server even when it is the first screen to ask, as in a fresh process. */
	@Test
	public void orderListAsksWhenFirst() {
		ordersTab(USER_PHONE);
		waitFor(() -> rows(orders(0)) == 1);
		// With AQuery's cache directory reset, as a fresh process has it, the load-more request
		// must still reach the server.
		AQUtility.setCacheDir(null);
		row(orders(0), 2).findViewById(R.id.xlistview_footer_content).performClick();
		settle();
		// No further orders come back, so the list keeps its one row and the footer returns to
		// 查看更多.
		assertEquals(1, rows(orders(0)));
		assertEquals("查看更多", text(row(orders(0), 2), R.id.xlistview_footer_hint_textview));
	}

	/** The detail shows service, engineers, totals, and the actions of the order's state. */
	@Test
	public void detailOffersActionsByState() {
		ordersTab(USER_PHONE);
		OrderDetailActivity done = openOrder(2, 1);
		assertEquals("￥200", text(done, R.id.tv_order_price));
		ViewGroup engineers = (ViewGroup) done.findViewById(R.id.ll_order_list);
		assertEquals(2, engineers.getChildCount());
		assertEquals("王建国", text(engineers.getChildAt(0), R.id.tv_engineer_name));
		assertEquals("金牌技师", text(engineers.getChildAt(0), R.id.tv_engineer_level));
		assertEquals("李明", text(engineers.getChildAt(1), R.id.tv_engineer_name));
		assertEquals("￥10", text(engineers.getChildAt(1), R.id.text_taxi_cost_num));
		assertEquals("2", text(done, R.id.tv_order_num));
		// The asserted figures agree: 2 × ￥200 plus the ￥10 fare is ￥410.
		assertEquals("￥410", text(done, R.id.tv_order_total));
		assertEquals("张三", text(done, R.id.tv_order_people));
		assertEquals("去评价", text(done, R.id.btn_order_pay));
		assertFalse(shown(done.findViewById(R.id.btn_order_cancel)));

		OrderDetailActivity commented = openOrder(2, 2);
		assertTrue(shown(commented.findViewById(R.id.ll_comment)));
		assertEquals("油烟机洗得很干净。", text(commented, R.id.tv_comment_content));
		assertEquals(5, (int) ((RatingBar) commented.findViewById(R.id.ratingbar_comment)).getRating());
		assertFalse(shown(commented.findViewById(R.id.btn_order_pay)));

		// Row 0 of the finished list is the cancelled order, which offers neither action.
		OrderDetailActivity cancelled = openOrder(2, 0);
		assertFalse(shown(cancelled.findViewById(R.id.btn_order_pay)) || shown(cancelled.findViewById(R.id.btn_order_cancel)));

		OrderDetailActivity paid = openOrder(1, 0);
		assertEquals("确认服务", text(paid, R.id.btn_order_pay));
		assertTrue(shown(paid.findViewById(R.id.btn_order_cancel)));

		OrderDetailActivity unpaid = openOrder(0, 0);
		// An unpaid order reuses the people and location rows to say that no exchange code exists
		// yet.
		assertEquals("兑换码", text(unpaid, R.id.tv_location));
		assertEquals("未付款,暂无兑换码", text(unpaid, R.id.tv_order_people));
		assertEquals("商家地址", text(unpaid, R.id.tv_order_location));
		assertEquals("￥160", text(unpaid, R.id.tv_order_total));
		assertEquals("支付", text(unpaid, R.id.btn_order_pay));
		assertTrue(shown(unpaid.findViewById(R.id.btn_order_cancel)));
	}

	/** A coupon picked in the coupon list lowers the amount; the balance pays; the order moves to the ongoing list. */
	@Test
	public void payWithCouponFromBalance() {
		ordersTab(USER_PHONE);
		click(openOrder(0, 0), R.id.btn_order_pay);
		PayServiceActivity pay = next(PayServiceActivity.class);
		assertEquals("￥160", text(pay, R.id.tv_total_price));
		assertEquals("未使用", text(pay, R.id.tv_coupon_price));

		click(pay, R.id.ll_coupon);
		// The request intent is taken before next so the coupon result can be handed back to the
		// pay screen.
		Intent pick = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivityForResult().intent;
		MyDiscountActivity coupons = next(MyDiscountActivity.class);
		ListView lv = (ListView) coupons.findViewById(R.id.xlv_discount);
		waitFor(() -> rows(lv) == 5);
		assertEquals("￥20", text(row(lv, 2), R.id.tv_discount_money));
		lv.performItemClick(row(lv, 2), 2, 0);
		assertTrue(coupons.isFinishing());
		shadowOf(pay).receiveResult(pick, shadowOf(coupons).getResultCode(), shadowOf(coupons).getResultIntent());
		assertEquals("-￥20.0", text(pay, R.id.tv_coupon_price));
		// A ￥20 coupon off ￥160 leaves ￥140.0 to pay.
		assertEquals("￥140.0", text(pay, R.id.tv_real_price));

		click(pay, R.id.pay);
		waitFor(pay::isFinishing);
		assertEquals("支付成功！", toast());
		// Paid from the balance: 500 − 140 leaves 360.
		assertEquals("360", pref(Const.User_Balance));
		backHome(home, 1);
		// The paid order joins the one ongoing order, listed first, and the unpaid list is left
		// empty.
		waitFor(() -> rows(orders(1)) == 2);
		assertEquals("￥160", text(row(orders(1), 1), R.id.event_price));
		assertEquals(0, settledRows(0));
	}

	/** For a new user's shop order the balance (0) is short, so the server's message shows; billing answers unpaid; the order stays unpaid. */
	@Test
	public void shortBalanceLeavesOrderUnpaid() {
		// This new user's balance is 0, too little for the order made below.
		MainActivity main = ordersTab("13911112222");
		click(main, R.id.rb_main_1);
		ViewGroup segments = (ViewGroup) main.findViewById(R.id.segmentControlView);
		// The third segment of the home page lists shops on page 2 of nsvp_main.
		segments.getChildAt(2).performClick();
		tapRow(list(main.findViewById(R.id.nsvp), R.id.nsvp_main, 2), R.id.tv_shop_name, "阳光保洁");
		ShopDetailActivity shop = next(ShopDetailActivity.class);
		tapRow(list(shop.findViewById(android.R.id.content), R.id.vp_shop, 0), R.id.tv_service_name, "开荒保洁");
		ServiceDetailActivity service = next(ServiceDetailActivity.class);
		waitFor(() -> text(service, R.id.tv_service_price).equals("￥300"));
		// One tap on plus makes two units, so ￥300 becomes ￥600.
		click(service, R.id.iv_plus);
		click(service, R.id.btn_appointment);
		// The pay screen starts only after the appointment has been answered.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		PayServiceActivity pay = next(PayServiceActivity.class);
		assertEquals("￥600", text(pay, R.id.tv_total_price));

		click(pay, R.id.pay);
		// The refusal text comes from the server, so the toast is waited for.
		waitFor(() -> "余额不足，请充值或选择其他支付方式".equals(toast()));
		click(pay, R.id.rb_pay_alipay);
		click(pay, R.id.pay);
		assertEquals("支付未完成，请重试或使用余额支付！", toast());
		assertFalse(pay.isFinishing());

		click(main, R.id.rb_main_2);
		// Resuming reloads the lists, where the new order now shows as unpaid.
		home.pause().resume();
		waitFor(() -> rows(orders(0)) == 1);
		assertEquals("开荒保洁", text(row(orders(0), 1), R.id.tv_event_name));
		assertEquals("￥600", text(row(orders(0), 1), R.id.event_price));
	}

	/** Confirming service moves a paid order to the finished list; cancelling moves an unpaid one there as cancelled. */
	@Test
	public void confirmAndCancelFinishOrders() {
		MainActivity main = ordersTab(USER_PHONE);
		// Row 0 of the ongoing list is its only order; there the pay button confirms service
		// through a popup.
		click(openOrder(1, 0), R.id.btn_order_pay);
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("是否确认服务？", text(popup, R.id.tv_message));
		popup.findViewById(R.id.btn_yes).performClick();
		waitFor(() -> "确认订单成功！！".equals(toast()));
		backHome(home, 0);
		click(main, R.id.rb_main_2);
		// The confirmed order joins the three finished ones at the top as 已完成, leaving the ongoing
		// list empty.
		waitFor(() -> rows(orders(2)) == 4);
		assertEquals("已完成", text(row(orders(2), 1), R.id.btn_evaluate));
		assertEquals("日常保洁", text(row(orders(2), 1), R.id.tv_event_name));
		assertEquals(0, settledRows(1));

		click(openOrder(0, 0), R.id.btn_order_cancel);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.btn_yes).performClick();
		waitFor(() -> "取消成功！".equals(toast()));
		backHome(home, 0);
		click(main, R.id.rb_main_2);
		// The cancelled unpaid order becomes the fifth finished row, at the top, marked 已取消 with
		// its ￥160.
		waitFor(() -> rows(orders(2)) == 5);
		assertEquals("已取消", text(row(orders(2), 1), R.id.btn_evaluate));
		assertEquals("￥160", text(row(orders(2), 1), R.id.event_price));
		assertEquals(0, settledRows(0));
	}

	/** Every text is required; the comment is sent, the app returns home, and the comment shows in the detail and, under the user's name, in the engineer's comments. */
	@Test
	public void commentIsSavedAndShown() {
		ordersTab(USER_PHONE);
		click(openOrder(2, 1), R.id.btn_order_pay);
		CommentActivity comment = next(CommentActivity.class);
		waitFor(() -> text(comment, R.id.tv_service_name).equals("深度保洁"));
		ViewGroup engineers = (ViewGroup) comment.findViewById(R.id.ll_engineer_comments);
		assertEquals(2, engineers.getChildCount());
		assertEquals("李明", text(engineers.getChildAt(1), R.id.tv_engineer_name));
		((RatingBar) comment.findViewById(R.id.ratingBar1)).setRating(4);
		type(comment, R.id.et_service_comment, "打扫得很仔细");
		((RatingBar) engineers.getChildAt(0).findViewById(R.id.ratingBar2)).setRating(5);
		((EditText) engineers.getChildAt(0).findViewById(R.id.et_comment2)).setText("王师傅很专业");
		// The second engineer has no comment text yet, so the form is refused.
		click(comment, R.id.btn_assure);
		assertEquals("给所有的服务都填写评价吧！", toast());

		((EditText) engineers.getChildAt(1).findViewById(R.id.et_comment2)).setText("李师傅准时");
		click(comment, R.id.btn_assure);
		waitFor(() -> "评论成功！！".equals(toast()));
		// After the comment the app returns home on page 0.
		backHome(home, 0);
		click(home.get(), R.id.rb_main_2);
		OrderDetailActivity detail = openOrder(2, 1);
		assertEquals("打扫得很仔细", text(detail, R.id.tv_comment_content));
		assertEquals(4, (int) ((RatingBar) detail.findViewById(R.id.ratingbar_comment)).getRating());
		// A commented order no longer offers the comment button.
		assertFalse(shown(detail.findViewById(R.id.btn_order_pay)));

		// The engineer list is started fresh; the comment left for 王建国 shows first on his comments
		// page, with five stars and the commenter's user name.
		tapRow((ListView) start(EngineerListActivity.class).findViewById(R.id.xlv_select_engineer), R.id.tv_engineer_name, "王建国");
		EngineerDetailActivity engineer = next(EngineerDetailActivity.class);
		click(engineer, R.id.rb_shop_1);
		ListView comments = list(engineer.findViewById(android.R.id.content), R.id.vp_shop, 1);
		waitFor(() -> rows(comments) > 0);
		assertEquals("王师傅很专业", text(row(comments, 1), R.id.tv_content));
		assertEquals("★★★★★", text(row(comments, 1), R.id.tv_comment_star));
		assertEquals("宅宅用户", text(row(comments, 1), R.id.tv_comment_people));
	}

	/** Server dates "/Date(ms)/" show as yyyy-MM-dd HH:mm in the lists and the detail, work days as yyyy-MM-dd. */
	@Test
	public void datesShowAsDayAndMinute() {
		long now = System.currentTimeMillis();
		ordersTab(USER_PHONE);
		waitFor(() -> rows(orders(0)) == 1);
		// The unpaid order's time is one hour before the seeding moment.
		assertShownAt(text(row(orders(0), 1), R.id.tv_order_time), now - HOUR);
		OrderDetailActivity detail = openOrder(2, 2);
		// The comment is dated 19 days and an hour back, and the first engineer's service time is
		// 19 days back at 10:00.
		assertShownAt(text(detail, R.id.tv_comment_date), now - 19 * DAY - HOUR);
		assertEquals(LocalDate.now().minusDays(19) + " 10:00", text(((ViewGroup) detail.findViewById(R.id.ll_order_list))
				.getChildAt(0), R.id.tv_server_time));
	}

	/** The seeded times are set when the server starts, a moment before the test. */
	private static void assertShownAt(String shown, long ms) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// Also accepting the minute 10 s earlier covers a minute boundary crossed between the
		// seeding and now: with the seed at 09:59:58 and now − HOUR at 10:00:05, the screen shows
		// 09:59.
		String at = format.format(new Date(ms)), before = format.format(new Date(ms - 10000));
		assertTrue(shown + " is not " + at, shown.equals(at) || shown.equals(before));
	}
}
