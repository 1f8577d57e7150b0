/*
 * Drives a trip's requests end to end in Robolectric. Each test opens trip 1 from Ana's list
 * through viaje1 and works SolicitudActivity or the trip's tabs by taps, picker results and typed
 * dialog text. It then reads the rows back from the server store. The helpers are used in order:
 * nueva opens a new request from the add button and picks its kind, guardar saves and waits for
 * the screen to close, and solicitud reads the stored row by trip counter 1 and request counter.
 * New requests are read back at counters 3 onward, in the order they are saved.
 */
package com.caldadex.gv;

import android.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.caldadex.gv.Screens.answer;
import static com.caldadex.gv.Screens.dialogMessage;
import static com.caldadex.gv.Screens.list;
import static com.caldadex.gv.Screens.tab;
import static com.caldadex.gv.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A trip's requests: list, open and change, add each kind with its pickers, delete and send. */
@RunWith(RobolectricTestRunner.class)
public class SolicitudTest extends ViajeBaseTest {

    /** Opens trip 1 (row 2 of Ana's list) with its requests and its data loaded. */
    private ViajeActivity viaje1() {
        // Row 2 of Ana's trips is trip 1. Waiting for the details tab as well as the requests tab
        // makes sure both loads have ended before the test acts.
        ViajeActivity viaje = viaje(viajes("ana"), 2);
        loaded(tab(viaje, ViajeTabDetalles.class));
        return viaje;
    }

    /**
     * toggle is the view id of a request kind. As the tests below use them, toggleButton2 gives a
     * hotel, toggleButton3 a rental car and toggleButton4 a parking.
     */
    private static SolicitudActivity nueva(ViajeActivity viaje, int toggle) {
        tab(viaje, ViajeTabMedios.class).getView().findViewById(R.id.fab).performClick();
        SolicitudActivity sol = next(viaje, SolicitudActivity.class);
        sol.findViewById(toggle).performClick();
        return sol;
    }

    /**
     * The screen finishes only after the save's reply is handled, so waiting on isFinishing is
     * what makes the store safe to read next.
     */
    private static void guardar(SolicitudActivity sol) {
        sol.findViewById(R.id.fab).performClick();
        waitFor("saved", sol::isFinishing);
    }

    /**
     * Both keys are passed as strings. When no row matches, the delete test's assertNull expects
     * null back.
     */
    private JsonObject solicitud(int contador) {
        return server.store().find("Solicitudes", "ContadorViaje", "1", "ContadorSolicitud", String.valueOf(contador));
    }

