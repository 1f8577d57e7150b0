/*
 * Hands the shared tab adapter the fragment for each page of the advances list: position 0 gives
 * the user's own advances, 1 the approval list, and any other position null.
 */
package com.caldadex.gv;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class AnticiposTabAdapter extends TabAdapter {

    public AnticiposTabAdapter(FragmentManager fm, int numTabs) {
        super(fm, numTabs);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new AnticiposTabMisAnticipos();
            case 1:
                return new AnticiposTabAprobacion();
            default:
                return null;
        }
    }
}
