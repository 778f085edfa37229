/*
 * Collects an activation card number and password in a borderless, centred dialog and hands them
 * to an ActivateCallback the caller sets. Confirm checks that both fields are filled. If one is
 * empty it shows a toast and keeps the dialog open; otherwise it reports code 0 with both strings
 * and dismisses. Cancel reports code 2 with nulls and dismisses. An optional "title" argument
 * replaces the layout's heading.
 */
package com.xd.xystudy.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.xd.xystudy.R;
import com.xd.xystudy.activity.BaseActivity;

public class ActivateDialog extends DialogFragment {

	private EditText pwdEdit;
	private EditText cardNoEdit;
	
	public interface ActivateCallback {

		/**
		 * @param resultCode 状态码 <br>
		 * 				0: success <br>
		 *  			2: cancel <br>
		 * @param cardno 激活卡号
		 * @param psw 激活密码
		 */
		void onResult(int resultCode, String cardno, String psw);
	}

	/**
	 * Set by the caller after construction and not kept in the argument Bundle, so it lives only
	 * as long as this instance.
	 */
	private ActivateCallback callback;

	public void setCallback(ActivateCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title style means the inflated layout supplies its own heading.
		this.setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// dialog背景设置为透明
		getDialog().getWindow()
				.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getDialog().getWindow().setGravity(Gravity.CENTER);
		// With a null root the attach flag has no effect, so the inflated layout itself is
		// returned as the dialog's content.
		View rootView = inflater.inflate(R.layout.dialog_activate, null, true);
		if (getArguments() != null
				&& getArguments().containsKey("title")) {
			TextView title = (TextView) rootView.findViewById(R.id.dialog_title);
			title.setText(getArguments().getString("title"));
		}
		cardNoEdit = (EditText)rootView.findViewById(R.id.activate_cardno);
		pwdEdit = (EditText)rootView.findViewById(R.id.activate_pwd);
		View confirm = rootView.findViewById(R.id.btn_confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The host activity must be a BaseActivity or this cast throws; it serves only as
				// the toast context.
				BaseActivity activity = (BaseActivity) getActivity();
				String cardno = cardNoEdit.getText().toString();
				String psw = pwdEdit.getText().toString();
				// The card number is checked first, and an empty field returns here with the
				// dialog still open for correction.
				if (TextUtils.isEmpty(cardno)) {
					Toast.makeText(activity, "请输入激活卡号", Toast.LENGTH_SHORT)
							.show();
					return;
				}
				if (TextUtils.isEmpty(psw)) {
					Toast.makeText(activity, "请输入激活密码", Toast.LENGTH_SHORT)
							.show();
					return;
				}
				// Both fields are non-empty here. A dialog the system restored has no callback.
				if (callback != null) {
					callback.onResult(0, cardno, psw);
				}
				ActivateDialog.this.dismiss();
			}
		});
		View cancel = rootView.findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					// Cancel sends nulls rather than whatever text was typed.
					callback.onResult(2, null, null);
				}
				ActivateDialog.this.dismiss();
			}
		});
		return rootView;
	}
}
