/*
 * Robolectric tests that go from the home screen into engineer and shop details, their
 * certification and map screens, and the full service list. They check the text each screen shows
 * and the extras each launch carries. Private helpers open a detail screen with the same taps a
 * user makes, starting logged in from the home screen and following each launch with next(). Both
 * detail screens keep their services and comments lists in fragments of one pager, reached through
 * tab() and pagerAdapter(). List positions count the header as 0, so position 1 is the first
 * entry.
 */
package com.ixmevan.zhaizhaiuser;

import static com.ixmevan.zhaizhaiuser.HomeTest.dotShown;
import static com.ixmevan.zhaizhaiuser.HomeTest.grid;
import static com.ixmevan.zhaizhaiuser.HomeTest.loadMore;
import static com.ixmevan.zhaizhaiuser.HomeTest.segment;
import static com.ixmevan.zhaizhaiuser.HomeTest.started;
import static com.ixmevan.zhaizhaiuser.HomeTest.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import com.ixmevan.zhaizhaiuser.map.MapActivity;
import com.ixmevan.zhaizhaiuser.view.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

public class BrowseTest extends AppTestBase {

	private static FragmentPagerAdapter pagerAdapter(Activity detail) {
		// Both detail screens use the vp_shop pager id, so this one lookup serves engineers and
		// shops alike.
		return (FragmentPagerAdapter) ((ViewPager) detail.findViewById(R.id.vp_shop)).getAdapter();
	}

	/** The list on page i of a detail screen's services/comments pager. */
	private static XListView tab(Activity detail, int i) {
		// The list is read from the fragment's view, so the fragment must already have built it.
		// Both tabs use the same lv_orders id and differ only by page index i: 0 is services, 1 is
		// comments.
		return (XListView) pagerAdapter(detail).getItem(i).getView().findViewById(R.id.lv_orders);
	}

	/** Logged in, from the home engineer cell: the third nearest engineer, 赵磊 (id 7). */
	private static EngineerDetailActivity openEngineer() {
		// Login comes before MainActivity starts, because a logged-out engineer tap opens the
		// login screen instead of the detail (see HomeTest.rowsNeedLogin).
		login(USER_PHONE);
		// Grid cell 4 is the engineer cell; grid() first waits for the server's services to fill
		// the grid.
		tap(grid(start(MainActivity.class)), 4);
		EngineerListActivity engineers = next(EngineerListActivity.class);
		XListView list = (XListView) engineers.findViewById(R.id.xlv_select_engineer);
		// Tapping before the first page of ten rows arrives would hit an empty list.
		waitFor(() -> rows(list) == 10);
		tap(list, 3);
		return next(EngineerDetailActivity.class);
	}

	/** Logged in, from the home shop segment: the ninth nearest shop, 安心家政 (id 2). */
	private static ShopDetailActivity openShop() {
		login(USER_PHONE);
		XListView list = segment(start(MainActivity.class), 2);
		waitFor(() -> rows(list) == 10);
		tap(list, 9);
		ShopDetailActivity shop = next(ShopDetailActivity.class);
		// Waiting on the address means the shop's fetched data is on screen before callers assert
		// on it.
		waitFor(() -> text(shop, R.id.tv_location_content).equals("武汉市洪山区珞喻路129号"));
		return shop;
	}

