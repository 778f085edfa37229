/*
 * Shows an exam result, read from the argument Bundle in bindResults: a pass or fail icon and
 * message, questions answered, wrong answers, time used and score. A pass is any score at or above
 * "passScore". The continue and exit buttons both report to the same actionListener, which must
 * tell them apart by the clicked view. Constructing with showContinue false hides the continue
 * button.
 */
package com.xd.xystudy.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xd.xystudy.R;

public class ExamScoreDialog extends DialogFragment {

	private View.OnClickListener actionListener;
	/**
	 * Defaults to true, so the no-arg constructor keeps the continue button.
	 */
	private boolean showContinue = true;

	public ExamScoreDialog() {
		super();
	}
	
	public ExamScoreDialog(boolean showContinue) {
		this.showContinue = showContinue;
	}

	public void setActionListener(View.OnClickListener listener) {
		this.actionListener = listener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// A transparent window background, so only the layout's own background shows.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		View rootView = inflater
				.inflate(R.layout.dialog_exam_score, null, true);
		bindResults(rootView);
		return rootView;
	}

	/**
	 * getInt returns 0 for an absent key, so a missing passScore makes every non-negative score a
	 * pass.
	 */
	private void bindResults(View rootView) {
		Bundle args = getArguments();
		int passScore = args.getInt("passScore");
		int sumQuestions = args.getInt("answeredSum");
		int rightQuestions = args.getInt("rightSum");
		String useTime = args.getString("time");
		int score = args.getInt("score");
		
		ImageView icon = (ImageView)rootView.findViewById(R.id.ic_exam_state);
		TextView sumText = (TextView)rootView.findViewById(R.id.exam_sum);
		TextView wrongText = (TextView)rootView.findViewById(R.id.exam_wrong_sum);
		TextView timeText = (TextView)rootView.findViewById(R.id.exam_time_sum);
		TextView scoreText = (TextView)rootView.findViewById(R.id.exam_score);
		TextView scoreDesc = (TextView)rootView.findViewById(R.id.exam_score_desc);
		
		// Example: score 60 with passScore 60 is a pass and 59 is a fail; the same test picks the
		// description text below.
		icon.setImageResource(score >= passScore ? R.drawable.ic_exam_success : R.drawable.ic_exam_fail);
		sumText.setText(String.format("共做题:%d题", sumQuestions));
		// Wrong count is answered minus right: 20 answered and 17 right shows 3.
		wrongText.setText(String.format("共错题:%d题", sumQuestions - rightQuestions));
		timeText.setText(String.format("共用时:%s", useTime));
		scoreText.setText(String.format("%d分", score));
		scoreDesc.setText(score >= passScore ? "恭喜您考试及格" : "请继续努力学习理论知识");
		// GONE also frees the button's layout space; its click listener is still attached below.
		if (!this.showContinue) {
			rootView.findViewById(R.id.btn_continue).setVisibility(View.GONE);
		}
		rootView.findViewById(R.id.btn_continue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (actionListener != null) {
					actionListener.onClick(v);
				}
			}
		});
		
		// Neither button dismisses the dialog; that is left to the listener.
		rootView.findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (actionListener != null) {
					actionListener.onClick(v);
				}
			}
		});
	}
	
}
