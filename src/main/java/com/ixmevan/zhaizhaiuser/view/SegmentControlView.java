/*
 * A row of three equal-width text segments built in code. A tap highlights the tapped segment and
 * reports its index to the listener. select repaints every child, so exactly one segment has the
 * filled colour and the selected state. The first segment is selected in the constructor before
 * any listener can be set, so that first choice is never reported.
 */
package com.ixmevan.zhaizhaiuser.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 首页顶部的分段按钮：0 服务，1 技师，2 商家
 */
public class SegmentControlView extends LinearLayout implements View.OnClickListener {

	/**
	 * Receives the tapped segment view and its index, 0 to 2 in SEGMENTS order.
	 */
	public interface onSegmentControlViewClickListener {
		void onSegmentControlViewClick(View v, int position);
	}

	private static final String[] SEGMENTS = { "服务", "技师", "商家" };
	private static final int COLOR = Color.rgb(0x1E, 0x88, 0xE5);
	private onSegmentControlViewClickListener listener;

	public SegmentControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.WHITE);
		// The 2-pixel white padding frames the coloured selected segment.
		setPadding(2, 2, 2, 2);
		for (String segment : SEGMENTS) {
			TextView tv = new TextView(context);
			tv.setText(segment);
			tv.setGravity(Gravity.CENTER);
			tv.setOnClickListener(this);
			// Width 0 with weight 1 splits the row equally among the three segments.
			addView(tv, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		select(0);
	}

	public void setOnSegmentControlViewClickListener(onSegmentControlViewClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		// The only children are the segment TextViews, so the child index equals the position in
		// SEGMENTS.
		int position = indexOfChild(v);
		// Tapping the segment that is already selected still repaints it and still notifies the
		// listener.
		select(position);
		if (listener != null) {
			listener.onSegmentControlViewClick(v, position);
		}
	}

	private void select(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			TextView tv = (TextView) getChildAt(i);
			tv.setSelected(i == position);
			tv.setBackgroundColor(i == position ? COLOR : Color.WHITE);
			tv.setTextColor(i == position ? Color.WHITE : COLOR);
		}
	}
}
