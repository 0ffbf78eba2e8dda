/*
 * Decides when an ad may be shown and tracks a blocked state reported by a server request. The
 * constructor derives a cooldown from the install and update times and seeds the static
 * nextAllowedTime from stored settings. init must run before the other methods, since it creates
 * the AdController with this object as its closed listener. Each close from the controller sends a
 * server request at most once per 55 s unless blocked, and onResult updates the static blocked
 * flag and posts changes to the activity. checkAdReady gates on nextAllowedTime and, when an ad is
 * ready, pushes that time ahead and persists it.
 */
package com.belsatec.imusic.mp3.player.storage.ads;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.view.View;

import com.belsatec.imusic.mp3.player.R;
import com.belsatec.imusic.mp3.player.storage.KeyboardUtils;
import com.belsatec.imusic.mp3.player.storage.Settings2;

public class AdScheduler implements AdCallbacks.AdClosedListener, KeyboardUtils.RemoteConfigListener {

    private Activity activity;
    private AdController adController;
    private AdCallbacks.AdStateListener listener;
    private long installTime = -1;
    private long updateTime = -1;
    private boolean adActive = false;

    private static long lastRequestTime = 0;
    private static boolean adBlocked = false;
    private static long nextAllowedTime = -1;

    public AdScheduler(Activity activity) {
        this.activity = activity;
        // The activity must implement AdStateListener, or this cast throws.
        this.listener = (AdCallbacks.AdStateListener) activity;

        long now = System.currentTimeMillis();
        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // If the lookup fails both times stay -1 and count as a first install.
            installTime = pi.firstInstallTime;
            updateTime = pi.lastUpdateTime;
        } catch (Throwable t) {
        }

        boolean isFirstInstall = (installTime == updateTime);
        // A first install waits 10,801,080 ms; after an update the wait halves to 5,400,540 ms.
        long cooldown = 10801080L / (isFirstInstall ? 1L : 2L);

        // The static value is seeded once per process, and later constructions reuse it.
        if (nextAllowedTime < 0) {
            nextAllowedTime = Settings2.getPrevTime(this.activity);
            if (nextAllowedTime < 0) {
                nextAllowedTime = updateTime + cooldown;
            }
        }

        // A stored time further ahead than now plus cooldown minus 7 is reset to 0, e.g. now
        // 1,000,000 and cooldown 5,400,540 reset anything above 6,400,533.
        if (nextAllowedTime > cooldown + now - 7) {
            nextAllowedTime = 0;
        }
    }

    public void init() {
        View adSplash = activity.getWindow().getDecorView().findViewById(R.id.adSplash);
        adController = new AdController(activity, R.id.adView, adSplash, 3, this);
        // The deadline is always the install time plus the full first-install cooldown, even after
        // an update.
        long deadline = installTime + 10801080L;
        adController.setDeadline(deadline);
        adController.resetTimestamps();
    }

    public void refreshAd() {
        adController.refreshAd();
    }

    public void onPause() {
        adController.onPause();
    }

    public void onResume() {
        adController.onResume();
    }

    public boolean isAdActive() {
        return adActive;
    }

    public void setAdActive(boolean active) {
        // Only a real change notifies the listener and the controller, so repeated calls are
        // no-ops.
        if (active != adActive) {
            adActive = active;
            listener.onAdActiveChanged(active);
            adController.setVisible(active);
        }
    }

    @Override
    public void onAdClosed() {
        if (!adBlocked) {
            long now = System.currentTimeMillis();
            // E.g. a request at 100,000 allows the next one no earlier than 155,000.
            if (now >= lastRequestTime + 55000L) {
                lastRequestTime = now;
                KeyboardUtils.requestServer(activity, this);
            }
        }
    }

    public static void resetRequestState() {
        adBlocked = false;
        lastRequestTime = 0;
    }

    @Override
    public void onResult(int code) {
        // Code -1 leaves the blocked state alone, 1 blocks and any other code unblocks.
        if (code != -1) {
            boolean wasBlocked = adBlocked;
            adBlocked = (code == 1);
            if (adBlocked != wasBlocked) {
                // runOnUiThread delivers the change on the UI thread, whichever thread calls
                // onResult.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdBlockedChanged(adBlocked);
                    }
                });
            }
        }
    }

    public void requestConfigNow() {
        // Skips the blocked flag and the 55 s spacing but stamps the time, so onAdClosed's spacing
        // counts from here.
        lastRequestTime = System.currentTimeMillis();
        KeyboardUtils.requestServer(activity, this);
    }

    public boolean checkAdReady() {
        return checkAdReady(false);
    }

    public boolean checkAdReady(boolean force) {
        long now = System.currentTimeMillis();
        // force skips only the time gate, not the controller's readiness check.
        if (!force && now < nextAllowedTime) return false;

        boolean ready = adController.isAdReady();
        if (ready) {
            // A ready ad pushes the next allowed time 1,234,567 ms ahead, only ever forward; a
            // failed save is swallowed and the in-memory value still applies.
            long cooldown = now + 1234567L;
            if (cooldown > nextAllowedTime) {
                try {
                    nextAllowedTime = cooldown;
                    Settings2.setPrevTime(activity, nextAllowedTime);
                } catch (Throwable t) {
                }
            }
        }
        return ready;
    }
}
