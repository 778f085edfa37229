/*
 * Asks the learner to start a face-recognition check, reusing the random-check layout with its
 * code input hidden. Confirm launches CameraActivity through the host activity's
 * startActivityForResult, so the result reaches the activity, and the dialog stays open. The host
 * can then call showRecognizing to swap the buttons for a progress bar. Cancel cancels the
 * countdown, reports code 2 and dismisses. A CountdownTimer built from the rule's valid-time
 * minutes is paused in onStop and resumed in onResume; on finish it closes the course activity.
 */
package com.xd.xystudy.dialog;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.xd.xystudy.R;
import com.xd.xystudy.activity.BaseCourseActivity;
import com.xd.xystudy.activity.CameraActivity;
import com.xd.xystudy.base.AppConstants;
import com.xd.xystudy.timer.CountdownTimer;

public class FaceCheckDilaog extends DialogFragment {
	/**
	 * Kept so showRecognizing can reach the views, which means that method works only after
	 * onCreateView has run.
	 */
	private View rootView;
	/**
	 * Read from the "resultCode" argument and used as the request code when the camera is
	 * launched.
	 */
	private int requestCode;
	EditText inputCheck;


	public interface FaceCheckCallback {
		void onResult(int resultCode);
	}

	private FaceCheckCallback callback;
	private CountdownTimer countDown;

	public void showRecognizing() {
		TextView msg = (TextView)rootView.findViewById(R.id.dialog_msg);
		msg.setText("正在进行人脸识别...");
		rootView.findViewById(R.id.btn_confirm).setVisibility(View.GONE);
		rootView.findViewById(R.id.btn_cancel).setVisibility(View.GONE);
		rootView.findViewById(R.id.dialog_probar).setVisibility(View.VISIBLE);
	}

	public void setCallback(FaceCheckCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setStyle(STYLE_NO_TITLE, 0);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// dialog背景设置为透明
		getDialog().getWindow()
				.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getDialog().getWindow().setGravity(Gravity.CENTER);
		rootView = inflater.inflate(R.layout.dialog_random_check,
				null, true);
		if (getArguments() != null
				&& getArguments().containsKey("title")) {
			TextView title = (TextView) rootView.findViewById(R.id.dialog_title);
			title.setText(getArguments().getString("title"));
		}
		requestCode = getArguments().getInt("resultCode");


		// The default is 1 minute. A configured value is in minutes, e.g. "3" gives 3*60*1000 =
		// 180000 ms, and a non-numeric value makes parseInt throw NumberFormatException.
		int time =1;
		if (AppConstants.rule != null) {
			Log.e("info", "verifyValidTime:"+AppConstants.rule.verifyValidTime);
			 time = Integer.parseInt(!TextUtils.isEmpty(AppConstants.rule.verifyValidTime) ?
					 AppConstants.rule.verifyValidTime : "1");
		}
		countDown = new CountdownTimer(time*60*1000, 1000L) {
			@Override
			public void onTick(long millisUntilFinished, int percent) {
			}

			@Override
			public void onFinish() {
				// The host must be a BaseCourseActivity for this cast, and expiry ends the course
				// screen rather than only the dialog.
				Toast.makeText(getActivity(), "超过验证有效时间,请重新进入课件学习!", Toast.LENGTH_LONG).show();
				((BaseCourseActivity)getActivity()).finishWithResult();
			}
		};

		inputCheck = (EditText) rootView.findViewById(R.id.input_check);
		// The shared layout has a code input that this check does not use.
		inputCheck.setVisibility(View.GONE);
		TextView msg = (TextView) rootView.findViewById(R.id.dialog_msg);
		msg.setText("点击确定开启人脸识别验证（将开启手机前置摄像头，拍取正面人脸照片）");
		View confirm = rootView.findViewById(R.id.btn_confirm);

		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), CameraActivity.class);
				// The request goes through the activity, so the activity's onActivityResult
				// receives this requestCode.
				getActivity().startActivityForResult(intent,requestCode);
			}
		});

		View cancel = rootView.findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (countDown != null) {
					countDown.cancel();
				}
				// A dialog the system restored has no callback.
				if (callback != null) {
					callback.onResult(2);
				}
				FaceCheckDilaog.this.dismiss();
			}
		});
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (countDown != null) {
			countDown.resume();
		}
	}

	/**
	 * The timer is paused whenever the dialog stops, for instance while CameraActivity is in
	 * front, and resumed in onResume.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (countDown != null) {
			countDown.pause();
		}
	}
}
