/*
 * Collects a feedback message and a phone or email contact from a form, checks them, and submits
 * them through a FeedbackTask while a blocking progress dialog is shown. The task's result comes
 * back through deliverResult, which posts it to this activity's handler. handleMessage2 then
 * dismisses the dialog and reports success or failure. On success it schedules a private message
 * that closes the screen. The handler is created in initTitleBar, so onCreate must call that
 * before any submission can deliver a result.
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
import com.xd.xystudy.task.FeedbackTask;
import com.xd.xystudy.ui.component.TitleBar;

import java.util.regex.Pattern;

public class UserSuggestActivity extends BaseActivity {
    private ActivityHandler<UserSuggestActivity> suggestHandler;
    private ProgressDialog progressDialog;

    /**
     * 初始化标题
     */
    private void initTitleBar() {
        // Created here rather than in onCreate; deliverResult and the delayed close both use this
        // handler, so it must exist before any request finishes.
        suggestHandler = new ActivityHandler<UserSuggestActivity>(this);
        TitleBar titleBar = (TitleBar) findViewById(R.id.user_suggest_titlebar);
        titleBar.setDisplayName("用户反馈", TitleBar.TitleBarStyle.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void deliverResult(ApiRequest request) {
        Message msg = new Message();
        // The request's resultCode becomes msg.what, so a task tagged SEQ_18 in onBtnClick is
        // routed to the matching branch of handleMessage2.
        msg.what = request.resultCode;
        msg.obj = request;
        suggestHandler.sendMessage(msg);
    }

    @Override
    void handleMessage2(BaseActivity activity, Message msg) {
        super.handleMessage2(activity, msg);
        if (msg.what == AppConstants.SEQ_18) {
            // The dialog is nulled after dismissal, so a repeated or late SEQ_18 message skips
            // this step instead of dismissing twice.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            ApiRequest request = (ApiRequest) msg.obj;
            if (request.success) {
                Toast.makeText(UserSuggestActivity.this, "提交成功,感谢您的来信", Toast.LENGTH_SHORT).show();
                // -1 is a local code handled by the else-if branch below; the 2000 ms delay lets
                // the toast show before the activity finishes.
                suggestHandler.sendEmptyMessageDelayed(-1, 2000);
            } else {
                Toast.makeText(UserSuggestActivity.this, "提交失败,请重试", Toast.LENGTH_SHORT).show();
            }
        } else if (msg.what == -1) {
            finish();
        }
    }

    /**
     * 验证手机格式
     */
    public boolean isValidPhone(String number) {
        //matches():字符串是否在给定的正则表达式匹配
        return Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$").matcher(number).matches();

    }

    /**
     * 判断Email地址是否合理
     *
     * @return true合理 false不合理
     */
    public boolean isValidEmail(String email) {
        String emailPattern ="^[a-zA-Z0-9]+([\\_|\\-|\\.]?[a-zA-Z0-9])*\\@[a-zA-Z0-9]+([\\_|\\-|\\.]?[a-zA-Z0-9])*\\.[a-zA-Z]{2,3}$";
        return Pattern.compile(emailPattern).matcher(email).matches();
    }

    /**
     * 提交反馈
     */
    public void onBtnClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.submit) {
            EditText suggestText = (EditText) findViewById(R.id.suggest_msg); // 建议内容
            EditText contactEdit = (EditText) findViewById(R.id.suggest_telormail); // 联系方式
            String msg = suggestText.getText().toString();
            String contact = contactEdit.getText().toString();
            if (TextUtils.isEmpty(msg)) {
                Toast.makeText(UserSuggestActivity.this, "请输入您的问题或建议", Toast.LENGTH_LONG).show();
            } else if (TextUtils.isEmpty(contact)) {
                Toast.makeText(UserSuggestActivity.this, "请输入您的联系方式", Toast.LENGTH_LONG).show();
            } else if (! isValidPhone(contact) && ! isValidEmail(contact)) {
                Toast.makeText(UserSuggestActivity.this, "错误的邮箱或手机号码,请重新输入", Toast.LENGTH_LONG).show();
            } else {//提交问题
                // Not cancelable, so the user cannot tap submit again until handleMessage2
                // dismisses it.
                progressDialog = ProgressDialog.show(this, null, "正在提交...", false, false);
                FeedbackTask task = new FeedbackTask(this);
                task.resultCode = AppConstants.SEQ_18;
                FeedbackTask.FeedbackParams params = new FeedbackTask.FeedbackParams();
                params.message = msg;
                params.contact = contact;
                task.params = params;
                task.submit();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initTitleBar calls findViewById, or the title bar lookup
        // would return null.
        setContentView(R.layout.activity_user_suggest);
        initTitleBar();
    }

}
