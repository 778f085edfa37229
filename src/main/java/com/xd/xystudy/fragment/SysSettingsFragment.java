/*
 * Settings screen with four entries that share one click listener, which dispatches on the view
 * id. About, help and suggestions each open their own activity, while the update entry submits a
 * VersionCheckTask tagged with SEQ_26. That task is built with the hosting activity cast to
 * MainActivity, so this fragment must live in MainActivity.
 */
package com.xd.xystudy.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.xd.xystudy.R;
import com.xd.xystudy.activity.AboutActivity;
import com.xd.xystudy.activity.AppSystemHelpActivity;
import com.xd.xystudy.activity.MainActivity;
import com.xd.xystudy.activity.UserSuggestActivity;
import com.xd.xystudy.base.AppConstants;
import com.xd.xystudy.task.VersionCheckTask;

/**
 * 系统设置
 */
public class SysSettingsFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sys_settings, null, true);

		view.findViewById(R.id.about_us).setOnClickListener(clickListener);
		view.findViewById(R.id.about_help).setOnClickListener(clickListener);
		view.findViewById(R.id.about_suggest).setOnClickListener(clickListener);
		view.findViewById(R.id.about_update).setOnClickListener(clickListener);
		
		return view;

	}

	/**
	 * Set as a field initializer, so it exists before onCreateView attaches it to the four
	 * entries.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.about_us:
				Intent intent1 = new Intent(getActivity(), AboutActivity.class);
				getActivity().startActivity(intent1);
				break;
			case R.id.about_help://系统帮助
				Intent intent = new Intent(getActivity(), AppSystemHelpActivity.class);
				getActivity().startActivity(intent);
				break;
			case R.id.about_suggest://意见留言
				Intent intent2 = new Intent(getActivity(), UserSuggestActivity.class);
				getActivity().startActivity(intent2);
				break;
			case R.id.about_update:
				// The cast requires the host to be MainActivity; SEQ_26 marks the task's result.
				VersionCheckTask versionCheckTask = new VersionCheckTask((MainActivity) getActivity());
				versionCheckTask.resultCode = AppConstants.SEQ_26;
				versionCheckTask.submit();
				break;
			default:
				break;
			}
		}
	};

}
