/*
 * Shows a two-button alert whose title and message come from the "title" and "msg" arguments.
 * Confirm and cancel behave alike. Each dismisses the dialog and then passes the clicked view to
 * the one listener, which tells the buttons apart by that view.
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

import com.xd.xystudy.R;

public class MyAlertDilaog extends DialogFragment {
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
		View rootView = inflater.inflate(R.layout.dialog_alert, null, true);
		TextView title = (TextView) rootView.findViewById(R.id.dialog_title);
		// getArguments() must be non-null here; an absent key yields null and so an empty text.
		title.setText(getArguments().getString("title"));
		TextView msg = (TextView) rootView.findViewById(R.id.dialog_msg);
		msg.setText(getArguments().getString("msg"));
		View confirm = rootView.findViewById(R.id.btn_confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissal comes first, so the dialog closes even when no listener is set.
				MyAlertDilaog.this.dismiss();
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});
		View cancel = rootView.findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyAlertDilaog.this.dismiss();
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});
		return rootView;
	}
}
