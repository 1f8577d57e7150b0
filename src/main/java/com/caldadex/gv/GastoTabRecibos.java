/*
 * Fragment whose view is the gasto_tab_recibos layout, inflated with attachToRoot false so the
 * FragmentManager can add it to the container; it has no other behaviour.
 */
package com.caldadex.gv;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class GastoTabRecibos extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.gasto_tab_recibos, container, false);
    }
}
