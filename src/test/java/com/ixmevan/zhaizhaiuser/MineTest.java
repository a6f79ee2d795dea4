/*
 * Exercises the 我的 tab of MainActivity and the screens its rows open: profile edits, avatar
 * upload, suggestion, share, logout and the password screens. openMine builds a fresh MainActivity
 * and switches to the tab. open and submit pair each change screen with the profile that started
 * it and pass its result back by hand. Changes are checked on screen and again after a second
 * login, which reads the user back. Whatever depends on a server answer is awaited with waitFor or
 * settle.
 */
package com.ixmevan.zhaizhaiuser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import com.ixmevan.zhaizhaiuser.all.Const;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class MineTest extends AppTestBase {
	/**
	 * The home screen built by openMine, kept so a test can pause, resume and read the pager after
	 * the tab's view has been taken.
	 */
	private ActivityController<MainActivity> main;
	/**
	 * The intent that open saw started last; submit passes it to receiveResult so the profile gets
	 * the result for the request it made.
	 */
	private Intent request;

	/** Switches MainActivity to the 我的 tab and returns that page. */
	static View mineTab(ActivityController<MainActivity> main) {
		click(main.get(), R.id.rb_main_3);
		// getItem(2) must give back the fragment already showing, since its view is read directly.
		return ((FragmentPagerAdapter) main.get().nsvp.getAdapter()).getItem(2).getView();
	}

	private View openMine() {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		return mineTab(main);
	}

	private static ShadowApplication app() {
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	private static String startedClass() {
		return app().getNextStartedActivity().getComponent().getClassName();
	}

	/** Taps a profile row and opens the screen it starts for a result. */
	private <T extends Activity> T open(Activity from, int row, Class<T> cls) {
		click(from, row);
		// Peeked, not taken, so the request intent is kept while next still finds the started
		// screen.
		request = app().peekNextStartedActivity();
		return next(cls);
	}

	/** Submits the change screen and hands its result back to the profile. */
	private void submit(PersonInfoActivity info, Activity screen, int field, String value) {
		type(screen, field, value);
		click(screen, R.id.tv_title_right);
		// The change screen finishes only after the server answers. Its result is then delivered
		// by hand, since Robolectric does not pass results between activities on its own.
		waitFor(screen::isFinishing);
		shadowOf(info).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** The 我的 tab shows the user, balance and cashback; each row opens its screen, gated rows the login. */
	@Test
	public void mineTabShowsUserAndOpensRows() {
		View mine = openMine();
		for (int row : new int[] { R.id.ll_mine_info, R.id.mll_count, R.id.ll_money, R.id.ll_wallet, R.id.ll_share }) {
			// Logged out, each of these rows starts LoginActivity instead of its screen;
			// startedClass takes the intent so the next row's start can be read.
			mine.findViewById(row).performClick();
			assertEquals(LoginActivity.class.getName(), startedClass());
		}
		login(USER_PHONE);
		// Pausing and resuming makes the tab reload after the login; the wallet text is waited for
		// because it comes from the server.
		main.pause().resume();
		waitFor(() -> text(mine, R.id.tv_wallet).equals("88.5元"));
		assertEquals("宅宅用户", text(mine, R.id.tv_mine_name));
		assertEquals("500元", text(mine, R.id.tv_money));
		waitFor(() -> ((ImageView) mine.findViewById(R.id.civ_head)).getDrawable() != null);

		// rows and screens are matched by index: once logged in, each row starts its own screen.
		int[] rows = { R.id.ll_mine_info, R.id.mll_count, R.id.ll_money, R.id.ll_wallet, R.id.mll_suggestion };
		Class<?>[] screens = { PersonInfoActivity.class, MyDiscountActivity.class, RechargeActivity.class,
				MyCashActivity.class, SuggestionActivity.class };
		for (int i = 0; i < rows.length; i++) {
			mine.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), startedClass());
		}
		mine.findViewById(R.id.mll_update).performClick();
		AboutUsActivity page = next(AboutUsActivity.class);
		assertEquals("版本信息", text(page, R.id.tv_title));
		assertEquals("file:///android_asset/version_information.html",
				shadowOf((WebView) page.findViewById(R.id.wb)).getLastLoadedUrl());
		mine.findViewById(R.id.mll_about).performClick();
		page = next(AboutUsActivity.class);
		assertEquals("关于我们", text(page, R.id.tv_title));
		assertEquals(server.url() + "IBase/DetailsView/2", shadowOf((WebView) page.findViewById(R.id.wb)).getLastLoadedUrl());
	}

	/** The profile shows the user; nickname, real name and address change, empty ones are refused. */
	@Test
	public void profileChangesNamesAndAddress() {
		login(USER_PHONE);
		openMine().findViewById(R.id.ll_mine_info).performClick();
		PersonInfoActivity info = next(PersonInfoActivity.class);
		assertEquals("宅宅用户", text(info, R.id.tv_username));
		assertEquals(USER_PHONE, text(info, R.id.tv_cell_number));
		assertEquals("武汉市洪山区珞喻路1号", text(info, R.id.tv_location));

		submit(info, open(info, R.id.ll_change_username, ChangeNameActivity.class), R.id.et_new_name, "小宅");
		assertEquals("小宅", text(info, R.id.tv_username));

		// The real-name row reuses ChangeNameActivity under its own title.
		ChangeNameActivity real = open(info, R.id.ll_real_name, ChangeNameActivity.class);
		assertEquals("修改真实姓名", text(real, R.id.tv_title));
		// Submitting before anything is typed is refused.
		click(real, R.id.tv_title_right);
		assertEquals("请输入姓名！", toast());
		submit(info, real, R.id.et_new_name, "李四");
		assertEquals("李四", text(info, R.id.tv_real_name));

		ChangeLocationActivity address = open(info, R.id.ll_change_location, ChangeLocationActivity.class);
		// A value made only of spaces counts as empty and keeps the screen open.
		type(address, R.id.et_changeloc_location, "  ");
		click(address, R.id.tv_title_right);
		assertEquals("请输入地址", toast());
		assertFalse(address.isFinishing());
		submit(info, address, R.id.et_changeloc_location, "武汉市武昌区中南路2号");
		assertEquals("武汉市武昌区中南路2号", text(info, R.id.tv_location));
		assertEquals("李四", pref(Const.User_RealName));

		// Logging in again reads the user back, so the new name and address prove the change was
		// stored and not only shown.
		login(USER_PHONE);
		assertEquals("小宅", pref(Const.User_Name));
		assertEquals("武汉市武昌区中南路2号", pref(Const.User_Address));
	}

	/** A photo from the album or the camera is cropped, and the crop is uploaded as the new avatar. */
	@Test
	public void profilePhotoIsCroppedAndUploaded() throws Exception {
		// Mounted external storage is set before the photo flow, which writes its image files
		// there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		login(USER_PHONE);
		String before = pref(Const.User_Photo);
		openMine().findViewById(R.id.ll_mine_info).performClick();
		PersonInfoActivity info = next(PersonInfoActivity.class);

		click(info, R.id.ll_mine_img);
		app().getLatestPopupWindow().getContentView().findViewById(R.id.btn_select_photo).performClick();
		Intent album = app().getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, album.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(info).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picked));
		// The picked image's URI becomes the data of the next intent the profile starts, the crop
		// request.
		assertEquals(picked, app().getNextStartedActivity().getData());

		click(info, R.id.ll_mine_img);
		PopupWindow pop = app().getLatestPopupWindow();
		pop.getContentView().findViewById(R.id.btn_take_photo).performClick();
		// Choosing the camera closes the popup first.
		assertFalse(pop.isShowing());
		Intent camera = app().getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera result carries no data; the crop is given the camera's own output URI
		// instead.
		shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = app().getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals("image/*", crop.getType());
		assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());

		// No crop activity runs, so the test writes a 300 × 300 PNG of one colour where the crop
		// was told to write; the profile uploads that file when the crop result arrives.
		File cropped = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		cropped.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(cropped)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(info).receiveResult(crop, Activity.RESULT_OK, null);
		// The upload answers asynchronously, and the photo preference changes only then, to a URL
		// under the server's upload/ path.
		waitFor(() -> !pref(Const.User_Photo).equals(before));
		assertEquals("修改成功", toast());
		assertTrue(pref(Const.User_Photo).startsWith(server.url() + "upload/"));

		// a cancelled camera starts no crop; a cancelled crop uploads nothing, though the last crop is still on disk
		String uploaded = pref(Const.User_Photo);
		click(info, R.id.ll_mine_img);
		app().getLatestPopupWindow().getContentView().findViewById(R.id.btn_take_photo).performClick();
		shadowOf(info).receiveResult(app().getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertNull(app().getNextStartedActivity());
		shadowOf(info).receiveResult(crop, Activity.RESULT_CANCELED, null);
		// settle lets any request started by the cancellations finish before the preference is
		// compared.
		settle();
		assertEquals(uploaded, pref(Const.User_Photo));
	}

	/** A suggestion needs its text and a phone, then is sent and the screen closes. */
	@Test
	public void suggestionNeedsTextAndPhone() {
		// The suggestion row opens without a login.
		openMine().findViewById(R.id.mll_suggestion).performClick();
		SuggestionActivity suggestion = next(SuggestionActivity.class);
		type(suggestion, R.id.et_suggestion_content, "阿姨很准时");
		click(suggestion, R.id.btn_commit);
		assertEquals("请将信息填写完整！", toast());
		// Content of only a space counts as missing, even with the phone filled in.
		type(suggestion, R.id.et_suggestion_content, " ");
		type(suggestion, R.id.et_suggestion_phone, USER_PHONE);
		click(suggestion, R.id.btn_commit);
		assertEquals("请将信息填写完整！", toast());
		assertFalse(suggestion.isFinishing());

		type(suggestion, R.id.et_suggestion_content, "阿姨很准时");
		click(suggestion, R.id.btn_commit);
		waitFor(suggestion::isFinishing);
		assertEquals("提交成功！", toast());
	}

	/** A coupon or cash share has the server encode the user's key and opens the share sheet with the link. */
	@Test
	public void shareOpensSheetWithEncodedLink() {
		login(USER_PHONE);
		View mine = openMine();
		// Cleared so that the first started activity read below is the chooser from the share and
		// not an earlier start.
		app().clearNextStartedActivities();
		for (String kind : new String[] { "coupon", "cash" }) {
			mine.findViewById(R.id.ll_share).performClick();
			PopupWindow pop = app().getLatestPopupWindow();
			assertTrue(pop.isShowing());
			// share_quan sends the coupon kind and share_fanxian the cash kind.
			pop.getContentView().findViewById(kind.equals("coupon") ? R.id.share_quan : R.id.share_fanxian).performClick();
			assertFalse(pop.isShowing());
			waitFor(() -> app().peekNextStartedActivity() != null);
			Intent chooser = app().getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			// The expected key is the URL-safe Base64, without padding, of the kind and the user
			// id joined by "|". The id is 1 for USER_PHONE, as the login test shows.
			String key = Base64.getUrlEncoder().withoutPadding()
					.encodeToString((kind + "|1").getBytes(StandardCharsets.UTF_8));
			assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(server.url() + "share/share.html?i=" + key));
		}
	}

	/** Logging out clears the user and returns to the home tab; logged out, it says so. */
	@Test
	public void logoutClearsUserAndGoesHome() {
		login(USER_PHONE);
		View mine = openMine();
		mine.findViewById(R.id.ll_logout).performClick();
		assertEquals("退出登陆成功！", toast());
		assertEquals("", pref(Const.User_ID));
		assertEquals("", pref(Const.User_Name));
		// Logout also switches the pager back to the home page and checks its button.
		assertEquals(0, main.get().nsvp.getCurrentItem());
		assertTrue(((RadioButton) main.get().findViewById(R.id.rb_main_1)).isChecked());

		// Going back to the tab and pausing and resuming refreshes it, so the name shows blank
		// with nobody logged in.
		mineTab(main);
		main.pause().resume();
		assertEquals("", text(mine, R.id.tv_mine_name));
		mine.findViewById(R.id.ll_logout).performClick();
		assertEquals("您还没有登陆！", toast());
		// A logout with nobody logged in only toasts and leaves the pager on the 我的 page.
		assertEquals(2, main.get().nsvp.getCurrentItem());
	}

	/** The password screens open with their views and only toast or close. */
	@Test
	public void passwordScreensOnlyToastOrClose() {
		FindPasswordActivity find = start(FindPasswordActivity.class);
		assertEquals("找回密码", text(find, R.id.tv_title));
		assertEquals("登录", text(find, R.id.tv_title_right));
		type(find, R.id.et_find_phone, "1380000");
		click(find, R.id.tbn_get_code);
		assertEquals("请输入正确的手机号码！", toast());
		type(find, R.id.et_find_phone, USER_PHONE);
		click(find, R.id.tbn_get_code);
		// A valid phone only toasts and disables the button. The confirm button then closes the
		// screen without further checks.
		assertEquals("发送验证码", toast());
		assertFalse(find.findViewById(R.id.tbn_get_code).isEnabled());
		click(find, R.id.btn_find_sure);
		assertTrue(find.isFinishing());

		ChangePasswordActivity change = start(ChangePasswordActivity.class);
		assertEquals("修改密码", text(change, R.id.tv_title));
		assertNotNull(change.findViewById(R.id.et_find_pwd));
		// On the change screen confirm does nothing, and only the back area closes it.
		click(change, R.id.btn_find_sure);
		assertFalse(change.isFinishing());
		click(change, R.id.rl_back);
		assertTrue(change.isFinishing());

		ChangePayPasswordActivity pay = start(ChangePayPasswordActivity.class);
		assertNotNull(pay.findViewById(R.id.tv_title));
		// Opening the pay-password screen starts no other screen.
		assertNull(app().getNextStartedActivity());
	}
}
