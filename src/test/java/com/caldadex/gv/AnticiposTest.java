/*
 * Robolectric tests that drive the advances screens end to end. Each test signs in through the
 * home drawer, opens the list activity, and waits for each tab's server call by watching that
 * tab's progress bar. The assertions read the rendered rows (dates, titles, amounts, state
 * colours) and the records the test server keeps for advances and their history. The controller
 * field holds the activity from the most recent open call, so a test can pause, resume or destroy
 * it. The form helpers act like a user: they tap a row and type into its dialog, set a date
 * picker, or return a chosen row as the search activity's result.
 */
package com.caldadex.gv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static com.caldadex.gv.Screens.answer;
import static com.caldadex.gv.Screens.dialogMessage;
import static com.caldadex.gv.Screens.layout;
import static com.caldadex.gv.Screens.r;
import static com.caldadex.gv.Screens.row;
import static com.caldadex.gv.Screens.tab;
import static com.caldadex.gv.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnticiposTest extends AppTest {
    /**
     * National ID of the user who signs in as "ana"; it keys her advances and history rows in the
     * server store.
     */
    private static final String ANA = "11111111A";
    /**
     * Owner of the two pending advances that marc validates and approves in the approval test.
     */
    private static final String JULIA = "44444444D";
    /**
     * Set by open and used by the tests to drive the list activity's lifecycle.
     */
    private ActivityController<AnticiposActivity> controller;

    @Test
    public void listsMyAdvancesByDateWithStateColours() {
        RecyclerView list = list(anticipos("ana"), AnticiposTabMisAnticipos.class);
        // Company B00000001 only: two on 5 March (denied, pending), one on 10 February (approved),
        // then the two of January that a settlement holds.
        assertEquals(9, list.getAdapter().getItemCount());
        // Rows alternate date headers and advances: header 0 (5 March), advances 1 and 2, header 3
        // (10 February), advance 4.
        assertEquals(r().hoyDOW("20240305"), text(row(list, 0), R.id.textViewFecha));
        assertEquals("Feria Lisboa", text(row(list, 1), R.id.textViewTitulo));
        // colour reads the fill of the row's state dot, so this checks that the denied advance
        // shows the denied colour.
        assertEquals(color(R.color.colorRechazado), colour(row(list, 1)));
        assertEquals("Viaje a Madrid", text(row(list, 2), R.id.textViewTitulo));
        assertEquals(amount(300, "EUR"), text(row(list, 2), R.id.textViewDato));
        assertEquals(color(R.color.colorPdteAprobar), colour(row(list, 2)));
        assertEquals(r().hoyDOW("20240210"), text(row(list, 3), R.id.textViewFecha));
        assertEquals(color(R.color.colorAprobado), colour(row(list, 4)));
        // Approved: the amount approved and the amount asked.
        assertEquals(amount(450, "EUR"), text(row(list, 4), R.id.textViewDato));
        // texts joins the visible value fields, so the 500 asked for has to appear in one of the
        // sub-lines under the 450 approved.
        assertTrue(texts(row(list, 4)).contains(amount(500, "EUR")));
    }

    @Test
    public void requestsAnAdvanceWithDefaultsAndEveryRow() {
        AnticiposActivity screen = anticipos("ana");
        // Seeds the local Defectos table before the form opens; only Moneda carries a real value,
        // and the other keys are filled with empty, zero or "-" values.
        ContentValues defaults = new ContentValues();
        defaults.put("Usuario", ANA);
        defaults.put("Empresa", r().getConfig().getEmpresa().getNIF());
        for (String key : new String[]{"Nota1", "Nota1D", "DNIViaje", "ViajeD", "Subproyecto", "SubproyectoD"}) {
            defaults.put(key, "");
        }
        defaults.put("ContadorViaje", 0);
        defaults.put("OrigenViaje", "-");
        defaults.put("Moneda", "USD");
        r().db.insert("Defectos", null, defaults);

        // The floating button opens a blank advance form.
        screen.findViewById(R.id.fab).performClick();
        AnticipoActivity form = next(screen, AnticipoActivity.class);
        ListView rows = form.findViewById(R.id.listView);
        // Row 2 already shows the default currency before anything is typed.
        assertTrue(rowText(rows, 2).startsWith("USD · "));
        // DatePicker months count from 0, so month 5 is June and the saved Fecha is 20240620.
        date(rows, 0, 2024, 5, 20);
        type(rows, 1, "125.5");
        type(rows, 3, "Feria Berlin");
        // The chosen id is the lower-case "p01", while the form shows and saves "P01".
        pick(form, rows, 4, "Proyecto Alfa", "p01", "S");
        pick(form, rows, 5, "Fase 1", "s1", "");
        // The trip fields set here show up when row 6 is picked: the row shows ContadorA 17, and
        // the saved record keeps Origen B and Contador 7.
        r().getViaje().setDNI(ANA);
        r().getViaje().setContador(7);
        r().getViaje().setOrigen("B");
        r().getViaje().setInicio("20240601");
        r().getViaje().setFin("20240630");
        r().getViaje().setContadorA(17);
        pick(form, rows, 6, "Berlin", ANA + "/B7", "");
        // Month 5 again means June, so FechaMaximaEntrega is saved as 20240615.
        date(rows, 7, 2024, 5, 15);
        assertEquals("P01 · Proyecto Alfa", rowText(rows, 4));
        assertEquals("17 · Berlin", rowText(rows, 6));

        form.findViewById(R.id.fab).performClick();
        // The save is asynchronous, and the form finishes once the server has accepted it; the
        // refusal test shows that it stays open otherwise.
        waitFor("form closed", form::isFinishing);
        JsonObject a = server.store().find("Anticipos", "DNI", ANA, "Motivo", "Feria Berlin");
        assertEquals("20240620", a.get("Fecha").getAsString());
        assertEquals(125.5, a.get("Importe").getAsDouble(), 0);
        assertEquals("USD", a.get("Moneda").getAsString());
        assertEquals("P01/S1", a.get("Proyecto").getAsString() + "/" + a.get("Subproyecto").getAsString());
        // ANA/B7 is built from DNI_Viaje, then OrigenViaje B, then ContadorViaje 7.
        assertEquals(ANA + "/B7", a.get("DNI_Viaje").getAsString() + "/" + a.get("OrigenViaje").getAsString()
                + a.get("ContadorViaje").getAsString());
        assertEquals("20240615", a.get("FechaMaximaEntrega").getAsString());
        // Color 2 is the pending state, which the approval tests also expect before any decision;
        // the first history entry is action 0, the request.
        assertEquals(2, a.get("Color").getAsInt());
        assertEquals(0, history(a).get(0).get("Accion").getAsInt());
        // Back on the list, which reloads after a save.
        controller.pause().resume();
        idle(screen, AnticiposTabMisAnticipos.class);
        RecyclerView list = list(screen, AnticiposTabMisAnticipos.class);
        // Row 0 is the header for 20 June, which is now the newest date, so the new advance is row
        // 1.
        assertEquals(r().hoyDOW("20240620"), text(row(list, 0), R.id.textViewFecha));
        assertEquals("Feria Berlin", text(row(list, 1), R.id.textViewTitulo));
        assertEquals(amount(125.5, "USD"), text(row(list, 1), R.id.textViewDato));
    }

    @Test
    public void opensAnAdvanceAndItsHistory() {
        AnticiposActivity screen = anticipos("ana");
        // Row 1 is the denied Feria Lisboa, as in the list test.
        row(list(screen, AnticiposTabMisAnticipos.class), 1).performClick();
        AnticipoActivity view = next(screen, AnticipoActivity.class);
        idle(view, AnticipoTabDetalles.class);
        idle(view, AnticipoTabHistorico.class);
        assertEquals("Feria Lisboa", ((TextView) view.findViewById(R.id.textViewNombre)).getText().toString());
        assertEquals(amount(150, "EUR"), ((TextView) view.findViewById(R.id.textViewTotal)).getText().toString());
        // For this denied advance the form's save button is hidden.
        assertEquals(View.GONE, view.findViewById(R.id.fab).getVisibility());
        // Row 3 of the form's value list holds the motive.
        assertEquals("Feria Lisboa", rowText(view.findViewById(R.id.listView), 3));

        ((TabLayout) view.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        RecyclerView history = tab(view, AnticipoTabHistorico.class).getView().findViewById(R.id.list);
        layout(history);
        // The history list mixes date headers with entries; each entry title joins the time with
        // the user's name.
        assertEquals(4, history.getAdapter().getItemCount());
        assertEquals(r().hoyDOW("20240305"), text(row(history, 0), R.id.textViewFecha));
        assertEquals("10:15:00 Ana Puig", text(row(history, 1), R.id.textViewTitulo));
        // ha0 is the text for action 0, the request.
        assertEquals(view.getString(R.string.ha0), text(row(history, 1), R.id.textViewDato));
        assertEquals("09:00:00 Marc Soler", text(row(history, 3), R.id.textViewTitulo));
        // A denial shows ha3, the denial text, with the approver's reason on the next line.
        assertEquals(view.getString(R.string.ha3) + "\nSin presupuesto", text(row(history, 3), R.id.textViewDato));
    }

    @Test
    public void deletesBySelectionAndBySwipeWithUndoButNotAnApprovedOne() {
        AnticiposActivity screen = anticipos("ana");
        AnticiposTabMisAnticipos tab = tab(screen, AnticiposTabMisAnticipos.class);
        RecyclerView list = list(screen, AnticiposTabMisAnticipos.class);
        // An approved advance cannot be selected.
        row(list, 4).performLongClick();
        assertFalse(tab.hasSelectItem());
        // The denied one, selected and deleted from the menu.
        row(list, 1).performLongClick();
        assertTrue(tab.hasSelectItem());
        // The menu's delete acts on the selected row, which here is the denied advance.
        shadowOf(screen).clickMenuItem(R.id.action_delete);
        idle(screen, AnticiposTabMisAnticipos.class);
        // Both the advance and its history rows, looked up by the advance's time 101500, are gone
        // from the server.
        assertNull(stored(ANA, "20240305", "101500"));
        assertTrue(server.store().select("HistoricoAnticipos", "AHora", "101500").isEmpty());

        // The pending one, swiped: Undo keeps it, Delete removes it.
        list = list(screen, AnticiposTabMisAnticipos.class);
        assertEquals("Viaje a Madrid", text(row(list, 1), R.id.textViewTitulo));
        // Calls onSwiped directly, in the place of ItemTouchHelper, on the pending advance that
        // now sits at row 1.
        tab.onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT, 1);
        answer(AlertDialog.BUTTON_NEGATIVE);
        // Undo also clears the selection.
        assertFalse(tab.hasSelectItem());
        assertTrue(stored(ANA, "20240305", "093000") != null);
        list = list(screen, AnticiposTabMisAnticipos.class);
        tab.onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT, 1);
        answer(AlertDialog.BUTTON_POSITIVE);
        idle(screen, AnticiposTabMisAnticipos.class);
        assertNull(stored(ANA, "20240305", "093000"));
        list = list(screen, AnticiposTabMisAnticipos.class);
        // 9 rows minus the two deleted advances and the 5 March header they leave empty gives 9 -
        // 3 = 6.
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("Congreso Londres", text(row(list, 1), R.id.textViewTitulo));
    }

    @Test
    public void approverDeniesValidatesAndApproves() {
        AnticiposActivity screen = anticipos("marc");
        // Opens the approval tab and waits for it to load.
        AnticiposTabAprobacion tab = approvalTab(screen);
        RecyclerView list = list(screen, AnticiposTabAprobacion.class);
        // Other users' pending advances in marc's company, not his own.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Viaje a Madrid", text(row(list, 1), R.id.textViewTitulo));
        assertEquals("Ana Puig", text(row(list, 1), R.id.textViewSubtitulo));
        assertEquals("Curso Valencia", text(row(list, 3), R.id.textViewTitulo));
        assertEquals("Hotel Sevilla", text(row(list, 4), R.id.textViewTitulo));

        // A left swipe denies the advance; Screens.type enters the reason and confirms the dialog.
        tab.onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT, 1);
        Screens.type("Fuera de plazo");
        idle(screen, AnticiposTabAprobacion.class);
        list = list(screen, AnticiposTabAprobacion.class);
        // A right swipe validates: the amount field opens enabled and filled with the 200 asked
        // for, and 150 is confirmed instead.
        tab.onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.RIGHT, 1);
        assertTrue(field().isEnabled());
        assertEquals("200", field().getText().toString());
        Screens.type("150");
        idle(screen, AnticiposTabAprobacion.class);
        list = list(screen, AnticiposTabAprobacion.class);
        // The one row still pending is selected and approved from the menu.
        row(list, 1).performLongClick();
        shadowOf(screen).clickMenuItem(R.id.action_approve);
        idle(screen, AnticiposTabAprobacion.class);

        // All three decisions move their rows off the pending list, headers included.
        assertEquals(0, list(screen, AnticiposTabAprobacion.class).getAdapter().getItemCount());
        JsonObject denied = stored(ANA, "20240305", "093000");
        // Color 3 is the denied state; the newest history entry holds action 3, the approver's
        // name and the reason.
        assertEquals(3, denied.get("Color").getAsInt());
        JsonObject last = history(denied).get(history(denied).size() - 1);
        assertEquals("3 Marc Soler Fuera de plazo", last.get("Accion").getAsInt() + " " + last.get("Usuario").getAsString()
                + " " + last.get("Observaciones").getAsString());
        JsonObject validated = stored(JULIA, "20240301", "120000");
        // Validation and approval both end in Color 1, with the amount stored in Validado.
        assertEquals(1, validated.get("Color").getAsInt());
        assertEquals(150, validated.get("Validado").getAsDouble(), 0);
        JsonObject approved = stored(JULIA, "20240301", "093000");
        assertEquals(1, approved.get("Color").getAsInt());
        assertEquals(120, approved.get("Validado").getAsDouble(), 0);
        // history is sorted oldest first, so entry 1 is the approval, action 2, which follows the
        // request.
        assertEquals(2, history(approved).get(1).get("Accion").getAsInt());
    }

    // ---- rules and error paths

    @Test
    public void noneInTheTripChooserTakesTheTripOff() {
        AnticiposActivity screen = anticipos("ana");
        screen.findViewById(R.id.fab).performClick();
        AnticipoActivity form = next(screen, AnticipoActivity.class);
        ListView rows = form.findViewById(R.id.listView);
        type(rows, 1, "50");
        pick(form, rows, 2, "Euro", "eur", "");
        type(rows, 3, "Sin viaje");
        // Row 6 opens a chooser dialog, which GastoTest.pick answers: first "1", then "0" on a
        // second tap.
        shadowOf(rows).performItemClick(6);
        GastoTest.pick(form, "1");
        shadowOf(rows).performItemClick(6);
        GastoTest.pick(form, "0");
        form.findViewById(R.id.fab).performClick();
        waitFor("form closed", form::isFinishing);
        JsonObject a = server.store().find("Anticipos", "DNI", ANA, "Motivo", "Sin viaje");
        // Choosing "0" takes the trip off: an empty DNI_Viaje and counter 0 are saved, so the
        // joined value is "/0".
        assertEquals("/0", a.get("DNI_Viaje").getAsString() + "/" + a.get("ContadorViaje").getAsString());
    }

    @Test
    public void missingRowsOrARefusedAmountSaveNothing() {
        AnticiposActivity screen = anticipos("ana");
        int before = server.store().table("Anticipos").size();
        screen.findViewById(R.id.fab).performClick();
        AnticipoActivity form = next(screen, AnticipoActivity.class);
        ListView rows = form.findViewById(R.id.listView);
        // No amount and no currency (no defaults): the mandatory-data message, no call.
        form.findViewById(R.id.fab).performClick();
        // The form checks this itself and shows its message without sending anything.
        assertEquals(form.getString(R.string.alert_save_not), dialogMessage());
        // The neutral button closes the message and leaves the form open.
        answer(AlertDialog.BUTTON_NEUTRAL);
        pick(form, rows, 2, "Euro", "eur", "");
        // A negative amount passes the form but the service refuses it.
        type(rows, 1, "-20");
        form.findViewById(R.id.fab).performClick();
        // Waits for the form's own refusal message, which appears once the service has answered.
        waitFor("refusal", () -> form.getString(R.string.alert_no_save).equals(dialogMessage()));
        assertFalse(form.isFinishing());
        // Neither attempt added a row to the server's advances.
        assertEquals(before, server.store().table("Anticipos").size());
    }

    @Test
    public void approverCannotValidateMoreThanAskedNorDenyWithoutReason() {
        AnticiposActivity screen = anticipos("marc");
        AnticiposTabAprobacion tab = approvalTab(screen);
        RecyclerView list = list(screen, AnticiposTabAprobacion.class);
        tab.onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.RIGHT, 1);
        // 301 is more than the 300 asked for Viaje a Madrid, so nothing is validated.
        Screens.type("301");
        idle(screen, AnticiposTabAprobacion.class);
        list = list(screen, AnticiposTabAprobacion.class);
        tab.onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT, 1);
        // A blank reason is refused too.
        Screens.type(" ");
        idle(screen, AnticiposTabAprobacion.class);

        list = list(screen, AnticiposTabAprobacion.class);
        // The advance is still pending: it is still on the list, its Color is 2, and its history
        // holds only the request.
        assertEquals("Viaje a Madrid", text(row(list, 1), R.id.textViewTitulo));
        JsonObject a = stored(ANA, "20240305", "093000");
        assertEquals(2, a.get("Color").getAsInt());
        assertEquals(1, history(a).size());
    }

    @Test
    public void approvalDialogsLeftWithCancelBackOrNoAmountKeepTheRow() {
        AnticiposActivity screen = anticipos("marc");
        AnticiposTabAprobacion tab = approvalTab(screen);
        RecyclerView list = list(screen, AnticiposTabAprobacion.class);
        // Cancel on the amount, back on the note, OK on an emptied amount: the row stays pending.
        tab.onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.RIGHT, 1);
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(tab.hasSelectItem());
        tab.onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT, 1);
        // Backing out is cancel(); idling the main looper then runs the dialog's cancel handling.
        Screens.dialog().cancel();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(tab.hasSelectItem());
        tab.onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.RIGHT, 1);
        // An amount emptied out and confirmed with OK.
        Screens.type("");
        assertFalse(tab.hasSelectItem());
        // The swiped row is visible again rather than left hidden.
        assertEquals(View.VISIBLE, row(list, 1).getVisibility());
        assertEquals(2, stored(ANA, "20240305", "093000").get("Color").getAsInt());
    }

    @Test
    public void leavingBeforeTheRepliesComeDoesNotCrash() {
        AnticiposActivity screen = anticipos("ana");
        // leer starts each tab's server call again, with no idle between the calls and the
        // destroy.
        tab(screen, AnticiposTabMisAnticipos.class).leer();
        tab(screen, AnticiposTabAprobacion.class).leer();
        // Destroyed with no idle between, so both replies come to detached tabs.
        controller.destroy();
        // There is nothing to wait on, so the test waits out two seconds for the replies to arrive
        // while it is still running; it passes if handling them throws nothing.
        long end = System.currentTimeMillis() + 2000;
        waitFor("the replies", () -> System.currentTimeMillis() > end);
    }

    @Test
    public void nonValidatorHasNoApprovalTabAndAnUnknownTokenClosesTheScreen() {
        MainActivity main = home("ana");
        AnticiposActivity screen = open(main);
        // For ana the tab strip is hidden, and the approval tab, which is still created, loads
        // empty.
        assertEquals(View.GONE, screen.findViewById(R.id.sliding_tabs).getVisibility());
        idle(screen, AnticiposTabAprobacion.class);
        assertEquals(0, list(screen, AnticiposTabAprobacion.class).getAdapter().getItemCount());

        // Signs the stored token out on the server, so the next open fails the token check; the
        // screen then finishes, with tokenResult 11 and menuId -1 left in Rutinas.
        server.store().signOut(prefs().getString("Token", ""));
        screen = open(main);
        assertTrue(screen.isFinishing());
        assertEquals(11, r().tokenResult);
        assertEquals(-1, r().menuId);
    }

    // ---- helpers

    /** Signs in, opens the advances from the home drawer and waits for the list. */
    private AnticiposActivity anticipos(String login) {
        return open(home(login));
    }

    /**
     * Selects the drawer item and checks that it asked for the advances activity. Robolectric only
     * records that request, so the activity is then built from the same intent, and the controller
     * is kept for the lifecycle calls.
     */
    private AnticiposActivity open(MainActivity main) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_anticipos));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AnticiposActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(AnticiposActivity.class, intent).setup();
        idle(controller.get(), AnticiposTabMisAnticipos.class);
        return controller.get();
    }

    private static AnticiposTabAprobacion approvalTab(AnticiposActivity screen) {
        // The tab's own first load (made with the page) ends before the selection loads it again.
        idle(screen, AnticiposTabAprobacion.class);
        ((TabLayout) screen.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        idle(screen, AnticiposTabAprobacion.class);
        return tab(screen, AnticiposTabAprobacion.class);
    }

    /** Waits until the tab's progress bar is hidden (its call answered). */
    private static void idle(FragmentActivity screen, Class<? extends Fragment> type) {
        // getView is null until the fragment's view exists, so that is checked before the progress
        // bar is read.
        waitFor(type.getSimpleName(), () -> tab(screen, type).getView() != null
                && tab(screen, type).getView().findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    /** The tab's list, laid out tall enough to hold every row. */
    private static RecyclerView list(FragmentActivity screen, Class<? extends Fragment> type) {
        // layout sizes the list so that every row has a view holder that row() can reach.
        return layout(tab(screen, type).getView().findViewById(R.id.list));
    }

    /**
     * Joins the visible value fields with '|' and skips the hidden ones, so a test can look for a
     * value wherever it is shown.
     */
    private static String texts(View row) {
        StringBuilder all = new StringBuilder();
        for (int id : new int[]{R.id.textViewDato, R.id.textViewSubdato, R.id.textViewSubdato2}) {
            TextView t = row.findViewById(id);
            if (t.getVisibility() == View.VISIBLE) all.append(t.getText()).append('|');
        }
        return all.toString();
    }

    private static int colour(View row) {
        // The state dot's background is a GradientDrawable, and its default colour is the one the
        // state set.
        return ((GradientDrawable) row.findViewById(R.id.imageView2).getBackground()).getColor().getDefaultColor();
    }

    private static int color(int id) {
        return ContextCompat.getColor(org.robolectric.RuntimeEnvironment.getApplication(), id);
    }

    /**
     * Formats the amount as the list does, with r().dec2 followed by a space and the currency
     * code.
     */
    private String amount(double value, String currency) {
        return r().dec2.format(value) + " " + currency;
    }

    /** The value text of a row of the advance's form. */
    private static String rowText(ListView rows, int position) {
        // Builds the row view fresh from the adapter instead of reading the on-screen list, so
        // rows that are out of view can still be read.
        View v = rows.getAdapter().getView(position, null, rows);
        return ((TextView) v.findViewById(R.id.tvD)).getText().toString();
    }

    /** Taps a text or number row of the form and types the value. */
    private static void type(ListView rows, int position, String value) {
        shadowOf(rows).performItemClick(position);
        // Screens.type fills the dialog that the tap opened and confirms it.
        Screens.type(value);
    }

    private static void date(ListView rows, int position, int year, int month, int day) {
        shadowOf(rows).performItemClick(position);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper delivers the chosen date to the form before the next step.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Taps a picker row and answers as BuscaActivity does when a row is chosen. */
    private static void pick(Activity form, ListView rows, int position, String dato, String id, String dato1) {
        shadowOf(rows).performItemClick(position);
        Intent search = shadowOf(form).getNextStartedActivity();
        assertEquals(BuscaActivity.class.getName(), search.getComponent().getClassName());
        // dato is the text shown, id the key, dato1 the extra value; titulo is sent empty.
        Intent result = new Intent().putExtra("titulo", "").putExtra("dato", dato).putExtra("id", id).putExtra("dato1", dato1);
        // Delivers the result to the form's onActivityResult as if the search activity had
        // returned it.
        shadowOf(form).receiveResult(search, Activity.RESULT_OK, result);
    }

    private static EditText field() {
        // The text box of the most recent alert dialog, such as the validation amount.
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editText);
    }

    /**
     * Looks up an advance by owner, date and time, and returns null once it has been deleted.
     */
    private JsonObject stored(String dni, String fecha, String hora) {
        return server.store().find("Anticipos", "DNI", dni, "Fecha", fecha, "Hora", hora);
    }

    private List<JsonObject> history(JsonObject a) {
        // History rows point to their advance through DNI, AFecha and AHora. They are sorted by
        // their own Fecha string, so index 0 is the oldest.
        List<JsonObject> rows = server.store().select("HistoricoAnticipos", "DNI", a.get("DNI").getAsString(),
                "AFecha", a.get("Fecha").getAsString(), "AHora", a.get("Hora").getAsString());
        rows.sort((x, y) -> x.get("Fecha").getAsString().compareTo(y.get("Fecha").getAsString()));
        return rows;
    }
}
