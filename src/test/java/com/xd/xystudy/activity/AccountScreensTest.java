/*
 * Drives the account screens with Robolectric against one stub server for the class, checking what
 * each screen shows, toasts or puts in dialogs, and what the server received. Logged-in tests run
 * LoginTask on the test thread and copy the student and token into AppConstants; logOut clears
 * both after every test. Screens finish their requests off the test thread and post results to the
 * main looper, so checks that follow a request use until, which keeps idling the looper.
 */
package com.xd.xystudy.activity;

import static com.xd.xystudy.TestSupport.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.xd.xystudy.R;
import com.xd.xystudy.TestSupport;
import com.xd.xystudy.base.AppConstants;
import com.xd.xystudy.bean.StudentInfo;
import com.xd.xystudy.http.RequestFactory;
import com.xd.xystudy.task.LoginTask;
import com.xd.xystudy.timer.LoginPrefs;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Settings, records, user-info and signup screens against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = TestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Reset before each test because one test points the property at a closed port.
     */
    @Before
    public void pointAtServer() {
        System.setProperty("xystudy.server", "http://127.0.0.1:" + server.getPort());
    }

    @After
    public void logOut() {
        AppConstants.student = null;
        AppConstants.sessionToken = "";
    }

    /**
     * Fails the test at once if the stub refuses the account, so later steps always have a
     * student.
     */
    private static void login(String idNumber, String password) {
        LoginTask task = new LoginTask(r -> { });
        LoginTask.LoginRequest request = new LoginTask.LoginRequest();
        request.idNumber = idNumber;
        request.password = password;
        task.params = request;
        task.run();
        assertTrue(task.success);
        AppConstants.student = (StudentInfo) task.items;
        AppConstants.sessionToken = AppConstants.student.token;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Only the most recent toast counts, so an earlier matching toast is not enough.
     */
    private static boolean toasted(String s) {
        return s.equals(ShadowToast.getTextOfLatestToast());
    }

    private static ShadowAlertDialog dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Picks a dialog item by its text; a text that is not there gives index -1 to clickOnItem.
     */
    private static void choose(String item) {
        dialog().clickOnItem(Arrays.asList(dialog().getItems()).indexOf(item));
    }

    @Test
    public void userInfoLeadsToPasswordChangeWhichKeepsTheSavedPasswordCurrent() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        login("610402199202022345", "654321");
        // Here the saved password matches the current one; the second half shows that an empty
        // saved password stays empty after a change.
        LoginPrefs.savePassword(app, "654321");
        UserInfoActivity info = Robolectric.setupActivity(UserInfoActivity.class);
        assertEquals("姓名:李娜", text(info, R.id.info_name));
        assertEquals("手机号码:13800000002", text(info, R.id.info_phone));
        click(info, R.id.btn_modify_pwd);
        // The intent the info screen started is built into the password screen, as the system
        // would do.
        ModifyPwdActivity pwd = Robolectric.buildActivity(ModifyPwdActivity.class,
                shadowOf(info).getNextStartedActivity()).setup().get();
        // An empty form is refused with a toast at once, without idling the looper.
        click(pwd, R.id.btn_submit);
        assertTrue(toasted("请输入旧密码"));
        type(pwd, R.id.old_pwd, "111111");
        type(pwd, R.id.new_pwd, "abc123");
        type(pwd, R.id.new_pwd_again, "abc123");
        click(pwd, R.id.btn_submit);
        // A wrong old password goes to the server and comes back as a failure toast, so the test
        // waits for it.
        until(() -> toasted("密码修改失败原密码错误"));
        type(pwd, R.id.old_pwd, "654321");
        click(pwd, R.id.btn_submit);
        until(pwd::isFinishing);
        assertTrue(toasted("密码修改成功"));
        // The saved password follows the change, and logging in with it proves the server took the
        // new one too.
        assertEquals("abc123", LoginPrefs.getPassword(app));
        login("610402199202022345", LoginPrefs.getPassword(app));

        // Logged out (no saved password): a change leaves it unsaved.
        LoginPrefs.savePassword(app, "");
        pwd = Robolectric.setupActivity(ModifyPwdActivity.class);
        type(pwd, R.id.old_pwd, "abc123");
        type(pwd, R.id.new_pwd, "654321");
        type(pwd, R.id.new_pwd_again, "654321");
        click(pwd, R.id.btn_submit);
        until(pwd::isFinishing);
        assertEquals("", LoginPrefs.getPassword(app));
    }

    @Test
    public void learningRecordsLoadMorePagesOnDemand() throws Exception {
        login("610402199001011234", "123456");
        for (int i = 0; i < 11; i++) {
            // Eleven L103 calls to the stub for register id 5001 give eleven records, one more
            // than the first page of ten shows.
            RequestFactory.requestServer("params={\"method\":\"L103\",\"registerId\":\"5001\",\"courseId\":\"101\",\"type\":\"1\"}");
        }
        TrainDetailActivity a = Robolectric.setupActivity(TrainDetailActivity.class);
        ListView list = a.findViewById(R.id.item_list);
        until(() -> list.getCount() == 10);
        assertTrue(list.getItemAtPosition(0).toString().startsWith("安全意识  安全驾驶基本知识\n签到:"));
        View more = a.findViewById(R.id.load_more);
        // The more button is shown while the first page is loaded and is hidden once the eleventh
        // record arrives.
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        until(() -> list.getCount() == 11);
        assertEquals(View.GONE, more.getVisibility());
    }

    @Test
    public void drivingRecordsRetryThenShowTheSessionsOfTheChosenRecord() throws Exception {
        login("610402199001011234", "123456");
        // A closed port makes the first load fail so the retry path can be tested.
        System.setProperty("xystudy.server", "http://127.0.0.1:1");
        TrainRecordActivity a = Robolectric.setupActivity(TrainRecordActivity.class);
        until(() -> text(a, R.id.fail_text).equals("行车记录加载失败,点击重试"));
        // Restores the real port before the failure area is tapped to retry.
        pointAtServer();
        click(a, R.id.loading_fail);
        ListView list = a.findViewById(R.id.item_list);
        until(() -> list.getCount() == 3);
        assertTrue(list.getItemAtPosition(0).toString().startsWith("科目一  科目一理论培训\n学时:3"));
        // Position 1 is the second record; its sessions appear as the dialog's items, each with
        // start, end and length.
        list.performItemClick(null, 1, 1);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("科目二场地训练", dialog().getTitle());
        assertEquals(Arrays.asList("开始:2024-04-10 14:00:00\n结束:2024-04-10 16:00:00\n时长:120",
                "开始:2024-04-12 14:00:00\n结束:2024-04-12 15:00:00\n时长:60"), Arrays.asList(dialog().getItems()));
    }

    @Test
    public void aboutAndHelpListWithItsAnswer() throws Exception {
        assertEquals("当前版本1.2.12", text(Robolectric.setupActivity(AboutActivity.class), R.id.about_version));
        AppSystemHelpActivity help = Robolectric.setupActivity(AppSystemHelpActivity.class);
        ListView list = help.findViewById(R.id.item_list);
        until(() -> list.getCount() == 3);
        // Position 1 opens the second help entry, and its title shows on the answer screen.
        list.performItemClick(null, 1, 0);
        AppSystemHelpAnswerActivity answer = Robolectric.buildActivity(AppSystemHelpAnswerActivity.class,
                shadowOf(help).getNextStartedActivity()).setup().get();
        assertEquals("为什么学习时需要身份验证？", text(answer, R.id.title_text));
        assertTrue(text(answer, R.id.answer).startsWith("为确保本人学习"));
    }

    @Test
    public void feedbackIsCheckedSentAndTheScreenCloses() throws Exception {
        UserSuggestActivity a = Robolectric.setupActivity(UserSuggestActivity.class);
        // Checks run before sending: first empty text, then a contact that is neither a phone
        // number nor a mail address.
        click(a, R.id.submit);
        assertTrue(toasted("请输入您的问题或建议"));
        type(a, R.id.suggest_msg, "希望增加夜间模式");
        type(a, R.id.suggest_telormail, "12345");
        click(a, R.id.submit);
        assertTrue(toasted("错误的邮箱或手机号码,请重新输入"));
        type(a, R.id.suggest_telormail, "13912345678");
        click(a, R.id.submit);
        until(() -> toasted("提交成功,感谢您的来信"));
        // The stub keeps each feedback body in order, so the last entry is this one.
        JsonObject sent = server.feedback.get(server.feedback.size() - 1);
        assertEquals("希望增加夜间模式/13912345678", sent.get("message").getAsString() + "/" + sent.get("telormail").getAsString());
        // The screen closes only after a delay, so two seconds of looper time run before the
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(a.isFinishing());
    }

    @Test
    public void signupSendsNamesCodesAndPhone() throws Exception {
        OnlineSignupActivity a = Robolectric.setupActivity(OnlineSignupActivity.class);
        click(a, R.id.btn_submit);
        assertTrue(toasted("姓名不能为空"));
        click(a, R.id.user_city);
        assertTrue(toasted("请先选择省份"));
        type(a, R.id.user_name, "王强");
        type(a, R.id.user_idnum, "610102199505051234");
        type(a, R.id.user_phone, "13912345678");
        click(a, R.id.user_province);
        // The province dialog must list 31 entries; the earlier city tap was refused because no
        // province was set yet.
        assertEquals(31, dialog().getItems().length);
        choose("陕西省");
        click(a, R.id.user_city);
        choose("西安市");
        click(a, R.id.user_subject);
        choose("C1");
        click(a, R.id.btn_submit);
        until(() -> toasted("报名成功"));
        JsonObject sent = server.signups.get(server.signups.size() - 1);
        List<String> fields = new ArrayList<>();
        for (String k : new String[] {"name", "idnumber", "province", "city", "phone"}) {
            fields.add(sent.get(k).getAsString());
        }
        // Province and city go to the server as codes, not as the chosen names.
        assertEquals(Arrays.asList("王强", "610102199505051234", "610000", "610100", "13912345678"), fields);
    }

    @Test
    public void loggerDemoLogsOneLineAtEachLevel() throws Exception {
        // Cleared so that only the lines logged by this demo screen are counted, in the order it
        // logs them.
        ShadowLog.clear();
        Robolectric.setupActivity(com.seldenia.logger.MainActivity.class);
        List<Integer> levels = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
            levels.add(item.type);
        }
        assertEquals(Arrays.asList(Log.INFO, Log.ERROR, Log.VERBOSE, Log.DEBUG, Log.WARN), levels);
        File log = new File(AppConstants.getAppDir(), "log/log_0.txt");
        // The warning line is also expected in log_0.txt under the app directory.
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("W/MainActivity: 输出日志内容测试1"));
        log.delete(); // other tests expect an empty log directory
    }
}
