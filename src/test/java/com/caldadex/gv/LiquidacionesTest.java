/*
 * Robolectric tests that sign in as "ana", open the settlements list from the navigation drawer
 * and pick 2024 in a number-picker dialog. They then open one settlement's summary, one summary
 * line's detail list and, from it, one expense or advance. The helpers form a chain:
 * liquidaciones, then year, then summary, then detalle. Each waits until the next screen's
 * progress bar is GONE before the tests read its rows. The store of the test server inherited from
 * AppTest supplies all the data, and the tests change it in place.
 */
package com.caldadex.gv;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static com.caldadex.gv.InformesTest.rows;
import static com.caldadex.gv.InformesTest.start;
import static com.caldadex.gv.InformesTest.texts;
import static com.caldadex.gv.Screens.answer;
import static com.caldadex.gv.Screens.holder;
import static com.caldadex.gv.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settlements: the year's list, one settlement's summary, its detail lists. */
@RunWith(RobolectricTestRunner.class)
public class LiquidacionesTest extends AppTest {

    @Test
    public void listsTheSettlementsOfTheYearChosen() {
        LiquidacionesActivity a = liquidaciones();
        RecyclerView list = a.findViewById(R.id.list);
        // The label starts at the current calendar year, for which the list is empty, so every row
        // read below comes after picking 2024.
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), text(a, R.id.textViewT));
        assertEquals(0, list.getAdapter().getItemCount());

        year(a, 2024);
        List<String> rows = rows(list);
        assertEquals(4, rows.size());
        // Each assertTrue passes the row text as its message, so a failure prints what the row
        // actually held.
        assertTrue(rows.get(1), rows.get(1).contains("N/8 · 1 tickets") && rows.get(1).contains("80.00"));
        assertTrue(rows.get(3), rows.get(3).contains("N/7 · 3 tickets") && rows.get(3).contains("120.00"));
        // A: it holds advances; P: it is paid.
        assertEquals(View.VISIBLE, holder(list, 3).itemView.findViewById(R.id.imageViewA).getVisibility());
        assertEquals(View.VISIBLE, holder(list, 3).itemView.findViewById(R.id.imageViewP).getVisibility());
        assertEquals(View.GONE, holder(list, 1).itemView.findViewById(R.id.imageViewP).getVisibility());
    }

    @Test
    public void showsASettlementsSummaryComputedFromWhatItHolds() {
        // Row 3 of the 2024 list is the N/7 settlement with 3 tickets, the one whose A and P icons
        // show.
        LiquidacionActivity l = summary(3);
        assertEquals("N/7 · 3 tickets", text(l, R.id.textViewNombre));
        assertEquals("Reembolsable | 40.00/No reembolsable | 60.00/Denegados no reembolsables | 10.00/"
                + "Anticipos | 100.00/Devoluciones de anticipos | 20.00/A compensar | 50.00", lines(l));
    }

    @Test
    public void aSettlementAbsorbsTheNegativeBalanceOfAnEarlierOne() {
        LiquidacionActivity l = summary(1);
        // Row 1 is the N/8 settlement, listed at 80.00; its last two lines are the 50.00 taken
        // over from an earlier negative settlement and 30.00, which is 80.00 less 50.00.
        assertTrue(lines(l), lines(l).endsWith("Liquidaciones negativas | 50.00/Liquidación | 30.00"));
    }

    @Test
    public void opensTheExpensesOfASettlementAndOneOfThem() {
        LiquidacionActivity l = summary(3);
        ActivityController<DetalleLiquidacionActivity> expenses = detalle(l, 1);
        DetalleLiquidacionActivity d = expenses.get();
        assertEquals("No reembolsable", d.getSupportActionBar().getTitle().toString());
        RecyclerView list = d.findViewById(R.id.list);
        List<String> rows = rows(list);
        assertEquals(4, rows.size());
        assertTrue(rows.get(1), rows.get(1).contains("Hotel Ria | 60.00"));
        assertTrue(rows.get(3), rows.get(3).contains("Taxi Bilbao | 10.00"));

        // The click starts GastoActivity read-only (canUpdate false). The chosen expense reaches
        // it through the Rutinas singleton rather than the intent, which is why the three asserts
        // below read Rutinas.
        holder(list, 1).itemView.performClick();
        Intent gasto = shadowOf(d).getNextStartedActivity();
        assertEquals(GastoActivity.class.getName(), gasto.getComponent().getClassName());
        assertEquals(false, gasto.getBooleanExtra("canUpdate", true));
        assertEquals("20240110", Rutinas.getInstance().getData().getID());
        assertEquals("220000", Rutinas.getInstance().getData().getOrigen());
        assertEquals(4, Rutinas.getInstance().getTipoGasto());
        ActivityController<GastoActivity> screen = Robolectric.buildActivity(GastoActivity.class, gasto).setup();
        // The expense loads asynchronously, so its detail is awaited before being read.
        waitFor("expense read", () -> GastoTest.detail(screen.get(), 78) != null);
        assertTrue(GastoTest.detail(screen.get(), 78).getDato(), GastoTest.detail(screen.get(), 78).getDato().contains("60"));

        // Back twice: the advances line still lists this settlement's advances.
        screen.pause().stop().destroy();
        // pause then resume imitates coming back to the detail list before it is closed in turn.
        expenses.pause().resume().pause().stop().destroy();
        List<String> advances = rows(detalle(l, 3).get().findViewById(R.id.list));
        assertTrue(advances.toString(), advances.size() == 2 && advances.get(1).contains("Anticipo Bilbao | 100.00 EUR"));
    }

    @Test
    public void opensTheAdvancesAndReturnsOfASettlementAndOneOfThem() {
        LiquidacionActivity l = summary(3);
        DetalleLiquidacionActivity returns = detalle(l, 4).get();
        List<String> rows = rows(returns.findViewById(R.id.list));
        assertEquals(2, rows.size());
        assertTrue(rows.get(1), rows.get(1).contains("Devolucion sobrante | 20.00 EUR"));

        DetalleLiquidacionActivity d = detalle(l, 3).get();
        RecyclerView list = d.findViewById(R.id.list);
        assertEquals(2, rows(list).size());
        // An advance row shows its amount twice, here both 100.00 EUR.
        assertTrue(rows(list).get(1), rows(list).get(1).contains("Anticipo Bilbao | 100.00 EUR | 100.00 EUR"));
        // As with expenses, the advance picked is handed to AnticipoActivity through Rutinas,
        // together with the DNI of the settlement's owner.
        holder(list, 1).itemView.performClick();
        Intent anticipo = shadowOf(d).getNextStartedActivity();
        assertEquals(AnticipoActivity.class.getName(), anticipo.getComponent().getClassName());
        assertEquals("20240102", Rutinas.getInstance().getData().getID());
        assertEquals("100000", Rutinas.getInstance().getData().getOrigen());
        assertEquals("11111111A", Rutinas.getInstance().getData().getDNI());
    }

    @Test
    public void anotherUsersSettlementIsNotShown() {
        LiquidacionActivity l = summary(3);
        // The settlement's owner changes after its summary has opened, so the next detail request
        // is made for a settlement that is no longer ana's.
        server.store().find("Liquidaciones", "Numero", "7").addProperty("DNI", "44444444D");
        DetalleLiquidacionActivity d = detalle(l, 0).get();
        waitFor("closed", d::isFinishing);
        // The refused request leaves 12 in Rutinas.tokenResult.
        assertEquals(12, Rutinas.getInstance().tokenResult);
    }

    // ---- helpers

    private LiquidacionesActivity liquidaciones() {
        // Signing in as "ana" comes first, since the settlements belong to that user's DNI;
        // selecting this drawer item starts LiquidacionesActivity.
        MainActivity main = home("ana");
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_estadisticas));
        LiquidacionesActivity a = next(main, LiquidacionesActivity.class);
        // The first load is for the current year, so the list may be empty once the bar is gone.
        waitFor("settlements", () -> a.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return a;
    }

    /** Picks the year in the dialog that the total bar opens, and waits for the list. */
    private static void year(LiquidacionesActivity a, int year) {
        a.findViewById(R.id.linearLayoutTotal).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) dialog.findViewById(R.id.dialog_number_picker)).setValue(year);
        answer(AlertDialog.BUTTON_POSITIVE);
        // The wait also needs a non-empty list, so it only ends for a year that has settlements; a
        // year with none never satisfies it.
        waitFor("year " + year, () -> a.findViewById(R.id.progressBar).getVisibility() == View.GONE
                && ((RecyclerView) a.findViewById(R.id.list)).getAdapter().getItemCount() > 0);
    }

    /** The 2024 settlement at that row, opened. */
    private LiquidacionActivity summary(int row) {
        LiquidacionesActivity a = liquidaciones();
        year(a, 2024);
        holder(a.findViewById(R.id.list), row).itemView.performClick();
        // The row click starts LiquidacionActivity, and start builds the controller for that
        // started activity.
        return start(a, LiquidacionActivity.class).get();
    }

    private static ActivityController<DetalleLiquidacionActivity> detalle(LiquidacionActivity l, int row) {
        // The summary is a plain ListView, so its line is clicked through the shadow by position;
        // positions follow the line order that lines() returns.
        shadowOf((ListView) l.findViewById(R.id.listView)).performItemClick(row);
        ActivityController<DetalleLiquidacionActivity> d = start(l, DetalleLiquidacionActivity.class);
        waitFor("detail", () -> d.get().findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return d;
    }

    /** The summary rows, "/"-joined, each as "label | amount" without the currency. */
    private static String lines(LiquidacionActivity l) {
        ListView lv = l.findViewById(R.id.listView);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // The split drops a trailing space and capital-letter word, so "Anticipos | 100.00
            // EUR" becomes "Anticipos | 100.00"; because [A-Z]* may be empty, a lone trailing
            // space is cut too.
            out.add(texts(lv.getAdapter().getView(i, null, lv)).split(" [A-Z]*$")[0].trim());
        }
        return String.join("/", out);
    }
}
