/*
 * An ImageView that shows a spinning loading indicator. Style 0 uses the blue drawable and any
 * other value uses the black one, and every style change restarts the rotation animation.
 */
package com.xd.xystudy.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.xd.xystudy.R;

public class LoadingBar extends ImageView {
    private int mStyle = 0;

    public LoadingBar(Context context) {
        super(context);
        init();
    }

    public LoadingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor reads loadingStyle from XML; the three-argument constructor keeps
        // style 0.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LoadingBar);
        // Defaults to style 0.
        mStyle = typedArray.getInt(R.styleable.LoadingBar_loadingStyle, 0);
        typedArray.recycle();
        init();
    }

    public LoadingBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Applying the style also starts the animation, so a new bar spins as soon as it is built.
        setStyle(mStyle);
    }

    public void setStyle(int style) {
        mStyle = style;
        if (mStyle == 0) {
            setBackgroundResource(R.drawable.loading_blue);
        } else {
            setBackgroundResource(R.drawable.loading_black);
        }
        startLoading();
    }

    public void startLoading() {
        // Clearing first stops any running animation so that repeated calls do not stack; the
        // animation is loaded again from the application context each time.
        clearAnimation();

        Animation rotate = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.loading_anim);
        startAnimation(rotate);

    }

    public void stopAndClear() {
        // Stops the rotation but leaves the background drawable in place.
        clearAnimation();
    }
}
