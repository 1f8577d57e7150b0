/*
 * Hands the shared tab adapter the fragment for each page of one trip: position 0 gives the means,
 * 1 the details, 2 the history, and any other position null.
 */
package com.caldadex.gv;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class ViajeTabAdapter extends TabAdapter {

    public ViajeTabAdapter(FragmentManager fm, int numTabs) {
        super(fm, numTabs);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new ViajeTabMedios();
            case 1:
                return new ViajeTabDetalles();
            case 2:
                return new ViajeTabHistorico();
            default:
                return null;
        }
    }
}
