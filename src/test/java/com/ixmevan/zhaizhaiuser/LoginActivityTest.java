/*
 * Drives LoginActivity through the AppTestBase helpers, then reads the outcome from toasts and
 * from the preferences read with pref. A good code saves the user's id, name, balance, address and
 * photo. Every refused attempt leaves the screen open and User_ID empty. The checks are tried in
 * the order the screen applies them: an empty code, no code sent yet, a wrong code, an expired
 * code, and last the server's own check.
 */
package com.ixmevan.zhaizhaiuser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ixmevan.zhaizhaiuser.all.Const;

import org.junit.Test;

public class LoginActivityTest extends AppTestBase {

	/** The code the server sent logs the user in and saves who they are. */
	@Test
	public void smsCodeLogsIn() {
		login(USER_PHONE);
		assertEquals("1", pref(Const.User_ID));
		assertEquals("宅宅用户", pref(Const.User_Name));
		// The saved balance may carry a trailing ".0", so it is stripped before comparing with
		// "500".
		assertEquals("500", pref(Const.User_Balance).replace(".0", ""));
		assertEquals("武汉市洪山区珞喻路1号", pref(Const.User_Address));
		assertTrue(pref(Const.User_Photo).startsWith(server.url()));
	}

	/** An empty, wrong or expired code, or a code sent to another number, is refused and nobody is logged in. */
	@Test
	public void badCodesAreRefused() {
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.et_phone, USER_PHONE);
		click(login, R.id.btn_login);
		assertEquals("请输入验证码！", toast());
		// Before any code has been requested, a typed code counts as expired rather than wrong.
		type(login, R.id.et_code, "123456");
		click(login, R.id.btn_login);
		assertEquals("验证码已失效，请重新获取！", toast());

		click(login, R.id.tbn_get_code);
		waitFor(() -> !pref(Const.CheckCode).isEmpty());
		assertFalse(login.findViewById(R.id.tbn_get_code).isEnabled());
		String code = pref(Const.CheckCode);
		// Picks a code that surely differs from the real one: if the sent code happens to be
		// 123456, then 654321 is typed instead.
		type(login, R.id.et_code, code.equals("123456") ? "654321" : "123456");
		click(login, R.id.btn_login);
		assertEquals("验证码输入错误！", toast());

		// Moving Check_Mills back 181000 ms (181 s) puts the send time just past the three minutes
		// a code stays valid, so even the correct code is now reported expired.
		Const.Check_Mills -= 181000;
		type(login, R.id.et_code, code);
		click(login, R.id.btn_login);
		assertEquals("验证码已失效，请重新获取！", toast());
		assertFalse(login.isFinishing());

		// the server checks the code against the number it was sent to, not the one typed later
		Const.Check_Mills += 181000;
		type(login, R.id.et_phone, "13900001234");
		click(login, R.id.btn_login);
		// The code and its age now pass the screen's own checks, so the refusal comes from the
		// server's answer and must be waited for.
		waitFor(() -> "验证码错误".equals(toast()));
		assertFalse(login.isFinishing());
		assertEquals("", pref(Const.User_ID));
	}

	/** The code button refuses a phone that is not 11 digits and sends nothing. */
	@Test
	public void codeNeedsElevenDigitPhone() {
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.et_phone, "1380000");
		click(login, R.id.tbn_get_code);
		assertEquals("请输入正确的手机号码！", toast());
		assertTrue(login.findViewById(R.id.tbn_get_code).isEnabled());
	}

	/** The disclaimer opens the page viewer on the server's page. */
	@Test
	public void disclaimerOpensPage() {
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.tv_declaration);
		AboutUsActivity page = next(AboutUsActivity.class);
		assertEquals("免责声明", text(page, R.id.tv_title));
		assertEquals(server.url() + "IBase/DetailsView/4",
				shadowOf((android.webkit.WebView) page.findViewById(R.id.wb)).getLastLoadedUrl());
	}
}
