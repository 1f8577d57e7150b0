package com.caldadex.gv;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

/**
 * The tab adapters' common part: the tab count, and instantiateItem handing back the live page,
 * which the activities call to reach their fragments.
 */
abstract class TabAdapter extends FragmentPagerAdapter {
    private final int numTabs;
    private final Fragment[] pages;

    TabAdapter(FragmentManager fm, int numTabs) {
        super(fm);
        this.numTabs = numTabs;
        pages = new Fragment[numTabs];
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
