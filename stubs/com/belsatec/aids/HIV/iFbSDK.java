// Stand-in for the ad wrapper over Facebook Audience Network (an outside ad service): no network
// and no ad views; each call only writes a log line.
package com.belsatec.aids.HIV;

import android.app.Activity;
import android.util.Log;

public class iFbSDK {

    public static void showBannerFb(Activity activity, String placementId) {
        Log.i("iFbSDK", "showBannerFb " + placementId);
    }

    public static void hideBannerFb(int position) {
        Log.i("iFbSDK", "hideBannerFb " + position);
    }

    public static void showFbNativeAds(Activity activity, String placementId) {
        Log.i("iFbSDK", "showFbNativeAds " + placementId);
    }

    public static void hideFbNativeAds() {
        Log.i("iFbSDK", "hideFbNativeAds");
    }

    public static void loadInterFb_normal(Activity activity, String placementId) {
        Log.i("iFbSDK", "loadInterFb_normal " + placementId);
    }

    public static void showFBInterAds(Activity activity, String placementId) {
        Log.i("iFbSDK", "showFBInterAds " + placementId);
    }
}
