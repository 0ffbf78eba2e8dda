package com.belsatec.imusic.mp3.player.storage.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.belsatec.imusic.mp3.player.storage.Settings2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdSchedulerTest {

    private static final long COOLDOWN = 10801080L;

    /** The activity that creates an AdScheduler and hears back from it. */
    public static class Host extends Activity implements AdCallbacks.AdStateListener {
        final List<Boolean> blockedStates = new ArrayList<>();

        @Override
        public void onAdActiveChanged(boolean adActive) {
        }

        @Override
        public void onAdBlockedChanged(boolean blocked) {
            blockedStates.add(blocked);
        }
    }

    private final Host host = Robolectric.buildActivity(Host.class).setup().get();

    private long nextAllowedAfterStart(long installed, long updated) throws Exception {
        PackageInfo info = host.getPackageManager().getPackageInfo(host.getPackageName(), 0);
        info.firstInstallTime = installed;
        info.lastUpdateTime = updated;
        shadowOf(host.getPackageManager()).installPackage(info);
        Field next = AdScheduler.class.getDeclaredField("nextAllowedTime");
        next.setAccessible(true);
        next.setLong(null, -1);
        new AdScheduler(host);
        return next.getLong(null);
    }

    /** A cool-down after install (half after an update) unless a next-allowed time is stored; one too far ahead is dropped. */
    @Test
    public void coolDownAndPersistedNextAllowedTime() throws Exception {
        long now = System.currentTimeMillis();
        long minuteAgo = now - 60000;
        assertEquals(minuteAgo + COOLDOWN, nextAllowedAfterStart(minuteAgo, minuteAgo));
        assertEquals(minuteAgo + COOLDOWN / 2, nextAllowedAfterStart(now - 86400000, minuteAgo));

        Settings2.setPrevTime(host, now + 60000);
        assertEquals(now + 60000, nextAllowedAfterStart(minuteAgo, minuteAgo));
        Settings2.setPrevTime(host, now + 2 * COOLDOWN);
        assertEquals(0, nextAllowedAfterStart(minuteAgo, minuteAgo));
    }

    /** A socket-error answer to the ping is reported to the activity on its thread, and a later answer turns it back; -1 changes nothing. */
    @Test
    public void pingAnswersReachTheActivity() {
        AdScheduler.resetRequestState();
        AdScheduler scheduler = new AdScheduler(host);
        scheduler.onResult(1);
        scheduler.onResult(-1);
        scheduler.onResult(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true, false), host.blockedStates);
    }
}
