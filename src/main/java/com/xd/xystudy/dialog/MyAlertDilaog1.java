/*
 * Shows a single-button alert with the "title" and "msg" arguments, and an optional "btn" argument
 * relabels the confirm button. Pressing it dismisses the dialog, then forwards the click to the
 * listener if one was set.
 */
package com.xd.xystudy.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.cloudwalk.libproject.util.StringUtil;

import com.xd.xystudy.R;

/**
 * 只有确定按钮的弹框
 */
public class MyAlertDilaog1 extends DialogFragment {
	private View.OnClickListener listener;

	public void setListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// dialog背景设置为透明
		getDialog().getWindow()
				.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		View rootView = inflater.inflate(R.layout.dialog_alert1, null, true);
		TextView title = (TextView) rootView.findViewById(R.id.dialog_title);
		// Arguments are required, since getArguments() is dereferenced without a check.
		title.setText(getArguments().getString("title"));
		TextView msg = (TextView) rootView.findViewById(R.id.dialog_msg);
		msg.setText(getArguments().getString("msg"));
		TextView confirm = (TextView) rootView.findViewById(R.id.btn_confirm);

        String btn = getArguments().getString("btn");
        // Only a non-empty "btn" replaces the label; otherwise the layout's default text stays.
        if(!StringUtil.isEmpty(btn)){
            confirm.setText(btn);
        }
		
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing before notifying means the dialog closes even with no listener.
				MyAlertDilaog1.this.dismiss();
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});


		return rootView;
	}
}
