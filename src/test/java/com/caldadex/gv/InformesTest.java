/*
 * Robolectric tests drive the expense-report screens the way a user would: the report list with
 * its own and approval tabs, a report's details, expenses and history tabs, the list of expenses
 * in no report, and a single expense. Each test taps, long-presses, swipes, uses menus and answers
 * dialogs, then checks what the rows show and what the fake server's store now holds. The helpers
 * informes and open record the list activity in started and the report's controller in opened. A
 * second open in the same test therefore returns to the same list, and a test can pause and resume
 * opened to make the report reload. The start helper must follow the action that launched an
 * activity, because it reads the next started intent.
 */
package com.caldadex.gv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static com.caldadex.gv.Screens.answer;
import static com.caldadex.gv.Screens.dialogMessage;
import static com.caldadex.gv.Screens.holder;
import static com.caldadex.gv.Screens.list;
import static com.caldadex.gv.Screens.tab;
import static com.caldadex.gv.Screens.text;
import static com.caldadex.gv.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reports: own list, a report's screen, its expenses and history, and approval. */
@RunWith(RobolectricTestRunner.class)
public class InformesTest extends AppTest {

    // ---- what a user does

    @Test
    public void listsMyReportsWithStateColours() {
        // Leaving the list while it reloads, and coming back, shows it.
        MainActivity main = home("ana");
        // Calls the navigation handler directly instead of tapping the drawer; the activity it
        // launches is then built by start from the recorded intent.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_informes));
        ActivityController<InformesActivity> left = start(main, InformesActivity.class);
        waitFor("reports", () -> loaded(tab(left.get(), InformesTabMisInformes.class)) && loaded(tab(left.get(), InformesTabAprobacion.class)));
        // Drives the first list through its whole lifecycle to destruction while it may still be
        // loading, before a fresh list is opened from a new home screen.
        left.pause().resume().pause().stop().destroy();
        InformesActivity a = informes("ana");
        RecyclerView list = list(tab(a, InformesTabMisInformes.class));
        List<String> rows = rows(list);
        // Eight adapter items, with the four reports asserted at positions 1, 3, 5 and 7; the even
        // positions are not checked here.
        assertEquals(8, rows.size());
        assertTrue(rows.get(1), rows.get(1).contains("Viaje Madrid") && rows.get(1).contains("47.30"));
        assertTrue(rows.get(3), rows.get(3).contains("Feria Lyon") && rows.get(3).contains("120.00"));
        // Approved: the validated total first, then the total.
        assertTrue(rows.get(5), rows.get(5).matches("(?s).*Cliente Bilbao.*180.00.*200.00.*"));
        // The status colours line up with the store's Color codes these tests use: 4 is open
        // (pending close), 2 pending approval, 1 approved and 3 rejected. For example, report 102
        // at row 3 has Color 2.
        assertEquals(R.color.colorPdteCerrar, colour(list, 1));
        assertEquals(R.color.colorPdteAprobar, colour(list, 3));
        assertEquals(R.color.colorAprobado, colour(list, 5));
        assertEquals(R.color.colorRechazado, colour(list, 7));
        // Visita Girona belongs to another user and appears only in the approver's tab.
        assertFalse(String.join("/", rows).contains("Visita Girona"));
    }

