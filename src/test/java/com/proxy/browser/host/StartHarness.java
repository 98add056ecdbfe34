/*
 * Prints the process name and server setting the app started with, builds each screen through
 * Robolectric's activity controller, and passes the intent SplashActivity records straight to the
 * MainActivity build. snapshot renders the decor view of each screen into a bitmap.
 */
package com.proxy.browser.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.browser.android.mobile.web.fast.magic.R;
import com.proxy.browser.app.App;
import com.proxy.browser.base.prefs.Prefs;
import com.proxy.browser.ui.main.MainActivity;
import com.proxy.browser.ui.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app in its host: `mvn test -Dtest=StartHarness`. Robolectric builds App (through
 * UiProcessApp, the host's part), launches SplashActivity as a new user, taps Start and follows
 * the intent to MainActivity, printing each step and writing a PNG of each screen to
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = UiProcessApp.class, qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHarness {

    @Test
    public void start() throws Exception {
        System.out.println("host: App started in process " + App.getProcessName()
                + ", server " + Prefs.getString("sp_server_url"));
        // setup() runs the activity through create, start and resume, so its views exist before
        // the click.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Reads true when the key is unset.
        System.out.println("host: SplashActivity shown, new user " + Prefs.getBoolean("key_is_new_user", true));
        snapshot(splash, "splash");

        // Clicks the view with id af.
        splash.findViewById(R.id.af).performClick();
        // Robolectric records the started intent instead of launching it; if no activity was
        // started this is null and the next line throws.
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("host: Start tapped, next screen " + next.getComponent().getClassName());
        // MainActivity is built from the recorded intent, so whatever the splash screen put in it
        // reaches MainActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        System.out.println("host: MainActivity shown");
        snapshot(main, "main");
    }

    private static void snapshot(Activity activity, String name) throws Exception {
        // Lets posted work and the frames due within 100 ms run before drawing; UiProcessApp
        // pauses the Choreographer so frames advance only with the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View root = activity.getWindow().getDecorView();
        // The size comes from the 360×640 dp qualifiers; a root that has not been laid out has
        // zero width, and createBitmap then throws.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A path relative to the working directory, normally the project root under mvn.
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("host: wrote target/screens/" + name + ".png");
    }
}
