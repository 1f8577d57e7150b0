/*
 * Drives the expense filters, the per-user defaults, the chooser (BuscaActivity) and the legend
 * screens under Robolectric, against the stub server that AppTest starts. It reuses GastoTest's
 * static screen helpers, and through the field g its instance helpers that seed expenses and
 * trips. Each test seeds the server store, then moves through the screens by menu clicks and row
 * taps, handing chooser results back by hand. It then checks what the screens show, what the app
 * wrote to its local database and what reached the server store. The numeric row codes given to
 * tapDetail and detail match a row by its Data estado value.
 */
package com.caldadex.gv;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.caldadex.gv.GastoTest.ANA;
import static com.caldadex.gv.GastoTest.chooser;
import static com.caldadex.gv.GastoTest.detail;
import static com.caldadex.gv.GastoTest.eur;
import static com.caldadex.gv.GastoTest.ids;
import static com.caldadex.gv.GastoTest.keepPhoto;
import static com.caldadex.gv.GastoTest.nuevo;
import static com.caldadex.gv.GastoTest.pick;
import static com.caldadex.gv.GastoTest.position;
import static com.caldadex.gv.GastoTest.started;
import static com.caldadex.gv.GastoTest.takePhoto;
import static com.caldadex.gv.GastoTest.tapDetail;
import static com.caldadex.gv.GastoTest.tapText;
import static com.caldadex.gv.GastoTest.total;
import static com.caldadex.gv.Screens.r;
import static com.caldadex.gv.Screens.type;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Expenses: filters, defaults, the chooser's lists and search, the legends. */
@RunWith(RobolectricTestRunner.class)
public class GastoMasTest extends AppTest {
    /** GastoTest's helpers that use the stand-in, bound to this test's stand-in. */
    private final GastoTest g = new GastoTest();

    @Before
    public void noExpenses() {
        // JUnit runs AppTest's startApp before this, so server already exists. g is a plain object
        // that JUnit never prepares, so without this copy its server field would be null. Its
        // noExpenses then empties the Gastos table, just as GastoTest's own setup does.
        g.server = server;
        g.noExpenses();
    }

    /** Opens the filters from the expenses screen's menu. */
    static FiltrosGastosActivity filtros(ActivityController<GastosActivity> gastos) {
        // clickMenuItem only runs the menu handler; the FiltrosGastosActivity it asks for has to
        // be built from the queued intent by started.
        shadowOf(gastos.get()).clickMenuItem(R.id.action_filter);
        return started(gastos.get(), FiltrosGastosActivity.class).get();
    }

    /** Leaves the filters with the up button; the expenses screen reloads when filters changed. */
    static void back(Activity filtros, ActivityController<GastosActivity> gastos, String total) {
        shadowOf(filtros).clickMenuItem(android.R.id.home);
        assertTrue(filtros.isFinishing());
        // Pausing and resuming the list screen plays the return to it, which is when it reloads.
        // waitFor keeps the main looper running until the total text matches.
        gastos.pause().resume();
        waitFor("list total " + total, () -> total(gastos).equals(total));
    }

