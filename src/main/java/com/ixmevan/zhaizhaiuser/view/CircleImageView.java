/*
 * Draws the ImageView's content clipped to a circle centred in the view, then strokes an optional
 * ring on its edge. Border width, colour and overlay come from XML attributes that are read once
 * in the three-argument constructor. The one-argument constructor keeps the defaults: width 0, so
 * no ring is drawn.
 */
package com.ixmevan.zhaizhaiuser.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixmevan.zhaizhaiuser.R;

/**
 * 圆形图片，可带边框
 */
public class CircleImageView extends ImageView {
	private int borderWidth;
	private int borderColor = Color.WHITE;
	private boolean borderOverlay;
	/**
	 * Reused on every draw and reset at the start of each onDraw, so no path is allocated per
	 * frame.
	 */
	private final Path path = new Path();
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);
		borderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
		borderColor = a.getColor(R.styleable.CircleImageView_border_color, Color.WHITE);
		borderOverlay = a.getBoolean(R.styleable.CircleImageView_border_overlay, false);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// The circle fits the shorter side: a 200 by 120 view gives radius 60 centred at (100,
		// 60).
		float radius = Math.min(cx, cy);
		path.reset();
		// Without overlay the clip shrinks by the border width, so the image stays inside the
		// ring. With overlay the image fills the whole circle and the ring is painted over its
		// rim.
		path.addCircle(cx, cy, borderOverlay ? radius : radius - borderWidth, Path.Direction.CW);
		// save and restore confine the clip to the image, so the ring drawn afterwards is not
		// clipped.
		canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restore();
		if (borderWidth > 0) {
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setStrokeWidth(borderWidth);
			borderPaint.setColor(borderColor);
			// A stroke is centred on its circle, so the radius less half the width puts the ring's
			// outer edge on the circle. Radius 60 and width 4 draw at 58 and cover 56 to 60.
			canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
		}
	}
}
