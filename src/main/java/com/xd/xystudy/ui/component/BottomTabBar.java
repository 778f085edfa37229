/*
 * A horizontally scrolling bottom navigation bar. addNavChild inflates tabs into a LinearLayout
 * one by one, and each tab remembers its normal and focused icons. finishAdd then gives every tab
 * an equal width and paints the initial selection. Clicking a tab calls setSelected with the index
 * stored in the tab's tag; setSelected repaints only the old and new tabs and notifies the
 * listener. setTextState and setCurSelected only take effect the next time tabs are painted, and
 * reset lets finishAdd run again.
 */
package com.xd.xystudy.ui.component;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xd.xystudy.R;

import java.util.ArrayList;

public class BottomTabBar extends ElasticHScrollView {

    private Context mContext;

    private LinearLayout mNavLayout;
    //防止多次调用finishAdd
    private boolean mFinishAdd = true;
    /**
     * Starts at 0, so finishAdd paints the first tab as focused unless setCurSelected changes the
     * index first.
     */
    private int mCurSelected = 0;//当前选中的index
    private OnNavTabSelectListener mOnNavTabBarSelectListener;
    private int mSelectedBgRes = R.drawable.transparent;//选中的背景，默认透明
    /**
     * Kept in step with mNavLayout's children: addNavChild appends one entry per tab, so entry i
     * describes child i.
     */
    private ArrayList<NavTabState> mImgStates = new ArrayList<NavTabState>();

    private Rect mBgDrawablePadding = new Rect();
    private boolean mShowIndexImg = true;
    /**
     * Both colours start as the same grey, so the selection shows only in the icon until
     * setTextState supplies a different focus colour.
     */
    private int mNormalTextColor = 0xFF949494;
    private int mFocusTextColer = 0xFF949494;

    /**
     * Holds the two icon resources for one tab; painting picks one of them depending on whether
     * the tab is selected.
     */
    class NavTabState {
        private int focusIconRes;
        private int normalIconRes;
    }

    public interface OnNavTabSelectListener {
        /**
         * @param oldIndex 返回上一次选中项
         * @param newIndex 返回当前项
         */
        void onTabSelected(int oldIndex, int newIndex);
    }

    public BottomTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BottomTabBar(Context context) {
        super(context);
        init();
    }