    @Test
    public void createsAReportByProjectAfterTheMandatoryRowsAreFilled() {
        // Turns on reports by project, so the new report's details ask for a project and save it.
        perProject();
        InformesActivity a = informes("ana");
        a.findViewById(R.id.fab).performClick();
        ActivityController<InformeActivity> c = start(a, InformeActivity.class);
        InformeActivity informe = c.get();
        InformeTabDetalles detalles = tab(informe, InformeTabDetalles.class);
        // Saving the empty header must be refused with the missing-data dialog before anything
        // reaches the store.
        detalles.getView().findViewById(R.id.fab).performClick();
        assertEquals("Faltan datos obligatorios.", dialogMessage());

        // Details row 2 holds the description, as the stored Descripcion confirms.
        typeRow(detalles, 2, "Congreso Sevilla");
        ListView rows = detalles.getView().findViewById(R.id.listView);
        // Row 3 is the project row; tapping it must launch the search screen, whose result is fed
        // back by hand.
        shadowOf(rows).performItemClick(3);
        Intent busca = shadowOf(informe).getNextStartedActivity();
        assertEquals(BuscaActivity.class.getName(), busca.getComponent().getClassName());
        shadowOf(informe).receiveResult(busca, Activity.RESULT_OK, new Intent()
                .putExtra("titulo", "Proyecto").putExtra("dato", "Obra norte").putExtra("id", "p100").putExtra("dato1", ""));
        detalles.getView().findViewById(R.id.fab).performClick();
        // The screen switches to the first tab and takes the new report's ID 106 once the server
        // has accepted it.
        waitFor("new report", () -> ((TabLayout) informe.findViewById(R.id.sliding_tabs)).getSelectedTabPosition() == 0
                && informe.informe.equals("106"));

        JsonObject stored = server.store().find("Informes", "ID", "106");
        assertEquals("Congreso Sevilla", stored.get("Descripcion").getAsString());
        // The search returned the id p100, yet the store holds P100.
        assertEquals("P100", stored.get("Proyecto").getAsString());
        assertEquals(4, stored.get("Color").getAsInt());
        assertEquals("11111111A", stored.get("DNI").getAsString());
        assertEquals("Congreso Sevilla", text(informe, R.id.textViewNombre));
        // History action 0 marks creation; the other codes used here are 1 for a header change, 2
        // for sending, 3 for approval and 4 for denial.
        assertEquals("0", server.store().find("HistoricoInformes", "Informe", "106").get("Accion").getAsString());
        // Adding expenses offers the new report's project, also after coming back once.
        for (int i = 0; i < 2; i++) {
            ActivityController<GastosSinInformeActivity> sin = offered(informe, "P100");
            sin.get().onBackPressed();
            sin.pause().stop().destroy();
            // Pausing and resuming the report runs its resume path, as happens when the user comes
            // back from the offered list.
            c.pause().resume();
        }

        // Changing the new report's header on the same screen updates it.
        selectTab(informe, 1);
        typeRow(detalles, 2, "Congreso Sevilla 2024");
        detalles.getView().findViewById(R.id.fab).performClick();
        // Saving an existing header closes the report screen, so waiting for it to finish marks
        // the save.
        waitFor("saved", informe::isFinishing);
        // No report 107 exists, so the second save updated 106 instead of inserting another
        // report.
        assertNull(server.store().find("Informes", "ID", "107"));
        assertEquals("Congreso Sevilla 2024", server.store().find("Informes", "ID", "106").get("Descripcion").getAsString());
    }

    @Test
    public void changesTheHeaderOfAnOpenReport() {
        // Row 1 of the user's list is report 101.
        InformeActivity informe = open("ana", 1);
        InformeTabDetalles detalles = tab(informe, InformeTabDetalles.class);
        selectTab(informe, 1);
        typeRow(detalles, 2, "Viaje Madrid y Toledo");
        detalles.getView().findViewById(R.id.fab).performClick();
        waitFor("saved", informe::isFinishing);
        assertEquals("Viaje Madrid y Toledo", server.store().find("Informes", "ID", "101").get("Descripcion").getAsString());
        // Only the description was typed, so the date and the open Color 4 are expected as they
        // are.
        assertEquals("20240305", server.store().find("Informes", "ID", "101").get("Fecha").getAsString());
        assertEquals(4, server.store().find("Informes", "ID", "101").get("Color").getAsInt());
        assertEquals(1, history("101").get(0).get("Accion").getAsInt());
    }

    @Test
    public void showsAReportsExpensesWithTotalsAndOpensOne() {
        // Leaving a report while its expenses reload, and opening it again, shows them.
        open("ana", 1);
        // Sets the shared saved flag on the Rutinas singleton before the first screen is torn
        // down, so the second open runs with it set.
        Rutinas.getInstance().saved = true;
        opened.pause().resume().pause().stop().destroy();
        InformeActivity informe = open("ana", 1);
        RecyclerView list = list(tab(informe, InformeTabGastos.class));
        List<String> rows = rows(list);
        assertEquals(4, rows.size());
        assertTrue(rows.get(1), rows.get(1).contains("Restaurante Sol | 24.50"));
        // The mileage expense shows its distance and rate; 120.0 × 0.19 gives 22.80.
        assertTrue(rows.get(3), rows.get(3).contains("120.0 km * 0.19"));
        // 24.50 for the restaurant plus 22.80 for the mileage gives the header total of 47.30.
        assertEquals("47.30", total(informe));

        holder(list, 1).itemView.performClick();
        Intent gasto = shadowOf(informe).getNextStartedActivity();
        assertEquals(GastoActivity.class.getName(), gasto.getComponent().getClassName());
        // Both extras default to false, so the assertion fails if either is missing.
        assertTrue(gasto.getBooleanExtra("canUpdate", false) && gasto.getBooleanExtra("inInforme", false));
        // The opened expense is handed over through the Rutinas singleton rather than through
        // intent extras, so its ID, its origin and the expense type are read from there.
        Data data = Rutinas.getInstance().getData();
        assertEquals("20240304", data.getID());
        assertEquals("093000", data.getOrigen());
        assertEquals(2, Rutinas.getInstance().getTipoGasto());
    }

