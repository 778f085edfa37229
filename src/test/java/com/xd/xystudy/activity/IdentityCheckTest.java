/*
 * Drives the identity checks a course screen asks for, using Study's helpers to log in, open a
 * course and answer its dialogs. The kind of check follows AppConstants.rule.autoVerifyStyle,
 * which each test sets after login. Under "1", confirming the "df" dialog starts CameraActivity
 * for a result; under "0" and "6" it starts the liveness screen. Robolectric starts no screen on
 * its own, so the tests build each started activity from its recorded intent and hand results back
 * with receiveResult. Failures are read from the latest toast, whose count of remaining attempts
 * falls by one per refusal.
 */
package com.xd.xystudy.activity;

import static com.xd.xystudy.TestSupport.NONE;
import static com.xd.xystudy.TestSupport.run;
import static com.xd.xystudy.TestSupport.until;
import static com.xd.xystudy.activity.Study.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xd.xystudy.R;
import com.xd.xystudy.base.AppConstants;
import com.xd.xystudy.task.SignInTask;

import java.io.File;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.cloudwalk.libproject.LiveStartActivity;

/** Camera photo with the face service, liveness, and the failure paths of the checks. */
@RunWith(RobolectricTestRunner.class)
public class IdentityCheckTest {

    @BeforeClass
    public static void start() {
        startServer();
    }

    @AfterClass
    public static void stop() {
        stopServer();
    }

    @After
    public void out() {
        // Runs after every test, so one test's login and rule changes do not carry into the next.
        logout();
    }

    /** Confirms the face dialog and returns the camera screen it starts. */
    private static CameraActivity camera(BaseCourseActivity a) throws Exception {
        click(dialog(a, "df"), R.id.btn_confirm);
        // The confirm button must have started CameraActivity for a result; reading it consumes
        // the start, so the next call needs a new one.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());
        // The camera screen is built from the recorded intent, so camera.getIntent() later lets
        // receiveResult find the course screen's request code.
        return Robolectric.buildActivity(CameraActivity.class, started.intent).setup().get();
    }

    private static void capture(CameraActivity camera, int result, Intent data) {
        // On setup the camera screen must already have asked for a photo with
        // ACTION_IMAGE_CAPTURE. The photo, or a cancel, is delivered straight to it, and it must
        // finish afterwards.
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        shadowOf(camera).receiveResult(capture.intent, result, data);
        assertTrue(camera.isFinishing());
    }

