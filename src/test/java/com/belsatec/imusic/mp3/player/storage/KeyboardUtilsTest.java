package com.belsatec.imusic.mp3.player.storage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.belsatec.imusic.mp3.player.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KeyboardUtilsTest {

    /** The library loads report missing storage access from their worker threads. */
    @Test
    public void storageDeniedToastFromAWorkerThread() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        Thread worker = new Thread(() -> KeyboardUtils.showStorageDenied(context));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(context.getString(R.string.access_denied), ShadowToast.getTextOfLatestToast());
    }
}
