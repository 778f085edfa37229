/*
 * Stands in for the system and the user in Robolectric tests. Screens are built through
 * ActivityController and tracked in one shared list so they can be torn down together. Started
 * intents are read from the shadow and turned into the next screen by hand. Text lookup walks only
 * the activity's own view tree, so tap, shows and login act only on what is visible in that
 * window. closeAll must run after each test, because it owns the cleanup of the screens, the
 * request pool and the static session in AppConstants.
 */
package com.xd.xystudy.activity;

import static com.xd.xystudy.TestSupport.until;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.xd.xystudy.R;
import com.xd.xystudy.TestSupport;
import com.xd.xystudy.api.TaskExecutor;
import com.xd.xystudy.base.AppConstants;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** The system's and the user's part: start screens as the launcher and the system do, tap what is on screen. */
class Device {

    /**
     * Shared by every test class that starts it; MainScreenTest stops it once and starts a new one
     * in the middle of a test.
     */
    static StubServer server;
    /**
     * Holds every controller that start has built, in order, so closeAll can pause, stop and
     * destroy each; only closeAll empties it.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    static void startServer() {
        server = TestSupport.startServer();
    }

    /**
     * Closes every screen opened (so none stays on the event bus), waits for the requests still
     * running, forgets the session and starts the next test on a new request pool.
     */
    static void closeAll() throws Exception {
        for (ActivityController<?> c : opened) {
            // A screen the test has already destroyed is skipped rather than driven through its
            // lifecycle again.
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        opened.clear();
        // The requests still running answer now, while this test's looper takes their replies,
        // and not during the next test.
        Field instance = TaskExecutor.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // instance is still null when no request ran in this test, so there is no pool to drain.
        if (instance.get(null) != null) {
            Field pool = TaskExecutor.class.getDeclaredField("pool");
            pool.setAccessible(true);
            ThreadPoolExecutor requests = (ThreadPoolExecutor) pool.get(instance.get(null));
            requests.shutdown();
            // Waits at most ten seconds for the queued requests to finish.
            requests.awaitTermination(10, TimeUnit.SECONDS);
        }
        // Clearing the static instance drops the shut-down pool, which takes no new tasks.
        instance.set(null, null);
        // The session goes back to a guest: empty token, no student and no rule.
        AppConstants.sessionToken = "";
        AppConstants.student = null;
        AppConstants.rule = null;
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the screen through create, start, post-create, resume and visible, so its
        // views exist before the caller looks at them.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** The launcher icon. */
    static StartActivity launch() {
        // The intent carries what the launcher sends for this package; the screen class itself is
        // fixed to StartActivity.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(StartActivity.class, intent);
    }

    /** The main screen as the splash opens it. */
    static MainActivity main() {
        return start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("dialog", true));
    }

    /** Logs in from the main screen's 个人中心 tab as a student does; returns the new main screen. */
    static MainActivity login(Activity main, String idNumber, String password) throws Exception {
        tap(main, "个人中心");
        Activity login = follow(main);
        type(login, R.id.login_name, idNumber);
        type(login, R.id.login_pwd, password);
        tap(login, "登录");
        // The cast holds only if the login screen's next start is a MainActivity; each follow
        // consumes the start it opens.
        return (MainActivity) follow(login);
    }

    static Intent next(Activity from) throws Exception {
        // peek leaves the intent queued and the get below removes it, so each started screen is
        // returned once and a second call waits for a new start.
        until(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Opens the screen the activity started, as the system would. */
    static Activity follow(Activity from) throws Exception {
        Intent intent = next(from);
        // The class named by the intent's component is loaded by reflection, and asSubclass
        // rejects a class that is not an Activity.
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    static TextView find(View root, String text) {
        // Searches depth-first, parent before children, and the first match wins. A match is a
        // TextView whose whole text equals text; contentEquals compares a styled CharSequence by
        // its characters. isShown also requires every ancestor to be visible, so text on hidden
        // pages is not found.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static boolean shows(Activity a, String text) {
        // Only the activity's window is searched, so text in a dialog's own window is never seen
        // here.
        return find(a.getWindow().getDecorView(), text) != null;
    }

    /** Taps the text on screen: the list row or the clickable view that holds it. */
    static void tap(Activity a, String text) throws Exception {
        // Waits for the text first, because many screens fill in only after a server reply.
        until(() -> shows(a, text));
        View v = find(a.getWindow().getDecorView(), text);
        // Climbs from the text to the first clickable ancestor, or stops at a direct child of a
        // list, which is handled below.
        while (!v.isClickable() && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        if (v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            // A row is clicked through its list, so the list's OnItemClickListener gets the row's
            // position and id.
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else {
            v.performClick();
        }
    }

    /**
     * Sets the text directly, without key events; text watchers still run.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
