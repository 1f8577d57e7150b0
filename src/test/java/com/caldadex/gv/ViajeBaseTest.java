package com.caldadex.gv;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertNotNull;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the trips tests: screens opened as the user opens them, lists, rows and dialogs. */
public abstract class ViajeBaseTest extends AppTest {
    protected ActivityController<ViajesActivity> lista;

    /** Signs in, opens the trips screen from the home drawer and waits for the list. */
    protected ViajesActivity viajes(String login) {
        MainActivity main = home(login);
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_viajes));
        lista = Robolectric.buildActivity(ViajesActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        loaded(fragment(lista.get(), ViajesTabMisViajes.class));
        return lista.get();
    }

    /** Comes back to the trips list from the screen it opened, and waits for the reload. */
    protected ViajesActivity volver() {
        lista.pause().resume();
        loaded(fragment(lista.get(), ViajesTabMisViajes.class));
        return lista.get();
    }

    /** Opens trip row pos of my trips and waits for its requests tab. */
    protected ViajeActivity viaje(ViajesActivity viajes, int pos) {
        click(lista(fragment(viajes, ViajesTabMisViajes.class)), pos);
        ViajeActivity viaje = next(viajes, ViajeActivity.class);
        loaded(fragment(viaje, ViajeTabMedios.class));
        return viaje;
    }

    protected static <T extends Fragment> T fragment(AppCompatActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Waits until the fragment's progress bar is gone (its reply was handled). */
    protected static void loaded(Fragment f) {
        waitFor(f.getClass().getSimpleName(), () -> f.getView() != null
                && f.getView().findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    protected static RecyclerView lista(Fragment f) {
        return f.getView().findViewById(R.id.list);
    }

    /** The row view at pos, laid out. */
    protected static View fila(RecyclerView list, int pos) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(pos);
        assertNotNull("row " + pos, holder);
        return holder.itemView;
    }

    /** "title | subtitle" of the row at pos. */
    protected static String texto(RecyclerView list, int pos) {
        View row = fila(list, pos);
        return ((TextView) row.findViewById(R.id.textViewTitulo)).getText() + " | "
                + ((TextView) row.findViewById(R.id.textViewSubtitulo)).getText();
    }

    protected static void click(RecyclerView list, int pos) {
        fila(list, pos).performClick();
    }

    protected static void longClick(RecyclerView list, int pos) {
        fila(list, pos).performLongClick();
    }

    /** Swipes the row at pos in the given ItemTouchHelper direction. */
    protected static void swipe(RecyclerView list, int pos, int direction,
                                RecyclerItemTouchHelper.RecyclerItemTouchHelperListener tab) {
        fila(list, pos);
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

    protected static AlertDialog dialogo() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("a dialog", d);
        return d;
    }

    protected static String mensaje() {
        return shadowOf(dialogo()).getMessage().toString();
    }

    /** Types the text into the latest input dialog and presses OK. */
    protected static void escribir(String text) {
        AlertDialog d = dialogo();
        ((EditText) d.findViewById(R.id.editText)).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    protected static void pulsar(int button) {
        dialogo().getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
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

    protected static String text(AppCompatActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
