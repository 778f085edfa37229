/*
 * Runs the app's network tasks against a stub server started once for the class. TestSupport.run
 * executes a task on the test thread with the NONE listener, so each test reads success, items,
 * errorNum and errorInfo off the task right after. Tests that change the xystudy.server property
 * or AppConstants.sessionToken restore them in finally blocks, because every test shares them.
 * Private reply parsers are reached through reflection to check how replies with missing fields
 * are read.
 */
package com.xd.xystudy;

import static org.junit.Assert.*;
import static com.xd.xystudy.TestSupport.NONE;
import static com.xd.xystudy.TestSupport.run;

import com.xd.xystudy.bean.Questions;
import com.xd.xystudy.bean.StudentInfo;
import com.xd.xystudy.bean.TrainRecordDto;
import com.xd.xystudy.download.DownloadManager;
import com.xd.xystudy.download.DownloadTask;
import com.xd.xystudy.http.RequestFactory;
import com.xd.xystudy.http.ResponseData;
import com.xd.xystudy.task.HelpListTask;
import com.xd.xystudy.task.ExamQuestionsTask;
import com.xd.xystudy.task.ImageTask;
import com.xd.xystudy.task.LoginTask;
import com.xd.xystudy.task.PaperQuestionsTask;
import com.xd.xystudy.task.RegisterCardTask;
import com.xd.xystudy.task.TrainRecordTask;
import com.xd.xystudy.task.ValidateCodeTask;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ServerTasksTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = TestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static LoginTask login(String idNumber, String password) {
        LoginTask.LoginRequest request = new LoginTask.LoginRequest();
        request.idNumber = idNumber;
        request.password = password;
        return run(new LoginTask(NONE), request);
    }

    @Test
    public void loginAnswersTheStudentAndRefusesAWrongPassword() {
        // Relies on the stub server accepting this id number with 123456 and answering register id
        // 5001.
        LoginTask good = login("610402199001011234", "123456");
        assertTrue(good.success);
        StudentInfo student = (StudentInfo) good.items;
        assertEquals("5001", student.registerId);
        assertFalse(student.token.isEmpty());

        LoginTask bad = login("610402199001011234", "000000");
        assertFalse(bad.success);
        // A refusal from the server gives a positive errorNum, unlike the -1 of an unreachable
        // server below.
        assertTrue(bad.errorNum > 0);
        assertFalse(bad.errorInfo.isEmpty());
    }

    @Test
    public void unknownCardAndWrongCaptchaAreRefused() {
        RegisterCardTask.RegisterCardParams card = new RegisterCardTask.RegisterCardParams();
        card.cardCode = "XY00000000";
        card.password = "1111";
        card.registerId = "5002";
        assertFalse(run(new RegisterCardTask(NONE), card).success);

        // The captcha image and answer are requested with a non-empty session token set; finally
        // clears it again.
        com.xd.xystudy.base.AppConstants.sessionToken = "captcha-token";
        try {
            ImageTask.ImageRequest image = new ImageTask.ImageRequest();
            image.ruleId = "1";
            assertTrue(((byte[]) run(new ImageTask(NONE), image).items).length > 0);
            ValidateCodeTask.ValidateParams answer = new ValidateCodeTask.ValidateParams();
            answer.result = "1,1_";
            ValidateCodeTask check = run(new ValidateCodeTask(NONE), answer);
            assertFalse(check.success);
            assertFalse(check.errorInfo.isEmpty());
        } finally {
            com.xd.xystudy.base.AppConstants.sessionToken = "";
        }
    }

    @Test
    public void unreachableServerGivesAResponseWithoutDataAndTasksSayWhy() throws Exception {
        // Port 1 on loopback is expected to refuse the connection.
        System.setProperty("xystudy.server", "http://127.0.0.1:1");
        try {
            ResponseData response = RequestFactory.requestServer("params={}");
            assertNull(response.getData());
            // The raw response only lacks data; the task turns the failure into errorNum -1 and an
            // errorInfo starting with "server:".
            assertNotEquals("-1", response.getCode());
            HelpListTask help = run(new HelpListTask(NONE), null);
            assertFalse(help.success);
            assertEquals(-1, help.errorNum);
            assertTrue(help.errorInfo.startsWith("server:"));
        } finally {
            // Points back at the shared server's port rather than clearing the property.
            System.setProperty("xystudy.server", "http://127.0.0.1:" + server.getPort());
        }
    }

    @Test
    public void aBurstOfRequestsIsAllAnswered() throws Exception {
        final CountDownLatch answered = new CountDownLatch(20);
        for (int i = 0; i < 20; i++) {
            // submit runs the task off the test thread; each of the 20 listeners counts the latch
            // down, and await fails after 30 seconds if any count is left.
            new HelpListTask(r -> answered.countDown()).submit();
        }
        assertTrue(answered.await(30, TimeUnit.SECONDS));
    }

    /** Calls a task's reply parser by name. */
    private static Object parse(Object task, String name, Object... args) throws Exception {
        // Matches on name only, so the first declared method with that name is used and the
        // arguments must fit its parameters; with no match it throws NoSuchMethodException.
        for (Method m : task.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(task, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void repliesWithoutOptionsRecordsOrHelpGiveEmptyLists() throws Exception {
        JSONObject reply = new JSONObject("{\"questionList\":[{\"id\":\"q1\"}],\"examList\":[{\"id\":\"q1\"}]}");
        // A question with no options reads as the text "[]", while an exam question gets an empty
        // options list.
        assertEquals("[]", ((Questions) parse(new PaperQuestionsTask(NONE), "parsePaper", "km01", reply)).questions.get(0).rawOptions);
        assertTrue(((Questions) parse(new ExamQuestionsTask(NONE), "parseExam", reply)).questions.get(0).options.isEmpty());
        TrainRecordDto record = (TrainRecordDto) parse(new TrainRecordTask(NONE), "parseRecord", new JSONObject("{\"train1\":[]}"));
        assertTrue(record.km02Records.isEmpty() && record.km03Records.isEmpty());
        // The cast passes one null argument; a bare null would be taken as a null array for the
        // varargs.
        assertTrue(((List<?>) parse(new HelpListTask(NONE), "parseHelps", (Object) null)).isEmpty());
    }

    @Test
    public void downloadRunsIntoItsPathForTheUrl() throws Exception {
        String url = "http://study.example/files/xystudy.apk";
        // fileNameFor must give the same path for the same URL and a different one when the query
        // string changes, while keeping the download directory and the .apk ending.
        String path = DownloadTask.fileNameFor("xystudy", url);
        assertEquals(path, DownloadTask.fileNameFor("xystudy", url));
        assertNotEquals(path, DownloadTask.fileNameFor("xystudy", url + "?v=2"));
        assertTrue(path.startsWith(DownloadManager.getDownloadDir()) && path.endsWith(".apk"));

        DownloadManager manager = DownloadManager.getInstance(BootApp.getContext());
        // startTask returns a running task that the manager also lists under its path; until then
        // waits for it to stop, and the file is compared byte for byte with the stub's copy.
        final DownloadTask task = manager.startTask(url, path, null);
        assertTrue(task.isRunning());
        assertSame(task, manager.getTask(path));
        TestSupport.until(() -> !task.isRunning());
        assertTrue(Arrays.equals(java.nio.file.Files.readAllBytes(new File("stubs/server/files/xystudy.apk").toPath()),
                java.nio.file.Files.readAllBytes(new File(path).toPath())));
    }
}
