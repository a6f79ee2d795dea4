/*
 * Checks that MainActivity's three-page pager and its bottom radio buttons stay in step both ways,
 * and that back must be pressed twice to leave.
 */
package com.ixmevan.zhaizhaiuser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.RadioButton;

import com.ixmevan.zhaizhaiuser.view.NoScrollViewPager;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

	/** The bottom tabs switch the pager and follow it; back twice leaves. */
	@Test
	public void tabsSwitchPagesAndBackTwiceLeaves() {
		MainActivity main = start(MainActivity.class);
		NoScrollViewPager pager = (NoScrollViewPager) main.findViewById(R.id.nsvp);
		assertEquals(3, pager.getAdapter().getCount());
		assertTrue(((RadioButton) main.findViewById(R.id.rb_main_1)).isChecked());

		click(main, R.id.rb_main_2);
		assertEquals(1, pager.getCurrentItem());
		click(main, R.id.rb_main_3);
		assertEquals(2, pager.getCurrentItem());
		pager.setCurrentItem(0);
		// Moving the pager directly, not through a button, must still check the first button.
		assertTrue(((RadioButton) main.findViewById(R.id.rb_main_1)).isChecked());

		// The key event is passed as null; the first back only toasts, and the second finishes the
		// activity.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals("再按一次退出程序", toast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(main.isFinishing());
	}
}
