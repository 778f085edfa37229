/*
 * Shows a courseware web page in a WebView while running the learning-session checks around it: a
 * sign-in when the page opens, a random check when the base class alarm fires, and a sign-out from
 * the check-out button or a stop message. Each check takes the form chosen by
 * AppConstants.rule.autoVerifyStyle. Values "2"/"3" fetch a captcha image and then a typed code.
 * Values "1"/"4" use the face check dialog. Any other value shows an alert, runs startLiveVerify
 * and then submitVerify. Network results come back through deliverResult into activityHandler and
 * are dispatched in handleMessage2 by result code. The steps share verifyType,
 * remainingVerifyTimes, verifyImage, actionName and progressDialog4.
 */
package com.xd.xystudy.activity;

import de.greenrobot.event.EventBus;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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
import com.xd.xystudy.event.ExitCoursewareEvent;
import com.xd.xystudy.face.FaceService;
import com.xd.xystudy.task.ImageTask;
import com.xd.xystudy.task.SignInTask;
import com.xd.xystudy.task.ValidateCodeTask;
import com.xd.xystudy.timer.BitmapUtils;
import com.xd.xystudy.ui.component.LoadingController;
import com.xd.xystudy.ui.component.TitleBar;

import java.io.File;
import java.util.HashMap;

/**
 * 网络链接(路径)
 */
public class WebPageCourseActivity extends BaseCourseActivity {

    private WebView webView;
    private TitleBar titleBar;
    /**
     * Copied from courseware.netUrl in initViews; when empty, no page is loaded.
     */
    private String url;

    private LoadingController loadingView;

    /**
     * Blocking, non-cancelable dialog shown while a captcha image is fetched or a typed code is
     * checked; handleMessage2 dismisses it and sets it to null once a result arrives.
     */
    private ProgressDialog progressDialog4;
    private View timerContainer;
    /**
     * Title for the retry dialogs and the cancel toast. It is set from verifyType in verifyHandler
     * case 4 and in the SEQ_9 branch, so showVerifyDialog reuses whichever value was set last.
     */
    private String actionName;
    /**
     * Tries left in the current verification round. It is reset from rule.verifyTimes when a round
     * starts (initViews, the alarm, a sign-out) and lowered by one for each submitted attempt.
     * Once it reaches 0, the failure branches report the record and leave instead of reopening the
     * dialog.
     */
    private int remainingVerifyTimes;
    /**
     * Last image handed to submitVerify or decoded in onActivityResult; it is sent again with the
     * final report when the tries run out.
     */
    private String verifyImage;
    /**
     * Receives the messages built by deliverResult, so that request results reach handleMessage2.
     */
    private BaseActivity.ActivityHandler<WebPageCourseActivity> activityHandler;
    /**
     * Current check kind: 1 is sign-in, 2 is sign-out and 3 is the random check, matching the
     * titles chosen for them below. onCreate sets it to 1, and each later round overwrites it
     * before showing its dialog.
     */
    private int verifyType = 1;

    @SuppressLint("HandlerLeak")
    Handler verifyHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 3:

                    // Styles "1" and "4" show progress inside the face check dialog, so no
                    // separate progress dialog is opened for them; the worker uses the same test
                    // when it dismisses the progress.
                    if ("1".equals(AppConstants.rule.autoVerifyStyle) || "4".equals(AppConstants.rule.autoVerifyStyle)) {
                        if (faceCheckDialog != null) {
                            faceCheckDialog.showRecognizing();
                        }
                    } else {
                        showProgress("正在人脸识别");
                    }
                    break;

