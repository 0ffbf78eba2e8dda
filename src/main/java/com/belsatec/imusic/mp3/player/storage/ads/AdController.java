/*
 * Drives a splash view and an ad deadline for one screen, while static fields keep request, shown
 * and loaded times shared by every instance. Two AdListener objects feed ad events back: a
 * full-screen close stamps the shown and loaded times and hides the splash, and closes and load
 * failures on either listener call checkDeadline. checkDeadline tells the closed listener once the
 * controller is visible and the wall clock has passed the deadline. setVisible(true) prepares an
 * ad and, when flag bit 2 is set, requests one, and setVisible(false) shows the splash and runs
 * pause and then resume.
 */
package com.belsatec.imusic.mp3.player.storage.ads;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdListener;

public class AdController {

    private Activity activity;
    private int adViewId;
    private AdCallbacks.AdClosedListener closedListener;
    private long deadline = -1;
    private int adFlags = 0;
    private boolean pendingAd = false;
    private boolean visible = false;
    private View splashView;

    /**
     * Static, so these times outlive any single controller; resetTimestamps restores their initial
     * values.
     */
    static long lastRequestTime = 0;
    static long lastAdShownTime = -1;
    static long lastLoadedTime = -1;

    private static int maxRetries = 8;

    // The full-screen ad's listener: it drives the splash overlay and the shown time.
    final AdListener interstitialListener = new AdListener() {
        @Override
        public void onAdClosed() {
            long now = System.currentTimeMillis();
            AdController.lastAdShownTime = now;
            AdController.lastLoadedTime = now;
            AdController.lastRequestTime = 0L;
            setViewVisible(false);
            checkDeadline();
        }

        @Override
        public void onAdFailedToLoad(int i) {
            // A failed load clears the shown time back to -1.
            AdController.lastAdShownTime = -1L;
            checkDeadline();
        }

        @Override
        public void onAdLeftApplication() {
        }

        @Override
        public void onAdLoaded() {
        }

        @Override
        public void onAdOpened() {
            recordShown(true);
        }
    };

    // The banner's listener.
    final AdListener bannerListener = new AdListener() {
        @Override
        public void onAdClosed() {
            checkDeadline();
        }

        @Override
        public void onAdFailedToLoad(int i) {
            checkDeadline();
        }

        @Override
        public void onAdLeftApplication() {
        }

        @Override
        public void onAdLoaded() {
        }

        @Override
        public void onAdOpened() {
            // Opening the banner asks for another ad through requestAd.
            requestAd();
        }
    };

    public AdController(Activity activity, int adViewId, View splash,
                        int flags, AdCallbacks.AdClosedListener listener) {
        this.activity = activity;
        this.adViewId = adViewId;
        this.adFlags = flags;
        this.closedListener = listener;
        splashView = splash;
        // The splash starts hidden until setVisible(false) shows it.
        setViewVisible(false);
    }

    public void setDeadline(long deadline) {
        this.deadline = deadline;
    }

    final void setViewVisible(boolean show) {
        if (splashView != null) {
            splashView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (visible) {
            prepareAd();
            // Tests flag bit 2; AdScheduler passes 3, which has it set.
            if ((adFlags & 2) > 0) {
                requestAd();
            }
        } else {
            setViewVisible(true);
            onPause();
            onResume();
        }
    }

    final void checkDeadline() {
        // With the default deadline of -1, every check while visible fires.
        if (visible && deadline < System.currentTimeMillis()) {
            closedListener.onAdClosed();
        }
    }

    final void recordShown(boolean allowOverride) {
        long now = System.currentTimeMillis();
        // onAdOpened passes true, so an opened ad always stamps the time; otherwise the stamp
        // moves only after more than 45 s, e.g. last 10,000 and now 50,000 differ by 40,000 and
        // keep the old stamp.
        if (allowOverride || now - lastAdShownTime > 45000L) {
            lastAdShownTime = now;
        }
    }

    final void requestAd() {
        loadAd();
    }

    public void resetTimestamps() {
        lastAdShownTime = -1L;
        lastRequestTime = 0L;
        lastLoadedTime = -1L;
    }

    public void refreshAd() {
        prepareAd();
    }

    public void onPause() {}

    public void onResume() {}

    private void onReady() {}

    private void loadAd() {}

    private void prepareAd() {}

    private void cleanup() {}

    public boolean isAdReady() {
        cleanup();
        return false;
    }
}
