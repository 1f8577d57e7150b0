package com.caldadex.gv;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    @Test
    public void firstStartOpensSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        next(main, SettingActivity.class);
    }

    @Test
    public void signedInUserSeesHome() {
        MainActivity main = home("ana");
        RecyclerView list = main.findViewById(R.id.list);
        assertTrue(list.getAdapter() != null);
    }
}
