/*
 * Shows a picture to check inside a no-title dialog with a countdown. The caller passes the
 * picture bytes and an optional title as arguments, and sets the callback through setListener.
 * Confirm reports the tag layout's joined locations to the callback. Cancel reports with no data.
 * If the countdown runs out first, the hosting course activity is finished instead.
 */
package com.xd.xystudy.dialog;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.xd.xystudy.R;
import com.xd.xystudy.activity.BaseCourseActivity;
import com.xd.xystudy.base.AppConstants;
import com.xd.xystudy.ui.component.PictureTagLayout;

import java.util.List;

/**
 * 随机根据图片的文字判断对话框
 *
 */
public class RandomPictureCheckDilaog extends DialogFragment {
	private PictureTagLayout tagLayout ;
	private byte[] pictureData;
	private VerifyCallback listener;
	/**
	 * Cancelled by either button and in onDestroyView, so it cannot fire after the dialog is gone.
	 */
	private CountDownTimer timer ;
	private TextView counterText;
	
	/**
	 * Null or empty data is skipped, which leaves the layout's own background in place. This must
	 * run after tagLayout is looked up.
	 */
	private void showPicture(byte[] data) {
		if (data != null && data.length > 0) {
			Bitmap bitPic = BitmapFactory.decodeByteArray(
					data, 0, data.length);
			Drawable draw = new BitmapDrawable(bitPic);
			tagLayout.setBackgroundDrawable(draw);
		}
	}

	/**
	 * Sets the callback that receives the verification result.
	 *
	 * @param listener the callback
	 */
	public void setListener(VerifyCallback listener) {
		this.listener = listener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Makes the window transparent so only the inflated layout is drawn.
		this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getDialog().getWindow().setGravity(Gravity.CENTER); 
		View root = inflater.inflate(R.layout.dialog_random_chinese_check,
				null, true);
		if (getArguments() != null && getArguments().containsKey("title")) {
			((TextView) root.findViewById(R.id.dialog_title)).setText(getArguments()
					.getString("title"));
		}
		
		if (getArguments() != null && getArguments().containsKey("data")) {
			pictureData = getArguments().getByteArray("data");
		}
		
		counterText = (TextView) root.findViewById(R.id.tv_countertime);
		// The valid time is read in minutes from the rule, with null or empty falling back to "1".
		String minutes = !TextUtils.isEmpty(AppConstants.rule.verifyValidTime)?
				AppConstants.rule.verifyValidTime : "1";
		Log.e("info", "verifyValidTime:"+AppConstants.rule.verifyValidTime);
		// Integer.parseInt throws NumberFormatException if the value is not numeric. For example,
		// "2" gives 2 * 60 * 1000 = 120000 ms, counted down in one-second ticks.
		int valid = Integer.parseInt(minutes);
		valid = valid * 60 * 1000;
		timer = new CountDownTimer(valid, 1000) {
		     @Override
		     public void onTick(long millisUntilFinished) {
		    	 counterText.setText("剩余时间:" + millisUntilFinished / 1000 + "秒");
		     }
				
		     @Override
		     public void onFinish() {
		    	 // The host activity must be a BaseCourseActivity, or this cast fails.
		    	 Toast.makeText(getActivity(), "超过验证有效时间,请重新进入课件学习!", Toast.LENGTH_LONG).show();
		    	 ((BaseCourseActivity)getActivity()).finishWithResult();
		     }
		};
		timer.start();
		
		// Must be looked up before showPicture, which draws on it.
		tagLayout = (PictureTagLayout) root.findViewById(R.id.taglayout);
		showPicture(pictureData);
		root.findViewById(R.id.btn_confirm).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Stops the countdown first, so it cannot finish the activity after a
						// result was reported.
						if(timer != null) timer.cancel();
						List<String> locations = tagLayout.getLocations();
						// Every location is followed by "_", so ["a","b"] gives "a_b_" and an
						// empty list gives "".
						StringBuffer buffer = new StringBuffer();
						for(String location: locations){
							buffer.append(location);
							buffer.append("_");
						}
						// Code 0 means confirmed with the joined locations. Code 2 means cancelled
						// with null data. A check the system restored has no listener.
						if(listener != null) listener.onResult(0, buffer.toString());
						dismiss();
					}
				});
		root.findViewById(R.id.btn_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(timer != null) timer.cancel();
						if(listener != null) listener.onResult(2, null);
						dismiss();
					}
				});
		return root;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The countdown ends with the dialog, however it was closed.
		if(timer != null) timer.cancel();
	}

	/**
	 * 验证回调接口
	 *
	 */
	public interface VerifyCallback {
		void onResult(int code, String data);
	}

}
