/*
 * Runs a practice session for one course stage: it loads the stage's questions into a swipeable
 * pager of QuestionFragments, tracks the current index, favorites and answer analysis, and, when a
 * session token is present, gates study time behind sign-in, random-check and sign-out
 * verification by picture code or face. Network results come back as Messages through
 * deliverResult and uiHandler into handleMessage2, keyed by the task's resultCode. Face-comparison
 * results come back through verifyHandler. The fields verifyType, verifyTitle,
 * remainingVerifyTimes and faceImageData are shared between the prompts, the retry logic and the
 * final report sent once attempts run out, so each prompt sets them before it starts.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.cloudwalk.libproject.callback.ResultCallBack;
import cn.cloudwalk.libproject.util.Base64Util;

import com.xd.xystudy.R;
import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.base.AppConstants;
import com.xd.xystudy.bean.CoursewareDto;
import com.xd.xystudy.bean.QuestioneDto;
import com.xd.xystudy.bean.Questions;
import com.xd.xystudy.database.FavoriteQuestionDb;
import com.xd.xystudy.dialog.FaceCheckDilaog;
import com.xd.xystudy.dialog.MyAlertDilaog;
import com.xd.xystudy.dialog.MyAlertDilaog1;
import com.xd.xystudy.dialog.RandomPictureCheckDilaog;
import com.xd.xystudy.fragment.BaseFragment;
import com.xd.xystudy.fragment.QuestionFragment;
import com.xd.xystudy.model.FinishEvent;
import com.xd.xystudy.face.FaceService;
import com.xd.xystudy.task.ImageTask;
import com.xd.xystudy.task.SignInTask;
import com.xd.xystudy.task.StageQuestionsTask;
import com.xd.xystudy.task.ValidateCodeTask;
import com.xd.xystudy.timer.BitmapUtils;
import com.xd.xystudy.timer.DeviceUtil;
import com.xd.xystudy.ui.component.TitleBar;
import com.xd.xystudy.ui.component.BaseFragmentPagerAdapter;
import com.xd.xystudy.ui.component.TransformViewPager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Timer state (hourView, maxSeconds, elapsedSeconds, flag, timerRunning and the like) and the
 * verification helpers come from BaseCourseActivity; this class decides when to start, pause or
 * resume them around verification steps.
 */
public class OnlinePracticeCourseActivity extends BaseCourseActivity {
    /**
     * Pages come straight from the activity's fragments list, so the adapter must be set only
     * after that list is filled; getCount follows the list's current size.
     */
    public class QuestionPagerAdapter extends BaseFragmentPagerAdapter {

