/*
 * Supplies the receipts tab by inflating its layout, with no logic of its own.
 */
package com.caldadex.gv;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class GastosTabRecibos extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.gastos_tab_recibos, container, false);
    }
}