	/** The engineer cell lists nearby engineers with paging; a row shows the engineer, services and comments tabs, certification link. */
	@Test
	public void engineersListAndDetail() {
		login(USER_PHONE);
		tap(grid(start(MainActivity.class)), 4);
		EngineerListActivity engineers = next(EngineerListActivity.class);
		assertEquals("附近技师", text(engineers, R.id.tv_title));
		XListView list = (XListView) engineers.findViewById(R.id.xlv_select_engineer);
		waitFor(() -> rows(list) == 10);
		assertEquals("张伟", text(row(list, 1), R.id.tv_engineer_name));
		loadMore(list);
		// The next page adds two rows, so 10 + 2 = 12 before the tap.
		assertEquals(12, rows(list));
		tap(list, 3);

		EngineerDetailActivity detail = next(EngineerDetailActivity.class);
		assertEquals("赵磊", text(detail, R.id.tv_engineer_name));
		assertEquals("金牌技师", text(detail, R.id.tv_engineer_level));
		assertEquals("4.5Km", text(detail, R.id.tv_engineer_distance));
		assertEquals("103单", text(detail, R.id.tv_engineer_order_count));
		// Page 0 of the detail pager holds the engineer's services.
		XListView services = tab(detail, 0);
		waitFor(() -> rows(services) == 5);
		assertEquals("日常保洁", text(row(services, 1), R.id.tv_service_name));
		assertEquals("￥80", text(row(services, 1), R.id.tv_service_price));

		// Checking the rb_shop_1 radio button moves the pager to page 1, the comments tab.
		click(detail, R.id.rb_shop_1);
		assertEquals(1, ((ViewPager) detail.findViewById(R.id.vp_shop)).getCurrentItem());
		XListView comments = tab(detail, 1);
		waitFor(() -> rows(comments) == 1);
		assertEquals("何女士", text(row(comments, 1), R.id.tv_comment_people));
		assertEquals("★★★★★", text(row(comments, 1), R.id.tv_comment_star));
		assertEquals("金牌名不虚传。", text(row(comments, 1), R.id.tv_content));

		click(detail, R.id.rl_check_file);
		// The engineer id reaches the certification screen as the string extra eid; the shop path
		// sends sid instead.
		assertEquals("7", next(CertificationActivity.class).getIntent().getStringExtra("eid"));
	}

	/** A shop row shows its banners with dots, name, distance, orders, address, tabs (also when rebuilt), call and certification. */
	@Test
	public void shopDetail() {
		ShopDetailActivity shop = openShop();
		assertEquals("安心家政(街道口店)", text(shop, R.id.tv_shop_name));
		assertEquals("8.6km", text(shop, R.id.tv_distance));
		assertEquals("210单", text(shop, R.id.tv_order_count));
		View root = shop.getWindow().getDecorView();
		ViewPager banner = (ViewPager) shop.findViewById(R.id.vp_main);
		assertEquals(3, banner.getAdapter().getCount());
		assertEquals(0, dotShown(root));
		// Advancing the main looper 3 s lets the banner move on its own by one page, and the white
		// dot follows it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(1, banner.getCurrentItem());
		assertEquals(1, dotShown(root));

		XListView services = tab(shop, 0);
		waitFor(() -> rows(services) == 3);
		assertEquals("家电清洗", text(row(services, 2), R.id.tv_service_name));
		// a refresh empties the list at once; a touch before the answer finds the list told
		View last = row(services, 3);
		((XListView.IXListViewListener) pagerAdapter(shop).getItem(0)).onRefresh();
		// onRefresh is called directly on the services fragment, skipping the pull gesture. The
		// touch goes to a row captured before the refresh, and the list must then refill to 3
		// rows.
		touch(services, last);
		waitFor(() -> rows(services) == 3);
		click(shop, R.id.rb_shop_1);
		XListView comments = tab(shop, 1);
		waitFor(() -> rows(comments) == 1);
		assertEquals("不错。", text(row(comments, 1), R.id.tv_content));

		click(shop, R.id.rl_call);
		Intent call = started();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:027-87654302", call.getDataString());
		click(shop, R.id.rl_check_file);
		Intent cert = next(CertificationActivity.class).getIntent();
		assertEquals("2", cert.getStringExtra("sid"));
		// enter_type 2 marks a shop entry, for which the certification screen shows photos only
		// (see shopCertificationShowsPhotosOnly).
		assertEquals(2, cert.getIntExtra("enter_type", 0));

		// rebuilt by the system, the tabs still show this shop; the old screen's banner stops
		ActivityController<ShopDetailActivity> controller = Robolectric.buildActivity(ShopDetailActivity.class, shop.getIntent()).setup();
		ViewPager old = (ViewPager) controller.get().findViewById(R.id.vp_main);
		// After recreate, the tabs are read from the new activity's fragment manager rather than
		// through the adapter: index 0 is services, 1 is comments.
		List<Fragment> tabs = controller.recreate().get().getSupportFragmentManager().getFragments();
		// The old instance's banner is read after it is gone. At 3 s per page, 6 s would move a
		// running banner, so an unchanged position shows it stopped.
		int shown = old.getCurrentItem();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(shown, old.getCurrentItem());
		XListView restoredServices = (XListView) tabs.get(0).getView().findViewById(R.id.lv_orders);
		XListView restoredComments = (XListView) tabs.get(1).getView().findViewById(R.id.lv_orders);
		waitFor(() -> rows(restoredServices) == 3 && rows(restoredComments) == 1);
		assertEquals("不错。", text(row(restoredComments, 1), R.id.tv_content));
	}

