/*
 * Hands the shared tab adapter the fragment for each page of the reports list: position 0 gives
 * the user's own reports, 1 the approval list, and any other position null.
 */
package com.caldadex.gv;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class InformesTabAdapter extends TabAdapter {

    public InformesTabAdapter(FragmentManager fm, int numTabs) {
        super(fm, numTabs);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new InformesTabMisInformes();
            case 1:
                return new InformesTabAprobacion();
            default:
                return null;
        }
    }
}