    /**
     * The tag is the child count minus one, read right after adding, which is this tab's index;
     * the click handler passes that index to setSelected with isRequest true, so the listener
     * fires.
     */
    private void addNavChildView(View navChildItem) {
        mNavLayout.addView(navChildItem);
        navChildItem.setTag(mNavLayout.getChildCount() - 1);
        navChildItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelected((Integer) v.getTag(), true);
            }
        });
    }

    private void init() {
        mContext = getContext();
        // Inflated with no parent and then added as the scroll view's only child.
        mNavLayout = (LinearLayout) LinearLayout.inflate(mContext, R.layout.component_bottombar_layout, null);

        addView(mNavLayout);
    }

    public void addNavChild(String text, int alarmCount, int iconNormalRes, int iconFocusRes) {
        View navChildView = LinearLayout.inflate(mContext, R.layout.component_bottombar_layout_item, null);

        ImageView iconView = (ImageView) navChildView.findViewById(R.id.bottombar_image);
        iconView.setImageResource(iconNormalRes);

        TextView btmText = (TextView) navChildView.findViewById(R.id.bottombar_text);
        btmText.setText(text);


        // The state entry is appended before the view is added, so both lists give this tab the
        // same index.
        NavTabState state = new NavTabState();
        state.normalIconRes = iconNormalRes;
        state.focusIconRes = iconFocusRes;
        mImgStates.add(state);

        addNavChildView(navChildView);
    }

    /**
     * Splits lineWidth equally with integer division: 4 tabs and a lineWidth of 1080 give each tab
     * 270 px and full height, and the leftover pixels from 1081 are dropped.
     */
    public void finishAdd(int lineWidth, int selectedBgRes) {
        if (!mFinishAdd) {
            return;
        }
        // A resource id of zero keeps the previous background value.
        if (selectedBgRes != 0) {
            mSelectedBgRes = selectedBgRes;
        }
        // The flag is cleared before the early returns, so a later call does nothing even when
        // this call returned without laying out any tabs.
        mFinishAdd = false;
        int itemCount = mNavLayout.getChildCount();
        if (itemCount == 0) {
            return;
        }
        View lastView = getNavChildView(itemCount - 1);

        // Compares the last child's right edge with this view's own right edge; if the child's
        // edge is not smaller (for example both are 0 before layout), sizing and painting are
        // skipped.
        if (lastView.getRight() >= getRight()) {
            return;
        }

        int itemWidth = lineWidth / itemCount;
        for (int i = 0; i < itemCount; i++) {
            View navChildView = getNavChildView(i);
            LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(itemWidth, LayoutParams.MATCH_PARENT);
            navChildView.setLayoutParams(lParam);

            TextView btmText = (TextView) navChildView.findViewById(R.id.bottombar_text);
            ImageView imageView = (ImageView) navChildView.findViewById(R.id.bottombar_image);
            if (mCurSelected == i) {
                btmText.setTextColor(mFocusTextColer);
                imageView.setImageResource(mImgStates.get(i).focusIconRes);
            } else {
                btmText.setTextColor(mNormalTextColor);
                imageView.setImageResource(mImgStates.get(i).normalIconRes);
            }

            // Only the last tab's label has its compound drawables cleared.
            if (i == itemCount - 1) {
                btmText.setCompoundDrawables(null, null, null, null);
            }
        }

    }

    public int getCurrentSelectedPosition() {
        return mCurSelected;
    }

    /**
     * Returns null instead of throwing for an index outside 0 to childCount minus 1.
     */
    public View getNavChildView(int index) {
        if (index < 0 || index >= mNavLayout.getChildCount()) {
            return null;
        }
        return mNavLayout.getChildAt(index);
    }

    public LinearLayout getmNavLayout() {
        return mNavLayout;
    }

    public boolean isShowIndexImg() {
        return mShowIndexImg;
    }

    /**
     * Only re-enables finishAdd; the tabs, icon states and selection stay as they are.
     */
    public void reset() {
        mFinishAdd = true;
    }

    /**
     * Stores the index without repainting; the change becomes visible after finishAdd or a later
     * setSelected.
     */
    public void setCurSelected(int mCurSelected) {
        this.mCurSelected = mCurSelected;
    }

    public void setOnNavTabSelectedListener(OnNavTabSelectListener l) {
        mOnNavTabBarSelectListener = l;
    }

    /**
     * 更新导航栏的状态
     * @param newPos 当前选中索引
     */
    public void setSelected(final int newPos, boolean isRequest) {

        // Because of this check, clicking the current tab again never calls the listener.
        if (mCurSelected == newPos) {
            //上次选中和此次相同，不操作
            return;
        }

        // The old index is saved before it is overwritten. Example: moving from 0 to 2 paints tab
        // 2 focused and tab 0 normal, and leaves tab 1 untouched.
        int lastPos = mCurSelected;
        mCurSelected = newPos;
        for (int j = 0; j < mNavLayout.getChildCount(); j++) {

            View navChildView = mNavLayout.getChildAt(j);
            TextView btmText = (TextView) navChildView.findViewById(R.id.bottombar_text);
            ImageView imageView = (ImageView) navChildView.findViewById(R.id.bottombar_image);
            if (j == newPos) {
                //当前选中状态
                btmText.setTextColor(mFocusTextColer);
                //更改图片状态
                imageView.setImageResource(mImgStates.get(j).focusIconRes);
                // The listener runs inside the loop. When moving from 3 to 1, it is called at j
                // equal to 1, before tab 3 has been reset at j equal to 3. Passing isRequest false
                // changes the selection without any callback.
                if (isRequest && mOnNavTabBarSelectListener != null) {
                    mOnNavTabBarSelectListener.onTabSelected(lastPos, mCurSelected);
                }
            } else if (j == lastPos && j != mCurSelected) {
                btmText.setTextColor(mNormalTextColor);
                imageView.setImageResource(mImgStates.get(j).normalIconRes);

            }

        }
    }

    public void setShowIndexImg(boolean mShowIndexImg) {
        this.mShowIndexImg = mShowIndexImg;
    }

    /**
     * 设置文本选中, 文本默认颜色
     *
     * @param textNormalColor 默认颜色
     * @param textFocusColor  选中颜色
     */
    public void setTextState(int textNormalColor, int textFocusColor) {
        // Only stores the colours; tabs that are already painted keep their colours until
        // finishAdd or setSelected repaints them.
        mNormalTextColor = textNormalColor;
        mFocusTextColer = textFocusColor;
    }


}
