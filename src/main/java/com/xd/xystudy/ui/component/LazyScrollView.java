/*
 * A ScrollView that reports each scroll change to one optional listener. It passes itself plus the
 * new and old x and y offsets, after the base class has handled the change.
 */
package com.xd.xystudy.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class LazyScrollView extends ScrollView {

	@SuppressWarnings("unused")
	private OnScrollViewListener scrollViewListener = null;

	public LazyScrollView(Context context) {
		super(context);
	}

	public LazyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LazyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public interface OnScrollViewListener {
		void onScrolled(LazyScrollView view, int x, int y, int oldx, int oldy);
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		// With no listener set, scrolling behaves as in a plain ScrollView.
		if (scrollViewListener != null) {
			scrollViewListener.onScrolled(this, x, y, oldx, oldy);
		}
	}

	public void setScrollViewListener(OnScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

}