                // Face check failed. With tries left, the failure text is shown with the remaining
                // count and the same dialog opens again. For example, with verifyTimes 3 the first
                // failed attempt leaves 2 and the toast ends in "剩余2次". With 0 left, the record is
                // reported by one of two paths, chosen by rule.validationFailed, and the page is
                // closed.
                case 4:
                    if (verifyType == 1) {
                        actionName = "学习签到";
                    } else if (verifyType == 3) {
                        actionName = "随机验证";
                    } else if (verifyType == 2) {
                        actionName = "学习签退";
                    } else {
                        actionName = "学习签退";
                    }
                    // The counter was already lowered before submitVerify was called, so this is
                    // the number of tries still available after the failed one.
                    if (remainingVerifyTimes > 0) {
                        Toast.makeText(WebPageCourseActivity.this, (String) msg.obj + "，剩余" + remainingVerifyTimes + "次", Toast.LENGTH_LONG).show();
                        showVerifyDialog();

                    } else {
                        if ("1".equals(AppConstants.rule.validationFailed)) {
                            reportRecord(verifyType);
                        } else {
                            reportRecordStop(verifyType);
                        }
                        onBackPressed();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Sends a captured image for the given type (1 to 4). With style "6" the image goes straight
     * into reportRecordStopText with no face comparison. For every other style, the image is first
     * compared against the student's ID number by FaceService, and the record is reported only if
     * the comparison returns "0". An empty image string does nothing: no progress is shown and no
     * message is sent.
     */
    private void submitVerify(final int type, final String image) {
        verifyImage = image;
        if ("6".equals(AppConstants.rule.autoVerifyStyle)) {
            if (type == 1) {
                showProgress("正在签到");
                // Each type shows its own progress text; the text is dismissed when handleMessage2
                // processes the request's result.
                reportRecordStopText(1,image);
            } else if (type == 2) {
                showProgress("正在签退");
                reportRecordStopText(2,image);
            } else if (type == 3) {
                showProgress("正在验证");
                reportRecordStopText(3,image);
            } else if (type == 4) {
                showProgress("正在签退");
                reportRecordStopText(4,image);
            }
        } else {
            if (image.length() > 0) {


                // The face service is a blocking network call, so it runs off the main thread.
                // Every dialog, Toast and progress change goes back through runOnUiThread or
                // verifyHandler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Blocking call that returns a result code as a string; "0" leads on to
                        // reporting, and any other value leads to the failure path below.
                        String code = FaceService.invokeFaceService(FaceService.verifyOneToOne, AppConstants.student.idNumber, image);

                        // Clears the progress indicator before either outcome, using the same
                        // style test that verifyHandler case 3 used when it showed the indicator.
                        WebPageCourseActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!"1".equals(AppConstants.rule.autoVerifyStyle) && !"4".equals(AppConstants.rule.autoVerifyStyle)) {
                                    dismissProgress();
                                }
                                if ("1".equals(AppConstants.rule.autoVerifyStyle) || "4".equals(AppConstants.rule.autoVerifyStyle)) {
                                    if (faceCheckDialog != null) {
                                        faceCheckDialog.dismiss();
                                    }
                                }
                            }
                        });


