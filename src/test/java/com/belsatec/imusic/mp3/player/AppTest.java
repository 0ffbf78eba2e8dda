package com.belsatec.imusic.mp3.player;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /** The context for code without one is the application that Robolectric started. */
    @Test
    public void startSetsTheAppContext() {
        assertSame(RuntimeEnvironment.getApplication(), App.getAppContext());
    }
}
