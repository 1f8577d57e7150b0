package com.caldadex.gv;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

public class AnticipoTabAdapter extends FragmentPagerAdapter {
    private final int numTabs;
    private final Fragment[] pages;

    public AnticipoTabAdapter(FragmentManager fm, int numTabs) {
        super(fm);
        this.numTabs = numTabs;
        pages = new Fragment[numTabs];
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

    @Override
    public int getCount() {
        return numTabs;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A page handed out but not committed yet is handed out again instead of being added twice.
        Fragment page = pages[position];
        if (page == null || page.isAdded() || page.isDetached()) {
            page = (Fragment) super.instantiateItem(container, position);
            pages[position] = page;
        }
        return page;
    }
}
