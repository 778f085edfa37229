/*
 * Exercises the question screens against the stub server: practice by category, the favourites and
 * wrong-question books, mock and course exams, and the simulated exam. Screens are opened either
 * from QuestionTypeActivity by a mode view's tag, or directly with type and mode extras. start
 * waits until the question counter leaves "0/0" or the screen finishes. A page's QuestioneDto is
 * read from the current pager fragment's "question" argument, so tests check the answered and
 * answerRight flags the screen set on it. Both book tables are emptied before each test, and
 * Study.logout runs after each.
 */
package com.xd.xystudy.activity;

import static com.xd.xystudy.TestSupport.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.xd.xystudy.BootApp;
import com.xd.xystudy.R;
import com.xd.xystudy.bean.QuestioneDto;
import com.xd.xystudy.database.FavoriteQuestionDb;
import com.xd.xystudy.database.WrongQuestionDb;

import java.time.Duration;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PracticeTest {

    @BeforeClass
    public static void startServer() {
        Study.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Study.stopServer();
    }

    @Before
    public void emptyBooks() {
        // Every row of fav_questions and wrong_questions is deleted, so counts such as countAll()
        // == 2 below are exact.
        FavoriteQuestionDb.getInstance(BootApp.getContext()).getWritableDatabase().delete("fav_questions", null, null);
        WrongQuestionDb.getInstance(BootApp.getContext()).getWritableDatabase().delete("wrong_questions", null, null);
    }

    @After
    public void logOut() {
        Study.logout();
    }

    /** Opens a category's mode from QuestionTypeActivity as a user picks it. */
    static OnlinePracticeActivity openMode(String type, String tag) throws Exception {
        // The title extra is always 科目一, which is why the km04 toast below names 科目一.
        Intent intent = new Intent(BootApp.getContext(), QuestionTypeActivity.class).putExtra("type", type).putExtra("title", "科目一");
        QuestionTypeActivity chooser = Robolectric.buildActivity(QuestionTypeActivity.class, intent).setup().get();
        // The mode is found by its view tag, such as "顺序练习/1"; the click starts the mode's screen,
        // or nothing for an empty book.
        chooser.findViewById(android.R.id.content).findViewWithTag(tag).performClick();
        Intent next = shadowOf(chooser).getNextStartedActivity();
        // null means the click started no screen.
        return next == null ? null : start(OnlinePracticeActivity.class, next);
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) throws Exception {
        final T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Questions load after a server reply, so this waits until the counter shows a real count
        // or the screen has finished, as it does for an empty bank.
        until(() -> activity.isFinishing() || !"0/0".equals(text(activity, R.id.tx_question_num)));
        return activity;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static ViewPager pager(Activity activity) {
        return (ViewPager) activity.findViewById(R.id.questions_viewpgaer);
    }

    /** The question on the page shown, after moving there. */
    static QuestioneDto show(Activity activity, int index) {
        pager(activity).setCurrentItem(index);
        // Idling the main looper lets the pager finish the move before the page is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (QuestioneDto) page(activity).getArguments().getSerializable("question");
    }

    static Fragment page(Activity activity) {
        ViewPager pager = pager(activity);
        // The page comes from the adapter's getItem at the current index; tap needs that page's
        // view, so this relies on getItem returning the fragment on screen.
        return ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    static void tap(Activity activity, String... choices) {
        for (String choice : choices) {
            // Option views are tagged with their letter, and tapping the same letter twice sends
            // two clicks.
            page(activity).getView().findViewWithTag(choice).performClick();
        }
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idles so the work the click posted is done before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View dialogButton(FragmentActivity activity, String tag, int id) {
        // Fails with a NullPointerException if no fragment has that tag.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView().findViewById(id);
    }

    /** Hands in: confirms, and returns the score dialog's score text. */
    static String handIn(FragmentActivity activity) {
        // btn_question_analyse asks for confirmation in the "df" dialog, and confirming shows the
        // score dialog tagged "esd".
        click(activity, R.id.btn_question_analyse);
        dialogButton(activity, "df", R.id.btn_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) dialogButton(activity, "esd", R.id.exam_score)).getText().toString();
    }

    @Test
    public void practicePagesThroughT101WithInstantFeedback() throws Exception {
        OnlinePracticeActivity activity = openMode("km01", "顺序练习/1");
        assertEquals("1/66", text(activity, R.id.tx_question_num));
        // k1001's standard answer is B, so A is wrong: the message appears and the question goes
        // into the km01 wrong book at once.
        tap(activity, "A");
        assertEquals("您答错了,标准答案为:B", text(activity, R.id.wrong_toast));
        assertTrue(WrongQuestionDb.getInstance(activity).containsQuestionWithLocalType("km01", "k1001"));
        // The favourite button changes its label to 取消收藏 and stores the question under km01.
        click(activity, R.id.btn_question_fav);
        assertEquals("取消收藏", text(activity, R.id.tx_btn_question_fav));
        assertTrue(FavoriteQuestionDb.getInstance(activity).containsQuestionWithLocalType("km01", "k1001"));

        // Moving to page 49 makes the rest of the 66 questions load, so the count is waited for
        // before the counter is read.
        show(activity, 49);
        until(() -> pager(activity).getAdapter().getCount() == 66);
        assertEquals("50/66", text(activity, R.id.tx_question_num));
        click(activity, R.id.next_question);
        assertEquals("51/66", text(activity, R.id.tx_question_num));
        // Page 65, the last one, holds 模拟题60.
        assertTrue(show(activity, 65).question.startsWith("模拟题60"));
    }

    @Test
    public void answersAreCheckedAtOnce() throws Exception {
        Study.login();
        OnlinePracticeActivity activity = openMode("km01", "顺序练习/1");
        // Page 0 is already on screen, so B is tapped before show reads it.
        tap(activity, "B");
        QuestioneDto single = show(activity, 0);
        assertTrue(single.answered && single.answerRight);
        QuestioneDto multi = show(activity, 2);
        // The order of taps does not matter for a multiple choice: A, C, B matches A,B,C.
        tap(activity, "A", "C", "B");
        assertTrue(multi.answered && multi.answerRight);
        QuestioneDto partly = show(activity, 3);
        // A and D on a question whose answer is A,B,C is wrong, and the message lists the full
        // answer.
        tap(activity, "A", "D");
        assertFalse(partly.answerRight);
        assertEquals("您答错了,标准答案为:A,B,C", text(activity, R.id.wrong_toast));
        QuestioneDto judge = show(activity, 5);
        tap(activity, "A");
        assertFalse(judge.answerRight);
        WrongQuestionDb wrongs = WrongQuestionDb.getInstance(activity);
        // Only pages 3 and 5, ids k1004 and k1006, were answered wrongly, so the wrong book holds
        // exactly two.
        assertTrue(wrongs.containsQuestion("k1004") && wrongs.containsQuestion("k1006"));
        assertEquals(2, wrongs.countAll());
    }

    @Test
    public void categoryFavouritesAndWrongQuestionsAreReviewedAndEmptied() throws Exception {
        Study.login();
        // With no km04 favourites no screen starts, and the toast takes the title extra.
        assertNull(openMode("km04", "我的收藏/4"));
        assertEquals("科目一暂未收藏题目", ShadowToast.getTextOfLatestToast());
        OnlinePracticeActivity practice = openMode("km04", "顺序练习/1");
        tap(practice, "A");
        // One wrong answer and one favourite under km04 fill both books.
        click(practice, R.id.btn_question_fav);

        OnlinePracticeActivity favourites = openMode("km04", "我的收藏/4");
        assertEquals("1/1", text(favourites, R.id.tx_question_num));
        assertEquals("取消收藏", text(favourites, R.id.tx_btn_question_fav));
        // Removing the only favourite empties the book, and that finishes the screen.
        click(favourites, R.id.btn_question_fav);
        assertEquals("收藏已被清空", ShadowToast.getTextOfLatestToast());
        assertTrue(favourites.isFinishing());

        OnlinePracticeActivity wrongs = openMode("km04", "我的错题/5");
        assertEquals("k4001", show(wrongs, 0).id);
        // In the wrong book the same button removes the question; removing the last one leaves
        // km04 with none.
        click(wrongs, R.id.btn_question_fav);
        assertEquals("错题集被清空", ShadowToast.getTextOfLatestToast());
        assertEquals(0, WrongQuestionDb.getInstance(wrongs).countByLocalType("km04"));
    }

    @Test
    public void myFavouritesAndWrongBookListEveryCategory() throws Exception {
        // One favourite in each of two categories, so the cross-category books below must list
        // both.
        OnlinePracticeActivity practice = openMode("jxjy01", "顺序练习/1");
        tap(practice, "A");
        click(practice, R.id.btn_question_fav);
        practice = openMode("jxjy02", "顺序练习/1");
        tap(practice, "A");
        click(practice, R.id.btn_question_fav);

        Intent intent = new Intent(BootApp.getContext(), OnlinePracticeActivity.class).putExtra("type", "my_collect").putExtra("title", "我的收藏").putExtra("mode", 6);
        OnlinePracticeActivity favourites = start(OnlinePracticeActivity.class, intent);
        // Mode 6 with type my_collect shows both (1/2), and two removals empty the book.
        assertEquals("1/2", text(favourites, R.id.tx_question_num));
        assertEquals("取消收藏", text(favourites, R.id.tx_btn_question_fav));
        click(favourites, R.id.btn_question_fav);
        click(favourites, R.id.btn_question_fav);
        assertEquals("收藏已被清空", ShadowToast.getTextOfLatestToast());

        intent = new Intent(BootApp.getContext(), OnlinePracticeActivity.class).putExtra("type", "my_wrongs").putExtra("title", "错题集").putExtra("mode", 7);
        OnlinePracticeActivity wrongs = start(OnlinePracticeActivity.class, intent);
        assertEquals("1/2", text(wrongs, R.id.tx_question_num));
        // In mode 7 the button reads 移除此题 instead of a favourite label.
        assertEquals("移除此题", text(wrongs, R.id.tx_btn_question_fav));
        click(wrongs, R.id.btn_question_fav);
        click(wrongs, R.id.btn_question_fav);
        assertEquals("错题集被清空", ShadowToast.getTextOfLatestToast());
        assertEquals(0, WrongQuestionDb.getInstance(wrongs).countAll());
    }

    @Test
    public void mockExamCountsDownListsUnansweredScoresAndOffersRetake() throws Exception {
        OnlinePracticeActivity activity = openMode("km01", "模拟考试/3");
        // The mock exam starts at 45 minutes, and one idle second takes it to 44:59.
        assertEquals("00 : 45 : 00", text(activity, R.id.timer));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00 : 44 : 59", text(activity, R.id.timer));
        assertEquals("1/44", text(activity, R.id.tx_question_num));
        // Page 0 gets its own answers, so it counts as right.
        tap(activity, show(activity, 0).answers);
        String changedMind = show(activity, 1).answers;
        // Tapping the same option twice leaves page 1 unanswered, as the grid below shows.
        tap(activity, changedMind, changedMind);

        click(activity, R.id.btn_question_fav);
        Intent sheet = shadowOf(activity).getNextStartedActivityForResult().intent;
        UnanswerActivity unanswered = Robolectric.buildActivity(UnanswerActivity.class, sheet).setup().get();
        GridView grid = (GridView) unanswered.findViewById(R.id.unanswer_grid);
        // Trace: 44 questions minus page 0 leaves 43 unanswered, and the first of them is question
        // 2, on page 1.
        assertEquals(43, grid.getCount());
        assertEquals("2", grid.getItemAtPosition(0));
        // The grid lists 2, 3, 4 and so on, so position 2 holds question 4 and the result moves
        // the pager to index 3.
        grid.performItemClick(null, 2, 0);
        assertEquals(1, shadowOf(unanswered).getResultCode());
        // The sheet's result is delivered by hand with the request intent, so its request code
        // matches.
        shadowOf(activity).receiveResult(sheet, 1, shadowOf(unanswered).getResultIntent());
        assertEquals(3, pager(activity).getCurrentItem());

        // The single right answer scores 2分.
        assertEquals("2分", handIn(activity));
        dialogButton(activity, "esd", R.id.btn_continue).performClick();
        // Continue starts a retake in mode 3 and closes this exam.
        assertEquals(3, shadowOf(activity).getNextStartedActivity().getIntExtra("mode", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void courseExamsScoreSubmitAndReturnTheirCode() throws Exception {
        Study.login();
        // Each row holds type, itemId, stageId and the result code the screen must finish with.
        String[][] exams = {{"0", null, null, "3"}, {"1", "11", null, "1"}, {"2", "101", "11", "2"}};
        for (String[] exam : exams) {
            Intent intent = new Intent(BootApp.getContext(), OnlinePracticeActivity.class).putExtra("type", exam[0])
                    .putExtra("itemId", exam[1]).putExtra("stageId", exam[2]).putExtra("mode", 8);
            OnlinePracticeActivity activity = start(OnlinePracticeActivity.class, intent);
            assertEquals("1/4", text(activity, R.id.tx_question_num));
            for (int i = 0; i < 4; i++) {
                // Each page's answers string is split on commas, so a multiple choice gets every
                // letter.
                tap(activity, show(activity, i).answers.split(","));
            }
            assertEquals("100分", handIn(activity));
            // After a course exam the continue button is hidden. Exit finishes with the row's
            // code; for example, type "1" with item 11 gives 1.
            assertEquals(View.GONE, dialogButton(activity, "esd", R.id.btn_continue).getVisibility());
            dialogButton(activity, "esd", R.id.btn_exit).performClick();
            until(activity::isFinishing);
            assertEquals(Integer.parseInt(exam[3]), shadowOf(activity).getResultCode());
        }
    }

    @Test
    public void examScoresWholeAnswersOnlyAndRetakeHandsTheResultOn() throws Exception {
        Study.login();
        Intent intent = new Intent(BootApp.getContext(), OnlinePracticeActivity.class).putExtra("type", "1")
                .putExtra("itemId", "11").putExtra("mode", 8);
        OnlinePracticeActivity activity = start(OnlinePracticeActivity.class, intent);
        // stage 11's paper: singles (C, C), a multiple (A,B,C) and a true/false (B)
        tap(activity, "C");
        show(activity, 1);
        tap(activity, "C", "A");
        show(activity, 2);
        tap(activity, "A", "B");
        show(activity, 3);
        tap(activity, "B");
        // 30 + 20: a single with an extra pick and a partly right multiple earn nothing
        assertEquals("50分", handIn(activity));
        // exam_wrong_sum counts the two questions that earned nothing.
        assertEquals("共错题:2题", ((TextView) dialogButton(activity, "esd", R.id.exam_wrong_sum)).getText());
        dialogButton(activity, "esd", R.id.btn_continue).performClick();
        until(activity::isFinishing);
        Intent retake = shadowOf(activity).getNextStartedActivity();
        // The retake carries FLAG_ACTIVITY_FORWARD_RESULT, so its result reaches the screen that
        // opened this exam, while this one finishes with RESULT_CANCELED.
        assertTrue((retake.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void coursePracticeLoadsL104WithTheStudyTimer() throws Exception {
        Study.login();
        OnlinePracticeCourseActivity activity = Study.open(OnlinePracticeCourseActivity.class, Study.course("12", "104"), "12");
        // Signs in first, then waits for the course's four questions.
        Study.signIn(activity);
        until(() -> "1/4".equals(text(activity, R.id.tx_question_num)));
        Study.idleSeconds(5);
        // After 5 idle seconds the clock may show 4 or 5, depending on when it started.
        assertTrue(Study.clock(activity).matches("00:00:0[4-5]"));
        tap(activity, "A");
        assertEquals("您答错了,标准答案为:B", text(activity, R.id.wrong_toast));
        click(activity, R.id.btn_question_fav);
        // In a course practice, favourites are stored under the stage id "12", here with question
        // j2001.
        assertTrue(FavoriteQuestionDb.getInstance(activity).containsQuestionWithLocalType("12", "j2001"));
        click(activity, R.id.next_question);
        // The label follows the page shown: the next question is not a favourite, and the previous
        // one shows as a favourite again.
        assertEquals("收藏此题", text(activity, R.id.tx_btn_question_fav));
        click(activity, R.id.pre_question);
        assertEquals("取消收藏", text(activity, R.id.tx_btn_question_fav));
    }

    @Test
    public void simulatedExamLoadsAndPages() throws Exception {
        Intent intent = new Intent(BootApp.getContext(), SimulationsActivity.class).putExtra("type", "km01").putExtra("title", "模拟考试").putExtra("mode", 1);
        SimulationsActivity activity = start(SimulationsActivity.class, intent);
        // SimulationsActivity shows 50 questions; next moves the pager to index 1, whose question
        // has position 1.
        assertEquals("1/50", text(activity, R.id.tx_question_num));
        click(activity, R.id.next_question);
        assertEquals("2/50", text(activity, R.id.tx_question_num));
        assertEquals(1, pager(activity).getCurrentItem());
        assertEquals(1, show(activity, 1).position);
    }

    @Test
    public void emptyBankClosesTheScreen() throws Exception {
        Intent intent = new Intent(BootApp.getContext(), OnlinePracticeActivity.class).putExtra("type", "empty").putExtra("mode", 2);
        // Type "empty" yields no questions, so the screen finishes right after loading.
        assertTrue(start(OnlinePracticeActivity.class, intent).isFinishing());
        assertEquals("此科目下暂无题目", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMarkedOptionIsNotJudgedAgain() throws Exception {
        OnlinePracticeActivity activity = openMode("km01", "顺序练习/1");
        QuestioneDto twice = show(activity, 2);
        // Practice mode judges the first pick of a marked option only: the second A is ignored,
        // and A, B, C is right.
        tap(activity, "A", "A", "B", "C");
        assertTrue(twice.answerRight);
        QuestioneDto revealed = show(activity, 3);
        // D is judged wrong at once and the later correct picks do not change that, so only this
        // question enters the wrong book.
        tap(activity, "D", "A", "B", "C");
        assertFalse(revealed.answerRight);
        assertEquals(1, WrongQuestionDb.getInstance(activity).countAll());
    }

    @Test
    public void emptyBooksCloseTheScreen() throws Exception {
        Intent intent = new Intent(BootApp.getContext(), OnlinePracticeActivity.class).putExtra("type", "my_collect").putExtra("mode", 6);
        assertTrue(start(OnlinePracticeActivity.class, intent).isFinishing());
        assertEquals("暂未收藏任何题目", ShadowToast.getTextOfLatestToast());
        // The same intent is reused with new extras for the wrong book.
        intent.putExtra("type", "my_wrongs").putExtra("mode", 7);
        assertTrue(start(OnlinePracticeActivity.class, intent).isFinishing());
        assertEquals("暂无错题", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mockExamOfTwoPagesLoadsAndScoresTheSecond() throws Exception {
        // 56 singles make a 60-question paper, against 44 with the usual 40, so the paper has 4
        // other questions.
        Study.server.setPaperSingles(56);
        try {
            OnlinePracticeActivity activity = openMode("km01", "模拟考试/3");
            assertEquals("1/60", text(activity, R.id.tx_question_num));
            show(activity, 49);
            // The second page loads after moving to page 49, as in the 66-question practice.
            until(() -> pager(activity).getAdapter().getCount() == 60);
            tap(activity, show(activity, 59).answers);
            // The only right answer is the second page's last question, so a score of 5分 shows
            // that page is scored.
            assertEquals("5分", handIn(activity));
        } finally {
            // Restored in finally, so other tests get the 40-single, 44-question paper.
            Study.server.setPaperSingles(40);
        }
    }
}
