/*
 * A GridView that always measures to the full height of all its rows, so inside a scrolling parent
 * it shows every item and does not scroll itself.
 */
package com.ixmevan.zhaizhaiuser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 不滚动、高度随内容展开的 GridView，用在可滚动的页面里
 */
public class MyGridView extends GridView {

	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An AT_MOST spec with a very large size lets GridView add up the height of every row. The
		// shift by two keeps that size inside the bits a MeasureSpec keeps beside its two mode
		// bits.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
