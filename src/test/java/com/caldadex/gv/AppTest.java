package com.caldadex.gv;

import org.junit.Before;

import java.lang.reflect.Field;

/** Base of the app's tests: each test starts with a new Rutinas singleton, as a new process would. */
public abstract class AppTest {

    @Before
    public void resetRutinas() throws Exception {
        Field instance = Rutinas.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
