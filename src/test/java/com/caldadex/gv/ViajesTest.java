/*
 * Checks the trips list screen with Ana's and Marc's sign-ins: row text, state colours and icons,
 * and deleting by long-press selection or by swipe with a confirm-or-undo dialog. It also covers
 * the approver's tab, where swipes approve or deny and a menu approves a selection, and how the
 * list closes on an unknown token. Tests set trip states through the Color field in the server
 * store before signing in. After each change they wait for the tab to reload before reading the
 * store.
 */
package com.caldadex.gv;

import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.caldadex.gv.Screens.answer;
import static com.caldadex.gv.Screens.list;
import static com.caldadex.gv.Screens.row;
import static com.caldadex.gv.Screens.tab;
import static com.caldadex.gv.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** My trips list, deleting trips, and approving or denying the trips users sent. */
@RunWith(RobolectricTestRunner.class)
public class ViajesTest extends ViajeBaseTest {

    /**
     * Returns the visibility constant of one child view of a list row.
     */
    private static int visible(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    @Test
    public void listsMyTripsWithStateColoursAndIcons() {
        ViajesActivity viajes = viajes("ana");
        RecyclerView list = list(tab(viajes, ViajesTabMisViajes.class));
        // Ana has four trips. Row 0 is trip 3 and row 3 is trip 4, so rows do not follow counter
        // order.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("del 5/5/25 al 5/7/25 | 3 · Congreso Paris", texto(list, 0));
        assertEquals("(cerrado) | 4 · Visita Sevilla", texto(list, 3));
        // Trip 1: pending close, with transport and hotel requests and another traveller.
        View row = row(list, 2);
        assertEquals("del 3/10/25 al 3/12/25 | 1 · Feria Madrid", texto(list, 2));
        GradientDrawable circle = (GradientDrawable) row.findViewById(R.id.imageView2).getBackground();
        // The circle's colour is compared as an int: the default colour of the GradientDrawable's
        // state list against the resolved colour resource.
        assertEquals(ContextCompat.getColor(viajes, R.color.colorPdteCerrar), circle.getColor().getDefaultColor());
        assertEquals(View.VISIBLE, visible(row, R.id.imgVT));
        assertEquals(View.VISIBLE, visible(row, R.id.imgVH));
        assertEquals(View.GONE, visible(row, R.id.imgVA));
        assertEquals(View.VISIBLE, visible(row, R.id.imgVs));
        // Row 1, trip 2, has the pending-approval colour.
        circle = (GradientDrawable) row(list, 1).findViewById(R.id.imageView2).getBackground();
        assertEquals(ContextCompat.getColor(viajes, R.color.colorPdteAprobar), circle.getColor().getDefaultColor());
    }

    @Test
    public void deletesSelectedTripsAndSwipedTripWithUndo() {
        // The Viajes table row at index 2 is set to Color 3, the denied state that the later
        // comment gives trip 3. Trip 2 gets Color 4 so it can be selected for deletion.
        server.store().table("Viajes").get(2).getAsJsonObject().addProperty("Color", 3);
        trip(2).addProperty("Color", 4);
        ViajesActivity viajes = viajes("ana");
        ViajesTabMisViajes tab = tab(viajes, ViajesTabMisViajes.class);
        RecyclerView list = list(tab);
        // Swipe trip 1 (row 2), then undo: nothing is deleted.
        swipe(list, 2, ItemTouchHelper.LEFT, tab);
        // The negative answer is the undo, so trip 1 stays in the store.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertNotNull(trip(1));
        // Select trip 3 (denied, row 0) by long press, then the menu's delete.
        longClick(list, 0);
        shadowOf(viajes).clickMenuItem(R.id.action_delete);
        // Delete reloads the tab, which leaves three rows after trip 3 is gone.
        loaded(tab);
        assertNull(trip(3));
        assertEquals(3, list.getAdapter().getItemCount());
        // Select trip 2 (row 0, made deletable), swipe trip 1 (now row 1) and confirm: only
        // trip 1 is deleted.
        longClick(list, 0);
        swipe(list, 1, ItemTouchHelper.LEFT, tab);
        answer(AlertDialog.BUTTON_POSITIVE);
        loaded(tab);
        assertNull(trip(1));
        assertNotNull(trip(2));
        // Deleting trip 1 also removes its requests from Solicitudes.
        assertEquals(0, server.store().select("Solicitudes", "ContadorViaje", "1").size());
        assertEquals("del 4/2/25 al 4/3/25 | 2 · Cliente Lisboa", texto(list, 0));
    }

    @Test
    public void approverApprovesDeniesAndApprovesSelectedTrips() {
        // Trips 1, 3 and 5 are put in Color 2, joining trip 2 as sent for approval. Trip 5 is
        // Marc's own.
        for (int contador : new int[]{1, 3, 5}) trip(contador).addProperty("Color", 2);
        ViajesActivity viajes = viajes("marc");
        ((android.support.design.widget.TabLayout) viajes.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        ViajesTabAprobacion tab = tab(viajes, ViajesTabAprobacion.class);
        loaded(tab);
        RecyclerView list = list(tab);
        // Ana's three pending trips; Marc's own pending trip 5 is not his to approve.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("del 5/5/25 al 5/7/25 | 3 · Congreso Paris", texto(list, 0));
        // A right swipe approves after its confirmation, which moves trip 3 to Color 1.
        swipe(list, 0, ItemTouchHelper.RIGHT, tab);
        answer(AlertDialog.BUTTON_POSITIVE);
        loaded(tab);
        assertEquals("1", s(trip(3), "Color"));
        // A left swipe denies, and the typed reason answers its dialog. Trip 2 gets Color 3, and
        // its third history row records Accion 4 with Marc as user and the reason as
        // Observaciones.
        swipe(list, 0, ItemTouchHelper.LEFT, tab);
        type("Sin presupuesto");
        loaded(tab);
        assertEquals("3", s(trip(2), "Color"));
        JsonObject denied = server.store().select("HistoricoViajes", "Contador", "2").get(2);
        assertEquals("4", s(denied, "Accion"));
        assertEquals("Marc Soler", s(denied, "Usuario"));
        assertEquals("Sin presupuesto", s(denied, "Observaciones"));
        longClick(list, 0);
        // The selected last row, trip 1, is approved through the menu. Trip 5 keeps Color 2
        // because it was never listed.
        shadowOf(viajes).clickMenuItem(R.id.action_approve);
        loaded(tab);
        assertEquals("1", s(trip(1), "Color"));
        assertEquals("2", s(trip(5), "Color"));
        // With all three of Ana's trips answered, the approval list is empty.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void unknownTokenClosesTheTrips() {
        viajes("ana");
        // The token is signed out in the store before the reload, so the server no longer knows
        // it. Rutinas is left with tokenResult 11 and menuId -1, and the list finishes.
        server.store().signOut(prefs().getString("Token", ""));
        ViajesActivity viajes = volver();
        assertEquals(11, Rutinas.getInstance().tokenResult);
        assertEquals(-1, Rutinas.getInstance().menuId);
        assertEquals(true, viajes.isFinishing());
    }
}
