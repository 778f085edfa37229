/*
 * Changes the logged-in student's password. onBtnClick checks that all three fields are filled and
 * that both new entries match, then submits a PasswordChangeTask tagged SEQ_22 behind a
 * non-cancelable progress dialog. deliverResult posts the reply to messageHandler, and
 * handleMessage2 closes the dialog. On success it updates a stored password and finishes; on
 * failure it shows the error text.
 */
package com.xd.xystudy.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.xd.xystudy.R;
import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.base.AppConstants;
import com.xd.xystudy.task.PasswordChangeTask;
import com.xd.xystudy.timer.LoginPrefs;
import com.xd.xystudy.ui.component.TitleBar;

public class ModifyPwdActivity extends BaseActivity {

	private ActivityHandler<ModifyPwdActivity> messageHandler;
	private EditText oldPwdInput, newPwdInput, newPwdAgainInput;

	private ProgressDialog progressDialog;

	private void initViews() {
		messageHandler = new ActivityHandler<>(this);
		TitleBar titleBar = (TitleBar) findViewById(R.id.modify_pwd_titlebar);
		titleBar.setDisplayName("修改密码", TitleBar.TitleBarStyle.back,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		oldPwdInput = (EditText) findViewById(R.id.old_pwd);
		newPwdInput = (EditText) findViewById(R.id.new_pwd);
		newPwdAgainInput = (EditText) findViewById(R.id.new_pwd_again);
	}

	@Override
	protected void deliverResult(ApiRequest request) {

		Message msg = new Message();
		msg.what = request.resultCode;
		msg.obj = request;
		this.messageHandler.sendMessage(msg);
	}

	@Override
	void handleMessage2(BaseActivity context, Message msg) {
		super.handleMessage2(context, msg);

		// Only SEQ_22 replies are handled here, after the base handling.
		if (msg.what == AppConstants.SEQ_22) {

			if (progressDialog != null && progressDialog.isShowing()) {

				progressDialog.dismiss();
				progressDialog = null;
			}

			ApiRequest request = (ApiRequest) msg.obj;

			if (request.success) {

				// A saved password is replaced so the next auto-login uses the new one.
				if (!TextUtils.isEmpty(LoginPrefs.getPassword(getApplicationContext()))) {
					LoginPrefs.savePassword(getApplicationContext(),
							((PasswordChangeTask.PasswordRequest) request.params).newPassword);
				}
				Toast.makeText(this, "密码修改成功", Toast.LENGTH_SHORT).show();
				finish();
			} else {

				// The error text is appended straight after the fixed prefix, with no separator.
				Toast.makeText(this, String.format("密码修改失败%s", request.errorInfo),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Checks run in field order and stop at the first problem. Example: old "a", new "b", again
	 * "c" passes the empty checks and fails on the mismatch.
	 */
	public void onBtnClick(View view) {
		String oldPwd = oldPwdInput.getText().toString();
		if (TextUtils.isEmpty(oldPwd)) {
			Toast.makeText(this, "请输入旧密码", Toast.LENGTH_SHORT).show();
			return;
		}
		String newPwd = newPwdInput.getText().toString();
		if (TextUtils.isEmpty(newPwd)) {
			Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show();
			return;
		}
		String newPwdAgain = newPwdAgainInput.getText().toString();
		if (TextUtils.isEmpty(newPwdAgain)) {
			Toast.makeText(this, "请再次输入新密码", Toast.LENGTH_SHORT).show();
			return;
		}
		if (!newPwd.equals(newPwdAgain)) {
			Toast.makeText(this, "新密码与确认密码不一致", Toast.LENGTH_LONG).show();
			return;
		}

		// Not cancelable, so the user waits for the SEQ_22 reply.
		progressDialog = ProgressDialog.show(this, null, "提交请求...", false,
				false);
		PasswordChangeTask task = new PasswordChangeTask(this);
		task.resultCode = AppConstants.SEQ_22;
		final PasswordChangeTask.PasswordRequest request = new PasswordChangeTask.PasswordRequest();
		// Uses the cached student's id. The confirmation entry is sent, and after the check it
		// equals newPwd.
		request.id = AppConstants.student.id;
		request.oldPassword = oldPwd;
		request.newPassword = newPwdAgain;
		
		task.params = request;
		task.submit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_pwd);
		initViews();
	}
}
