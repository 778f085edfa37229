/*
 * Restores saved login settings into the app's data, then follows the launcher intent screen by
 * screen. Each activity is built and set up, and the main looper runs in 50 ms steps for up to six
 * seconds to catch the next activity it starts. The last screen's window, with any showing dialogs
 * centred over a dimmed layer, is drawn into one bitmap and its visible texts are printed. The
 * settings are then copied back for the next run.
 */
package com.xd.xystudy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * The start command (README, "Starting the app"), not part of the test run: the device's part only.
 * It starts the stub server, taps the launcher icon and brings up each screen the app starts, as
 * the system does, until the app starts no more; then it prints the texts on the screen reached
 * and saves its picture to target/screen.png. The app's login settings are kept in target/device
 * between runs, so the first run ends on the guide and later runs on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = TestSupport.startServer();
        Application app = RuntimeEnvironment.getApplication();
        File saved = new File("target/device/login_info.xml");
        File prefs = new File(app.getDataDir(), "shared_prefs/login_info.xml");
        // With no saved copy, the app's own empty settings are used.
        if (saved.exists()) {
            prefs.getParentFile().mkdirs();
            Files.copy(saved.toPath(), prefs.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        while (intent != null) {
            // setup takes the activity through create, start and resume, so it gets the chance to
            // start its next screen.
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            intent = null;
            // Ends once a started activity is seen or six seconds of real time pass; a screen that
            // starts nothing in that span is the one reached.
            for (long end = System.currentTimeMillis() + 6000; intent == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                intent = shadowOf(screen).getNextStartedActivity();
            }
        }
        View window = screen.getWindow().getDecorView();
        // At w360dp and xhdpi, which is twice the baseline density, the bitmap is 720 pixels wide.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        window.draw(canvas);
        System.out.println("== " + screen.getClass().getSimpleName());
        print(window);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View view = dialog.getWindow().getDecorView();
                // Each showing dialog first dims the whole picture and is then drawn centred; a
                // 600-pixel-wide dialog on the 720-pixel picture is shifted 60 pixels right.
                canvas.drawColor(0x99000000);
                canvas.save();
                canvas.translate((picture.getWidth() - view.getWidth()) / 2f, (picture.getHeight() - view.getHeight()) / 2f);
                view.draw(canvas);
                canvas.restore();
                System.out.println("== dialog");
                print(view);
            }
        }
        // Creates target/device ahead of the picture write and of the copy of the settings back
        // into it.
        new File("target/device").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/screen.png");
        if (prefs.exists()) {
            Files.copy(prefs.toPath(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        server.stop();
    }

    /**
     * Walks the view tree depth first, skipping hidden subtrees and printing only non-empty texts
     * with some part on screen.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
