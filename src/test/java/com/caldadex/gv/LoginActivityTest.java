/*
 * Robolectric tests for the sign-in screens, driven against the local test server. signInScreen
 * writes the connection settings into shared preferences and starts MainActivity, which opens the
 * screen chosen by LoginAPP: LoginActivity for 2, LoginADFSActivity for 7. The main and
 * loginScreen fields are filled by these helpers and used later by Screens.back, so a test must
 * open its screen through them first. Results are checked in the preferences (User, Token) and in
 * the server's store rows (Usuarios, Correos, Bdds), which some tests edit in place before the
 * next request.
 */
package com.caldadex.gv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import static gvstub.Store.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTest {
    /**
     * Set by every signInScreen call; Screens.back and Screens.open need it to return to and leave
     * the home screen.
     */
    private ActivityController<MainActivity> main;

    /** The settings SettingActivity stores for '#bdd'; MainActivity loads master data and opens the sign-in screen. */
    private <T extends android.app.Activity> ActivityController<T> signInScreen(String bdd, int loginApp, Class<T> type) {
        // The preferences point the app at the local server; commit writes synchronously, so
        // MainActivity reads these values during setup.
        prefs().edit().putString("IP", "127.0.0.1:" + server.port()).putString("Server", "POSTMAN").putString("BDD", bdd)
                .putBoolean("Http", true).putInt("LoginAPP", loginApp).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // peek leaves the started intent in place, so Screens.open can still take it.
        waitFor("sign-in screen", () -> shadowOf(main.get()).peekNextStartedActivity() != null);
        return Screens.open(main, type);
    }

    private ActivityController<LoginActivity> loginScreen;

    private LoginActivity signIn(String user, String password) {
        // Company DEMO with LoginAPP 2 gives the user-and-password screen; the controller is kept
        // in loginScreen for Screens.back.
        ActivityController<LoginActivity> login = loginScreen = signInScreen("DEMO", 2, LoginActivity.class);
        Screens.type(login.get(), R.id.editTextUser, user);
        Screens.type(login.get(), R.id.editTextPassword, password);
        login.get().findViewById(R.id.buttonNext).performClick();
        return login.get();
    }

    /**
     * The returned row belongs to the store, and tests add properties to it to change what the
     * server answers next.
     */
    private JsonObject user(String login) {
        return server.store().find("Usuarios", "Login", login);
    }

    /** User and password sign in; the user and token are stored and the home screen follows. */
    @Test
    public void signInStoresUserAndOpensHome() {
        // The padded name still signs in as "ana", as the owner of the stored Token shows.
        LoginActivity login = signIn(" ana ", "Ana12345");
        waitFor("signed in", login::isFinishing);
        assertEquals("11111111A", prefs().getString("User", ""));
        assertEquals("ana", str(server.store().owner(prefs().getString("Token", "")), "Login"));
        // The home screen is only refilled after returning to it, so its text is awaited before
        // the user's name is read.
        Screens.back(loginScreen, main);
        waitFor("home", () -> !Screens.text(main.get(), R.id.textViewT).isEmpty());
        assertEquals("Ana Puig", Screens.text(main.get(), R.id.buttonUsers));
    }

    /** A user flagged ForzarLogin reaches the home screen once signed in again. */
    @Test
    public void forcedSignInLeadsHome() {
        LoginActivity login = signIn("julia", "Julia1234");
        waitFor("signed in", login::isFinishing);
        Screens.back(loginScreen, main);
        waitFor("home", () -> !Screens.text(main.get(), R.id.textViewT).isEmpty());
        assertEquals("Julia Vidal", Screens.text(main.get(), R.id.buttonUsers));
    }

    /** A wrong password (2) clears the password, an unknown user (23) the user. */
    @Test
    public void signInRefusals() {
        LoginActivity login = signIn("ana", "wrong");
        waitFor("message", () -> Screens.dialog() != null);
        assertEquals(login.getString(R.string.alert_login_2), Screens.dialogMessage());
        // A wrong password keeps the user and empties the password, giving "ana|".
        assertEquals("ana|", Screens.text(login, R.id.editTextUser) + "|" + Screens.text(login, R.id.editTextPassword));
        // The message is dismissed before the second attempt so that Screens.dialog() finds only
        // the new one.
        Screens.answer(AlertDialog.BUTTON_NEUTRAL);

        Screens.type(login, R.id.editTextUser, "nobody");
        Screens.type(login, R.id.editTextPassword, "Ana12345");
        login.findViewById(R.id.buttonNext).performClick();
        waitFor("message", () -> Screens.dialog() != null);
        assertEquals(login.getString(R.string.alert_login_23), Screens.dialogMessage());
        // An unknown user is the reverse: the user field is emptied and the password kept.
        assertEquals("|Ana12345", Screens.text(login, R.id.editTextUser) + "|" + Screens.text(login, R.id.editTextPassword));
        assertFalse(login.isFinishing());
        // The refusals store nothing, so User stays at its default.
        assertEquals("", prefs().getString("User", ""));
    }

    /** The service asks for a new password (1); it is set and the user signs in with it. */
    @Test
    public void newPasswordWhenAsked() {
        LoginActivity login = signIn("nou", "Temp1234");
        waitFor("new password dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        newPassword(dialog, "Nueva123", "Nueva123");
        waitFor("dialog closed", () -> !dialog.isShowing());
        // The accepted new password is written into the password field, so pressing Next again
        // signs in with it.
        assertEquals("Nueva123", Screens.text(login, R.id.editTextPassword));
        // The store now holds the new password, and the NuevaPassword flag is "0", so no further
        // change is asked.
        assertEquals("Nueva123|0", str(user("nou"), "Password") + "|" + str(user("nou"), "NuevaPassword"));
        login.findViewById(R.id.buttonNext).performClick();
        waitFor("signed in", login::isFinishing);
        assertEquals("33333333C", prefs().getString("User", ""));
    }

    /** The two passwords must match; too short (5), no digits (6), the same (7). */
    @Test
    public void newPasswordRules() {
        LoginActivity login = signIn("nou", "Temp1234");
        waitFor("new password dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView error = dialog.findViewById(R.id.textViewError);
        newPassword(dialog, "Nueva123", "Nueva124");
        // The mismatch error is read right after the click, while the cases below wait for theirs.
        assertEquals(login.getString(R.string.alert_login_1), error.getText().toString());
        String[][] cases = {{"Ab1", "alert_login_5"}, {"abcdefgh", "alert_login_6"}, {"Temp1234", "alert_login_7"}};
        for (String[] c : cases) {
            newPassword(dialog, c[0], c[0]);
            // The expected message is found by resource name, so the case table can hold plain
            // strings.
            String expected = login.getString(login.getResources().getIdentifier(c[1], "string", login.getPackageName()));
            waitFor(c[1], () -> expected.equals(error.getText().toString()));
            // After each refusal both password fields are empty.
            assertEquals("", Screens.text(dialog, R.id.editTextPassword1) + Screens.text(dialog, R.id.editTextPassword2));
        }
        assertTrue(dialog.isShowing());
        // Nothing reached the store: the old password remains and the flag is still "1".
        assertEquals("Temp1234|1", str(user("nou"), "Password") + "|" + str(user("nou"), "NuevaPassword"));
    }

    private static void newPassword(Dialog dialog, String p1, String p2) {
        ((TextView) dialog.findViewById(R.id.editTextPassword1)).setText(p1);
        ((TextView) dialog.findViewById(R.id.editTextPassword2)).setText(p2);
        dialog.findViewById(R.id.buttonOK).performClick();
    }

    /** The forgotten-password link mails a temporary password that must be changed. */
    @Test
    public void forgottenPasswordMail() {
        LoginActivity login = signInScreen("DEMO", 2, LoginActivity.class).get();
        Screens.type(login, R.id.editTextUser, "ana");
        Screens.tapLink(login.findViewById(R.id.textViewReset));
        // Before mailing, the link asks for confirmation with the passwordr text followed by " ?".
        assertEquals(login.getString(R.string.passwordr) + " ?", Screens.dialogMessage());
        Screens.answer(AlertDialog.BUTTON_POSITIVE);
        waitFor("answer", () -> Screens.dialog() != null);
        assertEquals(login.getString(R.string.alert_reset_ok), Screens.dialogMessage());
        JsonObject mail = server.store().find("Correos", "Login", "ana");
        assertEquals("ana@demo.example", str(mail, "Para"));
        // The mailed password is now the user's password, with NuevaPassword set to "1", so the
        // next sign-in asks for a new one.
        assertEquals(str(mail, "Password") + "|1", str(user("ana"), "Password") + "|" + str(user("ana"), "NuevaPassword"));
    }

    /** No user typed, an unknown user (2), a shared mail (3), no valid mail (4). */
    @Test
    public void forgottenPasswordAnswers() {
        LoginActivity login = signInScreen("DEMO", 2, LoginActivity.class).get();
        Screens.tapLink(login.findViewById(R.id.textViewReset));
        // With no user typed, the link does not ask for confirmation; it shows inputuser straight
        // away.
        assertEquals(login.getString(R.string.inputuser), Screens.dialogMessage());
        Screens.answer(AlertDialog.BUTTON_NEUTRAL);
        // Giving julia marc's address makes the marc case meet a mail shared by two users.
        user("julia").addProperty("Email", "marc@demo.example");
        String[][] cases = {{"nobody", "alert_reset_usuko"}, {"marc", "alert_reset_emaildup"}, {"nou", "alert_reset_emailko"}};
        for (String[] c : cases) {
            Screens.type(login, R.id.editTextUser, c[0]);
            Screens.tapLink(login.findViewById(R.id.textViewReset));
            Screens.answer(AlertDialog.BUTTON_POSITIVE);
            waitFor(c[1], () -> Screens.dialog() != null);
            assertEquals(login.getString(login.getResources().getIdentifier(c[1], "string", login.getPackageName())), Screens.dialogMessage());
            Screens.answer(AlertDialog.BUTTON_NEUTRAL);
        }
        // No case wrote a mail, and marc's password stayed unchanged.
        assertEquals(0, server.store().table("Correos").size());
        assertEquals("Marc12345", str(user("marc"), "Password"));
    }

    /** Change company from the sign-in screen; the settings screen opens with the code. */
    @Test
    public void changeCompany() {
        ActivityController<LoginActivity> login = signInScreen("DEMO", 2, LoginActivity.class);
        Screens.tapLink(login.get().findViewById(R.id.textViewEmpresa));
        assertTrue(login.get().isFinishing());
        // The link clears IP and Server, sets LoginAPP to -1, and keeps BDD and Http.
        assertEquals("||-1|DEMO|true", prefs().getString("IP", "x") + "|" + prefs().getString("Server", "x") + "|"
                + prefs().getInt("LoginAPP", 0) + "|" + prefs().getString("BDD", "") + "|" + prefs().getBoolean("Http", false));
        Screens.back(login, main);
        SettingActivity setting = Screens.open(main, SettingActivity.class).get();
        // Returning to home reopens the settings, where the company code appears with a leading
        // "#".
        assertEquals("#DEMO", Screens.text(setting, R.id.editTextEmpresa));
        assertTrue(((CheckBox) setting.findViewById(R.id.checkBox)).isChecked());
    }

    /** ADFS (LoginAPP 7): the stand-in page, its JSON read back, the user stored. */
    @Test
    public void adfsSignIn() throws Exception {
        // Company SSO with LoginAPP 7 opens the web sign-in screen.
        LoginADFSActivity adfs = signInScreen("SSO", 7, LoginADFSActivity.class).get();
        WebView web = adfs.findViewById(R.id.web);
        waitFor("page", () -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        // The page it loads is served by the local server under /adfs/login.
        assertTrue(url, url.startsWith("http://127.0.0.1:" + server.port() + "/adfs/login"));
        browse(web, url);
        assertTrue(adfs.isFinishing());
        // Once the page's answer is read, the screen finishes with the user and a token stored, as
        // with LoginActivity.
        assertEquals("55555555E", prefs().getString("User", ""));
        assertEquals("laura", str(server.store().owner(prefs().getString("Token", "")), "Login"));
    }

    /** A page without the JSON keeps the web view; no ADFS server gives its message. */
    @Test
    public void adfsRefusals() throws Exception {
        // The Bdds row for SSO now names an ADFS user the store does not hold.
        server.store().find("Bdds", "BDD", "SSO").addProperty("UsuarioADFS", "nobody");
        ActivityController<LoginADFSActivity> screen = signInScreen("SSO", 7, LoginADFSActivity.class);
        LoginADFSActivity adfs = screen.get();
        WebView web = adfs.findViewById(R.id.web);
        waitFor("page", () -> shadowOf(web).getLastLoadedUrl() != null);
        browse(web, shadowOf(web).getLastLoadedUrl());
        // Without a user, the screen stays open with its web view shown and stores nothing.
        assertFalse(adfs.isFinishing());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("", prefs().getString("User", ""));

        // Changing SSO's LoginAPP to 5 before going back changes what the next sign-in attempt
        // finds.
        server.store().find("Bdds", "BDD", "SSO").addProperty("LoginAPP", 5);
        // Back on the web screen, then Screens.back, returns to MainActivity, which opens the
        // sign-in screen again.
        adfs.onBackPressed();
        Screens.back(screen, main);
        waitFor("sign-in screen", () -> shadowOf(main.get()).peekNextStartedActivity() != null);
        LoginADFSActivity again = Screens.open(main, LoginADFSActivity.class).get();
        waitFor("message", () -> Screens.dialog() != null);
        // This time LoginADFSActivity opens, and its message is alert_login_adfs.
        assertEquals(again.getString(R.string.alert_login_adfs), Screens.dialogMessage());
    }

    /** Plays the browser: loads the page from the stand-in and gives the web view its finished page. */
    private static void browse(WebView web, String url) throws Exception {
        String html;
        // The page is fetched over HTTP; HttpURLConnection throws FileNotFoundException on a 404,
        // and that case is given a small page instead.
        try (InputStream in = new URL(url).openStream()) {
            // The "\\A" delimiter reads the whole body as one token; an empty body would make
            // next() throw.
            html = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        } catch (java.io.FileNotFoundException notFound) {
            html = "<html><body>Not found</body></html>";
        }
        // Robolectric's WebView renders nothing, so the activity's client is told directly that
        // the page has finished.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // If the activity evaluated script on finish, its callback gets the page as a JSON string
        // literal, the form evaluateJavascript results take; with no callback nothing is sent
        // back.
        if (shadowOf(web).getLastEvaluatedJavascriptCallback() != null) {
            shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(new JsonPrimitive(html).toString());
        }
    }
}
