/*
 * Plays a course video while tying the study session to identity checks: a sign-in check before
 * timed study, random checks when an alarm fires, and a sign-out check on request or when the base
 * class stops the alarm with a message. Playback runs through a BVideoView whose path is set and
 * started on a background HandlerThread by WorkHandler. That thread waits on playerLock until the
 * player callbacks have set playerState back to idle, and the callbacks also post to mainHandler,
 * which polls the position every 200 ms and resets the controls at the end. Each check follows
 * AppConstants.rule.autoVerifyStyle: styles "2" and "3" fetch a code image, "1" uses a face check
 * dialog, and others run a live face capture whose image goes to verifyFace. Server replies come
 * back through deliverResult into handleMessage2, keyed by SEQ_7, SEQ_8, SEQ_9 and SEQ_10.
 * verifyScene and remainingVerifyTimes are shared by all these paths and pick the labels, the
 * report type and whether a failure retries or ends.
 */
package com.xd.xystudy.activity;

import de.greenrobot.event.EventBus;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Process;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.cloudwalk.libproject.callback.ResultCallBack;
import cn.cloudwalk.libproject.util.Base64Util;

import com.baidu.cyberplayer.core.BVideoView;
import com.xd.xystudy.R;
import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.base.AppConstants;
import com.xd.xystudy.bean.CoursewareDto;
import com.xd.xystudy.dialog.FaceCheckDilaog;
import com.xd.xystudy.dialog.MyAlertDilaog1;
import com.xd.xystudy.dialog.RandomPictureCheckDilaog;
import com.xd.xystudy.face.FaceService;
import com.xd.xystudy.model.FinishEvent;
import com.xd.xystudy.task.ImageTask;
import com.xd.xystudy.task.SignInTask;
import com.xd.xystudy.task.ValidateCodeTask;
import com.xd.xystudy.timer.BitmapUtils;
import com.xd.xystudy.ui.component.TitleBar;

import java.io.File;
import java.util.HashMap;

/**
 * Registers itself as the player's prepared, completion, error, info and buffer listener; onInfo
 * returns false and onPlayingBufferCache does nothing.
 */
public class VideoCourseActivity extends BaseCourseActivity implements BVideoView.OnCompletionListener, BVideoView.OnErrorListener, BVideoView.OnInfoListener, BVideoView.OnPlayingBufferCacheListener, BVideoView.OnPreparedListener {
    /**
     * IDLE means no open playback and is set by onCompletion, onError, onPause and completion
     * handling; PREPARING is set by the worker after start; PREPARED is set by onPrepared.
     */
    private enum PlayerState {
        PLAYER_IDLE, PLAYER_PREPARING, PLAYER_PREPARED
    }

    /**
     * Handed to BVideoView.setAKSK in initViews, before the player view is constructed.
     */
    private final String accessKey = "YOUR_ACCESS_KEY";
    private final String secretKey = "YOUR_SECRET_KEY";

    /**
     * Taken from courseware.netUrl in onCreate and passed to setVideoPath each time the worker
     * opens the video.
     */
    private String videoUrl = null;
    /**
     * Read and written from the UI thread, the worker thread and the player callbacks;
     * onCompletion and onError change it inside playerLock so that the waiting worker sees the
     * change.
     */
    private PlayerState playerState = PlayerState.PLAYER_IDLE;

    private TitleBar titleBar;
    private View controlContainer;
    private View timerContainer;
    private View smallScreenControls;
    private View fullScreenControls;
    private RelativeLayout videoHolder;
    /**
     * Created in initViews with this activity; deliverResult posts each finished request to it.
     */
    private ActivityHandler<VideoCourseActivity> uiHandler;

    private BVideoView videoView = null;
    /**
     * A background looper for WorkHandler, so the wait on playerLock blocks this thread and not
     * the UI thread.
     */
    private HandlerThread eventThread;
    private WorkHandler workHandler;
    /**
     * Monitor guarding the wait for an idle player; onCompletion and onError notify on it.
     */
    private final Object playerLock = new Object();
    /**
     * A full wake lock that keeps the screen on, acquired in onResume and released in onPause.
     */
    private WakeLock wakeLock = null;

    /**
     * Position saved by onPause; the worker seeks to it once when it reopens the video, then sets
     * it back to zero.
     */
    private int savedPosition;
    /**
     * Read from the "isHW" intent extra; initViews passes decodeModeHard (1) when true and
     * decodeModeSoft (0) when false.
     */
    private boolean useHardwareDecode = false;

    private final int decodeModeSoft = 0;
    private final int decodeModeHard = 1;
    private final int decodeModeAuto = 2;

    /**
     * Set when onPause stopped a prepared video. It keeps the seek bars from being reset on
     * completion and lets onResume restart playback.
     */
    private boolean resumeAfterPause = false;

    /**
     * Reset from rule.verifyTimes when a scene starts and decremented once per submitted attempt.
     * For example, with verifyTimes "3" the first attempt leaves 2, so a failure shows "剩余2次" and
     * retries; after the third attempt it is 0 and a failure goes to the final report.
     */
    private int remainingVerifyTimes;
    /**
     * 1 is sign-in, 2 is sign-out and 3 is a random check, going by the labels chosen from it; it
     * picks the retry label and the scene passed to the reports.
     */
    private int verifyScene = 1;
    /**
     * Last base64 face image sent for checking; used again by the final failure report when no
     * attempts remain.
     */
    private String verifyImage;
    /**
     * Dialog shown while a code image is fetched or an answer is checked; handleMessage2 dismisses
     * it and sets it to null.
     */
    private ProgressDialog progressDialog;
    /**
     * Title for the retry dialog, recomputed from verifyScene before each retry.
     */
    private String actionLabel;

    private ImageView playStateIcon;
    private ImageView playStateIconBig;
    private TextView playStateText;
    private SeekBar progressSeekBar;
    private SeekBar bigProgressSeekBar;
    private TextView currentTimeView, totalTimeView;

