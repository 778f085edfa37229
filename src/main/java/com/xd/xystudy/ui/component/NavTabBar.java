/*
 * Builds a horizontally scrolling row of text tabs inside an ElasticHScrollView. init inflates a
 * root that holds a shared indicator image and the LinearLayout that receives the tabs. Callers
 * add tabs with addNavChildText, then call finishAdd once to size and colour them; reset clears
 * everything so the sequence can start again. Tapping a tab passes its index tag to setSelected,
 * which scrolls the tab into view, restyles the old and new tabs, animates the indicator or
 * applies a background depending on mShowIndexImg, and may notify the OnNavTabSelectedListener.
 * mCurSelected is the state all these steps read.
 */
package com.xd.xystudy.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.xd.xystudy.R;

public class NavTabBar extends ElasticHScrollView {
    private ImageView mSelctedIndexImg;
    private LinearLayout mNavLayout;
    private OnNavTabSelectedListener mOnNavTabBarSelectListener;
    private Context mContext;
    /**
     * True until finishAdd has run; reset sets it back, so finishAdd styles the tabs at most once
     * per fill.
     */
    private boolean mFinishAdd = true;
    private int mCurSelected = 0;
    /**
     * Index 0 is the normal text colour and index 1 the selected one; any replacement array needs
     * both entries.
     */
    private int[] mTextColorState = new int[] {0xff6d6d6d, 0xff2384e9};
    
    /**
     * Background for the selected tab's text. finishAdd may replace it, and setSelected applies it
     * only when the indicator is off.
     */
    private int mSelectedBgRes = R.drawable.transparent;
    
    /**
     * Chooses between the sliding indicator image and the background highlight for a new
     * selection.
     */
    private boolean mShowIndexImg = true;

    public interface OnNavTabSelectedListener {
        public void onTabSelected(int position);
    }

    public NavTabBar(Context context) {
        super(context);
        init();
    }

