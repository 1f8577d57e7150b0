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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Expenses: choosing the type, creating, photos, editing, listing, deleting. */
@RunWith(RobolectricTestRunner.class)
public class GastoTest extends AppTest {

    // ---- helpers shared by the expense tests

    static Rutinas r() {
        return Rutinas.getInstance();
    }

    /** Starts the activity the given one started last and keeps its controller. */
    static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Lays out a RecyclerView tall enough for every row and taps the row. */
    static void tapRow(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 40000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** The expense screen's detail row with that code, or null. */
    static Data detail(Activity gasto, int code) {
        ListView list = gasto.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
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
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return;
            }
        }
        fail("no detail row " + code);
    }

    /** Types into the open input dialog's editText and presses OK. */
    static void type(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Taps a detail row that opens BuscaActivity and picks the chooser row whose id is given. */
    static void choose(ActivityController<GastoActivity> gasto, int code, String id) {
        tapDetail(gasto.get(), code);
        Intent request = shadowOf(gasto.get()).peekNextStartedActivityForResult().intent;
        ActivityController<BuscaActivity> busca = started(gasto.get(), BuscaActivity.class);
        ListView list = busca.get().findViewById(R.id.listView);
        waitFor("chooser " + code, () -> busca.get().findViewById(R.id.progressBar).getVisibility() == View.GONE);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Data) list.getAdapter().getItem(i)).getID().equalsIgnoreCase(id)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(gasto.get()).receiveResult(request, shadowOf(busca.get()).getResultCode(),
                        shadowOf(busca.get()).getResultIntent());
                return;
            }
        }
        fail("no chooser row " + id + " for " + code);
    }

    /** The camera app's part: answers Camera2Activity's capture request with a small bitmap. */
    static void takePhoto(ActivityController<GastoActivity> gasto) {
        ActivityController<Camera2Activity> camera = started(gasto.get(), Camera2Activity.class);
        Intent capture = shadowOf(camera.get()).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        shadowOf(camera.get()).receiveResult(capture, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
        assertTrue(camera.get().isFinishing());
        gasto.pause().resume();
    }

    /** Taps the visible row of a RecyclerView that shows that text. */
    static void tapText(RecyclerView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 40000);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && holder.itemView.getVisibility() == View.VISIBLE && shows(holder.itemView, text)) {
                holder.itemView.performClick();
                return;
            }
        }
        fail("no row shows " + text);
    }

    static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE && ((TextView) view).getText().toString().equalsIgnoreCase(text);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) if (shows(group.getChildAt(i), text)) return true;
        }
        return false;
    }

    /** From a screen with the add button: picks the type (and the subtype, if given). */
    static ActivityController<GastoActivity> nuevo(Activity from, int tipo, String subtipo) {
        from.findViewById(R.id.fab).performClick();
        TiposGastosActivity tipos = next(from, TiposGastosActivity.class);
        RecyclerView list = tipos.findViewById(R.id.list);
        tapText(list, r().tipoGasto(tipo, tipos));
        if (subtipo != null) tapText(list, subtipo);
        return started(tipos, GastoActivity.class);
    }

    JsonObject stored(int id) {
        return server.store().find("Gastos", "ID", String.valueOf(id));
    }

    // ---- jobs

    @Test
    public void typeAndSubtypeOpenANewExpense() {
        MainActivity main = home("ana");
        ActivityController<GastoActivity> gasto = nuevo(main, 2, "Lunch");
        assertEquals(2, r().getTipoGasto());
        assertEquals(1, r().getSubtipoGasto());
        assertEquals("Lunch", gasto.get().getSupportActionBar().getTitle().toString());
        assertNotNull(detail(gasto.get(), 78));
    }
}