    /**
     * Shared by the small and the full-screen seek bars, whose progress values are player
     * positions.
     */
    SeekBar.OnSeekBarChangeListener progressChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Keeps the current-time text following the thumb, both when the user drags and when
            // the poll moves it.
            setTimeText(currentTimeView, progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Stops the 200 ms poll so it does not pull the thumb back while the user drags it.
            mainHandler.removeMessages(1);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int progress = seekBar.getProgress();
            // Seeks the player to the dropped position, then restarts the poll at once.
            videoView.seekTo(progress);
            Log.v("VideoCourseActivity", "seek to " + progress);
            mainHandler.sendEmptyMessage(1);
        }
    };

    /**
     * Created on the UI thread, so its messages run there. Codes: 1 is the position poll, 2 resets
     * the controls after completion, 3 shows recognition progress, 4 reports a failed face
     * comparison.
     */
    @SuppressLint("HandlerLeak")
    Handler mainHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Each poll updates the bar of the current orientation and then schedules
                    // itself again in 200 ms, until removeMessages(1) in onCompletion, onError,
                    // onPause, onDestroy or a drag start stops the chain.
                    int position = videoView.getCurrentPosition();
                    int duration = videoView.getDuration();
                    if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        progressSeekBar.setMax(duration);
                        progressSeekBar.setProgress(position);
                        mainHandler.sendEmptyMessageDelayed(1, 200);
                    } else {
                        // Only the landscape branch refreshes both time labels; in portrait the
                        // current time changes through onProgressChanged.
                        bigProgressSeekBar.setMax(duration);
                        bigProgressSeekBar.setProgress(position);
                        setTimeText(currentTimeView, position);
                        setTimeText(totalTimeView, duration);
                        mainHandler.sendEmptyMessageDelayed(1, 200);
                    }

                    break;
                case 2:
                    // Shows the play icon and "播放" again and stops the player if it is not already
                    // idle.
                    playStateIcon.setImageResource(R.drawable.ic_video_play);
                    playStateIconBig.setImageResource(R.drawable.ic_video_play);
                    playStateText.setText("播放");
                    if (playerState != PlayerState.PLAYER_IDLE) {
                        videoView.stopPlayback();
                        playerState = PlayerState.PLAYER_IDLE;
                    }
                    // When onPause set resumeAfterPause, the bars keep their positions instead of
                    // returning to zero.
                    if (!resumeAfterPause && progressSeekBar != null) {
                        progressSeekBar.setProgress(0);
                    }
                    if (!resumeAfterPause && bigProgressSeekBar != null) {
                        bigProgressSeekBar.setProgress(0);
                    }
                    // Playback ending in full screen returns the screen to portrait.
                    if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    break;
                case 3:
                    // Style "1" shows progress inside the face check dialog; every other style
                    // uses a plain progress dialog.
                    if ("1".equals(AppConstants.rule.autoVerifyStyle)) {
                        faceCheckDialog.showRecognizing();
                    } else {
                        showProgress("正在人脸识别");
                    }
                    break;
                // A failed face comparison from verifyFace, with the message text in msg.obj. The
                // attempt was already counted at capture, so the count here is the number still
                // allowed.
                case 4: {
                    if (verifyScene == 1) {
                        actionLabel = "学习签到";
                    } else if (verifyScene == 3) {
                        actionLabel = "随机验证";
                    } else if (verifyScene == 2) {
                        actionLabel = "学习签退";
                    } else {
                        actionLabel = "学习签退";
                    }
                    // Attempts left: toast the reason with the count and ask again. None left:
                    // validationFailed "1" calls reportRecordText, any other value calls
                    // reportRecordFinishText, both with the last image.
                    if (remainingVerifyTimes > 0) {
                        Toast.makeText(VideoCourseActivity.this, msg.obj + "，剩余" + remainingVerifyTimes + "次", Toast.LENGTH_LONG).show();
                        showRetryVerifyDialog();
                    } else {
                        if ("1".equals(AppConstants.rule.validationFailed)) {
                            reportRecordText(verifyScene, verifyImage);
                        } else {
                            reportRecordFinishText(verifyScene, verifyImage);
                        }
                    }
                }
                break;
                default:
                    break;
            }
        }

    };

    /**
     * Runs on eventThread; message 0 opens and starts the video.
     */
    class WorkHandler extends Handler {

        public WorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // If a previous playback is not idle, blocks until onCompletion or onError
                    // sets it idle and calls notify on playerLock. The state is read under the
                    // lock, so a notify cannot fall between the check and the wait.
                    synchronized (playerLock) {
                        while (playerState != PlayerState.PLAYER_IDLE) {
                            try {
                                playerLock.wait();
                                Log.v("VideoCourseActivity", "wait player status to idle");
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Reached only once the player is idle, so a new path is never set over an
                    // open playback.
                    videoView.setVideoPath(videoUrl);

                    // A saved position from onPause is applied once and then cleared, so a later
                    // start begins from the top.
                    if (savedPosition > 0) {
                        videoView.seekTo(savedPosition);
                        savedPosition = 0;
                    }
                    videoView.showCacheInfo(true);
                    videoView.start();
                    // Set after start; onPrepared later moves it to PREPARED and starts the poll.
                    playerState = PlayerState.PLAYER_PREPARING;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Splits a count of seconds into hours, minutes and seconds, leaving out the hour field when
     * it is zero. For example 125 becomes "02:05" and 3725 becomes "01:02:05".
     */
    private void setTimeText(TextView timeView, int time) {
        int hour = time / 3600;
        int minutes = time % 3600 / 60;
        int seconds = time % 60;
        String timeString;
        if (hour == 0) {
            timeString = String.format("%02d:%02d", minutes, seconds);
        } else {
            timeString = String.format("%02d:%02d:%02d", hour, minutes, seconds);
        }
        timeView.setText(timeString);
    }

    /**
     * An idle player is reopened through the worker; otherwise the paused player resumes. With
     * doTimer, the course timer is cancelled and started again, unless flag says that study time
     * is no longer counted.
     */
    private void resumePlayback(boolean doTimer) {
        if (playerState == PlayerState.PLAYER_IDLE) {
            startPlayer();
        } else {
            videoView.resume();
        }

        if (doTimer) {
            if (courseTimer != null && !flag) {
                courseTimer.cancel();
                courseTimer.start();
            }
        }

        playStateIcon.setImageResource(R.drawable.ic_video_pause);
        playStateIconBig.setImageResource(R.drawable.ic_video_pause);
        playStateText.setText("暂停");
    }

    /**
     * Pauses only if the player is playing, so a call while preparing or idle changes just the
     * icons and, with doTimer, the timer.
     */
    private void pausePlayback(boolean doTimer) {
        if (videoView.isPlaying()) {
            videoView.pause();
        }
        if (doTimer) {
            if (courseTimer != null) {
                courseTimer.cancel();
            }
        }

        playStateIcon.setImageResource(R.drawable.ic_video_play);
        playStateIconBig.setImageResource(R.drawable.ic_video_play);
        playStateText.setText("播放");
    }

    /**
     * Checks a captured face for scene from (1 to 4) and reports it. Styles "6" and "4" send the
     * image straight to the server with reportRecordStopText; other styles first compare it on a
     * background thread through FaceService and report only when the code is "0".
     */
    private void verifyFace(final int from, final String image) {

        verifyImage = image;
        // For these styles the server report is the check itself, and its failure is handled under
        // SEQ_7 types 2 and 3.
        if ("6".equals(AppConstants.rule.autoVerifyStyle) || AppConstants.rule.autoVerifyStyle.equals("4")) {
            if (from == 1) {
                showProgress("正在签到");
                reportRecordStopText(1, image);
            } else if (from == 2) {
                showProgress("正在签退");
                reportRecordStopText(2, image);
            } else if (from == 3) {
                showProgress("正在验证");
                reportRecordStopText(3, image);
            } else if (from == 4) {
                showProgress("正在签退");
                reportRecordStopText(4, image);
            }
        } else {
            // An empty image does nothing: no progress, no report and no change to the attempt
            // count.
            if (image.length() > 0) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // Blocks only this background thread; the compare is one-to-one against
                        // the student's id number.
                        final String code = FaceService.invokeFaceService(FaceService.verifyOneToOne, AppConstants.student.idNumber, image);

                        // Progress is closed on the UI thread before the result is acted on: the
                        // face check dialog for style "1", the progress dialog for the others.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (!"1".equals(AppConstants.rule.autoVerifyStyle)) {
                                    dismissProgress();
                                }
                                if ("1".equals(AppConstants.rule.autoVerifyStyle)) {
                                    if (faceCheckDialog != null) {
                                        faceCheckDialog.dismiss();
                                    }
                                }
                            }
                        });

                        if (code.equals("0")) {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if ("6".equals(AppConstants.rule.autoVerifyStyle) || AppConstants.rule.autoVerifyStyle.equals("4")) {
                                        if (from == 1) {
                                            showProgress("正在签到");
                                        } else if (from == 2) {
                                            showProgress("正在签退");
                                        } else if (from == 3) {
                                            showProgress("正在验证");
                                        } else if (from == 4) {
                                            showProgress("正在签退");
                                        }
                                    }
                                }
                            });

                            // Runs on the background thread; a scene outside 1 to 4 sends no
                            // report.
                            if (from == 1) {
                                reportRecordStopText(1, image);
                            } else if (from == 2) {
                                reportRecordStopText(2, image);
                            } else if (from == 3) {
                                reportRecordStopText(3, image);
                            } else if (from == 4) {
                                reportRecordStopText(4, image);
                            }
                        } else {
                            // Maps the service code to a message for the user; a code not listed
                            // keeps the general retry text. For example "20" gives the network
                            // failure text.
                            String msg = "人脸验证失败，请重试！";
                            if (code.equals("2")) {
                                msg = "光线太暗，请调整拍摄角度或周围环境！";
                            } else if (code.equals("3")) {
                                msg = "光线太亮，请调整拍摄角度或周围环境！";
                            } else if (code.equals("4")) {
                                msg = "头部太偏，请平视摄像头！";
                            } else if (code.equals("5")) {
                                msg = "人脸照片太模糊，请重新拍摄！";
                            } else if (code.equals("6")) {
                                msg = "人脸照片太模糊，请重新拍摄！";
                            } else if (code.equals("7")) {
                                msg = "头部太偏左或偏右，请平视摄像头！";
                            } else if (code.equals("8")) {
                                msg = "头部太偏，请平视摄像头！";
                            } else if (code.equals("9")) {
                                msg = "头部抬过高或过低，请平视摄像头！";
                            } else if (code.equals("10")) {
                                msg = "未检测到人脸，请平视摄像头！";
                            } else if (code.equals("11")) {
                                msg = "没采集到人脸照片，请重新拍摄！";
                            } else if (code.equals("14")) {
                                msg = "服务器繁忙。请稍后重试！";
                            } else if (code.equals("20")) {
                                msg = "网络连接失败，请检查网络后再重试！";
                            }

                            // Handed to mainHandler code 4, which decides between retry and final
                            // report on the UI thread.
                            Message msgObj = new Message();
                            msgObj.what = 4;
                            msgObj.obj = msg;
                            mainHandler.sendMessage(msgObj);
                        }
                    }
                }).start();

                // Posted right after the thread starts, to show recognition progress while the
                // comparison runs.
                mainHandler.sendEmptyMessage(3);
            }
        }

    }

    /**
     * Binds the views, builds the player and, when a session token exists, starts the sign-in
     * check. workHandler is created after this method in onCreate, so nothing here may call
     * startPlayer.
     */
    private void initViews() {
        uiHandler = new ActivityHandler<VideoCourseActivity>(this);
        smallScreenControls = findViewById(R.id.video_control_small_screen);
        fullScreenControls = findViewById(R.id.video_control_full_screen);
        progressSeekBar = (SeekBar) findViewById(R.id.detail_video_progress);
        bigProgressSeekBar = (SeekBar) findViewById(R.id.detail_video_progress_big);
        currentTimeView = (TextView) findViewById(R.id.time_current);
        totalTimeView = (TextView) findViewById(R.id.time_total);

        titleBar = (TitleBar) findViewById(R.id.video_course_titlebar);
        // The title bar's back action ends the study screen through finishWithResult.
        titleBar.setDisplayName(courseware.name, TitleBar.TitleBarStyle.back, new OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });
        playStateIcon = (ImageView) findViewById(R.id.ic_play_state);
        playStateText = (TextView) findViewById(R.id.tx_play_state);
        playStateIconBig = (ImageView) findViewById(R.id.ic_play_state_big);

        hourView = (TextView) findViewById(R.id.timer_hours);
        minuteView = (TextView) findViewById(R.id.timer_minutes);
        secondView = (TextView) findViewById(R.id.timer_seconds);

        // Set before the BVideoView below is constructed.
        BVideoView.setAKSK(accessKey, secretKey);

        // 相关容器
        controlContainer = findViewById(R.id.control_container);
        timerContainer = findViewById(R.id.timer_container);
        videoHolder = (RelativeLayout) findViewById(R.id.videoviewholder);

        // Added at the portrait height; onConfigurationChanged resizes it for full screen.
        videoView = new BVideoView(this);
        LinearLayout.LayoutParams videoLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.video_portrait_height));
        videoHolder.addView(videoView, videoLayoutParams);

        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnInfoListener(this);
        videoView.setBackgroundColor(Color.BLACK);
        progressSeekBar.setOnSeekBarChangeListener(progressChangeListener);
        bigProgressSeekBar.setOnSeekBarChangeListener(progressChangeListener);
        // Uses useHardwareDecode as read from the intent in onCreate before this method runs.
        videoView.setDecodeMode(useHardwareDecode ? decodeModeHard : decodeModeSoft);

        // A missing or non-numeric verifyTimes leaves the count at its old value, 0 at first, so
        // the first failed attempt goes straight to the final report.
        try {
            remainingVerifyTimes = Integer.valueOf(AppConstants.rule.verifyTimes);
        } catch (Exception e) {
        }

        if (!TextUtils.isEmpty(AppConstants.sessionToken)) {

            // The record key for this study session comes from the "learnstageId" extra.
            recordKey = getIntent().getStringExtra("learnstageId");

            showVerifyDialog();

            // Empty period or gainPeriod counts as 0, and a non-numeric value throws. flag is set
            // when the required period is already met, for example period 3600 and gained 3600; a
            // period of 0 never sets it here.
            Long period = Long.parseLong(TextUtils.isEmpty(courseware.period) ? "0" : courseware.period);
            Long gainedTime = Long.parseLong(TextUtils.isEmpty(courseware.gainPeriod) ? "0" : courseware.gainPeriod);
            Log.e("info", period + "/" + gainedTime);
            if (period != 0 && gainedTime >= period) {
                flag = true;
            }
        } else {
            // Without a session token there is no sign-in and no study timer on screen.
            timerContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the sign-in check in the way the rule's style requires. Styles "2" and "3" show a
     * dialog and request a code; the SEQ_9 branch dismisses it and shows the image. Style "1"
     * opens the face dialog for scene 1. Any other style asks first and then runs a live capture.
     */
    private void showVerifyDialog() {
        if (AppConstants.rule.autoVerifyStyle.equals("2") || AppConstants.rule.autoVerifyStyle.equals("3")) {
            progressDialog = ProgressDialog.show(this, null, "正在获取验证码...", false, false);
            reportRuleStart();
        } else if (AppConstants.rule.autoVerifyStyle.equals("1")) {
            showFaceCheck(1, new FaceCheckDilaog.FaceCheckCallback() {

                @Override
                public void onResult(int result) {
                    // Result 2 from the face dialog is a cancel, which ends study.
                    if (result == 2) {
                        Toast.makeText(VideoCourseActivity.this, "取消签到,自动停止学习", Toast.LENGTH_LONG).show();
                        finishWithResult();
                    }

                }
            });
        } else {
            showAlert("学习签到", "需要进行人脸验证，开始验证？", new OnClickListener() {

                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    if (id == R.id.btn_confirm) {
                        startLiveVerify(new ResultCallBack() {
                            @Override
                            public void result(boolean livePassed, boolean verifyPassed, String sessionId, double score, int resultType, byte[] bestFace, byte[] clippedFace, HashMap<Integer, byte[]> liveImages) {
                                // A capture without face bytes is ignored and no attempt is
                                // counted; otherwise the attempt is counted before verifyFace.
                                if (bestFace != null && bestFace.length > 0) {
                                    final String image = Base64Util.encode(bestFace);
                                    remainingVerifyTimes--;
                                    verifyFace(1, image);
                                }
                            }
                        });
                    } else if (id == R.id.btn_cancel) {
                        Toast.makeText(VideoCourseActivity.this, "取消签到,自动停止学习", Toast.LENGTH_LONG).show();
                        finishWithResult();
                    }
                }
            });
        }
    }

    /**
     * Repeats the check for the current verifyScene after a failure, without resetting the attempt
     * count.
     */
    private void showRetryVerifyDialog() {
        if (AppConstants.rule.autoVerifyStyle.equals("2") || AppConstants.rule.autoVerifyStyle.equals("3")) {
            progressDialog = ProgressDialog.show(this, null, "正在获取验证码...", false, false);
            reportRuleStart();
        } else if (AppConstants.rule.autoVerifyStyle.equals("1")) {
            showFaceCheck(verifyScene, new FaceCheckDilaog.FaceCheckCallback() {

                @Override
                public void onResult(int result) {
                    if (result == 2) {
                        Toast.makeText(VideoCourseActivity.this, "取消签到,自动停止学习", Toast.LENGTH_LONG).show();
                        finishWithResult();
                    }
                }
            });
        } else {
            showAlert(actionLabel, "需要进行人脸验证，开始验证？", new OnClickListener() {

                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    if (id == R.id.btn_confirm) {
                        startLiveVerify(new ResultCallBack() {
                            @Override
                            public void result(boolean livePassed, boolean verifyPassed, String sessionId, double score, int resultType, byte[] bestFace, byte[] clippedFace, HashMap<Integer, byte[]> liveImages) {
                                if (bestFace != null && bestFace.length > 0) {
                                    final String image = Base64Util.encode(bestFace);
                                    remainingVerifyTimes--;
                                    verifyFace(verifyScene, image);
                                }
                            }
                        });
                    } else if (id == R.id.btn_cancel) {
                        // Cancelling a retry ends study, with the scene's label in the message.
                        Toast.makeText(VideoCourseActivity.this, actionLabel + "取消,自动停止学习", Toast.LENGTH_LONG).show();
                        finishWithResult();
                    }
                }
            });
        }
    }

    /**
     * Posts to the worker, which may wait for the player to go idle first; the pause icon is shown
     * at once, before playback begins.
     */
    private void startPlayer() {
        workHandler.sendEmptyMessage(0);
        playStateIcon.setImageResource(R.drawable.ic_video_pause);
        playStateIconBig.setImageResource(R.drawable.ic_video_pause);
        playStateText.setText("暂停");
    }

    /**
     * Playing: pause without touching the timer. Paused or preparing: resume. Idle: reopen through
     * the worker.
     */
    private void togglePlayback() {
        if (videoView.isPlaying()) {
            pausePlayback(false);
        } else {
            if (playerState != PlayerState.PLAYER_IDLE) {
                resumePlayback(false);
            } else {
                startPlayer();
            }
        }
    }

    /**
     * Random check (scene 3). Playback and the course timer are paused until the check's result
     * arrives through handleMessage2.
     */
    @Override
    void onAlarmReceived(Context context, Intent intent) {
        pausePlayback(true);
        // With timerRunning false, onResume will not restart playback while the check is pending.
        timerRunning = false;

        try {
            // Each random check gets the full attempt count again.
            remainingVerifyTimes = Integer.valueOf(AppConstants.rule.verifyTimes);
        } catch (Exception e) {
        }

        // Set before any dialog, so retries, labels and reports all use the random check scene.
        verifyScene = 3;

        if (AppConstants.rule.autoVerifyStyle.equals("2") || AppConstants.rule.autoVerifyStyle.equals("3")) {
            progressDialog = ProgressDialog.show(this, null, "正在获取验证码...", false, false);
            reportRuleStart();
        } else if (AppConstants.rule.autoVerifyStyle.equals("1")) {
            showFaceCheckWithTitle(3, "随机验证", new FaceCheckDilaog.FaceCheckCallback() {

                @Override
                public void onResult(int result) {
                    if (result == 2) {
                        Toast.makeText(VideoCourseActivity.this, "取消签到,自动停止学习", Toast.LENGTH_LONG).show();
                        finishWithResult();
                    }

                }
            });
        } else {
            showAlert("随机验证", "需要进行人脸验证，开始验证？", new OnClickListener() {

                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    if (id == R.id.btn_confirm) {
                        startLiveVerify(new ResultCallBack() {
                            @Override
                            public void result(boolean livePassed, boolean verifyPassed, String sessionId, double score, int resultType, byte[] bestFace, byte[] clippedFace, HashMap<Integer, byte[]> liveImages) {
                                if (bestFace != null && bestFace.length > 0) {
                                    final String image = Base64Util.encode(bestFace);
                                    remainingVerifyTimes--;
                                    verifyFace(3, image);
                                }
                            }
                        });
                    } else if (id == R.id.btn_cancel) {
                        Toast.makeText(VideoCourseActivity.this, "取消签到,自动停止学习", Toast.LENGTH_LONG).show();
                        finishWithResult();
                    }
                }
            });
        }

        // Cleared after the check has been started.
        alarmRunning = false;
    }

    /**
     * Hands the finished request to uiHandler with its resultCode as the message what, which
     * handleMessage2 below switches on.
     */
    @Override
    protected void deliverResult(ApiRequest request) {
        Message msg = new Message();
        msg.what = request.resultCode;
        msg.obj = request;
        uiHandler.sendMessage(msg);
    }

    @Override
    void handleMessage2(BaseActivity base, Message msg) {
        // The base class handles the message first; then each branch below matches one request
        // sequence.
        super.handleMessage2(base, msg);
        // Sign record results. params.type follows the scene: 1 sign-in, 2 sign-out, 3 random
        // check, and 4, whose failure text reads as a forced sign-out.
        if (msg.what == AppConstants.SEQ_7) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            dismissProgress();
            SignInTask req = (SignInTask) msg.obj;
            SignInTask.SignInParams params = (SignInTask.SignInParams) req.params;
            if (params.type == 1 && req.success) {
                SignInTask.SignInResult result = (SignInTask.SignInResult) req.items;

                // remainTime is kept in maxSeconds; -1 shows the daily maximum message and no
                // timer is started.
                extraInfo = result.signinId;
                maxSeconds = result.remainTime;

                Toast.makeText(VideoCourseActivity.this, "验证成功", Toast.LENGTH_LONG).show();
                // Playback starts on a successful sign-in if it is not already running.
                if (!videoView.isPlaying()) {
                    startPlayer();
                }
                // If flag is set or the daily maximum is reached, only the start time is updated
                // and no timer runs; otherwise startTimer begins counting.
                if (flag) {
                    updateStartTime();
                    Toast.makeText(VideoCourseActivity.this, "已达到规定学时,学习不再计时", Toast.LENGTH_LONG).show();
                } else {
                    if (maxSeconds == -1) {
                        updateStartTime();
                        Toast.makeText(VideoCourseActivity.this, TextUtils.isEmpty(req.errorInfo) ? "已达到当天规定最大学时,学习不再计时" : req.errorInfo, Toast.LENGTH_LONG).show();
                    } else {
                        startTimer();
                    }
                }

                // Marks timed study as active, which onResume needs before it restarts paused
                // playback.
                timerRunning = true;
                if (courseware != null) {
                    AppConstants.rule.course = courseware;
                }
            } else if (params.type == 1 && !req.success) {
                // A refused sign-in ends study.
                Toast.makeText(VideoCourseActivity.this, String.format("验证失败:%s", req.errorInfo), Toast.LENGTH_LONG).show();
                finishWithResult();
            } else if (params.type == 2 && req.success) {
                // items holds the minutes granted, as text.
                String min = (String) req.items;
                addStudiedTime(min);
            } else if (params.type == 2 && !req.success) {
                // For styles "6" and "4" the server is the face check, so its refusal is a failed
                // attempt (already counted at capture) and a retry or final report follows.
                if ("6".equals(AppConstants.rule.autoVerifyStyle) || AppConstants.rule.autoVerifyStyle.equals("4")) {
                    if (remainingVerifyTimes > 0) {
                        Toast.makeText(VideoCourseActivity.this, String.format("验证失败:%s，剩余" + remainingVerifyTimes + "次", req.errorInfo), Toast.LENGTH_SHORT).show();
                        showRetryVerifyDialog();
                    } else {
                        if ("1".equals(AppConstants.rule.validationFailed)) {
                            reportRecordText(verifyScene, verifyImage);
                        } else {
                            reportRecordFinishText(verifyScene, verifyImage);
                        }
                    }
                } else {
                    // For the other styles, a refused sign-out returns to timed study: the timer
                    // is prepared and playback resumes.
                    Toast.makeText(VideoCourseActivity.this, String.format("签退失败:%s", req.errorInfo), Toast.LENGTH_LONG).show();
                    onTimerPrepare();
                    resumePlayback(true);
                }
            } else if (params.type == 3 && req.success) {
                String min = (String) req.items;
                // Minutes granted for this check are added; a non-numeric value throws.
                studiedMinutes += Integer.parseInt(min);

                Toast.makeText(VideoCourseActivity.this, "验证成功", Toast.LENGTH_LONG).show();
                // Playback and the timer resume only after the random check passes.
                resumePlayback(true);
                // The next timed segment starts from the seconds elapsed so far.
                startSeconds = elapsedSeconds;
                onTimerPrepare();
                timerRunning = true;
            } else if (params.type == 3 && !req.success) {
                if ("6".equals(AppConstants.rule.autoVerifyStyle) || AppConstants.rule.autoVerifyStyle.equals("4")) {
                    if (remainingVerifyTimes > 0) {
                        Toast.makeText(VideoCourseActivity.this, String.format("验证失败:%s，剩余" + remainingVerifyTimes + "次", req.errorInfo), Toast.LENGTH_SHORT).show();
                        showRetryVerifyDialog();
                    } else {
                        if ("1".equals(AppConstants.rule.validationFailed)) {
                            reportRecordText(verifyScene, verifyImage);
                        } else {
                            reportRecordFinishText(verifyScene, verifyImage);
                        }
                    }
                } else {
                    // For the other styles a refused random check still resumes study with the
                    // timer running.
                    Toast.makeText(VideoCourseActivity.this, String.format("验证失败:%s", req.errorInfo), Toast.LENGTH_LONG).show();
                    resumePlayback(true);
                    onTimerPrepare();
                    timerRunning = true;
                }
            } else if (params.type == 4 && req.success) {
                // Adds the minutes and checks whether the required period is now met, counting
                // gainPeriod in seconds. For example gained 1800 plus 30 minutes (1800 seconds)
                // reaches a period of 3600 and sets flag; an empty or zero period always passes
                // here. Then reportRecord(1) sends the next record.
                updateStopTime();
                String min = (String) req.items;
                studiedMinutes += Integer.parseInt(min);
                Long period = Long.parseLong(TextUtils.isEmpty(courseware.period) ? "0" : courseware.period);
                Long gainedTime = Long.parseLong(TextUtils.isEmpty(courseware.gainPeriod) ? "0" : courseware.gainPeriod);
                if (gainedTime + studiedMinutes * 60 >= period) {
                    flag = true;
                }
                reportRecord(1);
            } else if (params.type == 4 && !req.success) {
                // A refused type 4 record ends study.
                Toast.makeText(VideoCourseActivity.this, "强制签退失败,请重新打开课件签到学习", Toast.LENGTH_LONG).show();
                finishWithResult();
            }
        }
        // Code image result. On success the image is shown with the scene's label; a fetch failure
        // shows a toast and goes back.
        if (msg.what == AppConstants.SEQ_9) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            ImageTask imageTask = (ImageTask) msg.obj;

            if (imageTask.success) {
                byte[] buffer = (byte[]) imageTask.items;

                if (verifyScene == 1) {
                    actionLabel = "学习签到";
                } else if (verifyScene == 3) {
                    actionLabel = "随机验证";
                } else if (verifyScene == 2) {
                    actionLabel = "学习签退";
                } else {
                    actionLabel = "学习签退";
                }

                showPictureCheck(buffer, actionLabel, new RandomPictureCheckDilaog.VerifyCallback() {

                    @Override
                    public void onResult(int result, String correct) {
                        // Result 0 submits the chosen answer for checking; any other result is a
                        // cancel.
                        if (result == 0) {
                            progressDialog = ProgressDialog.show(VideoCourseActivity.this, null, "验证图片...", false, false);
                            reportCourseId(correct);
                            // Counted when the answer is submitted, so SEQ_10 compares the
                            // count without decrementing it again.
                            remainingVerifyTimes--;
                        } else {
                            // A cancelled code goes back on sign-in, ends study on a random check,
                            // and on sign-out returns to timed study.
                            if (verifyScene == 1) {
                                onBackPressed();
                            } else if (verifyScene == 3) {
                                finishWithResult();
                            } else if (verifyScene == 2) {
                                resumePlayback(true);
                                onTimerPrepare();
                            }
                        }
                    }
                });
            } else {
                Toast.makeText(VideoCourseActivity.this, "获取验证码失败", Toast.LENGTH_LONG).show();
                onBackPressed();
            }
        }
        // Result of checking the code answer.
        if (msg.what == AppConstants.SEQ_10) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            ValidateCodeTask validateCodeTask = (ValidateCodeTask) msg.obj;
            if (!validateCodeTask.success) {
                // Attempts left: retry. None left: validationFailed "1" calls reportRecordFinish,
                // any other value calls reportRecordStop.
                if (remainingVerifyTimes > 0) {
                    Toast.makeText(VideoCourseActivity.this, String.format("验证失败:%s，剩余" + remainingVerifyTimes + "次", validateCodeTask.errorInfo), Toast.LENGTH_SHORT).show();
                    showRetryVerifyDialog();
                } else {
                    if ("1".equals(AppConstants.rule.validationFailed)) {
                        reportRecordFinish(verifyScene);
                    } else {
                        reportRecordStop(verifyScene);
                    }
                }
            } else {
                // On success the server's errorNum value is reported for the current scene.
                reportRecordValue(verifyScene, validateCodeTask.errorNum);
            }
        }
        // Only a sign-out with validationFailed "1" reads the result here: a type 2 success adds
        // the minutes and a failure goes back. Every other case goes back. In landscape, going
        // back only returns the screen to portrait.
        if (msg.what == AppConstants.SEQ_8) {
            if (verifyScene == 2) {
                if ("1".equals(AppConstants.rule.validationFailed)) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    dismissProgress();
                    SignInTask req = (SignInTask) msg.obj;
                    SignInTask.SignInParams params = (SignInTask.SignInParams) req.params;
                    if (params.type == 2 && req.success) {
                        String min = (String) req.items;

                        addStudiedTime(min);
                    } else if (params.type == 2 && !req.success) {
                        onBackPressed();
                    }
                } else {
                    onBackPressed();
                }
            } else {
                onBackPressed();
            }
        }
    }

    /**
     * After the base class stops the alarm, shows an alert with the given message. Confirming
     * resumes playback without restarting the timer, sets flag so the timer is no longer counted,
     * resets the attempts and starts the sign-out check for the rule's style. Any other button
     * does nothing here.
     */
    @Override
    void stopAlarmWithMessage(String msg) {
        super.stopAlarmWithMessage(msg);
        MyAlertDilaog1 dilaog1 = new MyAlertDilaog1();
        dilaog1.setListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (v.getId() == R.id.btn_confirm) {
                    resumePlayback(false);
                    flag = true;
                    try {
                        remainingVerifyTimes = Integer.valueOf(AppConstants.rule.verifyTimes);
                    } catch (Exception e) {
                    }

                    verifyScene = 2;

                    if (AppConstants.rule.autoVerifyStyle.equals("2") || AppConstants.rule.autoVerifyStyle.equals("3")) {
                        progressDialog = ProgressDialog.show(VideoCourseActivity.this, null, "正在获取验证码...", false, false);
                        reportRuleStart();
                    } else if (AppConstants.rule.autoVerifyStyle.equals("1")) {
                        // Here the face dialog's result is not acted on.
                        showFaceCheckWithTitle(2, "学习签退", new FaceCheckDilaog.FaceCheckCallback() {

                            @Override
                            public void onResult(int result) {

                            }
                        });
                    } else {
                        showAlert("学习签退", "需要进行人脸验证，开始验证？", new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (v.getId() == R.id.btn_confirm) {
                                    startLiveVerify(new ResultCallBack() {
                                        @Override
                                        public void result(boolean livePassed, boolean verifyPassed, String sessionId, double score, int resultType, byte[] bestFace, byte[] clippedFace, HashMap<Integer, byte[]> liveImages) {
                                            if (bestFace != null && bestFace.length > 0) {
                                                final String image = Base64Util.encode(bestFace);
                                                remainingVerifyTimes--;
                                                verifyFace(2, image);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                }

            }
        });
        // The alert gets its title and message through arguments and is shown with a fade under
        // the tag "df".
        Bundle argus = new Bundle();
        argus.putString("title", "温馨提示");
        argus.putString("msg", msg);
        dilaog1.setArguments(argus);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        dilaog1.show(transaction, "df");
    }

    /**
     * Handles the result of a photo capture. A resultCode of -1 shows the cancelled toast and 2
     * shows the image failure toast. A resultCode of 1 with requestCode 1 to 4 counts an attempt
     * and checks the saved photo, using requestCode as the scene.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case -1:
                Toast.makeText(VideoCourseActivity.this, "操作已取消", Toast.LENGTH_LONG).show();
                break;
            case 1:
                if (requestCode == 1 || requestCode == 2 || requestCode == 3 || requestCode == 4) {
                    remainingVerifyTimes--;

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // An inSampleSize of 2 decodes the photo at half width and half height, a
                    // quarter of the pixels, before it is base64 encoded.
                    options.inSampleSize = 2;
                    Bitmap bitmap = BitmapFactory.decodeFile(new File(Environment.getExternalStorageDirectory() + "/xd", "yanzheng.jpg").getPath(), options);
                    verifyImage = BitmapUtils.encodeToBase64(bitmap);
                    verifyFace(requestCode, verifyImage);
                }
                break;
            case 2:
                Toast.makeText(VideoCourseActivity.this, "图片获取失败", Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }

    /**
     * In landscape, back first returns to portrait; only in portrait does it leave the screen.
     */
    @Override
    public void onBackPressed() {
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Click handler for the layout's buttons: play and pause, enter or leave full screen, and
     * sign-out.
     */
    public void onBtnClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_play || id == R.id.ic_play_state_big) {
            togglePlayback();
        } else if (id == R.id.btn_fullscreen) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (id == R.id.detail_control_big_btn) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (id == R.id.btn_check_out) {
            // Sign-out pauses playback and the timer and stops the random check alarm before
            // asking for the check, with a fresh attempt count and scene 2.
            pausePlayback(true);
            stopAlarm();
            alarmRunning = false;

            try {
                remainingVerifyTimes = Integer.valueOf(AppConstants.rule.verifyTimes);
            } catch (Exception e) {
            }

            verifyScene = 2;

            if (AppConstants.rule.autoVerifyStyle.equals("2") || AppConstants.rule.autoVerifyStyle.equals("3")) {
                progressDialog = ProgressDialog.show(this, null, "正在获取验证码...", false, false);
                reportRuleStart();
            } else if (AppConstants.rule.autoVerifyStyle.equals("1")) {
                showFaceCheckWithTitle(2, "学习签退", new FaceCheckDilaog.FaceCheckCallback() {

                    @Override
                    public void onResult(int result) {
                        // Any result other than 0 from the face dialog returns to timed study.
                        if (result != 0) {
                            resumePlayback(true);
                            onTimerPrepare();
                        }
                    }
                });
            } else {
                showAlert("学习签退", "需要进行人脸验证，开始验证？", new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int id = v.getId();
                        if (id == R.id.btn_confirm) {
                            startLiveVerify(new ResultCallBack() {
                                @Override
                                public void result(boolean livePassed, boolean verifyPassed, String sessionId, double score, int resultType, byte[] bestFace, byte[] clippedFace, HashMap<Integer, byte[]> liveImages) {
                                    if (bestFace != null && bestFace.length > 0) {
                                        final String image = Base64Util.encode(bestFace);
                                        remainingVerifyTimes--;
                                        verifyFace(2, image);
                                    }
                                }
                            });
                        } else if (id == R.id.btn_cancel) {
                            // Cancelling the sign-out alert returns to timed study.
                            resumePlayback(true);
                            onTimerPrepare();
                        }
                    }
                });
            }

        }
    }

    /**
     * Marks the player idle under playerLock and wakes the worker, which is the one thread in this
     * class that waits on the lock. The poll is then stopped and code 2 resets the controls on the
     * UI thread.
     */
    @Override
    public void onCompletion() {
        Log.e("info", "onCompletion");
        synchronized (playerLock) {
            playerState = PlayerState.PLAYER_IDLE;
            playerLock.notify();
        }
        mainHandler.removeMessages(1);
        mainHandler.sendEmptyMessage(2);
    }

    /**
     * Switches layout according to the requested orientation. Landscape hides the title, controls,
     * timer and flag views and fills the screen with the video; portrait restores them at the
     * fixed video height, with the timer shown only when a session token exists.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            titleBar.setVisibility(View.GONE);
            controlContainer.setVisibility(View.GONE);
            timerContainer.setVisibility(View.GONE);
            smallScreenControls.setVisibility(View.GONE);
            fullScreenControls.setVisibility(View.VISIBLE);
            findViewById(R.id.flag).setVisibility(View.GONE);
            videoView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            videoView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            bigProgressSeekBar.setOnSeekBarChangeListener(progressChangeListener);
        } else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            titleBar.setVisibility(View.VISIBLE);
            controlContainer.setVisibility(View.VISIBLE);
            smallScreenControls.setVisibility(View.VISIBLE);
            fullScreenControls.setVisibility(View.GONE);
            findViewById(R.id.flag).setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(AppConstants.sessionToken)) {
                timerContainer.setVisibility(View.VISIBLE);
            }
            videoView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            videoView.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.video_portrait_height);
            progressSeekBar.setOnSeekBarChangeListener(progressChangeListener);
        }
    }

    /**
     * Sets up the wake lock, reads the hardware-decode flag and the course from the intent, and
     * builds the views. Then it starts the worker thread and registers for EventBus events. The
     * "course" extra must be present, since its netUrl is read at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_course);

        PowerManager pm = (PowerManager) this
                .getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ON_AFTER_RELEASE, "VideoViewPlayingActivity");

        useHardwareDecode = getIntent().getBooleanExtra("isHW", false);
        courseware = (CoursewareDto) getIntent().getSerializableExtra("course");
        videoUrl = courseware.netUrl;

        initViews();
        // Every screen opening starts in the sign-in scene.
        verifyScene = 1;
        eventThread = new HandlerThread("event handler thread", Process.THREAD_PRIORITY_BACKGROUND);
        eventThread.start();
        workHandler = new WorkHandler(eventThread.getLooper());
        // Registered so that a posted FinishEvent closes this screen through onEventMainThread.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A player still loading or playing and its 200 ms poll must not outlive the screen.
        videoView.stopPlayback();
        mainHandler.removeMessages(1);

        // Quitting the looper drops any pending start message; the worker thread then ends.
        eventThread.quit();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Like onCompletion it frees the waiting worker and stops the poll, but it does not post code
     * 2, so the controls are not reset.
     */
    @Override
    public boolean onError(int what, int extra) {
        Log.e("info",  "onError");
        synchronized (playerLock) {
            playerState = PlayerState.PLAYER_IDLE;
            playerLock.notify();
        }
        mainHandler.removeMessages(1);
        return true;
    }

    /**
     * EventBus calls this on the main thread for each FinishEvent and closes the screen.
     */
    public void onEventMainThread(FinishEvent finishEvent){
        finish();
    }
    @Override
    public boolean onInfo(int what, int extra) {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The lock is released each time the screen leaves the foreground and acquired again in
        // onResume.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        // Only a prepared player has a position to keep. While preparing, nothing is saved. The
        // player and its poll are stopped and the state left idle, so the worker can reopen it at
        // savedPosition on resume.
        if (playerState == PlayerState.PLAYER_PREPARED) {
            savedPosition = videoView.getCurrentPosition();
            videoView.stopPlayback();
            playerState = PlayerState.PLAYER_IDLE;
            mainHandler.removeMessages(1);
            resumeAfterPause = true;
        }
    }

    @Override

    public void onPlayingBufferCache(int percent) {
    }

    /**
     * The player is ready, so the position poll starts.
     */
    @Override
    public void onPrepared() {
        playerState = PlayerState.PLAYER_PREPARED;
        mainHandler.sendEmptyMessage(1);
    }

    @SuppressLint("Wakelock")
    @Override
    protected void onResume() {
        Log.e("info",  "onResume");
        super.onResume();
        // Keeps the screen on while this screen is in the foreground.
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }

        // Restarts playback only if onPause stopped a prepared video and timed study is active.
        // During a pending random check timerRunning is false, so playback stays stopped until the
        // check's result resumes it.
        if (videoView != null && resumeAfterPause && timerRunning) {
            startPlayer();
            resumeAfterPause = false;
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e("info", "onStop");
    }

}
