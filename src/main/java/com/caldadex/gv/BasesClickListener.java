package com.caldadex.gv;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Dialog button listener that hands the tax base and VAT fields, the Data and the click straight
 * to GastoTabDetalles.lambdaSetBases.
 */
public final class BasesClickListener implements DialogInterface.OnClickListener {

    private final GastoTabDetalles detalles;
    private final SendGasto gasto;
    private final EditText base0;
    private final EditText base1;
    private final EditText base2;
    private final EditText base3;
    private final EditText base4;
    private final EditText iva1;
    private final EditText iva2;
    private final EditText iva3;
    private final EditText iva4;
    private final Data data;

    public BasesClickListener(GastoTabDetalles fragment, SendGasto send, EditText base0, EditText base1, EditText base2, EditText base3, EditText base4, EditText iva1, EditText iva2, EditText iva3, EditText iva4, Data data) {
        this.detalles = fragment;
        this.gasto = send;
        // The argument order must match lambdaSetBases.
        this.base0 = base0;
        this.base1 = base1;
        this.base2 = base2;
        this.base3 = base3;
        this.base4 = base4;
        this.iva1 = iva1;
        this.iva2 = iva2;
        this.iva3 = iva3;
        this.iva4 = iva4;
        this.data = data;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        detalles.lambdaSetBases(gasto, base0, base1, base2, base3, base4, iva1, iva2, iva3, iva4, data, dialog, which);
    }
}
