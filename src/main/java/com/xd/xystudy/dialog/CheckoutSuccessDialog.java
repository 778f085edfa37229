/*
 * Shows a checkout summary dialog with three optional lines: the training interval, the time
 * studied and the hours earned. They are filled from the "interval", "length" and "peroid"
 * arguments. The single back button forwards its click to the listener set through
 * setBackListener. It never dismisses the dialog itself, so closing it is up to that listener.
 */
package com.xd.xystudy.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xd.xystudy.R;

public class CheckoutSuccessDialog extends DialogFragment {

	private View.OnClickListener backListener;
	
	public void setBackListener(View.OnClickListener listener) {
		this.backListener = listener;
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
		getDialog().getWindow().setGravity(Gravity.CENTER);
		View rootView = inflater.inflate(
				R.layout.dialog_checkout_success, null, true);
		
		TextView intervalText = (TextView)rootView.findViewById(R.id.learned_time_interval);
		TextView lengthText = (TextView)rootView.findViewById(R.id.learned_time_length);
		TextView peroidText = (TextView)rootView.findViewById(R.id.learned_get_peroid);
		Bundle arguments = getArguments();
		// With no arguments, or with one key absent, the matching TextView keeps the layout's own
		// text. A present value is inserted into a fixed label, e.g. "length" = "45 min" gives
		// "学习时间:45 min".
		if (arguments != null) {
			if (arguments.containsKey("interval")) {
				String interval = arguments.getString("interval");
				intervalText.setText(String.format("本次培训时间:%s", interval));
			}
			if (arguments.containsKey("length")) {
				String length = arguments.getString("length");
				lengthText.setText(String.format("学习时间:%s", length));
			}
			// The key is spelled "peroid", so callers must put the value under exactly that
			// spelling.
			if (arguments.containsKey("peroid")) {
				String peroid = arguments.getString("peroid");
				peroidText.setText(String.format("获取学时:%s", peroid));
			}
		}
		
		View back = rootView
				.findViewById(R.id.btn_back_to_list);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener set, the button does nothing and the dialog stays open.
				if (backListener != null) {
					backListener.onClick(v);
				} 
			}
		});
		return rootView;
	}

}
