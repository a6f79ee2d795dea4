/*
 * Robolectric tests of booking: a service picked from the home grid or through an engineer, its
 * count and price, the four-day grid of half-hour slots with its popup of free engineers, the
 * contact and address form, and the resulting order. Every helper opens screens with next, so the
 * screens a step starts must be taken in the order they were started. Slot n of a day starts at
 * 08:00 plus n half hours, there are 28 slots a day, and one booking holds four consecutive slots.
 * The names, prices and busy times expected here are the StubServer's answers.
 */
package com.ixmevan.zhaizhaiuser;

import static com.ixmevan.zhaizhaiuser.OrderTest.backHome;
import static com.ixmevan.zhaizhaiuser.OrderTest.list;
import static com.ixmevan.zhaizhaiuser.OrderTest.touchWhileRefreshing;
import static com.ixmevan.zhaizhaiuser.OrderTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ixmevan.zhaizhaiuser.all.Const;
import com.ixmevan.zhaizhaiuser.domain.ServiceTimeBean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BookingTest extends AppTestBase {
	/**
	 * Kept so the last steps of contactAddressAndOrder can pass the same home screen to backHome
	 * and read its order fragment.
	 */
	private ActivityController<MainActivity> home;

	/** Starts the home screen and opens its first service cell (日常保洁, ￥80). */
	private ServiceDetailActivity homeService() {
		home = Robolectric.buildActivity(MainActivity.class).setup();
		GridView grid = (GridView) home.get().findViewById(R.id.gv_main);
		// Nine laid-out cells mean the home grid's answer has arrived.
		waitFor(() -> grid.getChildCount() == 9);
		// Runs the grid's item listener for cell 0 as a tap would.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		ServiceDetailActivity service = next(ServiceDetailActivity.class);
		// The detail screen fills in after its own request, so the name is awaited before anything
		// is read.
		waitFor(() -> text(service, R.id.tv_service_name).equals("日常保洁"));
		return service;
	}

	/** Books count of the home grid's first service and opens the time screen. */
	private SelectServiceTimeActivity bookFromHome(int count) {
		ServiceDetailActivity service = homeService();
		// The count starts at 1, so count 3 takes two taps on plus.
		for (int i = 1; i < count; i++) {
			click(service, R.id.iv_plus);
		}
		click(service, R.id.btn_appointment);
		return next(SelectServiceTimeActivity.class);
	}

	/** Books one 日常保洁 with engineer 王建国, chosen in the engineer list, and opens the time screen. */
	private static SelectServiceTimeActivity bookWithEngineer() {
		// The engineer list, the engineer's first service page (page 0 of vp_shop) and the service
		// screen are opened in turn, each taken with next.
		tapRow((ListView) start(EngineerListActivity.class).findViewById(R.id.xlv_select_engineer), R.id.tv_engineer_name, "王建国");
		EngineerDetailActivity engineer = next(EngineerDetailActivity.class);
		tapRow(list(engineer.findViewById(android.R.id.content), R.id.vp_shop, 0), R.id.tv_service_name, "日常保洁");
		ServiceDetailActivity service = next(ServiceDetailActivity.class);
		// The price is awaited because the service screen loads its details after setup.
		waitFor(() -> text(service, R.id.tv_service_price).equals("￥80"));
		click(service, R.id.btn_appointment);
		return next(SelectServiceTimeActivity.class);
	}

	/** Shows day tab d (1 today .. 4) and returns its grid of slots. */
	private static GridView dayTab(SelectServiceTimeActivity screen, int d) {
		// d maps to rb_time_01 to rb_time_04, so a d outside 1 to 4 throws.
		click(screen, new int[] { R.id.rb_time_01, R.id.rb_time_02, R.id.rb_time_03, R.id.rb_time_04 }[d - 1]);
		ViewPager pager = (ViewPager) screen.findViewById(R.id.vp_time);
		GridView grid = (GridView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(d - 1).getView();
		// The idle lets the tab switch and layout finish before cells are read.
		shadowOf(Looper.getMainLooper()).idle();
		return grid;
	}

	/** Shows day tab d and returns its grid of slots, all laid out. */
	private static GridView day(SelectServiceTimeActivity screen, int d) {
		GridView grid = dayTab(screen, d);
		// All 28 cells must be laid out. On a short screen fewer fit, which is why those tests
		// call dayTab instead.
		assertEquals(28, grid.getChildCount());
		return grid;
	}

	/** The cell of a slot in sight. */
	private static View cell(GridView grid, int slot) {
		// Grid children exist only for slots in sight, so the index is offset by the first visible
		// slot.
		return grid.getChildAt(slot - grid.getFirstVisiblePosition());
	}

	/** Scrolls a grid that is taller than the screen, as a finger does, until slot is in sight. */
	private static void scrollTo(GridView grid, int slot) {
		// Only useful on a grid that cannot show all 28 slots at once.
		assertTrue(grid.getChildCount() < 28);
		// Moves half a grid height at a time toward the slot, at most 20 times, until the slot is
		// within the visible range.
		for (int i = 0; i < 20 && (slot < grid.getFirstVisiblePosition() || slot > grid.getLastVisiblePosition()); i++) {
			grid.scrollListBy(slot < grid.getFirstVisiblePosition() ? -grid.getHeight() / 2 : grid.getHeight() / 2);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean ticked(GridView grid, int slot) {
		// A slot's choice shows as the checked state of its cb_time CheckBox.
		return ((CheckBox) cell(grid, slot).findViewById(R.id.cb_time)).isChecked();
	}

	private static PopupWindow popup() {
		// The latest popup shown in the app, or null if none has been shown yet.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Taps a start slot and returns the free engineers popup's list, once its first page is there. */
	private static ListView engineersAt(GridView grid, int slot) {
		// For a slot the screen accepts, the tap opens the popup at once.
		cell(grid, slot).performClick();
		assertTrue(popup().isShowing());
		ListView engineers = (ListView) popup().getContentView().findViewById(R.id.xlv_engineer);
		// rows counts the title row, so more than 1 means at least one engineer has arrived.
		waitFor(() -> rows(engineers) > 1);
		return engineers;
	}

	/** Ticks the n-th engineer of the popup (rows start below the list header and the title row). */
	private static void tick(ListView engineers, int n) {
		// Position 0 is the XListView header and position 1 the title row, so engineer 1 is at
		// position 2.
		engineers.performItemClick(row(engineers, n + 1), n + 1, 0);
	}

	private static void sure() {
		// The screen may refuse the confirmation and keep the popup open, as slotRules shows.
		popup().getContentView().findViewById(R.id.btn_sure).performClick();
	}

	/** Whether today's slot has passed by the clock, as the booking screens judge it (minutes past the slot's start). */
	private static boolean passed(int slot) {
		LocalTime now = LocalTime.now();
		// Minutes since midnight are compared with the slot's start. Slot 3 starts at 8*60 + 90 =
		// 570, that is 09:30, so it has passed at 09:31 but not at 09:30.
		return now.getHour() * 60 + now.getMinute() > 8 * 60 + slot * 30;
	}

	@SuppressWarnings("unchecked")
	private static List<ServiceTimeBean> booked(SelectLocationActivity form) {
		// The ServiceTimeBean list the time screen passed to the address form under "timelist".
		return (List<ServiceTimeBean>) form.getIntent().getSerializableExtra("timelist");
	}

	/** Title, time, price, sold count and pages (also when rebuilt); +/- keep the count in 1..99 (an emptied field keeps the last) and update the total; booking needs a login, then opens the time screen. */
	@Test
	public void serviceDetailCountsAndBooks() {
		ServiceDetailActivity service = homeService();
		assertEquals("120分钟", text(service, R.id.tv_service_time));
		assertEquals("￥80", text(service, R.id.tv_service_price));
		assertEquals("356单", text(service, R.id.tv_service_order_count));
		ViewPager pages = (ViewPager) service.findViewById(R.id.vp_service_declare);
		WebView page = (WebView) ((FragmentPagerAdapter) pages.getAdapter()).getItem(0).getView().findViewById(R.id.wb);
		// The first page's WebView loads IBase/ProjectView for service id 1 from the server.
		assertEquals(server.url() + "IBase/ProjectView/1", shadowOf(page).getLastLoadedUrl());
		// rebuilt by the system, the pages still show this service and the details
		List<String> urls = new ArrayList<>();
		// A second activity is built from the same intent and recreated, and its restored
		// fragments are checked for the two pages.
		for (Fragment f : Robolectric.buildActivity(ServiceDetailActivity.class, service.getIntent()).setup().recreate().get()
				.getSupportFragmentManager().getFragments()) {
			urls.add(shadowOf((WebView) f.getView().findViewById(R.id.wb)).getLastLoadedUrl());
		}
		// The order matters: the project page comes first, the details page second.
		assertEquals(Arrays.asList(server.url() + "IBase/ProjectView/1", server.url() + "IBase/DetailsView/1"), urls);

		// Minus at 1 leaves 1 and the total at one unit price.
		click(service, R.id.iv_minus);
		assertEquals("1", text(service, R.id.et_count));
		assertEquals("￥80", text(service, R.id.tv_service_detail_price));
		click(service, R.id.iv_plus);
		click(service, R.id.iv_plus);
		assertEquals("3", text(service, R.id.et_count));
		assertEquals("￥240", text(service, R.id.tv_service_detail_price));
		// From a typed 99, plus keeps 99, and the total is 99 × 80 = 7920.
		type(service, R.id.et_count, "99");
		click(service, R.id.iv_plus);
		assertEquals("99", text(service, R.id.et_count));
		assertEquals("￥7920", text(service, R.id.tv_service_detail_price));
		type(service, R.id.et_count, "");
		// With the field emptied, minus works from the last count, 99, giving 98.
		click(service, R.id.iv_minus);
		assertEquals("98", text(service, R.id.et_count));
		// Typing alone updates the total: 2 × 80 = 160.
		type(service, R.id.et_count, "2");
		assertEquals("￥160", text(service, R.id.tv_service_detail_price));

		click(service, R.id.btn_appointment);
		assertEquals("请先登录！", toast());
		// The login screen opened by the refusal is taken here. login then starts its own.
		next(LoginActivity.class);
		login(USER_PHONE);
		click(service, R.id.btn_appointment);
		Intent booking = next(SelectServiceTimeActivity.class).getIntent();
		// enter_way 1 is the value this path sends. The count and the unit price travel as int
		// extras.
		assertEquals(1, booking.getIntExtra("enter_way", 0));
		assertEquals(2, booking.getIntExtra("count", 0));
		assertEquals(80, booking.getIntExtra("price", 0));
	}

	/** Four day tabs; a free start slot lists the engineers free for its four slots; ticks fill the count; next goes to the address screen. */
	@Test
	public void bookTimeAndEngineers() {
		login(USER_PHONE);
		// Count 3, so three engineers must be chosen in all.
		SelectServiceTimeActivity screen = bookFromHome(3);
		// Day labels are MM-dd: substring(5) drops the year and dash from yyyy-MM-dd.
		assertEquals(LocalDate.now().toString().substring(5), text(screen, R.id.tv_number_day01));
		assertEquals(LocalDate.now().plusDays(3).toString().substring(5), text(screen, R.id.tv_number_day04));
		GridView tomorrow = day(screen, 2);
		assertEquals("08:00", text(tomorrow.getChildAt(0), R.id.cb_time));

		ListView engineers = engineersAt(tomorrow, 0);
		// The first page holds five engineers, not counting the title row.
		assertEquals(5, rows(engineers) - 1);
		// The footer comes after the header, the title row and the engineer rows, at position 1 +
		// rows. Tapping it loads the next page.
		row(engineers, 1 + rows(engineers)).findViewById(R.id.xlistview_footer_content).performClick();
		// The second page adds one, giving six engineers free at 08:00.
		waitFor(() -> rows(engineers) - 1 == 6);
		for (int n = 1; n <= 6; n++) {
			// 王建国 is booked tomorrow 09:00-10:30, inside 08:00-10:00
			assertNotEquals("王建国", text(row(engineers, n + 1), R.id.tv_engineer_name));
		}
		// The first engineer listed is expected to be the first one booked.
		String first = text(row(engineers, 2), R.id.tv_engineer_name);
		// Two of the three engineers are ticked at 08:00. The third comes from the 12:00 popup.
		tick(engineers, 1);
		tick(engineers, 2);
		sure();
		assertFalse(popup().isShowing());
		assertTrue(ticked(tomorrow, 0));
		// a later popup pages from its own first page: all 7 engineers of the service are free at 12:00
		ListView noon = engineersAt(tomorrow, 8);
		row(noon, 1 + rows(noon)).findViewById(R.id.xlistview_footer_content).performClick();
		waitFor(() -> rows(noon) - 1 == 7);
		tick(noon, 1);
		sure();

		click(screen, R.id.btn_next);
		List<ServiceTimeBean> chosen = booked(next(SelectLocationActivity.class));
		// One ServiceTimeBean per engineer, 2 + 1 = 3. The first is tomorrow (day 2), slot 0.
		assertEquals(3, chosen.size());
		assertEquals(first, chosen.get(0).bean.UserName);
		assertEquals(2, chosen.get(0).day);
		assertEquals(0, chosen.get(0).hour);
	}

	/** A past slot today, a start slot above 24, too many engineers, and next before the count is reached are refused. */
	@Test
	public void slotRules() {
		login(USER_PHONE);
		SelectServiceTimeActivity screen = bookFromHome(1);
		day(screen, 1).getChildAt(0).performClick();
		// Today's 08:00 is refused only once that time has passed, so the expected outcome follows
		// the clock.
		if (passed(0)) {
			assertEquals("当前时间已过，请重新选择时间！", toast());
			// No popup has been shown yet, so none exists.
			assertNull(popup());
		} else {
			assertTrue(popup().isShowing());
			popup().getContentView().findViewById(R.id.btn_cancel).performClick();
		}

		GridView tomorrow = day(screen, 2);
		// Slot 25 starts at 20:30. Slot 24 (20:00) is the last start accepted, as the steps below
		// show.
		tomorrow.getChildAt(25).performClick();
		assertEquals("时间不够技师往返，请选择靠前的时间！", toast());
		// popup() may still return the popup cancelled earlier, so only its showing state is
		// checked.
		assertFalse(popup() != null && popup().isShowing());
		click(screen, R.id.btn_next);
		// With nothing chosen, next reports the one engineer still needed.
		assertEquals("您还需要选择1个技师", toast());

		ListView engineers = engineersAt(tomorrow, 24);
		tick(engineers, 1);
		tick(engineers, 2);
		// Two ticks with a count of 1: sure refuses and the popup stays open.
		sure();
		assertEquals("只能够选1个技师了", toast());
		assertTrue(popup().isShowing());
		// Tapping engineer 2 again unticks it and leaves one, which sure then accepts.
		tick(engineers, 2);
		sure();
		assertFalse(popup().isShowing());
		assertTrue(ticked(tomorrow, 24));
		// With the count reached, any further slot is refused.
		tomorrow.getChildAt(0).performClick();
		assertEquals("技师已经都选好了！", toast());
		click(screen, R.id.btn_next);
		assertEquals(1, booked(next(SelectLocationActivity.class)).size());
	}

	/** Un-ticking a slot frees the engineers of that day only; the same time on another day stays chosen. */
	@Test
	public void untickClearsOnlyThatDay() {
		login(USER_PHONE);
		// Count 2: one engineer at slot 12 (14:00) on day 4 and one at the same slot on day 3.
		SelectServiceTimeActivity screen = bookFromHome(2);
		GridView day4 = day(screen, 4);
		tick(engineersAt(day4, 12), 1);
		sure();
		GridView day3 = day(screen, 3);
		tick(engineersAt(day3, 12), 1);
		sure();
		// Tapping a ticked slot asks before cancelling it. The positive button confirms.
		day3.getChildAt(12).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ticked(day3, 12));
		// Day 4's slot keeps its engineer, so one of the two remains and next asks for one more.
		assertTrue(ticked(day(screen, 4), 12));
		click(screen, R.id.btn_next);
		assertEquals("您还需要选择1个技师", toast());
	}

	/** The engineer's taken slots show ticked; a block of four free slots is picked; next goes to the address screen with that engineer. */
	@Test
	public void bookWithChosenEngineer() {
		login(USER_PHONE);
		SelectServiceTimeActivity screen = bookWithEngineer();
		GridView tomorrow = day(screen, 2);
		// The engineer's taken slots arrive from the server. Once slot 2 is ticked, they have all
		// been applied.
		waitFor(() -> ticked(tomorrow, 2));
		for (int slot = 0; slot < 28; slot++) {
			// Slots 2 to 5, starting 09:00 to 10:30, are 王建国's existing booking.
			assertEquals("slot " + slot, slot >= 2 && slot <= 5, ticked(tomorrow, slot));
		}
		// Tapping free slot 6 ticks the whole block, slots 6 to 9, starting 11:00 to 12:30.
		tomorrow.getChildAt(6).performClick();
		for (int slot = 6; slot <= 9; slot++) {
			assertTrue(ticked(tomorrow, slot));
		}
		assertFalse(ticked(tomorrow, 10));

		click(screen, R.id.btn_next);
		List<ServiceTimeBean> chosen = booked(next(SelectLocationActivity.class));
		assertEquals(1, chosen.size());
		assertEquals("王建国", chosen.get(0).bean.UserName);
		assertEquals(2, chosen.get(0).day);
		// hour holds the slot index, 6, not a clock hour.
		assertEquals(6, chosen.get(0).hour);
	}

	/** On a short screen: a cell scrolled into sight shows only its own slot's choice. */
	@Test
	@Config(qualifiers = "w320dp-h280dp")
	public void chosenSlotAfterScrolling() {
		login(USER_PHONE);
		// Opens the service screen directly with enter_way 1 and pid "1".
		Intent cell = new Intent(RuntimeEnvironment.getApplication(), ServiceDetailActivity.class).putExtra("enter_way", 1).putExtra("pid", "1");
		ServiceDetailActivity service = Robolectric.buildActivity(ServiceDetailActivity.class, cell).setup().get();
		waitFor(() -> text(service, R.id.tv_service_price).equals("￥80"));
		click(service, R.id.btn_appointment);
		SelectServiceTimeActivity screen = next(SelectServiceTimeActivity.class);
		// dayTab rather than day, because this short screen lays out fewer than 28 cells.
		GridView day4 = dayTab(screen, 4);
		tick(engineersAt(day4, 0), 1);
		sure();
		assertTrue(ticked(day4, 0));
		// Cells reused for the later slots must not carry slot 0's tick.
		scrollTo(day4, 27);
		for (int slot = day4.getFirstVisiblePosition(); slot <= 27; slot++) {
			assertFalse("slot " + slot, ticked(day4, slot));
		}
		scrollTo(day4, 0);
		assertTrue(ticked(day4, 0));
	}

	/** On a short screen: a block chosen or cancelled after scrolling ticks its own cells; cells scrolled into sight show their own slot. */
	@Test
	@Config(qualifiers = "w320dp-h280dp")
	public void engineerBlockAfterScrolling() {
		login(USER_PHONE);
		SelectServiceTimeActivity screen = bookWithEngineer();
		GridView tomorrow = dayTab(screen, 2);
		waitFor(() -> ticked(tomorrow, 2));
		scrollTo(tomorrow, 27);
		// Slot 24 is tapped after scrolling and picks the block 24 to 27.
		cell(tomorrow, 24).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		scrollTo(tomorrow, 27);
		// Near the end only the new block is ticked.
		for (int slot = tomorrow.getFirstVisiblePosition(); slot <= 27; slot++) {
			assertEquals("slot " + slot, slot >= 24, ticked(tomorrow, slot));
		}
		scrollTo(tomorrow, 0);
		// Back at the top, only the engineer's booking, 2 to 5, is ticked.
		for (int slot = 0; slot <= tomorrow.getLastVisiblePosition(); slot++) {
			assertEquals("slot " + slot, slot >= 2 && slot <= 5, ticked(tomorrow, slot));
		}
		scrollTo(tomorrow, 27);
		for (int slot = 24; slot <= 27; slot++) {
			assertTrue("slot " + slot, ticked(tomorrow, slot));
		}
		// Tapping the block's first cell asks before cancelling. Once confirmed, all four cells
		// untick.
		cell(tomorrow, 24).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		scrollTo(tomorrow, 27);
		for (int slot = 24; slot <= 27; slot++) {
			assertFalse("slot " + slot, ticked(tomorrow, slot));
		}
	}

	/** Only four consecutive free slots make a block; next waits for the count; a past slot today is refused. */
	@Test
	public void engineerSlotRules() {
		login(USER_PHONE);
		SelectServiceTimeActivity screen = bookWithEngineer();
		GridView tomorrow = day(screen, 2);
		waitFor(() -> ticked(tomorrow, 2));
		// With no block chosen, next asks for one time.
		click(screen, R.id.btn_next);
		assertEquals("您还需要选择1个时间", toast());
		// Slots 0 and 1 are free but 2 is taken, so no four free slots run on from 0.
		tomorrow.getChildAt(0).performClick();
		assertEquals("请选择连续的四个空闲时间段！", toast());
		assertFalse(ticked(tomorrow, 0));
		// Slot 25 would need slots up to 28, past the day's last slot, 27.
		tomorrow.getChildAt(25).performClick();
		assertEquals("请选择连续的四个空闲时间段！", toast());
		assertFalse(ticked(tomorrow, 25));

		// Slots 24 to 27 are free, so the block is made.
		tomorrow.getChildAt(24).performClick();
		assertTrue(ticked(tomorrow, 27));
		day(screen, 1).getChildAt(0).performClick();
		// After the single block, today's 08:00 is refused either as past or because the time is
		// already complete.
		assertEquals(passed(0) ? "当前时间已过，请重新选择时间！" : "时间都已经选好了！", toast());
		click(screen, R.id.btn_next);
		// hour is the slot index of the block's first slot.
		assertEquals(24, booked(next(SelectLocationActivity.class)).get(0).hour);
	}

	/** Contact, phone and address come prefilled and are required, the address in Chinese; a changed address comes back; the order opens its detail, then the unpaid list. */
	@Test
	public void contactAddressAndOrder() {
		login(USER_PHONE);
		SelectServiceTimeActivity screen = bookFromHome(1);
		// Day 3, slot 4 is 10:00 the day after tomorrow.
		ListView engineers = engineersAt(day(screen, 3), 4);
		String engineer = text(row(engineers, 2), R.id.tv_engineer_name);
		tick(engineers, 1);
		sure();
		click(screen, R.id.btn_next);
		SelectLocationActivity form = next(SelectLocationActivity.class);
		assertEquals("宅宅用户", text(form, R.id.et_select_name));
		assertEquals(USER_PHONE, text(form, R.id.et_select_phone));
		assertEquals("武汉市洪山区珞喻路1号", text(form, R.id.et_select_location));

		// A name of only spaces counts as missing.
		type(form, R.id.et_select_name, " ");
		click(form, R.id.btn_next);
		assertEquals("请填写完整的信息！", toast());
		type(form, R.id.et_select_name, "李四");
		// An address with no Chinese text is refused.
		type(form, R.id.et_select_location, "Room 101");
		click(form, R.id.btn_next);
		assertEquals("请输入有效地址!", toast());

		click(form, R.id.btn_set_location);
		// The request is peeked, not taken, so next can still open the address screen, and the
		// request is kept to hand the result back.
		Intent change = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivityForResult().intent;
		ChangeLocationActivity address = next(ChangeLocationActivity.class);
		type(address, R.id.et_changeloc_location, "武汉市武昌区中南路99号");
		click(address, R.id.tv_title_right);
		waitFor(address::isFinishing);
		// Separately built activities do not pass results to each other here, so the address
		// screen's result is delivered to the form by hand.
		shadowOf(form).receiveResult(change, shadowOf(address).getResultCode(), shadowOf(address).getResultIntent());
		assertEquals("武汉市武昌区中南路99号", text(form, R.id.et_select_location));
		// The new address is also saved under Const.User_Address.
		assertEquals("武汉市武昌区中南路99号", pref(Const.User_Address));

		click(form, R.id.btn_next);
		// Placing the order is answered asynchronously, and the detail screen starts only after
		// that answer.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		OrderDetailActivity detail = next(OrderDetailActivity.class);
		waitFor(() -> text(detail, R.id.tv_order_service_name).equals("日常保洁"));
		assertEquals("李四", text(detail, R.id.tv_order_people));
		assertEquals("武汉市武昌区中南路99号", text(detail, R.id.tv_cancel_order_location));
		View row = ((android.view.ViewGroup) detail.findViewById(R.id.ll_order_list)).getChildAt(0);
		assertEquals(engineer, text(row, R.id.tv_engineer_name));
		// LocalDate.toString gives yyyy-MM-dd, followed by the booked start, 10:00.
		assertEquals(LocalDate.now().plusDays(2) + " 10:00", text(row, R.id.tv_server_time));
		assertEquals("￥80", text(detail, R.id.tv_order_total));
		assertEquals("支付", text(detail, R.id.btn_order_pay));

		// Leaving an unpaid order shows this toast.
		click(detail, R.id.rl_back);
		assertEquals("订单已放入未支付订单！", toast());
		backHome(home, 1);
		// Unpaid orders are on page 0 of vp_orders in the home screen's order fragment.
		ListView unpaid = list(home.get().order_fragment.getView(), R.id.vp_orders, 0);
		waitFor(() -> rows(unpaid) == 2);
		// The new order's number shows in the first data row, at position 1.
		assertEquals(text(detail, R.id.tv_cancel_order_number), text(row(unpaid, 1), R.id.tv_order_number));
		// a refresh empties the list at once; a touch before the answer finds the list told
		touchWhileRefreshing(home.get(), 0);
		waitFor(() -> rows(unpaid) == 2);
	}
}
