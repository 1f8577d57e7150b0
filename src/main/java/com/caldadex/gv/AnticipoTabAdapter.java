/*
 * Hands the shared tab adapter the fragment for each page of one advance: position 0 gives the
 * details, 1 the history, and any other position null.
 */
package com.caldadex.gv;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class AnticipoTabAdapter extends TabAdapter {

    public AnticipoTabAdapter(FragmentManager fm, int numTabs) {
        super(fm, numTabs);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new AnticipoTabDetalles();
            case 1:
                return new AnticipoTabHistorico();
            default:
                return null;
        }
    }
}