                        if (code.equals("0")) {
                            WebPageCourseActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if ("6".equals(AppConstants.rule.autoVerifyStyle)) {
                                        if (type == 1) {
                                            showProgress("正在签到");
                                        } else if (type == 2) {
                                            showProgress("正在签退");
                                        } else if (type == 3) {
                                            showProgress("正在验证");
                                        } else if (type == 4) {
                                            showProgress("正在签退");
                                        }
                                    }
                                }
                            });


                            // The report is started from the worker thread with the same type and
                            // image that were verified.
                            if (type == 1) {
                                reportRecordStopText(1, image);
                            } else if (type == 2) {
                                reportRecordStopText(2, image);
                            } else if (type == 3) {
                                reportRecordStopText(3, image);
                            } else if (type == 4) {
                                reportRecordStopText(4, image);
                            }
                        } else {
                            // Known codes map to specific hints (lighting, head angle, blur, no
                            // face, server busy, network). Any other non-zero code keeps this
                            // generic retry text.
                            String codeDescription = "人脸验证失败，请重试！";
                            if (code.equals("2")) {
                                codeDescription = "光线太暗，请调整拍摄角度或周围环境！";
                            } else if (code.equals("3")) {
                                codeDescription = "光线太亮，请调整拍摄角度或周围环境！";
                            } else if (code.equals("4")) {
                                codeDescription = "头部太偏，请平视摄像头！";
                            } else if (code.equals("5")) {
                                codeDescription = "人脸照片太模糊，请重新拍摄！";
                            } else if (code.equals("6")) {
                                codeDescription = "人脸照片太模糊，请重新拍摄！";
                            } else if (code.equals("7")) {
                                codeDescription = "头部太偏左或偏右，请平视摄像头！";
                            } else if (code.equals("8")) {
                                codeDescription = "头部太偏，请平视摄像头！";
                            } else if (code.equals("9")) {
                                codeDescription = "头部抬过高或过低，请平视摄像头！";
                            } else if (code.equals("10")) {
                                codeDescription = "未检测到人脸，请平视摄像头！";
                            } else if (code.equals("11")) {
                                codeDescription = "没采集到人脸照片，请重新拍摄！";
                            } else if (code.equals("14")) {
                                codeDescription = "服务器繁忙。请稍后重试！";
                            } else if (code.equals("20")) {
                                codeDescription = "网络连接失败，请检查网络后再重试！";
                            }
                            // Failure handling runs on the main thread through verifyHandler case
                            // 4, because it shows toasts and dialogs.
                            Message message = new Message();
                            message.what = 4;
                            message.obj = codeDescription;
                            verifyHandler.sendMessage(message);
                        }
                    }
                }).start();
                // Shows the recognizing state while the worker thread waits on the face service.
                verifyHandler.sendEmptyMessage(3);
            }
        }
    }

    /**
     * Builds the screen and starts the sign-in round. The intent must carry the serializable extra
     * "course", because its name, netUrl, period and gainPeriod are read here. Verification and
     * the timer only run when a session token exists; otherwise the timer views are hidden and the
     * page is simply shown.
     */
    private void initViews() {
        courseware = (CoursewareDto) getIntent().getSerializableExtra("course");

        activityHandler = new BaseActivity.ActivityHandler<WebPageCourseActivity>(this);
        loadingView = (LoadingController) findViewById(R.id.web_page_loading);
        titleBar = (TitleBar) findViewById(R.id.web_page_course_titlebar);
        // The title bar back button ends the session through finishWithResult, the same as a
        // cancelled check.
        titleBar.setDisplayName(courseware.name, TitleBar.TitleBarStyle.back, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });

        timerContainer = findViewById(R.id.timer_container);
        // These timer fields are inherited from the base class, which fills them while the course
        // timer runs.
        hourView = (TextView) findViewById(R.id.timer_hours);
        minuteView = (TextView) findViewById(R.id.timer_minutes);
        secondView = (TextView) findViewById(R.id.timer_seconds);

        webView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setTextSize(WebSettings.TextSize.NORMAL);
        webSettings.setBuiltInZoomControls(true);
        // Course pages run with JavaScript on, and PageWebViewClient keeps link navigation inside
        // this WebView.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PageWebViewClient());
        url = courseware.netUrl;
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
        webView.requestFocus();

        if (!TextUtils.isEmpty(AppConstants.sessionToken)) {
            // The stage key from the intent is kept in the inherited recordKey before any check
            // starts.
            recordKey = getIntent().getStringExtra("learnstageId");

            // Captcha styles: the dialog blocks the screen until the SEQ_9 result arrives in
            // handleMessage2.
            if (AppConstants.rule.autoVerifyStyle.equals("2") || AppConstants.rule.autoVerifyStyle.equals("3")) {
                progressDialog4 = ProgressDialog.show(this, null, "正在获取验证码...", false, false);
                reportRuleStart();//获取验证码图片

            } else if (AppConstants.rule.autoVerifyStyle.equals("1") || AppConstants.rule.autoVerifyStyle.equals("4")) {
                // Face check dialog for type 1; a result of 2 is treated as a cancel and ends the
                // session.
                showFaceCheck(1, new FaceCheckDilaog.FaceCheckCallback() {
                    @Override
                    public void onResult(int result) {
                        if (result == 2) {
                            Toast.makeText(WebPageCourseActivity.this, "取消签到,自动停止学习", Toast.LENGTH_LONG).show();
                            finishWithResult();
                        }
                    }
                });

            } else {
                showAlert("学习签到", "需要进行人脸验证，开始验证？", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.btn_confirm:

                                // The callback acts only when a non-empty best face image exists.
                                // The counter is lowered before submitVerify, so the counts shown
                                // later already include this attempt.
                                startLiveVerify(new ResultCallBack() {
                                    @Override
                                    public void result(boolean livePassed, boolean verifyPassed, String sessionId, double score, int resultType, byte[] bestFace, byte[] clippedFace, HashMap<Integer, byte[]> liveImages) {
                                        if (bestFace != null && bestFace.length > 0) {
                                            String face = Base64Util.encode(bestFace);
                                            remainingVerifyTimes--;
                                            submitVerify(1, face);

                                        }
                                    }
                                });
                                break;
                            case R.id.btn_cancel:
                                Toast.makeText(WebPageCourseActivity.this, "取消签到,自动停止学习", Toast.LENGTH_LONG).show();
                                finishWithResult();
                                break;
                        }
                    }
                });
            }

            // An empty period or gainPeriod counts as 0; a non-numeric value throws
            // NumberFormatException.
            long period = Long.parseLong(!TextUtils.isEmpty(courseware.period) ? courseware.period : "0");
            long gainPeriod = Long.parseLong(!TextUtils.isEmpty(courseware.gainPeriod) ? courseware.gainPeriod : "0");

            // When the hours already gained meet the course period, flag is set, and a successful
            // sign-in then skips the timer. For example, period 3600 and gainPeriod 3600 set it. A
            // period of 0 never sets it.
            if (period != 0 && gainPeriod >= period) {
                flag = true;
            }

        } else {
            timerContainer.setVisibility(View.GONE);
        }
        // The dialogs above only report back after user input, so the counter is set before any
        // attempt uses it. If parsing fails, the previous value stays (0 for a new activity).
        try {
            remainingVerifyTimes = Integer.valueOf(AppConstants.rule.verifyTimes);
        } catch (Exception e) {
        }
    }

    /**
     * Reopens the verification UI for the current verifyType after a failed attempt that still has
     * tries left. It branches on style the same way initViews does, but uses verifyType and
     * actionName instead of the fixed sign-in values.
     */
    private void showVerifyDialog() {
        if (AppConstants.rule.autoVerifyStyle.equals("2") || AppConstants.rule.autoVerifyStyle.equals("3")) {
            progressDialog4 = ProgressDialog.show(this, null, "正在获取验证码...", false, false);
            reportRuleStart();//获取验证码图片

        } else if (AppConstants.rule.autoVerifyStyle.equals("1") || AppConstants.rule.autoVerifyStyle.equals("4")) {
            // A result of 2 from the face check dialog ends the session, whichever check is being
            // retried.
            showFaceCheck(verifyType, new FaceCheckDilaog.FaceCheckCallback() {
                @Override
                public void onResult(int result) {
                    if (result == 2) {
                        Toast.makeText(WebPageCourseActivity.this, "取消签到,自动停止学习", Toast.LENGTH_LONG).show();
                        finishWithResult();
                    }
                }
            });

        } else {
            showAlert(actionName, "需要进行人脸验证，开始验证？", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.btn_confirm:

                            startLiveVerify(new ResultCallBack() {
                                @Override
                                public void result(boolean livePassed, boolean verifyPassed, String sessionId, double score, int resultType, byte[] bestFace, byte[] clippedFace, HashMap<Integer, byte[]> liveImages) {
                                    if (bestFace != null && bestFace.length > 0) {
                                        String face = Base64Util.encode(bestFace);
                                        remainingVerifyTimes--;
                                        submitVerify(verifyType, face);

                                    }
                                }
                            });
                            break;
                        case R.id.btn_cancel:
                            Toast.makeText(WebPageCourseActivity.this, actionName + "取消,自动停止学习", Toast.LENGTH_LONG).show();
                            finishWithResult();
                            break;
                    }
                }
            });
        }
    }

    /**
     * Random check fired by the base class alarm. It stops the course timer, resets the tries,
     * sets verifyType to 3, and starts the check for the current style. A later successful SEQ_7
     * type 3 result resumes the timer.
     */
    @Override
    void onAlarmReceived(Context context, Intent intent) {
        courseTimer.cancel();
        timerRunning = false;
        try {
            remainingVerifyTimes = Integer.valueOf(AppConstants.rule.verifyTimes);
        } catch (Exception e) {
        }
        verifyType = 3;
        if (AppConstants.rule.autoVerifyStyle.equals("2") || AppConstants.rule.autoVerifyStyle.equals("3")) {
            progressDialog4 = ProgressDialog.show(this, null, "正在获取验证码...", false, false);
            reportRuleStart();//获取验证码图片
        } else if (AppConstants.rule.autoVerifyStyle.equals("1") || AppConstants.rule.autoVerifyStyle.equals("4")) {
            // Type 3 with the random-check title; a result of 2 is treated as a cancel and ends
            // the session.
            showFaceCheckWithTitle(3, "随机验证", new FaceCheckDilaog.FaceCheckCallback() {
                @Override
                public void onResult(int result) {
                    if (result == 2) {
                        Toast.makeText(WebPageCourseActivity.this, "取消签到,自动停止学习", Toast.LENGTH_LONG).show();
                        finishWithResult();
                    }
                }
            });

        } else {

            showAlert("随机验证", "需要进行人脸验证，开始验证？", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.btn_confirm:

                            startLiveVerify(new ResultCallBack() {
                                @Override
                                public void result(boolean livePassed, boolean verifyPassed, String sessionId, double score, int resultType, byte[] bestFace, byte[] clippedFace, HashMap<Integer, byte[]> liveImages) {
                                    if (bestFace != null && bestFace.length > 0) {
                                        String face = Base64Util.encode(bestFace);
                                        remainingVerifyTimes--;
                                        submitVerify(3, face);

                                    }
                                }
                            });
                            break;
                        case R.id.btn_cancel:

                            Toast.makeText(WebPageCourseActivity.this, "取消签到,自动停止学习", Toast.LENGTH_LONG).show();
                            finishWithResult();
                            break;
                    }
                }
            });
        }
        // Cleared after the check has started, so the alarm can be scheduled again later.
        alarmRunning = false;
    }

    /**
     * Wraps a finished request into a message: what is set to the request's resultCode and obj to
     * the request itself. handleMessage2 selects its branch by msg.what, and then casts obj to the
     * task class for that code.
     */
    @Override
    protected void deliverResult(ApiRequest request) {
        Message msg = new Message();
        msg.what = request.resultCode;
        msg.obj = request;
        activityHandler.sendMessage(msg);
    }

    /**
     * Handles every request result. SEQ_7 holds sign-in, sign-out and check results, told apart by
     * params.type. SEQ_9 is the captcha image, SEQ_10 is the typed-code check, and SEQ_8 is the
     * forced sign-out result. The branches use separate if statements, so each message runs only
     * the branch for its own code.
     */
    @Override
    void handleMessage2(BaseActivity activity, Message msg) {
        super.handleMessage2(activity, msg);
        if (msg.what == AppConstants.SEQ_7) {//签到_签退(学习)
            if (progressDialog4 != null && progressDialog4.isShowing()) {
                progressDialog4.dismiss();
                progressDialog4 = null;
            }
            dismissProgress();
            SignInTask task = (SignInTask) msg.obj;
            SignInTask.SignInParams params = (SignInTask.SignInParams) task.params;
            // Type 1 is sign-in, 2 is sign-out, 3 is the random check and 4 is a verified
            // sign-out; each has a success and a failure branch.
            if (params.type == 1 && task.success) {//签到 成功
                SignInTask.SignInResult result = (SignInTask.SignInResult) task.items;
                // The sign-in id and the remaining seconds returned by the server are kept for the
                // timer and later reports. A remaining time of -1 is shown as the daily maximum
                // having been reached.
                extraInfo = result.signinId;
                maxSeconds = result.remainTime;
                Toast.makeText(this, "验证成功", Toast.LENGTH_LONG).show();
                // When the course period is already met, or the daily time is used up, only the
                // start time is recorded and the timer is not started.
                if (flag) {
                    updateStartTime();
                    Toast.makeText(this, "已达到规定学时,学习不再计时", Toast.LENGTH_LONG).show();
                } else if (maxSeconds == -1) {
                    updateStartTime();
                    Toast.makeText(this, TextUtils.isEmpty(task.errorInfo) ? "已达到当天规定最大学时,学习不再计时" : task.errorInfo, Toast.LENGTH_LONG).show();
                } else {
                    startTimer();
                }
                // Set in all three sign-in outcomes, including those where no timer was started.
                timerRunning = true;
                if (courseware != null) {
                    // Remembers the open courseware in the shared rule object after a successful
                    // sign-in.
                    AppConstants.rule.course = courseware;
                }
            } else if (params.type == 1 && !task.success) {//签到 失败
                Toast.makeText(this, String.format("验证失败:%s", task.errorInfo), Toast.LENGTH_LONG).show();
                finishWithResult();
            } else if (params.type == 2 && task.success) {//签退 成功
                String learnedTime = (String) task.items;
                // items holds the learned time as a string, which the base class adds to the
                // totals.
                addStudiedTime(learnedTime);
            } else if (params.type == 2 && !task.success) {//签退 失败
                // Style "6" requests carry the image directly, so a failed result is retried here
                // rather than in verifyHandler.
                if ("6".equals(AppConstants.rule.autoVerifyStyle)) {
                    if (remainingVerifyTimes > 0) {
                        Toast.makeText(WebPageCourseActivity.this, String.format("验证失败:%s，剩余" + remainingVerifyTimes + "次", task.errorInfo), Toast.LENGTH_SHORT).show();
                        showVerifyDialog();
                    } else {
                        if ("1".equals(AppConstants.rule.validationFailed)) {
                            reportRecordText(verifyType, verifyImage);


                        } else {
                            reportRecordFinishText(verifyType, verifyImage);
                        }
                    }

                } else {
                    Toast.makeText(this, String.format("签退保存失败:%s", task.errorInfo), Toast.LENGTH_LONG).show();
                    // For the other styles, a failed sign-out keeps the session going by re-arming
                    // and resuming the timer.
                    onTimerPrepare();
                    resumeTimer();
                }
            } else if (params.type == 3 && task.success) {//课程验证 成功
                String time = (String) task.items;
                // items is a count of minutes in string form. For example, studiedMinutes 30 plus
                // "15" gives 45. A non-numeric value throws.
                studiedMinutes = studiedMinutes + Integer.parseInt(time);
                Toast.makeText(this, "验证成功", Toast.LENGTH_LONG).show();
                // The next timed segment is counted from the current elapsed time, so minutes
                // already credited are not counted twice.
                startSeconds = elapsedSeconds;
                onTimerPrepare();
                resumeTimer();
                timerRunning = true;
            } else if (params.type == 3 && !task.success) {//课程验证  失败
                if ("6".equals(AppConstants.rule.autoVerifyStyle)) {
                    if (remainingVerifyTimes > 0) {
                        Toast.makeText(WebPageCourseActivity.this, String.format("验证失败:%s，剩余" + remainingVerifyTimes + "次", task.errorInfo), Toast.LENGTH_SHORT).show();
                        showVerifyDialog();
                    } else {
                        if ("1".equals(AppConstants.rule.validationFailed)) {
                            reportRecordText(verifyType, verifyImage);


                        } else {
                            reportRecordFinishText(verifyType, verifyImage);
                        }
                    }
                } else {
                    Toast.makeText(this, String.format("验证失败:%s", task.errorInfo), Toast.LENGTH_LONG).show();
                    onTimerPrepare();
                    resumeTimer();
                    timerRunning = true;
                }
            } else if (params.type == 4 && task.success) {//签退(验证) 成功
                // Verified sign-out: record the stop time, add the credited minutes, and recheck
                // completion before the follow-up report.
                updateStopTime();
                String time = (String) task.items;
                studiedMinutes = studiedMinutes + Integer.parseInt(time);
                long period = Long.parseLong(!TextUtils.isEmpty(courseware.period) ? courseware.period : "0");
                long gainPeriod = Long.parseLong(!TextUtils.isEmpty(courseware.gainPeriod) ? courseware.gainPeriod : "0");
                // studiedMinutes is turned into seconds before comparing. For example, 50 minutes
                // gives 3000, plus a gainPeriod of 600 makes 3600, which meets a period of 3600
                // and sets flag.
                if ((studiedMinutes * 60) + gainPeriod >= period) {//当学习时长不小于课件学时时。判断课件已学完
                    flag = true;
                }

                // Follow-up report sent as type 1 once the verified sign-out succeeds.
                reportRecord(1);

            } else if (params.type == 4 && !task.success) {//签退(验证) 失败
                Toast.makeText(this, "强制签退失败,请重新打开课件签到学习", Toast.LENGTH_LONG).show();
                finishWithResult();
            }
        }
        // The captcha image bytes are shown in a picture dialog titled for the current verifyType.
        // A result of 0 means a code was entered; any other result cancels.
        if (msg.what == AppConstants.SEQ_9) {//获取验证码
            if (progressDialog4 != null && progressDialog4.isShowing()) {
                progressDialog4.dismiss();
                progressDialog4 = null;
            }

            ImageTask task = (ImageTask) msg.obj;
            if (task.success) {
                byte[] data = (byte[]) task.items;

                if (verifyType == 1) {
                    actionName = "学习签到";
                } else if (verifyType == 3) {
                    actionName = "随机验证";
                } else if (verifyType == 2) {
                    actionName = "学习签退";
                }

                showPictureCheck(data, actionName, new RandomPictureCheckDilaog.VerifyCallback() {
                    @Override
                    public void onResult(int result, String validateCode) {


                        // The entered code is sent for checking, and the counter is lowered at
                        // once. With verifyTimes 3, a wrong first code is then reported as "剩余2次"
                        // in the SEQ_10 branch.
                        if (result == 0) {
                            progressDialog4 = ProgressDialog.show(WebPageCourseActivity.this, null, "验证图片...", false, false);
                            reportCourseId(validateCode);

                            remainingVerifyTimes = remainingVerifyTimes - 1;
                        } else {
                            // A cancel does different things by check kind: sign-in leaves the
                            // page, the random check ends the session, and sign-out resumes the
                            // timer.
                            if (verifyType == 1) {
                                onBackPressed();
                            } else if (verifyType == 3) {

                                finishWithResult();
                            } else if (verifyType == 2) {

                                onTimerPrepare();
                                resumeTimer();
                            }
                        }
                    }
                });

            } else {
                // Without a captcha image the check cannot continue, so the page is closed.
                Toast.makeText(this, "获取验证码失败", Toast.LENGTH_LONG).show();
                onBackPressed();
            }

        }
        if (msg.what == AppConstants.SEQ_10) {//检查 验证码
            if (progressDialog4 != null && progressDialog4.isShowing()) {
                progressDialog4.dismiss();
                progressDialog4 = null;
            }

            ValidateCodeTask task = (ValidateCodeTask) msg.obj;

            if (task.success) {
                // task.errorNum is passed on as the record value.
                reportRecordValue(verifyType, task.errorNum);
            } else {
                // Wrong code: retry while tries remain; otherwise report with verifyImage using
                // the path chosen by rule.validationFailed.
                if (remainingVerifyTimes > 0) {
                    Toast.makeText(WebPageCourseActivity.this, String.format("验证失败:%s，剩余" + remainingVerifyTimes + "次", task.errorInfo), Toast.LENGTH_SHORT).show();
                    showVerifyDialog();
                } else {
                    if ("1".equals(AppConstants.rule.validationFailed)) {
                        reportRecordText(verifyType, verifyImage);


                    } else {
                        reportRecordFinishText(verifyType, verifyImage);
                    }
                }
            }


        }
        // The forced sign-out result is only processed for a sign-out with validationFailed "1".
        // Every other case leaves the page.
        if (msg.what == AppConstants.SEQ_8) {//强制签退 结果

            if (verifyType == 2 && "1".equals(AppConstants.rule.validationFailed)) {
                if (progressDialog4 != null && progressDialog4.isShowing()) {
                    progressDialog4.dismiss();
                    progressDialog4 = null;
                }
                dismissProgress();
                SignInTask task = (SignInTask) msg.obj;
                SignInTask.SignInParams params = (SignInTask.SignInParams) task.params;
                // A successful type 2 adds the learned time just as a normal sign-out does; a
                // failed one leaves the page.
                if (params.type == 2 && task.success) {//签退 成功
                    String learnedTime = (String) task.items;
                    addStudiedTime(learnedTime);
                } else if (params.type == 2 && !task.success) {//签退 失败
                    onBackPressed();
                }
            } else {
                onBackPressed();
            }
        }

    }


    /**
     * After the base class handles the stop, a notice dialog shows content. Its confirm button
     * starts a sign-out round: it stops the alarm, pauses the timer, sets flag, resets the tries,
     * sets verifyType to 2, and opens the check for the current style.
     */
    @Override
    void stopAlarmWithMessage(String content) {
        super.stopAlarmWithMessage(content);

        MyAlertDilaog1 dialog = new MyAlertDilaog1();
        dialog.setListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_confirm:
                        //强制签退
                        stopAlarm();
                        pauseTimer();

                        // Set before the sign-out starts, so completion logic that reads flag
                        // treats the session as finished.
                        flag = true;
                        try {
                            remainingVerifyTimes = Integer.valueOf(AppConstants.rule.verifyTimes);
                        } catch (Exception e) {
                        }
                        verifyType = 2;
                        if (AppConstants.rule.autoVerifyStyle.equals("2") || AppConstants.rule.autoVerifyStyle.equals("3")) {
                            progressDialog4 = ProgressDialog.show(WebPageCourseActivity.this, null, "正在获取验证码...", false, false);
                            reportRuleStart();//获取验证码图片

                        } else if (AppConstants.rule.autoVerifyStyle.equals("1") || AppConstants.rule.autoVerifyStyle.equals("4")) {
                            // The face check callback here ignores every result, so closing the
                            // dialog leaves the timer paused.
                            showFaceCheckWithTitle(2, "学习签退", new FaceCheckDilaog.FaceCheckCallback() {
                                @Override
                                public void onResult(int result) {
                                }
                            });

                        } else {
                            showAlert("学习签退", "需要进行人脸验证，开始验证？", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    switch (v.getId()) {
                                        case R.id.btn_confirm:

                                            startLiveVerify(new ResultCallBack() {
                                                @Override
                                                public void result(boolean livePassed, boolean verifyPassed, String sessionId, double score, int resultType, byte[] bestFace, byte[] clippedFace, HashMap<Integer, byte[]> liveImages) {
                                                    if (bestFace != null && bestFace.length > 0) {
                                                        String face = Base64Util.encode(bestFace);
                                                        remainingVerifyTimes--;
                                                        submitVerify(2, face);

                                                    }
                                                }
                                            });
                                            break;
                                    }
                                }
                            });
                        }
                        break;
                }
            }
        });
        // 设置参数
        Bundle bundle = new Bundle();
        bundle.putString("title", "温馨提示");
        bundle.putString("msg", content);
        dialog.setArguments(bundle);

        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Shown through a fade fragment transaction under the tag "df".
        dialog.show(ft, "df");
    }

    /**
     * Handles a photo taken by another screen. RESULT_FIRST_USER with request code 1 to 4 means a
     * photo was saved. Result code 2 means getting the image failed, and RESULT_OK only shows a
     * cancellation toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case RESULT_OK:
                Toast.makeText(this, "操作已取消", Toast.LENGTH_LONG).show();
                break;
            case RESULT_FIRST_USER:
                if (requestCode == 1 || requestCode == 2 || requestCode == 3 || requestCode == 4) {
                    // Each returned photo counts as one attempt, the same as the live-verify
                    // callbacks.
                    remainingVerifyTimes = remainingVerifyTimes - 1;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decodes at half width and half height; for example, a 1280x960 photo becomes
                    // 640x480, a quarter of the pixels to encode and send.
                    options.inSampleSize = 2;

                    // The photo is read from a fixed file under external storage; decodeFile
                    // returns null when the file is missing or cannot be decoded.
                    Bitmap yanzheng = BitmapFactory.decodeFile(new File(Environment.getExternalStorageDirectory() + "/xd",
                            "yanzheng.jpg").getPath(), options);

                    verifyImage = BitmapUtils.encodeToBase64(yanzheng);

                    // The request code is passed on as the verify type, so the screen that was
                    // launched must use the type (1 to 4) as its request code.
                    submitVerify(requestCode, verifyImage);

                }

                break;

            case 2:
                Toast.makeText(this, "图片获取失败", Toast.LENGTH_LONG).show();
                break;

        }
    }

    /**
     * Click handler for the check-out button. It stops the alarm, pauses the timer, resets the
     * tries, and starts a sign-out check (verifyType 2) for the current style.
     */
    public void onBtnClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_check_out) {
            //强制签退
            stopAlarm();
            alarmRunning = false;
            pauseTimer();
            try {
                remainingVerifyTimes = Integer.valueOf(AppConstants.rule.verifyTimes);
            } catch (Exception e) {
            }
            verifyType = 2;
            if (AppConstants.rule.autoVerifyStyle.equals("2") || AppConstants.rule.autoVerifyStyle.equals("3")) {
                progressDialog4 = ProgressDialog.show(this, null, "正在获取验证码...", false, false);
                reportRuleStart();//获取验证码图片

            } else if (AppConstants.rule.autoVerifyStyle.equals("1") || AppConstants.rule.autoVerifyStyle.equals("4")) {
                showFaceCheckWithTitle(2, "学习签退", new FaceCheckDilaog.FaceCheckCallback() {
                    @Override
                    public void onResult(int result) {
                        // Any non-zero result from the face check dialog is treated as not signing
                        // out, so the timer is re-armed and resumed.
                        if (result != 0) {
                            onTimerPrepare();
                            resumeTimer();
                        }
                    }
                });

            } else {
                showAlert("学习签退", "需要进行人脸验证，开始验证？", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.btn_confirm:

                                startLiveVerify(new ResultCallBack() {
                                    @Override
                                    public void result(boolean livePassed, boolean verifyPassed, String sessionId, double score, int resultType, byte[] bestFace, byte[] clippedFace, HashMap<Integer, byte[]> liveImages) {
                                        if (bestFace != null && bestFace.length > 0) {
                                            String face = Base64Util.encode(bestFace);
                                            remainingVerifyTimes--;
                                            submitVerify(2, face);


                                        }
                                    }
                                });
                                break;

                            // Cancelling the sign-out alert resumes the timer and keeps the
                            // session running.
                            case R.id.btn_cancel:
                                onTimerPrepare();
                                resumeTimer();

                        }
                    }
                });
            }
        }
    }

    /**
     * Keeps navigation inside the WebView and drives the loading indicator: it resets when a page
     * starts, and completes when the page finishes or fails.
     */
    public class PageWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads the link in this same view and returns true, so the system does not hand it to
            // another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);


        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            loadingView.success();
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            // Starts the loading state again for each page, including links followed inside the
            // view.
            loadingView.reload();
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);
            // A load error also ends the loading state, so the indicator never keeps spinning over
            // a failed page.
            loadingView.success();
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler httpAuthHandler, String host, String realm) {
            super.onReceivedHttpAuthRequest(webView, httpAuthHandler, host, realm);
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            // 证书无效时不载入该页面
            sslErrorHandler.cancel();
        }

        @Override
        public void onScaleChanged(WebView webView, float oldScale, float newScale) {
            super.onScaleChanged(webView, oldScale, newScale);
        }
    }

    /**
     * EventBus registration comes before initViews, so an exit event can reach the activity once
     * setup begins.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_page_course);

        EventBus.getDefault().register(WebPageCourseActivity.this);

        initViews();
        // Makes sure the first round is treated as sign-in, even after initViews has run.
        verifyType = 1;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Matches the registration in onCreate, so the finished activity no longer receives
        // events.
        EventBus.getDefault().unregister(this);
    }

    /**
     * greenrobot EventBus calls this on the main thread; any ExitCoursewareEvent closes the page
     * without running the session's finishing logic.
     */
    public void onEventMainThread(ExitCoursewareEvent message) {
        finish();
    }
}
