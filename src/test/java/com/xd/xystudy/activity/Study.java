/*
 * Static helpers shared by the course-screen tests, all working through one stub server and the
 * global state in `AppConstants`. `login` runs the app's own login and rule tasks synchronously
 * and stores the student, token and rule where the course screens read them, and `logout` clears
 * them again. `open` builds a course activity from a course fetched by `course` and keeps its
 * controller in `screen`. The remaining helpers drive the picture check dialog tagged "df",
 * advance the looper's clock and read the on-screen timer, and `studyWithCaptcha` combines them
 * into a whole session from sign-in to sign-out. `startServer` must run before anything that calls
 * a task.
 */
package com.xd.xystudy.activity;

import static com.xd.xystudy.TestSupport.NONE;
import static com.xd.xystudy.TestSupport.run;
import static com.xd.xystudy.TestSupport.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.xd.xystudy.R;
import com.xd.xystudy.TestSupport;
import com.xd.xystudy.base.AppConstants;
import com.xd.xystudy.bean.CoursewareDto;
import com.xd.xystudy.bean.RuleDto;
import com.xd.xystudy.bean.StageDto;
import com.xd.xystudy.bean.StudentInfo;
import com.xd.xystudy.dialog.RandomPictureCheckDilaog;
import com.xd.xystudy.task.LoginTask;
import com.xd.xystudy.task.StageTask;
import com.xd.xystudy.task.StudyRuleTask;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The course home's part for the course screens: a logged-in student, the rule, courses and their intents. */
class Study {

    static StubServer server;
    /**
     * Holds only the controller of the latest `open`; each call replaces it.
     */
    static ActivityController<? extends BaseCourseActivity> screen;

    static void startServer() {
        server = TestSupport.startServer();
    }

    static void stopServer() {
        server.stop();
    }

    /** Logs student 5001 in and stores student, token and rule as the course home does. */
    static void login() {
        LoginTask.LoginRequest login = new LoginTask.LoginRequest();
        login.idNumber = "610402199001011234";
        login.password = "123456";
        // The rule request needs the student's register and rule ids, so a login that returns no
        // student fails here with a NullPointerException.
        AppConstants.student = (StudentInfo) run(new LoginTask(NONE), login).items;
        AppConstants.sessionToken = AppConstants.student.token;
        StudyRuleTask.RuleRequest rule = new StudyRuleTask.RuleRequest();
        rule.registerId = AppConstants.student.registerId;
        rule.ruleId = AppConstants.student.ruleId;
        AppConstants.rule = (RuleDto) run(new StudyRuleTask(NONE), rule).items;
    }

    static void logout() {
        AppConstants.student = null;
        AppConstants.sessionToken = "";
        AppConstants.rule = null;
    }

    /** The course as the stage list (L102) carries it. */
    static CoursewareDto course(String stageId, String id) {
        StageTask.StageRequest request = new StageTask.StageRequest();
        request.stageId = stageId;
        // With no student logged in the request goes out with empty ids instead of failing.
        request.registerId = AppConstants.student == null ? "" : AppConstants.student.registerId;
        request.ruleId = AppConstants.student == null ? "" : AppConstants.student.ruleId;
        for (CoursewareDto c : ((StageDto) run(new StageTask(NONE), request).items).courses) {
            if (c.id.equals(id)) {
                return c;
            }
        }
        // A course id that is missing from the stage fails the test, with the id as the message.
        throw new AssertionError(id);
    }

    static <T extends BaseCourseActivity> T open(Class<T> type, CoursewareDto course, String stageId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        intent.putExtra("course", course);
        intent.putExtra("learnstageId", stageId);
        // `setup()` takes the activity through create, start and resume, so its views exist when
        // the controller is returned.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screen = controller;
        return controller.get();
    }

    static Fragment dialog(BaseCourseActivity a, String tag) throws Exception {
        // Waits until the fragment has both been added and created its view, since callers look up
        // buttons inside that view.
        until(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null
                && a.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static boolean checking(BaseCourseActivity a) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("df");
        // `isAdded` becomes false once the check dialog is dismissed, so a fragment still found
        // under "df" does not count as an open check.
        return f != null && f.isAdded();
    }

    static void click(Fragment dialog, int id) {
        dialog.getView().findViewById(id).performClick();
    }

    /** Waits for the picture captcha and taps the stub's numbered points in order (or none when wrong). */
    static void answerCaptcha(BaseCourseActivity a, boolean right) throws Exception {
        until(() -> a.getSupportFragmentManager().findFragmentByTag("df") instanceof RandomPictureCheckDilaog
                && a.getSupportFragmentManager().findFragmentByTag("df").isResumed());
        Fragment dialog = a.getSupportFragmentManager().findFragmentByTag("df");
        View tags = dialog.getView().findViewById(R.id.taglayout);
        // A wrong answer taps no points at all and then confirms.
        int[][] points = right ? server.captchaPoints(AppConstants.sessionToken) : new int[0][];
        for (int[] p : points) {
            // Scales the stub's points from a 310×130 space to the view's size; for example, (155,
            // 65) on a 620×260 view becomes (310, 130).
            float x = p[0] * tags.getWidth() / 310f, y = p[1] * tags.getHeight() / 130f;
            long now = SystemClock.uptimeMillis();
            // A down and an up at the same moment and place make a single tap.
            tags.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            tags.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        }
        // Lets the taps settle on the main looper before the confirm button is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        click(dialog, R.id.btn_confirm);
    }

    static void idleSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static String clock(BaseCourseActivity a) {
        return text(a, R.id.timer_hours) + ":" + text(a, R.id.timer_minutes) + ":" + text(a, R.id.timer_seconds);
    }

    static String text(BaseCourseActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void signIn(BaseCourseActivity a) throws Exception {
        answerCaptcha(a, true);
        // Sign-in counts as done only when the timer runs, which happens after the check has been
        // verified.
        until(() -> a.timerRunning);
        assertEquals("验证成功", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Study after sign-in under the captcha rule: time counted, the random check at the rule's
     * interval (1 minute), sign-out and its summary; returns the screen's result.
     */
    static Intent studyWithCaptcha(BaseCourseActivity a) throws Exception {
        // After 58 s the clock reads 00:00:5x and no check has appeared; 3 more seconds take it
        // past the one-minute interval, which brings up the random check.
        idleSeconds(58);
        assertTrue(clock(a).startsWith("00:00:5"));
        assertFalse(checking(a));
        idleSeconds(3);
        answerCaptcha(a, true);
        // Answering the check credits the first minute and restarts the timer.
        until(() -> a.studiedMinutes == 1 && a.timerRunning);
        idleSeconds(6);
        assertTrue(clock(a).startsWith("00:01:0"));
        // Signing out asks for the captcha again before the summary dialog "csd" appears.
        a.findViewById(R.id.btn_check_out).performClick();
        answerCaptcha(a, true);
        Fragment summary = dialog(a, "csd");
        assertEquals("获取学时:0小时1分", ((TextView) summary.getView().findViewById(R.id.learned_get_peroid)).getText());
        assertTrue(((TextView) summary.getView().findViewById(R.id.learned_time_length)).getText().toString().startsWith("学习时间:0小时1分"));
        click(summary, R.id.btn_back_to_list);
        assertTrue(a.isFinishing());
        assertEquals(1, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        // One studied minute comes back as 60 in `addPeriod`, together with result code 1.
        assertEquals(60, result.getIntExtra("addPeriod", 0));
        return result;
    }
}
