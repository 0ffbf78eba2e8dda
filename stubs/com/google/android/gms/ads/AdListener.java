// Stand-in for AdMob's AdListener (Google Mobile Ads, not served by Maven Central): the five
// callbacks that AdController's listeners override, empty as in the real base class.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