    public NavTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    private void addNavChildView(View navChildView) {
        mNavLayout.addView(navChildView);
        // The tag is the tab's index at insertion time, and the click listener below reads it
        // back.
        navChildView.setTag(mNavLayout.getChildCount() - 1);
        navChildView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setSelected((Integer) v.getTag(), true);
            }
        });
    }
    
    private void init() {
        mContext = getContext();
        RelativeLayout navBarRoot = (RelativeLayout) RelativeLayout.inflate(mContext, R.layout.component_navbar_layout, null);
        mSelctedIndexImg = (ImageView) navBarRoot.findViewById(R.id.navbar_selected_index_image);
        mNavLayout = (LinearLayout) navBarRoot.findViewById(R.id.navbar_layout);
        addView(navBarRoot);
    }
    
    public void addNavChildText(String text, int textlr) {
        View itemRoot = LinearLayout.inflate(mContext, R.layout.component_navbar_tab_item, null);
        TextView itemText = (TextView) itemRoot.findViewById(R.id.item_text);
        itemText.setText(text);
        // Zero means no icon; otherwise the resource id is drawn to the right of the text.
        if(textlr != 0) {
        	itemText.setCompoundDrawablesWithIntrinsicBounds(0, 0, textlr, 0);
        }
        addNavChildView(itemRoot);

        // A tab shows its own indicator when added only if its index equals mCurSelected; with
        // mCurSelected at 0, that is the first tab.
        if (mNavLayout.getChildCount() == mCurSelected + 1 && mShowIndexImg) {
            itemRoot.findViewById(R.id.selected_index_image).setVisibility(View.VISIBLE);
        }
    }
    
    public void finishAdd(int parentWithWidth, int selectedBgRes) {
        if (mFinishAdd) {
            if (selectedBgRes != 0) {
                mSelectedBgRes = selectedBgRes;
            }
            mFinishAdd = false;
            int cellCount = mNavLayout.getChildCount();
            // Nothing is resized or coloured when there are no tabs or the last tab already
            // reaches this view's right edge, yet mFinishAdd is already false and the background
            // resource already stored.
            if (cellCount == 0 || getNavChildView(cellCount - 1).getRight() >= getRight()) {
                return;
            }

            for (int i = 0; i < cellCount; i++) {
                View cv = getNavChildView(i);
                TextView navChild = (TextView) cv.findViewById(R.id.item_text);
                int textWidth = (int) navChild.getPaint().measureText((String) navChild.getText());
                // With at most three tabs whose text fits an equal share, each tab gets that
                // share: a width of 900 with 3 tabs gives 300 px each. Otherwise a tab is its text
                // width plus 40 px, so 120 px of text gives 160.
                if (cellCount <= 3 && textWidth <= parentWithWidth / cellCount) {
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(parentWithWidth / cellCount,
                            LinearLayout.LayoutParams.MATCH_PARENT);
                    cv.setLayoutParams(lp);
                } else {
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(textWidth + 40, LinearLayout.LayoutParams.MATCH_PARENT);
                    cv.setLayoutParams(lp);
                }
                if (mCurSelected == i) {
                    navChild.setTextColor(mTextColorState[1]);
                    navChild.setBackgroundResource(mSelectedBgRes);
                } else {
                    navChild.setTextColor(mTextColorState[0]);
                    navChild.setBackgroundResource(0);
                }
                // The last tab loses its compound drawables, so the icon set in addNavChildText
                // shows only on the other tabs.
                if (i == cellCount - 1) {
                    navChild.setCompoundDrawables(null, null, null, null);
                }
            }
        }
    }
    
    public int getCurrentSelectedPosition() {
        return mCurSelected;
    }
    
    public View getNavChildView(int i) {
        // Returns null for an index outside the current children.
        if (i >= 0 && i < mNavLayout.getChildCount()) {
            return mNavLayout.getChildAt(i);
        }
        return null;
    }

    public LinearLayout getmNavLayout() {
        return mNavLayout;
    }

    public boolean isShowIndexImg() {
        return mShowIndexImg;
    }

    public void reset() {
        mFinishAdd = true;
        mCurSelected = 0;
        // Selection returns to 0 and the shared indicator is hidden before the tabs are removed;
        // new tabs must then be added and finishAdd called again.
        resetScrollState();
        mSelctedIndexImg.setVisibility(View.INVISIBLE);
        if (mNavLayout.getChildCount() > 0) {
            mNavLayout.removeAllViews();
        }
        requestLayout();
    }

	/**
	 * Stores the index only and restyles no tab. Call it before adding tabs so the indicator check
	 * in addNavChildText and the colouring in finishAdd pick it up.
	 */
	public void setCurSelected(int mCurSelected) {
		this.mCurSelected = mCurSelected;
	}

	public void setOnNavTabSelectedListener(
			OnNavTabSelectedListener onNavTabBarSelectListener) {
		this.mOnNavTabBarSelectListener = onNavTabBarSelectListener;
	}

	public void setSelected(int position, boolean isNotify) {
		// Selecting the current tab again does nothing, and the listener is not called.
		if (mCurSelected != position) {
			for (int i = 0; i < mNavLayout.getChildCount(); i++) {
				View cv = mNavLayout.getChildAt(i);
				if (i == position) {
					TextView navChild = (TextView) cv
							.findViewById(R.id.item_text);
					// Scrolls just enough to show the whole tab. With scrollX 100, width 400 and a
					// tab right edge of 560, it scrolls by 60; a tab whose left edge is at 40
					// scrolls by -60.
					if (cv.getRight() > getScrollX() + getWidth()) {
						scrollBy(cv.getRight() - getScrollX() - getWidth(), 0);
					} else if (cv.getLeft() < getScrollX()) {
						scrollBy(cv.getLeft() - getScrollX(), 0);
					}

					// The indicator takes the previous tab's width and slides from its left to the
					// new tab's left over 150 ms. The new text colour is set only when the slide
					// ends, and only if the tab is still the selected one.
					View pCV = mNavLayout.getChildAt(mCurSelected);
					if (mShowIndexImg) {
						mSelctedIndexImg.setVisibility(View.VISIBLE);
						mSelctedIndexImg.getLayoutParams().width = pCV
								.getWidth();
						ObjectAnimator animator = ObjectAnimator
								.ofFloat(mSelctedIndexImg, "translationX",
										pCV.getLeft(), cv.getLeft())
								.setDuration(150);
						animator.start();
						animator.addListener(new Animator.AnimatorListener() {

							@Override
							public void onAnimationStart(Animator animation) {
							}

							@Override
							public void onAnimationRepeat(Animator animation) {
							}

							@Override
							public void onAnimationEnd(Animator animation) {
								if (mCurSelected == position) {
									navChild.setTextColor(mTextColorState[1]);
								}
							}

							@Override
							public void onAnimationCancel(Animator animation) {
							}
						});
					} else {
						navChild.setTextColor(mTextColorState[1]);
						navChild.setSelected(true);
						navChild.setBackgroundResource(mSelectedBgRes);
					}
					// Click-driven selection passes true; callers can pass false to change the tab
					// without a callback.
					if (isNotify && mOnNavTabBarSelectListener != null) {
						mOnNavTabBarSelectListener.onTabSelected(position);
					}
				} else if (i == mCurSelected) {
					cv.setSelected(false);
					TextView navChild = (TextView) cv
							.findViewById(R.id.item_text);
					navChild.setTextColor(mTextColorState[0]);
					navChild.setSelected(false);
					navChild.setBackgroundResource(0);
					cv.findViewById(R.id.selected_index_image).setVisibility(
							View.INVISIBLE);
				}
			}
			// Updated only after the loop, so pCV above still refers to the previous tab. By the
			// time the animation ends this field holds the new index, which the end check compares
			// against.
			mCurSelected = position;
		}
	}

	public void setShowIndexImg(boolean mShowIndexImg) {
		this.mShowIndexImg = mShowIndexImg;
	}

	public void setTextColorState(int[] mTextColorState) {
		this.mTextColorState = mTextColorState;
	}
    
}