    @Test
    public void listsOpensChangesAndAddsRequestsOfEachKind() {
        ViajeActivity viaje = viaje1();
        RecyclerView list = list(tab(viaje, ViajeTabMedios.class));
        // Three adapter items for trip 1. Rows 1 and 2 are the transport and the hotel requests,
        // checked by their text.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Tren | Barcelona - Madrid", texto(list, 1));
        assertEquals("2 noches | Madrid", texto(list, 2));
        // Transport: another type, and Ana travels alone.
        click(list, 1);
        SolicitudActivity sol = next(viaje, SolicitudActivity.class);
        ListView lst = sol.findViewById(R.id.listView);
        // The form fills only after its data arrives, so the wait is for all eight transport rows
        // and not just for an adapter.
        waitFor("transport", () -> lst.getAdapter() != null && lst.getAdapter().getCount() == 8);
        assertEquals("Julia Vidal", valor(lst, "Viajeros"));
        tocar(lst, "Tipo");
        elegir(sol, "1", "Avión");
        tocar(lst, "Viajeros");
        ViajerosSolicitudActivity viajeros = next(sol, ViajerosSolicitudActivity.class);
        click(viajeros.findViewById(R.id.list), 0);
        viajeros.onBackPressed();
        // Robolectric does not deliver the picker's result by itself, so its result intent is fed
        // back into the request screen.
        shadowOf(sol).receiveResult(viajeros.getIntent(), AppCompatActivity.RESULT_OK, shadowOf(viajeros).getResultIntent());
        guardar(sol);
        // TipoTransporte keeps the picker id "1" given to elegir, not the text Avión.
        assertEquals("1", s(solicitud(1), "TipoTransporte"));
        assertEquals(1, solicitud(1).getAsJsonArray("Viajeros").size());
        // Hotel with half board, for ten nights: the number box opens on 10 again.
        sol = nueva(viaje, R.id.toggleButton2);
        tocar(sol.findViewById(R.id.listView), "Régimen");
        elegir(sol, "2", "Media pensión");
        tocar(sol.findViewById(R.id.listView), "noches");
        type("10");
        tocar(sol.findViewById(R.id.listView), "noches");
        answer(AlertDialog.BUTTON_POSITIVE);
        guardar(sol);
        // Poblacion and FechaEntrada are not touched by the test, so they come from values the
        // screen fills in. 20250310 is the trip's start date, shown as 3/10/25 in the list. The
        // Régimen pick "2" is stored under DesayunoIncluido.
        assertEquals("10", s(solicitud(3), "Noches"));
        assertEquals("Barcelona", s(solicitud(3), "Poblacion"));
        assertEquals("20250310", s(solicitud(3), "FechaEntrada"));
        assertEquals("2", s(solicitud(3), "DesayunoIncluido"));
        // Rental car driven by Julia, from the trip's travellers.
        sol = nueva(viaje, R.id.toggleButton3);
        tocar(sol.findViewById(R.id.listView), "Conductor");
        buscar(sol, "Julia Vidal");
        guardar(sol);
        // buscar picks the traveller by name, but the stored driver is that traveller's DNI.
        // FechaDevolucion 20250312 matches the trip's end date.
        assertEquals("44444444D", s(solicitud(4), "DNI_Conductor"));
        assertEquals("20250312", s(solicitud(4), "FechaDevolucion"));
        // Parking of another type.
        sol = nueva(viaje, R.id.toggleButton4);
        tocar(sol.findViewById(R.id.listView), "Tipo de aparcamiento");
        elegir(sol, "3", "Otro");
        guardar(sol);
        assertEquals("3", s(solicitud(5), "TipoParking"));
        // TipoParking keeps the picker id 3, while Tipo 4 is the request kind set by the fourth
        // toggle.
        assertEquals("4", s(solicitud(5), "Tipo"));
        // Transport to Madrid with the user's default departure hour.
        tab(viaje, ViajeTabMedios.class).getView().findViewById(R.id.fab).performClick();
        // No toggle is clicked here, so the request keeps the kind the screen opens with, and only
        // the destination is typed.
        sol = next(viaje, SolicitudActivity.class);
        tocar(sol.findViewById(R.id.listView), "Destino");
        type("Madrid");
        guardar(sol);
        // The hour is stored as HHmm with no colon, so eight o'clock is "0800".
        assertEquals("0800", s(solicitud(6), "HoraMinimaSalida"));
    }

    @Test
    public void aNewRequestDoesNotTakeTheTravellersOfOneOnlyLookedAt() {
        ViajeActivity viaje = viaje1();
        click(list(tab(viaje, ViajeTabMedios.class)), 1);
        SolicitudActivity visto = next(viaje, SolicitudActivity.class);
        ListView lst = visto.findViewById(R.id.listView);
        waitFor("transport", () -> lst.getAdapter() != null && lst.getAdapter().getCount() == 8);
        // Backing out without saving is the step whose travellers must not carry over into the
        // next new request.
        visto.onBackPressed();
        tab(viaje, ViajeTabMedios.class).getView().findViewById(R.id.fab).performClick();
        SolicitudActivity sol = next(viaje, SolicitudActivity.class);
        tocar(sol.findViewById(R.id.listView), "Destino");
        type("Valencia");
        guardar(sol);
        // Nothing else was saved, so the new request has counter 3. Its single traveller shows the
        // viewed request's list was not taken.
        assertEquals(1, solicitud(3).getAsJsonArray("Viajeros").size());
    }

