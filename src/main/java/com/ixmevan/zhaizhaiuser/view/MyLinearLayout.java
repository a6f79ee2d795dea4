/*
 * A horizontal, vertically centred row that inflates item_my_linear into itself. Its icon and
 * title come from the bgImg and myTitle XML attributes.
 */
package com.ixmevan.zhaizhaiuser.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmevan.zhaizhaiuser.R;

/**
 * "我的"页面中的一行：图标（bgImg）和标题（myTitle）
 */
public class MyLinearLayout extends LinearLayout {

	public MyLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// attachToRoot is true, so the inflated views become children of this layout, which the
		// findViewById calls below depend on.
		LayoutInflater.from(context).inflate(R.layout.item_my_linear, this, true);
		// Only the XML constructor exists, so this row can only be built from a layout. A missing
		// attribute gives a null drawable or text, which leaves the icon or title empty.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Myll);
		((ImageView) findViewById(R.id.iv_my_linear)).setImageDrawable(a.getDrawable(R.styleable.Myll_bgImg));
		((TextView) findViewById(R.id.tv_my_linear)).setText(a.getString(R.styleable.Myll_myTitle));
		a.recycle();
	}
}
