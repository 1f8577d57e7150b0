package com.caldadex.gv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import gvstub.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Base of the app's tests: each test starts with a new Rutinas singleton, as a new process would,
 * and with the stand-in service on a free port of 127.0.0.1, which the TestIP setting points at.
 */
public abstract class AppTest {
    protected StubServer server;

    @Before
    public void startApp() throws Exception {
        Field instance = Rutinas.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = StubServer.start(0);
        server.servicePath(Rutinas.getInstance().URI);
        prefs().edit().putString("TestIP", "127.0.0.1:" + server.port()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Gestion_Viajes", Context.MODE_PRIVATE);
    }

    /** Runs the main looper (Volley delivers there) until the condition holds, for 10 s at most. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Volley network threads still alive: each request queue that is never stopped keeps its own. */
    protected static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof com.android.volley.NetworkDispatcher && t.isAlive()).count();
    }

    /** The settings that SettingActivity stores for company code DEMO (LoginAPP 2). */
    protected void companySet() {
        prefs().edit().putString("IP", "127.0.0.1:" + server.port()).putString("Server", "POSTMAN")
                .putString("BDD", "DEMO").putBoolean("Http", true).putInt("LoginAPP", 2).commit();
    }

    /** What LoginActivity stores on signing in the given seed user, with a token the stand-in issued. */
    protected void signedIn(String login) {
        com.google.gson.JsonObject user = server.store().find("Usuarios", "BDD", "DEMO", "Login", login);
        companySet();
        prefs().edit().putString("User", user.get("DNI").getAsString())
                .putString("Token", server.store().signIn(user)).putString("Empresa", "").commit();
    }

    /**
     * A first start as the launcher runs it: MainActivity loads the master data and opens the
     * sign-in screen; the user signs in and MainActivity, resumed, shows the home list and its total.
     */
    protected ActivityController<MainActivity> homeController(String login) {
        companySet();
        prefs().edit().putString("User", "").commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Screens started earlier in the test may still be queued: wait for the sign-in screen itself.
        waitFor("sign-in screen", () -> {
            Intent next = shadowOf(main.get()).getNextStartedActivity();
            return next != null && next.getComponent() != null
                    && LoginActivity.class.getName().equals(next.getComponent().getClassName());
        });
        signedIn(login);
        main.pause().resume();
        waitFor("home total", () -> !((TextView) main.get().findViewById(R.id.textViewT)).getText().toString().isEmpty());
        return main;
    }

    protected MainActivity home(String login) {
        return homeController(login).get();
    }

    /** Starts the activity that the given one started last, with its intent. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
