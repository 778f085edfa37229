/*
 * Shows a set of questions in a swipeable pager, one QuestionFragment per question, and loads them
 * with one background task chosen by the integer "mode" extra. Each task reports back through
 * deliverResult, which posts a Message whose what is the task's resultCode; handleMessage2
 * branches on that code to fill the questions list, build the fragments and attach a new adapter.
 * In modes 3 and 8 a countdown runs, answered questions are scored locally and wrong ones are
 * copied to the wrong-question store; mode 8 also submits the score and sets an activity result.
 * The other modes toggle entries in the local favorite or wrong-question stores. The pager relies
 * on questions and fragments staying index-aligned, with currentPosition pointing into both, so
 * every change rebuilds both lists and the adapter.
 */
package com.xd.xystudy.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.xd.xystudy.R;
import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.api.TaskListener;
import com.xd.xystudy.base.AppConstants;
import com.xd.xystudy.bean.EndTestDto;
import com.xd.xystudy.bean.OptionDto;
import com.xd.xystudy.bean.QuestioneDto;
import com.xd.xystudy.bean.Questions;
import com.xd.xystudy.database.FavoriteQuestionDb;
import com.xd.xystudy.database.WrongQuestionDb;
import com.xd.xystudy.dialog.ExamScoreDialog;
import com.xd.xystudy.dialog.MyAlertDilaog;
import com.xd.xystudy.fragment.BaseFragment;
import com.xd.xystudy.fragment.QuestionFragment;
import com.xd.xystudy.task.CachedQuestionsTask;
import com.xd.xystudy.task.ExamQuestionsTask;
import com.xd.xystudy.task.LocalQuestionsTask;
import com.xd.xystudy.task.PaperQuestionsTask;
import com.xd.xystudy.task.QuestionListTask;
import com.xd.xystudy.task.StageCacheQueryTask;
import com.xd.xystudy.task.SubmitTestResultTask;
import com.xd.xystudy.timer.CountdownTimer;
import com.xd.xystudy.timer.DeviceUtil;
import com.xd.xystudy.ui.component.BaseFragmentPagerAdapter;
import com.xd.xystudy.ui.component.TitleBar;
import com.xd.xystudy.ui.component.TransformViewPager;

import java.util.ArrayList;

/**
 * Each task constructor receives this activity, and its response comes back through deliverResult.
 */
public class OnlinePracticeActivity extends BaseActivity implements TaskListener {

    /**
     * Built at the top of initViews, before any task is submitted, so it already exists when the
     * first response arrives.
     */
    private ActivityHandler<OnlinePracticeActivity> responseHandler;

    /**
     * Holds one page per entry of fragments. Its adapter is replaced each time fragments is
     * rebuilt, rather than notified of changes.
     */
    public TransformViewPager viewPager;

    private TextView questionNumView, timerView;


    private ProgressDialog loadingDialog;

    /**
     * Set only in the SEQ_11 branch, which handles paper and exam loads. It stays null in modes 4
     * to 7, which is why the counter text falls back to questions.size() when it is null.
     */
    private Questions testPaper;

    /**
     * Index of the visible question in both questions and fragments. Swipes, the previous and next
     * buttons, and the clamp after a removal all update it.
     */
    private int currentPosition;

    /**
     * Entry i is always built from questions entry i. The list is cleared and rebuilt whenever
     * questions changes, so the two lists keep the same order.
     */
    private ArrayList<BaseFragment> fragments = new ArrayList<>();

    /**
     * Grows as pages arrive in SEQ_12 and shrinks when the favorite or remove button drops the
     * current question.
     */
    private ArrayList<QuestioneDto> questions = new ArrayList<>();

    /**
     * Read from the intent with a default of 2. It picks the loading task, the labels on the two
     * action buttons, the store the favorite button touches, and whether a countdown runs.
     */
    private int mode;

    /**
     * The "type" extra. It is sent in every request that takes a type, used as the key for typed
     * store lookups, and chooses the result code after a mode 8 submission.
     */
    private String practiceType;

    /**
     * Sent with the exam request. submitScore may overwrite it with a joined value for type "2".
     */
    private String itemId;

    /**
     * One-based page of the paper load. prefetchNextPage increments it before requesting, and a
     * failed SEQ_12 response decrements it. The failure branches check it so that only a failure
     * on the first page closes the screen.
     */
    private int pageNumber = 1;

    /**
     * Created only by startCountdown, which only the exam branches call. The lifecycle methods and
     * showScoreDialog pause, resume or cancel it.
     */
    private CountdownTimer countdownTimer;

    /**
     * Recomputed on every tick from the elapsed time. It stays null until the first tick and is
     * passed to the score dialog as "time".
     */
    private String usedTimeText;

    /**
     * calculateScore fills these. showScoreDialog passes them to the dialog, and submitScore and
     * the SEQ_27 branch compare score with passScore.
     */
    private int score, answeredCount, rightCount;

    /**
     * Stays 0 until a mode 8 score dialog button sets it to 1 (retake) or 2 (exit). The SEQ_27
     * branch reads it when the submission response is handled.
     */
    private int afterSubmitAction;