    @Test
    public void addsExpensesThatAreInNoReport() {
        InformeActivity informe = open("ana", 1);
        tab(informe, InformeTabGastos.class).getView().findViewById(R.id.fab).performClick();
        ActivityController<GastosSinInformeActivity> c = start(informe, GastosSinInformeActivity.class);
        GastosSinInformeActivity sin = c.get();
        RecyclerView list = sin.findViewById(R.id.list);
        // The offered list loads asynchronously; an empty adapter means it has not arrived yet.
        waitFor("expenses in no report", () -> list.getAdapter().getItemCount() > 0);
        List<String> rows = rows(list);
        assertEquals(4, rows.size());
        assertTrue(rows.get(1), rows.get(1).contains("Cafe Central"));
        assertTrue(rows.get(3), rows.get(3).contains("Taxi Sants"));

        // A long press selects Cafe Central (expense 1008) only; the + button then adds the
        // selection to report 101.
        holder(list, 1).itemView.performLongClick();
        sin.findViewById(R.id.fab).performClick();
        waitFor("added", sin::isFinishing);
        assertEquals(101, server.store().find("Gastos", "ID", "1008").get("Informe").getAsInt());
        // The unselected Taxi Sants (1009) stays with no report (Informe 0).
        assertEquals(0, server.store().find("Gastos", "ID", "1009").get("Informe").getAsInt());

        opened.pause().resume();
        // Resuming the report reloads its expenses: 47.30 plus Cafe Central's 8.40 gives 55.70,
        // and the list grows from four items to six.
        waitFor("reloaded", () -> total(informe).equals("55.70"));
        assertEquals(6, rows(list(tab(informe, InformeTabGastos.class))).size());
    }

    @Test
    public void perProjectTheAddListKeepsTheReportsProjectAfterAnExpenseWasOpened() {
        perProject();
        // Both the report and Cafe Central get the project PRJ1, so Cafe Central is the only
        // expense the project filter lets through.
        server.store().find("Informes", "ID", "101").addProperty("Proyecto", "PRJ1");
        server.store().find("Gastos", "ID", "1008").addProperty("Nota1", "PRJ1");
        InformeActivity informe = open("ana", 1);
        // One of the report's expenses opened, Back, then +.
        holder(list(tab(informe, InformeTabGastos.class)), 1).itemView.performClick();
        closeExpense(start(informe, GastoActivity.class));
        opened.pause().resume();
        ActivityController<GastosSinInformeActivity> sin = offersCafeCentral(informe);

        // Cafe Central opened from the offered list, Back twice, then + again.
        holder(sin.get().findViewById(R.id.list), 1).itemView.performClick();
        closeExpense(start(sin.get(), GastoActivity.class));
        // Resuming the offered list after the expense closes runs its reload, which must keep the
        // PRJ1 filter.
        sin.pause().resume();
        sin.get().onBackPressed();
        sin.pause().stop().destroy();
        opened.pause().resume();
        offersCafeCentral(informe);
    }

    /**
     * Waits until the expense has been read, as GastoTest.detail reports, then tears the screen
     * down without pressing Back.
     */
    private static void closeExpense(ActivityController<GastoActivity> gasto) {
        waitFor("expense read", () -> GastoTest.detail(gasto.get(), 75) != null);
        gasto.pause().stop().destroy();
    }

    /** Taps + on the report's expenses and waits for what is offered, filtered by that project. */
    private static ActivityController<GastosSinInformeActivity> offered(InformeActivity informe, String proyecto) {
        tab(informe, InformeTabGastos.class).getView().findViewById(R.id.fab).performClick();
        ActivityController<GastosSinInformeActivity> c = start(informe, GastosSinInformeActivity.class);
        // The offered list counts as loaded once its progress bar is gone.
        waitFor("offered", () -> c.get().findViewById(R.id.progressBar).getVisibility() == View.GONE);
        // The filter is read from the Rutinas singleton, which the offered list shares with other
        // screens.
        assertEquals(proyecto, Rutinas.getInstance().getFiltros().getProyecto());
        return c;
    }

