/*
 * Provides a test screen with fourteen buttons: seven call the AdMob helper and seven call the
 * Facebook ad helper, showing or hiding banner and native ads and loading or showing
 * interstitials. onCreate first sets up the stats and AdMob helpers and registers Facebook test
 * devices. It then logs a start event, binds the buttons and makes the activity their shared click
 * listener. One switch in onClick turns each button's view id into a single helper call.
 * PrintHashKey separately logs a Base64 digest of each signing certificate.
 */
package com.belsatec.aids;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.facebook.ads.AdSettings;
import com.belsatec.aids.HIV.RateApp;
import com.belsatec.aids.HIV.iAdmobSDK;
import com.belsatec.aids.HIV.iFbSDK;
import com.belsatec.aids.HIV.iStats;
import com.belsatec.aids.HIV.iUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MainActivity extends Activity implements View.OnClickListener {

    /**
     * The AdMob group of buttons, bound in onCreate and told apart in onClick by view id.
     */
    Button btnShowBannerAdmob;
    Button btnHideBannerAdmob;
    Button btnShowNativeAdmob;
    Button btnHideNativeAdmob;
    Button btnLoadInterAdmob;
    Button btnShowInterAdmob;
    Button btnLoadAndShowInterAdmob;

    /**
     * The Facebook group, with the same seven roles as the AdMob group above.
     */
    Button btnShowBannerFb;
    Button btnHideBannerFb;
    Button btnShowNativeFb;
    Button btnHideNativeFb;
    Button btnLoadInterFb;
    Button btnShowInterFb;
    Button btnLoadAndShowInterFb;
    int countEven = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The stats and AdMob helpers are set up before the start_app event below is logged and
        // before any button can request an AdMob ad.
        iStats.statsFlu("YOUR_FLURRY_API_KEY", this);
        iAdmobSDK.statsAdmob("YOUR_ADMOB_APP_ID", this);
        // Registers two device IDs with the Facebook ads SDK so that ad requests from those
        // devices get test ads.
        AdSettings.addTestDevice("234");
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_ID");

        iStats.flurryLogEvent("start_app");
        // Each id must exist in activity_main, because findViewById returns null for a missing id
        // and the setOnClickListener calls below would then throw NullPointerException.
        btnShowBannerAdmob = (Button) findViewById(R.id.btnShowBannerAdmob);
        btnHideBannerAdmob = (Button) findViewById(R.id.btnHideBannerAdmob);
        btnShowNativeAdmob = (Button) findViewById(R.id.btnShowNativeAdmob);
        btnHideNativeAdmob = (Button) findViewById(R.id.btnHideNativeAdmob);
        btnLoadInterAdmob = (Button) findViewById(R.id.btnLoadInterAdmob);
        btnShowInterAdmob = (Button) findViewById(R.id.btnShowInterAdmob);
        btnLoadAndShowInterAdmob = (Button) findViewById(R.id.btnLoadAndShowInterAdmob);

        btnShowBannerFb = (Button) findViewById(R.id.btnShowBannerFb);
        btnHideBannerFb = (Button) findViewById(R.id.btnHideBannerFb);
        btnShowNativeFb = (Button) findViewById(R.id.btnShowNativeFb);
        btnHideNativeFb = (Button) findViewById(R.id.btnHideNativeFb);
        btnLoadInterFb = (Button) findViewById(R.id.btnLoadInterFb);
        btnShowInterFb = (Button) findViewById(R.id.btnShowInterFb);
        btnLoadAndShowInterFb = (Button) findViewById(R.id.btnLoadAndShowInterFb);

        // All fourteen buttons share this activity as their listener, so every tap goes through
        // the one onClick switch.
        btnShowBannerAdmob.setOnClickListener(this);
        btnHideBannerAdmob.setOnClickListener(this);
        btnShowNativeAdmob.setOnClickListener(this);
        btnHideNativeAdmob.setOnClickListener(this);
        btnLoadInterAdmob.setOnClickListener(this);
        btnShowInterAdmob.setOnClickListener(this);
        btnLoadAndShowInterAdmob.setOnClickListener(this);

        btnShowBannerFb.setOnClickListener(this);
        btnHideBannerFb.setOnClickListener(this);
        btnShowNativeFb.setOnClickListener(this);
        btnHideNativeFb.setOnClickListener(this);
        btnLoadInterFb.setOnClickListener(this);
        btnShowInterFb.setOnClickListener(this);
        btnLoadAndShowInterFb.setOnClickListener(this);
    }

    /**
     * Reads this package's signatures, hashes each certificate on its own and logs it under the
     * tag KeyHash:.
     */
    private void PrintHashKey() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo("com.belsatec.aids"
                    , PackageManager.GET_SIGNATURES);
            for (android.content.pm.Signature signature : info.signatures) {
                // "SHA" names SHA-1 in the standard providers. A new digest is made per signature,
                // so each logged hash covers one certificate only.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Base64.DEFAULT ends the encoded text with a line break.
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }

        } catch (PackageManager.NameNotFoundException e) {
            // Both failures are only printed, so the method returns quietly after logging whatever
            // hashes it already produced.
            e.printStackTrace();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

    }


    /**
     * Used only by the Facebook load-and-show button. It passes iUtil both a Facebook and an AdMob
     * interstitial ID together with the numbers 1 and 3.
     */
    private void count() {
        iUtil.showAfterNumber(1, 3, this, "YOUR_FB_INTERSTITIAL_PLACEMENT_ID", "YOUR_ADMOB_INTERSTITIAL_UNIT_ID");
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        // Logged before super.onStop so the message appears even if the stop fails later.
        Log.i("_iLog", "onStop");
        super.onStop();

    }

    @Override
    public void onClick(View v) {
        // Ids that match no case fall through and do nothing.
        switch (v.getId()) {
            case R.id.btnShowBannerAdmob:
                // This button also calls two RateApp helpers after requesting the banner.
                iAdmobSDK.showBanerAd(this);
                RateApp.rateApp(this);
                RateApp.gotoUrl(this, "https://");
                break;
            case R.id.btnHideBannerAdmob:
                iAdmobSDK.hideBanerAd(0);
                break;
            case R.id.btnShowNativeAdmob:
                iAdmobSDK.showNativeAd(this);
                break;
            case R.id.btnHideNativeAdmob:
                iAdmobSDK.hideNativeAd(0);
                break;
            // Loading and showing have separate buttons, and a third button does both through
            // loadAndShowInterstitialAd.
            case R.id.btnLoadInterAdmob:
                iAdmobSDK.loadInterstitialAd("YOUR_ADMOB_INTERSTITIAL_UNIT_ID", this);
                break;
            case R.id.btnShowInterAdmob:
                iAdmobSDK.showInterstitialAd();
                break;
            case R.id.btnLoadAndShowInterAdmob:
                iAdmobSDK.loadAndShowInterstitialAd("YOUR_ADMOB_INTERSTITIAL_UNIT_ID", this);
                break;

            case R.id.btnShowBannerFb:
                iFbSDK.showBannerFb(this, "YOUR_FB_BANNER_PLACEMENT_ID");
                break;
            case R.id.btnHideBannerFb:
                iFbSDK.hideBannerFb(0);
                break;
            case R.id.btnShowNativeFb:
                iFbSDK.showFbNativeAds(this, "YOUR_FB_NATIVE_PLACEMENT_ID");
                break;
            case R.id.btnHideNativeFb:
                iFbSDK.hideFbNativeAds();
                break;
            // The Facebook interstitial has the same split between load, show and combined
            // buttons.
            case R.id.btnLoadInterFb:
                iFbSDK.loadInterFb_normal(this, "YOUR_FB_INTERSTITIAL_PLACEMENT_ID");
                break;
            case R.id.btnShowInterFb:
                iFbSDK.showFBInterAds(this, "YOUR_ADMOB_INTERSTITIAL_UNIT_ID");
                break;
            case R.id.btnLoadAndShowInterFb:
                // Unlike the AdMob combined button, this one goes through count() and iUtil rather
                // than an iFbSDK call.
                count();
                break;
        }

    }
}