    /** Taps a date row and sets the date in the picker. */
    static void date(Activity screen, int code, int year, int month, int day) {
        tapDetail(screen, code);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based while callers pass 1 to 12, so March (3) is set as 2.
        picker.updateDate(year, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the picker's date listener, so the row already shows the new date when the
        // caller reads it.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void filtersNarrowMyExpensesAndClearingShowsThemAll() throws Exception {
        // Expense 1 passes every filter below; each other one fails exactly one.
        String[][] misses = {{"Fecha", "20240301"}, {"Fecha", "20240320"}, {"Pais", "FR"}, {"Moneda", "EUR"},
            {"Nota1", "PRJ2"}, {"ContadorViaje", "2"}, {"TarjetaID", "2"}, {"Color", "4"}, {"Tipo", "6"}};
        // i runs from 0 to misses.length inclusive, giving ten expenses with IDs 1 to 10, each 10
        // USD at rate 0.9. That makes Importe 9 each and an unfiltered total of 90; hours 100000
        // to 100009 keep them apart.
        for (int i = 0; i <= misses.length; i++) {
            JsonObject e = g.existing(i + 1, ANA, 2, "20240310", "10000" + i, 10, "USD", 1);
            String[][] keys = {{"Pais", "US"}, {"Nota1", "PRJ1"}, {"DNI_Viaje", ANA}, {"OrigenViaje", "M"},
                {"ContadorViaje", "1"}, {"TarjetaID", "1"}};
            // These keys overwrite what existing() set (Pais ES, TarjetaID 0, ContadorViaje "0"),
            // so expense 1 carries every value picked on the filters below.
            for (String[] kv : keys) e.addProperty(kv[0], kv[1]);
            // Expense i+1 takes miss i in place of one matching value; for example expense 4 gets
            // Pais FR and expense 10 gets Tipo 6.
            if (i > 0) e.addProperty(misses[i - 1][0], misses[i - 1][1]);
        }
        ActivityController<GastosActivity> gastos = g.gastos("ana");
        assertEquals(eur(90), total(gastos));

        FiltrosGastosActivity f = filtros(gastos);
        // The shared Rutinas estado must come through both date pickers unchanged; other tests
        // wait on estado == 2 to know the photo viewer is up.
        int estado = r().estado;
        date(f, 97, 2024, 3, 5);
        date(f, 98, 2024, 3, 15);
        assertEquals("shared state after the dates", estado, r().estado);
        // The picked ids US, USD, PRJ1, 1, 1, 1 and 2 equal expense 1's Pais, Moneda, Nota1,
        // ContadorViaje, TarjetaID, Color and Tipo, so only it can pass.
        String[][] picks = {{"64", "US"}, {"65", "USD"}, {"73", "PRJ1"}, {"74", "1"}, {"63", "1"}, {"99", "1"}, {"100", "2"}};
        for (String[] p : picks) {
            tapDetail(f, Integer.parseInt(p[0]));
            pick(f, p[1]);
        }
        assertEquals(r().hoy("20240305"), detail(f, 97).getDato());
        assertEquals("US · Estados Unidos", detail(f, 64).getDato());
        assertEquals("PRJ1", r().getFiltros().getProyecto());
        // The trip filter is stored as the trip owner's DNI, a slash, then OrigenViaje and
        // ContadorViaje run together: M and 1 give ANA + "/M1".
        assertEquals(ANA + "/M1", r().getFiltros().getViaje());
        // Only expense 1 passes, so the total is 9. The list holds two items: Bar 1 at a position
        // above 0, with the item before it at position 0.
        back(f, gastos, eur(9));
        RecyclerView list = gastos.get().findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(position(list, "Bar 1") > 0);

        f = filtros(gastos);
        // Clearing resets every row at once: the country row goes back to the "all" text and the
        // date row to its bracketed prompt.
        shadowOf(f).clickMenuItem(R.id.action_clear);
        assertEquals(f.getString(R.string.todos), detail(f, 64).getDato());
        assertEquals("(" + f.getString(R.string.inputfecha) + ")", detail(f, 97).getDato());
        back(f, gastos, eur(90));
        assertTrue(r().getFiltros().isEmpty());
    }

    String[] defectos() {
        // Reads ana's row of the local Defectos table in the listed column order, so index 7 is
        // Pais; returns null when she has no row, as after a clear.
        Cursor c = r().db.rawQuery("SELECT Tarjeta, TarjetaD, Nota1, Subproyecto, DNIViaje, ContadorViaje, OrigenViaje, "
                + "Pais, Moneda, Cambio, Origen, TipoTransporte FROM Defectos WHERE Usuario=?", new String[]{ANA});
        String[] row = null;
        if (c.moveToFirst()) {
            row = new String[c.getColumnCount()];
            for (int i = 0; i < row.length; i++) row[i] = c.getString(i);
        }
        c.close();
        return row;
    }

    /**
     * The 320×200 dp screen is too short for the whole defaults list, which the Canary Islands
     * step at the end relies on.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w320dp-h200dp")
    public void defaultsAreSetUsedByANewExpenseAndCleared() throws Exception {
        g.viaje(ANA, 7, r().hoy(), r().hoy());
        g.viaje(ANA, 8, r().hoy(), r().hoy());
        // Trip 8 loses its Motivo, so the first pick chooses a trip with no description before
        // trip 7 replaces it.
        server.store().find("Viajes", "DNI", ANA, "Contador", "8").addProperty("Motivo", "");
        MainActivity main = home("ana");
        main.findViewById(R.id.fab).performClick();
        TiposGastosActivity tipos = started(main, TiposGastosActivity.class).get();
        shadowOf(tipos).clickMenuItem(R.id.action_defaults);
        DefaultsActivity d = started(tipos, DefaultsActivity.class).get();
        // First a trip with no description, then the one kept.
        String[][] picks = {{"74", "8"}, {"74", "7"}, {"63", "1"}, {"73", "PRJ1"}, {"86", "S1"}, {"64", "US"}, {"65", "GBP"}, {"69", "2"}};
        for (String[] p : picks) {
            tapDetail(d, Integer.parseInt(p[0]));
            pick(d, p[1]);
        }
        tapDetail(d, 85);
        type("0.9");
        tapDetail(d, 93);
        type("Barcelona");
        assertEquals("GBP · Libra esterlina", detail(d, 65).getDato());
        // The stored columns in order: card id 1 and its label, project, subproject, trip owner,
        // counter 7 and origin M, country, currency GBP, the typed rate 0.9, Origen Barcelona and
        // TipoTransporte 2.
        assertEquals(Arrays.asList("1", "4000 **** 1111 · Banco Demo", "PRJ1", "S1", ANA, "7", "M", "US", "GBP", "0.9",
                "Barcelona", "2"), Arrays.asList(defectos()));

        shadowOf(d).clickMenuItem(android.R.id.home);
        // Going up from the defaults and choosing type 3 opens a new expense, whose rows should
        // start filled from the saved defaults.
        tapText((RecyclerView) tipos.findViewById(R.id.list), r().tipoGasto(3, tipos));
        ActivityController<GastoActivity> gasto = started(tipos, GastoActivity.class);
        waitFor("defaults shown", () -> detail(gasto.get(), 73) != null && detail(gasto.get(), 73).getDato().startsWith("PRJ1"));
        assertEquals("GBP · Libra esterlina", detail(gasto.get(), 65).getDato());
        // The trip row shows ContadorA, which GastoTest.viaje sets to the counter plus 100 (7
        // gives 107), followed by the Motivo.
        assertEquals("107 · Feria Lyon", detail(gasto.get(), 74).getDato());
        // Saving asks for a receipt photo, and the expense only reaches the server store once the
        // photo viewer's keep action has run.
        gasto.get().findViewById(R.id.fab).performClick();
        takePhoto(gasto);
        waitFor("photo viewer", () -> r().estado == 2);
        keepPhoto(gasto);
        JsonObject e = g.stored(1);
        String[][] sent = {{"TarjetaID", "1"}, {"Tarjeta", "4000 **** 1111"}, {"Nota1", "PRJ1"}, {"Subproyecto", "S1"},
            {"DNI_Viaje", ANA}, {"ContadorViaje", "7"}, {"OrigenViaje", "M"}, {"Pais", "US"}, {"Moneda", "GBP"},
            {"CambioManual", "0.9"}, {"Origen", "Barcelona"}, {"TipoTransporte", "2"}};
        // Each key sent to the server equals the default chosen above; the key name is the
        // assertion message, so a failure names it.
        for (String[] kv : sent) assertEquals(kv[0], kv[1], e.get(kv[0]).getAsString());

        shadowOf(tipos).clickMenuItem(R.id.action_defaults);
        d = started(tipos, DefaultsActivity.class).get();
        // Clearing deletes the row itself, so defectos returns null. The card row falls back to
        // cash and the project row to "none".
        shadowOf(d).clickMenuItem(R.id.action_clear);
        assertEquals(null, defectos());
        assertEquals(d.getString(R.string.metalico), detail(d, 63).getDato());
        assertEquals(d.getString(R.string.ninguno), detail(d, 73).getDato());

        // The Canary Islands switch of the country row (ES) is saved as it is toggled, on a row
        // that scrolling down the short screen brought into view.
        ListView lst = d.findViewById(R.id.listView);
        for (int pos : new int[]{2, 4}) {
            // Selecting position 2, then 4, with the looper idled in between scrolls the short
            // list in steps until position 4 has a child view.
            lst.setSelection(pos);
            shadowOf(getMainLooper()).idle();
        }
        // getChildAt takes a child index, not an adapter position, so the first visible position
        // is subtracted from 4.
        lst.getChildAt(4 - lst.getFirstVisiblePosition()).findViewById(R.id.swCanarias).performClick();
        // Column 7 of the row that the switch alone created is Pais, which reads ES; the single
        // Defectos row has Canarias 1.
        assertEquals("ES|1", defectos()[7] + "|" + r().db.compileStatement("SELECT Canarias FROM Defectos").simpleQueryForString());
    }

    /** A chooser field of expense type 6 whose answers come from GetSubCampoGastoRespuestas (field 2). */
    void campoConRespuestas() {
        JsonObject campo = new JsonObject();
        campo.addProperty("BDD", "DEMO");
        campo.addProperty("Empresa", "B00000001");
        // Each value sits in a one-element row read as values[i][0] and pairs with keys[i]: Tipo
        // 6, Subtipo 0, Campo 2, Seleccion 1, Formato 1, Tamaño 40, Obligatorio 0 and Orden 1.
        int[][] values = {{6}, {0}, {2}, {1}, {1}, {40}, {0}, {1}};
        String[] keys = {"Tipo", "Subtipo", "Campo", "Seleccion", "Formato", "Tamaño", "Obligatorio", "Orden"};
        for (int i = 0; i < keys.length; i++) campo.addProperty(keys[i], values[i][0]);
        JsonObject descripcion = new JsonObject();
        // The only description is in language 3, which becomes the chooser's title below.
        descripcion.addProperty("Idioma", 3);
        descripcion.addProperty("Descripcion", "Purpose");
        JsonArray descripciones = new JsonArray();
        descripciones.add(descripcion);
        campo.add("Descripciones", descripciones);
        server.store().table("SubcamposGasto").add(campo);
    }

    /** The chooser's rows as id=dato. */
    static List<String> rows(BuscaActivity busca) {
        ListView list = busca.findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        // Reads the adapter, not the child views, so rows off the screen count too; a row with an
        // empty id shows as a leading "=".
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Data d = (Data) list.getAdapter().getItem(i);
            rows.add(d.getID() + "=" + d.getDato());
        }
        return rows;
    }

