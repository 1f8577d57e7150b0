/*
 * Stores, when the dialog is built, everything guardarBases needs, so that a later button press
 * can save the bases without any further setup. onClick adds only the dialog and the pressed
 * button to those stored values. The listener keeps no logic or state of its own beyond these
 * references.
 */
package com.caldadex.gv;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Dialog button listener that hands the tax base and VAT fields, the Data and the click straight
 * to GastoTabDetalles.guardarBases.
 */
public final class BasesClickListener implements DialogInterface.OnClickListener {

    /**
     * Receives every click; all validation and saving happen in its guardarBases.
     */
    private final GastoTabDetalles detalles;
    private final SendGasto gasto;
    private final EditText edtBI1;
    private final EditText edtBI2;
    private final EditText edtBI3;
    private final EditText edtPI1;
    private final EditText edtPI2;
    private final EditText edtPI3;
    private final EditText edtI1;
    private final EditText edtI2;
    private final EditText edtI3;
    private final Data data;

    public BasesClickListener(GastoTabDetalles fragment, SendGasto send, EditText edtBI1, EditText edtBI2, EditText edtBI3, EditText edtPI1, EditText edtPI2, EditText edtPI3, EditText edtI1, EditText edtI2, EditText edtI3, Data data) {
        this.detalles = fragment;
        this.gasto = send;
        // The argument order must match guardarBases.
        this.edtBI1 = edtBI1;
        this.edtBI2 = edtBI2;
        this.edtBI3 = edtBI3;
        this.edtPI1 = edtPI1;
        this.edtPI2 = edtPI2;
        this.edtPI3 = edtPI3;
        this.edtI1 = edtI1;
        this.edtI2 = edtI2;
        this.edtI3 = edtI3;
        this.data = data;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which is never checked here, so any dialog button this listener is attached to runs
        // guardarBases, and guardarBases gets the dialog to act on.
        detalles.guardarBases(gasto, edtBI1, edtBI2, edtBI3, edtPI1, edtPI2, edtPI3, edtI1, edtI2, edtI3, data, dialog, which);
    }
}
