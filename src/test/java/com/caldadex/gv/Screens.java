package com.caldadex.gv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a user does on the screens: type, tap links, read and answer dialogs, find tabs and list rows, follow screens. */
final class Screens {
    private Screens() {
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps the link (the clickable span) of a text view. */
    static void tapLink(TextView view) {
        ClickableSpan[] spans = ((Spanned) view.getText()).getSpans(0, view.getText().length(), ClickableSpan.class);
        assertTrue("no link in " + view.getText(), spans.length > 0);
        spans[0].onClick(view);
    }

    /**
     * The showing alert dialog, or null. Only this test's app counts: a reply that an earlier
     * test's screen was still waiting for can open its dialog while this test runs.
     */
    static AlertDialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d instanceof AlertDialog && d.getContext().getApplicationContext() == RuntimeEnvironment.getApplication()) {
                return d.isShowing() ? (AlertDialog) d : null;
            }
        }
        return null;
    }

    /** The message of the showing dialog, or null. */
    static String dialogMessage() {
        AlertDialog d = dialog();
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    /** Taps a button (AlertDialog.BUTTON_…) of the showing dialog. */
    static void answer(int button) {
        AlertDialog d = dialog();
        assertNotNull("no dialog shows", d);
        d.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Types the text into the showing input dialog and presses OK. */
    static void type(String text) {
        AlertDialog d = dialog();
        assertNotNull("no dialog shows", d);
        ((EditText) d.findViewById(R.id.editText)).setText(text);
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    /** The activity's live fragment of that type (a tab). */
    static <T extends Fragment> T tab(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static RecyclerView list(Fragment f) {
        return f.getView().findViewById(R.id.list);
    }

    /** Lays the list out tall enough to bind every row. */
    static RecyclerView layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    /** The view holder of the row at pos, with the list laid out. */
    static RecyclerView.ViewHolder holder(RecyclerView list, int pos) {
        RecyclerView.ViewHolder holder = layout(list).findViewHolderForAdapterPosition(pos);
        assertNotNull("row " + pos, holder);
        return holder;
    }

    /** The row view at pos, laid out. */
    static View row(RecyclerView list, int pos) {
        return holder(list, pos).itemView;
    }

    static Rutinas r() {
        return Rutinas.getInstance();
    }

    /** Starts the activity that MainActivity started last, pausing MainActivity as Android does. */
    static <T extends Activity> ActivityController<T> open(ActivityController<? extends Activity> from, Class<T> type) {
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        assertTrue("expected " + type.getSimpleName() + ", got " + intent,
                intent != null && type.getName().equals(intent.getComponent().getClassName()));
        from.pause().stop();
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The user is back on MainActivity once the screen on top finished. */
    static void back(ActivityController<? extends Activity> top, ActivityController<? extends Activity> main) {
        assertTrue(top.get().getClass().getSimpleName() + " did not finish", top.get().isFinishing());
        top.pause().stop().destroy();
        main.restart().start().resume();
    }
}
