/*
 * Runs each course screen (video, web page and handout) through helpers imported statically from
 * Study, against a stub server started once for the class, and logs out after every test. Student
 * tests sign in, study through the captcha and check the timer, wake lock, player and server
 * record. The guest test checks that the same screens show their content without a timer. screen,
 * from Study, is driven directly to pause, resume, stop, destroy or recreate the open activity.
 */
package com.xd.xystudy.activity;

import static com.xd.xystudy.TestSupport.NONE;
import static com.xd.xystudy.TestSupport.run;
import static com.xd.xystudy.TestSupport.until;
import static com.xd.xystudy.activity.Study.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.cyberplayer.core.BVideoView;

import com.xd.xystudy.R;
import com.xd.xystudy.base.AppConstants;
import com.xd.xystudy.bean.CoursewareDto;
import com.xd.xystudy.bean.TrainDetailDto;
import com.xd.xystudy.task.QueryAttendanceTask;

import java.util.ArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

/** Each course kind studied by a student under the captcha rule, and viewed by a guest. */
@RunWith(RobolectricTestRunner.class)
public class CourseStudyTest {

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
        logout();
    }

    @Test
    public void videoCourseIsStudiedAndItsRecordKeptByTheServer() throws Exception {
        login();
        VideoCourseActivity a = open(VideoCourseActivity.class, course("11", "101"), "11");
        // A wake lock is held while the course is open and released once the screen pauses.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        signIn(a);
        until(() -> player(a).isPlaying());
        Intent result = studyWithCaptcha(a);
        // Studying through the captcha is expected to play at least 60 seconds and to report 60 as
        // gainPeriod in the result intent.
        assertTrue(player(a).getCurrentPosition() >= 60);
        screen.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("60", result.getStringExtra("gainPeriod"));

        // Reads the student's first page of attendance from the stub to see that the session was
        // recorded with a sign-out time.
        QueryAttendanceTask.AttendanceParams query = new QueryAttendanceTask.AttendanceParams();
        query.registerId = AppConstants.student.registerId;
        query.pageNo = 1;
        query.pageSize = 10;
        @SuppressWarnings("unchecked")
        TrainDetailDto record = ((ArrayList<TrainDetailDto>) run(new QueryAttendanceTask(NONE), query).items).get(0);
        assertEquals("安全驾驶基本知识", record.belongClass);
        assertEquals("1", record.classHour);
        assertFalse(record.signOutTime.isEmpty());
    }

    @Test
    public void webPageCourseIsStudied() throws Exception {
        login();
        CoursewareDto course = course("12", "103");
        WebPageCourseActivity a = open(WebPageCourseActivity.class, course, "12");
        assertEquals(course.netUrl, shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl());
        signIn(a);
        studyWithCaptcha(a);
    }

    @Test
    public void handoutCourseStartsTimingOnlyOnSignIn() throws Exception {
        login();
        HandoutCourseActivity a = open(HandoutCourseActivity.class, course("11", "102"), "11");
        // Two idle seconds before sign-in leave the clock at zero, so timing starts only after
        // signing in.
        idleSeconds(2);
        assertEquals("00:00:00", clock(a));
        assertEquals(3, a.picViewPager.getAdapter().getCount());
        signIn(a);
        studyWithCaptcha(a);
    }

    @Test
    public void reachingTheCoursePeriodStopsTheTimerForASignOut() throws Exception {
        login();
        CoursewareDto course = course("11", "101");
        // With gainPeriod set to 290, twelve idle seconds after sign-in are expected to bring up
        // the notice dialog tagged df.
        course.gainPeriod = "290";
        VideoCourseActivity a = open(VideoCourseActivity.class, course, "11");
        signIn(a);
        idleSeconds(12);
        Fragment notice = dialog(a, "df");
        assertEquals("该课件已达到规定学时,请签退", ((TextView) notice.getView().findViewById(R.id.dialog_msg)).getText());
        String stopped = clock(a);
        // The clock stops in the tens of seconds and does not move over five more idle seconds.
        assertTrue(stopped.startsWith("00:00:1"));
        idleSeconds(5);
        assertEquals(stopped, clock(a));
        // Confirming leads to the captcha, and a right answer brings up the dialog tagged csd.
        click(notice, R.id.btn_confirm);
        answerCaptcha(a, true);
        dialog(a, "csd");
    }

    @Test
    public void videoGoesOnWhenTheScreenReturnsAndStopsWhenItCloses() throws Exception {
        login();
        VideoCourseActivity a = open(VideoCourseActivity.class, course("11", "101"), "11");
        signIn(a);
        until(() -> player(a).isPlaying());
        idleSeconds(5);
        // After pause and resume, the video plays on from at least five seconds instead of
        // starting over.
        screen.pause().resume();
        until(() -> player(a).isPlaying());
        assertTrue(player(a).getCurrentPosition() >= 5);
        screen.pause().stop().destroy();
        assertFalse(player(a).isPlaying());
        // Destroying the screen leaves no pending message 1 on its handler, so nothing keeps
        // firing afterwards.
        assertFalse(a.mainHandler.hasMessages(1));
    }

    private static BVideoView player(VideoCourseActivity a) {
        return (BVideoView) ((ViewGroup) a.findViewById(R.id.videoviewholder)).getChildAt(0);
    }

    @Test
    public void guestSeesEachCourseWithoutTimer() throws Exception {
        login();
        // The courses are fetched while logged in, then the test logs out to open them as a guest.
        CoursewareDto film = course("11", "101"), page = course("12", "103"), pictures = course("11", "102");
        logout();
        VideoCourseActivity video = open(VideoCourseActivity.class, film, "11");
        assertEquals(View.GONE, video.findViewById(R.id.timer_container).getVisibility());
        video.findViewById(R.id.btn_play).performClick();
        until(() -> player(video).isPlaying());

        WebPageCourseActivity web = open(WebPageCourseActivity.class, page, "12");
        assertEquals(View.GONE, web.findViewById(R.id.timer_container).getVisibility());
        assertEquals(page.netUrl, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());

        HandoutCourseActivity handout = open(HandoutCourseActivity.class, pictures, "11");
        assertEquals(View.GONE, handout.findViewById(R.id.timer_container).getVisibility());
        until(() -> ((ImageView) handout.picViewPager.findViewById(R.id.fragment_image)).getDrawable() != null);
        // Two minutes of looper time bring no df notice, since the guest has no running timer.
        idleSeconds(120);
        assertNull(handout.getSupportFragmentManager().findFragmentByTag("df"));
    }

    @Test
    public void handoutPagesComeBackAfterTheScreenIsRecreated() throws Exception {
        login();
        open(HandoutCourseActivity.class, course("11", "102"), "11");
        // After recreate, the new activity still has all three handout pages.
        screen.recreate();
        assertEquals(3, ((HandoutCourseActivity) screen.get()).picViewPager.getAdapter().getCount());
    }
}
