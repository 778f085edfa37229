/*
 * Walks the main screen as a guest or as a logged-in student against the shared stub server.
 * Device taps visible text and opens whatever screen each tap starts. Outcomes are read from three
 * places: texts on screen, the next started intent (consumed by next, opened or follow) and the
 * latest toast. The session lives in AppConstants, and closeAll clears it after each test along
 * with every screen opened. STUDENT logs straight in, while MAKEUP still needs card activation and
 * then a face photo before a course opens.
 */
package com.xd.xystudy.activity;

import static com.xd.xystudy.TestSupport.until;
import static com.xd.xystudy.activity.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.webkit.WebView;

import com.xd.xystudy.R;
import com.xd.xystudy.TestSupport;
import com.xd.xystudy.base.AppConstants;
import com.xd.xystudy.bean.QuestioneDto;
import com.xd.xystudy.database.FavoriteQuestionDb;
import com.xd.xystudy.database.WrongQuestionDb;
import com.xd.xystudy.fragment.MyCourseFragment;
import com.xd.xystudy.task.RegisterCardTask;
import com.xd.xystudy.timer.LoginPrefs;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import cn.cloudwalk.libproject.LiveStartActivity;

/** The main screen, the course home and stage lists, activation, face collection, the user centre. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class MainScreenTest {

    /**
     * These are the ID numbers the stub server answers for; the tests use passwords 123456 and
     * 654321 with them.
     */
    static final String STUDENT = "610402199001011234", MAKEUP = "610402199202022345";

    @BeforeClass
    public static void startServer() {
        Device.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void close() throws Exception {
        // Runs after every test, failed ones too, so no screen or request of one test reaches the
        // next.
        closeAll();
    }

    private static String opened(Activity from) throws Exception {
        // The greedy .*\. strips everything up to the last dot, so
        // com.xd.xystudy.activity.LoginActivity becomes LoginActivity; the start is consumed.
        return next(from).getComponent().getClassName().replaceAll(".*\\.", "");
    }

    private static Fragment dialog(FragmentManager fm) throws Exception {
        // Waits until the "df" dialog is resumed, not just added, so its view exists for title and
        // clicks.
        until(() -> fm.findFragmentByTag("df") != null && fm.findFragmentByTag("df").isResumed());
        return fm.findFragmentByTag("df");
    }

    private static String title(Fragment dialog) {
        return ((TextView) dialog.getView().findViewById(R.id.dialog_title)).getText().toString();
    }

    private static void toast(String text) throws Exception {
        until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static int tabColour(Activity main, int tab) {
        // The bar's first child holds the tabs in order; tab indexes that row, and each tab's
        // label is its bottombar_text.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.main_bottombar)).getChildAt(0);
        return ((TextView) tabs.getChildAt(tab).findViewById(R.id.bottombar_text)).getCurrentTextColor();
    }

    @Test
    public void tabsSwitchTheSectionsAndBackTwiceExits() throws Exception {
        MainActivity main = main();
        // The notice dialog opens first and is confirmed before the tabs are used.
        Fragment notice = dialog(main.getSupportFragmentManager());
        assertEquals("重要提示", title(notice));
        notice.getView().findViewById(R.id.btn_confirm).performClick();
        tap(main, "在线练习");
        assertEquals("在线练习", text(main, R.id.title_text));
        // Tapping a category in the practice section starts its screen, with type km04 for the
        // title 科目四.
        tap(main, "科目四");
        Intent practice = next(main);
        assertEquals("科目四", practice.getStringExtra("title"));
        assertEquals("km04", practice.getStringExtra("type"));
        tap(main, "设置");
        assertEquals("设置", text(main, R.id.title_text));
        // As a guest, the 个人中心 tab starts LoginActivity.
        tap(main, "个人中心");
        assertEquals("LoginActivity", opened(main));
        // Tabs 3 and 2 are checked against two different text colours.
        assertEquals(0xff0f79e7, tabColour(main, 3));
        assertEquals(0xff949494, tabColour(main, 2));
        // The first back press only warns with a toast; the second finishes the screen and leaves
        // sessionToken null.
        main.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertNull(AppConstants.sessionToken);
    }

    @Test
    public void backKeyPassesTheFocusedTabBar() throws Exception {
        MainActivity main = main();
        // The bar takes focus so both the down and up back-key events pass through it; the warning
        // toast shows they reached the screen's back handling.
        main.findViewById(R.id.main_bottombar).requestFocus();
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
    }

    /** Chooses the category in the drawer and waits for its stages and first courses; the other categories' stages are gone. */
    private static void choose(MainActivity main, String category, String... shown) throws Exception {
        main.findViewById(R.id.title_btn_left).performClick();
        // The drawer is visible while open and INVISIBLE, not GONE, after a choice.
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_pop_window).getVisibility());
        tap(main, category);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.main_pop_window).getVisibility());
        until(() -> Arrays.stream(shown).allMatch(s -> shows(main, s)));
        // Each of the three stage names must be shown exactly when it is in shown, so pages left
        // over from an earlier category fail the test.
        for (String stage : new String[] {"安全意识", "法规学习", "危险品运输"}) {
            assertEquals(stage, Arrays.asList(shown).contains(stage), shows(main, stage));
        }
    }

    /** Categories with one, two and two stages, in an order that changes the pager's page limit. */
    @Test
    public void drawerSwitchesTheCategory() throws Exception {
        MainActivity main = main();
        until(() -> shows(main, "安全驾驶基本知识"));
        // Returning to the one-stage category last checks that the pager drops its extra page
        // again.
        choose(main, "道路安全", "危险品运输", "危险货物运输安全");
        choose(main, "继续教育", "安全意识", "文明驾驶", "安全驾驶基本知识");
        choose(main, "驾驶理论", "法规学习", "操作要领", "道路交通安全法规");
        choose(main, "道路安全", "危险品运输", "危险货物运输安全");
    }

    @Test
    public void titleBarOpensTheBrowserOnTheStudySite() throws Exception {
        MainActivity main = main();
        main.findViewById(R.id.title_btn_right).performClick();
        Activity browser = follow(main);
        WebView web = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1:" + server.getPort() + "/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void guestCourseHomeAndTheLoginChoice() throws Exception {
        MainActivity main = main();
        // The greeting, the sign-up entry, the stages and the first course's required time all
        // come from server replies, so each is waited for.
        until(() -> shows(main, "欢迎使用安全学习平台,登录后开始学习") && shows(main, "学驾报名")
                && shows(main, "安全意识") && shows(main, "文明驾驶") && shows(main, "规定学时:5分钟"));
        ViewGroup banner = (ViewGroup) main.findViewById(R.id.my_course_ad);
        // The banner needs two image children, and the first must have its drawable loaded.
        until(() -> banner.getChildCount() == 2);
        until(() -> ((ImageView) banner.getChildAt(0)).getDrawable() != null);
        tap(main, "学驾报名");
        assertEquals("OnlineSignupActivity", opened(main));

        tap(main, "安全驾驶基本知识");
        Activity choice = follow(main);
        // A guest tapping a course gets LoginDialog, which is itself an activity.
        assertTrue(choice instanceof LoginDialog);
        tap(choice, "游客体验");
        // The guest choice starts the course directly: VideoCourseActivity for stage 11.
        Intent course = next(choice);
        assertEquals(VideoCourseActivity.class.getName(), course.getComponent().getClassName());
        assertEquals("11", course.getStringExtra("learnstageId"));
        // The first choice screen's start was consumed, so a second tap on the course starts a new
        // choice screen.
        tap(main, "安全驾驶基本知识");
        choice = follow(main);
        tap(choice, "学员登录");
        assertEquals("LoginActivity", opened(choice));
    }

    @Test
    public void studentCourseHomeContinuesAndOffersTheFinalTest() throws Exception {
        MainActivity main = login(main(), STUDENT, "123456");
        until(() -> shows(main, "学员:张伟,欢迎回来") && shows(main, "已学学时:0时0分") && shows(main, "继续学习")
                && shows(main, "安全意识") && shows(main, "文明驾驶"));
        until(() -> ((ViewGroup) main.findViewById(R.id.my_course_ad)).getChildCount() == 2);
        tap(main, "继续学习");
        Intent course = next(main);
        assertEquals(VideoCourseActivity.class.getName(), course.getComponent().getClassName());
        assertEquals("11", course.getStringExtra("learnstageId"));
        // Result code 1 from the course makes the home page refresh the studied time, from
        // 已学学时:0时0分 to 已学学时:0分钟.
        shadowOf(main).receiveResult(course, 1, new Intent());
        until(() -> shows(main, "已学学时:0分钟"));
        // Writing the rule through ObjectOutputStream throws NotSerializableException if any
        // object it holds is not Serializable, so this checks that the rule can be written.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(AppConstants.rule);

        MyCourseFragment home = (MyCourseFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        // Setting the gained period to the lesson's total makes updateStudyState offer the final
        // test.
        AppConstants.rule.curStudyStateDto.finishGainPeriod = AppConstants.rule.lesson.getTotalPeriod();
        home.updateStudyState();
        tap(main, "结业测试");
        Intent test = next(main);
        assertEquals("OnlinePracticeActivity", test.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        // The final test opens in mode 8, and a result of 3 marks the student as finished.
        assertEquals(8, test.getIntExtra("mode", 0));
        shadowOf(main).receiveResult(test, 3, null);
        assertTrue(shows(main, "已结业"));
    }

    @Test
    public void continueStudyingWaitsForTheRule() throws Exception {
        MainActivity main = login(main(), STUDENT, "123456");
        AppConstants.rule = null; // as before L101 has answered
        main.findViewById(R.id.notice_to_login).performClick();
        // With no rule, the continue button must start nothing.
        assertNull(shadowOf(main).peekNextStartedActivity());
    }

    @Test
    public void stageListOpensEachKindOfCourse() throws Exception {
        MainActivity main = login(main(), STUDENT, "123456");
        until(() -> shows(main, "已学学时:0分钟"));
        tap(main, "安全驾驶基本知识");
        assertEquals("VideoCourseActivity", opened(main));
        tap(main, "道路交通标志识别");
        assertEquals("HandoutCourseActivity", opened(main));
        tap(main, "文明驾驶");
        tap(main, "文明驾驶与礼让");
        assertEquals("WebPageCourseActivity", opened(main));
        tap(main, "文明驾驶阶段练习");
        assertEquals("OnlinePracticeCourseActivity", opened(main));
        // Passes if rebuilding the main screen and running the looper throws nothing.
        main.recreate(); // the pages come back with their courses in the arguments
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment activation(MainActivity main, String card, String password) throws Exception {
        // For MAKEUP, tapping this course opens the activation dialog instead of the course.
        tap(main, "文明驾驶与礼让");
        Fragment dialog = dialog(main.getSupportFragmentManager());
        ((TextView) dialog.getView().findViewById(R.id.activate_cardno)).setText(card);
        ((TextView) dialog.getView().findViewById(R.id.activate_pwd)).setText(password);
        dialog.getView().findViewById(R.id.btn_confirm).performClick();
        return dialog;
    }

    @Test
    public void makeUpStudentActivatesTheAccountByCard() throws Exception {
        MainActivity main = login(main(), MAKEUP, "654321");
        // With "0000" the toast is 9:卡号或密码错误; with "5531" below, the card activates.
        assertEquals("账户激活", title(activation(main, "XY20240002", "0000")));
        toast("9:卡号或密码错误");
        activation(main, "XY20240002", "5531");
        toast("激活成功");
        // After activation, the student's activate value becomes a string starting with "20".
        until(() -> AppConstants.student.activate.startsWith("20"));
    }

    @Test
    public void studentWithoutFacePhotoCollectsIt() throws Exception {
        // The card is registered directly through RegisterCardTask with callback NONE for register
        // id 5002, so after this login MAKEUP is asked for face collection instead of activation.
        RegisterCardTask card = new RegisterCardTask(TestSupport.NONE);
        RegisterCardTask.RegisterCardParams params = new RegisterCardTask.RegisterCardParams();
        params.cardCode = "XY20240001";
        params.password = "8812";
        params.registerId = "5002";
        TestSupport.run(card, params);
        MainActivity main = login(main(), MAKEUP, "654321");
        tap(main, "文明驾驶与礼让");
        Fragment prompt = dialog(main.getSupportFragmentManager());
        assertEquals("人脸采集", title(prompt));
        prompt.getView().findViewById(R.id.btn_confirm).performClick();
        Activity live = follow(main);
        assertTrue(live instanceof LiveStartActivity);
        ((ViewGroup) ((ViewGroup) live.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        // The liveness pass is clicked at the same child position as in IdentityCheckTest, and
        // stores a face whose faceUrl must end in face.jpg.
        toast("人脸采集成功");
        until(() -> AppConstants.student.faceUrl != null && AppConstants.student.faceUrl.endsWith("face.jpg"));
        tap(main, "文明驾驶与礼让");
        // With the face stored, the same course now opens.
        assertEquals("WebPageCourseActivity", opened(main));
    }

    @Test
    public void userCentreOpensFavouritesAndWrongQuestionsOnlyWhenThereAreAny() throws Exception {
        MainActivity main = login(main(), STUDENT, "123456");
        FavoriteQuestionDb favourites = FavoriteQuestionDb.getInstance(main);
        WrongQuestionDb wrongs = WrongQuestionDb.getInstance(main);
        // Both books are emptied through their own API first, so the empty-book toasts below do
        // not depend on earlier tests.
        for (QuestioneDto q : favourites.loadAll()) {
            favourites.removeQuestion(q.id);
        }
        for (QuestioneDto q : wrongs.loadAll()) {
            wrongs.removeQuestion(q.id);
        }
        tap(main, "个人中心");
        tap(main, "我的收藏");
        assertEquals("暂未收藏任何题目", ShadowToast.getTextOfLatestToast());
        tap(main, "错题集");
        assertEquals("暂无错题", ShadowToast.getTextOfLatestToast());
        QuestioneDto question = new QuestioneDto();
        question.id = "k1001";
        // One question, k1001 under km01, in each book makes both entries start the practice
        // screen.
        favourites.addQuestionWithLocalType("km01", question);
        wrongs.addQuestionWithLocalType("km01", question);
        tap(main, "我的收藏");
        Intent collected = next(main);
        // Favourites open in mode 6 with type my_collect, and wrong questions open in mode 7.
        assertEquals(6, collected.getIntExtra("mode", 0));
        assertEquals("my_collect", collected.getStringExtra("type"));
        tap(main, "错题集");
        assertEquals(7, next(main).getIntExtra("mode", 0));
    }

    @Test
    public void userCentreShowsTheOwnPhotoAndLogsOut() throws Exception {
        MainActivity main = login(main(), STUDENT, "123456");
        tap(main, "个人中心");
        // The photo view exists only once the centre is shown, so it is waited for.
        until(() -> main.findViewById(R.id.user_photo) != null);
        assertNotNull(((ImageView) main.findViewById(R.id.user_photo)).getDrawable());
        tap(main, "注销登录");
        Fragment centre = main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        // The confirm dialog lives in the centre fragment's child fragment manager, not the
        // activity's.
        Fragment confirm = dialog(centre.getChildFragmentManager());
        assertEquals("温馨提示", title(confirm));
        confirm.getView().findViewById(R.id.btn_confirm).performClick();
        // Logout sets the token to null and the stored password to "". It also finishes the main
        // screen and starts a new MainActivity.
        assertNull(AppConstants.sessionToken);
        assertEquals("", LoginPrefs.getPassword(main));
        assertTrue(main.isFinishing());
        assertEquals("MainActivity", opened(main));
    }

    @Test
    public void loginRepliesWithoutTheStudentLeaveAGuest() throws Exception {
        // Restarting gives this test a new stub server before it logs in.
        server.stop();
        Device.startServer();
        MainActivity main = login(main(), MAKEUP, "654321");
        // From here on the server's login replies leave out the student; finally resets the flag
        // so later tests see normal logins.
        server.setLoginWithoutInfo(true);
        try {
            activation(main, "XY20240002", "5531");
            toast("激活成功");
            // After activation the session ends as a guest, with no student and a null token.
            until(() -> AppConstants.student == null && AppConstants.sessionToken == null);
            login(main, MAKEUP, "654321");
            // Logging in again under the same flag still leaves no token.
            assertNull(AppConstants.sessionToken);
        } finally {
            server.setLoginWithoutInfo(false);
        }
    }
}
