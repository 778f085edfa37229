/*
 * Drives the app's startup screens under Robolectric against a stub server that is started once
 * for the class and stopped after it. Each test launches the splash, advances the main looper's
 * clock and then checks the screen it opens next, any dialog or toast it shows, and the login
 * state it leaves in `AppConstants` and `LoginPrefs`. The server's version pair is reset after
 * every test, so a test that raises it cannot change the result of the next one. Tests that should
 * skip the guide must call `notFirstRun` before `launch`, because the splash reads that flag when
 * it starts.
 */
package com.xd.xystudy.activity;

import static com.xd.xystudy.TestSupport.until;
import static com.xd.xystudy.activity.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.xd.xystudy.R;
import com.xd.xystudy.base.AppConstants;
import com.xd.xystudy.download.DownloadManager;
import com.xd.xystudy.download.DownloadTask;
import com.xd.xystudy.timer.LoginPrefs;
import com.xd.xystudy.timer.UserDataCache;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The splash, the update download, the guide, auto-login, login, the update check from settings. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * The Robolectric application whose preferences the screens read, so values saved through it
     * before `launch` are seen by the splash.
     */
    private final Application app = RuntimeEnvironment.getApplication();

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
        closeAll();
        // The first value equals the app's own 1.2.12 (the version the update message reports), so
        // with this pair the splash finds no update; tests that need the dialog raise it, and the
        // mandatory case raises the second value as well.
        server.setVersion("1.2.12", "1.2.10");
    }

    private void notFirstRun() {
        // With the flag cleared, the splash goes straight to the main screen instead of the guide,
        // as `withoutUpdateTheSplashOpensTheMainScreen` checks.
        LoginPrefs.saveFirstLogin(app, false);
    }

    private AlertDialog updateDialog() throws Exception {
        // The update check answers from the stub server, so the dialog can appear only after some
        // polling; the title check makes sure it is the update dialog and not some other alert.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本", shadowOf(dialog).getTitle());
        return dialog;
    }

    /** Runs the device's clock until the splash opens the next screen; returns the time that took. */
    private static long splashEnds(StartActivity splash) throws Exception {
        // Robolectric's clock only moves when the looper is idled, so this difference counts
        // simulated time in steps of 100 ms rather than wall time;
        // `splashKeepsItsThreeSecondsOnTheClock` depends on that.
        long launched = SystemClock.uptimeMillis();
        until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(splash).peekNextStartedActivity() != null;
        });
        return SystemClock.uptimeMillis() - launched;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs what the click posted, such as the toast and the service start, before the caller
        // makes its assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstLaunchGoesThroughTheGuideToTheMainScreen() throws Exception {
        StartActivity splash = launch();
        splashEnds(splash);
        Activity guide = follow(splash);
        assertTrue(guide instanceof GuideActivity);
        assertTrue(splash.isFinishing());
        // Passing through the splash once clears the first-run flag, so the guide is only shown on
        // the first launch.
        assertFalse(LoginPrefs.isFirstLogin(app));
        tap(guide, "立即体验");
        Intent main = next(guide);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("dialog", false));
        assertTrue(guide.isFinishing());
    }

    @Test
    public void withoutUpdateTheSplashOpensTheMainScreen() throws Exception {
        notFirstRun();
        StartActivity splash = launch();
        splashEnds(splash);
        Intent main = next(splash);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("dialog", false));
        // With no saved account and no update, no dialog is ever shown and the session token stays
        // empty.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("", AppConstants.sessionToken);
    }

    @Test
    public void optionalUpdateStartsTheDownloadAndGoesOn() throws Exception {
        notFirstRun();
        server.setVersion("1.2.13", "1.2.10");
        StartActivity splash = launch();
        AlertDialog dialog = updateDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("当前版本1.2.12,有新版本1.2.13可更新,1.修复已知问题"));
        // The negative button of an optional update starts the download service and lets the
        // splash carry on to the main screen.
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DoUpdateService.class.getName(), service.getComponent().getClassName());
        // The URL is built from the stub server's port, so the download reaches the local stub
        // file.
        assertEquals("http://127.0.0.1:" + server.getPort() + "/files/xystudy.apk", service.getStringExtra("url"));
        assertEquals("开始更新,通知栏查看下载状态", ShadowToast.getTextOfLatestToast());
        splashEnds(splash);
        assertEquals(MainActivity.class.getName(), next(splash).getComponent().getClassName());
    }

    @Test
    public void mandatoryUpdateStaysOnTheSplash() throws Exception {
        notFirstRun();
        server.setVersion("1.3.0", "1.3.0");
        StartActivity splash = launch();
        AlertDialog dialog = updateDialog();
        // In the mandatory case the positive button only offers to exit, so the negative button is
        // the only way to start the download.
        assertEquals("退出", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertNotNull(shadowOf(app).getNextStartedService());
        // The sleep gives background work time to post its results and the idle runs them; even
        // so, the splash must neither open another screen nor finish.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void updateDownloadShowsProgressAndOffersTheInstall() throws Exception {
        String url = "http://127.0.0.1:" + server.getPort() + "/files/xystudy.apk";
        // Starts the service directly with only the URL extra; `startCommand(0, 1)` passes no
        // flags and start id 1.
        Robolectric.buildService(DoUpdateService.class, new Intent(app, DoUpdateService.class).putExtra("url", url))
                .create().startCommand(0, 1);
        // The task is found under the file name derived from "xystudy" and the URL, the same key
        // the service registers the download under.
        DownloadTask task = DownloadManager.getInstance(app).getTask(DownloadTask.fileNameFor("xystudy", url));
        // The download runs on its own thread, so the test busy-waits for it and then waits a
        // further 100 ms for its last updates to be posted to the main looper.
        while (task.isRunning()) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted updates are run one at a time: the first leaves notification 1 at progress 100,
        // and the second replaces it with the completion title.
        shadowOf(Looper.getMainLooper()).runOneTask();
        Notification progress = shadowOf(notifications).getNotification(1);
        assertEquals(100, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("更新下载完成", shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Comparing lengths checks that the file offered for install is the whole stub APK.
        assertEquals(new File("stubs/server/files/xystudy.apk").length(), new File(install.getData().getPath()).length());
    }

    @Test
    public void savedAccountLogsInAutomatically() throws Exception {
        notFirstRun();
        // Saved auto-login credentials make the splash log in before it opens the main screen and
        // fill the student cache.
        LoginPrefs.saveAutoLogin(app, true);
        LoginPrefs.saveUserName(app, "610402199001011234");
        LoginPrefs.savePassword(app, "123456");
        StartActivity splash = launch();
        splashEnds(splash);
        assertEquals(MainActivity.class.getName(), next(splash).getComponent().getClassName());
        assertFalse(AppConstants.sessionToken.isEmpty());
        assertEquals("张伟", AppConstants.student.name);
        assertEquals("5001", UserDataCache.getStudentInfo().registerId);
    }

    @Test
    public void failedAutoLoginStillOpensTheMainScreen() throws Exception {
        notFirstRun();
        LoginPrefs.saveAutoLogin(app, true);
        LoginPrefs.saveUserName(app, "610402199001011234");
        // A wrong password still leads to the main screen; the server's error is shown after the
        // auto-login prefix and the token stays empty.
        LoginPrefs.savePassword(app, "000000");
        StartActivity splash = launch();
        splashEnds(splash);
        assertEquals(MainActivity.class.getName(), next(splash).getComponent().getClassName());
        assertEquals("自动登录失败:1/身份证号或密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals("", AppConstants.sessionToken);
    }

    @Test
    public void loginChecksTheFieldsAndKeepsTheAutoLoginChoice() throws Exception {
        MainActivity main = main();
        tap(main, "个人中心");
        Activity login = follow(main);
        tap(login, "登录");
        // An empty account is checked before the password, and neither check reaches the server.
        assertEquals("账户不能为空,请重新输入", ShadowToast.getTextOfLatestToast());
        type(login, R.id.login_name, "610402199001011234");
        tap(login, "登录");
        assertEquals("密码不能为空,请重新输入", ShadowToast.getTextOfLatestToast());
        type(login, R.id.login_pwd, "000000");
        tap(login, "登录");
        // The wrong password goes to the server, so the error toast arrives asynchronously and has
        // to be waited for.
        until(() -> "1:身份证号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        type(login, R.id.login_pwd, "123456");
        // The auto-login checkbox toggles: one tap here turns it on, and the tap on the second
        // login screen turns it off again.
        tap(login, "自动登录");
        tap(login, "登录");
        Intent back = next(login);
        assertEquals("loginSuccess", back.getStringExtra("state"));
        assertFalse(AppConstants.sessionToken.isEmpty());
        assertTrue(LoginPrefs.isAutoLogin(app));

        // A fresh login screen shows the saved account name but not the password, which has to be
        // typed again.
        Activity again = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        assertEquals("610402199001011234", text(again, R.id.login_name));
        type(again, R.id.login_pwd, "123456");
        tap(again, "自动登录");
        tap(again, "登录");
        next(again);
        assertFalse(LoginPrefs.isAutoLogin(app));
    }

    @Test
    public void settingsChecksForUpdates() throws Exception {
        MainActivity main = main();
        tap(main, "设置");
        tap(main, "检查更新");
        // With the default versions the check only shows a toast; raising the server's version
        // makes the same button show the update dialog.
        until(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        server.setVersion("1.2.13", "1.2.10");
        tap(main, "检查更新");
        AlertDialog dialog = updateDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("有新版本1.2.13可更新"));
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(DoUpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void splashKeepsItsThreeSecondsOnTheClock() throws Exception {
        notFirstRun();
        // At least 3000 ms of simulated time must pass before the splash moves on.
        assertTrue(splashEnds(launch()) >= 3000);
    }
}
