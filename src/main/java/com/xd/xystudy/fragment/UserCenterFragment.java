/*
 * Builds the user-center screen and routes every tap through one listener that switches on the
 * view id. The favorites and wrong-question entries count rows in their local databases and open
 * OnlinePracticeActivity only when at least one exists, passing type, title and mode extras.
 * Logout goes through a confirmation dialog that clears the saved password, the static session
 * fields and the cached student and rule, then restarts MainActivity. onCreateView reads
 * AppConstants.student, so a student must already be set.
 */
package com.xd.xystudy.fragment;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.xd.xystudy.R;
import com.xd.xystudy.activity.MainActivity;
import com.xd.xystudy.activity.OnlinePracticeActivity;
import com.xd.xystudy.activity.TrainDetailActivity;
import com.xd.xystudy.activity.TrainRecordActivity;
import com.xd.xystudy.activity.UserInfoActivity;
import com.xd.xystudy.base.AppConstants;
import com.xd.xystudy.bean.RuleDto;
import com.xd.xystudy.bean.StudentInfo;
import com.xd.xystudy.database.FavoriteQuestionDb;
import com.xd.xystudy.database.WrongQuestionDb;
import com.xd.xystudy.dialog.MyAlertDilaog;
import com.xd.xystudy.timer.LoginPrefs;
import com.xd.xystudy.timer.UserDataCache;

import java.io.File;

public class UserCenterFragment extends BaseFragment {
	/**
	 * One listener instance is shared by the six views wired in onCreateView; an id not matched
	 * below is ignored.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if(id == R.id.user_center_favs) {
				//收藏
				if(FavoriteQuestionDb.getInstance(getActivity().getApplicationContext()).countAll() <= 0) {
					// A count of zero or less shows a toast and returns, so the practice screen
					// never opens on an empty favorites set.
					Toast.makeText(getActivity(), "暂未收藏任何题目", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(getActivity(), OnlinePracticeActivity.class);
				intent.putExtra("type", "my_collect");
				intent.putExtra("title", "我的收藏");
				intent.putExtra("mode",6);
				startActivity(intent);
			}else if(id == R.id.user_center_wrongs) {
				//错题
				if(WrongQuestionDb.getInstance(getActivity().getApplicationContext()).countAll() <= 0) {
					// Same guard for wrong questions; this launch passes my_wrongs and mode 7,
					// where the favorites launch passes my_collect and 6.
					Toast.makeText(getActivity(), "暂无错题", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(getActivity(), OnlinePracticeActivity.class);
				intent.putExtra("type", "my_wrongs");
				intent.putExtra("title", "错题集");
				intent.putExtra("mode",7);
				startActivity(intent);
			}else if(id == R.id.user_center_learning_records) {
				//学习记录
				Intent intent = new Intent(getActivity(), TrainDetailActivity.class);
				startActivity(intent);
			}else if(id == R.id.user_center_drive_records) {
				//行车记录
				Intent intent = new Intent(getActivity(), TrainRecordActivity.class);
				startActivity(intent);
			}else if(id == R.id.user_center_info) {
				//基本信息
				Intent intent = new Intent(getActivity(), UserInfoActivity.class);
				startActivity(intent);
			}else if(id == R.id.btn_tologinout) {
				MyAlertDilaog dialog = new MyAlertDilaog();
				// Clearing runs only inside this callback and only when the clicked view is
				// btn_confirm; any other button leaves the login untouched.
				dialog.setListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(v.getId() == R.id.btn_confirm) {
							
							//清空密码
							LoginPrefs.savePassword(getActivity().getApplicationContext(),"");
							AppConstants.sessionToken=null;
							AppConstants.rule=null;
							AppConstants.student = null;
							UserDataCache.saveStudentInfo(null);
							UserDataCache.saveRuleDto(null);
							
							getActivity().finish();
							Intent intent = new Intent(getActivity(), MainActivity.class);
							getActivity().startActivity(intent);
						}
					}
				});
				Bundle args = new Bundle();
				args.putString("title", "温馨提示");
				args.putString("msg", "确定注销当前登录用户?");
				dialog.setArguments(args);
				FragmentTransaction ft=getChildFragmentManager().beginTransaction();
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				dialog.show(ft, "df");
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With a null parent the true attach flag has no effect, and the layout root itself is
		// returned.
		View view = inflater.inflate(R.layout.fragment_user_center, null,true);
		view.findViewById(R.id.user_center_favs).setOnClickListener(clickListener);
		view.findViewById(R.id.user_center_wrongs).setOnClickListener(clickListener);
		view.findViewById(R.id.user_center_learning_records).setOnClickListener(clickListener);
		view.findViewById(R.id.user_center_drive_records).setOnClickListener(clickListener);
		view.findViewById(R.id.user_center_info).setOnClickListener(clickListener);
		view.findViewById(R.id.btn_tologinout).setOnClickListener(clickListener);
		ImageView photo = (ImageView) view.findViewById(R.id.user_photo);
		// An in-memory facePhoto wins; otherwise faceUrl is decoded as a local file path only if
		// that file exists, else the layout's default image stays.
		if(AppConstants.student.facePhoto != null) {
			photo.setImageBitmap(AppConstants.student.facePhoto);
		}else if(!TextUtils.isEmpty(AppConstants.student.faceUrl)) {
			File file = new File(AppConstants.student.faceUrl);
			if(file.exists()) {
				photo.setImageBitmap(BitmapFactory.decodeFile(AppConstants.student.faceUrl));
			}
		}
		return view;
	}



}
