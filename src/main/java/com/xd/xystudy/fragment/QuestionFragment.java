/*
 * Renders one question page from the "question", "position" and "mode" arguments. The question
 * text gets a type label prefix, and its options are drawn and checked by an OptionList. When an
 * answer is wrong, OptionList calls back with the question position, and the fragment asks its
 * hosting practice activity to show the analysis for it. An optional image is loaded below the
 * question, and showRightAnswer lets the host reveal the correct option.
 */
package com.xd.xystudy.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.xd.xystudy.R;
import com.xd.xystudy.activity.OnlinePracticeActivity;
import com.xd.xystudy.activity.OnlinePracticeCourseActivity;
import com.xd.xystudy.bean.QuestioneDto;
import com.xd.xystudy.http.RequestFactory;
import com.xd.xystudy.ui.component.OptionList;

public class QuestionFragment extends BaseFragment {

	private QuestioneDto question;

	private TextView questionView;
	
	private OptionList optionList;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_question, null, true);

		initViews(view);

		return view;

	}

	private void initViews(View view) {
		
		imageOptions =
				new DisplayImageOptions.Builder().showStubImage(R.drawable.ic_loading_def).showImageForEmptyUri(R.drawable.ic_loading_def)
				.cacheInMemory(true).cacheOnDisc(true).build();

		question = (QuestioneDto) getArguments().getSerializable("question");
		// The page position is stored on the question object before that object is handed to
		// OptionList.
		question.position = getArguments().getInt("position");

		questionView = (TextView) view.findViewById(R.id.question);
		// Type 1 is single choice, 2 multiple choice and 3 true or false; any other type also
		// falls back to the single-choice label.
		String typeLabel = "(单选)";
		if (question.type == 1) {
			typeLabel = "(单选)";
		} else if (question.type == 2) {
			typeLabel = "(多选)";
		} else if (question.type == 3) {
			typeLabel = "(判断)";
		}
		questionView.setText(String.format("%s%s", typeLabel, question.question));
		optionList = (OptionList) view.findViewById(R.id.option_list);
		optionList.setQuestion(question);
		// The "mode" argument sets how OptionList behaves for this practice.
		optionList.setPracticeType(getArguments().getInt("mode"));
		optionList.setOnAnswerWrongListener(new OptionList.OnAnswerWrongListener() {
			@Override
			public void onAnswerWrong(int questionPosition) {
				// Only the two practice activities respond; under any other host a wrong answer
				// shows no analysis.
				FragmentActivity activity = getActivity();
				if (activity instanceof OnlinePracticeActivity) {
					((OnlinePracticeActivity) activity).showAnalysis(questionPosition);
				} else if (activity instanceof OnlinePracticeCourseActivity) {
					((OnlinePracticeCourseActivity) activity).showAnalysis(questionPosition);
				}
			}
		});

		ImageView imgView = (ImageView) view.findViewById(R.id.img);
		// The image view is hidden when there is no image. Otherwise imgurl is appended to the
		// study site address.
		if (!TextUtils.isEmpty(question.imgurl)) {
			imgView.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(String.format("%s%s", RequestFactory.serverUrl("http://study.example/"), question.imgurl), imgView, imageOptions);
		}else {
			imgView.setVisibility(View.GONE);
		}
	}

	/**
	 * 显示正确答案
	 */
	public void showRightAnswer(){
		// Works only after onCreateView has run, because optionList is assigned in initViews.
		optionList.showRight();
	}
}
