/*
 * Base for course-study screens. It runs a 24-hour CountdownTimer as a count-up clock, shows the
 * elapsed hours, minutes and seconds, and sends study records to the server through SignInTask,
 * ValidateCodeTask and ImageTask. On each tick the timer checks the course limit, the daily limit,
 * local midnight and the verification interval. It posts codes 0 to 3 to a handler, which cancels
 * the timer, calls stopAlarmWithMessage, reports a record or calls the subclass's onAlarmReceived.
 * Opening the face or picture dialog clears timerRunning, so the lifecycle callbacks stop pausing
 * and resuming the timer. Signing out adds minutes, shows a summary dialog and returns the earned
 * period to the caller.
 */
package com.xd.xystudy.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.cloudwalk.libproject.Bulider;
import cn.cloudwalk.libproject.LiveStartActivity;
import cn.cloudwalk.libproject.callback.ResultCallBack;

import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.base.AppConstants;
import com.xd.xystudy.bean.CoursewareDto;
import com.xd.xystudy.dialog.CheckoutSuccessDialog;
import com.xd.xystudy.dialog.FaceCheckDilaog;
import com.xd.xystudy.dialog.MyAlertDilaog;
import com.xd.xystudy.dialog.RandomPictureCheckDilaog;
import com.xd.xystudy.task.ImageTask;
import com.xd.xystudy.task.SignInTask;
import com.xd.xystudy.task.ValidateCodeTask;
import com.xd.xystudy.timer.AppConfig;
import com.xd.xystudy.timer.CountdownTimer;
import com.xd.xystudy.timer.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 课程页面。
 */
public abstract class BaseCourseActivity extends BaseActivity {

    /**
     * Set to 0 in startTimer and subtracted from elapsedSeconds to give the seconds value that
     * every report sends.
     */
    long startSeconds;
    TextView hourView;
    CoursewareDto courseware;
    /**
     * Whole seconds counted by the running timer, rewritten on each tick.
     */
    long elapsedSeconds;
    /**
     * Per-session cap in seconds; any tick with elapsedSeconds at or above it posts message 1 to
     * the handler.
     */
    long maxSeconds;
    TextView secondView;
    FaceCheckDilaog faceCheckDialog;
    /**
     * Sent as learnstageId in every sign-in report.
     */
    String recordKey = "";
    /**
     * Sent as signinId in every sign-in report.
     */
    String extraInfo = "";

    /**
     * Submits a sign-in record under SEQ_7 carrying the study seconds and the check type; the
     * handler calls it with type 4 at local midnight.
     */
    void reportRecord(int checkType) {
        SignInTask task = new SignInTask(this);
        task.resultCode = AppConstants.SEQ_7;
        SignInTask.SignInParams request = new SignInTask.SignInParams();
        request.registerId = AppConstants.student.registerId;
        request.ruleId = AppConstants.student.ruleId;
        request.loginIp = "";
        request.courseId = courseware.id;
        request.learnstageId = recordKey;
        request.signinId = extraInfo;
        request.result = "" + (elapsedSeconds - startSeconds);
        request.type = checkType;
        task.params = request;
        task.submit();
    }

    /**
     * Same request as reportRecord, plus the given result in the request's code field.
     */
    void reportRecordValue(int checkType, int result) {
        SignInTask task = new SignInTask(this);
        task.resultCode = AppConstants.SEQ_7;
        SignInTask.SignInParams request = new SignInTask.SignInParams();
        request.registerId = AppConstants.student.registerId;
        request.ruleId = AppConstants.student.ruleId;
        request.loginIp = "";
        request.courseId = courseware.id;
        request.learnstageId = recordKey;
        request.signinId = extraInfo;
        request.result = "" + (elapsedSeconds - startSeconds);
        request.type = checkType;
        request.code = result;
        task.params = request;
        task.submit();
    }

    TextView minuteView;

    /**
     * Shows a non-cancelable face-check dialog that gets resultCode through its arguments and
     * answers through callback.
     */
    void showFaceCheck(int resultCode, FaceCheckDilaog.FaceCheckCallback callback) {
        faceCheckDialog = new FaceCheckDilaog();
        faceCheckDialog.setCancelable(false);
        Bundle args = new Bundle();
        args.putInt("resultCode", resultCode);
        faceCheckDialog.setArguments(args);
        faceCheckDialog.setCallback(callback);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        faceCheckDialog.show(ft, "df");
        // Clearing the flag makes onPause and onResume leave the timer alone while the dialog is
        // up; the timer itself is not paused here.
        timerRunning = false;
    }
    private ProgressDialog progressDialog;
    private MyAlertDilaog alertDialog;
    CountdownTimer courseTimer;

