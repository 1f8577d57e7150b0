/*
 * Drives MainActivity under Robolectric against the inherited test server, checking start-up
 * routing, master data copied into the local database and preferences, the drawer's user and
 * company pickers, the home list and its links, logout, and the dialogs for token, company and
 * version errors. Each test first prepares server rows or preferences, then builds the activity,
 * waits with waitFor for replies that arrive asynchronously, and reads results from views, the
 * shared Rutinas database and the preferences. The private helpers at the end wrap the recurring
 * steps: storing company settings, picking drawer entries, adding pending rows, reading home rows
 * and checking started intents or blocking dialogs.
 */
package com.caldadex.gv;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric runs each test on the JVM with a simulated Android framework; server, prefs, waitFor
 * and the sign-in helpers are inherited, since they are not declared here.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    @Test
    public void firstStartOpensSettings() {
        // A fresh start with no settings stored; setup() runs create, start and resume before next
        // inspects where MainActivity went.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        next(main, SettingActivity.class);
    }

    /** After the company is set, colours, logo, countries and currencies reach GV.db and the screen. */
    @Test
    public void masterDataReachDatabaseAndScreen() {
        // peekNextStartedActivity leaves the intent in place, so the getNextStartedActivity near
        // the end can still consume and check it.
        ActivityController<MainActivity> main = companySet("DEMO", 2);
        waitFor("sign-in screen", () -> shadowOf(main.get()).peekNextStartedActivity() != null);
        // Colour preferences are hex strings without '#'; the toolbar check below expects the same
        // two colours with alpha FF in front.
        assertEquals("1565C0", prefs().getString("Color", ""));
        assertEquals("0D47A1", prefs().getString("ColorDark", ""));
        // Five countries and the GBP symbol show that the Paises and Monedas tables were filled
        // from the server.
        assertEquals(5, count("Paises"));
        assertEquals("España", scalar("SELECT Nombre FROM Paises WHERE Pais='ES'"));
        assertEquals("£", scalar("SELECT Abreviatura FROM Monedas WHERE Moneda='GBP'"));
        // Decoding the logo blob of type L and getting width 16 proves the bytes form a real
        // image, not just a non-empty column; try-with-resources closes the cursor.
        try (Cursor c = Rutinas.getInstance().db.rawQuery("SELECT Imagen FROM Imagenes WHERE Tipo='L'", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(16, BitmapFactory.decodeByteArray(c.getBlob(0), 0, c.getBlob(0).length).getWidth());
        }
        // The toolbar background is a gradient whose colour array holds ColorDark first and then
        // Color.
        GradientDrawable bar = (GradientDrawable) ((Toolbar) main.get().findViewById(R.id.toolbar)).getBackground();
        assertArrayEquals(new int[]{0xFF0D47A1, 0xFF1565C0}, bar.getColors());
        assertEquals(LoginActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        // The stored logo shows in the drawer on the next start.
        main.pause().stop().destroy();
        // A second activity built after the first is destroyed can only show the logo by reading
        // it back from the database.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(((android.widget.ImageView) again.findViewById(R.id.imageLogo)).getDrawable() != null);
    }

    /** The acting user and the company are chosen in the drawer; IsAll fills the tables. */
    @Test
    public void chooseUserAndCompany() {
        // At this point marc acts for Demo Viajes SL, and the one SubcamposGasto row is there to
        // be removed by the later company switch.
        MainActivity main = home("marc");
        assertEquals("Marc Soler", ((Button) main.findViewById(R.id.buttonUsers)).getText().toString());
        assertEquals("Demo Viajes SL", ((Button) main.findViewById(R.id.buttonEmpresas)).getText().toString());
        assertEquals(1, count("SubcamposGasto"));

        // Choosing Ana makes her the acting user; the wait needs the company button, her ID in the
        // config and the progress bar hidden, because the reply arrives asynchronously.
        pick(main, R.id.buttonUsers, R.id.listViewUsuarios, "Ana Puig");
        waitFor("Ana's company", () -> "Demo Viajes SL".equals(Screens.text(main, R.id.buttonEmpresas))
                && "11111111A".equals(Rutinas.getInstance().getConfig().getUser().getID()) && !main.findViewById(R.id.progressBar).isShown());
        // The total line ending in " GBP" shows that the home totals were recomputed in the new
        // company's currency.
        pick(main, R.id.buttonEmpresas, R.id.listViewEmpresas, "Demo UK Ltd");
        waitFor("home in GBP", () -> Screens.text(main, R.id.textViewT).endsWith(" GBP"));

        assertEquals("Ana Puig", Screens.text(main, R.id.buttonUsers));
        // The chosen company is persisted by its tax code under the Empresa key.
        assertEquals("B00000002", prefs().getString("Empresa", ""));
        assertEquals("Libra esterlina", Rutinas.getInstance().getConfig().getMoneda().getNombre());
        assertEquals("Reino Unido", Rutinas.getInstance().getConfig().getMoneda().getNombrePais());
        assertTrue(Rutinas.getInstance().getConfig().getUser().getAccesoAnticipos());
        assertFalse(Rutinas.getInstance().getConfig().getUser().getAccesoViajes());
        // The menu follows the rights just checked: Viajes and Estadisticas are hidden, while
        // Anticipos stays visible and nav_add enabled.
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertFalse(menu.findItem(R.id.nav_viajes).isVisible());
        assertFalse(menu.findItem(R.id.nav_estadisticas).isVisible());
        assertTrue(menu.findItem(R.id.nav_anticipos).isVisible() && menu.findItem(R.id.nav_add).isEnabled());
        // The load for the UK company replaced the tables: no subfields, three fields, thirteen
        // expense types with type 13 hidden ("1", since scalar returns text), and labels in a
        // second language.
        assertEquals(0, count("SubcamposGasto"));
        assertEquals(3, count("CamposGasto"));
        assertEquals(13, count("TiposGasto"));
        assertEquals("1", scalar("SELECT Oculto FROM TiposGasto WHERE Tipo=13"));
        assertEquals("Projecte", scalar("SELECT Idioma2 FROM Etiquetas WHERE Etiqueta='Proyecto'"));
    }

    /** Stale defaults are cleared, ForzarLogin and a user without companies. */
    @Test
    public void userAndCompanyRules() {
        // A default card and project that the company no longer has are cleared by IsAll, here on
        // a start after a schema upgrade: master data first, then on to the user's home.
        signedIn("ana");
        // Building with create() alone leaves a gap before start() in which the upgrade flag and
        // the stale defaults row are put in place.
        prefs().edit().putString("Empresa", "B00000001").commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
        Rutinas.getInstance().sql.setIsAlter(true);
        // The row holds a card code and a project code the company lacks, each with its
        // description.
        Rutinas.getInstance().db.execSQL("INSERT INTO Defectos (Usuario, Empresa, Tarjeta, TarjetaD, Nota1, Nota1D) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{"11111111A", "B00000001", "VISA-OLD", "Visa", "P-OLD", "Old project"});
        main.start().resume().visible();
        waitFor("home", () -> !Screens.text(main.get(), R.id.textViewT).isEmpty());
        String metalico = main.get().getString(R.string.metalico);
        String ninguno = main.get().getString(R.string.ninguno);
        // Once cleared, both codes are empty and the descriptions fall back to the cash and none
        // strings, so the joined value reads "|cash||none" in the app's language.
        assertEquals("|" + metalico + "||" + ninguno, scalar("SELECT Tarjeta || '|' || TarjetaD || '|' || Nota1 || '|' || Nota1D FROM Defectos"));

        // Acting for a user who must sign in again leads to the sign-in screen.
        MainActivity home = home("marc");
        // Choosing Julia ends at the sign-in screen and empties the stored User; reading it with
        // default "x" makes an absent key fail the check.
        pick(home, R.id.buttonUsers, R.id.listViewUsuarios, "Julia Vidal");
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", prefs().getString("User", "x"));

        // A user with no company gets the message.
        server.store().find("Usuarios", "Login", "ana").add("Empresas", new JsonArray());
        // Ana's server record now has an empty Empresas array, so the next start finds no company
        // to load.
        signedIn("ana");
        MainActivity none = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("message", () -> Screens.dialog() != null);
        assertEquals(none.getString(R.string.empresai), Screens.dialogMessage());
    }

    /** The pending items and their total; each row and each drawer item opens its module. */
    @Test
    @Config(qualifiers = "w480dp-h1280dp")
    public void homeListOpensModules() {
        // Empties the four area tables so that only the rows added below are counted.
        for (String table : new String[]{"Gastos", "Anticipos", "Informes", "Viajes"}) {
            while (server.store().table(table).size() > 0) server.store().table(table).remove(0);
        }
        // An expense with amount 120.5 and Ilegible set, a report with Color 2 for user 11111111A,
        // and a trip with Color 3.
        pending("Gastos", "22222222B", 4, "\"Importe\": 120.5, \"Ilegible\": 1");
        pending("Informes", "11111111A", 2, "");
        pending("Viajes", "22222222B", 3, "");
        MainActivity main = home("marc");
        // The total is the pending expense amount formatted with Rutinas' dec2 formatter, followed
        // by the currency.
        assertEquals(Rutinas.getInstance().dec2.format(120.5) + " EUR", Screens.text(main, R.id.textViewT));
        RecyclerView list = main.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        // The tall-screen qualifier lets all six rows be bound; row() reads headers by their date
        // text and items as title plus count, giving three header and item pairs.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) rows.add(row(list, i));
        assertEquals(Arrays.asList(s(main, R.string.gastos), s(main, R.string.fotoi) + " 1", s(main, R.string.aprova),
                s(main, R.string.informe) + " 1", s(main, R.string.viajes), s(main, R.string.legend_misviajes_3) + " 1"), rows);

        // Positions 1, 3 and 5 are the item rows; only the report row opens its screen with
        // enAprobacion true.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertOpens(main, GastosActivity.class, false);
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertOpens(main, InformesActivity.class, true);
        list.findViewHolderForAdapterPosition(5).itemView.performClick();
        assertOpens(main, ViajesActivity.class, false);

        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // items and screens are parallel arrays: each drawer item must start the screen at the
        // same index, with enAprobacion false.
        int[] items = {R.id.nav_gastos, R.id.nav_anticipos, R.id.nav_informes, R.id.nav_viajes, R.id.nav_estadisticas, R.id.nav_add};
        Class<?>[] screens = {GastosActivity.class, AnticiposActivity.class, InformesActivity.class, ViajesActivity.class,
                LiquidacionesActivity.class, TiposGastosActivity.class};
        for (int i = 0; i < items.length; i++) {
            menu.performIdentifierAction(items[i], 0);
            assertOpens(main, screens[i], false);
        }
    }

    /** The drawer's exit ends the session at the service and opens the sign-in screen. */
    @Test
    public void logoutOpensSignIn() {
        MainActivity main = home("ana");
        // The token is read before exiting, because the exit empties it in the preferences.
        String token = prefs().getString("Token", "");
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_exit, 0);
        waitFor("sign-in screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // owner returning null shows the service no longer links the token to any user.
        assertNull(server.store().owner(token));
        // Each key is read with default "x", so the joined string is empty only if all three keys
        // are present and empty.
        assertEquals("", prefs().getString("User", "x") + prefs().getString("Token", "x") + prefs().getString("Empresa", "x"));
    }

    /** A token the service no longer knows (11) or a company withdrawn (12). */
    @Test
    public void expiredTokenLeadsToSignIn() {
        signedIn("ana");
        // Signing the token out at the server before the start makes the service answer with code
        // 11.
        server.store().signOut(prefs().getString("Token", ""));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("message", () -> Screens.dialog() != null);
        assertEquals(main.getString(R.string.alert_login_11), Screens.dialogMessage());
        // The neutral button closes the message and leads to the sign-in screen with User emptied.
        Screens.answer(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", prefs().getString("User", "x"));

        MainActivity home = home("ana");
        // Limiting Ana's server companies to B00000001 makes the switch to the UK company come
        // back as withdrawn, code 12.
        JsonArray empresas = new JsonArray();
        empresas.add("B00000001");
        server.store().find("Usuarios", "Login", "ana").add("Empresas", empresas);
        pick(home, R.id.buttonEmpresas, R.id.listViewEmpresas, "Demo UK Ltd");
        waitFor("message", () -> Screens.dialog() != null);
        assertEquals(home.getString(R.string.alert_login_12), Screens.dialogMessage());
        Screens.answer(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** A newer version (1) only informs; the home screen stays. */
    @Test
    public void newerVersionInforms() {
        // A latest version of 1.1 makes the service answer with code 1, which is only a notice.
        server.store().find("Versiones", "SO", "Android").addProperty("Ultima", "1.1");
        MainActivity main = home("ana");
        waitFor("message", () -> Screens.dialog() != null);
        assertEquals(main.getString(R.string.alert_app_1), Screens.dialogMessage());
        Screens.answer(AlertDialog.BUTTON_NEUTRAL);
        // After the answer the activity is not finishing and the menu is still enabled.
        assertFalse(main.isFinishing());
        assertTrue(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_gastos).isEnabled());
    }

    /** A version older than the minimum (2) or not recognised (3) only lets the user close. */
    @Test
    public void oldOrUnknownVersionBlocks() {
        // A minimum of 1.5 makes the service answer with code 2.
        server.store().find("Versiones", "SO", "Android").addProperty("Minima", "1.5");
        MainActivity main = home("ana");
        assertBlocked(main, R.string.alert_app_2);

        // With the minimum back at 1.0, the version name "beta" gives code 3; assertBlocked has
        // reset the recorded dialogs, so the first dialog cannot satisfy this wait.
        server.store().find("Versiones", "SO", "Android").addProperty("Minima", "1.0");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "beta";
        assertBlocked(home("ana"), R.string.alert_app_3);
    }

    // ---- helpers

    /** The settings SettingActivity stores for a '#' company code, then MainActivity as the launcher starts it. */
    private ActivityController<MainActivity> companySet(String bdd, int loginApp) {
        // The test server's local address and port, POSTMAN, the database code, Http on and the
        // login mode.
        prefs().edit().putString("IP", "127.0.0.1:" + server.port()).putString("Server", "POSTMAN").putString("BDD", bdd)
                .putBoolean("Http", true).putInt("LoginAPP", loginApp).commit();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Opens the drawer list under the button and taps the entry with that text. */
    private static void pick(MainActivity main, int button, int listId, String text) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout_main)).openDrawer(GravityCompat.START, false);
        // Idling the main looper lets the drawer finish opening before the button is tapped, so
        // the list can show.
        shadowOf(getMainLooper()).idle();
        main.findViewById(button).performClick();
        ListView list = main.findViewById(listId);
        assertTrue(list.isShown());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(text)) {
                // performItemClick needs a view; a fresh one from the adapter serves the click
                // listener, and the position doubles as the id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // Fails with the missing text instead of returning without a click.
        throw new AssertionError(text + " not in the list");
    }

    /** A row of another area's table that the home counters count (Color 2 to approve, 3 denied, 4 to close). */
    private void pending(String table, String dni, int color, String more) {
        // The JSON row is built by string concatenation; more is appended after a comma only when
        // non-empty, e.g. {"BDD": "DEMO", ..., "Color": 4, "Importe": 120.5, "Ilegible": 1}.
        server.store().table(table).add(com.google.gson.JsonParser.parseString("{\"BDD\": \"DEMO\", \"Empresa\": \"B00000001\", \"DNI\": \""
                + dni + "\", \"Color\": " + color + (more.isEmpty() ? "" : ", " + more) + "}"));
    }

    /**
     * A row with non-empty date text is a header and returns that text; otherwise title and count
     * joined by a space, e.g. the fotoi text plus " 1". The row must already be bound, or the view
     * holder is null.
     */
    private static String row(RecyclerView list, int i) {
        android.view.View item = list.findViewHolderForAdapterPosition(i).itemView;
        String header = ((android.widget.TextView) item.findViewById(R.id.textViewFecha)).getText().toString();
        return header.isEmpty() ? ((android.widget.TextView) item.findViewById(R.id.tvT)).getText() + " "
                + ((android.widget.TextView) item.findViewById(R.id.tvD)).getText() : header;
    }

    private static String s(MainActivity main, int id) {
        return main.getString(id);
    }

    /**
     * Consumes the last started intent and checks its target class and the enAprobacion extra,
     * which counts as false when absent.
     */
    private static void assertOpens(MainActivity main, Class<?> screen, boolean enAprobacion) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(enAprobacion, intent.getBooleanExtra("enAprobacion", false));
    }

    /**
     * A blocking dialog cannot be cancelled and shows only the negative button, so the user can
     * only close.
     */
    private static void assertBlocked(MainActivity main, int message) {
        waitFor("message", () -> Screens.dialog() != null);
        AlertDialog dialog = Screens.dialog();
        assertEquals(main.getString(message), Screens.dialogMessage());
        assertFalse(shadowOf(dialog).isCancelable());
        assertTrue(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isShown() || dialog.getButton(AlertDialog.BUTTON_POSITIVE).isShown());
        // Clears the recorded dialogs so that a later wait in the same test does not find this
        // one.
        ShadowAlertDialog.reset();
    }

    /**
     * Counts the rows of a table in the app's shared database.
     */
    private long count(String table) {
        return DatabaseUtils.queryNumEntries(Rutinas.getInstance().db, table);
    }

    /**
     * Returns the first column of the first row as text; a query with no rows makes stringForQuery
     * throw.
     */
    private String scalar(String sql) {
        return DatabaseUtils.stringForQuery(Rutinas.getInstance().db, sql, null);
    }
}
