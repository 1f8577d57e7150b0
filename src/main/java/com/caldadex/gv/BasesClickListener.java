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
    private final EditText text;
    private final EditText text1;
    private final EditText text2;
    private final EditText text3;
    private final EditText text4;
    private final EditText text5;
    private final EditText text6;
    private final EditText text7;
    private final EditText text8;
    private final Data data;

    public BasesClickListener(GastoTabDetalles fragment, SendGasto send, EditText base0, EditText base1, EditText base2, EditText base3, EditText base4, EditText iva1, EditText iva2, EditText iva3, EditText iva4, Data data) {
        this.detalles = fragment;
        this.gasto = send;
        // base0 to base4 map to text to text4, and iva1 to iva4 map to text5 to text8. The
        // argument order must match lambdaSetBases.
        this.text = base0;
        this.text1 = base1;
        this.text2 = base2;
        this.text3 = base3;
        this.text4 = base4;
        this.text5 = iva1;
        this.text6 = iva2;
        this.text7 = iva3;
        this.text8 = iva4;
        this.data = data;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        detalles.lambdaSetBases(gasto, text, text1, text2, text3, text4, text5, text6, text7, text8, data, dialog, which);
    }
}
