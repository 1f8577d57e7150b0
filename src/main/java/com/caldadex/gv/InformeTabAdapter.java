/*
 * Hands the shared tab adapter the fragment for each page of one report: position 0 gives the
 * expenses, 1 the details, 2 the history, and any other position null.
 */
package com.caldadex.gv;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class InformeTabAdapter extends TabAdapter {

    public InformeTabAdapter(FragmentManager fm, int numTabs) {
        super(fm, numTabs);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new InformeTabGastos();
            case 1:
                return new InformeTabDetalles();
            case 2:
                return new InformeTabHistorico();
            default:
                return null;
        }
    }
}
