/*
 * Asks the learner to retype a random four-digit code shown in the dialog before a time limit runs
 * out. A CountdownTimer started in onCreateView runs for the rule's verifyValidTime minutes. It is
 * paused in onStop and resumed in onResume, and on finish it shows a toast and finishes the course
 * activity. Confirm rejects empty or mismatching input with a toast; a match cancels the timer,
 * reports code 0 and dismisses. Cancel cancels the timer, reports code 2 and dismisses.
 */
package com.xd.xystudy.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.xd.xystudy.R;
import com.xd.xystudy.activity.BaseActivity;
import com.xd.xystudy.activity.BaseCourseActivity;
import com.xd.xystudy.base.AppConstants;
import com.xd.xystudy.timer.CountdownTimer;

public class RandomCheckDilaog extends DialogFragment {
    EditText codeInput;
    /**
     * The code the learner must type; it is drawn once per onCreateView.
     */
    long checkCode;

    public interface RandomCheckCallback {
        void onResult(int resultCode);
    }

    private RandomCheckCallback callback;
    private CountdownTimer countDown;

    public void setCallback(RandomCheckCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // dialog背景设置为透明
        getDialog().getWindow()
                .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setGravity(Gravity.CENTER);
        View rootView = inflater.inflate(R.layout.dialog_random_check,
                null, true);
        if (getArguments() != null
                && getArguments().containsKey("title")) {
            TextView title = (TextView) rootView.findViewById(R.id.dialog_title);
            title.setText(getArguments().getString("title"));
        }

        // AppConstants.rule must be set before this dialog is shown, since it is read here without
        // a null check.
        Log.e("info", "verifyValidTime:"+AppConstants.rule.verifyValidTime);
        // Minutes become milliseconds: "2" gives 2*60*1000 = 120000 ms. An empty value falls back
        // to 1 minute, and a non-numeric one makes parseInt throw.
        int time = Integer.parseInt(!TextUtils.isEmpty(AppConstants.rule.verifyValidTime) ?
                AppConstants.rule.verifyValidTime : "1");
        countDown = new CountdownTimer(time*60*1000, 1000L) {
            @Override
            public void onTick(long millisUntilFinished, int percent) {
            }

            @Override
            public void onFinish() {
                // The host must be a BaseCourseActivity, and the timeout ends the whole course
                // screen, not just this dialog.
                Toast.makeText(getActivity(), "超过验证有效时间,请重新进入课件学习!", Toast.LENGTH_LONG).show();
                ((BaseCourseActivity)getActivity()).finishWithResult();
            }
        }.start();

        codeInput = (EditText) rootView.findViewById(R.id.input_check);
        TextView msg = (TextView) rootView.findViewById(R.id.dialog_msg);
        // Math.random() is in [0,1), so the code falls in 1000..9999; e.g. 0.5 gives 4499.5+1000 =
        // 5499.5, rounded to 5500.
        checkCode = Math.round(Math.random()*8999+1000);
        // Shown as plain digits in the same string form the comparison below uses.
        msg.setText(checkCode+"");
        View confirm = rootView.findViewById(R.id.btn_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity activity = (BaseActivity) getActivity();
                String inputCode = codeInput.getText().toString();
                if (TextUtils.isEmpty(inputCode)) {
                    Toast.makeText(activity, "请输入验证码",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // The match is on exact strings, so leading spaces or zeros fail, and a wrong code
                // leaves the dialog and timer running.
                if (!inputCode.equals(checkCode+"")) {
                    Toast.makeText(activity, "输入的验证码错误",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // The timer is cancelled before reporting so its finish cannot close the activity
                // after a correct answer.
                if (countDown != null) {
                    countDown.cancel();
                }
                if (callback != null) {
                    callback.onResult(0);
                }
                RandomCheckDilaog.this.dismiss();
            }
        });
        View cancel = rootView.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving the check also cancels the countdown, so the timeout cannot fire
                // afterwards.
                if (countDown != null) {
                    countDown.cancel();
                }
                if (callback != null) {
                    callback.onResult(2);
                }
                RandomCheckDilaog.this.dismiss();
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (countDown != null) {
            countDown.resume();
        }
    }

    /**
     * Paused when the dialog stops and resumed in onResume.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (countDown != null) {
            countDown.pause();
        }
    }
}
