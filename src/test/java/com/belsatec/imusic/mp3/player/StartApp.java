package com.belsatec.imusic.mp3.player;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (see README): starts the app on the folder given as -Dmusic, prints the texts
 * of the first screen and saves it as a PNG (-Dpng). -Dlauncher names another launcher activity.
 * Run only when asked for by -Dtest=StartApp; it is no test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Activity activity = AppHost.start(new File(System.getProperty("music", "music")),
                System.getProperty("launcher")).get();
        for (String text : AppHost.texts(activity.getWindow().getDecorView()))
            System.out.println(text);
        File png = new File(System.getProperty("png", "target/first-screen.png"));
        AppHost.savePng(activity, png);
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }
}
