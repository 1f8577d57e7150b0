package com.caldadex.gv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a user does on the screens: type, tap links, read and answer dialogs, follow screens. */
final class Screens {
    private Screens() {
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text2(android.app.Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Taps the link (the clickable span) of a text view. */
    static void tapLink(TextView view) {
        ClickableSpan[] spans = ((Spanned) view.getText()).getSpans(0, view.getText().length(), ClickableSpan.class);
        assertTrue("no link in " + view.getText(), spans.length > 0);
        spans[0].onClick(view);
    }

    /** The showing alert dialog, or null. */
    static AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    static String dialogMessage() {
        AlertDialog d = dialog();
        assertNotNull("no dialog shows", d);
        return shadowOf(d).getMessage().toString();
    }

    /** Taps a button (AlertDialog.BUTTON_…) of the showing dialog. */
    static void answer(int button) {
        AlertDialog d = dialog();
        assertNotNull("no dialog shows", d);
        d.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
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
