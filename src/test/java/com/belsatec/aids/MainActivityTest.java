/*
 * Robolectric tests of MainActivity's button panel. Each click is recognised by the log line it
 * writes under a fixed tag, and the activities it starts are read back in order from the
 * activity's shadow. The second test makes the package manager resolve intents, so the rating
 * step's fallback from the store intent to the web page can be seen.
 */
package com.belsatec.aids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String STORE = "market://details?id=com.belsatec.imusic.mp3.player";
    private static final String WEB = "http://play.google.com/store/apps/details?id=com.belsatec.imusic.mp3.player";

    /**
     * Looks through every log entry recorded under the tag and matches the message exactly, so a
     * longer or shorter message does not count.
     */
    private static boolean logged(String tag, String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(msg)) return true;
        }
        return false;
    }

    /** Each of the fourteen buttons runs its own ad call; the AdMob banner one also rates and opens a URL. */
    @Test
    public void eachButtonRunsItsCall() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Object[][] calls = {
                {R.id.btnShowBannerAdmob, "iAdmobSDK", "showBanerAd"},
                {R.id.btnHideBannerAdmob, "iAdmobSDK", "hideBanerAd 0"},
                {R.id.btnShowNativeAdmob, "iAdmobSDK", "showNativeAd"},
                {R.id.btnHideNativeAdmob, "iAdmobSDK", "hideNativeAd 0"},
                {R.id.btnLoadInterAdmob, "iAdmobSDK", "loadInterstitialAd YOUR_ADMOB_INTERSTITIAL_UNIT_ID"},
                {R.id.btnShowInterAdmob, "iAdmobSDK", "showInterstitialAd"},
                {R.id.btnLoadAndShowInterAdmob, "iAdmobSDK", "loadAndShowInterstitialAd YOUR_ADMOB_INTERSTITIAL_UNIT_ID"},
                {R.id.btnShowBannerFb, "iFbSDK", "showBannerFb YOUR_FB_BANNER_PLACEMENT_ID"},
                {R.id.btnHideBannerFb, "iFbSDK", "hideBannerFb 0"},
                {R.id.btnShowNativeFb, "iFbSDK", "showFbNativeAds YOUR_FB_NATIVE_PLACEMENT_ID"},
                {R.id.btnHideNativeFb, "iFbSDK", "hideFbNativeAds"},
                {R.id.btnLoadInterFb, "iFbSDK", "loadInterFb_normal YOUR_FB_INTERSTITIAL_PLACEMENT_ID"},
                {R.id.btnShowInterFb, "iFbSDK", "showFBInterAds YOUR_ADMOB_INTERSTITIAL_UNIT_ID"},
                {R.id.btnLoadAndShowInterFb, "iUtil", "showAfterNumber 1/3"},
        };
        for (Object[] call : calls) {
            String msg = (String) call[2];
            // Checking first that the message is absent proves that this click wrote it, rather
            // than the activity's setup or an earlier button.
            assertTrue(msg + " before its click", !logged((String) call[1], msg));
            // The row's first element is the view id, its second the log tag and its third the
            // message that click must log.
            activity.findViewById((Integer) call[0]).performClick();
            assertTrue(msg, logged((String) call[1], msg));
        }
        assertEquals("https://", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(STORE, shadowOf(activity).getNextStartedActivity().getDataString());
        // An empty queue here shows that none of the other thirteen buttons started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** The banner button's rating: without a store app the web store page opens; with no app at all nothing is started and nothing throws. */
    @Test
    public void rateFallsBackToTheWebPageAndNeverThrows() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With activity checking on, starting an intent that nothing resolves throws inside the
        // app, so this click runs the path where no app can open either page.
        shadowOf(activity.getApplication()).checkActivities(true);

        activity.findViewById(R.id.btnShowBannerAdmob).performClick();
        // Nothing was started and the click returned normally, so the failure was caught inside
        // the activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web intent gets a resolver; the store intent still resolves to nothing, which
        // forces the fallback.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(WEB)), browser);
        activity.findViewById(R.id.btnShowBannerAdmob).performClick();
        // The web page is started once and nothing else follows it.
        assertEquals(WEB, shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
