/*
 * The one test method sets Const.HOST to the StubServer before the activity is built. It then
 * alternates short sleeps with idling the main looper, because under Robolectric that is the only
 * way answers from other threads reach the screen. The printed texts go to standard output and the
 * image goes to a file relative to the working directory.
 */
package com.ixmevan.zhaizhaiuser;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.ixmevan.zhaizhaiuser.all.Const;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubs.server.StubServer;

/**
 * The start command (see README): runs the app the way its host, Robolectric, does. It starts the
 * stand-in server, points the app's address at it, launches MainActivity from the manifest, lets
 * the main looper run until the first calls are answered, prints the texts on the screen and writes
 * a screenshot to target/start.png. It is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer server = StubServer.start();
		// Set before setup, so the requests the screen makes while it starts already go to this
		// server.
		Const.HOST = server.url();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View root = activity.getWindow().getDecorView();
		GridView grid = (GridView) activity.findViewById(R.id.gv_main);
		// until the home grid is answered (at most 10 s), then a second more for its images
		for (int i = 0; i < 200 && grid.getCount() == 0; i++) {
			// Each pass sleeps 50 ms and then runs what the looper has queued. 200 passes cap the
			// wait near 10 s, after which the method carries on even if the grid is still empty.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("== " + activity.getClass().getSimpleName() + " shows ==");
		printTexts(root);
		// The configured 360 by 640 dp at xhdpi (density 2) gives a 720 by 1280 px bitmap.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// FileOutputStream throws if the target directory does not exist.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: target/start.png ==");
		server.stop();
	}

	/**
	 * Prints the non-empty text of TextViews depth first, skipping any subtree that is hidden or
	 * entirely off screen.
	 */
	private static void printTexts(View view) {
		// isShown checks the view and all its ancestors. getGlobalVisibleRect is false when no
		// part of the view is on screen, which drops scrolled-away rows and pages.
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
