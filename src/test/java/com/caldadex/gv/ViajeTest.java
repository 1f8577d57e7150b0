/*
 * Exercises one trip's screen through the trips list helpers. Each test signs in, opens a trip row
 * or the add button, and works the details tab's form rows, dialogs and pickers. It then reads the
 * trip, its travellers and its HistoricoViajes rows back from the server store. datos selects and
 * waits for the details tab, filas gives its form list, and historia gives a trip's history rows.
 * Two tests count Volley threads before a save or a tab switch and wait until the count falls
 * back, so the queues that step started are seen to stop.
 */
package com.caldadex.gv;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.caldadex.gv.Screens.answer;
import static com.caldadex.gv.Screens.dialog;
import static com.caldadex.gv.Screens.dialogMessage;
import static com.caldadex.gv.Screens.list;
import static com.caldadex.gv.Screens.row;
import static com.caldadex.gv.Screens.tab;
import static com.caldadex.gv.Screens.text;
import static com.caldadex.gv.Screens.type;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One trip: create, open, change and close it, its travellers, its history and its incidents. */
@RunWith(RobolectricTestRunner.class)
public class ViajeTest extends ViajeBaseTest {

    /**
     * Selects the second of the sliding tabs, the details, and waits for its load before any row
     * is read or tapped.
     */
    private static ViajeTabDetalles datos(ViajeActivity viaje) {
        ((TabLayout) viaje.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        ViajeTabDetalles datos = tab(viaje, ViajeTabDetalles.class);
        loaded(datos);
        return datos;
    }

    private static ListView filas(ViajeTabDetalles datos) {
        return datos.getView().findViewById(R.id.listView);
    }

    /**
     * Returns the history rows in store order. The tests index them, for example get(0) for a
     * creation and get(2) for the third entry.
     */
    private List<JsonObject> historia(int contador) {
        return server.store().select("HistoricoViajes", "Contador", String.valueOf(contador));
    }

    @Test
    public void createsOpensChangesAndClosesATrip() {
        ViajesActivity viajes = viajes("ana");
        // Feria Madrid, with Julia, looked at first: the new trip does not take its travellers.
        viaje(viajes, 2).finish();
        // volver pauses and resumes the list, so its reload has ended before the add button is
        // tapped.
        viajes = volver();
        viajes.findViewById(R.id.fab).performClick();
        ViajeActivity nueva = next(viajes, ViajeActivity.class);
        ViajeTabDetalles datos = tab(nueva, ViajeTabDetalles.class);
        // Without a reason the trip is not saved.
        datos.getView().findViewById(R.id.fab).performClick();
        assertEquals(nueva.getString(R.string.alert_save_not), dialogMessage());
        tocar(filas(datos), "Motivo");
        type("Taller Valencia");
        // Volley threads are counted before the save, so the wait below can see the queues started
        // by this save stop again.
        long before = volleyThreads();
        datos.getView().findViewById(R.id.fab).performClick();
        // The header reads counter · reason once the trip is stored. 6 is the next counter after
        // trips 1 to 5 in the store.
        waitFor("new trip header", () -> text(nueva, R.id.textViewFecha).equals("6 · Taller Valencia"));
        waitFor("queues stopped", () -> volleyThreads() <= before);
        JsonObject nuevo = trip(6);
        // 11111111A is Ana's DNI, as her traveller entry in the search test shows. Color 4 is the
        // state ViajesTest gives trip 2 to make it deletable. Viajeros holds only Ana, not Julia
        // from the trip looked at first.
        assertEquals("11111111A", s(nuevo, "DNI"));
        assertEquals("B00000001", s(nuevo, "Empresa"));
        assertEquals("4", s(nuevo, "Color"));
        assertEquals(1, nuevo.getAsJsonArray("Viajeros").size());
        assertEquals("0", s(historia(6).get(0), "Accion"));
        // Open it from the list, change its reason and close it.
        nueva.finish();
        // The new trip is listed first, at row 0.
        ViajeActivity viaje = viaje(volver(), 0);
        datos = datos(viaje);
        tocar(filas(datos), "Motivo");
        type("Taller Valencia 2");
        // Tapping Cerrado sets the closed flag. With it set, save asks alert_viaje_cerrar before
        // writing anything.
        tocar(filas(datos), "Cerrado");
        datos.getView().findViewById(R.id.fab).performClick();
        assertEquals(viaje.getString(R.string.alert_viaje_cerrar), dialogMessage());
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor("saved", viaje::isFinishing);
        assertEquals("Taller Valencia 2", s(trip(6), "Motivo"));
        assertEquals("1", s(trip(6), "Cerrado"));
        // The close is recorded as Accion 5 in the third history row of trip 6.
        assertEquals("5", s(historia(6).get(2), "Accion"));
        RecyclerView list = list(tab(volver(), ViajesTabMisViajes.class));
        // A closed trip's row shows (cerrado) as its title in place of its date range.
        assertEquals("(cerrado) | 6 · Taller Valencia 2", texto(list, 0));
    }

    @Test
    public void choosesTravellersWithSearch() {
        ViajeActivity viaje = viaje(viajes("ana"), 2);
        ViajeTabDetalles datos = datos(viaje);
        assertEquals("Julia Vidal", valor(filas(datos), "Viajeros"));
        tocar(filas(datos), "Viajeros");
        ViajerosActivity viajeros = next(viaje, ViajerosActivity.class);
        RecyclerView list = viajeros.findViewById(R.id.list);
        shadowOf(viajeros).clickMenuItem(R.id.action_search);
        type("Mar");
        // Under 4 characters the search asks again.
        type("marc");
        // Lowercase marc finds Marc Soler, and the results come to two rows with him at row 1.
        waitFor("search", () -> list.getAdapter().getItemCount() == 2);
        assertEquals("Marc Soler", ((TextView) row(list, 1).findViewById(R.id.textViewTitulo)).getText().toString());
        click(list, 1);
        // After these two clicks Marc is the only traveller shown, yet the saved list below still
        // begins with Ana.
        click(list, 0);
        viajeros.onBackPressed();
        // As with any picker here, the result intent of ViajerosActivity has to be handed back to
        // the trip screen by hand.
        shadowOf(viaje).receiveResult(viajeros.getIntent(), ViajeActivity.RESULT_OK, shadowOf(viajeros).getResultIntent());
        assertEquals("Marc Soler", valor(filas(datos), "Viajeros"));
        datos.getView().findViewById(R.id.fab).performClick();
        waitFor("saved", viaje::isFinishing);
        // Each stored traveller has DNI, Nombre and EsConductor, with EsConductor as the string
        // "0".
        assertEquals("[{\"DNI\":\"11111111A\",\"Nombre\":\"Ana Puig\",\"EsConductor\":\"0\"},"
                + "{\"DNI\":\"22222222B\",\"Nombre\":\"Marc Soler\",\"EsConductor\":\"0\"}]", trip(1).get("Viajeros").toString());
    }

    @Test
    public void choosesTheTripSubtypeWhenTheCompanyUsesThem() {
        // The company's SubTiposViaje option is set in the store before signing in, which makes
        // the Tipo row required on this trip.
        server.store().find("Empresas", "BDD", "DEMO", "NIF", "B00000001").getAsJsonObject("Opciones")
                .addProperty("SubTiposViaje", true);
        ViajeActivity viaje = viaje(viajes("ana"), 2);
        ViajeTabDetalles datos = datos(viaje);
        // Without a subtype the trip is not saved.
        assertEquals("", valor(filas(datos), "Tipo"));
        datos.getView().findViewById(R.id.fab).performClick();
        assertEquals(viaje.getString(R.string.alert_save_not), dialogMessage());
        tocar(filas(datos), "Tipo");
        buscar(viaje, "Formacion");
        // The row shows id · name, but SubtipoViaje stores only the number 2.
        assertEquals("2 · Formacion", valor(filas(datos), "Tipo"));
        datos.getView().findViewById(R.id.fab).performClick();
        waitFor("saved", viaje::isFinishing);
        assertEquals(2, trip(1).get("SubtipoViaje").getAsInt());
        // Reopening the trip from the reloaded list shows the same text, so the subtype outlives
        // the save.
        assertEquals("2 · Formacion", valor(filas(datos(viaje(volver(), 2))), "Tipo"));
    }

    @Test
    public void takesAFromDateWhenTheToDateWasCleared() {
        ViajeTabDetalles datos = datos(viaje(viajes("ana"), 2));
        tocar(filas(datos), "Hasta");
        dialog().cancel();
        // Cancelling the Hasta picker clears the end date. Idling the main looper lets the cancel
        // be handled before the next tap.
        shadowOf(getMainLooper()).idle();
        tocar(filas(datos), "Desde");
        ((DatePickerDialog) dialog()).updateDate(2025, 2, 9);
        // DatePickerDialog months count from zero, so month 2 is March and the row shows 3/9/25.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("3/9/25", valor(filas(datos), "Desde"));
    }

    @Test
    public void showsTheTripHistory() {
        // Row 1 of Ana's list is trip 2.
        ViajeActivity viaje = viaje(viajes("ana"), 1);
        datos(viaje);
        ViajeTabHistorico tab = tab(viaje, ViajeTabHistorico.class);
        loaded(tab);
        // Queues of loads just ended may still be stopping: their threads count in before.
        long before = volleyThreads();
        ((TabLayout) viaje.findViewById(R.id.sliding_tabs)).getTabAt(2).select();
        // Selecting tab 2 loads the history again, so the tab is waited on a second time for that
        // reload.
        loaded(tab);
        waitFor("queue stopped", () -> volleyThreads() <= before);
        RecyclerView list = list(tab);
        // Three entries. Row 2 shows the time and user as its title, with the action's text under
        // it.
        assertEquals(3, list.getAdapter().getItemCount());
        View row = row(list, 2);
        assertEquals("10:05:00 Ana Puig", ((TextView) row.findViewById(R.id.textViewTitulo)).getText().toString());
        assertEquals("Enviado a aprobación", ((TextView) row.findViewById(R.id.textViewDato)).getText().toString());
    }

    @Test
    public void reportsAnIncident() {
        ViajeActivity viaje = viaje(viajes("ana"), 1);
        // The warning menu item opens the incident form for this trip, trip 2.
        shadowOf(viaje).clickMenuItem(R.id.action_warning);
        IncidenciaActivity incidencia = next(viaje, IncidenciaActivity.class);
        ListView lst = incidencia.findViewById(R.id.listView);
        tocar(lst, "Incidencia");
        // The picker id 2 is what gets stored as Tipo; the text Cambio is only shown.
        elegir(incidencia, "2", "Cambio");
        tocar(lst, "Nota");
        type("Vuelo cancelado");
        // Only a send tells the trip that the incident went.
        assertFalse(Rutinas.getInstance().saved);
        shadowOf(incidencia).clickMenuItem(R.id.action_send);
        waitFor("sent", incidencia::isFinishing);
        // saved is read from the Rutinas singleton, so the flag the send sets is shared app state.
        assertTrue(Rutinas.getInstance().saved);
        JsonObject row = server.store().find("IncidenciasViaje", "Contador", "2");
        assertEquals("2", s(row, "Tipo"));
        assertEquals("Vuelo cancelado", s(row, "Nota"));
        // The incident sets trip 2's Color to 6 and its Incidencias flag. Its note is copied into
        // Observaciones of the third history row.
        assertEquals("6", s(trip(2), "Color"));
        assertTrue(trip(2).get("Incidencias").getAsBoolean());
        assertEquals("Vuelo cancelado", s(historia(2).get(2), "Observaciones"));
    }
}
