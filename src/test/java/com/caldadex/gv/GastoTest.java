/*
 * Exercises the expense screens from end to end under Robolectric. It covers choosing a type,
 * filling and saving a new expense, taking and keeping a receipt photo, editing and rejecting
 * existing expenses, listing by day with totals, deleting and the totals screen. The static
 * helpers drive screens through their adapters and menus: started pulls a queued intent and builds
 * its activity, detail and tapDetail find a row by its Data estado code, and pick hands a
 * chooser's result back to its caller. The instance helpers seed the server store with expenses
 * and trips and read back what the app sent; GastoMasTest uses both kinds.
 */
package com.caldadex.gv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static com.caldadex.gv.Screens.answer;
import static com.caldadex.gv.Screens.r;
import static com.caldadex.gv.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Expenses: choosing the type, creating, photos, editing, listing, deleting. */
@RunWith(RobolectricTestRunner.class)
public class GastoTest extends AppTest {

    /** The expense tests add the expenses they need to an empty table. */
    @Before
    public void noExpenses() {
        while (server.store().table("Gastos").size() > 0) server.store().table("Gastos").remove(0);
    }

    // ---- helpers shared by the expense tests

    /** Starts the activity the given one started last and keeps its controller. */
    static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
        // Started intents are kept in one queue for all activities: skip those of other screens.
        Intent intent;
        // getNextStartedActivity removes each intent it returns, so the intents skipped here are
        // gone for any later call.
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName())));
        // With no match, the latest alert dialog's message goes into the failure, since a screen
        // may show a dialog instead of starting the next one.
        if (intent == null) {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            fail("expected " + type.getSimpleName() + " to start" + (d == null ? "" : "; dialog: " + shadowOf(d).getMessage()));
        }
        // setup takes the activity through create, start, post-create, resume and visible, so the
        // controller returned holds a live screen.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The expense screen's detail row with that code, or null. */
    static Data detail(Activity gasto, int code) {
        ListView list = gasto.findViewById(R.id.listView);
        // The null adapter check lets detail be polled by waitFor before the screen has filled its
        // list; it returns null then.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Data d = (Data) list.getAdapter().getItem(i);
            if (d.getEstado() == code) return d;
        }
        return null;
    }

    /** Taps the detail row with that code. */
    static void tapDetail(Activity gasto, int code) {
        ListView list = gasto.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Data) list.getAdapter().getItem(i)).getEstado() == code) {
                // performItemClick needs a row view; getView with no view to reuse builds one, so
                // the row need not be on screen.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return;
            }
        }
        fail("no detail row " + code);
    }

    /** Taps a detail row that opens BuscaActivity and picks the chooser row whose id is given. */
    static void choose(ActivityController<GastoActivity> gasto, int code, String id) {
        tapDetail(gasto.get(), code);
        pick(gasto.get(), id);
    }

    /** The chooser (BuscaActivity) that the screen opened for a result, with its list loaded. */
    static ActivityController<BuscaActivity> chooser(Activity from) {
        ActivityController<BuscaActivity> busca = started(from, BuscaActivity.class);
        // The progress bar goes GONE once the chooser has loaded its rows, whether these are read
        // locally or fetched.
        waitFor("chooser list", () -> busca.get().findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return busca;
    }

    /** The ids of the rows the chooser shows, in order. */
    static List<String> ids(BuscaActivity busca) {
        ListView list = busca.findViewById(R.id.listView);
        List<String> ids = new java.util.ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            ids.add(((Data) list.getAdapter().getItem(i)).getID());
        }
        return ids;
    }

    /** Picks the row of the chooser the screen opened whose id is given, and hands the answer back. */
    static void pick(Activity from, String id) {
        pick(from, chooser(from), id);
    }

    static void pick(Activity from, ActivityController<BuscaActivity> busca, String id) {
        ListView list = busca.get().findViewById(R.id.listView);
        // The row's adapter position is also passed as its item id to performItemClick.
        int i = ids(busca.get()).indexOf(id);
        if (i < 0) fail("no chooser row " + id + " in " + ids(busca.get()));
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        // Robolectric does not deliver a finished activity's result to its caller. The chooser's
        // result code and intent are therefore handed over here, with the chooser's own intent as
        // the request it answers.
        shadowOf(from).receiveResult(busca.get().getIntent(), shadowOf(busca.get()).getResultCode(),
                shadowOf(busca.get()).getResultIntent());
    }

    /** The camera app's part: answers Camera2Activity's capture request with a small bitmap. */
    static void takePhoto(ActivityController<GastoActivity> gasto) {
        ActivityController<Camera2Activity> camera = started(gasto.get(), Camera2Activity.class);
        // Camera2Activity asks the system for an ACTION_IMAGE_CAPTURE; the answer puts a 64×48
        // ARGB bitmap in the "data" extra, the thumbnail form that action returns.
        Intent capture = shadowOf(camera.get()).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        shadowOf(camera.get()).receiveResult(capture, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
        // The camera screen finishes as soon as it has the picture; resuming the expense screen
        // lets it go on with the capture.
        assertTrue(camera.get().isFinishing());
        gasto.pause().resume();
    }

    /** Lays out a RecyclerView tall enough for all rows; the position of the visible row showing the text. */
    static int position(RecyclerView list, String text) {
        // An exact layout 40000 px tall gives every row a view holder, so
        // findViewHolderForAdapterPosition also finds rows past the first screenful.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 40000);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // Rows whose item view is hidden are skipped; the first match wins, and -1 means no
            // visible row shows the text.
            if (holder != null && holder.itemView.getVisibility() == View.VISIBLE && shows(holder.itemView, text)) return i;
        }
        return -1;
    }

    /** Taps the visible row of a RecyclerView that shows that text. */
    static void tapText(RecyclerView list, String text) {
        int i = position(list, text);
        if (i < 0) fail("no row shows " + text);
        list.findViewHolderForAdapterPosition(i).itemView.performClick();
    }

    static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            // Only visible TextViews whose whole text equals the target, ignoring case, match; a
            // ViewGroup matches when any child does.
            return view.getVisibility() == View.VISIBLE && ((TextView) view).getText().toString().equalsIgnoreCase(text);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) if (shows(group.getChildAt(i), text)) return true;
        }
        return false;
    }

    static int count(String table) {
        android.database.Cursor c = r().db.rawQuery("SELECT count(*) FROM " + table, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /** From a screen with the add button: picks the type (and the subtype, if given). */
    static ActivityController<GastoActivity> nuevo(Activity from, int tipo, String subtipo) {
        from.findViewById(R.id.fab).performClick();
        TiposGastosActivity tipos = started(from, TiposGastosActivity.class).get();
        RecyclerView list = tipos.findViewById(R.id.list);
        // The type list shows localized names, taken here from r().tipoGasto. When a subtype is
        // given, the same list then shows subtypes, tapped by their text.
        tapText(list, r().tipoGasto(tipo, tipos));
        if (subtipo != null) tapText(list, subtipo);
        return started(tipos, GastoActivity.class);
    }

    JsonObject stored(int id) {
        // Finds the expense by its ID in the server store and returns null once it is deleted,
        // which the delete waits rely on.
        return server.store().find("Gastos", "ID", String.valueOf(id));
    }

    /** An expense of the user already in the stand-in, with every key the app sends. */
    JsonObject existing(int id, String dni, int tipo, String fecha, String hora, double total, String moneda, int color) {
        JsonObject g = new JsonObject();
        g.addProperty("ID", id);
        g.addProperty("BDD", "DEMO");
        g.addProperty("Empresa", "B00000001");
        g.addProperty("DNI", dni);
        g.addProperty("Informe", 0);
        g.addProperty("Color", color);
        // Every text key starts empty and every numeric key at 0; later addProperty calls replace
        // a key, so Cambio is first 0 and then the rate.
        for (String key : new String[]{"DNI_Viaje", "OrigenViaje", "Descripcion", "EmpresaVisitada", "FotoSalida_Stamp",
                "FotoLlegada_Stamp", "Tarjeta", "Origen", "Destino", "Nota1", "Nota2", "NIFEstablecimiento",
                "NumeroFactura", "CodigoPostal", "Poblacion", "Subproyecto"}) g.addProperty(key, "");
        for (String key : new String[]{"KmsSalida", "KmsLlegada", "KmsTotal", "BaseImponible2", "PorcentajeIva2",
                "ImporteIva2", "BaseImponible3", "PorcentajeIva3", "ImporteIva3", "CambioManual", "PorcentajeIva",
                "ImporteIva", "TarjetaID", "Cambio"}) g.addProperty(key, 0);
        g.addProperty("Tipo", String.valueOf(tipo));
        g.addProperty("Fecha", fecha);
        g.addProperty("Hora", hora);
        g.addProperty("Total", total);
        g.addProperty("BaseImponible", total);
        g.addProperty("Moneda", moneda);
        // Any currency other than EUR takes rate 0.9. Importe is rounded to cents: 20 USD gives
        // 18.0 and 10 USD gives 9.0.
        g.addProperty("Cambio", moneda.equals("EUR") ? 1 : 0.9);
        g.addProperty("Importe", Math.round(total * (moneda.equals("EUR") ? 1 : 0.9) * 100) / 100.0);
        for (String key : new String[]{"ContadorViaje", "Invitados", "Canarias", "Subtipo"}) g.addProperty(key, "0");
        for (String key : new String[]{"IvaIncluido", "EntradaManual", "TipoTransporte", "TicketFactura", "Noches"}) {
            g.addProperty(key, "1");
        }
        g.addProperty("Ruta", "0");
        g.addProperty("Pais", "ES");
        // "Bar <id>" is the text the list tests tap or look for to find this expense's row.
        g.addProperty("RazonSocial", "Bar " + id);
        g.add("Subgastos", new com.google.gson.JsonArray());
        server.store().table("Gastos").add(g);
        return g;
    }

    /** A trip of the user in the stand-in's trips table. */
    void viaje(String dni, int contador, String desde, String hasta) {
        JsonObject v = new JsonObject();
        v.addProperty("BDD", "DEMO");
        v.addProperty("Empresa", "B00000001");
        v.addProperty("DNI", dni);
        v.addProperty("Contador", String.valueOf(contador));
        v.addProperty("Origen", "M");
        // ContadorA is the counter plus 100, so trip 7 shows as 107.
        v.addProperty("ContadorA", String.valueOf(contador + 100));
        v.addProperty("Motivo", "Feria Lyon");
        v.addProperty("DesdeFecha", desde);
        v.addProperty("HastaFecha", hasta);
        v.addProperty("Pais", "FR");
        v.addProperty("Canarias", "0");
        v.addProperty("Moneda", "EUR");
        v.addProperty("Cerrado", "0");
        v.addProperty("Color", 1);
        v.add("Viajeros", new com.google.gson.JsonArray());
        server.store().table("Viajes").add(v);
    }

    /** The expenses screen, opened from the home screen's drawer, with its list loaded. */
    ActivityController<GastosActivity> gastos(String login) throws Exception {
        MainActivity main = home(login);
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_gastos));
        ActivityController<GastosActivity> gastos = started(main, GastosActivity.class);
        // Waits for the spinner to hide and the total to appear, so the list and its total are
        // read after the same load.
        waitFor("expense list", () -> gastos.get().findViewById(R.id.progressBar).getVisibility() == View.GONE
                && !((TextView) gastos.get().findViewById(R.id.textViewT)).getText().toString().isEmpty());
        return gastos;
    }

    /** Leaves FotoViewActivity with its button (keep the photo) and resumes the expense screen. */
    static void keepPhoto(ActivityController<GastoActivity> gasto) {
        ActivityController<FotoViewActivity> foto = started(gasto.get(), FotoViewActivity.class);
        // Clicking the picture keeps the photo and finishes the viewer; the resume below lets the
        // expense screen act on that.
        foto.get().findViewById(R.id.picture).performClick();
        assertTrue(foto.get().isFinishing());
        gasto.pause().resume();
    }

    // ---- what a user does

    @Test
    public void typeAndSubtypeOpenANewExpense() {
        MainActivity main = home("ana");
        ActivityController<GastoActivity> gasto = nuevo(main, 2, "Lunch");
        // Type 2's Lunch is subtype 1, and the title shows the subtype's name rather than the
        // type's.
        assertEquals(2, r().getTipoGasto());
        assertEquals(1, r().getSubtipoGasto());
        assertEquals("Lunch", gasto.get().getSupportActionBar().getTitle().toString());
        assertNotNull(detail(gasto.get(), 78));
    }

    @Test
    public void typeAndSubtypeFromTheExpensesScreen() throws Exception {
        ActivityController<GastosActivity> gastos = gastos("ana");
        ActivityController<GastoActivity> gasto = nuevo(gastos.get(), 6, null);
        assertEquals(6, r().getTipoGasto());
        // Without a subtype the shared subtype stays 0, and the title is the type's name.
        assertEquals(0, r().getSubtipoGasto());
        assertEquals(r().tipoGasto(6, gasto.get()), gasto.get().getSupportActionBar().getTitle().toString());
        assertNotNull(detail(gasto.get(), 69));
    }

    static void set(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    @Test
    public void newInvoiceWithBasesCurrencyCardProjectTripSubfieldAndPhotoIsStored() throws Exception {
        // The company option is set in the server store before home() signs in and the expense
        // screen is built.
        server.store().find("Empresas", "NIF", "B00000001").getAsJsonObject("Opciones").addProperty("ControlFacturaEM", 1);
        viaje("11111111A", 7, r().hoy(), r().hoy());
        ActivityController<GastoActivity> gasto = nuevo(home("ana"), 2, "Lunch");
        GastoActivity a = gasto.get();
        a.findViewById(R.id.switchEM).performClick();
        tapDetail(a, 66);
        // Tapping row 66 opens the bases dialog; two bases with their VAT rates are typed into it.
        AlertDialog bases = ShadowAlertDialog.getLatestAlertDialog();
        set(bases, R.id.editTextBI1, "100");
        set(bases, R.id.editTextPIVA1, "21");
        set(bases, R.id.editTextBI2, "50");
        set(bases, R.id.editTextPIVA2, "10");
        answer(DialogInterface.BUTTON_POSITIVE);
        // Row 78 keeps the total in its ID: 100 plus 21% (21) plus 50 plus 10% (5) gives 176.00.
        assertEquals("176.00", detail(a, 78).getID());
        choose(gasto, 65, "USD");
        tapDetail(a, 85);
        type("0.9");
        assertEquals(r().dec8.format(0.9), detail(a, 85).getDato());
        choose(gasto, 63, "1");
        choose(gasto, 73, "PRJ1");
        choose(gasto, 86, "S1");
        choose(gasto, 74, "7");
        // Code and text pairs for the free-text rows, each typed into the dialog its tap opens.
        String[][] texts = {{"88", "B12345678"}, {"89", "Bar Centro SL"}, {"90", "F-1"}, {"91", "08001"},
            {"92", "Barcelona"}, {"102", "Ana y Marc"}, {"75", "Cena con cliente"}};
        for (String[] t : texts) {
            tapDetail(a, Integer.parseInt(t[0]));
            type(t[1]);
        }
        assertEquals("USD · Dólar USA", detail(a, 65).getDato());
        assertEquals("PRJ1 · Obra Norte", detail(a, 73).getDato());
        a.findViewById(R.id.fab).performClick();
        takePhoto(gasto);
        waitFor("photo viewer", () -> r().estado == 2);
        keepPhoto(gasto);
        // Keeping the photo completes the save and finishes the expense screen.
        assertTrue(a.isFinishing());

        // The Gastos table was emptied before the test, so stored(1) expects this first saved
        // expense under ID 1.
        JsonObject g = stored(1);
        String[][] sent = {{"DNI", "11111111A"}, {"Empresa", "B00000001"}, {"Tipo", "2"}, {"Subtipo", "1"},
            {"Moneda", "USD"}, {"Tarjeta", "4000 **** 1111"}, {"Nota1", "PRJ1"}, {"Subproyecto", "S1"},
            {"DNI_Viaje", "11111111A"}, {"ContadorViaje", "7"}, {"OrigenViaje", "M"}, {"Nota2", "Cena con cliente"},
            {"EntradaManual", "1"}, {"TicketFactura", "2"}, {"IvaIncluido", "0"}, {"NIFEstablecimiento", "B12345678"},
            {"RazonSocial", "Bar Centro SL"}, {"NumeroFactura", "F-1"}, {"CodigoPostal", "08001"},
            {"Poblacion", "Barcelona"}, {"Pais", "ES"}, {"Fecha", r().hoy()}};
        for (String[] kv : sent) assertEquals(kv[0], kv[1], g.get(kv[0]).getAsString());
        // Importe is Total × CambioManual, 176 × 0.9 = 158.4; ImporteIva is 21% of 100 = 21, and
        // ImporteIva2 is 10% of 50 = 5.
        double[][] amounts = {{176, 100, 21, 21, 50, 10, 5, 0.9, 1, 158.4}};
        String[] keys = {"Total", "BaseImponible", "PorcentajeIva", "ImporteIva", "BaseImponible2", "PorcentajeIva2",
            "ImporteIva2", "CambioManual", "TarjetaID", "Importe"};
        for (int i = 0; i < keys.length; i++) assertEquals(keys[i], amounts[0][i], g.get(keys[i]).getAsDouble(), 0.001);
        // The text typed in row 102 is sent as the Valor of the first subexpense.
        assertEquals("Ana y Marc", g.getAsJsonArray("Subgastos").get(0).getAsJsonObject().get("Valor").getAsString());
        assertTrue(g.getAsJsonArray("FotoSalida").size() > 0);
        // A single row means the photo step updated the expense saved with it instead of adding a
        // second one.
        assertEquals(1, server.store().table("Gastos").size());
    }

    @Test
    public void newKmExpenseWithRouteIsStored() throws Exception {
        ActivityController<GastoActivity> gasto = nuevo(home("ana"), 1, null);
        GastoActivity a = gasto.get();
        // Choosing route R1 fills row 62 with its distance, 42.5 km.
        choose(gasto, 83, "R1");
        assertEquals(r().dec1.format(42.5), detail(a, 62).getDato());
        tapDetail(a, 68);
        type("Cliente SA");
        a.findViewById(R.id.fab).performClick();
        // This type saves without a photo step: the screen finishes straight after the save
        // button.
        waitFor("saved", a::isFinishing);
        JsonObject g = stored(1);
        assertEquals("R1", g.get("Ruta").getAsString());
        assertEquals("Cliente SA", g.get("EmpresaVisitada").getAsString());
        assertEquals(42.5, g.get("KmsTotal").getAsDouble(), 0.001);
        // The amount sent, 11.05, equals 42.5 × 0.26.
        assertEquals(11.05, g.get("Importe").getAsDouble(), 0.001);
        assertTrue(r().saved);
    }

    @Test
    public void guestsAndNightsAreStored() throws Exception {
        MainActivity main = home("ana");
        // Both expenses are made from the same home screen in turn: type 5 gets guests (row 67)
        // and a visited company (row 68), and type 7 gets nights (row 84).
        ActivityController<GastoActivity> comida = nuevo(main, 5, null);
        tapDetail(comida.get(), 67);
        type("10");
        // Reopened and confirmed as shown, a whole number keeps its zeros.
        tapDetail(comida.get(), 67);
        answer(DialogInterface.BUTTON_POSITIVE);
        tapDetail(comida.get(), 68);
        type("Cliente SA");
        comida.get().findViewById(R.id.fab).performClick();
        takePhoto(comida);
        waitFor("photo viewer", () -> r().estado == 2);
        keepPhoto(comida);
        ActivityController<GastoActivity> hotel = nuevo(main, 7, null);
        tapDetail(hotel.get(), 84);
        type("2");
        hotel.get().findViewById(R.id.fab).performClick();
        takePhoto(hotel);
        waitFor("photo viewer", () -> r().estado == 2);
        keepPhoto(hotel);
        // IDs follow the order of saving: the meal is 1 and the hotel is 2.
        assertEquals("10", stored(1).get("Invitados").getAsString());
        assertEquals("Cliente SA", stored(1).get("EmpresaVisitada").getAsString());
        assertEquals("2", stored(2).get("Noches").getAsString());
    }

    @Test
    public void existingExpenseIsChangedAndARejectedOneShowsItsReason() throws Exception {
        existing(1, "11111111A", 2, "20240310", "101500", 30, "EUR", 4);
        // The second expense carries a rejection reason, which its screen shows from the menu
        // further down.
        existing(2, "11111111A", 2, "20240311", "090000", 12, "EUR", 3).addProperty("MotivoRechazo", "Falta el ticket");
        ActivityController<GastosActivity> gastos = gastos("ana");
        RecyclerView list = gastos.get().findViewById(R.id.list);
        tapText(list, "Bar 1");
        ActivityController<GastoActivity> gasto = started(gastos.get(), GastoActivity.class);
        // detail returns null until the expense read from the server has filled the rows.
        waitFor("expense read", () -> detail(gasto.get(), 75) != null);
        // The total row shows the amount in the app's two-decimal format followed by the currency.
        assertEquals(r().dec2.format(30) + " EUR", ((TextView) gasto.get().findViewById(R.id.textViewTotal)).getText().toString());
        tapDetail(gasto.get(), 75);
        type("Comida equipo");
        gasto.get().findViewById(R.id.fab).performClick();
        waitFor("saved", gasto.get()::isFinishing);
        assertEquals("Comida equipo", stored(1).get("Nota2").getAsString());
        // The date is unchanged and the table still holds two rows, so the save updated expense 1
        // instead of adding one.
        assertEquals("20240310", stored(1).get("Fecha").getAsString());
        assertEquals(2, server.store().table("Gastos").size());

        // Resuming the list reloads it, so Bar 2 is tapped on fresh rows.
        gastos.pause().resume();
        waitFor("reload", () -> gastos.get().findViewById(R.id.progressBar).getVisibility() == View.GONE);
        tapText(list, "Bar 2");
        ActivityController<GastoActivity> rechazado = started(gastos.get(), GastoActivity.class);
        waitFor("expense read", () -> detail(rechazado.get(), 75) != null);
        // The dialog shown before the click is remembered, so the wait ends only when a new dialog
        // with the reason appears.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(rechazado.get()).clickMenuItem(R.id.action_rechazo);
        waitFor("reason", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        EditText reason = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editText);
        assertEquals("Falta el ticket", reason.getText().toString());
    }

    /**
     * The DNI given to expenses that ana must see in her list.
     */
    static final String ANA = "11111111A";

    static String total(ActivityController<GastosActivity> gastos) {
        return ((TextView) gastos.get().findViewById(R.id.textViewT)).getText().toString();
    }

    static String eur(double amount) {
        // Uses the app's own two-decimal format, so expected totals match the screen text in any
        // locale.
        return r().dec2.format(amount) + " EUR";
    }

    @Test
    public void myExpensesAreListedByDayWithTheirTotalAndRefreshed() throws Exception {
        existing(1, ANA, 2, "20240310", "101500", 30, "EUR", 4);
        existing(2, ANA, 2, "20240310", "180000", 20, "USD", 4);
        existing(3, ANA, 6, "20240312", "080000", 10, "EUR", 1);
        // Expense 4 belongs to another DNI, so it is left out of ana's list and total.
        existing(4, "22222222B", 2, "20240312", "090000", 99, "EUR", 4);
        ActivityController<GastosActivity> gastos = gastos("ana");
        RecyclerView list = gastos.get().findViewById(R.id.list);
        // 30 EUR, plus 20 USD at 0.9 (18), plus 10 EUR gives 58.
        assertEquals(eur(58), total(gastos));
        // Five items: three expenses and a heading for each of the two days, 10 and 12 March.
        assertEquals(5, list.getAdapter().getItemCount());
        // The later day comes first; within a day the later hour comes first, so Bar 2 at 18:00 is
        // above Bar 1 at 10:15.
        assertTrue(position(list, r().hoyDOW("20240312")) < position(list, r().hoyDOW("20240310")));
        assertTrue(position(list, "Bar 2") < position(list, "Bar 1"));
        // A foreign-currency row shows its amount, its currency and its rate.
        assertTrue(position(list, r().dec2.format(20) + " USD * " + r().dec8.format(0.9)) > 0);

        // Adds 7 EUR on 11 March: the total becomes 65, and the list seven items with a third day
        // heading.
        existing(5, ANA, 2, "20240311", "120000", 7, "EUR", 4);
        android.support.v4.widget.SwipeRefreshLayout ptr = gastos.get().findViewById(R.id.ptr);
        // SwipeRefreshLayout keeps its listener in the private field mListener; calling it runs
        // the same reload a pull would.
        java.lang.reflect.Field listener = ptr.getClass().getDeclaredField("mListener");
        listener.setAccessible(true);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(ptr)).onRefresh();
        waitFor("refreshed list", () -> total(gastos).equals(eur(65)));
        assertEquals(7, list.getAdapter().getItemCount());
        // Leaving while it reloads: the late reply finds no screen and is dropped.
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(ptr)).onRefresh();
        gastos.pause().stop().destroy();
        // A freshly opened screen still shows 65, so the reply dropped with the destroyed screen
        // changed nothing.
        assertEquals(eur(65), total(gastos("ana")));
    }

    @Test
    public void expensesAreDeletedBySelectionAndBySwipeWithUndo() throws Exception {
        existing(1, ANA, 2, "20240310", "101500", 30, "EUR", 4);
        existing(2, ANA, 2, "20240311", "101500", 12, "EUR", 4);
        existing(3, ANA, 2, "20240312", "101500", 5, "EUR", 4);
        ActivityController<GastosActivity> gastos = gastos("ana");
        RecyclerView list = gastos.get().findViewById(R.id.list);
        // A long click selects Bar 1, which the delete menu item then removes; 30 + 12 + 5 = 47
        // falls to 17.
        list.findViewHolderForAdapterPosition(position(list, "Bar 1")).itemView.performLongClick();
        shadowOf(gastos.get()).clickMenuItem(R.id.action_delete);
        waitFor("deleted", () -> stored(1) == null && total(gastos).equals(eur(17)));
        assertEquals(-1, position(list, "Bar 1"));

        // The list fragment is looked up so that its swipe handler can be called directly, since
        // no touch gesture is simulated.
        GastosTabMisGastos tab = null;
        for (android.support.v4.app.Fragment f : gastos.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof GastosTabMisGastos) tab = (GastosTabMisGastos) f;
        }
        int p = position(list, "Bar 2");
        tab.onSwiped(list.findViewHolderForAdapterPosition(p), android.support.v7.widget.helper.ItemTouchHelper.LEFT, p);
        // The swiped row leaves the list at once, before the user answers the dialog.
        assertEquals(-1, position(list, "Bar 2"));
        answer(DialogInterface.BUTTON_NEGATIVE);
        // The negative answer undoes the swipe: the row comes back at the same position and the
        // expense stays on the server.
        assertEquals(p, position(list, "Bar 2"));
        assertNotNull(stored(2));

        // Only the swiped row goes, not one selected before the swipe.
        list.findViewHolderForAdapterPosition(position(list, "Bar 3")).itemView.performLongClick();
        tab.onSwiped(list.findViewHolderForAdapterPosition(p), android.support.v7.widget.helper.ItemTouchHelper.LEFT, p);
        // The positive answer deletes only Bar 2, leaving Bar 3's 5 EUR as the total.
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor("swiped away", () -> stored(2) == null && total(gastos).equals(eur(5)));
        assertNotNull(stored(3));
    }

    @Test
    public void receiptPhotoIsTakenShownRetakenAndFetchedBack() throws Exception {
        ActivityController<GastoActivity> gasto = nuevo(home("ana"), 3, null);
        gasto.get().findViewById(R.id.fab).performClick();
        takePhoto(gasto);
        // By the time the viewer shows the photo, the expense is already stored once on the
        // server.
        waitFor("photo viewer", () -> r().estado == 2);
        ActivityController<FotoViewActivity> foto = started(gasto.get(), FotoViewActivity.class);
        assertNotNull(((android.widget.ImageView) foto.get().findViewById(R.id.image_view)).getDrawable());
        assertEquals(1, server.store().table("Gastos").size());
        // The camera action finishes the viewer so that a new photo can be taken for the same
        // expense.
        shadowOf(foto.get()).clickMenuItem(R.id.action_camera);
        assertTrue(foto.get().isFinishing());
        gasto.pause().resume();
        takePhoto(gasto);
        waitFor("photo viewer again", () -> r().estado == 2);
        // While the viewer is open, the shared photo holds the bytes just taken.
        byte[] retaken = r().getFoto();
        keepPhoto(gasto);
        assertTrue(gasto.get().isFinishing());
        assertEquals(1, server.store().table("Gastos").size());
        com.google.gson.JsonArray stored = stored(1).getAsJsonArray("FotoSalida");
        // FotoSalida is a JSON array of the photo's bytes; it must equal the retaken photo byte
        // for byte, and the table must still hold one expense.
        assertEquals(retaken.length, stored.size());
        for (int i = 0; i < retaken.length; i++) assertEquals(retaken[i], stored.get(i).getAsByte());

        ActivityController<GastosActivity> gastos = gastos("ana");
        // The list row of the saved expense shows the name of its type, and is tapped by that
        // name.
        tapText((RecyclerView) gastos.get().findViewById(R.id.list), r().tipoGasto(3, gastos.get()));
        ActivityController<GastoActivity> abierto = started(gastos.get(), GastoActivity.class);
        waitFor("expense read", () -> detail(abierto.get(), 75) != null);
        shadowOf(abierto.get()).clickMenuItem(R.id.action_foto);
        // The photo menu fetches the picture from the server; the shared photo stays null until it
        // arrives.
        waitFor("photo fetched", () -> r().getFoto() != null);
        started(abierto.get(), FotoViewActivity.class);
        assertEquals(retaken.length, r().getFoto().length);
        assertEquals(retaken[retaken.length - 1], r().getFoto()[retaken.length - 1]);
    }

    static List<String> rows(ListView list) {
        // Each totals row as its title, "=", then its amount.
        List<String> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Data d = (Data) list.getAdapter().getItem(i);
            rows.add(d.getTitulo() + "=" + d.getDato());
        }
        return rows;
    }

    @Test
    public void totalsByTypeByPaymentAndByCurrency() throws Exception {
        existing(1, ANA, 2, "20240310", "101500", 30, "EUR", 4);
        // Expense 2 is in USD and paid with card 1; the others keep card 0, which the payment view
        // counts as cash.
        existing(2, ANA, 2, "20240311", "101500", 20, "USD", 4).addProperty("TarjetaID", 1);
        existing(3, ANA, 6, "20240312", "101500", 10, "EUR", 4);
        ActivityController<GastosActivity> gastos = gastos("ana");
        gastos.get().findViewById(R.id.linearLayoutTotal).performClick();
        // Taken before the totals screen starts, so the wait below checks that the screen stops
        // its own request queue.
        long before = volleyThreads();
        ActivityController<TotalesGastosActivity> totales = started(gastos.get(), TotalesGastosActivity.class);
        TotalesGastosActivity t = totales.get();
        waitFor("totals", () -> t.findViewById(R.id.ll).getVisibility() == View.VISIBLE);
        waitFor("queue stopped", () -> volleyThreads() <= before);
        ListView list = t.findViewById(R.id.listView);
        // By type: type 2 is 30 + 18 = 48 and type 6 is 10.
        assertEquals(java.util.Arrays.asList(r().tipoGasto(2, t) + "=" + eur(48), r().tipoGasto(6, t) + "=" + eur(10)), rows(list));
        t.findViewById(R.id.toggleButtonP).performClick();
        // By payment: cash is 30 + 10 = 40 and the card is 18, with the card's label on two lines.
        assertEquals(java.util.Arrays.asList(t.getString(R.string.metalico) + "=" + eur(40),
                "4000 **** 1111\nBanco Demo=" + eur(18)), rows(list));
        t.findViewById(R.id.toggleButtonM).performClick();
        // By currency: EUR is 40 and USD is 18, the USD amount shown as converted euros.
        assertEquals(java.util.Arrays.asList("EUR=" + eur(40), "USD=" + eur(18)), rows(list));
    }

    @Test
    public void aMissingMandatoryFieldStopsTheSaveWithItsMessage() throws Exception {
        // A mandatory, visible field, ID 6, for expense type 3; the assertion below checks that it
        // makes row 75 mandatory.
        JsonObject campo = new JsonObject();
        campo.addProperty("BDD", "DEMO");
        campo.addProperty("Tipo", 3);
        campo.addProperty("ID", 6);
        campo.addProperty("Obligatorio", 1);
        campo.addProperty("Oculto", 0);
        server.store().table("CamposGasto").add(campo);
        ActivityController<GastoActivity> gasto = nuevo(home("ana"), 3, null);
        assertTrue(detail(gasto.get(), 75).getIsObligatorio());
        gasto.get().findViewById(R.id.fab).performClick();
        // With row 75 empty, the save stops at this dialog instead of going on to the photo.
        assertEquals(gasto.get().getString(R.string.alert_save_not),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        tapDetail(gasto.get(), 75);
        type("Gasoil");
        gasto.get().findViewById(R.id.fab).performClick();
        takePhoto(gasto);
        // With the row filled, the save goes through the photo step, and the typed text is sent as
        // Nota2.
        waitFor("saved", () -> r().estado == 2);
        assertEquals("Gasoil", stored(1).get("Nota2").getAsString());
    }
}
