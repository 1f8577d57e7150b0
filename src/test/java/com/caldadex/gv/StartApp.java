package com.caldadex.gv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher does, in Robolectric, against the stand-in service (started by
 * AppTest, with the TestIP setting pointed at it): MainActivity, then each screen it opens.
 * With -Dcompany=#DEMO it types that code on the settings screen (box ticked), with -Duser=ana
 * -Dpassword=Ana12345 it signs in on the sign-in screen, and so goes on to the home screen;
 * -Ddrawer=open opens the drawer there. Prints which screen shows (and any message) and writes
 * its screenshot to target/screen.png.
 * Run with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dcompany=…]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        String company = System.getProperty("company");
        String user = System.getProperty("user");
        String password = System.getProperty("password", "");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Activity screen = main.get();
        for (int step = 0; step < 6; step++) {
            waitFor("the next screen", () -> shadowOf(main.get()).peekNextStartedActivity() != null
                    || !Screens.text(main.get(), R.id.textViewT).isEmpty() || Screens.dialog() != null);
            Intent next = shadowOf(main.get()).peekNextStartedActivity();
            if (next == null) break;
            String name = next.getComponent().getClassName();
            if (name.equals(SettingActivity.class.getName()) && company != null) {
                ActivityController<SettingActivity> setting = Screens.open(main, SettingActivity.class);
                Screens.type(setting.get(), R.id.editTextEmpresa, company);
                ((CheckBox) setting.get().findViewById(R.id.checkBox)).setChecked(true);
                screen = submit(setting, main, R.id.buttonNext);
                company = null;
            } else if (name.equals(LoginActivity.class.getName()) && user != null) {
                ActivityController<LoginActivity> login = Screens.open(main, LoginActivity.class);
                Screens.type(login.get(), R.id.editTextUser, user);
                Screens.type(login.get(), R.id.editTextPassword, password);
                screen = submit(login, main, R.id.buttonNext);
                user = null;
            } else {
                screen = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), next).setup().get();
            }
            if (screen != main.get()) break;
        }
        if (screen == main.get() && "open".equals(System.getProperty("drawer"))) {
            ((DrawerLayout) screen.findViewById(R.id.drawer_layout_main)).openDrawer(GravityCompat.START, false);
            shadowOf(getMainLooper()).idle();
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        if (Screens.dialog() != null) System.out.println("Message: " + Screens.dialogMessage());
        View decor = screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /** Taps the button; back on MainActivity when the screen finishes, else the screen stays. */
    private static Activity submit(ActivityController<? extends Activity> top, ActivityController<MainActivity> main, int button) {
        top.get().findViewById(button).performClick();
        waitFor("the reply", () -> top.get().isFinishing() || Screens.dialog() != null);
        if (!top.get().isFinishing()) return top.get();
        Screens.back(top, main);
        return main.get();
    }
}
