/*
 * Checks that LogUtils.logMessage ends up in the device log under the given tag, with its priority
 * and message kept as they were passed.
 */
package com.belsatec.imusic.mp3.player.storage;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogUtilsTest {

    /** A LogUtils call reaches AppLog, which records it in the device log. */
    @Test
    public void logMessageReachesAppLog() {
        LogUtils.logMessage(Log.ERROR, "PF", "pps.");

        // ShadowLog records each call, and the first entry under the tag is the one made above.
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("PF").get(0);
        assertEquals(Log.ERROR, item.type);
        assertEquals("pps.", item.msg);
    }
}