	/** An engineer's certification shows area, level, the ID number masked, introduction and photos; a photo opens the pager there. */
	@Test
	public void engineerCertificationMasksIdNumber() {
		click(openEngineer(), R.id.rl_check_file);
		CertificationActivity cert = next(CertificationActivity.class);
		assertEquals("资质认证", text(cert, R.id.tv_title));
		waitFor(() -> !text(cert, R.id.tv_area).isEmpty());
		assertEquals("汉阳区", text(cert, R.id.tv_area));
		assertEquals("3", text(cert, R.id.tv_level));
		// The ID number keeps its first six and last two characters and masks the eight between
		// them.
		assertEquals("420105********19", text(cert, R.id.tv_idcard));
		assertEquals("全能型。", text(cert, R.id.tv_introduction).trim());
		GridView photos = (GridView) cert.findViewById(R.id.gv_photo);
		assertEquals(2, photos.getAdapter().getCount());
		// Grid position 1 is the second photo. The indicator counts from 1, so it reads 2/2 while
		// the pager's current item is 1.
		tap(photos, 1);
		ImagePagerActivity pager = next(ImagePagerActivity.class);
		assertEquals("2/2", text(pager, R.id.indicator));
		assertEquals(1, ((ViewPager) pager.findViewById(R.id.pager)).getCurrentItem());
	}

	/** From a shop: only photos are shown; a photo opens the pager at that photo. */
	@Test
	public void shopCertificationShowsPhotosOnly() {
		click(openShop(), R.id.rl_check_file);
		CertificationActivity cert = next(CertificationActivity.class);
		GridView photos = (GridView) cert.findViewById(R.id.gv_photo);
		waitFor(() -> photos.getAdapter().getCount() == 3);
		// These views hold the engineer-only fields; for a shop every one must be GONE.
		for (int id : new int[] { R.id.ll_01, R.id.ll_02, R.id.ll_03, R.id.tv_04 }) {
			assertEquals(View.GONE, cert.findViewById(id).getVisibility());
		}
		tap(photos, 2);
		assertEquals("3/3", text(next(ImagePagerActivity.class), R.id.indicator));
	}

	/** The shop's address row opens the map screen with that address. */
	@Test
	public void shopOnTheMap() {
		click(openShop(), R.id.ll_location);
		MapActivity map = next(MapActivity.class);
		assertEquals("商家位置", text(map, R.id.tv_title));
		assertEquals("武汉市洪山区珞喻路129号", text(map, R.id.tv_location_content));
	}

	/** The more cell lists every service of the city page by page; a row opens that service. */
	@Test
	public void allServices() {
		// Grid cell 7 is the more cell; no login is needed on this path.
		tap(grid(start(MainActivity.class)), 7);
		MoreServiceActivity more = next(MoreServiceActivity.class);
		assertEquals("更多服务", text(more, R.id.tv_title));
		XListView list = (XListView) more.findViewById(R.id.lv_orders);
		waitFor(() -> rows(list) == 5);
		View first = row(list, 1);
		assertEquals("日常保洁", text(first, R.id.tv_service_name));
		assertEquals("￥80", text(first, R.id.tv_service_price));
		assertEquals("120分钟", text(first, R.id.tv_service_time));
		loadMore(list);
		// Five rows from the first page plus three from the next give 8.
		assertEquals(8, rows(list));
		assertEquals("沙发清洗", text(row(list, 8), R.id.tv_service_name));
		tap(list, 2);
		Intent detail = started();
		assertEquals(ServiceDetailActivity.class.getName(), detail.getComponent().getClassName());
		// Row 2 is service 2, opened with enter_way 1.
		assertEquals("2", detail.getStringExtra("pid"));
		assertEquals(1, detail.getIntExtra("enter_way", 0));
	}
}