    /** Only Cafe Central, of the report's project PRJ1, is offered. */
    private static ActivityController<GastosSinInformeActivity> offersCafeCentral(InformeActivity informe) {
        ActivityController<GastosSinInformeActivity> c = offered(informe, "PRJ1");
        List<String> rows = rows(c.get().findViewById(R.id.list));
        // Two items, with Cafe Central at position 1, means nothing else from the store passed the
        // filter.
        assertTrue(rows.toString(), rows.size() == 2 && rows.get(1).contains("Cafe Central"));
        return c;
    }

    @Test
    public void removesExpensesBySelectionAndBySwipeWithUndo() {
        InformeActivity informe = open("ana", 1);
        InformeTabGastos gastos = tab(informe, InformeTabGastos.class);
        RecyclerView list = list(gastos);
        // Selects expense 1001 (Restaurante Sol, 24.50) and removes it with the delete action.
        holder(list, 1).itemView.performLongClick();
        shadowOf(informe).clickMenuItem(R.id.action_delete);
        waitFor("removed", () -> rows(list).size() == 2);
        // Removal detaches the expense from the report (Informe 0) instead of deleting it.
        assertEquals(0, server.store().find("Gastos", "ID", "1001").get("Informe").getAsInt());
        // 47.30 minus 24.50 leaves 22.80.
        assertEquals("22.80", total(informe));

        // Calls the swipe handler directly; the row is hidden while the confirmation dialog is
        // open, which rows reports as an empty string.
        gastos.onSwiped(holder(list, 1), ItemTouchHelper.LEFT, 1);
        assertEquals("", rows(list).get(1));
        // The negative answer brings the row back and leaves expense 1002 in report 101.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(rows(list).get(1).contains("22.80"));
        assertEquals(101, server.store().find("Gastos", "ID", "1002").get("Informe").getAsInt());

        gastos.onSwiped(holder(list, 1), ItemTouchHelper.LEFT, 1);
        // The positive answer detaches 1002, which empties the list.
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor("swiped away", () -> rows(list).isEmpty());
        assertEquals(0, server.store().find("Gastos", "ID", "1002").get("Informe").getAsInt());
    }

    @Test
    public void closesAndSendsAReport() {
        InformeActivity informe = open("ana", 1);
        assertTrue(menuItem(informe, R.id.action_send).isVisible());
        shadowOf(informe).clickMenuItem(R.id.action_send);
        assertEquals("¿Desea cerrar y enviar el informe?", dialogMessage());
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor("sent", informe::isFinishing);
        // Sending moves the report and its expenses to Color 2, pending approval.
        assertEquals(2, server.store().find("Informes", "ID", "101").get("Color").getAsInt());
        assertEquals(2, server.store().find("Gastos", "ID", "1001").get("Color").getAsInt());
        assertEquals(2, history("101").get(0).get("Accion").getAsInt());
        // A successful send sets the shared saved flag.
        assertTrue(Rutinas.getInstance().saved);
    }

    @Test
    public void deletesSelectedReports() {
        InformesActivity a = informes("ana");
        RecyclerView list = list(tab(a, InformesTabMisInformes.class));
        holder(list, 1).itemView.performLongClick();
        shadowOf(a).clickMenuItem(R.id.action_delete);
        // Deleting one report drops the list from eight items to six.
        waitFor("deleted", () -> rows(list).size() == 6);
        assertNull(server.store().find("Informes", "ID", "101"));
        // The deleted report's remaining expense 1002 is detached (Informe 0), not deleted.
        assertEquals(0, server.store().find("Gastos", "ID", "1002").get("Informe").getAsInt());
        assertFalse(String.join("/", rows(list)).contains("Viaje Madrid"));
    }

    @Test
    public void showsAReportsHistory() {
        // Leaving a report before its history shows, and opening it again, shows it.
        ((TabLayout) open("ana", 5).findViewById(R.id.sliding_tabs)).getTabAt(2).select();
        // Destroys the first report screen right after its history tab was selected, before the
        // history has had time to show.
        opened.pause().stop().destroy();
        InformeActivity informe = open("ana", 5);
        // Counts the Volley threads before the history loads, so the last wait can check that the
        // history's request queue stops again.
        long before = volleyThreads();
        selectTab(informe, 2);
        RecyclerView list = list(tab(informe, InformeTabHistorico.class));
        waitFor("history", () -> list.getAdapter().getItemCount() > 0);
        List<String> rows = rows(list);
        assertEquals(6, rows.size());
        // Each history row shows the time, the user and the action, with any note on the next
        // line.
        assertTrue(rows.get(1), rows.get(1).contains("08:00:00 Ana Puig | Creado"));
        assertTrue(rows.get(5), rows.get(5).contains("10:00:00 Marc Soler | Aprobado\nComida ajustada al limite"));
        waitFor("queue stopped", () -> volleyThreads() <= before);
    }

