// Stand-in for the ad wrapper over AdMob (an outside ad service): no network and no ad views;
// each call only writes a log line.
package com.belsatec.aids.HIV;

import android.app.Activity;
import android.util.Log;

public class iAdmobSDK {

    public static void statsAdmob(String appId, Activity activity) {
        Log.i("iAdmobSDK", "statsAdmob " + appId);
    }

    public static void showBanerAd(Activity activity) {
        Log.i("iAdmobSDK", "showBanerAd");
    }

    public static void hideBanerAd(int position) {
        Log.i("iAdmobSDK", "hideBanerAd " + position);
    }

    public static void showNativeAd(Activity activity) {
        Log.i("iAdmobSDK", "showNativeAd");
    }

    public static void hideNativeAd(int position) {
        Log.i("iAdmobSDK", "hideNativeAd " + position);
    }

    public static void loadInterstitialAd(String unitId, Activity activity) {
        Log.i("iAdmobSDK", "loadInterstitialAd " + unitId);
    }

    public static void showInterstitialAd() {
        Log.i("iAdmobSDK", "showInterstitialAd");
    }

    public static void loadAndShowInterstitialAd(String unitId, Activity activity) {
        Log.i("iAdmobSDK", "loadAndShowInterstitialAd " + unitId);
    }
}
