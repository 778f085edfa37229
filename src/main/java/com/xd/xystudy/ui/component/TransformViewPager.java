/*
 * ViewPager subclass whose scrollToItem passes straight to setCurrentItem, plus a listener type
 * that adds nothing to OnPageChangeListener.
 */
package com.xd.xystudy.ui.component;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager:代码翻页和滑动翻页都回调onPageSelected
 */
public class TransformViewPager extends ViewPager {

    public interface PageChangeListener extends ViewPager.OnPageChangeListener {
    }

    public TransformViewPager(Context context) {
        super(context);
    }

    public TransformViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Same effect as setCurrentItem; with smoothScroll false the pager jumps without animation.
     */
    public void scrollToItem(int item, boolean smoothScroll) {
        setCurrentItem(item, smoothScroll);
    }
}