    /**
     * Must run after setContentView, since it looks up views by id. It wires the title bar and
     * page listener, relabels buttons for the mode, shows a blocking progress dialog and submits
     * one load task. The task's resultCode decides which handleMessage2 branch builds the pager.
     */
    private void initViews() {

        // Created before any task is submitted so that deliverResult always has a handler to post
        // to.
        responseHandler = new ActivityHandler<>(this);

        TitleBar titleBar = (TitleBar) findViewById(R.id.online_practice_titlebar);
        // The title text comes from the "title" extra, and the back action finishes the activity.
        titleBar.setDisplayName(getIntent().getStringExtra("title"), TitleBar.TitleBarStyle.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击标题栏的返回
                finish();
            }
        });
        questionNumView = (TextView) findViewById(R.id.tx_question_num);
        //初始化题号
        questionNumView.setText("0/0");

        //获取试卷类型，用这个值请求数据
        practiceType = getIntent().getStringExtra("type");
        itemId = getIntent().getStringExtra("itemId");

        // With no "mode" extra the value is 2, which falls through to the paper loader in the
        // dispatch below.
        mode = getIntent().getIntExtra("mode", 2);

        viewPager = (TransformViewPager) findViewById(R.id.questions_viewpgaer);

        // Swipes and programmatic page changes both land here. This keeps currentPosition, the
        // counter, the action button state and the analysis panel in step with the visible page.
        viewPager.setOnPageChangeListener(new TransformViewPager.PageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                // Stored first, because the refresh methods and showAnalysis read
                // questions.get(currentPosition).
                currentPosition = position;

                //更新题号
                questionNumView.setText(String.format("%d/%d", currentPosition + 1, testPaper != null ? testPaper.total : questions.size()));

                // Modes 1, 2 and 4 refresh the favorite button and the analysis panel. Mode 3
                // cannot reach this branch, so the inner check lets only modes 1 and 2 prefetch
                // the next page.
                if (mode == 1
                        || mode == 2
                        || mode == 4) {
                    // With no session token, favorites are looked up under practiceType. With a
                    // token, they are looked up by question id alone.
                    if (TextUtils.isEmpty(AppConstants.sessionToken)) {
                        refreshFavoriteState();
                    } else {
                        refreshFavoriteStateNoType();
                    }
                    showAnalysis(position);
                    if (mode == 1
                            || mode == 2
                            || mode == 3) {

                        prefetchNextPage(position);
                    }
                } else if (mode == 6) {
                    // Mode 6 always uses the id-only favorite lookup, whether or not there is a
                    // token.
                    refreshFavoriteStateNoType();
                    showAnalysis(position);

                } else if (mode == 5) {
                    // Mode 5 checks the wrong-question store under practiceType. Mode 7, below,
                    // checks it by id only.
                    refreshMistakeStateWithType();
                    showAnalysis(position);
                } else if (mode == 7) {
                    refreshMistakeState();
                    showAnalysis(position);
                } else if (mode == 3) {
                    // Mode 3 only prefetches. It never touches the favorite button or the analysis
                    // panel. Mode 8 does nothing here beyond updating the counter.
                    prefetchNextPage(position);
                } else if (mode == 8) {

                }

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        //根据不同的请求模式，分别初始化Activity中View的属性
        if (mode == 3 || mode == 8) {//考试模式
            // In exam modes the analyse button becomes submit and the favorite button becomes the
            // unanswered list. onBtnClick checks the same modes to route the clicks.
            TextView answerBtn = (TextView) findViewById(R.id.tx_btn_question_analyse);
            TextView favBtn = (TextView) findViewById(R.id.tx_btn_question_fav);
            answerBtn.setText("交卷");
            favBtn.setText("未答");

            ((ImageView) findViewById(R.id.ic_btn_question_analyse)).setImageResource(R.drawable.ic_practice_submit);
            ((ImageView) findViewById(R.id.ic_btn_question_fav)).setImageResource(R.drawable.ic_unanser);
        } else if (mode == 5 || mode == 7) {//错题模式
            // Modes 5 and 7 use the favorite button to remove the question from the wrong-question
            // store. The icon starts in the focused state.
            ImageView favBtnImage = (ImageView) findViewById(R.id.ic_btn_question_fav);
            favBtnImage.setImageResource(R.drawable.rating_focus);
            TextView tv = (TextView) findViewById(R.id.tx_btn_question_fav);
            tv.setText("移除此题");
        }

        //开始加载题目
        loadingDialog = ProgressDialog.show(OnlinePracticeActivity.this, null, "数据加载中...", false, false);

        // Each branch submits exactly one task with its own resultCode, and handleMessage2 matches
        // on that code. Modes 4 and 5 pass practiceType as params. Modes 6 and 7 pass nothing.
        if (mode == 4) {

            StageCacheQueryTask stageCacheQueryTask = new StageCacheQueryTask(OnlinePracticeActivity.this);

            // SEQ_13 shares a handler branch with the favorites load (SEQ_15).
            stageCacheQueryTask.resultCode = AppConstants.SEQ_13;

            stageCacheQueryTask.params = practiceType;

            stageCacheQueryTask.submit();
        } else if (mode == 6) {//请求收藏夹习题

            QuestionListTask questionListTask = new QuestionListTask(OnlinePracticeActivity.this);

            questionListTask.resultCode = AppConstants.SEQ_15;

            questionListTask.submit();
        } else if (mode == 7) {

            CachedQuestionsTask cachedQuestionsTask = new CachedQuestionsTask(OnlinePracticeActivity.this);

            // SEQ_16 and SEQ_14 share one branch, which builds the pager but does not refresh the
            // button state.
            cachedQuestionsTask.resultCode = AppConstants.SEQ_16;

            cachedQuestionsTask.submit();
        } else if (mode == 5) {

            LocalQuestionsTask localQuestionsTask = new LocalQuestionsTask(OnlinePracticeActivity.this);

            localQuestionsTask.resultCode = AppConstants.SEQ_14;

            localQuestionsTask.params = practiceType;

            localQuestionsTask.submit();
        } else if (mode == 8) {

            // The exam request uses SEQ_11, the same code as the paper load, so both are handled
            // by the same branch. It takes registerId and ruleId from AppConstants.student, which
            // must be set.
            ExamQuestionsTask examQuestionsTask = new ExamQuestionsTask(OnlinePracticeActivity.this);

            examQuestionsTask.resultCode = AppConstants.SEQ_11;

            ExamQuestionsTask.ExamRequest request = new ExamQuestionsTask.ExamRequest();

            request.registryId = AppConstants.student.registerId;
            request.ruleId = AppConstants.student.ruleId;
            request.type = practiceType;
            request.itemId = itemId;

            examQuestionsTask.params = request;
            examQuestionsTask.submit();
        } else {

            // Every other mode, including the default 2 and modes 1 and 3, requests page 1 of a
            // paged paper.
            PaperQuestionsTask paperQuestionsTask = new PaperQuestionsTask(OnlinePracticeActivity.this);

            paperQuestionsTask.resultCode = AppConstants.SEQ_11;

            PaperQuestionsTask.PaperRequest paperRequest = new PaperQuestionsTask.PaperRequest();

            paperRequest.type = practiceType;
            paperRequest.mode = mode;
            paperRequest.pageNo = pageNumber;

            paperQuestionsTask.params = paperRequest;
            paperQuestionsTask.submit();
        }

    }

    //预加载
    private void prefetchNextPage(int currentPosition) {

        // Runs only when pages remain and the user is on the last loaded question. For example,
        // with totalPage 3, pageNumber 1 and 20 questions loaded, position 19 requests page 2,
        // while position 18, or pageNumber 3, returns at once.
        if (pageNumber >= testPaper.totalPage || currentPosition != questions.size() - 1) {
            return;
        }

        // Unlike the first load's dialog, this one can be cancelled, so the user is not blocked
        // while more questions load.
        loadingDialog = ProgressDialog.show(OnlinePracticeActivity.this, null, "加载更多题目...", false, true);

        PaperQuestionsTask paperQuestionsTask = new PaperQuestionsTask(OnlinePracticeActivity.this);
        // SEQ_12 makes the handler append to the loaded questions rather than treat the response
        // as a first page.
        paperQuestionsTask.resultCode = AppConstants.SEQ_12;

        PaperQuestionsTask.PaperRequest paperRequest = new PaperQuestionsTask.PaperRequest();

        paperRequest.type = practiceType;
        paperRequest.mode = mode;
        // Incremented before sending. If the response fails, the SEQ_12 branch decrements it, so
        // the same page is requested on the next attempt.
        paperRequest.pageNo = ++pageNumber;

        paperQuestionsTask.params = paperRequest;

        paperQuestionsTask.submit();
    }

    /**
     * Called only on a first-page exam load. Any existing timer is cancelled first so that two
     * timers never write to the same label.
     */
    private void startCountdown() {

        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }

        // The duration is the rule's totalTime in minutes converted to milliseconds, or 60 minutes
        // when there is no rule. For example, totalTime 90 gives 5,400,000 ms.
        long duration = testPaper.testPaperRule != null ? testPaper.testPaperRule.totalTime * 60 * 1000 : 60 * 60 * 1000;

        // Ticks every 1000 ms. onFinish does nothing, so reaching zero does not submit the paper.
        countdownTimer = new CountdownTimer(duration, 1000) {

            // Splits the remaining milliseconds into parts. For example, 3,725,000 ms gives hour
            // 1, minute 62 - 60 = 2 and second 3725 - 3600 - 120 = 5, which displays as "01 : 02 :
            // 05".
            @Override
            public void onTick(long timeInterval, int num) {

                //单位小时
                long hour = timeInterval / (60 * 60 * 1000);
                //单位分钟
                long minute = timeInterval / (60 * 1000) - 60 * hour;
                //单位秒
                long sec = timeInterval / 1000 - 60 * hour * 60 - 60 * minute;

                String hourInfo;
                // Each part gets a leading zero below 10. An hour of 12 prints as "12", and an
                // hour of 100 or more prints in full.
                if (hour < 10) {
                    hourInfo = String.format("0%d", hour);
                } else {
                    hourInfo = String.format("%d", hour);
                }

                String minuteInfo;
                if (minute < 10) {
                    minuteInfo = String.format("0%d", minute);
                } else {
                    minuteInfo = String.format("%d", minute);
                }

                String secondInfo;
                if (sec < 10) {
                    secondInfo = String.format("0%d", sec);
                } else {
                    secondInfo = String.format("%d", sec);
                }

                timerView.setText(String.format("%s : %s : %s", hourInfo, minuteInfo, secondInfo));

                // Elapsed time is the full duration minus the time left. With 5,400,000 ms total
                // and 3,725,000 ms left, that is 1,675,000 ms, or 0 hours, 27 minutes and 55
                // seconds, formatted without zero padding.
                long usedTime = (testPaper.testPaperRule != null ? testPaper.testPaperRule.totalTime * 60 * 1000 : 60 * 60 * 1000) - timeInterval;
                long usedHour = usedTime / (60 * 60 * 1000);
                //单位分钟
                long usedMinute = usedTime / (60 * 1000) - 60 * usedHour;
                //单位秒
                long usedSec = usedTime / 1000 - 60 * usedHour * 60 - 60 * usedMinute;

                //用时
                usedTimeText = String.format("%d小时%d分%d秒", usedHour, usedMinute, usedSec);
            }

            @Override
            public void onFinish() {
            }
        }.start();

        // The timer label is only made visible here, so non-exam modes never show it.
        timerView = (TextView) findViewById(R.id.timer);
        timerView.setVisibility(View.VISIBLE);

        // Label before the first tick; totalTime 90 shows "01 : 30 : 00".
        timerView.setText(String.format("%02d : %02d : 00", duration / 3600000, duration / 60000 % 60));
    }


    /**
     * Sets the favorite button from the favorite store, keyed by practiceType and question id. It
     * reads questions.get(currentPosition), so questions must not be empty and currentPosition
     * must be in range.
     */
    private void refreshFavoriteState() {

        QuestioneDto questioneDto = questions.get(currentPosition);
        if (FavoriteQuestionDb.getInstance(getApplicationContext()).containsQuestionWithLocalType(practiceType, questioneDto.id)) {
            TextView tv = (TextView) findViewById(R.id.tx_btn_question_fav);
            tv.setText("取消收藏");
            ImageView favBtnImage = (ImageView) findViewById(R.id.ic_btn_question_fav);
            favBtnImage.setImageResource(R.drawable.rating_focus);
        } else {
            TextView tv = (TextView) findViewById(R.id.tx_btn_question_fav);
            tv.setText("收藏此题");
            ImageView favBtnImage = (ImageView) findViewById(R.id.ic_btn_question_fav);
            favBtnImage.setImageResource(R.drawable.rating_normal);
        }

    }

    /**
     * Like refreshFavoriteState, but it reads the wrong-question store under practiceType. A
     * question that is no longer stored shows the removed label with the normal icon.
     */
    private void refreshMistakeStateWithType() {
        QuestioneDto questioneDto = questions.get(currentPosition);

        if (WrongQuestionDb.getInstance(getApplicationContext()).containsQuestionWithLocalType(practiceType, questioneDto.id)) {
            TextView tv = (TextView) findViewById(R.id.tx_btn_question_fav);
            tv.setText("移除此题");
            ImageView favBtnImage = (ImageView) findViewById(R.id.ic_btn_question_fav);
            favBtnImage.setImageResource(R.drawable.rating_focus);
        } else {
            TextView tv = (TextView) findViewById(R.id.tx_btn_question_fav);
            tv.setText("已经移除");
            ImageView favBtnImage = (ImageView) findViewById(R.id.ic_btn_question_fav);
            favBtnImage.setImageResource(R.drawable.rating_normal);
        }
    }

    /**
     * The id-only variant of refreshMistakeStateWithType, used for mode 7.
     */
    private void refreshMistakeState() {
        QuestioneDto questioneDto = questions.get(currentPosition);
        if (WrongQuestionDb.getInstance(getApplicationContext()).containsQuestion(questioneDto.id)) {
            TextView tv = (TextView) findViewById(R.id.tx_btn_question_fav);
            tv.setText("移除此题");
            ImageView favBtnImage = (ImageView) findViewById(R.id.ic_btn_question_fav);
            favBtnImage.setImageResource(R.drawable.rating_focus);
        } else {
            TextView tv = (TextView) findViewById(R.id.tx_btn_question_fav);
            tv.setText("已经移除");
            ImageView favBtnImage = (ImageView) findViewById(R.id.ic_btn_question_fav);
            favBtnImage.setImageResource(R.drawable.rating_normal);
        }
    }

    /**
     * The id-only variant of refreshFavoriteState, used for mode 6, for logged-in users, and after
     * loads when there is a session token.
     */
    private void refreshFavoriteStateNoType() {

        QuestioneDto questioneDto = questions.get(currentPosition);

        if (FavoriteQuestionDb.getInstance(getApplicationContext()).containsQuestion(questioneDto.id)) {
            TextView tv = (TextView) findViewById(R.id.tx_btn_question_fav);
            tv.setText("取消收藏");
            ImageView favBtnImage = (ImageView) findViewById(R.id.ic_btn_question_fav);
            favBtnImage.setImageResource(R.drawable.rating_focus);
        } else {
            TextView tv = (TextView) findViewById(R.id.tx_btn_question_fav);
            tv.setText("收藏此题");
            ImageView favBtnImage = (ImageView) findViewById(R.id.ic_btn_question_fav);
            favBtnImage.setImageResource(R.drawable.rating_normal);
        }

    }

    /**
     * Counts unanswered questions for the dialog message. Confirming scores the paper locally, and
     * then showScoreDialog decides whether anything is submitted.
     */
    private void showSubmitConfirm() {

        ArrayList<Integer> unanseredPositions = new ArrayList<>();
        int total = questions.size();

        for (int i = 0; i < total; i++) {
            if (!questions.get(i).answered) {
                unanseredPositions.add(i);
            }
        }

        MyAlertDilaog dialog = new MyAlertDilaog();
        dialog.setListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.btn_confirm) {

                    // Scoring needs the rule's per-type scores and passScore. Without a rule, the
                    // toast is shown and nothing is scored.
                    if (testPaper.testPaperRule == null) {
                        Toast.makeText(OnlinePracticeActivity.this, "考试规则为空,无法计算得分", Toast.LENGTH_LONG).show();
                        return;
                    }

                    score = calculateScore();
                    showScoreDialog();
                }
            }
        });


        Bundle bundle = new Bundle();
        bundle.putString("title", "确认交卷");

        // With 3 unanswered questions the message includes the count 3. With none, a plain
        // confirmation is shown.
        bundle.putString("msg", (unanseredPositions.size() > 0 ? String.format("还有%d道题没有做,确认交卷吗？", unanseredPositions.size()) : "确认交卷？"));

        dialog.setArguments(bundle);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        dialog.show(ft, "df");
    }


    /**
     * Reached only from the mode 8 score dialog, after the confirm step has checked that
     * testPaperRule is not null. The response comes back as SEQ_27.
     */
    private void submitScore() {
        loadingDialog = ProgressDialog.show(OnlinePracticeActivity.this, null, "提交成绩...", false, true);

        SubmitTestResultTask submitTestResultTask = new SubmitTestResultTask(OnlinePracticeActivity.this);
        submitTestResultTask.resultCode = AppConstants.SEQ_27;

        SubmitTestResultTask.TestResultParams params = new SubmitTestResultTask.TestResultParams();

        // Pass means score is at least passScore. For example, passScore 60 with score 60 sends
        // "1", and score 59 sends "0".
        if (score >= testPaper.testPaperRule.passScore) {
            params.result = "1";
        } else {
            params.result = "0";
        }


        // The student's registerId and ruleId, plus type and score, identify the attempt.
        params.registryId = AppConstants.student.registerId;
        params.ruleId = AppConstants.student.ruleId;
        params.score = String.valueOf(score);
        params.type = practiceType;

        // For stage exams (type "2") the stageId extra is appended to the itemId extra; itemId "5"
        // with stageId "9" is sent as "5,9", also when the submission is retried.
        if (practiceType.equals("2")) {
            itemId = String.format("%s,%s", getIntent().getStringExtra("itemId"), getIntent().getExtras().getString("stageId"));
        }

        params.itemId = itemId;

        submitTestResultTask.params = params;
        submitTestResultTask.submit();
    }

    /**
     * The timer is paused so elapsed time stops while the dialog is open. countdownTimer is
     * non-null here because the exam branches start it on the first-page load.
     */
    private void showScoreDialog() {
        countdownTimer.pause();

        ExamScoreDialog dialog;

        // In mode 8 the constructor depends on pass or fail. Both buttons submit the score and
        // record what to do once the response arrives, so the retake or exit happens in the SEQ_27
        // branch.
        if (mode == 8) {

            if (score >= testPaper.testPaperRule.passScore) {
                dialog = new ExamScoreDialog(false);
            } else {
                dialog = new ExamScoreDialog();
            }

            dialog.setActionListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.btn_continue) {//重考
                        submitScore();
                        afterSubmitAction = 1;

                    } else if (v.getId() == R.id.btn_exit) {
                        submitScore();
                        afterSubmitAction = 2;

                    }
                }
            });
        } else {

            // In mode 3 nothing is submitted. Retake relaunches this screen with the same intent,
            // and exit just finishes.
            dialog = new ExamScoreDialog();
            final ExamScoreDialog dialogRef = dialog;

            dialog.setActionListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.btn_continue) {//重考
                        dialogRef.dismiss();
                        startActivity(getIntent());
                        OnlinePracticeActivity.this.finish();

                    } else if (v.getId() == R.id.btn_exit) {
                        dialogRef.dismiss();
                        OnlinePracticeActivity.this.finish();
                    }
                }
            });
        }

        // Not cancellable, so the dialog closes only through one of its buttons.
        dialog.setCancelable(false);

        // The dialog receives passScore, the answered and right counts, the elapsed time text and
        // the score as arguments. passScore needs a non-null testPaperRule.
        Bundle args = new Bundle();
        args.putInt("passScore", testPaper.testPaperRule.passScore);
        args.putInt("answeredSum", answeredCount);
        args.putInt("rightSum", rightCount);
        args.putString("time", usedTimeText);
        args.putInt("score", score);

        dialog.setArguments(args);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        dialog.show(ft, "esd");
    }


    /**
     * Walks every loaded question, skipping unanswered ones. It adds the per-type score for each
     * right answer and copies each wrong answer into the wrong-question store. answeredCount and
     * rightCount are fields that this method increments.
     */
    private int calculateScore() {

        int score = 0;

        for (QuestioneDto questioneDto : questions) {
            if (!questioneDto.answered) {
                continue;
            }

            answeredCount++;

            // Collects, in option order, the choices that are both selected and marked right.
            // These are joined with commas to match the format of answers.
            StringBuffer sb = new StringBuffer();

            for (OptionDto optionDto : questioneDto.options) {
                if (optionDto.iSelected && optionDto.isRight) {
                    sb.append(optionDto.choice);
                    sb.append(",");
                }
            }

            // Drops the trailing comma, so "A,C," becomes "A,C". An empty builder stays "".
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }

            // The question is right when the string equals answers exactly. For example, with
            // answers "A,C", selecting both A and C gives "A,C" and scores, while selecting only A
            // gives "A" and counts as wrong.
            if (sb.toString().equals(questioneDto.answers)) {
                // Types 1, 2 and 3 add singleScore, multiScore and judgeScore. Any other type
                // still counts toward rightCount but adds no points.
                if (questioneDto.type == 1) {
                    score += testPaper.testPaperRule.singleScore;
                } else if (questioneDto.type == 2) {
                    score += testPaper.testPaperRule.multiScore;
                } else if (questioneDto.type == 3) {
                    score += testPaper.testPaperRule.judgeScore;
                }
                rightCount++;
            } else {
                //添加到错题本
                if (!TextUtils.isEmpty(AppConstants.sessionToken)) {
                    // With a session token, wrong questions are stored by id only, and only when
                    // that id is not already present.
                    if (!WrongQuestionDb.getInstance(getApplicationContext()).containsQuestion(questioneDto.id)) {
                        WrongQuestionDb.getInstance(getApplicationContext()).addQuestion(questioneDto);
                    }

                } else {

                    // Without a token, the key is the question's own localType rather than
                    // practiceType, and duplicates are skipped in the same way.
                    if (!WrongQuestionDb.getInstance(getApplicationContext()).containsQuestionWithLocalType(questioneDto.localType, questioneDto.id)) {
                        WrongQuestionDb.getInstance(getApplicationContext()).addQuestionWithLocalType(questioneDto.localType, questioneDto);
                    }
                }

            }
        }

        return score;
    }

    /**
     * Shows the analysis panel when the question was answered wrong, with the standard answer in
     * the message, or when it was answered and showRight is set. Otherwise the container and the
     * wrong-answer text are hidden.
     */
    public void showAnalysis(int currentPosition) {

        QuestioneDto questioneBean = questions.get(currentPosition);

        if (questioneBean.answered && !questioneBean.answerRight) {
            findViewById(R.id.analyse_container).setVisibility(View.VISIBLE);
            TextView wrongToast = (TextView) findViewById(R.id.wrong_toast);
            wrongToast.setVisibility(View.VISIBLE);
            wrongToast.setText(String.format("您答错了,标准答案为:%s", questioneBean.answers));

            TextView analyseToast = (TextView) findViewById(R.id.analyse_toast);
            analyseToast.setVisibility(View.VISIBLE);
            analyseToast.setText(questioneBean.analyse);
        } else if (questioneBean.answered && questioneBean.showRight) {
            findViewById(R.id.analyse_container).setVisibility(View.VISIBLE);
            TextView wrongToast = (TextView) findViewById(R.id.wrong_toast);
            wrongToast.setVisibility(View.VISIBLE);
            wrongToast.setText(String.format("标准答案为:%s", questioneBean.answers));

            TextView analyseToast = (TextView) findViewById(R.id.analyse_toast);
            analyseToast.setVisibility(View.VISIBLE);
            analyseToast.setText(questioneBean.analyse);
        } else {
            findViewById(R.id.analyse_container).setVisibility(View.GONE);
            findViewById(R.id.wrong_toast).setVisibility(View.GONE);
        }

    }


    /**
     * Wraps the finished request in a Message whose what is the request's resultCode.
     * handleMessage2 branches on that code, and message.obj carries the request itself.
     */
    @Override
    protected void deliverResult(ApiRequest apiRequest) {
        Message message = new Message();

        message.what = apiRequest.resultCode;

        message.obj = apiRequest;

        responseHandler.sendMessage(message);
    }

    /**
     * Each branch first dismisses the progress dialog, then acts on success or failure. Branches
     * that load questions fill questions, build one fragment per question, attach a new adapter
     * and reset or restore the current position.
     */
    @Override
    void handleMessage2(BaseActivity activity, Message message) {
        super.handleMessage2(activity, message);
        // SEQ_11 is the first page of a paper, or the exam paper in mode 8.
        if (message.what == AppConstants.SEQ_11) {

            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }

            ApiRequest apiRequest = (ApiRequest) message.obj;
            if (apiRequest.success) {

                // Kept for total, totalPage and testPaperRule, which the counter, prefetching and
                // scoring read later.
                testPaper = (Questions) apiRequest.items;

                // Appended to a list that is empty at this point. An empty result closes the
                // screen with a toast.
                questions.addAll(testPaper.questions);

                if (questions.size() == 0) {
                    Toast.makeText(OnlinePracticeActivity.this, "此科目下暂无题目", Toast.LENGTH_SHORT).show();
                    OnlinePracticeActivity.this.finish();
                    return;
                } else {
                    // Each fragment gets its index, the mode and the question as arguments, so
                    // fragments entry i matches questions entry i.
                    int size = questions.size();
                    for (int i = 0; i < size; i++) {
                        QuestionFragment questionFragment = new QuestionFragment();
                        Bundle args = new Bundle();
                        args.putInt("position", i);
                        args.putInt("mode", mode);
                        args.putSerializable("question", questions.get(i));
                        questionFragment.setArguments(args);

                        fragments.add(questionFragment);
                    }

                    currentPosition = 0;

                    // The counter shows the paper's total, which can be larger than the loaded
                    // count while more pages remain.
                    questionNumView.setText(String.format("%d/%d", currentPosition + 1, testPaper.total));

                    viewPager.setAdapter(new QuestionPagerAdapter(getSupportFragmentManager()));

                    // High-end devices keep 3 pages alive on each side of the current one, and
                    // others keep 1.
                    if (DeviceUtil.isHighEndDevice()) {
                        viewPager.setOffscreenPageLimit(3);
                    } else {
                        viewPager.setOffscreenPageLimit(1);
                    }

                    // In exam modes a missing rule is only reported here, and the confirm step
                    // blocks scoring later. The countdown starts only for the first page.
                    if (mode == 3 || mode == 8) {
                        if (testPaper.testPaperRule == null) {
                            Toast.makeText(OnlinePracticeActivity.this, "考试规则为空,无法计算得分", Toast.LENGTH_LONG).show();
                        }
                        if (pageNumber == 1) {
                            startCountdown();
                        }

                    } else {

                        // Non-exam paper modes use the practiceType-keyed favorite lookup here,
                        // whatever the token state.
                        if (questions.size() > 0) {
                            refreshFavoriteState();
                        }
                    }
                }

            } else {
                // A failed first load closes the screen. A failure on a later page is left to the
                // SEQ_12 branch.
                if (pageNumber == 1) {
                    OnlinePracticeActivity.this.finish();
                    Toast.makeText(OnlinePracticeActivity.this, "题集获取失败,请重试", Toast.LENGTH_LONG).show();
                }
            }


        } else if (message.what == AppConstants.SEQ_12) {

            // SEQ_12 is a later page requested by prefetchNextPage.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }

            ApiRequest apiRequest = (ApiRequest) message.obj;
            if (apiRequest.success) {

                // This local variable shadows the field, so this.questions is the list of loaded
                // questions and questions is the new page.
                Questions questions = (Questions) apiRequest.items;
                this.questions.addAll(questions.questions);

                int size = this.questions.size();

                // Fragments are rebuilt for all questions, old and new, so indexes stay aligned
                // with the grown list.
                if (fragments.size() > 0) {
                    fragments.clear();
                }

                for (int i = 0; i < size; i++) {
                    QuestionFragment questionFragment = new QuestionFragment();
                    Bundle args = new Bundle();
                    args.putInt("position", i);
                    args.putInt("mode", mode);
                    args.putSerializable("question", this.questions.get(i));
                    questionFragment.setArguments(args);

                    fragments.add(questionFragment);
                }

                questionNumView.setText(String.format("%d/%d", currentPosition + 1, testPaper.total));


                // A new adapter starts at item 0, which is why setCurrentItem at the end restores
                // the position the user was on.
                viewPager.setAdapter(new QuestionPagerAdapter(getSupportFragmentManager()));

                if (DeviceUtil.isHighEndDevice()) {
                    viewPager.setOffscreenPageLimit(3);
                } else {
                    viewPager.setOffscreenPageLimit(1);
                }

                // Mode 3 skips the favorite refresh, since its favorite button is the unanswered
                // list.
                if (mode != 3 && this.questions.size() > 0) {
                    refreshFavoriteState();
                }

                viewPager.setCurrentItem(currentPosition);
            } else {
                // Undoes the increment from prefetchNextPage so the same page is requested again
                // next time.
                --pageNumber;

                Toast.makeText(OnlinePracticeActivity.this, "题集获取失败,请重试", Toast.LENGTH_LONG).show();
            }

        } else if (message.what == AppConstants.SEQ_13 || message.what == AppConstants.SEQ_15) {

            // SEQ_13 (mode 4) and SEQ_15 (mode 6) both return a plain list of questions with no
            // paging and no paper rule.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }

            ApiRequest apiRequest = (ApiRequest) message.obj;
            if (apiRequest.success) {

                // The unchecked cast assumes items is a list of QuestioneDto for these codes.
                @SuppressWarnings("unchecked")
                ArrayList<QuestioneDto> querstions = (ArrayList<QuestioneDto>) apiRequest.items;
                questions.addAll(querstions);

                // An empty list closes the screen, like an empty first page.
                if (questions.size() == 0) {
                    Toast.makeText(OnlinePracticeActivity.this, "暂未收藏任何题目", Toast.LENGTH_SHORT).show();
                    OnlinePracticeActivity.this.finish();
                    return;
                }

                int size = questions.size();
                for (int i = 0; i < size; i++) {
                    QuestionFragment questionFragment = new QuestionFragment();
                    Bundle args = new Bundle();
                    args.putInt("position", i);
                    args.putInt("mode", mode);
                    args.putSerializable("question", questions.get(i));
                    questionFragment.setArguments(args);

                    fragments.add(questionFragment);
                }

                currentPosition = 0;

                // testPaper is null in these modes, so the total is the list size.
                questionNumView.setText(String.format("%d/%d", currentPosition + 1, questions.size()));

                viewPager.setAdapter(new QuestionPagerAdapter(getSupportFragmentManager()));

                if (DeviceUtil.isHighEndDevice()) {
                    viewPager.setOffscreenPageLimit(3);
                } else {
                    viewPager.setOffscreenPageLimit(1);
                }

                if (mode == 3) {

                    if (pageNumber == 1) {
                        startCountdown();
                    }
                } else {
                    // Mode 4 without a token uses the practiceType-keyed favorite lookup. All
                    // other cases that reach here use the id-only lookup.
                    if (questions.size() > 0 && TextUtils.isEmpty(AppConstants.sessionToken) && mode == 4) {
                        refreshFavoriteState();
                    } else if (questions.size() > 0) {
                        refreshFavoriteStateNoType();
                    }
                }
            } else {
                if (pageNumber == 1) {
                    OnlinePracticeActivity.this.finish();
                    Toast.makeText(OnlinePracticeActivity.this, "题集获取失败,请重试", Toast.LENGTH_LONG).show();
                }
            }

        } else if (message.what == AppConstants.SEQ_16 || message.what == AppConstants.SEQ_14) {


            // SEQ_16 (mode 7) and SEQ_14 (mode 5) load wrong-question lists. The remove-button
            // label was already set in initViews, so no refresh runs after the load.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }

            ApiRequest apiRequest = (ApiRequest) message.obj;
            if (apiRequest.success) {

                @SuppressWarnings("unchecked")
                ArrayList<QuestioneDto> querstions = (ArrayList<QuestioneDto>) apiRequest.items;
                questions.addAll(querstions);

                // An empty list closes the screen, like an empty first page.
                if (questions.size() == 0) {
                    Toast.makeText(OnlinePracticeActivity.this, "暂无错题", Toast.LENGTH_SHORT).show();
                    OnlinePracticeActivity.this.finish();
                    return;
                }

                int size = questions.size();
                for (int i = 0; i < size; i++) {
                    QuestionFragment questionFragment = new QuestionFragment();
                    Bundle args = new Bundle();
                    args.putInt("position", i);
                    args.putInt("mode", mode);
                    args.putSerializable("question", questions.get(i));
                    questionFragment.setArguments(args);

                    fragments.add(questionFragment);
                }

                currentPosition = 0;

                questionNumView.setText(String.format("%d/%d", currentPosition + 1, questions.size()));

                // Replaces any earlier adapter with one over the fragments just built.
                viewPager.setAdapter(new QuestionPagerAdapter(getSupportFragmentManager()));

                if (DeviceUtil.isHighEndDevice()) {
                    viewPager.setOffscreenPageLimit(3);
                } else {
                    viewPager.setOffscreenPageLimit(1);
                }
            } else {
                if (pageNumber == 1) {
                    OnlinePracticeActivity.this.finish();
                    Toast.makeText(OnlinePracticeActivity.this, "题集获取失败,请重试", Toast.LENGTH_LONG).show();
                }
            }


        } else if (message.what == AppConstants.SEQ_27) {
            // SEQ_27 is the response to submitScore, reached only in mode 8.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }

            ApiRequest apiRequest = (ApiRequest) message.obj;

            if (apiRequest.success) {
                // 1 relaunches with the same intent, handing the caller's result on to the retake,
                // and 2 exits with a result code. Either way this instance finishes below.
                if (afterSubmitAction == 1) {//继续考试

                    startActivity(getIntent().addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));

                } else if (afterSubmitAction == 2) {//退出考试
                    // When the score passes, the result code depends on practiceType: 2 for "2", 1
                    // for "1", the pass-status check for "0", and 0 for anything else. A failing
                    // score always gives 0.
                    if (score >= testPaper.testPaperRule.passScore) {//考试通过

                        if (practiceType.equals("2")) {//阶段考试
                            setResult(2);
                        } else if (practiceType.equals("1")) {
                            setResult(1);
                        } else if (practiceType.equals("0")) {//结业考试
                            // When items is null, no result code is set before finishing.
                            if (apiRequest.items != null) {
                                EndTestDto endTestDto = (EndTestDto) apiRequest.items;
                                // A passStatus of "1" gives result 3. Otherwise the toast shows
                                // the required and completed pass counts, and the result is 0.
                                if (endTestDto.getPassStatus().equals("1")) {
                                    setResult(3);
                                } else {
                                    Toast.makeText(OnlinePracticeActivity.this, String.format("结业测试总共需要%s次，目前已完成%s次", endTestDto.getStipulatePassNum(), endTestDto.getPassNum()), Toast.LENGTH_SHORT).show();
                                    setResult(0);
                                }
                            }
                        } else {
                            setResult(0);
                        }

                    } else {
                        setResult(0);
                    }
                }

                // Reached on every successful submission, whether the choice was retake, exit or
                // none.
                OnlinePracticeActivity.this.finish();
            } else {
                // On failure the screen stays open, with no retake or exit.
                Toast.makeText(OnlinePracticeActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
            }

        } else {
            // Any other code closes the screen, but only while the first page has not yet moved
            // on.
            if (pageNumber == 1) {
                OnlinePracticeActivity.this.finish();
                Toast.makeText(OnlinePracticeActivity.this, "题集获取失败,请重试", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Request code 0 is the unanswered-list screen started from the favorite button in exam modes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result 1 with a "position" extra jumps the pager to that question. The page listener
        // then updates currentPosition and the counter.
        if (requestCode == 0 && resultCode == 1) {
            int position = data.getIntExtra("position", 0);

            viewPager.setCurrentItem(position);
        }
    }

    /**
     * Reads the fragments field directly, so its count and items follow the current list. Callers
     * rebuild the list first and then set a new adapter.
     */
    public class QuestionPagerAdapter extends BaseFragmentPagerAdapter {

        public QuestionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Equals questions.size() after each rebuild, since both lists are built together.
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
     * Handles the previous and next buttons, the analyse or submit button, and the favorite,
     * remove or unanswered button, depending on mode.
     */
    public void onBtnClick(View view) {
        int btnId = view.getId();
        if (btnId == R.id.pre_question) {
            // Stops at the first question with a toast. The counter is still rewritten, even when
            // nothing moved.
            if (currentPosition > 0) {
                --currentPosition;

                viewPager.scrollToItem(currentPosition, true);
            } else {
                Toast.makeText(OnlinePracticeActivity.this, "已经是第一题", Toast.LENGTH_SHORT).show();
            }

            questionNumView.setText(String.format("%d/%d", currentPosition + 1, testPaper != null ? testPaper.total : questions.size()));
        } else if (btnId == R.id.next_question) {
            // The upper bound is the last loaded question. In paper modes, reaching it through the
            // pager triggers prefetchNextPage.
            if (currentPosition < questions.size() - 1) {
                ++currentPosition;

                viewPager.scrollToItem(currentPosition, true);
            } else {
                Toast.makeText(OnlinePracticeActivity.this, "已经是最后一题", Toast.LENGTH_SHORT).show();
            }

            questionNumView.setText(String.format("%d/%d", currentPosition + 1, testPaper != null ? testPaper.total : questions.size()));
        } else if (btnId == R.id.btn_question_analyse) {//如果是考试，点击“交卷”，否则查看答案

            // In exam modes this button submits. Otherwise it asks the current fragment to show
            // the right answer.
            if (mode == 3 || mode == 8) {
                showSubmitConfirm();
            } else {
                // The cast holds because every fragment this activity builds is a
                // QuestionFragment.
                QuestionFragment questionFragment = (QuestionFragment) fragments.get(currentPosition);

                questionFragment.showRightAnswer();
            }

        } else if (btnId == R.id.btn_question_fav) {//收藏按钮

            // Collects unanswered indexes and, if any exist, opens the unanswered-list screen with
            // them. Request code 0 matches onActivityResult. The return keeps exam modes away from
            // the favorite logic below.
            if (mode == 3 || mode == 8) {

                ArrayList<Integer> unanseredPositions = new ArrayList<>();
                int total = questions.size();

                for (int i = 0; i < total; i++) {
                    if (!questions.get(i).answered) {
                        unanseredPositions.add(i);
                    }
                }

                if (unanseredPositions.size() > 0) {
                    //答题卡
                    Intent intent = new Intent(OnlinePracticeActivity.this, UnanswerActivity.class);
                    intent.putExtra("positions", unanseredPositions);
                    startActivityForResult(intent, 0);
                } else {
                    Toast.makeText(OnlinePracticeActivity.this, "无未答题目", Toast.LENGTH_SHORT).show();
                }

                return;
            }

            // Modes 1, 2 and 4 toggle a favorite stored under practiceType. Adding only updates
            // the button, but removing in mode 4 also drops the question from the list being
            // browsed.
            if (mode == 4 || mode == 2 || mode == 1) {

                QuestioneDto questioneDto = questions.get(currentPosition);
                if (!FavoriteQuestionDb.getInstance(getApplicationContext()).containsQuestionWithLocalType(practiceType, questioneDto.id)) {
                    FavoriteQuestionDb.getInstance(getApplicationContext()).addQuestionWithLocalType(practiceType, questioneDto);
                    TextView tv = (TextView) findViewById(R.id.tx_btn_question_fav);
                    tv.setText("取消收藏");
                    ImageView favBtnImage = (ImageView) findViewById(R.id.ic_btn_question_fav);
                    favBtnImage.setImageResource(R.drawable.rating_focus);
                    Toast.makeText(OnlinePracticeActivity.this, "收藏成功", Toast.LENGTH_SHORT).show();
                } else {
                    FavoriteQuestionDb.getInstance(getApplicationContext()).removeQuestionWithLocalType(practiceType, questioneDto.id);
                    TextView tv = (TextView) findViewById(R.id.tx_btn_question_fav);
                    tv.setText("收藏此题");
                    ImageView favBtnImage = (ImageView) findViewById(R.id.ic_btn_question_fav);
                    favBtnImage.setImageResource(R.drawable.rating_normal);

                    Toast.makeText(OnlinePracticeActivity.this, "取消收藏成功", Toast.LENGTH_SHORT).show();

                    // In mode 4 the question is taken out of questions, and fragments, the counter
                    // and the adapter are rebuilt. An empty list closes the screen.
                    if (mode == 4) {
                        questions.remove(questioneDto);

                        int total = questions.size();
                        if (total > 0) {

                            // Clamps to the new last index, because the expression reduces to
                            // total - 1. For example, removing the last of 5 questions at position
                            // 4 leaves total 4, so the position becomes 4 - (0 + 1) = 3.
                            if (currentPosition >= total) {
                                currentPosition = currentPosition - ((currentPosition - total) + 1);
                            }

                            if (fragments.size() > 0) {
                                fragments.clear();
                            }

                            for (int i = 0; i < total; i++) {
                                QuestionFragment questionFragment = new QuestionFragment();
                                Bundle args = new Bundle();
                                args.putInt("position", i);
                                args.putInt("mode", mode);
                                args.putSerializable("question", questions.get(i));
                                questionFragment.setArguments(args);

                                fragments.add(questionFragment);
                            }

                            questionNumView.setText(String.format("%d/%d", currentPosition + 1, total));

                            // A new adapter is needed because the fragments list was replaced.
                            // setCurrentItem then moves back to the clamped position.
                            viewPager.setAdapter(new QuestionPagerAdapter(getSupportFragmentManager()));

                            if (DeviceUtil.isHighEndDevice()) {
                                viewPager.setOffscreenPageLimit(3);
                            } else {
                                viewPager.setOffscreenPageLimit(1);
                            }

                            viewPager.setCurrentItem(currentPosition);
                            // Refreshes the button for the question now at currentPosition, since
                            // it is a different question from the one just removed.
                            refreshFavoriteState();

                        } else {
                            Toast.makeText(OnlinePracticeActivity.this, "收藏已被清空", Toast.LENGTH_SHORT).show();
                            OnlinePracticeActivity.this.finish();
                        }

                    }

                }

            } else if (mode == 6) {

                // Mode 6 toggles favorites by id only. Removing a favorite always drops the
                // question from the list and rebuilds the pager, with the same clamp as mode 4.
                QuestioneDto questioneDto = questions.get(currentPosition);

                if (!FavoriteQuestionDb.getInstance(getApplicationContext()).containsQuestion(questioneDto.id)) {
                    FavoriteQuestionDb.getInstance(getApplicationContext()).addQuestion(questioneDto);

                    TextView tv = (TextView) findViewById(R.id.tx_btn_question_fav);
                    tv.setText("取消收藏");
                    ImageView favBtnImage = (ImageView) findViewById(R.id.ic_btn_question_fav);
                    favBtnImage.setImageResource(R.drawable.rating_focus);

                    Toast.makeText(OnlinePracticeActivity.this, "收藏成功", Toast.LENGTH_SHORT).show();
                } else {
                    FavoriteQuestionDb.getInstance(getApplicationContext()).removeQuestion(questioneDto.id);

                    TextView tv = (TextView) findViewById(R.id.tx_btn_question_fav);
                    tv.setText("收藏此题");
                    ImageView favBtnImage = (ImageView) findViewById(R.id.ic_btn_question_fav);
                    favBtnImage.setImageResource(R.drawable.rating_normal);

                    Toast.makeText(OnlinePracticeActivity.this, "取消收藏成功", Toast.LENGTH_SHORT).show();


                    // Removed by object reference, so questions.size() falls by one and
                    // currentPosition may now point past the end.
                    questions.remove(questioneDto);

                    int total = questions.size();
                    if (total > 0) {

                        if (currentPosition >= total) {
                            currentPosition = currentPosition - ((currentPosition - total) + 1);
                        }

                        if (fragments.size() > 0) {
                            fragments.clear();
                        }

                        for (int i = 0; i < total; i++) {
                            QuestionFragment questionFragment = new QuestionFragment();
                            Bundle args = new Bundle();
                            args.putInt("position", i);
                            args.putInt("mode", mode);
                            args.putSerializable("question", questions.get(i));
                            questionFragment.setArguments(args);

                            fragments.add(questionFragment);
                        }

                        questionNumView.setText(String.format("%d/%d", currentPosition + 1, total));

                        viewPager.setAdapter(new QuestionPagerAdapter(getSupportFragmentManager()));

                        if (DeviceUtil.isHighEndDevice()) {
                            viewPager.setOffscreenPageLimit(3);
                        } else {
                            viewPager.setOffscreenPageLimit(1);
                        }

                        viewPager.setCurrentItem(currentPosition);

                        refreshFavoriteStateNoType();
                    } else {
                        Toast.makeText(OnlinePracticeActivity.this, "收藏已被清空", Toast.LENGTH_SHORT).show();
                        OnlinePracticeActivity.this.finish();
                    }
                }

            } else if (mode == 7) {
                // Mode 7 acts only when the id is still in the wrong-question store. It then
                // removes the entry, drops the question and rebuilds the pager. An empty list
                // closes the screen.
                QuestioneDto questioneDto = questions.get(currentPosition);

                if (WrongQuestionDb.getInstance(getApplicationContext()).containsQuestion(questioneDto.id)) {
                    WrongQuestionDb.getInstance(getApplicationContext()).removeQuestion(questioneDto.id);

                    TextView tv = (TextView) findViewById(R.id.tx_btn_question_fav);
                    tv.setText("已经移除");
                    ImageView favBtnImage = (ImageView) findViewById(R.id.ic_btn_question_fav);
                    favBtnImage.setImageResource(R.drawable.rating_normal);

                    Toast.makeText(OnlinePracticeActivity.this, "移除成功", Toast.LENGTH_SHORT).show();

                    questions.remove(questioneDto);

                    int total = questions.size();
                    if (total > 0) {

                        if (currentPosition >= total) {
                            currentPosition = currentPosition - ((currentPosition - total) + 1);
                        }

                        if (fragments.size() > 0) {
                            fragments.clear();
                        }

                        for (int i = 0; i < total; i++) {
                            QuestionFragment questionFragment = new QuestionFragment();
                            Bundle args = new Bundle();
                            args.putInt("position", i);
                            args.putInt("mode", mode);
                            args.putSerializable("question", questions.get(i));
                            questionFragment.setArguments(args);

                            fragments.add(questionFragment);
                        }

                        questionNumView.setText(String.format("%d/%d", currentPosition + 1, total));

                        viewPager.setAdapter(new QuestionPagerAdapter(getSupportFragmentManager()));

                        if (DeviceUtil.isHighEndDevice()) {
                            viewPager.setOffscreenPageLimit(3);
                        } else {
                            viewPager.setOffscreenPageLimit(1);
                        }

                        viewPager.setCurrentItem(currentPosition);

                        // Re-reads the store for the question now shown, which still has its
                        // entry, so the label goes back to the remove action.
                        refreshMistakeState();
                    } else {

                        Toast.makeText(OnlinePracticeActivity.this, "错题集被清空", Toast.LENGTH_SHORT).show();
                        OnlinePracticeActivity.this.finish();
                    }
                }

            } else if (mode == 5) {
                // Mode 5 is the practiceType-keyed version of the mode 7 removal, with the same
                // list rebuild and clamp.
                QuestioneDto questioneDto = questions.get(currentPosition);

                if (WrongQuestionDb.getInstance(getApplicationContext()).containsQuestionWithLocalType(practiceType, questioneDto.id)) {
                    WrongQuestionDb.getInstance(getApplicationContext()).removeQuestionWithLocalType(practiceType, questioneDto.id);

                    TextView tv = (TextView) findViewById(R.id.tx_btn_question_fav);
                    tv.setText("已经移除");
                    ImageView favBtnImage = (ImageView) findViewById(R.id.ic_btn_question_fav);
                    favBtnImage.setImageResource(R.drawable.rating_normal);

                    Toast.makeText(OnlinePracticeActivity.this, "移除成功", Toast.LENGTH_SHORT).show();

                    questions.remove(questioneDto);

                    int total = questions.size();
                    if (total > 0) {

                        if (currentPosition >= total) {
                            currentPosition = currentPosition - ((currentPosition - total) + 1);
                        }

                        if (fragments.size() > 0) {
                            fragments.clear();
                        }

                        for (int i = 0; i < total; i++) {
                            QuestionFragment questionFragment = new QuestionFragment();
                            Bundle args = new Bundle();
                            args.putInt("position", i);
                            args.putInt("mode", mode);
                            args.putSerializable("question", questions.get(i));
                            questionFragment.setArguments(args);

                            fragments.add(questionFragment);
                        }

                        questionNumView.setText(String.format("%d/%d", currentPosition + 1, total));

                        viewPager.setAdapter(new QuestionPagerAdapter(getSupportFragmentManager()));

                        if (DeviceUtil.isHighEndDevice()) {
                            viewPager.setOffscreenPageLimit(3);
                        } else {
                            viewPager.setOffscreenPageLimit(1);
                        }

                        viewPager.setCurrentItem(currentPosition);

                        refreshMistakeStateWithType();
                    } else {

                        Toast.makeText(OnlinePracticeActivity.this, "错题集被清空", Toast.LENGTH_SHORT).show();
                        OnlinePracticeActivity.this.finish();
                    }
                }
            }
        }
    }


    /**
     * The layout is set before initViews, because initViews looks up all of its views by id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_practice);


        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the timer so it does not keep ticking into a destroyed activity's label.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // The timer is paused only in exam modes, so time spent outside the screen is not counted
        // as elapsed.
        if ((mode == 3 || mode == 8) && countdownTimer != null) {
            countdownTimer.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resumes the paused countdown. countdownTimer stays null until the first-page exam load
        // starts it.
        if ((mode == 3 || mode == 8) && countdownTimer != null) {
            countdownTimer.resume();
        }
    }
}