        public QuestionPagerAdapter(FragmentManager fm) {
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

    /**
     * Shows "current/total" with a one-based current number, for example "3/10" when currentIndex
     * is 2 of ten questions.
     */
    private TextView questionNumView;
    /**
     * Zero-based index of the shown question. The page listener and the previous/next buttons both
     * write it, and it indexes questions and fragments in parallel.
     */
    private int currentIndex;
    /**
     * Created in initViews, so deliverResult must not run before onCreate has called initViews.
     */
    private ActivityHandler<OnlinePracticeCourseActivity> uiHandler;
    /**
     * Read from the intent with a default of 1; the value 3 switches buttons and the timer to the
     * mock-exam behaviour marked in the code.
     */
    private int mode;
    /**
     * Used both as the request parameter for loading questions and as the key under which
     * favorites are stored, so favorites are kept per stage.
     */
    private String learnStageId;
    private View timerContainer;
    /**
     * Single slot for the blocking progress dialog shown while a code or question request is
     * pending; every result branch dismisses it and sets it back to null, so a new dialog can be
     * stored.
     */
    private ProgressDialog progressDialog2;
    public TransformViewPager questionPager;
    /**
     * Failed question loads close the activity, and the mock-exam timer starts, only while this is
     * 1.
     */
    private int loadPhase = 1;
    /**
     * One QuestionFragment per question, built in the same order as questions, so position i in
     * both lists is the same question.
     */
    private ArrayList<BaseFragment> fragments = new ArrayList<BaseFragment>();
    private ArrayList<QuestioneDto> questions = new ArrayList<QuestioneDto>();
    //开始还是结束验证1开始,2结束,3随机
    private int verifyType=1;
/**
 * Title for a repeated prompt, derived from verifyType (sign-in, random check or sign-out) in
 * verifyHandler and in the picture-code branch before showVerifyDialog uses it.
 */
private String verifyTitle;
/**
 * Attempts left in the current verification. It is reloaded from rule.verifyTimes when a step
 * starts and decremented on each submitted attempt; while it is above zero a failure re-prompts,
 * and at zero the final report is sent instead.
 */
private int remainingVerifyTimes;
/**
 * Base64 face image from the latest attempt, kept so the final report after the last failed
 * attempt can still send it.
 */
private String faceImageData;
    @Override
    protected void deliverResult(ApiRequest request) {
        Message msg = new Message();
        msg.what = request.resultCode;
        msg.obj = request;
        uiHandler.sendMessage(msg);
    }

    /**
     * Order matters: the course is read first because the title bar needs its name; the
     * verification prompt for sign-in starts before the question request is submitted; and the
     * attempt count is loaded last.
     */
    private void initViews() {
        // The "course" extra must be present, since courseware.name is used right away and
        // courseware.period is parsed below.
        courseware = (CoursewareDto) this.getIntent().getSerializableExtra("course");

        uiHandler = new ActivityHandler<>(this);

        TitleBar titleBar = (TitleBar) this.findViewById(R.id.online_practice_titlebar);
        // The back arrow goes through finishWithResult rather than finish, the same exit path
        // every cancelled verification uses.
        titleBar.setDisplayName(courseware.name, TitleBar.TitleBarStyle.back, new OnClickListener() {

            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });

        questionNumView = (TextView) this.findViewById(R.id.tx_question_num);
        // Placeholder until the question list arrives in handleMessage2.
        questionNumView.setText("0/0");
        learnStageId = this.getIntent().getStringExtra("learnstageId");
        mode = this.getIntent().getIntExtra("mode", 1);
        questionPager = (TransformViewPager) this.findViewById(R.id.questions_viewpgaer);
        // Swiping keeps currentIndex, the counter, the favorite button and the analysis panel in
        // step with the visible page.
        questionPager.setOnPageChangeListener(new TransformViewPager.PageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                questionNumView
                        .setText(String.format("%d/%d", currentIndex + 1, questions.size()));
                updateFavoriteButton();
                showAnalysis(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        hourView = (TextView) this.findViewById(R.id.timer_hours);
        minuteView = (TextView) this.findViewById(R.id.timer_minutes);
        secondView = (TextView) this.findViewById(R.id.timer_seconds);
        timerContainer = this.findViewById(R.id.timer_container);

        // With no session token nothing is verified or timed: the timer row is hidden and only the
        // questions are loaded.
        if (!TextUtils.isEmpty(AppConstants.sessionToken)) {
            // The stage id also serves as recordKey for the timing helpers in the base class.
            recordKey = getIntent().getStringExtra("learnstageId");


            // Styles "2" and "3" use a picture code: a progress dialog that cannot be cancelled
            // stays up until a result branch dismisses progressDialog2.
            if (AppConstants.rule.autoVerifyStyle.equals("2")
                    || AppConstants.rule.autoVerifyStyle.equals("3")) {//图片验证码

                progressDialog2 = ProgressDialog.show(OnlinePracticeCourseActivity.this, null, "正在获取验证码...", false, false);
                this.reportRuleStart();

            } else if(AppConstants.rule.autoVerifyStyle.equals("1") ||AppConstants.rule.autoVerifyStyle.equals("4")) {//网络人脸验证
                // Styles "1" and "4" use the face dialog for sign-in (type 1). Only result 2 is
                // handled here, as a cancel that stops study; other results need no action in this
                // callback.
                showFaceCheck(1, new FaceCheckDilaog.FaceCheckCallback() {
                    @Override
                    public void onResult(int result) {
                        if (result == 2) {
                            Toast.makeText(OnlinePracticeCourseActivity.this, "取消签到,自动停止学习", Toast.LENGTH_LONG)
                                    .show();
                            finishWithResult();
                        }
                    }
                });

            }else {//人脸验证

                // Any other style runs the local liveness check. Confirm starts it, and only a
                // non-empty best face is Base64-encoded, counted as an attempt and sent to
                // verifyFace with type 1; a null or empty face leaves the prompt without a
                // follow-up. Cancel ends study.
                showAlert("学习签到", "需要进行人脸验证，开始验证？", new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int id = v.getId();
                        if (id == R.id.btn_confirm) {
                            startLiveVerify(new ResultCallBack() {
                                @Override
                                public void result(boolean livePassed, boolean verifyPassed,
                                                   String sessionId, double score, int resultType,
                                                   final byte[] bestFace, byte[] clippedFace,
                                                   HashMap<Integer, byte[]> liveImages)
                                {
                                    if (bestFace != null && bestFace.length > 0) {
                                        String face = Base64Util.encode(bestFace);
                                        remainingVerifyTimes--;
                                        verifyFace(1, face);
                                    }
                                }
                            });
                        } else if (id == R.id.btn_cancel) {
                            Toast.makeText(OnlinePracticeCourseActivity.this, "取消签到,自动停止学习", Toast.LENGTH_LONG)
                                    .show();
                            finishWithResult();
                        }
                    }
                });

            }

            // When the course already has as much gained period as it requires, flag is set so the
            // timer does not count. For example, period "120" and gainPeriod "120" give flag =
            // true. An empty period gives total 0, which never sets flag. A non-numeric value
            // makes parseLong throw.
            String period = courseware.period;
            String gainPeriod = courseware.gainPeriod;
            long total = Long.parseLong(TextUtils.isEmpty(period) ? "0" : period);
            long gain = Long.parseLong(TextUtils.isEmpty(gainPeriod) ? "0" : gainPeriod);
            if (total != 0 && gain >= total) {
                flag = true;
            }
        } else {
            timerContainer.setVisibility(View.GONE);
        }
        // The questions are requested with code SEQ_11, so the reply lands in the SEQ_11 branch of
        // handleMessage2.
        StageQuestionsTask stageQuestionsTask = new StageQuestionsTask(this);
        stageQuestionsTask.resultCode = AppConstants.SEQ_11;
        stageQuestionsTask.params = learnStageId;
        stageQuestionsTask.submit();

        // A missing or non-numeric verifyTimes throws and is swallowed, so the count keeps its
        // previous value, which is 0 on first entry.
        try {// 人脸识别次数
            remainingVerifyTimes = Integer.valueOf(AppConstants.rule.verifyTimes);
        }catch (Exception e)
        {

        }
    }
/**
 * Re-prompts the current step after a failed attempt, using the verifyType and verifyTitle already
 * set. It has the same three style branches as the first sign-in, but passes verifyType on instead
 * of a fixed 1, and cancelling always ends study.
 */
private void showVerifyDialog(){

    if (AppConstants.rule.autoVerifyStyle.equals("2")
            || AppConstants.rule.autoVerifyStyle.equals("3")) {//图片验证码

        progressDialog2 = ProgressDialog.show(OnlinePracticeCourseActivity.this, null, "正在获取验证码...", false, false);
        this.reportRuleStart();

    } else if(AppConstants.rule.autoVerifyStyle.equals("1") ||AppConstants.rule.autoVerifyStyle.equals("4")) {//网络人脸验证
        showFaceCheck(verifyType, new FaceCheckDilaog.FaceCheckCallback() {
            @Override
            public void onResult(int result) {
                if (result == 2) {
                    Toast.makeText(OnlinePracticeCourseActivity.this, "取消签到,自动停止学习", Toast.LENGTH_LONG)
                            .show();
                    finishWithResult();
                }
            }
        });

    }else {//人脸验证

        showAlert(verifyTitle, "需要进行人脸验证，开始验证？", new OnClickListener() {

            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.btn_confirm) {
                    startLiveVerify(new ResultCallBack() {
                        @Override
                        public void result(boolean livePassed, boolean verifyPassed,
                                           String sessionId, double score, int resultType,
                                           final byte[] bestFace, byte[] clippedFace,
                                           HashMap<Integer, byte[]> liveImages)
                        {
                            if (bestFace != null && bestFace.length > 0) {
                                String face = Base64Util.encode(bestFace);
                                remainingVerifyTimes--;
                                verifyFace(verifyType, face);
                            }
                        }
                    });
                } else if (id == R.id.btn_cancel) {
                    Toast.makeText(OnlinePracticeCourseActivity.this, verifyTitle+"取消,自动停止学习", Toast.LENGTH_LONG)
                            .show();
                    finishWithResult();
                }
            }
        });


    }


}
    /**
     * Receives face-check progress from verifyFace: what 3 shows the recognizing state, and what 4
     * carries a failure message in obj. It is created as a field while the activity is
     * constructed.
     */
    @SuppressLint("HandlerLeak")
    Handler verifyHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {

                // Styles "1" and "4" show the state inside the face dialog; the other styles use
                // the shared progress view.
                case 3:
                    if ("1".equals(AppConstants.rule.autoVerifyStyle)||"4".equals(AppConstants.rule.autoVerifyStyle)) {//网络人脸验证
                        faceCheckDialog.showRecognizing();

                    }else {
                        showProgress("正在人脸识别");
                    }
                    break;
                case 4://错误提示

            // Sets the title for a possible re-prompt; type 2 and any unknown type both get the
            // sign-out title.
            if (verifyType==1) {
                verifyTitle = "学习签到";
            } else if (verifyType==3) {
                verifyTitle = "随机验证";
            } else if (verifyType==2) {
                verifyTitle = "学习签退";
            } else {
                verifyTitle = "学习签退";
            }
                    // Example with verifyTimes "3": the first attempt drops the count to 2, and
                    // its failure shows the message with 2 remaining and re-prompts. After the
                    // third failed attempt the count is 0 and the final report is sent.
                    if (remainingVerifyTimes>0){


                        Toast.makeText(OnlinePracticeCourseActivity.this,(String)msg.obj+"，剩余"+remainingVerifyTimes+"次",Toast.LENGTH_LONG).show();
                        showVerifyDialog();
                    }else {

                        // The rule's validationFailed value picks which report receives the last
                        // face image: "1" goes to reportRecordText, anything else to
                        // reportRecordFinishText.
                        if ("1".equals(AppConstants.rule.validationFailed)) {
                            reportRecordText(verifyType,faceImageData);
                        } else {
                            reportRecordFinishText(verifyType,faceImageData);
                        }
                    }


                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Stores the image for later reports, then either reports it at once (style "6") or compares
     * it off the UI thread with FaceService and reports or retries. data must not be null because
     * of the length check; an empty string does nothing.
     */
    private void verifyFace(final int type, final String data) {
faceImageData=data;
        // Style "6" skips the local comparison: the progress label depends on the type, and all
        // four types send the same reportRecordStopText, with no report for any other type.
        if ("6".equals(AppConstants.rule.autoVerifyStyle))
        {
            if (type == 1) {
                showProgress("正在签到");
                reportRecordStopText(type, data);
            } else if (type == 2) {
                showProgress("正在签退");
                reportRecordStopText(type, data);
            } else if (type == 3) {
                showProgress("正在验证");
                reportRecordStopText(type, data);
            } else if (type == 4) {
                showProgress("正在签退");
                reportRecordStopText(type, data);
            }

        }else
        if (data.length() > 0) {
            // The comparison runs on a new thread, so every view change below is posted back with
            // runOnUiThread, and the failure path goes through verifyHandler.
            new Thread(new Runnable() {
                public void run() {
                    // The one-to-one comparison pairs the student's id number with the captured
                    // image; the result is a code string and must not be null for the equals
                    // checks that follow.
                    String faceCheckResult = FaceService.invokeFaceService(
                            FaceService.verifyOneToOne, AppConstants.student.idNumber, data);

                    // This first post tears down whatever shows progress (the face dialog for
                    // styles "1" and "4", the progress view otherwise) whatever the outcome.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (!"1".equals(AppConstants.rule.autoVerifyStyle) && !"4".equals(AppConstants.rule.autoVerifyStyle))
                                dismissProgress();
                            if ("1".equals(AppConstants.rule.autoVerifyStyle)||"4".equals(AppConstants.rule.autoVerifyStyle))
                                if (faceCheckDialog != null) {
                                    faceCheckDialog.dismiss();
                                }
                        }
                    });

                    // "0" is the only passing result. Types 1 to 4 all call reportRecordStopText
                    // with the same image, so the type decides only which step the record belongs
                    // to.
                    if (faceCheckResult.equals("0")) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if ("1".equals(AppConstants.rule.autoVerifyStyle)||"4".equals(AppConstants.rule.autoVerifyStyle))
                                    if (faceCheckDialog != null) {
                                        faceCheckDialog.dismiss();
                                    }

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



                        if (type == 1) {
                            reportRecordStopText(type, data);
                        } else if (type == 2) {
                            reportRecordStopText(type, data);
                        } else if (type == 3) {
                            reportRecordStopText(type, data);
                        } else if (type == 4) {
                            reportRecordStopText(type, data);
                        }
                    } else {// 识别失败
                        String faceMsg = "人脸验证失败，请重试！";
                        if (faceCheckResult.equals("2")) {
                            faceMsg = "光线太暗，请调整拍摄角度或周围环境！";
                        } else if (faceCheckResult.equals("3")) {
                            faceMsg = "光线太亮，请调整拍摄角度或周围环境！";
                        } else if (faceCheckResult.equals("4")) {
                            faceMsg = "头部太偏，请平视摄像头！";
                        } else if (faceCheckResult.equals("5")) {
                            faceMsg = "人脸照片太模糊，请重新拍摄！";
                        } else if (faceCheckResult.equals("6")) {
                            faceMsg = "人脸照片太模糊，请重新拍摄！";
                        } else if (faceCheckResult.equals("7")) {
                            faceMsg = "头部太偏左或偏右，请平视摄像头！";
                        } else if (faceCheckResult.equals("8")) {
                            faceMsg = "头部太偏，请平视摄像头！";
                        } else if (faceCheckResult.equals("9")) {
                            faceMsg = "头部抬过高或过低，请平视摄像头！";
                        } else if (faceCheckResult.equals("10")) {
                            faceMsg = "未检测到人脸，请平视摄像头！";
                        } else if (faceCheckResult.equals("11")) {
                            faceMsg = "没采集到人脸照片，请重新拍摄！";
                        } else if (faceCheckResult.equals("14")) {
                            faceMsg = "服务器繁忙。请稍后重试！";
                        } else if (faceCheckResult.equals("20")) {
                            faceMsg = "网络连接失败，请检查网络后再重试！";
                        }


                        // The message goes to verifyHandler as what 4, whose handler runs the
                        // attempt-count logic for a retry or the final report.
                        Message msg = new Message();
                        msg.what = 4;
                        msg.obj = faceMsg;
                        verifyHandler.sendMessage(msg);


                    }
                }
            }).start();
            // Sent from the calling thread right after the worker starts, to switch the UI into
            // the recognizing state.
            verifyHandler.sendEmptyMessage(3);

        }
    }

    /**
     * Needs at least one question and a valid currentIndex. It looks up the current question id
     * under learnStageId and sets the label and star icon to match.
     */
    private void updateFavoriteButton() {
        QuestioneDto dto = questions.get(currentIndex);
        boolean favorite = FavoriteQuestionDb.getInstance(getApplicationContext())
                .containsQuestionWithLocalType(learnStageId, dto.id);
        if (favorite) {
            TextView textBtn = (TextView) findViewById(R.id.tx_btn_question_fav);
            textBtn.setText("取消收藏");
            ImageView imgBtn = (ImageView) findViewById(R.id.ic_btn_question_fav);
            imgBtn.setImageResource(R.drawable.rating_focus);
        } else {
            TextView textBtn = (TextView) findViewById(R.id.tx_btn_question_fav);
            textBtn.setText("收藏此题");
            ImageView imgBtn = (ImageView) findViewById(R.id.ic_btn_question_fav);
            imgBtn.setImageResource(R.drawable.rating_normal);
        }
    }

    /**
     * The base class handles the message first. Question loads use SEQ_11, SEQ_13 and SEQ_14, and
     * sign tasks use SEQ_7. The SEQ_9, SEQ_10 and SEQ_8 checks below are separate if blocks, so
     * each message is tested against all of them.
     */
    @Override
    void handleMessage2(BaseActivity act, Message msg) {
        super.handleMessage2(act, msg);
        if (msg.what == AppConstants.SEQ_11) {
            if (progressDialog2 != null && progressDialog2.isShowing()) {
                progressDialog2.dismiss();
                progressDialog2 = null;
            }
            ApiRequest request = (ApiRequest) msg.obj;
            if (request.success) {
                // For SEQ_11 the items are a plain question list. An empty result closes the
                // activity and returns before any pages are built.
                questions.addAll((ArrayList<QuestioneDto>) request.items);
                if (questions.size() == 0) {
                    finishWithResult();
                    Toast.makeText(this, "此科目下暂无题目", Toast.LENGTH_LONG).show();
                    return;
                }
                int size = questions.size();
                // Each fragment gets its position, the mode and its question, so it can render by
                // itself; the list is appended to and never cleared.
                for (int i = 0; i < size; i++) {
                    QuestionFragment fragment = new QuestionFragment();
                    Bundle params = new Bundle();
                    params.putInt("position", i);
                    params.putInt("mode", mode);
                    params.putSerializable("question", questions.get(i));
                    fragment.setArguments(params);
                    fragments.add(fragment);
                }
                currentIndex = 0;
                questionNumView.setText(String.format("%d/%d", currentIndex + 1, size));
                // The adapter is attached only after fragments is complete. Tablets keep three
                // pages off-screen on each side and other devices keep one.
                questionPager.setAdapter(new QuestionPagerAdapter(getSupportFragmentManager()));
                if (DeviceUtil.isTablet()) {
                    questionPager.setOffscreenPageLimit(3);
                } else {
                    questionPager.setOffscreenPageLimit(1);
                }
                updateFavoriteButton();

            } else {
                // A failed load ends the session with a retry message.
                if (loadPhase == 1) {
                    finishWithResult();
                    Toast.makeText(this, "题集获取失败,请重试", Toast.LENGTH_LONG).show();
                }
            }
        } else if (msg.what == AppConstants.SEQ_13) {
            if (progressDialog2 != null && progressDialog2.isShowing()) {
                progressDialog2.dismiss();
                progressDialog2 = null;
            }
            ApiRequest request = (ApiRequest) msg.obj;
            if (request.success) {
                // SEQ_13 wraps the list in a Questions object; otherwise the pages are built the
                // same way as for SEQ_11.
                Questions questions1 = (Questions) request.items;
                questions.addAll(questions1.questions);
                int size = questions.size();
                for (int i = 0; i < size; i++) {
                    QuestionFragment fragment = new QuestionFragment();
                    Bundle params = new Bundle();
                    params.putInt("position", i);
                    params.putInt("mode", mode);
                    params.putSerializable("question", questions.get(i));
                    fragment.setArguments(params);
                    fragments.add(fragment);
                }
                currentIndex = 0;
                questionNumView.setText(String.format("%d/%d", currentIndex + 1, size));
                questionPager.setAdapter(new QuestionPagerAdapter(getSupportFragmentManager()));
                if (DeviceUtil.isTablet()) {
                    questionPager.setOffscreenPageLimit(3);
                } else {
                    questionPager.setOffscreenPageLimit(1);
                }
                // In mock-exam mode the timer starts as soon as questions arrive; in other modes
                // the favorite button is set only when there is a question to look up.
                if (mode == 3) {// 模拟考试
                    if (loadPhase == 1) {
                        startTimer();
                    }
                } else {
                    if (questions.size() > 0) {
                        updateFavoriteButton();
                    }
                }
            } else {
                if (loadPhase == 1) {
                    finishWithResult();
                    Toast.makeText(this, "题集获取失败,请重试", Toast.LENGTH_LONG).show();
                }
            }

        } else if (msg.what == AppConstants.SEQ_14) {
            if (progressDialog2 != null && progressDialog2.isShowing()) {
                progressDialog2.dismiss();
                progressDialog2 = null;
            }
            ApiRequest request = (ApiRequest) msg.obj;
            if (request.success) {
                // SEQ_14 carries a plain list like SEQ_11 but follows SEQ_13's rules: mode 3
                // starts the timer and an empty list is not treated as an error.
                questions.addAll((ArrayList<QuestioneDto>) request.items);
                int size = questions.size();
                for (int i = 0; i < size; i++) {
                    QuestionFragment fragment = new QuestionFragment();
                    Bundle params = new Bundle();
                    params.putInt("position", i);
                    params.putInt("mode", mode);
                    params.putSerializable("question", questions.get(i));
                    fragment.setArguments(params);
                    fragments.add(fragment);
                }
                currentIndex = 0;
                questionNumView.setText(String.format("%d/%d", currentIndex + 1, size));
                questionPager.setAdapter(new QuestionPagerAdapter(getSupportFragmentManager()));
                if (DeviceUtil.isTablet()) {
                    questionPager.setOffscreenPageLimit(3);
                } else {
                    questionPager.setOffscreenPageLimit(1);
                }
                if (mode == 3) {// 模拟考试
                    if (loadPhase == 1) {
                        startTimer();
                    }
                } else {
                    if (questions.size() > 0) {
                        updateFavoriteButton();
                    }
                }

            } else {
                if (loadPhase == 1) {
                    finishWithResult();
                    Toast.makeText(this, "题集获取失败,请重试", Toast.LENGTH_LONG).show();
                }
            }
        } else if (msg.what == AppConstants.SEQ_7) {
            // Sign-task results branch on the type carried in the task's params: 1 sign-in, 2
            // sign-out, 3 random check, 4 the case followed by reportRecord(1).
            if (progressDialog2 != null && progressDialog2.isShowing()) {
                progressDialog2.dismiss();
                progressDialog2 = null;
            }
            dismissProgress();
            SignInTask task = (SignInTask) msg.obj;
            SignInTask.SignInParams signParams = (SignInTask.SignInParams) task.params;
            if (signParams.type == 1 && task.success) {
                SignInTask.SignInResult signInResult = (SignInTask.SignInResult) task.items;
                // Sign-in success keeps the sign-in id for later records and the remaining time as
                // the limit. flag (required period reached) or a remainTime of -1 (daily maximum
                // reached) stops counting; otherwise the timer starts.
                this.extraInfo = signInResult.signinId;
                this.maxSeconds = signInResult.remainTime;

                Toast.makeText(this, "验证成功", Toast.LENGTH_LONG).show();
                if (flag) {
                    updateStopTime();
                    Toast.makeText(this, "已达到规定学时,学习不再计时", Toast.LENGTH_LONG).show();
                } else {
                    if (maxSeconds == -1 ) {
                        updateStopTime();
                        Toast.makeText(this, TextUtils.isEmpty(task.errorInfo) ? "已达到当天规定最大学时,学习不再计时" : task.errorInfo, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        startTimer();
                    }
                }
                // Set in every sign-in success case, even when counting was stopped, and the
                // current course is also stored on the shared rule.
                timerRunning = true;
                if (this.courseware != null) {
                    AppConstants.rule.course = this.courseware;
                }
            } else if (signParams.type == 1 && !task.success) {
                // A failed sign-in shows the server's error and ends the session.
                Toast.makeText(this, String.format("验证失败:%s", task.errorInfo), Toast.LENGTH_LONG).show();
                finishWithResult();
            }
            else if (signParams.type == 2 && task.success) {
                // The returned learned time is passed on as a string to addStudiedTime.
                String learnedTime = (String) task.items;
                addStudiedTime(learnedTime);
            } else if (signParams.type == 2 && !task.success) {

            // Style "6" failures use the same attempt rule as face failures: re-prompt while
            // attempts remain, otherwise send the final report with the last image. The return
            // skips everything after this block.
            if ("6".equals(AppConstants.rule.autoVerifyStyle)) {//返回错误信息，继续验证

                if (remainingVerifyTimes>0){

                    Toast.makeText(OnlinePracticeCourseActivity.this,String.format("验证失败:%s，剩余"+remainingVerifyTimes+"次",task.errorInfo),Toast.LENGTH_SHORT).show();
                    showVerifyDialog();

                }else {

                    if ("1".equals(AppConstants.rule.validationFailed)) {
                        reportRecordText(verifyType,faceImageData);
                    } else {
                        reportRecordFinishText(verifyType,faceImageData);
                    }
                }
                return;
            }else {
                // For other styles a failed sign-out keeps studying: the timer is prepared and
                // resumed.
                Toast.makeText(this, String.format("签退保存失败:%s", task.errorInfo), Toast.LENGTH_LONG).show();
                onTimerPrepare();
                resumeTimer();
            }
            } else if (signParams.type == 3 && task.success) {
                // A passed random check adds the returned minutes (parseInt throws on a
                // non-numeric value) and restarts timing from the current elapsed seconds.
                String time = (String) task.items;
                this.studiedMinutes = this.studiedMinutes + Integer.parseInt(time);
                Toast.makeText(this, "验证成功", Toast.LENGTH_LONG).show();


                startSeconds = elapsedSeconds;
                onTimerPrepare();
                resumeTimer();
                timerRunning = true;

            } else if (signParams.type == 3 && !task.success) {
            // Style "6" follows the retry rule. Otherwise a failed random check is reported but
            // timing resumes anyway, with timerRunning set again.
            if ("6".equals(AppConstants.rule.autoVerifyStyle)) {//返回错误信息，继续验证

                if (remainingVerifyTimes>0){

                    Toast.makeText(OnlinePracticeCourseActivity.this,String.format("验证失败:%s，剩余"+remainingVerifyTimes+"次",task.errorInfo),Toast.LENGTH_SHORT).show();
                    showVerifyDialog();

                }else {

                    if ("1".equals(AppConstants.rule.validationFailed)) {
                        reportRecordText(verifyType,faceImageData);
                    } else {
                        reportRecordFinishText(verifyType,faceImageData);
                    }
                }
                return;
            }else {

                Toast.makeText(this, String.format("验证失败:%s", task.errorInfo), Toast.LENGTH_LONG).show();
                onTimerPrepare();
                resumeTimer();
                timerRunning = true;
            }
            } else if (signParams.type == 4 && task.success) {
                // Stops timing, adds the returned minutes, then decides flag from gain plus
                // studiedMinutes × 60. For example, gain 3000 with 10 minutes gives 3600, which
                // reaches a total of 3600. Unlike the check in initViews there is no total != 0
                // guard here, so a total of 0 sets flag.
                updateStopTime();
                String time = (String) task.items;
                this.studiedMinutes = this.studiedMinutes + Integer.parseInt(time);
                String period = courseware.period;
                String gainPeriod = courseware.gainPeriod;
                long total = Long.parseLong(TextUtils.isEmpty(period) ? "0" : period);
                long gain = Long.parseLong(TextUtils.isEmpty(gainPeriod) ? "0" : gainPeriod);
                long sum = gain + (this.studiedMinutes * 60);
                if (sum >= total) {
                    flag = true;
                }
                reportRecord(1);
            } else if (signParams.type == 4 && !task.success) {
                // This failure cannot be retried here; the user must reopen the course to sign in
                // again.
                Toast.makeText(this, "强制签退失败,请重新打开课件签到学习", Toast.LENGTH_LONG).show();
                finishWithResult();
            }

        }

        if (msg.what == AppConstants.SEQ_9) {
            if (progressDialog2 != null && progressDialog2.isShowing()) {
                progressDialog2.dismiss();
                progressDialog2 = null;
            }
            // SEQ_9 carries the picture-code image bytes. The title is chosen from verifyType
            // before the dialog opens so that retries reuse it.
            final ImageTask task = (ImageTask) msg.obj;
            if (task.success) {
                final byte[] pic = (byte[]) task.items;
                if (verifyType==1) {
                    verifyTitle = "学习签到";
                } else if (verifyType==3) {
                    verifyTitle = "随机验证";
                } else if (verifyType==2) {
                    verifyTitle = "学习签退";
                }
                showPictureCheck(pic, verifyTitle, new RandomPictureCheckDilaog.VerifyCallback() {
                    @Override
                    public void onResult(int result, String validateCode) {
                        // Result 0 submits the typed code under a new progress dialog and uses up
                        // one attempt. Cancel depends on the step: sign-in goes back, a random
                        // check ends the session, and sign-out resumes the timer.
                        if (result == 0) {

                            progressDialog2 = ProgressDialog.show(OnlinePracticeCourseActivity.this, null, "验证图片...", false, false);
                            reportCourseId(validateCode);
                            remainingVerifyTimes--;
                        } else {
                            if (verifyType==1) {


                                onBackPressed();
                            } else if (verifyType==3) {
                                finishWithResult();
                            } else if (verifyType==2) {
                                onTimerPrepare();
                                resumeTimer();
                            }
                        }
                    }
                });
            } else {
                // If no image could be fetched, the screen is left through onBackPressed.
                Toast.makeText(this, "获取验证码失败", Toast.LENGTH_LONG).show();
                onBackPressed();
            }
        }
        if (msg.what == AppConstants.SEQ_10) {
            if (progressDialog2 != null && progressDialog2.isShowing()) {
                progressDialog2.dismiss();
                progressDialog2 = null;
            }
            // SEQ_10 answers the code check. A failure re-prompts while attempts remain. Otherwise
            // validationFailed "1" sends reportRecordFinish and any other value sends
            // reportRecordStop, which are different calls from the face path's final reports.
            ValidateCodeTask task = (ValidateCodeTask) msg.obj;
            if (!task.success) {

                if (remainingVerifyTimes>0){

                    Toast.makeText(OnlinePracticeCourseActivity.this,String.format("验证失败:%s，剩余"+remainingVerifyTimes+"次",task.errorInfo),Toast.LENGTH_SHORT).show();
                    showVerifyDialog();

                }else {

                    if ("1".equals(AppConstants.rule.validationFailed)) {
                        reportRecordFinish(verifyType);
                    } else {
                        reportRecordStop(verifyType);
                    }
                }
                return;
            } else {
                // A correct code passes the step type and the task's errorNum on to
                // reportRecordValue.
                reportRecordValue(verifyType,task.errorNum);
            }
        }

        if (msg.what == AppConstants.SEQ_8) {
            // SEQ_8 is only processed for sign-out when validationFailed is "1": success adds the
            // learned time and failure goes back. Every other case simply goes back.
            if (verifyType==2&&"1".equals(AppConstants.rule.validationFailed)) {
                if (progressDialog2 != null && progressDialog2.isShowing()) {
                    progressDialog2.dismiss();
                    progressDialog2 = null;
                }
                dismissProgress();
                SignInTask task = (SignInTask) msg.obj;
                SignInTask.SignInParams signParams = (SignInTask.SignInParams) task.params;
                if (signParams.type == 2 && task.success) {

                    String learnedTime = (String) task.items;
                    addStudiedTime(learnedTime);
                }  else if (signParams.type == 2 && !task.success) {
                    onBackPressed();
                }
            }else {
                onBackPressed();
            }
        }

    }

    /**
     * A wrong answer shows the standard answer and analysis. An answered question with showRight
     * set shows the answer without the wrong-answer text. Anything else hides the panel.
     */
    public void showAnalysis(int position) {
        QuestioneDto dto = questions.get(position);
        if (dto.answered && !dto.answerRight) {
            // 答错
            View analyseContainer = this.findViewById(R.id.analyse_container);
            analyseContainer.setVisibility(View.VISIBLE);
            TextView wrongToast = (TextView) findViewById(R.id.wrong_toast);
            wrongToast.setVisibility(View.VISIBLE);
            wrongToast.setText(String.format("您答错了,标准答案为:%s", dto.answers));
            TextView analyseToast2 = (TextView) findViewById(R.id.analyse_toast);
            analyseToast2.setVisibility(View.VISIBLE);
            analyseToast2.setText(dto.analyse);
        } else if (dto.answered && dto.showRight) {
            View analyseContainer = this.findViewById(R.id.analyse_container);
            analyseContainer.setVisibility(View.VISIBLE);
            // 显示答案
            TextView wrongToast = (TextView) findViewById(R.id.wrong_toast);
            wrongToast.setVisibility(View.VISIBLE);
            wrongToast.setText(String.format("标准答案为:%s", dto.answers));
            TextView analyseToast2 = (TextView) findViewById(R.id.analyse_toast);
            analyseToast2.setVisibility(View.VISIBLE);
            analyseToast2.setText(dto.analyse);
        } else {
            this.findViewById(R.id.analyse_container).setVisibility(View.GONE);
            this.findViewById(R.id.wrong_toast).setVisibility(View.GONE);
        }
    }

    /**
     * Counts unanswered questions and asks for confirmation only when there is at least one; for
     * example, 2 unanswered out of 10 gives a message about 2 questions. With none, nothing is
     * shown.
     */
    private void showUnansweredDialog() {
        ArrayList<Integer> unansweredPositions = new ArrayList<Integer>();
        int size = questions.size();
        for (int i = 0; i < size; i++) {
            if (!questions.get(i).answered) {
                unansweredPositions.add(i);
            }
        }
        if (unansweredPositions.size() > 0) {
            MyAlertDilaog dialog = new MyAlertDilaog();
            Bundle params = new Bundle();
            params.putString("msg", String.format("还有%d道题没有做,确认交卷吗？", unansweredPositions.size()));
            dialog.setArguments(params);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            dialog.show(ft, "df");
        }
    }

    /**
     * Click handler for the bottom buttons. In mode 3 the analysis and favorite buttons become
     * submit-confirmation and unanswered-list buttons.
     */
    public void onBtnClick(View v) {
        int pId = v.getId();
        if (pId == R.id.pre_question) {
            // Bounds are checked before moving. The index is updated here and again by the page
            // listener once the pager settles, and the counter is refreshed even when the move is
            // refused.
            if (currentIndex > 0) {
                currentIndex--;
                questionPager.setCurrentItem(currentIndex, true);

            } else {
                Toast.makeText(this, "已经是第一题", Toast.LENGTH_LONG).show();
            }
            questionNumView.setText(String.format("%d/%d", currentIndex + 1, questions.size()));
        } else if (pId == R.id.next_question) {
            if (currentIndex < questions.size() - 1) {
                currentIndex++;
                questionPager.setCurrentItem(currentIndex, true);
            } else {
                Toast.makeText(this, "已经是最后一题", Toast.LENGTH_LONG).show();
            }
            questionNumView.setText(String.format("%d/%d", currentIndex + 1, questions.size()));
        } else if (pId == R.id.btn_question_analyse) {
            // 显示解析
            if (mode == 3) {
                showUnansweredDialog();
            } else {
                // Relies on fragments and questions sharing indexes, so the fragment at
                // currentIndex is the question being shown.
                QuestionFragment fragment = (QuestionFragment) fragments.get(currentIndex);
                fragment.showRightAnswer();
            }
        } else if (pId == R.id.btn_question_fav) {
            if (mode == 3) {
                // The unanswered positions go to UnanswerActivity with request code 0. A chosen
                // position comes back through onActivityResult, which moves the pager there.
                ArrayList<Integer> unansweredPositions = new ArrayList<Integer>();
                int sz = questions.size();
                for (int i = 0; i < sz; i++) {
                    if (!questions.get(i).answered) {
                        unansweredPositions.add(i);
                    }
                }
                if (unansweredPositions.size() > 0) {
                    Intent intent = new Intent(this, UnanswerActivity.class);
                    intent.putExtra("positions", unansweredPositions);
                    startActivityForResult(intent, 0);
                } else {
                    Toast.makeText(this, "无未答题目", Toast.LENGTH_LONG).show();
                }
            } else {
                // 收藏题目
                QuestioneDto dto = questions.get(currentIndex);
                // Toggles membership in the favorite store for this stage and updates the label,
                // icon and toast to match the new state.
                boolean favorite = FavoriteQuestionDb.getInstance(getApplicationContext())
                        .containsQuestionWithLocalType(learnStageId, dto.id);
                if (!favorite) {
                    FavoriteQuestionDb.getInstance(getApplicationContext())
                            .addQuestionWithLocalType(learnStageId, dto);
                    TextView textBtn = (TextView) findViewById(R.id.tx_btn_question_fav);
                    textBtn.setText("取消收藏");
                    ImageView imgBtn = (ImageView) findViewById(R.id.ic_btn_question_fav);
                    imgBtn.setImageResource(R.drawable.rating_focus);
                    Toast.makeText(this, "收藏成功", Toast.LENGTH_LONG).show();
                } else {
                    FavoriteQuestionDb.getInstance(getApplicationContext())
                            .removeQuestionWithLocalType(learnStageId, dto.id);
                    TextView textBtn = (TextView) findViewById(R.id.tx_btn_question_fav);
                    textBtn.setText("收藏此题");
                    ImageView imgBtn = (ImageView) findViewById(R.id.ic_btn_question_fav);
                    imgBtn.setImageResource(R.drawable.rating_normal);
                    Toast.makeText(this, "取消收藏成功", Toast.LENGTH_LONG).show();
                }
            }
        } else if (pId == R.id.btn_check_out) {// 签退
            // Sign-out first stops the alarm and pauses the timer, so the study time is frozen
            // during verification, then reloads the attempt count and sets verifyType to 2 before
            // prompting.
            stopAlarm();
            alarmRunning = false;
            pauseTimer();

            try {// 人脸识别次数
                remainingVerifyTimes = Integer.valueOf(AppConstants.rule.verifyTimes);
            }catch (Exception e)
            {

            }
            verifyType=2;
            if (AppConstants.rule.autoVerifyStyle.equals("2")
                    || AppConstants.rule.autoVerifyStyle.equals("3")) {//图片验证码

                progressDialog2 = ProgressDialog.show(OnlinePracticeCourseActivity.this, null, "正在获取验证码...", false, false);
                this.reportRuleStart();

            } else if(AppConstants.rule.autoVerifyStyle.equals("1") ||AppConstants.rule.autoVerifyStyle.equals("4")) {//网络人脸验证

                // In the face dialog any non-zero result resumes the timer, so a cancelled
                // sign-out returns to studying; 0 leaves the timer to the sign-out result
                // branches.
                showFaceCheckWithTitle(verifyType, "学习签退", new FaceCheckDilaog.FaceCheckCallback() {
                    @Override
                    public void onResult(int result) {
                        if (result != 0) {
                            onTimerPrepare();
                            resumeTimer();
                        }

                    }
                });
            }else {//人脸验证
                showAlert("学习签退", "需要进行人脸验证，开始验证？", new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int id = v.getId();
                        if (id == R.id.btn_confirm) {
                            startLiveVerify(new ResultCallBack() {
                                @Override
                                public void result(boolean livePassed, boolean verifyPassed,
                                                   String sessionId, double score, int resultType,
                                                   final byte[] bestFace, byte[] clippedFace,
                                                   HashMap<Integer, byte[]> liveImages)
                                {
                                    // A null or empty best face sends no attempt and leaves the
                                    // timer paused.
                                    if (bestFace != null && bestFace.length > 0) {
                                        String face = Base64Util.encode(bestFace);
                                        remainingVerifyTimes--;
                                        verifyFace(2, face);
                                    }
                                }
                            });
                        } else if (id == R.id.btn_cancel) {
                            // Cancelling the local sign-out resumes study instead of leaving.
                            onTimerPrepare();
                            resumeTimer();
                        }
                    }
                });

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews runs before verifyType is set to 1, which matches the field's starting value,
        // and the EventBus registration is undone in onDestroy.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_practice_course);
        initViews();
        verifyType=1;
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * A FinishEvent posted on the default bus closes this screen on the main thread, whatever
     * state the session is in.
     */
    public void onEventMainThread(FinishEvent events) {
        finish();
    }

    /**
     * Shows the base class's stop message in a dialog; confirming stops the alarm and timer, marks
     * flag and starts sign-out verification as type 2 with a fresh attempt count.
     */
    @Override
    void stopAlarmWithMessage(String msg) {
        super.stopAlarmWithMessage(msg);
        MyAlertDilaog1 dailog = new MyAlertDilaog1();

        dailog.setListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.btn_confirm) {

                    stopAlarm();
                    pauseTimer();
                    flag = true;


                    try {// 人脸识别次数
                        remainingVerifyTimes = Integer.valueOf(AppConstants.rule.verifyTimes);
                    }catch (Exception e)
                    {

                    }
                    verifyType=2;
                    if (AppConstants.rule.autoVerifyStyle.equals("2")
                            || AppConstants.rule.autoVerifyStyle.equals("3")) {//图片验证码

                        progressDialog2 = ProgressDialog.show(OnlinePracticeCourseActivity.this, null, "正在获取验证码...", false, false);
                        OnlinePracticeCourseActivity.this.reportRuleStart();

                    } else if(AppConstants.rule.autoVerifyStyle.equals("1") ||AppConstants.rule.autoVerifyStyle.equals("4")) {//网络人脸验证

                        // This face-dialog callback ignores every result, so a cancel here leaves
                        // the timer paused.
                        showFaceCheckWithTitle(verifyType, "学习签退", new FaceCheckDilaog.FaceCheckCallback() {
                            @Override
                            public void onResult(int result) {
                            }
                        });
                    }else {//人脸验证
                        showAlert("学习签退", "需要进行人脸验证，开始验证？", new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                int id = v.getId();
                                if (id == R.id.btn_confirm) {
                                    startLiveVerify(new ResultCallBack() {
                                        @Override
                                        public void result(boolean livePassed, boolean verifyPassed,
                                                           String sessionId, double score, int resultType,
                                                           final byte[] bestFace, byte[] clippedFace,
                                                           HashMap<Integer, byte[]> liveImages)
                                        {
                                            // The local path sends type 2 directly. Cancel has no
                                            // branch here, so closing the prompt also leaves the
                                            // timer paused.
                                            if (bestFace != null && bestFace.length > 0) {
                                                String face = Base64Util.encode(bestFace);
                                                remainingVerifyTimes--;
                                                verifyFace(2, face);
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

        Bundle params = new Bundle();
        params.putString("title", "温馨提示");
        params.putString("msg", msg);
        dailog.setArguments(params);
        FragmentTransaction ft3 = getSupportFragmentManager().beginTransaction();
        ft3.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        dailog.show(ft3, "df");
    }

    @Override
    void onAlarmReceived(Context context, Intent intent) {
        // A random check stops the course timer at once and marks it as stopped; the random-check
        // success and failure branches later resume it.
        courseTimer.cancel();
        timerRunning = false;

        try {// 人脸识别次数
            remainingVerifyTimes = Integer.valueOf(AppConstants.rule.verifyTimes);
        }catch (Exception e)
        {

        }
        verifyType=3;
        if (AppConstants.rule.autoVerifyStyle.equals("2")
                || AppConstants.rule.autoVerifyStyle.equals("3")) {//图片验证码

            // Unlike the other picture-code prompts, this progress dialog can be cancelled (last
            // argument true).
            progressDialog2 = ProgressDialog.show(OnlinePracticeCourseActivity.this, null, "正在获取验证码...", false, true);
            this.reportRuleStart();

        } else if(AppConstants.rule.autoVerifyStyle.equals("1") ||AppConstants.rule.autoVerifyStyle.equals("4")) {//网络人脸验证

            showFaceCheckWithTitle(verifyType, "随机验证", new FaceCheckDilaog.FaceCheckCallback() {
                @Override
                public void onResult(int result) {
                    // Declining a random check by face ends the session, the same as cancelling
                    // the local prompt below.
                    if (result == 2) {
                        Toast.makeText(OnlinePracticeCourseActivity.this, "取消签到,自动停止学习", Toast.LENGTH_LONG)
                                .show();
                        finishWithResult();
                    }

                }
            });
        }else {//人脸验证
            showAlert("随机验证", "需要进行人脸验证，开始验证？", new OnClickListener() {

                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    if (id == R.id.btn_confirm) {
                        startLiveVerify(new ResultCallBack() {
                            @Override
                            public void result(boolean livePassed, boolean verifyPassed,
                                               String sessionId, double score, int resultType,
                                               final byte[] bestFace, byte[] clippedFace,
                                               HashMap<Integer, byte[]> liveImages)
                            {
                                if (bestFace != null && bestFace.length > 0) {
                                    String face = Base64Util.encode(bestFace);
                                    remainingVerifyTimes--;
                                    verifyFace(3, face);
                                }
                            }
                        });
                    } else if (id == R.id.btn_cancel) {
                        Toast.makeText(OnlinePracticeCourseActivity.this, "取消签到,自动停止学习", Toast.LENGTH_LONG)
                                .show();
                        finishWithResult();
                    }
                }
            });

        }
        // Cleared after the prompt is shown, whichever style was used.
        alarmRunning = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 0 is the unanswered list. RESULT_FIRST_USER carries the chosen position in data,
        // which must not be null here, and the page defaults to 0.
        if (requestCode == 0 && resultCode == RESULT_FIRST_USER) {
            // 未答题目
            int index = data.getIntExtra("position", 0);
            questionPager.setCurrentItem(index);
        }

        // Checked for every request code, independently of the block above.
        switch (resultCode) {
            case RESULT_OK:
                Toast.makeText(OnlinePracticeCourseActivity.this, "操作已取消", Toast.LENGTH_LONG).show();
                break;
            case RESULT_FIRST_USER:
                if (requestCode == 1 || requestCode == 2 || requestCode == 3 || requestCode == 4) {

                    // Request codes 1 to 4 are passed on as the verification type. The photo saved
                    // under external storage is decoded with inSampleSize 2, which halves width
                    // and height (a quarter of the pixels), then Base64-encoded and compared,
                    // using up one attempt.
                    remainingVerifyTimes--;
                    BitmapFactory.Options option = new BitmapFactory.Options();
                    option.inSampleSize = 2;

                    Bitmap bitmap = BitmapFactory.decodeFile(new File(Environment.getExternalStorageDirectory() + "/xd", "yanzheng.jpg").getPath(), option);
                    faceImageData=BitmapUtils.encodeToBase64(bitmap);
                    verifyFace(requestCode, faceImageData);
                }
                break;
            // Result code 2 means the picture could not be obtained; only a toast is shown and no
            // attempt is counted.
            case 2:
                Toast.makeText(OnlinePracticeCourseActivity.this, "图片获取失败", Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }

}
