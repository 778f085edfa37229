/*
 * A panel that switches between a loading view with a spinning LoadingBar and a failure view.
 * fail, noData, reload and success move it between these states. Tapping the failure view calls
 * the reload listener, but both noData methods remove that click handler and nothing in this class
 * sets it again, so after noData a tap does nothing. success hides the whole panel, and reload
 * makes it visible again.
 */
package com.xd.xystudy.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xd.xystudy.R;

public class LoadingController extends LinearLayout {

    private int mStyle = 0;

    private View mLoadingView;
    private View mLoadFailedView;
    private OnReloadListener mOnReloadListener;
    private LoadingBar mLoadingBar;

    public interface OnReloadListener {
        void onReload();
    }

    public LoadingController(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads the same loadingStyle attribute as LoadingBar; the one-argument constructor keeps
        // style 0.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LoadingBar);
        mStyle = typedArray.getInt(R.styleable.LoadingBar_loadingStyle, 0);
        typedArray.recycle();
        init();
    }

    public LoadingController(Context context) {
        super(context);
        init();
    }

    private void init() {
        View loadingLayout = LinearLayout.inflate(getContext(), R.layout.component_loading_controller, null);
        // The lookups below run after addView, so they find the inflated layout's children through
        // this view.
        addView(loadingLayout);
        mLoadingView = findViewById(R.id.loading_loading);
        mLoadFailedView = findViewById(R.id.loading_fail);
        mLoadFailedView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnReloadListener != null) {
                    mOnReloadListener.onReload();
                }
            }
        });
        mLoadingBar = (LoadingBar) findViewById(R.id.loadingbar);
        mLoadingBar.startLoading();
        // setStyle calls startLoading again, so the spinner is running with the chosen background
        // when init finishes.
        mLoadingBar.setStyle(mStyle);

        TextView loadingText = (TextView) findViewById(R.id.loading_text);
        TextView failText = (TextView) findViewById(R.id.fail_text);
        if (mStyle == 0) {
            loadingText.setTextColor(0xFF7E7E7E);
            failText.setTextColor(0xFF7E7E7E);
        } else {
            loadingText.setTextColor(0xFF7E7E7E);
            failText.setTextColor(0xFF7E7E7E);
        }
    }

    /**
     * Keeps the click handler, so the failure view still triggers onReload; the failure text stays
     * as it was last set.
     */
    public void fail() {
        mLoadingView.setVisibility(View.INVISIBLE);
        mLoadFailedView.setVisibility(View.VISIBLE);
        mLoadingBar.stopAndClear();
    }

    /**
     * Same as fail() but replaces the failure text, and that text stays for later fail() calls.
     */
    public void fail(String msg) {
        mLoadingView.setVisibility(View.INVISIBLE);
        mLoadFailedView.setVisibility(View.VISIBLE);
        TextView view = (TextView) this.findViewById(R.id.fail_text);
        view.setText(msg);
        mLoadingBar.stopAndClear();
    }

    public OnReloadListener getOnReloadListener() {
        return mOnReloadListener;
    }

    public void noData() {
        mLoadingView.setVisibility(View.INVISIBLE);
        mLoadFailedView.setVisibility(View.VISIBLE);
        mLoadingBar.stopAndClear();
        // From here on a tap on the failure view no longer calls onReload.
        mLoadFailedView.setOnClickListener(null);
        TextView msgTextView = (TextView) this.findViewById(R.id.fail_text);
        msgTextView.setText("暂无数据");
    }

    public void noData(String msg) {
        mLoadingView.setVisibility(View.INVISIBLE);
        mLoadFailedView.setVisibility(View.VISIBLE);
        TextView view = (TextView) this.findViewById(R.id.fail_text);
        view.setText(msg);
        mLoadingBar.stopAndClear();
        mLoadFailedView.setOnClickListener(null);
    }

    /**
     * Only switches the views and restarts the spinner; it does not call the reload listener.
     */
    public void reload() {
        this.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadFailedView.setVisibility(View.INVISIBLE);
        mLoadingBar.startLoading();
    }

    public void setLoadingMsg(String msg) {
        TextView loadingText = (TextView) findViewById(R.id.loading_text);
        loadingText.setText(msg);
    }

    public void setOnReloadListener(OnReloadListener l) {
        mOnReloadListener = l;
    }

    public void success() {
        mLoadingBar.stopAndClear();
        // INVISIBLE hides the panel but keeps its space in the layout; reload is the only method
        // here that shows it again.
        this.setVisibility(View.INVISIBLE);
    }
}