    @Test
    public void listsNoRowForARequestWithoutItsDetail() {
        // The GetSolicitudes reply is replaced before the trip is opened, so the first load of the
        // requests tab gets these two entries, types 5 and 2, with no detail objects.
        server.get("GetSolicitudes", q -> com.google.gson.JsonParser.parseString("{\"SolicitudesFecha\":["
                + "{\"Fecha\":\"20250310\",\"Tipo\":5,\"ContadorSolicitud\":\"9\",\"OrigenSolicitud\":\"M\"},"
                + "{\"Fecha\":\"20250310\",\"Tipo\":2,\"ContadorSolicitud\":\"8\",\"OrigenSolicitud\":\"M\"}]}"));
        // The adapter holds a single item, so neither entry adds a row.
        assertEquals(1, list(tab(viaje1(), ViajeTabMedios.class)).getAdapter().getItemCount());
    }

    @Test
    public void deletesAndSendsRequests() {
        ViajeActivity viaje = viaje1();
        ViajeTabMedios medios = tab(viaje, ViajeTabMedios.class);
        RecyclerView list = list(medios);
        // A long press selects row 2, the hotel request, which is request 2, so the menu's delete
        // acts on it.
        longClick(list, 2);
        shadowOf(viaje).clickMenuItem(R.id.action_delete);
        // Delete reloads the tab, so the progress bar going away marks the end of the reply before
        // the store is read.
        loaded(medios);
        assertNull(solicitud(2));
        assertEquals(2, list.getAdapter().getItemCount());
        shadowOf(viaje).clickMenuItem(R.id.action_send);
        assertEquals(viaje.getString(R.string.alert_viaje_send), dialogMessage());
        answer(AlertDialog.BUTTON_POSITIVE);
        // The positive answer to the send question starts the send, and the trip screen finishes
        // once its reply is handled.
        waitFor("sent", viaje::isFinishing);
        assertEquals("2", s(trip(1), "Color"));
        assertEquals("1", s(solicitud(1), "Estado"));
        assertEquals("2", s(server.store().select("HistoricoViajes", "Contador", "1").get(1), "Accion"));
    }

    /**
     * Unlike guardar, this waits for the progress bar to hide and not for the screen to finish. It
     * then requires the no-save message and an open screen, so the same form can be tried again.
     */
    private static void intentar(SolicitudActivity sol) {
        sol.findViewById(R.id.fab).performClick();
        waitFor("reply", () -> sol.findViewById(R.id.progressBar).getVisibility() == android.view.View.GONE);
        assertEquals(sol.getString(R.string.alert_no_save), dialogMessage());
        assertTrue(!sol.isFinishing());
    }

    @Test
    public void refusesRequestsOutsideTheTripOrOnASentTrip() {
        ViajeActivity viaje = viaje1();
        SolicitudActivity sol = nueva(viaje, R.id.toggleButton2);
        ListView lst = sol.findViewById(R.id.listView);
        tocar(lst, "noches");
        type("0");
        // 0 nights is missing data for the app.
        sol.findViewById(R.id.fab).performClick();
        // The app's own check shows alert_save_not at once, with nothing to wait for, unlike the
        // refusals that come back from the server in intentar.
        assertEquals(sol.getString(R.string.alert_save_not), dialogMessage());
        tocar(lst, "noches");
        type("2");
        // After the trip's end, and on a trip already sent, the stand-in refuses it.
        trip(1).addProperty("HastaFecha", "20250309");
        intentar(sol);
        // The end date is put back to 20250312 so that only the sent state, Color 2, can cause the
        // second refusal.
        trip(1).addProperty("HastaFecha", "20250312");
        trip(1).addProperty("Color", 2);
        intentar(sol);
        // Two rows remain for trip 1, so neither refused save added one.
        assertEquals(2, server.store().select("Solicitudes", "ContadorViaje", "1").size());
    }
}
