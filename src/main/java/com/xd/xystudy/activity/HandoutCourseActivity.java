/*
 * Shows a course's handouts as swipeable image pages and gates study time behind verification: a
 * sign-in check when the screen opens, a random check from onAlarmReceived, and a sign-out check
 * from the check-out button or the stopAlarmWithMessage dialog. AppConstants.rule.autoVerifyStyle
 * picks the kind of check. Styles "2" and "3" request a picture code, which is shown and checked
 * in the SEQ_9 and SEQ_10 branches. Styles "1" and "4" open the face-check dialog, "6" sends the
 * captured face straight to the server, and any other value runs live capture followed by
 * verifyFace. Every path shares actionType and remainingVerifyTimes: each entry point sets the
 * action and resets the count before prompting, and failures loop back through showRetryVerify
 * until the count runs out. Server replies go through deliverResult and are sorted in
 * handleMessage2 by result code and SignInTask type, which start, resume or stop the inherited
 * course timer.
 */
package com.xd.xystudy.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.cloudwalk.libproject.callback.ResultCallBack;
import cn.cloudwalk.libproject.util.Base64Util;

import com.xd.xystudy.R;
import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.base.AppConstants;
import com.xd.xystudy.bean.CoursewareDto;
import com.xd.xystudy.dialog.FaceCheckDilaog;
import com.xd.xystudy.dialog.MyAlertDilaog1;
import com.xd.xystudy.dialog.RandomPictureCheckDilaog;
import com.xd.xystudy.face.FaceService;
import com.xd.xystudy.fragment.BaseFragment;
import com.xd.xystudy.fragment.ImageFragment;
import com.xd.xystudy.model.FinishEvent;
import com.xd.xystudy.task.ImageTask;
import com.xd.xystudy.task.SignInTask;
import com.xd.xystudy.task.ValidateCodeTask;
import com.xd.xystudy.timer.BitmapUtils;
import com.xd.xystudy.timer.DeviceUtil;
import com.xd.xystudy.ui.component.BaseFragmentPagerAdapter;
import com.xd.xystudy.ui.component.TitleBar;
import com.xd.xystudy.ui.component.TransformViewPager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class HandoutCourseActivity extends BaseCourseActivity {

    /**
     * Holds the timer digits; it is hidden when there is no session token, since no sign-in or
     * timing happens then.
     */
    private View timerContainer;
    /**
     * Set only when the courseware has a handouts list; it stays 0 otherwise.
     */
    private int handoutCount;
    /**
     * Created in initView; deliverResult posts every finished ApiRequest here instead of handling
     * it on the caller's thread.
     */
    private ActivityHandler<HandoutCourseActivity> uiHandler;
    private TitleBar titleBar;
    /**
     * One ImageFragment per handout, in list order; HandoutPagerAdapter serves its pages straight
     * from this list.
     */
    private ArrayList<BaseFragment> fragments = new ArrayList<BaseFragment>();
    public TransformViewPager picViewPager;
    /**
     * The blocking dialog for fetching or checking a picture code. Each result branch dismisses it
     * and sets it to null, so the next ProgressDialog.show can replace it without leaving an old
     * one on screen.
     */
    private ProgressDialog progressDialog;
    /**
     * Title reused by retry prompts; verifyHandler and the SEQ_9 branch set it from actionType
     * before any retry is shown.
     */
    private String actionTitle;

    /**
     * Checks one Base64 face picture for the action given by requestCode (1 sign-in, 2 sign-out, 3
     * random check, 4 also reported as a sign-out) and then passes it to reportRecordStopText with
     * the same code. Outside style "6", the picture is first compared one-to-one against the
     * student's ID number on a worker thread. A failure turns into a readable message that
     * verifyHandler uses to retry or finish.
     */
    private void verifyFace(final int requestCode, final String picData){

        verifyImageData = picData;
        // Style "6" skips the local face comparison and sends the picture straight to the server.
        // A rejection then comes back as a SignInTask failure in handleMessage2, which retries while
        // the count, decremented at capture, lasts.
        if("6".equals(AppConstants.rule.autoVerifyStyle)){
            if(requestCode == 1){
                showProgress("正在签到");
                reportRecordStopText(1,picData);
            }else if(requestCode == 2){
                showProgress("正在签退");
                reportRecordStopText(2,picData);
            }else if(requestCode == 3){
                showProgress("正在验证");
                reportRecordStopText(3,picData);
            }else if(requestCode == 4){
                showProgress("正在签退");
                reportRecordStopText(4,picData);
            }
            return;
        }
        // An empty picture does nothing at all: no progress, no comparison and no report.
        if(picData.length() > 0){


            new Thread(new Runnable() {
                @Override
                public void run() {
                    // This blocks on the face service, so it runs off the main thread; every UI
                    // change below is posted back with runOnUiThread or verifyHandler.
                    String code = FaceService.invokeFaceService(FaceService.verifyOneToOne, AppConstants.student.idNumber, picData);

                    // Styles "1" and "4" show progress inside the face-check dialog, so that
                    // dialog is closed instead of the shared progress view.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!"1".equals(AppConstants.rule.autoVerifyStyle) && !"4".equals(AppConstants.rule.autoVerifyStyle)){
                                dismissProgress();
                            }
                            if(("1".equals(AppConstants.rule.autoVerifyStyle) || "4".equals(AppConstants.rule.autoVerifyStyle)) && faceCheckDialog != null){
                                faceCheckDialog.dismiss();
                            }
                        }
                    });
                    // Only the code "0" counts as a match; every other code, including ones not
                    // listed below, goes to the failure message.
                    if (code.equals("0")) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(("1".equals(AppConstants.rule.autoVerifyStyle) || "4".equals(AppConstants.rule.autoVerifyStyle)) && faceCheckDialog != null){
                                    faceCheckDialog.dismiss();
                                }
                                if("6".equals(AppConstants.rule.autoVerifyStyle)){
                                    if (requestCode == 1) {
                                        showProgress("正在签到");
                                    } else if (requestCode == 2) {
                                        showProgress("正在签退");
                                    }else if (requestCode == 3) {
                                        showProgress("正在验证");
                                    }else if (requestCode == 4) {
                                        showProgress("正在签退");
                                    }
                                }
                            }
                        });

                        // The report runs on this worker thread after the UI post, so the call is
                        // not ordered with the dialog dismissal above.
                        if (requestCode == 1) {
                            reportRecordStopText(1,picData);

                        } else if (requestCode == 2) {
                            reportRecordStopText(2,picData);
                        } else if (requestCode == 3) {
                            reportRecordStopText(3,picData);
                        } else if (requestCode == 4) {
                            reportRecordStopText(4,picData);
                        }

                    } else {
                        // This default text covers any code without its own case below, for
                        // example "12" or "13".
                        String msg = "人脸验证失败，请重试！";


                        if(code.equals("2")){
                            msg = "光线太暗，请调整拍摄角度或周围环境！";
                        }else if(code.equals("3")){
                            msg = "光线太亮，请调整拍摄角度或周围环境！";
                        }else if(code.equals("4")){
                            msg = "头部太偏，请平视摄像头！";
                        }else if(code.equals("5")){
                            msg = "人脸照片太模糊，请重新拍摄！";
                        }else if( code.equals("6")){
                            msg = "人脸照片太模糊，请重新拍摄！";
                        }else if(code.equals("7")){
                            msg = "头部太偏左或偏右，请平视摄像头！";
                        }else if(code.equals("8")){
                            msg = "头部太偏，请平视摄像头！";
                        }else if(code.equals("9")){
                            msg = "头部抬过高或过低，请平视摄像头！";
                        }else if(code.equals("10")){
                            msg = "未检测到人脸，请平视摄像头！";
                        }else if(code.equals("11")){
                            msg =  "没采集到人脸照片，请重新拍摄！";
                        }else if(code.equals("14")){
                            msg =  "服务器繁忙。请稍后重试！";
                        }else if(code.equals("20")){
                            msg =  "网络连接失败，请检查网络后再重试！";
                        }
                        // This reaches verifyHandler on the main thread, where the retry dialog or
                        // the final report is chosen.
                        Message m = new Message();
                        m.what = 4;
                        m.obj = msg;
                        verifyHandler.sendMessage(m);
                    }
                }
            }).start();
            // Sent from the calling thread right after the worker starts, so the "recognizing"
            // state shows while the blocking call is in progress.
            verifyHandler.sendEmptyMessage(3);
        }
    }
    /**
     * The last picture sent for checking. Once retries run out, the final report reuses it,
     * whether it came from live capture, the camera file or style "6".
     */
    String verifyImageData;
    // 3: face recognition in progress; 4: face verification failed, obj holds the reason
    @SuppressLint("HandlerLeak")
    Handler verifyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 3:
                    // Styles "1" and "4" show the recognizing state inside the face-check dialog;
                    // every other style uses the shared progress view.
                    if("1".equals(AppConstants.rule.autoVerifyStyle) || "4".equals(AppConstants.rule.autoVerifyStyle)){
                        faceCheckDialog.showRecognizing();
                    }else {
                        showProgress("正在人脸识别");
                    }

                    break;
                case 4:

                    // Any action other than 1 or 3 gets the sign-out title, so request code 4 is
                    // titled like a sign-out.
                    if(actionType == 1){
                        actionTitle = "学习签到";
                    }else if(actionType == 3){
                        actionTitle = "随机验证";
                    }else if(actionType == 2 ){
                        actionTitle = "学习签退";
                    }else{
                        actionTitle = "学习签退";
                    }
                    // The count was decremented when the picture was captured, so with verifyTimes
                    // "3" the first failure shows 2 left. When the value reaches 0, the branch
                    // below ends the verification instead of offering another try.
                    if (remainingVerifyTimes > 0) {
                        Toast.makeText(HandoutCourseActivity.this, msg.obj + "，剩余" + remainingVerifyTimes + "次",   Toast.LENGTH_LONG).show();
                        showRetryVerify();
                    }else{
                        // With validationFailed "1", the final failed picture goes to
                        // reportRecordText; any other value sends it to reportRecordFinishText.
                        if("1".equals(AppConstants.rule.validationFailed)){
                            reportRecordText(actionType,verifyImageData);
                        }else{
                            reportRecordFinishText(actionType,verifyImageData);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Current action: 1 sign-in, 2 sign-out, 3 random check. Retry prompts and final reports read
     * it, so each entry point sets it before prompting.
     */
    private int actionType = 1;

    /**
     * Attempts left for the current action. It is reset from rule.verifyTimes at each entry point
     * and decremented once per captured picture or submitted code.
     */
    private int remainingVerifyTimes;

    /**
     * Reads the courseware from the "course" extra, builds the pager and timer views, and, when a
     * session token exists, opens the sign-in prompt for the configured style. It also works out
     * whether the required period is already met.
     */
    private void initView() {
        courseware = (CoursewareDto) getIntent().getSerializableExtra("course");
        uiHandler = new ActivityHandler<HandoutCourseActivity>(this);
        titleBar = (TitleBar) findViewById(R.id.handout_course_titlebar);
        titleBar.setDisplayName(courseware.name, TitleBar.TitleBarStyle.back, new OnClickListener() {

            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });
        timerContainer = findViewById(R.id.timer_container);
        hourView = (TextView) findViewById(R.id.timer_hours);
        minuteView = (TextView) findViewById(R.id.timer_minutes);
        secondView = (TextView) findViewById(R.id.timer_seconds);
        // A null handouts list leaves the pager empty rather than failing.
        if (courseware.handouts != null) {
            handoutCount = courseware.handouts.size();
            for (int i = 0; i < handoutCount; i++) {
                ImageFragment frag = new ImageFragment(courseware.handouts.get(i));
                fragments.add(frag);
            }
        }

        picViewPager = (TransformViewPager) findViewById(R.id.pic_brow_viewpgaer);
        picViewPager.setAdapter(new HandoutPagerAdapter(getSupportFragmentManager()));
        // Keeps 3 pages on each side alive on high-end devices and only 1 elsewhere, which bounds
        // how many decoded handout images are held at once.
        if (DeviceUtil.isHighEndDevice()) {
            picViewPager.setOffscreenPageLimit(3);
        } else {
            picViewPager.setOffscreenPageLimit(1);
        }

        picViewPager.setOnPageChangeListener(new TransformViewPager.PageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

        });

        // Without a session token, no sign-in is started and the timer is hidden; only browsing is
        // possible.
        if (!TextUtils.isEmpty(AppConstants.sessionToken)) {
            recordKey = getIntent().getStringExtra("learnstageId");
            // Any style other than "1" to "4" falls to the alert with live capture below; style
            // "6" then sends that capture to the server without a local comparison.
            if(AppConstants.rule.autoVerifyStyle.equals("2") || AppConstants.rule.autoVerifyStyle.equals("3")){
                progressDialog = ProgressDialog.show(this, null, "正在获取验证码...", false, false);
                reportRuleStart();
            }else if(AppConstants.rule.autoVerifyStyle.equals("1") || AppConstants.rule.autoVerifyStyle.equals("4")){
                showFaceCheck(1, new FaceCheckDilaog.FaceCheckCallback() {
                    @Override
                    public void onResult(int code) {
                        // Only result code 2 (cancel) ends study here; any other non-zero code is
                        // ignored by this callback.
                        if(code != 0){
                            if(code == 2){
                                Toast.makeText(HandoutCourseActivity.this, "取消签到,自动停止学习",   Toast.LENGTH_LONG).show();
                                finishWithResult();
                            }
                        }
                    }
                });
            }else{
                showAlert("学习签到", "需要进行人脸验证，开始验证？", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.btn_confirm:
                                startLiveVerify(new ResultCallBack() {
                                    @Override
                                    public void result(boolean livePassed, boolean verifyPassed, final String sessionId, double score, int resultType, byte[] bestFace,
                                                       byte[] clippedFace, HashMap<Integer, byte[]> liveImages) {
                                        // A capture with no best face returns without using an
                                        // attempt.
                                        if (bestFace != null && bestFace.length > 0) {
                                            String picData = Base64Util.encode(bestFace);
                                            // The count is decremented before verifyFace, so
                                            // verifyHandler reports what is left after this attempt.
                                            remainingVerifyTimes--;
                                            verifyFace(1, picData);
                                        }
                                    }
                                });
                                break;
                            case R.id.btn_cancel:
                                Toast.makeText(HandoutCourseActivity.this, "取消签到,自动停止学习",   Toast.LENGTH_LONG).show();
                                finishWithResult();
                                break;
                        }
                    }
                });
            }


            // An empty period or gainPeriod counts as 0; a non-numeric value makes parseLong
            // throw.
            long period = 0;
            if (!TextUtils.isEmpty(courseware.period)) {
                period = Long.parseLong(courseware.period);
            } else {
                period = Long.parseLong("0");
            }
            long gainedTime = 0;

            if (!TextUtils.isEmpty(courseware.gainPeriod)) {
                gainedTime = Long.parseLong(courseware.gainPeriod);
            } else {
                gainedTime = Long.parseLong("0");
            }

            // For example, period 3600 and gainPeriod 3600 set flag. With period 0 flag stays
            // false, so a course with no period never counts as completed here.
            if (period != 0 && gainedTime >= period) {
                flag = true;
            }
        } else {
            timerContainer.setVisibility(View.GONE);
        }
        // If verifyTimes is missing or not a number, the exception is swallowed and the count
        // keeps its old value, 0 at first. With a count of 0, the first failure goes straight to
        // the final report (-1 is not greater than 0).
        try {
            remainingVerifyTimes = Integer.valueOf(AppConstants.rule.verifyTimes);
        } catch (Exception e) {

        }
    }

    /**
     * Opens the same kind of prompt as the current action's entry point but keeps the current
     * actionType and count. Repeated failures therefore use up one shared budget instead of
     * starting over.
     */
    private void showRetryVerify() {
        if(AppConstants.rule.autoVerifyStyle.equals("2") || AppConstants.rule.autoVerifyStyle.equals("3")){
            progressDialog = ProgressDialog.show(this, null, "正在获取验证码...", false, false);
            reportRuleStart();
        }else if(AppConstants.rule.autoVerifyStyle.equals("1") || AppConstants.rule.autoVerifyStyle.equals("4")) {
            showFaceCheck(actionType, new FaceCheckDilaog.FaceCheckCallback() {
                @Override
                public void onResult(int code) {
                    if(code != 0){
                        if(code == 2){
                            Toast.makeText(HandoutCourseActivity.this, "取消签到,自动停止学习",   Toast.LENGTH_LONG).show();
                            finishWithResult();
                        }
                    }
                }
            });
        }else{
            // actionTitle was set by verifyHandler or the SEQ_9 branch just before this call, so
            // the prompt names the action being retried.
            showAlert(actionTitle, "需要进行人脸验证，开始验证？", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.btn_confirm:
                            startLiveVerify(new ResultCallBack() {
                                @Override
                                public void result(boolean livePassed, boolean verifyPassed, final String sessionId, double score, int resultType, byte[] bestFace,
                                                   byte[] clippedFace, HashMap<Integer, byte[]> liveImages) {
                                    if (bestFace != null && bestFace.length > 0) {
                                        String picData = Base64Util.encode(bestFace);
                                        remainingVerifyTimes--;
                                        verifyFace(actionType, picData);
                                    }
                                }
                            });
                            break;
                        case R.id.btn_cancel:
                            Toast.makeText(HandoutCourseActivity.this, actionTitle + "取消,自动停止学习",   Toast.LENGTH_LONG).show();
                            finishWithResult();
                            break;
                    }
                }
            });
        }
    }

    @Override
    void onAlarmReceived(Context context, Intent intent) {
        courseTimer.cancel();
        timerRunning = false;
        // The reset comes before the prompt, so a random check never inherits attempts used up by
        // sign-in.
        try {
            remainingVerifyTimes = Integer.valueOf(AppConstants.rule.verifyTimes);
        } catch (Exception e) {

        }
        actionType = 3;

        if(AppConstants.rule.autoVerifyStyle.equals("2") || AppConstants.rule.autoVerifyStyle.equals("3")){
            // Unlike the other code fetches, this progress dialog can be cancelled (fourth
            // argument true).
            progressDialog = ProgressDialog.show(this, null, "正在获取验证码...", false, true);
            reportRuleStart();
        }else if(AppConstants.rule.autoVerifyStyle.equals("1") || AppConstants.rule.autoVerifyStyle.equals("4")) {


            showFaceCheckWithTitle(3,"随机验证",new FaceCheckDilaog.FaceCheckCallback() {
                @Override
                public void onResult(int code) {
                    if(code != 0){
                        if(code == 2){
                            Toast.makeText(HandoutCourseActivity.this, "取消签到,自动停止学习",   Toast.LENGTH_LONG).show();
                            finishWithResult();
                        }
                    }
                }
            });
        }else{
            showAlert("随机验证", "需要进行人脸验证，开始验证？", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.btn_confirm:
                            startLiveVerify(new ResultCallBack() {
                                @Override
                                public void result(boolean livePassed, boolean verifyPassed, final String sessionId, double score, int resultType, byte[] bestFace,
                                                   byte[] clippedFace, HashMap<Integer, byte[]> liveImages) {
                                    if (bestFace != null && bestFace.length > 0) {
                                        String picData = Base64Util.encode(bestFace);
                                        remainingVerifyTimes--;
                                        verifyFace(3, picData);
                                    }
                                }
                            });
                            break;
                        case R.id.btn_cancel:
                            Toast.makeText(HandoutCourseActivity.this, "取消签到,自动停止学习",   Toast.LENGTH_LONG).show();
                            finishWithResult();
                            break;
                    }
                }
            });
        }


        // Cleared at the end so the alarm counts as not running while the check is pending.
        alarmRunning = false;
    }

    @Override
    protected void deliverResult(ApiRequest request) {
        Message msg = new Message();
        msg.what = request.resultCode;
        msg.obj = request;
        uiHandler.sendMessage(msg);
    }

    @Override
    void handleMessage2(BaseActivity activity, Message msg) {
        super.handleMessage2(activity, msg);

        // Both kinds of progress are dismissed first, so every SignInTask outcome below starts
        // with a clear screen.
        if (msg.what == AppConstants.SEQ_7) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            dismissProgress();

            SignInTask req = (SignInTask) msg.obj;
            SignInTask.SignInParams params = (SignInTask.SignInParams) req.params;
            // Type 1 is the sign-in; remainTime becomes maxSeconds, which the branches below read
            // to choose whether timing starts.
            if (params.type == 1 && (req.success == true)) {
                SignInTask.SignInResult signInResult = (SignInTask.SignInResult) req.items;
                extraInfo = signInResult.signinId;
                maxSeconds = signInResult.remainTime;
                Toast.makeText(this, "验证成功",   Toast.LENGTH_LONG).show();

                // flag takes precedence: a completed period records the start time but never
                // starts the timer, even when time remains for the day.
                if (flag) {
                    updateStartTime();
                    Toast.makeText(this, "已达到规定学时,学习不再计时",   Toast.LENGTH_LONG).show();
                } else if (maxSeconds == -1) {
                    updateStartTime();
                    String tip = req.errorInfo;
                    if (TextUtils.isEmpty(tip)) {
                        tip = "已达到当天规定最大学时,学习不再计时";
                    }
                    Toast.makeText(this, tip,   Toast.LENGTH_LONG).show();
                } else {
                    startTimer();
                }

                // Set in all three cases above, including the two where startTimer was not called.
                timerRunning = true;
                if (courseware != null) {
                    AppConstants.rule.course = courseware;
                }
            } else if (params.type == 1 && (req.success == false)) {
                Toast.makeText(this, String.format("验证失败:%s", req.errorInfo),   Toast.LENGTH_LONG).show();
                finishWithResult();
            } else if (params.type == 2 && (req.success == true)) {

                String min = (String) req.items;
                addStudiedTime(min);
            } else if (params.type == 2 && (req.success == false)) {
                // In style "6" the server does the face check, so a rejection is a failed attempt,
                // already counted when the picture was captured.
                if("6".equals(AppConstants.rule.autoVerifyStyle)){
                    if (remainingVerifyTimes > 0) {
                        Toast.makeText(HandoutCourseActivity.this, String.format("验证失败:%s，剩余" + remainingVerifyTimes + "次", req.errorInfo),  Toast.LENGTH_SHORT).show();
                        showRetryVerify();
                    }else{
                        if("1".equals(AppConstants.rule.validationFailed)){
                            reportRecordText(actionType,verifyImageData);
                        }else{
                            reportRecordFinishText(actionType,verifyImageData);
                        }
                    }
                    return;
                }
                // Outside style "6", a failed sign-out keeps the session going: the timer is
                // prepared and resumed as it was.
                Toast.makeText(this, String.format("签退保存失败:%s", req.errorInfo),   Toast.LENGTH_LONG).show();
                onTimerPrepare();
                resumeTimer();
            } else if (params.type == 3 && (req.success == true)) {
                String min = (String) req.items;
                studiedMinutes += Integer.parseInt(min);
                Toast.makeText(this, "验证成功",   Toast.LENGTH_LONG).show();
                // Rebasing here keeps time already reported from being counted again after the
                // timer resumes.
                startSeconds = elapsedSeconds;
                onTimerPrepare();
                resumeTimer();
                timerRunning = true;
            } else if (params.type == 3 && (req.success == false)) {

                if("6".equals(AppConstants.rule.autoVerifyStyle)){
                    if (remainingVerifyTimes > 0) {
                        Toast.makeText(HandoutCourseActivity.this, String.format("验证失败:%s，剩余" + remainingVerifyTimes + "次", req.errorInfo),  Toast.LENGTH_SHORT).show();
                        showRetryVerify();
                    }else{
                        if("1".equals(AppConstants.rule.validationFailed)){
                            reportRecordText(actionType,verifyImageData);
                        }else{
                            reportRecordFinishText(actionType,verifyImageData);
                        }
                    }
                    return;
                }
                Toast.makeText(this, String.format("验证失败:%s", req.errorInfo),   Toast.LENGTH_LONG).show();
                onTimerPrepare();
                resumeTimer();
                timerRunning = true;
            } else if (params.type == 4 && (req.success == true)) {
                updateStopTime();

                String min = (String) req.items;
                studiedMinutes += Integer.parseInt(min);

                long period = 0;
                if (!TextUtils.isEmpty(courseware.period)) {
                    period = Long.parseLong(courseware.period);
                } else {
                    period = Long.parseLong("0");
                }
                long gainedTime = 0;

                if (!TextUtils.isEmpty(courseware.gainPeriod)) {
                    gainedTime = Long.parseLong(courseware.gainPeriod);
                } else {
                    gainedTime = Long.parseLong("0");
                }

                // Minutes are turned into seconds before comparing: gainPeriod 3000 plus 10
                // minutes gives 3600, which meets a period of 3600 and sets flag. Unlike initView,
                // there is no period != 0 test, so a period of 0 always sets flag.
                if ((gainedTime + studiedMinutes * 60) >= period) {
                    flag = true;
                }
                reportRecord(1);
            } else if (params.type == 4 && (req.success == false)) {
                Toast.makeText(this, "强制签退失败,请重新打开课件签到学习",   Toast.LENGTH_LONG).show();
                finishWithResult();
            }
        }

        // The picture code image arrived; its bytes are shown in RandomPictureCheckDilaog with a
        // title for the current action.
        if (msg.what == AppConstants.SEQ_9) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            ImageTask imageTask = (ImageTask) msg.obj;
            if (imageTask.success) {
                byte[] buff = (byte[]) imageTask.items;
                // There is no else here, so for any other action actionTitle keeps its previous
                // value.
                if(actionType == 1){
                    actionTitle = "学习签到";
                }else if(actionType == 3){
                    actionTitle = "随机验证";
                }else if(actionType == 2 ){
                    actionTitle = "学习签退";
                }
                showPictureCheck(buff, actionTitle,new RandomPictureCheckDilaog.VerifyCallback() {
                    @Override
                    public void onResult(int code, String validateCode) {
                        // Code 0 means the user entered a code. It is sent through reportCourseId,
                        // whose reply is handled in the SEQ_10 branch, and one attempt is used.
                        if(code == 0){
                            progressDialog = ProgressDialog.show(HandoutCourseActivity.this, null, "验证图片...", false, false);
                            reportCourseId(validateCode);
                            remainingVerifyTimes--;
                        }else{
                            if(actionType == 1){
                                onBackPressed();
                            }else if(actionType == 3){
                                finishWithResult();
                            }else if(actionType == 2 ){
                                onTimerPrepare();
                                resumeTimer();
                            }
                        }
                    }
                });

            } else {
                Toast.makeText(this, "获取验证码失败",   Toast.LENGTH_LONG).show();
                onBackPressed();
            }
        }

        // Result of checking the typed code; failures share the attempt budget with face checks
        // through showRetryVerify.
        if (msg.what == AppConstants.SEQ_10) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            ValidateCodeTask task = (ValidateCodeTask) msg.obj;
            if (!task.success) {

                // The count was decremented when the code was submitted, so the number shown is
                // the attempts still left.
                if (remainingVerifyTimes > 0) {
                    Toast.makeText(HandoutCourseActivity.this, String.format("验证失败:%s，剩余" + remainingVerifyTimes + "次", task.errorInfo),  Toast.LENGTH_SHORT).show();
                    showRetryVerify();
                } else {
                    // Once attempts run out, validationFailed "1" calls reportRecordFinish and any
                    // other value calls reportRecordStop, both for the current action.
                    if("1".equals(AppConstants.rule.validationFailed)){
                        reportRecordFinish(actionType);
                        return;
                    }
                    reportRecordStop(actionType);
                }
                return;
            }
            // A correct code goes on to reportRecordValue with errorNum from the check.
            reportRecordValue(actionType, task.errorNum);

        }

        // Only a sign-out with validationFailed "1" reads this reply as a SignInTask; every other
        // case backs out at once.
        if (msg.what == AppConstants.SEQ_8) {

            if(actionType == 2 && "1".equals(AppConstants.rule.validationFailed)){
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                dismissProgress();

                SignInTask req = (SignInTask) msg.obj;
                SignInTask.SignInParams params = (SignInTask.SignInParams) req.params;
                if(params.type == 2 && (req.success == true)){
                    String min = (String) req.items;
                    addStudiedTime(min);
                }else if(params.type == 2 && (req.success == false)){
                    onBackPressed();
                }
            }else{
                onBackPressed();
            }
        }
    }

    @Override
    void stopAlarmWithMessage(String msg) {
        super.stopAlarmWithMessage(msg);

        MyAlertDilaog1 dlg = new MyAlertDilaog1();
        dlg.setListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only confirm is handled; any other click leaves alarm and timer as they are.
                if (v.getId() == R.id.btn_confirm) {
                    stopAlarm();

                    pauseTimer();

                    // Setting flag before the sign-out means a later type-1 success in
                    // handleMessage2 records the start time without starting the timer.
                    flag = true;

                    try {
                        remainingVerifyTimes = Integer.valueOf(AppConstants.rule.verifyTimes);
                    } catch (Exception e) {

                    }

                    actionType = 2;

                    if(AppConstants.rule.autoVerifyStyle.equals("2") || AppConstants.rule.autoVerifyStyle.equals("3")){
                        progressDialog = ProgressDialog.show(HandoutCourseActivity.this, null, "正在获取验证码...", false, false);
                        reportRuleStart();
                    }else if(AppConstants.rule.autoVerifyStyle.equals("1") || AppConstants.rule.autoVerifyStyle.equals("4")) {
                        showFaceCheckWithTitle(2,"学习签退",new FaceCheckDilaog.FaceCheckCallback() {
                            @Override
                            public void onResult(int code) {
                            }
                        });
                    }else{
                        showAlert("学习签退", "需要进行人脸验证，开始验证？", new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                switch (v.getId()) {
                                    case R.id.btn_confirm:
                                        startLiveVerify(new ResultCallBack() {
                                            @Override
                                            public void result(boolean livePassed, boolean verifyPassed, final String sessionId, double score, int resultType, byte[] bestFace,
                                                               byte[] clippedFace, HashMap<Integer, byte[]> liveImages) {
                                                if (bestFace != null && bestFace.length > 0) {
                                                    String picData = Base64Util.encode(bestFace);
                                                    remainingVerifyTimes--;
                                                    verifyFace(2, picData);
                                                }
                                            }
                                        });
                                        break;
                                }
                            }
                        });
                    }
                }
            }
        });

        // The dialog gets its title and the message through arguments, then is shown with a fade
        // in a new transaction.
        Bundle bundle = new Bundle();
        bundle.putString("title", "温馨提示");
        bundle.putString("msg", msg);
        dlg.setArguments(bundle);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        dlg.show(ft, "df");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_handout_course);

        actionType = 1;
        initView();

        // Registered so that onEventMainThread can close this screen when a FinishEvent is posted;
        // onDestroy unregisters it.
        EventBus.getDefault().register(this);
    }

    /**
     * Serves the prebuilt handout fragments by position; with no handouts the count is 0 and the
     * pager stays empty.
     */
    public class HandoutPagerAdapter extends BaseFragmentPagerAdapter {

        public HandoutPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case -1:
                Toast.makeText(HandoutCourseActivity.this, "操作已取消", Toast.LENGTH_LONG).show();
                break;
            case 1:
                // Only request codes 1 to 4 are checked, matching the action codes verifyFace
                // understands; one attempt is used before the picture is read.
                if (requestCode == 1 || requestCode == 2 || requestCode == 3 || requestCode == 4) {
                    remainingVerifyTimes--;
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // An inSampleSize of 2 halves each side, so a 1280x960 photo decodes to
                    // 640x480, a quarter of the pixels to encode and send.
                    opts.inSampleSize = 2;
                    // The picture is read from the fixed file yanzheng.jpg in the xd folder of
                    // external storage.
                    Bitmap bitmap = BitmapFactory.decodeFile(new File(Environment.getExternalStorageDirectory() + "/xd", "yanzheng.jpg").getPath(), opts);
                    verifyImageData = BitmapUtils.encodeToBase64(bitmap);
                    verifyFace(requestCode, verifyImageData);
                }
                break;
            case 2:
                Toast.makeText(HandoutCourseActivity.this, "图片获取失败",   Toast.LENGTH_LONG).show();
                break;

            default:
                break;
        }
    }

    /**
     * The check-out button stops the alarm and pauses timing before prompting for a sign-out with
     * a fresh attempt budget.
     */
    public void onBtnClick(View view) {
        switch (view.getId()) {
            case R.id.btn_check_out:
                // The alarm is stopped first so a random check can't start while the sign-out is
                // pending.
                stopAlarm();

                alarmRunning = false;
                pauseTimer();

                try {
                    remainingVerifyTimes = Integer.valueOf(AppConstants.rule.verifyTimes);
                } catch (Exception e) {

                }

                // Set before prompting, so retries and final reports for this flow use the
                // sign-out action.
                actionType = 2;


                if(AppConstants.rule.autoVerifyStyle.equals("2") || AppConstants.rule.autoVerifyStyle.equals("3")){
                    progressDialog = ProgressDialog.show(HandoutCourseActivity.this, null, "正在获取验证码...", false, false);
                    reportRuleStart();
                }else if(AppConstants.rule.autoVerifyStyle.equals("1") || AppConstants.rule.autoVerifyStyle.equals("4")) {
                    showFaceCheckWithTitle(2,"学习签退",new FaceCheckDilaog.FaceCheckCallback() {
                        @Override
                        public void onResult(int code) {
                           // Any non-zero result from the face-check dialog abandons the sign-out
                           // and lets timing continue.
                           if(code != 0){
                               onTimerPrepare();
                               resumeTimer();
                           }
                        }
                    });
                }else{
                    showAlert("学习签退", "需要进行人脸验证，开始验证？", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
                                case R.id.btn_confirm:
                                    startLiveVerify(new ResultCallBack() {
                                        @Override
                                        public void result(boolean livePassed, boolean verifyPassed, final String sessionId, double score, int resultType, byte[] bestFace,
                                                           byte[] clippedFace, HashMap<Integer, byte[]> liveImages) {
                                            if (bestFace != null && bestFace.length > 0) {
                                                String picData = Base64Util.encode(bestFace);
                                                remainingVerifyTimes--;
                                                verifyFace(2, picData);
                                            }
                                        }
                                    });
                                    break;
                                // Cancelling the alert resumes the paused timer instead of leaving
                                // the screen.
                                case R.id.btn_cancel:
                                    onTimerPrepare();
                                    resumeTimer();
                                    break;
                            }
                        }
                    });
                }

                break;

            default :
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Called on the main thread for each FinishEvent and closes the screen without
     * finishWithResult.
     */
    public void onEventMainThread(FinishEvent event) {
        finish();
    }
}