    /**
     * Submits under SEQ_8 with text in the photo field and valid set to "1".
     */
    void reportRecordText(int checkType, String text) {
        SignInTask task = new SignInTask(this);
        task.resultCode = AppConstants.SEQ_8;
        SignInTask.SignInParams request = new SignInTask.SignInParams();
        request.registerId = AppConstants.student.registerId;
        request.ruleId = AppConstants.student.ruleId;
        request.loginIp = "";
        request.courseId = courseware.id;
        request.learnstageId = recordKey;
        request.signinId = extraInfo;
        request.result = "" + (elapsedSeconds - startSeconds);
        request.type = checkType;
        request.photo = text;
        request.valid = "1";
        task.params = request;
        task.submit();
    }

    /**
     * 人脸识别
     */
    void showFaceCheckWithTitle(int resultCode, String title, FaceCheckDilaog.FaceCheckCallback callback) {
        // Same as showFaceCheck except that a title argument is added.
        faceCheckDialog = new FaceCheckDilaog();
        faceCheckDialog.setCancelable(false);
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("resultCode", resultCode);
        faceCheckDialog.setArguments(args);
        faceCheckDialog.setCallback(callback);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        faceCheckDialog.show(ft, "df");
        timerRunning = false;
    }

    /**
     * Hook that onResume calls with the milliseconds spent stopped while alarmRunning is set;
     * empty here.
     */
    void onStudyTimeChanged(long stoppedMillis) {

    }

    /**
     * Subclasses handle alarm broadcasts here; the handler also calls it with a null context and
     * intent when a verification is due.
     */
    abstract void onAlarmReceived(Context context, Intent intent);


    /**
     * Starts the liveness-check screen with the licence and settings from AppConfig, the five
     * listed codes and the result page enabled, and delivers the outcome to callback.
     */
    void startLiveVerify(ResultCallBack callback) {
        ArrayList<Integer> verifyResult = new ArrayList<>();
        verifyResult.add(1005);
        verifyResult.add(1002);
        verifyResult.add(1003);
        verifyResult.add(1000);
        verifyResult.add(1001);
        new Bulider().setLicence(AppConfig.encodedValue).isResultPage(true).setLives(verifyResult, AppConfig.startupMode, true, true, AppConfig.configVersion).setResultCallBack(callback).startActivity(this, LiveStartActivity.class);
    }

    boolean flag = false;
    String endTimeText;

    @Override
    protected void deliverResult(ApiRequest request) {

    }

