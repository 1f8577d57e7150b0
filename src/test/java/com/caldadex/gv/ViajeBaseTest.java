package com.caldadex.gv;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static com.caldadex.gv.Screens.list;
import static com.caldadex.gv.Screens.row;
import static com.caldadex.gv.Screens.tab;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the trips tests: screens opened as the user opens them, lists and rows. */
public abstract class ViajeBaseTest extends AppTest {
    protected ActivityController<ViajesActivity> lista;

    /** Signs in, opens the trips screen from the home drawer and waits for the list. */
    protected ViajesActivity viajes(String login) {
        MainActivity main = home(login);
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_viajes));
        lista = Robolectric.buildActivity(ViajesActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        loaded(tab(lista.get(), ViajesTabMisViajes.class));
        // Both pages load when made; a later tab selection loads again, so let the first load end.
        loaded(tab(lista.get(), ViajesTabAprobacion.class));
        return lista.get();
    }

    /** Comes back to the trips list from the screen it opened, and waits for the reload. */
    protected ViajesActivity volver() {
        lista.pause().resume();
        loaded(tab(lista.get(), ViajesTabMisViajes.class));
        return lista.get();
    }

    /** Opens trip row pos of my trips and waits for its requests tab. */
    protected ViajeActivity viaje(ViajesActivity viajes, int pos) {
        click(list(tab(viajes, ViajesTabMisViajes.class)), pos);
        ViajeActivity viaje = next(viajes, ViajeActivity.class);
        loaded(tab(viaje, ViajeTabMedios.class));
        return viaje;
    }

    /** Waits until the fragment's progress bar is gone (its reply was handled). */
    protected static void loaded(Fragment f) {
        waitFor(f.getClass().getSimpleName(), () -> f.getView() != null
                && f.getView().findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    /** "title | subtitle" of the row at pos. */
    protected static String texto(RecyclerView list, int pos) {
        View row = row(list, pos);
        return ((TextView) row.findViewById(R.id.textViewTitulo)).getText() + " | "
                + ((TextView) row.findViewById(R.id.textViewSubtitulo)).getText();
    }

    protected static void click(RecyclerView list, int pos) {
        row(list, pos).performClick();
    }

    protected static void longClick(RecyclerView list, int pos) {
        row(list, pos).performLongClick();
    }

    /** Swipes the row at pos in the given ItemTouchHelper direction. */
    protected static void swipe(RecyclerView list, int pos, int direction,
                                RecyclerItemTouchHelper.RecyclerItemTouchHelperListener tab) {
        row(list, pos);
        tab.onSwiped(list.findViewHolderForAdapterPosition(pos), direction, pos);
    }

    /** Taps the form row (ListView of Data rows) whose title is the given text. */
    protected static void tocar(ListView lst, String titulo) {
        for (int i = 0; i < lst.getAdapter().getCount(); i++) {
            if (((Data) lst.getAdapter().getItem(i)).getTitulo().equals(titulo)) {
                lst.performItemClick(lst.getAdapter().getView(i, null, lst), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + titulo);
    }

    /** The shown value of the form row with that title. */
    protected static String valor(ListView lst, String titulo) {
        for (int i = 0; i < lst.getAdapter().getCount(); i++) {
            Data d = (Data) lst.getAdapter().getItem(i);
            if (d.getTitulo().equals(titulo)) return d.getDato();
        }
        throw new AssertionError("no row " + titulo);
    }

    /** Answers the picker that the activity started for result with the row id and text. */
    protected static void elegir(AppCompatActivity from, String id, String dato) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertNotNull("a picker", started);
        Intent result = new Intent().putExtra("titulo", "").putExtra("dato", dato).putExtra("id", id).putExtra("dato1", "");
        shadowOf(from).receiveResult(started, AppCompatActivity.RESULT_OK, result);
    }

    /** Picks the row showing dato in the BuscaActivity that the activity opened. */
    protected static void buscar(AppCompatActivity from, String dato) {
        BuscaActivity busca = next(from, BuscaActivity.class);
        ListView lst = busca.findViewById(R.id.listView);
        waitFor("picker", () -> lst.getAdapter() != null && lst.getAdapter().getCount() > 1);
        for (int i = 0; i < lst.getAdapter().getCount(); i++) {
            if (((Data) lst.getAdapter().getItem(i)).getDato().equals(dato)) lst.performItemClick(null, i, i);
        }
        shadowOf(from).receiveResult(busca.getIntent(), AppCompatActivity.RESULT_OK, shadowOf(busca).getResultIntent());
    }

    protected static String s(JsonObject row, String key) {
        return row.get(key).getAsString();
    }

    protected JsonObject trip(int contador) {
        return server.store().find("Viajes", "BDD", "DEMO", "Contador", String.valueOf(contador));
    }

}