    @Test
    public void cameraPhotoAndLivenessPassTheFaceService() throws Exception {
        login();
        AppConstants.rule.autoVerifyStyle = "1";
        WebPageCourseActivity web = open(WebPageCourseActivity.class, course("12", "103"), "12");
        CameraActivity camera = camera(web);
        // The photo arrives as a Bitmap in the "data" extra, the form ACTION_IMAGE_CAPTURE uses
        // when no output file is given.
        capture(camera, Activity.RESULT_OK, new Intent().putExtra("data",
                BitmapFactory.decodeFile("stubs/server/files/face/s1.png")));
        // The camera screen answers with result code 1 after writing the photo to xd/yanzheng.jpg
        // on external storage.
        assertEquals(1, shadowOf(camera).getResultCode());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "xd/yanzheng.jpg").length() > 0);
        // The result is handed to the course screen by hand; success starts its study timer and
        // shows the success toast.
        shadowOf(web).receiveResult(camera.getIntent(), 1, null);
        until(() -> web.timerRunning);
        assertEquals("验证成功", ShadowToast.getTextOfLatestToast());

        // Second path in the same test: style "0" sends the handout course through liveness
        // instead of the camera.
        AppConstants.rule.autoVerifyStyle = "0";
        HandoutCourseActivity handout = open(HandoutCourseActivity.class, course("11", "102"), "11");
        live(handout);
        until(() -> handout.timerRunning);
        assertEquals("验证成功", ShadowToast.getTextOfLatestToast());
    }

    /** Confirms the face alert and passes the liveness screen it starts. */
    private static void live(BaseCourseActivity a) throws Exception {
        click(dialog(a, "df"), R.id.btn_confirm);
        // Under the liveness styles the dialog starts an ordinary activity, not one for a result.
        Intent live = shadowOf(a).getNextStartedActivity();
        LiveStartActivity liveness = Robolectric.buildActivity(LiveStartActivity.class, live).setup().get();
        // The button that passes the check is found by position, as the second child of the
        // content's first view, so a change to the liveness layout breaks this helper.
        ViewGroup content = liveness.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(1).performClick();
    }

    /** 李娜 has no face photo stored, so the face service refuses the check. */
    private static void refusedFaceCheck(BaseCourseActivity a) throws Exception {
        // Clearing toasts first keeps one from an earlier course from satisfying the wait.
        ShadowToast.reset();
        live(a);
        until(() -> "人脸验证失败，请重试！，剩余2次".equals(ShadowToast.getTextOfLatestToast()));
        // Every dialog shown so far is checked, so a recognising progress dialog left open on
        // either course fails the test.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof ProgressDialog && d.isShowing());
        }
    }

    @Test
    public void refusedFaceCheckClosesItsRecognisingProgress() throws Exception {
        login();
        AppConstants.rule.autoVerifyStyle = "0";
        AppConstants.student.idNumber = "610402199202022345";
        // Both the web-page course and the practice course must close their progress dialog when
        // the check is refused.
        refusedFaceCheck(open(WebPageCourseActivity.class, course("12", "103"), "12"));
        refusedFaceCheck(open(OnlinePracticeCourseActivity.class, course("12", "104"), "12"));
    }

    /** Under style 6 the server is the face check; a record it doesn't know makes it refuse each sign-out. */
    private static void refusedSignOuts(BaseCourseActivity a) throws Exception {
        // Sign-in runs under the style that login left, before the switch to "6".
        signIn(a);
        AppConstants.rule.autoVerifyStyle = "6";
        // The sign-out is then asked about record "0".
        a.extraInfo = "0";
        a.findViewById(R.id.btn_check_out).performClick();
        // Trace: the first and second refusals show remaining counts 2 and 1, and the third ends
        // the study and finishes the screen. The rule therefore allows three attempts.
        for (int left = 2; left > 0; left--) {
            live(a);
            String toast = "验证失败:签到记录不存在，剩余" + left + "次";
            until(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        }
        live(a);
        until(() -> a.isFinishing());
        // The style is shared through AppConstants.rule, so it is set to "2" before the next
        // course in the same test signs in.
        AppConstants.rule.autoVerifyStyle = "2";
    }

    @Test
    public void eachRefusedSignOutTakesOneOfTheRulesAttempts() throws Exception {
        login();
        refusedSignOuts(open(VideoCourseActivity.class, course("11", "101"), "11"));
        refusedSignOuts(open(WebPageCourseActivity.class, course("12", "103"), "12"));
        refusedSignOuts(open(HandoutCourseActivity.class, course("11", "102"), "11"));
    }

    @Test
    public void wrongCaptchaLeavesTwoMoreAttemptsThenEndsTheSession() throws Exception {
        login();
        VideoCourseActivity a = open(VideoCourseActivity.class, course("11", "101"), "11");
        answerCaptcha(a, false);
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        // startsWith leaves room for further text after the count.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("验证失败:请按顺序点击全部3个数字，剩余2次"));
        answerCaptcha(a, false);
        until(() -> ShadowToast.getTextOfLatestToast().endsWith("剩余1次"));
        answerCaptcha(a, false);
        // The third wrong captcha ends the session: the screen finishes and its timer stops.
        until(() -> a.isFinishing());
        assertFalse(a.timerRunning);
    }

    @Test
    public void cancelledCameraAndCancelledCheckStopTheStudy() throws Exception {
        login();
        AppConstants.rule.autoVerifyStyle = "1";
        HandoutCourseActivity a = open(HandoutCourseActivity.class, course("11", "102"), "11");
        CameraActivity camera = camera(a);
        capture(camera, Activity.RESULT_CANCELED, null);
        // The camera's cancel result code is passed back to the course screen unchanged.
        shadowOf(a).receiveResult(camera.getIntent(), shadowOf(camera).getResultCode(), null);
        assertEquals("操作已取消", ShadowToast.getTextOfLatestToast());
        // After a cancelled photo the face dialog stays added, so the student can still retry or
        // cancel.
        Fragment face = dialog(a, "df");
        assertTrue(face.isAdded());
        click(face, R.id.btn_cancel);
        assertEquals("取消签到,自动停止学习", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void faceCheckExpiresAfterTheRulesValidTime() throws Exception {
        login();
        AppConstants.rule.autoVerifyStyle = "1";
        WebPageCourseActivity a = open(WebPageCourseActivity.class, course("12", "103"), "12");
        Fragment face = dialog(a, "df");
        // Under style "1" the dialog's message mentions the front camera.
        assertTrue(((TextView) face.getView().findViewById(R.id.dialog_msg)).getText().toString().contains("前置摄像头"));
        // Trace: at 90 s the screen is still open and at 125 s it has finished, so the valid time
        // ends between the two.
        idleSeconds(90);
        assertFalse(a.isFinishing());
        idleSeconds(35);
        assertTrue(a.isFinishing());
        assertEquals("超过验证有效时间,请重新进入课件学习!", ShadowToast.getTextOfLatestToast());
    }

    /** A rotation closes the captcha on screen and brings it back without its listener. */
    @Test
    public void rotatedCaptchaLeavesNoCountdownBehind() throws Exception {
        login();
        dialog(open(WebPageCourseActivity.class, course("12", "103"), "12"), "df");
        // After recreate, the restored dialog is the first fragment of the new screen.
        screen.recreate();
        click(screen.get().getSupportFragmentManager().getFragments().get(0), R.id.btn_cancel);
        // Idling 125 s reaches past the expiry time seen in
        // faceCheckExpiresAfterTheRulesValidTime. A countdown left running by the closed dialog
        // would fire in that window, and the test passes only if nothing throws.
        idleSeconds(125);
    }

    @Test
    public void eachFailedLiveCheckOutOnTheCoursePracticeCountsOnce() throws Exception {
        login();
        AppConstants.rule.autoVerifyStyle = "6";
        OnlinePracticeCourseActivity a = open(OnlinePracticeCourseActivity.class, course("12", "104"), "12");
        live(a);
        // The first liveness pass is the sign-in, after which the timer runs.
        until(() -> a.timerRunning);
        // The same record is signed out directly with type 2, using the screen's extraInfo as the
        // sign-in id, before the screen tries its own sign-out.
        SignInTask.SignInParams elsewhere = new SignInTask.SignInParams();
        elsewhere.registerId = AppConstants.student.registerId;
        elsewhere.signinId = a.extraInfo;
        elsewhere.type = 2;
        run(new SignInTask(NONE), elsewhere);
        a.findViewById(R.id.btn_check_out).performClick();
        live(a);
        // Each later pass is refused because the record is already signed out, and each refusal
        // lowers the count by exactly one: 2, then 1.
        until(() -> ShadowToast.getTextOfLatestToast().endsWith("该记录已签退，剩余2次"));
        live(a);
        until(() -> ShadowToast.getTextOfLatestToast().endsWith("该记录已签退，剩余1次"));
    }
}
