/*
 * Fills seven text views with labelled fields of the student held in AppConstants.student, and its
 * button handler opens ModifyPwdActivity.
 */
package com.xd.xystudy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.xd.xystudy.R;
import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.base.AppConstants;
import com.xd.xystudy.bean.StudentInfo;
import com.xd.xystudy.ui.component.TitleBar;

/**
 * 基本信息:显示当前登录学员的资料,可进入修改密码
 */
public class UserInfoActivity extends BaseActivity {

	/**
	 * This screen sends no requests.
	 */
	@Override
	protected void deliverResult(ApiRequest request) {
	}

	public void onBtnClick(View view) {
		startActivity(new Intent(this, ModifyPwdActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		TitleBar titleBar = (TitleBar) findViewById(R.id.user_info_titlebar);
		titleBar.setDisplayName("基本信息", TitleBar.TitleBarStyle.back,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		// AppConstants.student must already be set, since every field is read from it directly.
		StudentInfo student = AppConstants.student;
		// ids and lines are paired by index, so a new field means adding to both arrays at the
		// same position; the loop runs over ids.length.
		int[] ids = {R.id.info_name, R.id.info_sex, R.id.info_idnum, R.id.info_phone,
				R.id.info_mail, R.id.info_address, R.id.info_last_login};
		String[] lines = {"姓名:" + student.name, "性别:" + student.sex, "身份证号:" + student.idNumber,
				"手机号码:" + student.phone, "邮箱:" + student.mail, "地址:" + student.address,
				"上次登录:" + student.lastLoginTime};
		for (int i = 0; i < ids.length; i++) {
			((TextView) findViewById(ids[i])).setText(lines[i]);
		}
	}
}