    @Test
    public void approverApprovesTheSelectedReports() {
        // The approver's approval tab lists Feria Lyon (report 102) at row 1 and Visita Girona at
        // row 3.
        InformesActivity a = aprobaciones();
        RecyclerView list = list(tab(a, InformesTabAprobacion.class));
        List<String> rows = rows(list);
        assertEquals(4, rows.size());
        assertTrue(rows.get(1), rows.get(1).contains("Ana Puig | Feria Lyon | 120.00"));
        assertTrue(rows.get(3), rows.get(3).contains("Julia Vidal | Visita Girona"));

        holder(list, 1).itemView.performLongClick();
        shadowOf(a).clickMenuItem(R.id.action_approve);
        waitFor("approved", () -> rows(list).size() == 2);
        // Approving moves the report and its expense 1004 to Color 1; the history records action 3
        // under the approver's user ID.
        assertEquals(1, server.store().find("Informes", "ID", "102").get("Color").getAsInt());
        assertEquals(1, server.store().find("Gastos", "ID", "1004").get("Color").getAsInt());
        JsonObject h = history("102").get(0);
        assertEquals(3, h.get("Accion").getAsInt());
        assertEquals("22222222B", h.get("Usuario").getAsString());
    }

    @Test
    public void eachReportAwaitingApprovalKeepsItsOwnRights() {
        InformesActivity a = aprobaciones();
        RecyclerView list = list(tab(a, InformesTabAprobacion.class));
        // Feria Lyon, listed first, allows editing the validated amount; Visita Girona does not.
        holder(list, 3).itemView.performClick();
        // The extra defaults to true, so only an explicit false passes; row 3 is Visita Girona.
        assertFalse(shadowOf(a).getNextStartedActivity().getBooleanExtra("canEditarImporteValidado", true));
    }

    @Test
    public void approverApprovesOneAndDeniesAnotherWithANote() {
        InformesActivity a = aprobaciones();
        InformesTabAprobacion tab = tab(a, InformesTabAprobacion.class);
        RecyclerView list = list(tab);
        // A right swipe approves and a left swipe denies; each opens a note dialog that type fills
        // and confirms.
        tab.onSwiped(holder(list, 3), ItemTouchHelper.RIGHT, 3);
        type("Correcto");
        waitFor("approved", () -> rows(list).size() == 2);
        // Row 3 here is report 105; approving it leaves two items.
        assertEquals(1, server.store().find("Informes", "ID", "105").get("Color").getAsInt());
        assertEquals("Correcto", history("105").get(0).get("Observaciones").getAsString());

        tab.onSwiped(holder(list, 1), ItemTouchHelper.LEFT, 1);
        type("Falta el ticket del hotel");
        waitFor("denied", () -> rows(list).isEmpty());
        // Denying report 102 sets Color 3 on the report and its expense 1003, and adds history
        // action 4 with the typed note.
        assertEquals(3, server.store().find("Informes", "ID", "102").get("Color").getAsInt());
        assertEquals(3, server.store().find("Gastos", "ID", "1003").get("Color").getAsInt());
        assertEquals(4, history("102").get(0).get("Accion").getAsInt());
        assertEquals("Falta el ticket del hotel", history("102").get(0).get("Observaciones").getAsString());
    }

