/*
 * Robolectric checks that starting the application sets up its shared services, that the file
 * logger splits output into capped files, and that the favorite and wrong-question stores count
 * questions per owner. Each test works directly on static state in BootApp, Logg, AppConstants and
 * UserDataCache. The store test puts the empty guest token back in a finally block so later tests
 * start logged out.
 */
package com.xd.xystudy;

import static org.junit.Assert.*;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.seldenia.logger.Logg;
import com.xd.xystudy.base.AppConstants;
import com.xd.xystudy.bean.QuestioneDto;
import com.xd.xystudy.bean.StudentInfo;
import com.xd.xystudy.database.FavoriteQuestionDb;
import com.xd.xystudy.database.WrongQuestionDb;
import com.xd.xystudy.download.DownloadManager;
import com.xd.xystudy.exception.CrashHandler;
import com.xd.xystudy.timer.UserDataCache;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootAppTest {

    @Test
    public void applicationStartsEveryService() {
        assertNotNull(BootApp.getInstance());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertTrue(DownloadManager.getDownloadDir().endsWith("/xd-download/"));
        assertTrue(ImageLoader.getInstance().isInited());
        assertTrue(BootApp.networkType > 0);
        StudentInfo info = new StudentInfo();
        info.name = "张三";
        UserDataCache.saveStudentInfo(info);
        assertEquals("张三", UserDataCache.getStudentInfo().name);
    }

    @Test
    public void logFileIsCappedAndContinuedInANewFile() {
        File dir = new File(AppConstants.getAppDir(), "log");
        Logg.setDebug(true);
        Logg.setPrintFile(true);
        // With a 100-byte cap, three warnings of this length are expected to fill log_0.txt and
        // continue in log_1.txt.
        Logg.setMaxLogFileLength(100);
        for (int i = 0; i < 3; i++) {
            Logg.w("test", "第" + i + "行日志内容,写满一个文件需要两行左右");
        }
        // Turning file output off must keep later lines out of both files, even an error line.
        Logg.setPrintFile(false);
        Logg.e("test", "not written");
        assertTrue(new File(dir, "log_0.txt").length() >= 100);
        assertTrue(new File(dir, "log_1.txt").exists());
        // Both files are read together because where the split falls depends on the line lengths;
        // read gives an empty string for a missing file.
        String all = read(new File(dir, "log_0.txt")) + read(new File(dir, "log_1.txt"));
        assertTrue(all.contains("W/test: 第0行") && all.contains("第2行"));
        assertFalse(all.contains("not written"));
    }

    @Test
    public void questionCountsBelongToTheirOwner() {
        QuestioneDto question = new QuestioneDto();
        question.id = "q1";
        // An empty session token makes the rows belong to the guest.
        AppConstants.sessionToken = "";
        FavoriteQuestionDb favorites = FavoriteQuestionDb.getInstance(BootApp.getContext());
        WrongQuestionDb wrongs = WrongQuestionDb.getInstance(BootApp.getContext());
        favorites.addQuestionWithLocalType("km01", question);
        wrongs.addQuestionWithLocalType("km01", question);
        // The same question under two local types makes two rows in the wrong-question store, one
        // per type.
        wrongs.addQuestionWithLocalType("km04", question);
        assertEquals(1, favorites.countAll());
        assertEquals(2, wrongs.countAll());
        assertEquals(1, wrongs.countByLocalType("km04"));
        QuestioneDto good = new QuestioneDto();
        good.id = "q2";
        good.rawOptions = "[{\"choice\":\"A\",\"content\":\"对\"}]";
        wrongs.addQuestionWithLocalType("km01", good);
        // Re-adding q1 after q2 still leaves q2 first in both loads, and the test fixes that order
        // as expected.
        wrongs.addQuestionWithLocalType("km01", question);
        assertEquals("q2", wrongs.loadAll().get(0).id);
        assertEquals("q2", wrongs.loadByLocalType("km01").get(0).id);

        // With a token and register id r1 set, the same stores report zero, so earlier rows are
        // not counted for this owner; finally restores the guest state.
        AppConstants.sessionToken = "token";
        AppConstants.student = new StudentInfo();
        AppConstants.student.registerId = "r1";
        try {
            assertEquals(0, favorites.countAll());
            assertEquals(0, wrongs.countByLocalType("km01"));
        } finally {
            AppConstants.sessionToken = "";
            AppConstants.student = null;
        }
    }

    private static String read(File file) {
        try {
            return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
