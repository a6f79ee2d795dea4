/*
 * Robolectric tests for the home screen, plus the shared helpers that the other test classes
 * import. The helpers reach the home fragment as item 0 of MainActivity's nsvp pager. Inside it,
 * the nsvp_main pager's pages hold the grid, the engineer list and the shop list. Tests cover
 * picking a city, the service grid and its banner, the engineer and shop segments with paging and
 * pull-to-refresh, and the login check on rows. Launches are read from the shadow application's
 * started-activity queue, and each started() call consumes one intent.
 */
package com.ixmevan.zhaizhaiuser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.ixmevan.zhaizhaiuser.all.Const;
import com.ixmevan.zhaizhaiuser.fragment.MainFragment;
import com.ixmevan.zhaizhaiuser.view.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class HomeTest extends AppTestBase {

	static MainFragment home(MainActivity main) {
		// Item 0 of the outer pager is cast straight to MainFragment; any other item would fail
		// the cast.
		return (MainFragment) ((FragmentPagerAdapter) main.nsvp.getAdapter()).getItem(0);
	}

	static View page(MainActivity main, int i) {
		// Fragment.getView is null until the fragment has created its view, so a page must have
		// been built before it is read.
		Fragment f = ((FragmentPagerAdapter) home(main).nsvp_main.getAdapter()).getItem(i);
		return f.getView();
	}

	/** Taps a segment of the home page and returns the list of that page. */
	static XListView segment(MainActivity main, int i) {
		ViewGroup segments = (ViewGroup) home(main).getView().findViewById(R.id.segmentControlView);
		// performClick runs the segment's click handler, and idling the main looper runs the
		// posted work, so the pager has switched before the assertion.
		segments.getChildAt(i).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(i, home(main).nsvp_main.getCurrentItem());
		return (XListView) page(main, i).findViewById(R.id.lv_orders);
	}

	static void loadMore(XListView list) {
		list.findViewById(R.id.xlistview_footer_content).performClick();
		// The footer hint returns to 查看更多 when a load ends, whether rows came or a failure toast
		// showed, so callers can assert on the row count right after.
		waitFor(() -> text(list, R.id.xlistview_footer_hint_textview).equals("查看更多"));
	}

	/** A pull that starts on the first row and is held there past the tap timeout. */
	static void pullDown(XListView list) {
		row(list, 0);
		// row(list, 0) is called before this lookup; child 0 is the header, so child 1 is the
		// first entry, where the pull starts.
		View first = list.getChildAt(1);
		int y = first.getTop() + first.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		// Offsets from the start point: DOWN at 0, MOVEs at 20, 40 and 390, then UP at 390, for a
		// total pull of 390 px.
		int[] dys = { 0, 20, 40, 390, 390 };
		for (int k = 0; k < dys.length; k++) {
			// k == 0 gives DOWN, the last index gives UP, and every other index gives MOVE.
			int action = k == 0 ? MotionEvent.ACTION_DOWN : k == dys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, 50, y + dys[k], 0));
			// After the DOWN, the looper runs past the tap timeout (plus 50 ms) so the press
			// counts as held, not as a tap; each later step gets 20 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(k == 0 ? ViewConfiguration.getTapTimeout() + 50 : 20));
		}
	}

	/** The home grid, once the server's services fill it. */
	static GridView grid(MainActivity main) {
		GridView cells = (GridView) page(main, 0).findViewById(R.id.gv_main);
		// Nine cells are expected: six services plus the call, engineer and more cells that
		// gridBannerAndCells taps at 1, 4 and 7.
		waitFor(() -> cells.getAdapter().getCount() == 9);
		return cells;
	}

	static Intent started() {
		// getNextStartedActivity removes the intent it returns, so each call sees the next launch,
		// or null when none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static void tap(AbsListView list, int position) {
		// setSelection brings the position into view, and idling lets the layout run, so a child
		// exists for it.
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		// Children are indexed from the first visible position; for example, position 9 with first
		// visible 3 is child 6.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
	}

	static void assertStarted(Class<?> cls) {
		// Consumes one started intent; if nothing was started, started() returns null and
		// getComponent throws.
		assertEquals(cls.getName(), started().getComponent().getClassName());
	}

	/** The banner dot that is white. */
	static int dotShown(View root) {
		ViewGroup dots = (ViewGroup) root.findViewById(R.id.ll_dots);
		// Returns -1 when no dot uses dot_white; if several do, the last index wins.
		int white = -1;
		for (int i = 0; i < dots.getChildCount(); i++) {
			View dot = dots.getChildAt(i).findViewById(R.id.iv_dot);
			// The drawable's source resource id is read through its shadow and compared with
			// dot_white.
			if (shadowOf(dot.getBackground()).getCreatedFromResId() == R.drawable.dot_white) {
				white = i;
			}
		}
		return white;
	}

	/** Picking a city shows and saves it, reloads the grid for it (fewer than six services too), and is re-selected on the next start. */
	@Test
	public void pickedCityIsSavedAndReselected() {
		MainActivity main = start(MainActivity.class);
		View top = home(main).getView();
		top.findViewById(R.id.rl_choose_city).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		GridView cities = (GridView) pop.getContentView().findViewById(R.id.gv_city);
		// The city grid fills from the server; four cities are expected.
		waitFor(() -> cities.getAdapter().getCount() == 4);
		tap(cities, 1);
		assertEquals("北京", text(top, R.id.tv_select_city));
		assertFalse(pop.isShowing());
		// The pick is saved in preferences as city code, name and id.
		assertEquals("110100", pref(Const.city_code));
		assertEquals("北京", pref(Const.city_name));
		assertEquals("2", pref("city_id"));
		// Once the saved MainInfo contains Id 9, the new city's grid has been saved, and its first
		// cell opens service 9.
		waitFor(() -> pref("MainInfo").contains("\"Id\":9"));
		tap(grid(main), 0);
		assertEquals("9", started().getStringExtra("pid"));

		// A second MainActivity must read the saved city back and select it.
		MainActivity again = start(MainActivity.class);
		waitFor(() -> text(home(again).getView(), R.id.tv_select_city).equals("北京"));
		assertEquals("2", pref("city_id"));

		// a city with four services shows them; the cells left without one stay empty and do nothing
		top.findViewById(R.id.rl_choose_city).performClick();
		GridView more = (GridView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.gv_city);
		waitFor(() -> more.getAdapter().getCount() == 4);
		tap(more, 3);
		GridView cells = (GridView) page(main, 0).findViewById(R.id.gv_main);
		// Four services plus the three non-service cells give 7 cells.
		waitFor(() -> cells.getAdapter().getCount() == 7);
		shadowOf(Looper.getMainLooper()).idle();
		tap(cells, 5);
		assertEquals("24", started().getStringExtra("pid"));
		View empty = cells.getChildAt(6);
		float x = empty.getLeft() + empty.getWidth() / 2f, y = empty.getTop() + empty.getHeight() / 2f;
		// A raw DOWN/UP pair at the centre of cell 6 goes through the grid's own touch handling,
		// not performItemClick. The 1 s idle lets any posted click run before started() is
		// checked.
		cells.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		cells.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(started());
	}

	/** Six hot services fill the grid (cached), the banner switches itself until the screen ends, and each cell opens its screen. */
	@Test
	public void gridBannerAndCells() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		GridView cells = grid(main);
		View grid = page(main, 0);
		ViewPager banner = (ViewPager) grid.findViewById(R.id.vp_main);
		assertEquals(0, banner.getCurrentItem());
		assertEquals(0, dotShown(grid));
		// 3 s of looper time moves the banner to page 1; 5 s more brings it back to page 0, so it
		// wraps.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(1, banner.getCurrentItem());
		assertEquals(1, dotShown(grid));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(0, banner.getCurrentItem());
		assertEquals(0, dotShown(grid));

		// The six service cells, in grid order, open services 1 to 6; for example, cell 8 is i =
		// 5, so pid is 6.
		int[] serviceCells = { 0, 2, 3, 5, 6, 8 };
		for (int i = 0; i < serviceCells.length; i++) {
			tap(cells, serviceCells[i]);
			Intent intent = started();
			assertEquals(ServiceDetailActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(String.valueOf(i + 1), intent.getStringExtra("pid"));
		}
		tap(cells, 4);
		next(EngineerListActivity.class);
		tap(cells, 7);
		next(MoreServiceActivity.class);

		// Cell 1 opens a call popup; its yes button starts ACTION_CALL with the phone number shown
		// and closes the popup.
		tap(cells, 1);
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		String phone = text(pop.getContentView(), R.id.tv_phone);
		pop.getContentView().findViewById(R.id.btn_yes).performClick();
		Intent call = started();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + phone, call.getDataString());
		assertFalse(pop.isShowing());

		// the banner stops with its screen
		controller.pause().stop().destroy();
		int shown = banner.getCurrentItem();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(shown, banner.getCurrentItem());

		// Port 1 on localhost is not expected to accept connections, so the next fetch fails while
		// the grid is built from the saved data.
		Const.HOST = "http://127.0.0.1:1/";
		MainActivity offline = start(MainActivity.class);
		GridView cached = (GridView) page(offline, 0).findViewById(R.id.gv_main);
		assertEquals(9, cached.getAdapter().getCount());
		waitFor(() -> ShadowToast.showedToast("数据更新失败！"));
		// The failed update shows a toast, but the 9 saved cells stay, and cell 8 still opens
		// service 6.
		assertEquals(9, cached.getAdapter().getCount());
		tap(cached, 8);
		assertEquals("6", started().getStringExtra("pid"));
	}

	/** The 技师 segment lists the city's engineers nearest first; a tap (logged in) opens that engineer. */
	@Test
	public void engineersSegmentOpensEngineer() {
		login(USER_PHONE);
		MainActivity main = start(MainActivity.class);
		XListView list = segment(main, 1);
		waitFor(() -> rows(list) == 10);
		View first = row(list, 1);
		assertEquals("张伟", text(first, R.id.tv_engineer_name));
		assertEquals("1.0 km", text(first, R.id.tv_engineer_distance));
		assertEquals("中级技师", text(first, R.id.tv_engineer_level));
		// Position 2 is the second nearest engineer.
		tap(list, 2);
		EngineerDetailActivity detail = next(EngineerDetailActivity.class);
		assertEquals("刘强", text(detail, R.id.tv_engineer_name));
		assertEquals("高级技师", text(detail, R.id.tv_engineer_level));
	}

	/** The 商家 segment lists the city's shops nearest first, pages on (a failed page is asked again), a pull on a row refreshes without a tap, and a tap (logged in) opens the shop. */
	@Test
	public void shopsSegmentPagesAndOpensShop() {
		login(USER_PHONE);
		MainActivity main = start(MainActivity.class);
		XListView list = segment(main, 2);
		waitFor(() -> rows(list) == 10);
		View first = row(list, 1);
		assertEquals("亮洁擦窗", text(first, R.id.tv_shop_name));
		assertEquals("0.8km", text(first, R.id.tv_distance));
		assertEquals("97单", text(first, R.id.tv_order_count));
		// a failed load-more leaves its page for the next one
		server.down = true;
		loadMore(list);
		assertEquals("加载失败，请稍后重试！", toast());
		server.down = false;
		loadMore(list);
		assertEquals(12, rows(list));
		// The pull reloads the first page, going from 12 rows to 10. settle and assertNull check
		// that the gesture did not also count as a row tap.
		pullDown(list);
		waitFor(() -> rows(list) == 10);
		settle();
		assertEquals(10, rows(list));
		assertNull(started());
		// a page rebuilt after 服务 loads its first page again
		loadMore(list);
		segment(main, 0);
		XListView again = segment(main, 2);
		waitFor(() -> rows(again) > 0);
		settle();
		assertEquals(10, rows(again));
		tap(again, 1);
		ShopDetailActivity shop = next(ShopDetailActivity.class);
		waitFor(() -> text(shop, R.id.tv_location_content).equals("武汉市江岸区沿江大道100号"));
		assertEquals("亮洁擦窗", text(shop, R.id.tv_shop_name));
	}

	/** First page replaces the rows, the next page appends, past the end nothing more comes. */
	@Test
	public void engineerListPagesRefreshesAndLoadsMore() {
		MainActivity main = start(MainActivity.class);
		XListView list = segment(main, 1);
		waitFor(() -> rows(list) == 10);
		loadMore(list);
		assertEquals(12, rows(list));
		assertEquals("陈静", text(row(list, 12), R.id.tv_engineer_name));
		loadMore(list);
		// A load past the end adds nothing, so the count stays 12.
		assertEquals(12, rows(list));
		pullDown(list);
		waitFor(() -> rows(list) == 10);
		settle();
		assertEquals(10, rows(list));
		assertEquals("张伟", text(row(list, 1), R.id.tv_engineer_name));
	}

	/** Engineer and shop rows open the login screen when logged out, their detail when logged in. */
	@Test
	public void rowsNeedLogin() {
		MainActivity main = start(MainActivity.class);
		XListView engineers = segment(main, 1);
		waitFor(() -> rows(engineers) == 10);
		// Logged out, an engineer tap shows a toast and launches LoginActivity.
		tap(engineers, 1);
		assertEquals("您还未登录，请先登录！", toast());
		assertStarted(LoginActivity.class);
		XListView shops = segment(main, 2);
		waitFor(() -> rows(shops) == 10);
		tap(shops, 1);
		assertStarted(LoginActivity.class);

		login(USER_PHONE);
		// After login, the same list views are tapped again without restarting the screen.
		tap(shops, 1);
		assertStarted(ShopDetailActivity.class);
		// Segment 1 is shown again so the engineer list is on screen before its tap.
		segment(main, 1);
		tap(engineers, 1);
		assertStarted(EngineerDetailActivity.class);
	}
}
