/*
 * Hands the shared tab adapter the fragment for each page of the trips list: position 0 gives the
 * user's own trips, 1 the approval list, and any other position null.
 */
package com.caldadex.gv;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class ViajesTabAdapter extends TabAdapter {

    public ViajesTabAdapter(FragmentManager fm, int numTabs) {
        super(fm, numTabs);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new ViajesTabMisViajes();
            case 1:
                return new ViajesTabAprobacion();
            default:
                return null;
        }
    }
}
