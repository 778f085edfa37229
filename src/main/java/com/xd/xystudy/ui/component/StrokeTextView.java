/*
 * Draws outlined text by stacking two TextViews in a FrameLayout: the filled copy goes first, then
 * a copy drawn with a 0.6-width stroke paint on top of it.
 */
package com.xd.xystudy.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.xd.xystudy.R;

public class StrokeTextView extends FrameLayout {
	private String mText = "";
	private int mStrokeColor;
	private int mTextColor;
	private float mTextSize;

	public StrokeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.StrokeTextView);
		// Size defaults to 20 px, fill to white and stroke to black.
		mText = a.getString(R.styleable.StrokeTextView_text);
		mTextSize = a.getDimension(R.styleable.StrokeTextView_textSize, 20);
		mTextColor = a.getColor(R.styleable.StrokeTextView_textColor, Color.WHITE);
		mStrokeColor = a.getColor(R.styleable.StrokeTextView_strokeColor, Color.BLACK);
		a.recycle();
		init();
	}
	
	public StrokeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public StrokeTextView(Context context) {
		super(context);
		init();
	}

	private void init() {
		TextView tv = new TextView(getContext());
		// The text size goes straight onto the paint, so it is in pixels as returned by
		// getDimension.
		tv.getPaint().setTextSize(mTextSize);
		tv.setText(mText);
		tv.setTextColor(mTextColor);
		addView(tv);

		// Added second, so the outline is drawn over the fill.
		TextView stroke = new TextView(getContext());
		stroke.setText(mText);
		stroke.setTextColor(mStrokeColor);
		final Paint p = stroke.getPaint();
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(0.6f);
		p.setTextSize(mTextSize);
		addView(stroke);
	}
}
