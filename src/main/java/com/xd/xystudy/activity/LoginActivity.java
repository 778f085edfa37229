/*
 * Collects an ID number and password, submits a LoginTask tagged with SEQ_1, and reacts to its
 * result. onBtnClick checks the input, shows a blocking progress dialog and submits the task.
 * deliverResult wraps the returned ApiRequest in a Message and posts it to handler. handleMessage2
 * then closes the dialog and, on success, saves the settings and credentials, publishes the
 * student and token in AppConstants, opens MainActivity and posts a LoginEvent. The username and
 * password fields are captured at submit time and read again when the result arrives.
 */
package com.xd.xystudy.activity;

import de.greenrobot.event.EventBus;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.xd.xystudy.R;
import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.base.AppConstants;
import com.xd.xystudy.bean.StudentInfo;
import com.xd.xystudy.model.LoginEvent;
import com.xd.xystudy.task.LoginTask;
import com.xd.xystudy.timer.LoginPrefs;
import com.xd.xystudy.timer.UserDataCache;
import com.xd.xystudy.ui.component.TitleBar;

public class LoginActivity extends BaseActivity {

    private EditText loginNameEdit, loginPwdEdit;
    private ActivityHandler<LoginActivity> handler;
    private String username;
    private String password;
    private ProgressDialog progressDialog;

    /**
     * Must run after setContentView because it looks views up. It also creates handler, so the
     * handler exists before any task result is delivered. The checkbox and name field are
     * prefilled from LoginPrefs.
     */
    private void initViews() {
        handler = new ActivityHandler<LoginActivity>(this);
        TitleBar titleBar = (TitleBar) findViewById(R.id.login_titlebar);
        titleBar.setDisplayName("学员登录", TitleBar.TitleBarStyle.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.this.finish();
            }
        });

        CheckBox autoLogin = (CheckBox) findViewById(R.id.auto_login);
        autoLogin.setChecked(LoginPrefs.isAutoLogin(getApplicationContext()));
        loginNameEdit = (EditText) findViewById(R.id.login_name);
        if (!TextUtils.isEmpty(LoginPrefs.getUserName(getApplicationContext()))) {
            loginNameEdit.setText(LoginPrefs.getUserName(getApplicationContext()));
        }
        loginPwdEdit = (EditText) findViewById(R.id.login_pwd);
    }

    @Override
    protected void deliverResult(ApiRequest request) {

        // 封装加载结果的Message对象
        Message msg = new Message();
        // resultCode becomes what, so handleMessage2 can tell which task answered; onBtnClick sets
        // it to SEQ_1.
        msg.what = request.resultCode;
        msg.obj = request;
        handler.sendMessage(msg);
    }

    @Override
    void handleMessage2(BaseActivity activity, Message msg) {
        // The base class sees every message first; only SEQ_1 results are handled below.
        super.handleMessage2(activity, msg);
        if (msg.what == AppConstants.SEQ_1) {
            // The dialog is dismissed on both success and failure, and nulled so the next submit
            // creates a fresh one.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            ApiRequest request = (ApiRequest) msg.obj;
            if (request.success) {
                // The checkbox is read when the result arrives, not when the button was pressed.
                LoginPrefs.saveAutoLogin(getApplicationContext(), ((CheckBox) findViewById(R.id.auto_login)).isChecked());
                // These are the values captured in onBtnClick, not whatever the fields hold now.
                LoginPrefs.savePassword(getApplicationContext(), password);
                LoginPrefs.saveUserName(getApplicationContext(), username);
                StudentInfo user = (StudentInfo) request.items;
                AppConstants.student=user;
                // If items is null, sessionToken becomes null and the cache update below is
                // skipped.
                AppConstants.sessionToken=user != null ? user.token : null;
                // 更新本地用户信息
                if (user != null) {
                    UserDataCache.saveStudentInfo(user);
                }

                Intent intent = new Intent(this, MainActivity.class);
                // CLEAR_TOP closes any activities above an existing MainActivity in the back
                // stack, including this one if it sits there.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("state", "loginSuccess");
                startActivity(intent);

				EventBus.getDefault().post(new LoginEvent());

            } else {
                // The error is shown as number and text joined by a colon, e.g. errorNum 3 and
                // errorInfo "x" give "3:x".
                Toast.makeText(this, String.format("%d:%s", request.errorNum, request.errorInfo),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /***
     * 点击事件
     */
    public void onBtnClick(View v) {
        switch (v.getId()) {
            case R.id.btn_tologin:
                username = loginNameEdit.getText().toString();
                // The name is checked first; an empty name stops before the password field is even
                // read.
                if (TextUtils.isEmpty(username)) {
                    Toast.makeText(this, "账户不能为空,请重新输入", Toast.LENGTH_SHORT).show();
                } else {
                    password = loginPwdEdit.getText().toString();
                    if (TextUtils.isEmpty(password)) {
                        Toast.makeText(this, "密码不能为空,请重新输入", Toast.LENGTH_SHORT).show();
                    } else {
                        // The dialog is not cancelable, so input stays blocked until
                        // handleMessage2 dismisses it.
                        progressDialog = ProgressDialog.show(LoginActivity.this, null, "正在登录...", false, false);
                        LoginTask loginTask = new LoginTask(this);
                        loginTask.resultCode = AppConstants.SEQ_1;
                        LoginTask.LoginRequest param = new LoginTask.LoginRequest();
                        param.idNumber = username;
                        param.password = password;
                        loginTask.params = param;
                        loginTask.submit();
                    }
                }
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initViews();
    }
}