    /**
     * Dismisses any visible progress dialog first so that at most one is held; the new one is not
     * indeterminate and the user can cancel it.
     */
    void showProgress(String message) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = ProgressDialog.show(this, null, message, false, true);
    }

    /**
     * Replaces a visible alert with a new non-cancelable one whose title, message and click
     * listener come from the arguments.
     */
    void showAlert(String title, String content, View.OnClickListener listener) {
        if (alertDialog != null && alertDialog.isVisible()) {
            alertDialog.dismiss();
        }
        alertDialog = new MyAlertDilaog();
        alertDialog.setCancelable(false);
        alertDialog.setListener(listener);
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("msg", content);
        alertDialog.setArguments(args);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Uses the same "df" tag as the face-check and picture-check dialogs.
        alertDialog.show(ft, "df");
    }

    /**
     * 随机图片验证码
     */
    void showPictureCheck(byte[] image, String title, RandomPictureCheckDilaog.VerifyCallback listener) {
        // Shows the image bytes with a title in a non-cancelable dialog and clears timerRunning,
        // as the face check does.
        RandomPictureCheckDilaog dialog = new RandomPictureCheckDilaog();
        dialog.setCancelable(false);
        dialog.setListener(listener);
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putByteArray("data", image);
        dialog.setArguments(args);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        dialog.show(ft, "df");
        timerRunning = false;
    }

    /**
     * Does nothing when no progress dialog is showing.
     */
    void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }


    /**
     * Submits under SEQ_8 with valid set to "0" and no photo.
     */
    void reportRecordStop(final int checkType) {
        SignInTask task = new SignInTask(this);
        task.resultCode = AppConstants.SEQ_8;
        SignInTask.SignInParams request = new SignInTask.SignInParams();
        request.registerId = AppConstants.student.registerId;
        request.ruleId = AppConstants.student.ruleId;
        request.loginIp = "";
        request.courseId = courseware.id;
        request.learnstageId = recordKey;
        request.signinId = extraInfo;
        request.result = "" + (elapsedSeconds - startSeconds);
        request.type = checkType;
        request.valid = "0";
        task.params = request;
        task.submit();
    }

    /**
     * Submits under SEQ_7 with text in the photo field and no valid value.
     */
    void reportRecordStopText(int checkType, String text) {
        SignInTask task = new SignInTask(this);
        task.resultCode = AppConstants.SEQ_7;
        SignInTask.SignInParams request = new SignInTask.SignInParams();
        request.registerId = AppConstants.student.registerId;
        request.ruleId = AppConstants.student.ruleId;
        request.loginIp = "";
        request.courseId = courseware.id;
        request.learnstageId = recordKey;
        request.signinId = extraInfo;
        request.result = "" + (elapsedSeconds - startSeconds);
        request.type = checkType;
        request.photo = text;
        task.params = request;
        task.submit();
    }

    /**
     * Records the end time first so the summary can show it, then adds time, parsed as whole
     * minutes, to studiedMinutes; an empty string counts as 0 and non-numeric text throws
     * NumberFormatException.
     */
    void addStudiedTime(String time) {
        updateStopTime();
        studiedMinutes += Integer.parseInt(TextUtils.isEmpty(time) ? "0" : time);
        showCheckoutDialog();
    }
    String startTimeText;

    void onTimerPrepare() {

    }

    /**
     * Submits under SEQ_8 with valid set to "1"; that flag is its only difference from
     * reportRecordStop.
     */
    void reportRecordFinish(final int checkType) {
        SignInTask task = new SignInTask(this);
        task.resultCode = AppConstants.SEQ_8;
        SignInTask.SignInParams request = new SignInTask.SignInParams();
        request.registerId = AppConstants.student.registerId;
        request.ruleId = AppConstants.student.ruleId;
        request.loginIp = "";
        request.courseId = courseware.id;
        request.learnstageId = recordKey;
        request.signinId = extraInfo;
        request.result = "" + (elapsedSeconds - startSeconds);
        request.type = checkType;
        request.valid = "1";
        task.params = request;
        task.submit();
    }

    /**
     * Submits under SEQ_8 with text in the photo field and valid set to "0".
     */
    void reportRecordFinishText(int checkType, String text) {
        SignInTask task = new SignInTask(this);
        task.resultCode = AppConstants.SEQ_8;
        SignInTask.SignInParams request = new SignInTask.SignInParams();
        request.registerId = AppConstants.student.registerId;
        request.ruleId = AppConstants.student.ruleId;
        request.loginIp = "";
        request.courseId = courseware.id;
        request.learnstageId = recordKey;
        request.signinId = extraInfo;
        request.result = "" + (elapsedSeconds - startSeconds);
        request.type = checkType;
        request.photo = text;
        request.valid = "0";
        task.params = request;
        task.submit();
    }

    /**
     * 上报课程id
     */
    void reportCourseId(String courseId) {
        // Sends courseId as the result of a ValidateCodeTask under SEQ_10.
        ValidateCodeTask task = new ValidateCodeTask(this);
        task.resultCode = AppConstants.SEQ_10;
        ValidateCodeTask.ValidateParams request = new ValidateCodeTask.ValidateParams();
        request.result = courseId;
        task.params = request;
        task.submit();
    }

    /**
     * Forwards every broadcast to the onAlarmReceived of its activity field, so that field must be
     * assigned before a broadcast arrives.
     */
    public class MyAlarmReceiver extends BroadcastReceiver {
        BaseCourseActivity activity;

        @Override
        public void onReceive(Context context, Intent intent) {
            activity.onAlarmReceived(context, intent);
        }
    }

      /**
       * Does nothing here; onStop and stopAlarmWithMessage call it.
       */
      void stopAlarm() {

    }
    /**
     * The message is not used here; only stopAlarm is called.
     */
    void stopAlarmWithMessage(String msg) {
        stopAlarm();
    }

    /**
     * Builds the sign-out summary: start and end clock times, the hours, minutes and seconds of
     * the last tick, and studiedMinutes split into hours and minutes, e.g. 125 gives 2小时5分.
     */
    void showCheckoutDialog() {
        CheckoutSuccessDialog dialog = new CheckoutSuccessDialog();
        dialog.setCancelable(false);
        dialog.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving the summary returns the earned period to the caller and closes the page.
                finishWithResult();
            }
        });
        Bundle bundle = new Bundle();
        bundle.putString("interval", String.format("%s-%s", startTimeText, endTimeText));
        bundle.putString("length", String.format("%d小时%d分%d秒", hours, minutes, seconds));
        bundle.putString("peroid", String.format("%d小时%d分", studiedMinutes / 60, studiedMinutes % 60));
        dialog.setArguments(bundle);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        dialog.show(ft, "csd");
    }

    MyAlarmReceiver alarmReceiver;
    AlarmManager alarmManager;
    PendingIntent alarmIntent;

    /**
     * Minutes added up by addStudiedTime and read by the summary and by finishWithResult.
     */
    int studiedMinutes;

    /**
     * Elapsed hours, minute of the hour and second of the minute from the latest tick.
     */
    long hours;
    long minutes;

    long seconds;

    /**
     * Created only in onCreate, and only when sessionToken is non-empty; onTick posts to it on
     * each tick that meets a condition.
     */
    private ActivityHandler<BaseCourseActivity> handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!TextUtils.isEmpty(AppConstants.sessionToken)) {
            handler = new ActivityHandler<BaseCourseActivity>(this) {
                @Override
                protected void onMessageReceived(final BaseCourseActivity activity, Message msg) {
                    super.onMessageReceived(activity, msg);
                    // Messages 0 and 1 mean the course total or the daily maximum was reached, and
                    // 2 means local midnight, which sends a type 4 record; each of these first
                    // cancels the timer.
                    if (msg.what == 0) {
                        if (courseTimer != null)
                            courseTimer.cancel();
                        stopAlarmWithMessage("该课件已达到规定学时,请签退");
                    } else if (msg.what == 1) {
                        if (courseTimer != null)
                            courseTimer.cancel();
                        stopAlarmWithMessage("已达到当天规定最大学时,请签退");
                    } else if (msg.what == 2) {
                        if (courseTimer != null) {
                            courseTimer.cancel();
                        }
                        reportRecord(4);
                    } else if (msg.what == 3) {
                        onAlarmReceived(null, null);
                    }
                }
            };
        }
    }

    private long startTime;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the timer so that onTick stops touching views of the destroyed page.
        if (courseTimer != null) {
            courseTimer.cancel();
            courseTimer = null;
        }
        // Exceptions are swallowed, so unregistering a receiver that was never registered does not
        // crash teardown.
        try {
            if (alarmReceiver != null) {
                unregisterReceiver(alarmReceiver);
            }
            if (alarmManager != null && alarmIntent != null) {
                alarmManager.cancel(alarmIntent);
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses only while timerRunning is set; after a face or picture dialog clears the flag,
        // the timer is not paused here.
        if (timerRunning)
            pauseTimer();
    }

    private long stopTime;

    @Override
    protected void onResume() {
        super.onResume();
        // Same gate as in onPause.
        if (timerRunning)
            resumeTimer();
        if (alarmRunning) {
            // Passes the milliseconds the page was stopped, taken from TimeUtils.
            onStudyTimeChanged(TimeUtils.getCurrentTimeMillis() - stopTime);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Records when the page stopped so that onResume can report the gap.
        if (alarmRunning) {
            Log.e("info", "onStop stopAlaram");
            stopAlarm();
            stopTime = TimeUtils.getCurrentTimeMillis();
        }
    }

    public void finishWithResult() {
        // With no studied minutes, no result is set and the page just finishes.
        if (studiedMinutes > 0) {
            Intent data = new Intent();
            // addPeriod is in seconds, and gainPeriod adds it to learnedTime (empty counts as 0),
            // e.g. learnedTime "600" and 3 minutes give addPeriod 180 and gainPeriod "780"; both
            // are set only when courseware.gainPeriod is non-empty.
            if (!TextUtils.isEmpty(courseware.gainPeriod)) {
                long before = Long.parseLong(TextUtils.isEmpty(courseware.learnedTime) ? "0" : courseware.learnedTime);
                data.putExtra("addPeriod", studiedMinutes * 60);
                data.putExtra("gainPeriod", "" + (before + studiedMinutes * 60));
            }
            // Result code 1 with the data intent tells the caller that time was added.
            setResult(1, data);
        }
        finish();
    }

    /**
     * Submits an ImageTask under SEQ_9 with the student's ruleId.
     */
    void reportRuleStart() {
        ImageTask task = new ImageTask(this);
        task.resultCode = AppConstants.SEQ_9;
        ImageTask.ImageRequest request = new ImageTask.ImageRequest();
        request.ruleId = AppConstants.student.ruleId;
        task.params = request;
        task.submit();
    }

    /**
     * 开始计时
     */
    void startTimer() {
        // Cancels any running timer so that two timers never tick at once.
        if (courseTimer != null) {
            courseTimer.cancel();
            courseTimer = null;
        }
        startSeconds = 0;
        // Both start at 0, so the result in the reports equals seconds elapsed since this call.
        elapsedSeconds = 0;
        updateStartTime();
        onTimerPrepare();
        // Counts down 24 hours in 1-second ticks; elapsed time is read as 86,400,000 minus the
        // remaining ms, and onFinish closes the page once the full day is used.
        courseTimer = new CountdownTimer(86400000L, 1000L) {
            @Override
            public void onFinish() {
                finish();
            }


            @Override
            public void onTick(long ms, int flag) {
                // Elapsed milliseconds, e.g. ms = 86,395,000 gives timed = 5000 and
                // elapsedSeconds = 5.
                long timed = 86400000L - ms;
                elapsedSeconds = timed / 1000;
                // E.g. timed = 3,725,000 gives hours 1, minutes 62 - 60 = 2 and seconds 3725 -
                // 3600 - 120 = 5, shown as 01:02:05.
                hours = timed / 3600000;
                minutes = timed / 60000 - hours * 60;
                seconds = timed / 1000 - hours * 60 * 60 - minutes * 60;
                hourView.setText(hours < 10 ? String.format("0%d", hours) : String.format("%d", hours));
                minuteView.setText(minutes < 10 ? String.format("0%d", minutes) : String.format("%d", minutes));
                secondView.setText(seconds < 10 ? String.format("0%d", seconds) : String.format("%d", seconds));
                // gainPeriod counts as seconds already earned and period as the seconds required;
                // empty strings count as 0, so an empty period makes the check true on the first
                // tick.
                long learned = Long.parseLong(TextUtils.isEmpty(courseware.gainPeriod) ? "0" : courseware.gainPeriod);
                long finalTimed = elapsedSeconds + learned;
                long totalPeriod = Long.parseLong(TextUtils.isEmpty(courseware.period) ? "0" : courseware.period);
                // Posts on every tick while the condition holds; the handler cancels the timer,
                // which stops further posts.
                if (finalTimed >= totalPeriod) {
                    handler.sendEmptyMessage(0);
                }
                if (elapsedSeconds >= maxSeconds) {
                    handler.sendEmptyMessage(1);
                }
                Calendar  now = Calendar.getInstance();
                int hour = now.get(Calendar.HOUR_OF_DAY);
                int minute = now.get(Calendar.MINUTE);
                int second = now.get(Calendar.SECOND);
                // Checked against the device clock, so the exact second 00:00:00 must fall on a
                // tick.
                if (hour == 0 && minute == 0 && second == 0) {
                    handler.sendEmptyMessage(2);
                }
                // Rule interval in minutes, defaulting to 5; a value of 0 would throw
                // ArithmeticException at the modulo below.
                int verifyInterval = Integer.parseInt(!TextUtils.isEmpty(AppConstants.rule.autoVerifyInterval)?AppConstants.rule.autoVerifyInterval:"5");
                // 每隔 verifyInterval 分钟触发一次验证
                if (hour != 0 || minute != 0 || second != 0) {
                    if ((elapsedSeconds < maxSeconds && finalTimed < totalPeriod)) {
                        // minutes is the minute of the hour, so with an interval of 5 checks fire
                        // at 0:05:00 through 0:55:00 elapsed, none at 1:00:00, and again from
                        // 1:05:00.
                        if (minutes > 0 && minutes % verifyInterval == 0 && seconds == 0) {
                            handler.sendEmptyMessage(3);
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * 暂停计时
     */
    void pauseTimer() {
        // Does nothing before startTimer has created the timer.
        if (courseTimer != null)
            courseTimer.pause();
    }

    /**
     * 恢复计时
     */
    void resumeTimer() {
        if (courseTimer != null) {
            // Pauses before resuming so that a resume always follows a pause, even when onPause
            // did not pause because timerRunning was false then.
            courseTimer.pause();
            courseTimer.resume();
        }
    }

    /**
     * 更新结束时间
     */
    void updateStopTime() {
        // Wall-clock sign-out time, shown in the summary's interval.
        endTimeText = TimeUtils.formatCurrentTime("HH:mm:ss");
    }

    /**
     * Gate for pausing in onPause and resuming in onResume; the face and picture dialogs set it to
     * false.
     */
    protected boolean timerRunning = false;

    /**
     * Wall-clock start time, set by startTimer.
     */
    void updateStartTime() {
        startTimeText = TimeUtils.formatCurrentTime("HH:mm:ss");
    }

    @Override
    public void onBackPressed() {
        // The back press follows the same path as the summary's back button.
        finishWithResult();
    }

    /**
     * Gate for stopping the alarm in onStop and reporting the stopped time in onResume.
     */
    boolean alarmRunning = false;

}
