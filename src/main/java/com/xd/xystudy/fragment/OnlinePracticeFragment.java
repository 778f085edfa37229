/*
 * Shows a menu of practice categories. Each of the nine buttons shares one listener, which reads
 * the button's String tag, splits it on "/" into a title and a type, and opens
 * QuestionTypeActivity with them as extras.
 */
package com.xd.xystudy.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.xd.xystudy.R;
import com.xd.xystudy.activity.QuestionTypeActivity;

/**
 * 在线练习
 */
public class OnlinePracticeFragment extends BaseFragment {

	/**
	 * Each tag must hold at least one slash; for example, "A/B" sends title "A" and type "B".
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String[] tags = ((String) v.getTag()).split("/");
			Intent intent = new Intent(getActivity(), QuestionTypeActivity.class);
			intent.putExtra("title", tags[0]);
			intent.putExtra("type", tags[1]);
			getActivity().startActivity(intent);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_online_practice, null, true);

		bindButtons(view);

		return view;

	}

	/**
	 * The buttons differ only by their tags, so adding a category needs only a tagged view and a
	 * line here.
	 */
	private void bindButtons(View view) {
		view.findViewById(R.id.btn_km01).setOnClickListener(clickListener);
		view.findViewById(R.id.btn_km04).setOnClickListener(clickListener);
		view.findViewById(R.id.btn_jxjy01).setOnClickListener(clickListener);
		view.findViewById(R.id.btn_jxjy02).setOnClickListener(clickListener);
		view.findViewById(R.id.btn_jxjy03).setOnClickListener(clickListener);
		view.findViewById(R.id.btn_jxjy04).setOnClickListener(clickListener);
		view.findViewById(R.id.btn_jxjy05).setOnClickListener(clickListener);
		view.findViewById(R.id.btn_syjy).setOnClickListener(clickListener);
		view.findViewById(R.id.btn_mfjy).setOnClickListener(clickListener);
	}

}
