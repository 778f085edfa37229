/*
 * A HorizontalScrollView whose only child can be dragged past either end and then springs back.
 * While the view is scrolled fully left or right, each move shifts the child's layout by the drag
 * distance, and the child's original bounds are kept in normal. On finger up, animation slides the
 * child back and lays it out at those bounds. The child is captured in onFinishInflate, so the
 * drag handling runs only when this view was inflated with a child.
 */
package com.xd.xystudy.ui.component;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;

public class ElasticHScrollView extends HorizontalScrollView {
    /**
     * Stays null unless onFinishInflate found a child; in that case onTouchEvent only delegates to
     * the base class.
     */
    private View inner;
    /**
     * The last touch x, updated on down and on every move, so each move scrolls by the change
     * since the previous event.
     */
    private float x;
    /**
     * The child's original bounds, saved when an overscroll starts; an empty rect means no
     * bounce-back is pending.
     */
    private Rect normal = new Rect();
    /**
     * When false, onTouchEvent skips the custom drag and overscroll handling but still passes
     * events to the base class.
     */
    private boolean isScroll = true;

    public ElasticHScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public ElasticHScrollView(Context context) {
        super(context);
    }

    public void IsScroll(boolean isScroll) {
        this.isScroll = isScroll;
    }

    /**
     * 回弹动画
     *
     */
    public void animation() {
        //设置移动动画
        TranslateAnimation ta = new TranslateAnimation(inner.getLeft(), normal.left, 0, 0);
        // The animation goes from the shifted left to the saved left over 50 ms, while the real
        // layout is reset at once by the next lines.
        ta.setDuration(50);
        inner.startAnimation(ta);

        inner.layout(normal.left, normal.top, normal.right, normal.bottom);
        // Emptying normal marks the bounce as finished, so the next overscroll records fresh
        // bounds.
        normal.setEmpty();
    }

    /**
     * 回滚初始位置
     */
    public void resetScrollState() {
        // Returns to the start and drops any pending bounce-back bounds.
        this.scrollTo(0, 0);
        inner.layout(inner.getLeft(), inner.getTop(), inner.getRight(), inner.getBottom());
        normal.setEmpty();
    }

    public void commOnTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                x = ev.getX();
                break;
            case MotionEvent.ACTION_UP:
                if (isNeedAnimation()) {
                    animation();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                //滚动
                float curX = ev.getX();
                // Moving the finger from x 300 to x 280 gives sx 20, so scrollBy(20, 0) advances
                // the content by 20 px.
                int sx = (int) (x - curX);
                scrollBy(sx, 0);
                x = curX;
                // At an end the scroll cannot go further, so the child itself is shifted by minus
                // sx (20 px left when sx is 20); its bounds are saved only on the first such move.
                if (isNeedMove()) {
                    if (normal.isEmpty()) {
                        normal.set(inner.getLeft(), inner.getTop(), inner.getRight(), inner.getBottom());
                    }
                    inner.layout(inner.getLeft() - sx, inner.getTop(), inner.getRight() - sx, inner.getBottom());
                }
                break;
            default:
                break;
        }


    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    public boolean isNeedAnimation() {
        return !normal.isEmpty();
    }

    public boolean isNeedMove() {
        // The scroll range is the child's width minus the viewport's width: 1200 and 1080 give
        // 120, so this returns true at scrollX 0 or 120.
        int offset = inner.getMeasuredWidth() - getWidth();//可滚动宽度
        int scrollX = getScrollX();
        //0是最左端，后面那个是最右端
        if (scrollX == 0 || scrollX == offset) {
            return true;
        }
        return false;
    }

    @Override
    protected void onFinishInflate() {
        // Only the first child is used.
        if (getChildCount() > 0) {
            inner = getChildAt(0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if (ev.getAction() == MotionEvent.ACTION_DOWN)

            x = ev.getX();
        // This request is made for every event that passes through here, not only for down events,
        // so ancestors do not take over the gesture.
        getParent().requestDisallowInterceptTouchEvent(true);// 通知父控件不要拦截
        return super.onInterceptTouchEvent(ev);

    }

    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        if (inner == null) {
            return super.onTouchEvent(evt);
        } else {
            if (isScroll) {
                commOnTouchEvent(evt);
            }
            return super.onTouchEvent(evt);
        }

    }


}
