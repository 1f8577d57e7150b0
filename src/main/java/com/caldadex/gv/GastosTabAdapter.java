/*
 * Hands the shared tab adapter the fragment for each page of the expenses list: position 0 gives
 * the user's own expenses, 1 the receipts, and any other position null.
 */
package com.caldadex.gv;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class GastosTabAdapter extends TabAdapter {

    public GastosTabAdapter(FragmentManager fm, int numTabs) {
        super(fm, numTabs);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new GastosTabMisGastos();
            case 1:
                return new GastosTabRecibos();
            default:
                return null;
        }
    }
}
