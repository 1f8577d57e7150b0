/*
 * Hands the shared tab adapter the fragment for each page of one expense: position 0 gives the
 * details, 1 the alerts, 2 the receipts, and any other position null.
 */
package com.caldadex.gv;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class GastoTabAdapter extends TabAdapter {

    public GastoTabAdapter(FragmentManager fm, int numTabs) {
        super(fm, numTabs);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new GastoTabDetalles();
            case 1:
                return new GastoTabAlertas();
            case 2:
                return new GastoTabRecibos();
            default:
                return null;
        }
    }
}
