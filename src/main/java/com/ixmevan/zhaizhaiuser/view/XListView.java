/*
 * A ListView with a pull-down refresh header and a load-more footer, driven by its own
 * onTouchEvent. Dragging down at the top grows the header content. Releasing beyond headerHeight
 * calls startRefresh, which holds the header open and calls onRefresh until the owner calls
 * stopRefresh. Dragging up at the footer, or tapping the footer, calls onLoadMore until
 * stopLoadMore is called. The refreshing and loading flags block repeat calls in the meantime.
 */
package com.ixmevan.zhaizhaiuser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmevan.zhaizhaiuser.R;

/**
 * 下拉刷新、上拉加载更多的列表。列表头（位置 0）是下拉刷新的头部，列表尾是加载更多。
 */
public class XListView extends ListView {

	/**
	 * Both callbacks run on the UI thread from touch or click handling. Each must be ended by
	 * stopRefresh or stopLoadMore, because until then no further pull refresh or load starts.
	 */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/** 下拉时头部的高度是手指移动距离的一部分 */
	private static final float OFFSET_RATIO = 1.8f;
	private IXListViewListener listener;
	private View header, headerContent, headerArrow, headerProgress, footer, footerContent, footerProgress;
	private TextView headerHint, headerTime, footerHint;
	/**
	 * Header height in pixels (60 dp). A release with the header opened beyond it starts a
	 * refresh.
	 */
	private int headerHeight;
	/**
	 * Raw Y of the previous event. -1 means no gesture is in progress, so a move without a
	 * preceding down counts as zero distance.
	 */
	private float lastY = -1;
	/**
	 * pullLoadEnable starts false, so loading stays off until setPullLoadEnable(true). loadReady
	 * records an upward drag at the end, acted on at release. footerAdded ensures the footer is
	 * added only once.
	 */
	private boolean pullRefreshEnable = true, pullLoadEnable, refreshing, loading, loadReady, footerAdded;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		header = inflater.inflate(R.layout.xlistview_header, this, false);
		headerContent = header.findViewById(R.id.xlistview_header_content);
		headerArrow = header.findViewById(R.id.xlistview_header_arrow);
		headerProgress = header.findViewById(R.id.xlistview_header_progressbar);
		headerHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		headerTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		// 60 dp at density 2 gives 120 px.
		headerHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
		setHeaderHeight(0);
		// Added before any adapter is set, so the header is always position 0.
		addHeaderView(header);

		footer = inflater.inflate(R.layout.xlistview_footer, this, false);
		footerContent = footer.findViewById(R.id.xlistview_footer_content);
		footerProgress = footer.findViewById(R.id.xlistview_footer_progressbar);
		footerHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		footerContent.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// Hidden until setPullLoadEnable(true), so a tap on it cannot start loading before then.
		footerContent.setVisibility(GONE);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// 列表尾加在列表头之后、适配器之前，只加一次
		if (!footerAdded) {
			footerAdded = true;
			addFooterView(footer);
		}
		super.setAdapter(adapter);
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnable = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		// Disabling also hides the footer content, so its tap target disappears as well.
		footerContent.setVisibility(enable ? VISIBLE : GONE);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	public void setRefreshTime(String time) {
		headerTime.setText(time);
	}

	public void stopRefresh() {
		refreshing = false;
		// refreshing is cleared first, so setHeaderHeight resets the arrow, progress and hint to
		// the normal look.
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		loading = false;
		footerProgress.setVisibility(INVISIBLE);
		footerHint.setText(R.string.xlistview_footer_hint_normal);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Raw screen coordinates are used, so the list moving under the finger as the header
			// grows does not change the measured distance.
			float dy = lastY == -1 ? 0 : ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// The header content's current open height. A header that is already open keeps
			// following the finger even when the finger moves up.
			int visible = headerContent.getLayoutParams().height;
			if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0 && (visible > 0 || dy > 0)) {
				// The header grows by the drag divided by OFFSET_RATIO: a 90 px drag from closed
				// opens 50 px. Moving up shrinks it, and setHeaderHeight stops it at 0.
				setHeaderHeight((int) (visible + dy / OFFSET_RATIO));
				// Keeps the header in view while it grows. Returning true keeps the list from also
				// scrolling with the same drag.
				setSelection(0);
				return true;
			}
			// getCount includes the header and footer, so the last position is the footer. An
			// upward move with the footer in view arms loading for the release.
			if (pullLoadEnable && !loading && dy < 0 && getLastVisiblePosition() == getCount() - 1) {
				loadReady = true;
				footerHint.setText(R.string.xlistview_footer_hint_ready);
			}
			break;
		default:
			// Any action other than down and move, such as up or cancel, ends the gesture.
			lastY = -1;
			if (headerContent.getLayoutParams().height > 0 && !refreshing) {
				// The header must be opened strictly beyond headerHeight. With headerHeight 120, a
				// header at 130 refreshes and one at 100 closes.
				if (headerContent.getLayoutParams().height > headerHeight) {
					startRefresh();
				} else {
					setHeaderHeight(0);
				}
				// 下拉过的手势不再当作点击：列表收到的是取消
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				boolean handled = super.onTouchEvent(cancel);
				cancel.recycle();
				return handled;
			} else if (loadReady) {
				startLoadMore();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void startRefresh() {
		refreshing = true;
		// refreshing is set first, so setHeaderHeight holds the header at exactly headerHeight and
		// leaves the loading look below it alone.
		setHeaderHeight(headerHeight);
		headerArrow.setVisibility(INVISIBLE);
		headerProgress.setVisibility(VISIBLE);
		headerHint.setText(R.string.xlistview_header_hint_loading);
		if (listener != null) {
			listener.onRefresh();
		}
	}

	private void startLoadMore() {
		// Cleared before the checks, so an armed release is used up even when loading is refused.
		loadReady = false;
		if (!pullLoadEnable || loading) {
			return;
		}
		loading = true;
		footerProgress.setVisibility(VISIBLE);
		footerHint.setText(R.string.xlistview_header_hint_loading);
		if (listener != null) {
			listener.onLoadMore();
		}
	}

	/** 头部露出的高度；超过头部本身的高度时松手即刷新 */
	private void setHeaderHeight(int height) {
		// 改的是头部内容的高度：列表不按高度 0 测量列表头本身
		height = Math.max(height, 0);
		// Clamped at 0 above because negative layout heights would be read as MATCH_PARENT or
		// WRAP_CONTENT.
		headerContent.getLayoutParams().height = height;
		headerContent.requestLayout();
		if (!refreshing) {
			headerArrow.setVisibility(VISIBLE);
			headerProgress.setVisibility(INVISIBLE);
			// A height equal to headerHeight still shows the normal hint, which matches the strict
			// test on release.
			headerHint.setText(height > headerHeight ? R.string.xlistview_header_hint_ready
					: R.string.xlistview_header_hint_normal);
		}
	}
}