    @Test
    public void approverSeesTheExpensesAndRejectsOneWithAReason() {
        InformesActivity a = aprobaciones();
        RecyclerView list = list(tab(a, InformesTabAprobacion.class));
        holder(list, 1).itemView.performClick();
        ActivityController<InformeActivity> c = start(a, InformeActivity.class);
        InformeActivity informe = c.get();
        InformeTabGastos gastos = tab(informe, InformeTabGastos.class);
        RecyclerView lg = list(gastos);
        // Report 102's expenses give four items, which shows they have loaded.
        waitFor("expenses", () -> lg.getAdapter().getItemCount() == 4);
        assertEquals("120.00", total(informe));
        // Each expense row shows the amount and then the validated amount, both 90.00 for Hotel
        // Lyon.
        assertTrue(rows(lg).get(3), rows(lg).get(3).matches("(?s).*Hotel Lyon \\| 90.00.*\\| 90.00.*"));

        // Rejects expense 1003 at row 1 with a reason.
        gastos.onSwiped(holder(lg, 1), ItemTouchHelper.LEFT, 1);
        type("Bebidas no incluidas");
        // Only accepted expenses count toward the total: 120.00 minus the rejected 30.00 leaves
        // 90.00.
        waitFor("rejected", () -> total(informe).equals("90.00"));
        JsonObject g = server.store().find("Gastos", "ID", "1003");
        assertEquals("Bebidas no incluidas", g.get("MotivoRechazo").getAsString());
        // The rejection mark appears on the rejected row and not on Hotel Lyon.
        assertEquals(View.VISIBLE, holder(lg, 1).itemView.findViewById(R.id.imgR).getVisibility());
        assertEquals(View.GONE, holder(lg, 3).itemView.findViewById(R.id.imgR).getVisibility());

        // The owner opens the expense from her report and reads the reason from its menu.
        started = null;
        InformeActivity own = open("ana", 3);
        holder(list(tab(own, InformeTabGastos.class)), 1).itemView.performClick();
        GastoActivity gasto = start(own, GastoActivity.class).get();
        waitFor("expense read", () -> GastoTest.detail(gasto, 75) != null);
        assertTrue(menuItem(gasto, R.id.action_rechazo).isVisible());
        // Keeps the current dialog so the wait below can tell when a new one appears.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(gasto).clickMenuItem(R.id.action_rechazo);
        waitFor("reason", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        assertEquals("Bebidas no incluidas",
                ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editText)).getText().toString());
    }

    @Test
    public void approverChangesAnExpensesValidatedAmount() {
        InformesActivity a = aprobaciones();
        holder(list(tab(a, InformesTabAprobacion.class)), 1).itemView.performClick();
        // Stored in opened so the report can be paused and resumed after the amount changes.
        opened = start(a, InformeActivity.class);
        InformeActivity informe = opened.get();
        RecyclerView lg = list(tab(informe, InformeTabGastos.class));
        waitFor("expenses", () -> lg.getAdapter().getItemCount() == 4);
        holder(lg, 3).itemView.performClick();
        GastoActivity gasto = start(informe, GastoActivity.class).get();
        waitFor("expense read", () -> GastoTest.detail(gasto, 75) != null);
        ListView iv = gasto.findViewById(R.id.listViewAprobacion);
        // Row 0 of the approval list shows the current validated amount of 90.00.
        assertTrue(texts(iv.getAdapter().getView(0, null, iv)).contains("90.00"));
        shadowOf(iv).performItemClick(0);
        type("75.5");
        waitFor("saved", gasto::isFinishing);
        // The typed 75.5 is stored as the validated amount of expense 1004.
        assertEquals(75.5, server.store().find("Gastos", "ID", "1004").get("ImporteValidado").getAsDouble(), 0);

        opened.pause().resume();
        // 30.00 plus the new 75.50 gives 105.50; the row keeps the original 90.00 beside the
        // validated 75.50.
        waitFor("reloaded", () -> total(informe).equals("105.50"));
        assertTrue(rows(lg).get(3), rows(lg).get(3).matches("(?s).*Hotel Lyon \\| 75.50.*\\| 90.00.*"));
    }

    // ---- rules and error paths

    @Test
    public void closingNeedsAnOpenReportWithExpensesAndNoPendingChanges() {
        // Row 3 is report 102, pending approval, so it cannot be sent.
        InformeActivity pending = open("ana", 3);
        assertFalse(menuItem(pending, R.id.action_send).isVisible());
        pending.finish();

        InformeActivity informe = open("ana", 1);
        selectTab(informe, 1);
        // An unsaved change to the description hides the send action.
        typeRow(tab(informe, InformeTabDetalles.class), 2, "Cambio sin guardar");
        assertFalse(menuItem(informe, R.id.action_send).isVisible());
        // Leaving the details tab with unsaved changes is refused with a message.
        selectTab(informe, 0);
        assertEquals("Guarde los cambios antes de continuar.", dialogMessage());

        // The service refuses to close a report without expenses.
        server.store().select("Gastos", "Informe", "101").forEach(g -> g.addProperty("Informe", 0));
        InformeActivity empty = open("ana", 1);
        assertFalse(menuItem(empty, R.id.action_send).isVisible());
        // Calls the close directly because the menu hides it; the service refuses, and the report
        // stays open with Color 4.
        tab(empty, InformeTabDetalles.class).sendClose();
        waitFor("refused", () -> "No se han podido guardar los datos.".equals(dialogMessage()));
        assertEquals(4, server.store().find("Informes", "ID", "101").get("Color").getAsInt());
    }

    @Test
    public void onlyOpenReportsCanBeDeletedOrChanged() {
        // A pending report opens read-only: no save button, no add button, no removal.
        InformeActivity pending = open("ana", 3);
        // Both save and add buttons are gone on a report that is not open.
        assertEquals(View.GONE, tab(pending, InformeTabDetalles.class).getView().findViewById(R.id.fab).getVisibility());
        assertEquals(View.GONE, tab(pending, InformeTabGastos.class).getView().findViewById(R.id.fab).getVisibility());
        holder(list(tab(pending, InformeTabGastos.class)), 1).itemView.performLongClick();
        // A long press on a pending report's expense selects nothing.
        assertFalse(tab(pending, InformeTabGastos.class).hasSelectItem());
        pending.finish();

        RecyclerView list = list(tab(started, InformesTabMisInformes.class));
        // Row 3, pending approval, cannot be selected for deletion.
        holder(list, 3).itemView.performLongClick();
        assertFalse(tab(started, InformesTabMisInformes.class).hasSelectItem());
        // Swiping the approved Cliente Bilbao at row 5 leaves it in place, and neither report's
        // Color changes.
        tab(started, InformesTabMisInformes.class).onSwiped(holder(list, 5), ItemTouchHelper.LEFT, 5);
        assertTrue(rows(list).get(5).contains("Cliente Bilbao"));
        assertEquals(2, server.store().find("Informes", "ID", "102").get("Color").getAsInt());
        assertEquals(1, server.store().find("Informes", "ID", "103").get("Color").getAsInt());
    }

    @Test
    public void anApproverCannotRejectTheOnlyExpenseOfAReport() {
        InformesActivity a = aprobaciones();
        // Visita Girona has a single expense, so its list holds two items.
        holder(list(tab(a, InformesTabAprobacion.class)), 3).itemView.performClick();
        InformeActivity informe = start(a, InformeActivity.class).get();
        InformeTabGastos gastos = tab(informe, InformeTabGastos.class);
        RecyclerView lg = list(gastos);
        waitFor("expenses", () -> lg.getAdapter().getItemCount() == 2);
        gastos.onSwiped(holder(lg, 1), ItemTouchHelper.LEFT, 1);
        assertEquals("No se puede denegar el único gasto del informe.", dialogMessage());
        // The refused rejection writes no reason to expense 1007.
        assertFalse(server.store().find("Gastos", "ID", "1007").has("MotivoRechazo"));
    }

    @Test
    public void anUnknownTokenClosesTheReportScreens() {
        MainActivity main = home("ana");
        // Signs out the stored token on the server so the next request sees an unknown token.
        server.store().signOut(prefs().getString("Token", ""));
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_informes));
        InformesActivity a = next(main, InformesActivity.class);
        waitFor("closed", a::isFinishing);
        // The Rutinas singleton holds tokenResult 11 and menuId -1 after the screen closes.
        assertEquals(11, Rutinas.getInstance().tokenResult);
        assertEquals(-1, Rutinas.getInstance().menuId);
    }

    // ---- helpers

    private InformesActivity informes(String login) {
        MainActivity main = home(login);
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_informes));
        InformesActivity a = next(main, InformesActivity.class);
        // Both tabs must finish loading before any row is used.
        waitFor("reports", () -> loaded(tab(a, InformesTabMisInformes.class)) && loaded(tab(a, InformesTabAprobacion.class)));
        // Recorded so that open reuses this list in the same test.
        started = a;
        return a;
    }

    private InformesActivity aprobaciones() {
        // The approver logs in and switches to the approval tab.
        InformesActivity a = informes("marc");
        selectTab(a, 1);
        waitFor("approvals", () -> loaded(tab(a, InformesTabAprobacion.class)));
        return a;
    }

    /** Opens the row at that position of the user's list, and waits for its expenses. */
    private InformeActivity open(String login, int row) {
        // Reuses the list of an earlier call in the same test; started is set to null to force a
        // new list for another user.
        InformesActivity a = started != null ? started : informes(login);
        holder(list(tab(a, InformesTabMisInformes.class)), row).itemView.performClick();
        opened = start(a, InformeActivity.class);
        InformeActivity informe = opened.get();
        // The report counts as loaded once its expenses tab has hidden its progress bar.
        waitFor("expenses", () -> loaded(tab(informe, InformeTabGastos.class)));
        return informe;
    }

    /**
     * The list activity of the current test, set by informes.
     */
    private InformesActivity started;
    /**
     * The controller of the last report opened, kept so tests can pause and resume it to trigger a
     * reload.
     */
    private ActivityController<InformeActivity> opened;

    private void perProject() {
        // Turns on the company's reports-by-project option in the store and adds project P100,
        // described as Obra norte.
        server.store().find("Empresas", "NIF", "B00000001").getAsJsonObject("Opciones").addProperty("IsInformeXProyecto", true);
        JsonObject p = new JsonObject();
        p.addProperty("BDD", "DEMO");
        p.addProperty("Empresa", "B00000001");
        p.addProperty("Proyecto", "P100");
        p.addProperty("Descripcion", "Obra norte");
        server.store().table("Proyectos").add(p);
    }

    /**
     * Takes the next intent the activity started, checks its target class, and builds and sets up
     * that activity from it. Each launch can be taken only once, because getNextStartedActivity
     * consumes the intent.
     */
    static <T extends Activity> ActivityController<T> start(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("expected " + type.getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    static void selectTab(Activity a, int position) {
        ((TabLayout) a.findViewById(R.id.sliding_tabs)).getTabAt(position).select();
        // Idles the main looper so the work the tab switch posts runs before the caller asserts
        // anything.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * False before the fragment has a view, and while its progress bar is still showing.
     */
    static boolean loaded(Fragment f) {
        return f.getView() != null && f.getView().findViewById(R.id.progressBar).getVisibility() == View.GONE;
    }

    /** The visible texts of each row, " | "-joined; "" for a hidden row. */
    static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // Binds a holder for every position, including ones that are off screen.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) rows.add(texts(holder(list, i).itemView));
        return rows;
    }

    /**
     * Hidden views give "", a TextView gives its text, and a group joins its children's non-empty
     * texts with " | ". For example, a row with TextViews Restaurante Sol and 24.50 gives
     * "Restaurante Sol | 24.50". Images and empty TextViews add nothing.
     */
    static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = texts(((ViewGroup) v).getChildAt(i));
                if (!t.isEmpty()) s.append(s.length() > 0 ? " | " : "").append(t);
            }
        }
        return s.toString();
    }

    /** The colour resource of the row's status circle. */
    static int colour(RecyclerView list, int position) {
        ImageView img = holder(list, position).itemView.findViewById(R.id.imageView2);
        // Expects the circle's background to be a GradientDrawable.
        int c = ((GradientDrawable) img.getBackground()).getColor().getDefaultColor();
        // Compares the drawn colour with the four status colours resolved for the list's context,
        // returning the first resource that matches, or 0 if none does.
        for (int id : new int[]{R.color.colorAprobado, R.color.colorPdteAprobar, R.color.colorRechazado, R.color.colorPdteCerrar}) {
            if (ContextCompat.getColor(list.getContext(), id) == c) return id;
        }
        return 0;
    }

    /** The header total without its currency. */
    static String total(Activity a) {
        // Keeps only the text before the first space, so "47.30 X" becomes "47.30".
        return text(a, R.id.textViewTotal).split(" ")[0];
    }

    /** Taps a row of the details list, types the text into its dialog and presses OK. */
    static void typeRow(InformeTabDetalles detalles, int position, String text) {
        shadowOf((ListView) detalles.getView().findViewById(R.id.listView)).performItemClick(position);
        type(text);
    }

    /** The item of the options menu as the activity builds it now. */
    static android.view.MenuItem menuItem(Activity a, int id) {
        // Builds a fresh menu from the activity's current state on each call, so visibility
        // changes after a tab switch or an edit show up; the menu is not the one the activity
        // displays.
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        return menu.findItem(id);
    }

    /** The report's history rows, newest first. */
    private List<JsonObject> history(String id) {
        List<JsonObject> rows = server.store().select("HistoricoInformes", "Informe", id);
        // Sorts by the Fecha string in descending order, which follows time only if those strings
        // sort in time order. List.sort is stable, so rows with equal dates keep the store's
        // order.
        rows.sort((x, y) -> y.get("Fecha").getAsString().compareTo(x.get("Fecha").getAsString()));
        return rows;
    }
}
