/*
 * Helpers shared by the Robolectric tests: a listener that ignores results, a stub server whose
 * port goes into the xystudy.server property, an in-place task runner, and a poll that idles the
 * main looper.
 */
package com.xd.xystudy;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.api.TaskListener;

import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Starts the stub server for the app, runs tasks in place and waits for work that the app's tasks
 * finish on other threads and post to the main looper.
 */
public class TestSupport {

    /**
     * For tests that read a task's fields after run instead of waiting for a callback.
     */
    public static final TaskListener NONE = new TaskListener() {
        @Override
        public void onTaskDone(ApiRequest response) {
        }
    };

    /** A new stub server on a free port, with the app's server setting pointed at it. */
    public static StubServer startServer() {
        // Port 0 lets the server take any free port.
        StubServer server = StubServer.start(0);
        System.setProperty("xystudy.server", "http://127.0.0.1:" + server.getPort());
        return server;
    }

    /** Runs a task on this thread; its listener is called before this returns. */
    public static <T extends ApiRequest> T run(T task, Object request) {
        task.params = request;
        task.run();
        return task;
    }

    public static void until(Callable<Boolean> condition) throws Exception {
        // At most 300 rounds of idling plus 20 ms sleeps, about six seconds, before the test
        // fails.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }
}
