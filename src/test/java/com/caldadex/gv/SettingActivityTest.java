/*
 * Tests SettingActivity as MainActivity opens it on a first start: a company code is typed, the
 * box set and next pressed, which either stores the server settings and returns to MainActivity or
 * shows a message and stores nothing. The fields main and setting keep both controllers so a test
 * can finish the settings screen and resume MainActivity through Screens.back.
 */
package com.caldadex.gv;

import android.app.AlertDialog;
import android.database.DatabaseUtils;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest extends AppTest {
    /**
     * Both controllers are set by settings(), which each test calls before next.
     */
    private ActivityController<MainActivity> main;
    private ActivityController<SettingActivity> setting;

    /** First start: the settings screen, as MainActivity opens it. */
    private SettingActivity settings() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Screens.open pauses MainActivity and builds the settings screen from the intent
        // MainActivity sent.
        setting = Screens.open(main, SettingActivity.class);
        return setting.get();
    }

    /**
     * Fills the company field, sets the consent box and presses the next button.
     */
    private void next(String code, boolean ticked) {
        Screens.type(setting.get(), R.id.editTextEmpresa, code);
        ((CheckBox) setting.get().findViewById(R.id.checkBox)).setChecked(ticked);
        setting.get().findViewById(R.id.buttonNext).performClick();
    }

    /** A '#' company code with the box ticked stores the settings; MainActivity goes on to sign-in. */
    @Test
    public void companyCodeStoresSettings() {
        settings();
        // A stale defaults row that storing the new settings must remove.
        Rutinas.getInstance().db.execSQL("INSERT INTO Defectos (Usuario, Empresa, Tarjeta) VALUES ('OLD', 'B1', 'VISA')");
        // The surrounding spaces check that the code is trimmed, since DEMO alone is stored.
        next(" #DEMO ", true);
        waitFor("settings stored", () -> setting.get().isFinishing());
        assertEquals("127.0.0.1:" + server.port(), prefs().getString("IP", ""));
        // The four values are joined so one assertion checks them all.
        assertEquals("POSTMAN|DEMO|true|2", prefs().getString("Server", "") + "|" + prefs().getString("BDD", "") + "|"
                + prefs().getBoolean("Http", false) + "|" + prefs().getInt("LoginAPP", -1));
        assertEquals(0, DatabaseUtils.queryNumEntries(Rutinas.getInstance().db, "Defectos"));
        Screens.back(setting, main);
        waitFor("sign-in screen", () -> shadowOf(main.get()).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /** The box unticked gives its message and sends nothing; an unknown company the error. */
    @Test
    public void uncheckedBoxOrUnknownCompanyStoreNothing() {
        SettingActivity screen = settings();
        // With the box unticked the message shows at once, so no wait is needed.
        next("#DEMO", false);
        assertEquals(screen.getString(R.string.welcomea), Screens.dialogMessage());
        Screens.answer(AlertDialog.BUTTON_NEUTRAL);

        next("#NOPE", true);
        waitFor("message", () -> Screens.dialog() != null);
        assertEquals(screen.getString(R.string.alert_datos), Screens.dialogMessage());
        assertFalse(screen.isFinishing());
        // Server empty and LoginAPP at the default -1 show that nothing was stored.
        assertTrue(prefs().getString("Server", "").isEmpty() && prefs().getInt("LoginAPP", -1) == -1);
    }
}
