/*
 * A base class for the app's Robolectric tests. Before each test a fresh StubServer is started,
 * Const.HOST is pointed at it, and static state that would outlive a test is reset. The helpers
 * act through real views. start and next build activities through their full lifecycle. click and
 * type work on views by id. waitFor and settle pump the main looper between short sleeps so
 * replies from background threads are delivered. login chains these into the whole code login.
 */
package com.ixmevan.zhaizhaiuser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.billing.Billing;
import com.ixmevan.zhaizhaiuser.all.Const;
import com.ixmevan.zhaizhaiuser.utils.SharePreference;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

/** Starts the stand-in server for each test and drives the app's screens as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public abstract class AppTestBase {
	/**
	 * Eleven digits, so it passes TimeButton's phone check.
	 */
	protected static final String USER_PHONE = "13800000000";
	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start();
		Const.HOST = server.url();
		// Const.Check_Mills and Billing.paid are static and keep their values between tests, so
		// they are reset before each one.
		Const.Check_Mills = 0;
		Billing.paid = false;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds; answers arrive from other threads. */
	protected static void waitFor(BooleanSupplier condition) {
		// 400 passes of 25 ms cap the wait near ten seconds. The condition is checked right after
		// each idle, so a state that is already reached returns without sleeping.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			sleep(25);
		}
		fail("timed out waiting");
	}

	/** Lets pending answers arrive. */
	protected static void settle() {
		// About half a second of idling with no condition. waitFor fits better when the awaited
		// state can be named.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(25);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Wrapped in an unchecked exception so the helpers need no throws clause and can be
			// called from lambdas.
			throw new RuntimeException(e);
		}
	}

	protected static <T extends Activity> T start(Class<T> cls) {
		// setup() runs create, start, resume and makes the activity visible, so its views are laid
		// out.
		return Robolectric.buildActivity(cls).setup().get();
	}

	/** Opens the screen the app started last, checking which it is. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Class<T> cls) {
		// getNextStartedActivity removes the intent from the queue, so each started screen can be
		// opened only once. The intent is reused so the new activity receives its extras.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no screen was started", intent);
		// The class names are compared, so the wrong screen fails here and not later at a cast.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Data rows of an XListView: its adapter count less the header and the footer. */
	protected static int rows(ListView list) {
		// Adapter count 7 with one header and one footer gives 5 rows. Lists whose first row is a
		// title row count that row too.
		return list.getAdapter().getCount() - 2;
	}

	/** The view of list position pos (row n is position n + 1), scrolled into sight. */
	protected static View row(ListView list, int pos) {
		// setSelection brings pos to the top. The idle lets the list lay out before its children
		// are read.
		list.setSelection(pos);
		shadowOf(Looper.getMainLooper()).idle();
		// Children exist only for positions in sight, so the index is offset by the first visible
		// position.
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	/** A finger put down on the middle of a row view of the list, then taken away. */
	protected static void touch(ListView list, View row) {
		// getTop is relative to the list, so y is in the list's own coordinates.
		float y = row.getTop() + row.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, y, 0));
		// Ending with CANCEL rather than UP means no click or item tap results; only the list's
		// handling of the touch itself runs.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 50, y, 0));
	}

	protected static String toast() {
		// The latest toast shown so far. After an action that shows none, this still returns an
		// earlier toast.
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		// performClick calls the listener directly, even on a disabled view, with no touch
		// dispatch.
		activity.findViewById(id).performClick();
	}

	protected static String pref(String key) {
		// Returns an empty string for keys that were never saved, as SharePreference.getString
		// does.
		return SharePreference.getString(RuntimeEnvironment.getApplication(), key);
	}

	/** Logs in through the SMS login screen with the code the server sent. */
	protected static void login(String phone) {
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.et_phone, phone);
		SharePreference.save(login, Const.CheckCode, ""); // an earlier login screen's code, cleared when it is destroyed
		click(login, R.id.tbn_get_code);
		// The code the server sends ends up saved under Const.CheckCode. Clearing it first keeps
		// this wait from passing on an older value.
		waitFor(() -> !pref(Const.CheckCode).isEmpty());
		type(login, R.id.et_code, pref(Const.CheckCode));
		click(login, R.id.btn_login);
		// On success the login screen finishes itself. A failed login ends in waitFor's timeout.
		waitFor(login::isFinishing);
	}
}