    @Test
    public void theChooserListsSubfieldAnswersAndTheLocalLists() throws Exception {
        campoConRespuestas();
        ActivityController<GastosActivity> gastos = g.gastos("ana");
        ActivityController<GastoActivity> gasto = nuevo(gastos.get(), 6, null);
        // The chooser stops its Volley queue once its answers have arrived: the number of live
        // network threads falls back to the count taken before the tap.
        long before = volleyThreads();
        tapDetail(gasto.get(), 103);
        ActivityController<BuscaActivity> busca = chooser(gasto.get());
        waitFor("queue stopped", () -> volleyThreads() <= before);
        assertEquals("Purpose", busca.get().getSupportActionBar().getTitle().toString());
        // Answers in the user's language (English, 3), else in language 1; an optional field offers "n/a".
        assertEquals(Arrays.asList("=" + busca.get().getString(R.string.na), "V=Visit", "F=Formacion"), rows(busca.get()));
        // pick sends the chooser's result back to the expense screen, which then shows the
        // answer's text rather than its id.
        pick(gasto.get(), busca, "F");
        assertEquals("Formacion", detail(gasto.get(), 103).getDato());
        tapDetail(gasto.get(), 69);
        busca = chooser(gasto.get());
        assertEquals(Arrays.asList("1=" + org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.t1), "2=" + org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.t2),
                "3=" + org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.t3)), rows(busca.get()));
        pick(gasto.get(), busca, "2");
        assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.t2), detail(gasto.get(), 69).getDato());

        FiltrosGastosActivity f = filtros(gastos);
        List<String> tipos = new ArrayList<>();
        for (int i = 1; i <= 12; i++) tipos.add(String.valueOf(i)); // type 13 is hidden in the seed
        // Each entry pairs a filter row code with the ids its chooser must list in order: the
        // countries, the currencies, colors 1, 3 and 4, and types 1 to 12.
        Object[][] lists = {{64, Arrays.asList("US", "FR", "PT", "GB", "ES")}, {65, Arrays.asList("USD", "EUR", "GBP")},
            {99, Arrays.asList("1", "3", "4")}, {100, tipos}};
        for (Object[] l : lists) {
            tapDetail(f, (Integer) l[0]);
            busca = chooser(f);
            assertEquals("list " + l[0], l[1], ids(busca.get()));
            // The second id of each list is picked: FR, EUR, colour 3 and type 2.
            pick(f, busca, ((List<?>) l[1]).get(1).toString());
        }
        // On the filters the currency row shows only the name, Euro, and the color row shows the
        // legend text for color 3.
        assertEquals("Euro", detail(f, 65).getDato());
        assertEquals(f.getString(R.string.legend_fi), detail(f, 99).getDato());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w320dp-h200dp")
    public void theSearchBoxNarrowsTheChooser() throws Exception {
        campoConRespuestas();
        ActivityController<GastosActivity> gastos = g.gastos("ana");
        FiltrosGastosActivity f = filtros(gastos);
        tapDetail(f, 64);
        ActivityController<BuscaActivity> paises = chooser(f);
        // Scrolled down the short screen to its last row (Spain), the list shows that row's label.
        ListView lst = paises.get().findViewById(R.id.listView);
        // Scrolled in two steps as in the defaults test, so that position 4, the last country, is
        // laid out as a child.
        for (int pos : new int[]{2, 4}) {
            lst.setSelection(pos);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(lst.getChildAt(4 - lst.getFirstVisiblePosition()).findViewById(R.id.tvT).isShown());
        // Outside search mode a local list is read again from the table, by country name.
        ((EditText) paises.get().findViewById(R.id.editTextSearch)).setText("uni");
        assertEquals(Arrays.asList("US", "GB"), ids(paises.get()));
        pick(f, paises, "GB");
        assertEquals("GB · Reino Unido", detail(f, 64).getDato());

        // In search mode the rows already loaded are narrowed in memory, and a pick takes the row shown.
        ActivityController<GastoActivity> gasto = nuevo(gastos.get(), 6, null);
        tapDetail(gasto.get(), 103);
        ActivityController<BuscaActivity> busca = chooser(gasto.get());
        EditText box = busca.get().findViewById(R.id.editTextSearch);
        // Clicking the box first puts the chooser in search mode, so the typed text filters the
        // rows already loaded.
        box.performClick();
        box.setText("vis");
        assertEquals(Arrays.asList("V"), ids(busca.get()));
        // The search button clears the narrowing and shows every loaded row again, the empty "n/a"
        // id included.
        busca.get().findViewById(R.id.imageButtonSearch).performClick();
        assertEquals(Arrays.asList("", "V", "F"), ids(busca.get()));
        busca.get().findViewById(R.id.imageButtonSearch).performClick();
        // After a second click on the button, "FORM" still narrows to F, so the match ignores
        // case.
        box.setText("FORM");
        assertEquals(Arrays.asList("F"), ids(busca.get()));
        pick(gasto.get(), busca, "F");
        assertEquals("Formacion", detail(gasto.get(), 103).getDato());
    }

    static List<String> legend(LeyendaActivity leyenda) {
        // Each legend row is an Opcion, and its title is what the user reads.
        ListView list = leyenda.findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(((Opcion) list.getAdapter().getItem(i)).getTitulo());
        return rows;
    }

    static List<String> strings(int... ids) {
        List<String> texts = new ArrayList<>();
        // Resolves each string id in the test application's resources, so expected texts follow
        // the same locale as the screens.
        for (int id : ids) texts.add(org.robolectric.RuntimeEnvironment.getApplication().getString(id));
        return texts;
    }

    @Test
    public void eachScreensLegendShowsItsRows() throws Exception {
        // The expenses' legend, eleven rows; its tail from proyectoa onward is reused in the
        // approval legend.
        int[] gastos = {R.string.legend_ok, R.string.fotoi, R.string.legend_ocr, R.string.buit, R.string.proyectoa,
            R.string.viajea, R.string.gastor, R.string.factura, R.string.gastoi, R.string.legend_pt, R.string.legend_em};
        int[] alertas = {R.string.buit, R.string.legend_alerta_dup, R.string.legend_alerta_imp, R.string.legend_alerta_fes,
            R.string.legend_alerta_dis, R.string.buit};
        List<String> aprobarGastos = strings(R.string.igiv, R.string.igmiv, R.string.igivcero);
        aprobarGastos.addAll(strings(alertas));
        // The approval legend for expenses: three approval rows, the six alert rows, then the
        // expenses' rows from index 4 (proyectoa) to the end, seven rows.
        aprobarGastos.addAll(strings(gastos).subList(4, gastos.length));
        List<String> aprobarInformes = strings(R.string.legend_aprobar_informes_1, R.string.legend_aprobar_informes_3);
        aprobarInformes.addAll(strings(alertas));
        aprobarInformes.add(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.proyectoa));
        List<String> viajeros = strings(R.string.incidenciasc, R.string.viajerosm, R.string.viajero, R.string.buit,
                R.string.soltrans, R.string.solalo, R.string.solal, R.string.solpark);
        List<String> viajes = strings(R.string.legend_misviajes_1, R.string.legend_misviajes_2, R.string.legend_misviajes_3,
                R.string.legend_misviajes_4, R.string.legend_misviajes_5, R.string.legend_misviajes_6, R.string.buit);
        // The trips legend is its own seven rows followed by the whole travellers' legend.
        viajes.addAll(viajeros);

        MainActivity main = home("marc");
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Drawer item, screen, tab, the rows of the legend it opens (code = base + tab).
        Object[][] callers = {
            {R.id.nav_gastos, GastosActivity.class, 0, strings(gastos)},
            {R.id.nav_informes, InformesActivity.class, 0, strings(R.string.legend_misinformes_4, R.string.legend_misinformes_2,
                R.string.legend_misinformes_1, R.string.legend_misinformes_3, R.string.buit, R.string.proyectoa)},
            {R.id.nav_informes, InformesActivity.class, 1, aprobarInformes},
            {R.id.nav_anticipos, AnticiposActivity.class, 0, strings(R.string.gests, R.string.gestn, R.string.gestd,
                R.string.buit, R.string.proyectoa, R.string.viajea)},
            {R.id.nav_anticipos, AnticiposActivity.class, 1, strings(R.string.proyectoa, R.string.viajea)},
            {R.id.nav_viajes, ViajesActivity.class, 0, viajes},
            {R.id.nav_viajes, ViajesActivity.class, 1, viajeros},
            {R.id.nav_estadisticas, LiquidacionesActivity.class, 0, strings(R.string.antdev, R.string.pagada)}};
        // Each caller opens a fresh screen from the same home screen's drawer, selects the tab
        // when it is not the first, and opens the legend from the about item.
        for (Object[] c : callers) {
            main.onNavigationItemSelected(nav.getMenu().findItem((Integer) c[0]));
            @SuppressWarnings("unchecked")
            Activity screen = started(main, (Class<? extends Activity>) c[1]).get();
            // Tab 0 is shown on opening, so only later tabs need selecting.
            if ((Integer) c[2] > 0) ((TabLayout) screen.findViewById(R.id.sliding_tabs)).getTabAt((Integer) c[2]).select();
            shadowOf(screen).clickMenuItem(R.id.action_about);
            // The message names the screen class and tab, so a failing row says which legend
            // differs.
            assertEquals(c[1] + " tab " + c[2], c[3], legend(started(screen, LeyendaActivity.class).get()));
        }
        // InformeActivity passes 12 for one's own report (the expenses' legend) and 13 for one being approved.
        int[][] informe = {{12}, {13}};
        List<?>[] expected = {strings(gastos), aprobarGastos};
        for (int i = 0; i < informe.length; i++) {
            // Built from an intent that carries only the leyenda extra, so the rows depend on that
            // number alone: 12 gives the expenses' legend, 13 the approval one.
            android.content.Intent intent = new android.content.Intent(main, LeyendaActivity.class).putExtra("leyenda", informe[i][0]);
            assertEquals(expected[i], legend(org.robolectric.Robolectric.buildActivity(LeyendaActivity.class, intent).setup().get()));
        }
    }
}
