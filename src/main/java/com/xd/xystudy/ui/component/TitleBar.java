/*
 * Inflates the title bar layout into itself and keeps its left button, right button and title.
 * setDisplayName then sets the title, picks the left button's icon and label from the style and
 * shows or hides the buttons; one listener serves both buttons.
 */
package com.xd.xystudy.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xd.xystudy.R;

/**
 * 标题栏:左按钮(返回或菜单)、标题、右按钮(浏览器)
 */
public class TitleBar extends RelativeLayout {

    public enum TitleBarStyle {
        none, menu, back
    }

    private Button leftButton;
    private Button rightButton;
    private TextView titleText;

    public TitleBar(Context context) {
        super(context);
        init();
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.component_title_bar, this, true);
        // Runs after the super constructor, so this color replaces any background given in layout
        // XML.
        setBackgroundColor(0xff0f79e7);
        leftButton = (Button) findViewById(R.id.title_btn_left);
        rightButton = (Button) findViewById(R.id.title_btn_right);
        titleText = (TextView) findViewById(R.id.title_text);
    }

    /**
     * back: 左侧返回按钮; menu: 左侧菜单按钮和右按钮; none: 只有右按钮
     */
    public void setDisplayName(String title, TitleBarStyle style, View.OnClickListener listener) {
        titleText.setText(title);
        if (style == TitleBarStyle.back) {
            leftButton.setBackgroundResource(R.drawable.ic_title_back);
            leftButton.setText("返回");
        } else if (style == TitleBarStyle.menu) {
            leftButton.setBackgroundResource(R.drawable.ic_title_menu);
            leftButton.setText("分类");
        }
        // For none neither branch above runs, so the hidden left button keeps its earlier icon and
        // text; menu shows both buttons.
        leftButton.setVisibility(style == TitleBarStyle.none ? View.GONE : View.VISIBLE);
        rightButton.setVisibility(style == TitleBarStyle.back ? View.GONE : View.VISIBLE);
        // Goes through the override below, so the listener lands on both buttons rather than on
        // the bar itself; listeners tell them apart by view id.
        setOnClickListener(listener);
    }

    /**
     * 点击左右按钮时回调,按钮id区分
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        leftButton.setOnClickListener(listener);
        rightButton.setOnClickListener(listener);
    }
}
