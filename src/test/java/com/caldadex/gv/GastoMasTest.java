package com.caldadex.gv;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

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
import static com.caldadex.gv.GastoTest.detail;
import static com.caldadex.gv.GastoTest.eur;
import static com.caldadex.gv.GastoTest.keepPhoto;
import static com.caldadex.gv.GastoTest.nuevo;
import static com.caldadex.gv.GastoTest.pick;
import static com.caldadex.gv.GastoTest.position;
import static com.caldadex.gv.GastoTest.r;
import static com.caldadex.gv.GastoTest.started;
import static com.caldadex.gv.GastoTest.takePhoto;
import static com.caldadex.gv.GastoTest.tapDetail;
import static com.caldadex.gv.GastoTest.tapText;
import static com.caldadex.gv.GastoTest.total;
import static com.caldadex.gv.GastoTest.type;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Expenses: filters, defaults. */
@RunWith(RobolectricTestRunner.class)
public class GastoMasTest extends AppTest {
    /** GastoTest's helpers that use the stand-in, bound to this test's stand-in. */
    private final GastoTest g = new GastoTest();

    @Before
    public void noExpenses() {
        g.server = server;
        g.noExpenses();
    }

    /** Opens the filters from the expenses screen's menu. */
    static FiltrosGastosActivity filtros(ActivityController<GastosActivity> gastos) {
        shadowOf(gastos.get()).clickMenuItem(R.id.action_filter);
        return started(gastos.get(), FiltrosGastosActivity.class).get();
    }

    /** Leaves the filters with the up button; the expenses screen reloads when filters changed. */
    static void back(Activity filtros, ActivityController<GastosActivity> gastos, String total) {
        shadowOf(filtros).clickMenuItem(android.R.id.home);
        assertTrue(filtros.isFinishing());
        gastos.pause().resume();
        waitFor("list total " + total, () -> total(gastos).equals(total));
    }

    /** Taps a date row and sets the date in the picker. */
    static void date(Activity screen, int code, int year, int month, int day) {
        tapDetail(screen, code);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void filtersNarrowMyExpensesAndClearingShowsThemAll() throws Exception {
        // Expense 1 passes every filter below; each other one fails exactly one.
        String[][] misses = {{"Fecha", "20240301"}, {"Fecha", "20240320"}, {"Pais", "FR"}, {"Moneda", "EUR"},
            {"Nota1", "PRJ2"}, {"ContadorViaje", "2"}, {"TarjetaID", "2"}, {"Color", "4"}, {"Tipo", "6"}};
        for (int i = 0; i <= misses.length; i++) {
            JsonObject e = g.existing(i + 1, ANA, 2, "20240310", "10000" + i, 10, "USD", 1);
            String[][] keys = {{"Pais", "US"}, {"Nota1", "PRJ1"}, {"DNI_Viaje", ANA}, {"OrigenViaje", "M"},
                {"ContadorViaje", "1"}, {"TarjetaID", "1"}};
            for (String[] kv : keys) e.addProperty(kv[0], kv[1]);
            if (i > 0) e.addProperty(misses[i - 1][0], misses[i - 1][1]);
        }
        ActivityController<GastosActivity> gastos = g.gastos("ana");
        assertEquals(eur(90), total(gastos));

        FiltrosGastosActivity f = filtros(gastos);
        date(f, 97, 2024, 3, 5);
        date(f, 98, 2024, 3, 15);
        String[][] picks = {{"64", "US"}, {"65", "USD"}, {"73", "PRJ1"}, {"74", "1"}, {"63", "1"}, {"99", "1"}, {"100", "2"}};
        for (String[] p : picks) {
            tapDetail(f, Integer.parseInt(p[0]));
            pick(f, p[1]);
        }
        assertEquals(r().hoy("20240305"), detail(f, 97).getDato());
        assertEquals("US · Estados Unidos", detail(f, 64).getDato());
        assertEquals("PRJ1", r().getFiltros().getProyecto());
        assertEquals(ANA + "/M1", r().getFiltros().getViaje());
        back(f, gastos, eur(9));
        RecyclerView list = gastos.get().findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(position(list, "Bar 1") > 0);

        f = filtros(gastos);
        shadowOf(f).clickMenuItem(R.id.action_clear);
        assertEquals(f.getString(R.string.todos), detail(f, 64).getDato());
        assertEquals("(" + f.getString(R.string.inputfecha) + ")", detail(f, 97).getDato());
        back(f, gastos, eur(90));
        assertTrue(r().getFiltros().isEmpty());
    }

    String[] defectos() {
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

    @Test
    public void defaultsAreSetUsedByANewExpenseAndCleared() throws Exception {
        g.viaje(ANA, 7, r().hoy(), r().hoy());
        MainActivity main = home("ana");
        main.findViewById(R.id.fab).performClick();
        TiposGastosActivity tipos = started(main, TiposGastosActivity.class).get();
        shadowOf(tipos).clickMenuItem(R.id.action_defaults);
        DefaultsActivity d = started(tipos, DefaultsActivity.class).get();
        String[][] picks = {{"74", "7"}, {"63", "1"}, {"73", "PRJ1"}, {"86", "S1"}, {"64", "US"}, {"65", "GBP"}, {"69", "2"}};
        for (String[] p : picks) {
            tapDetail(d, Integer.parseInt(p[0]));
            pick(d, p[1]);
        }
        tapDetail(d, 85);
        type("0.9");
        tapDetail(d, 93);
        type("Barcelona");
        assertEquals("GBP · Libra esterlina", detail(d, 65).getDato());
        assertEquals(Arrays.asList("1", "4000 **** 1111 · Banco Demo", "PRJ1", "S1", ANA, "7", "M", "US", "GBP", "0.9",
                "Barcelona", "2"), Arrays.asList(defectos()));

        shadowOf(d).clickMenuItem(android.R.id.home);
        tapText((RecyclerView) tipos.findViewById(R.id.list), r().tipoGasto(3, tipos));
        ActivityController<GastoActivity> gasto = started(tipos, GastoActivity.class);
        waitFor("defaults shown", () -> detail(gasto.get(), 73) != null && detail(gasto.get(), 73).getDato().startsWith("PRJ1"));
        assertEquals("GBP · Libra esterlina", detail(gasto.get(), 65).getDato());
        assertEquals("107 · Feria Lyon", detail(gasto.get(), 74).getDato());
        gasto.get().findViewById(R.id.fab).performClick();
        takePhoto(gasto);
        waitFor("photo viewer", () -> r().estado == 2);
        keepPhoto(gasto);
        JsonObject e = g.stored(1);
        String[][] sent = {{"TarjetaID", "1"}, {"Tarjeta", "4000 **** 1111"}, {"Nota1", "PRJ1"}, {"Subproyecto", "S1"},
            {"DNI_Viaje", ANA}, {"ContadorViaje", "7"}, {"OrigenViaje", "M"}, {"Pais", "US"}, {"Moneda", "GBP"},
            {"CambioManual", "0.9"}, {"Origen", "Barcelona"}, {"TipoTransporte", "2"}};
        for (String[] kv : sent) assertEquals(kv[0], kv[1], e.get(kv[0]).getAsString());

        shadowOf(tipos).clickMenuItem(R.id.action_defaults);
        d = started(tipos, DefaultsActivity.class).get();
        shadowOf(d).clickMenuItem(R.id.action_clear);
        assertEquals(null, defectos());
        assertEquals(d.getString(R.string.metalico), detail(d, 63).getDato());
        assertEquals(d.getString(R.string.ninguno), detail(d, 73).getDato());
    }

}
