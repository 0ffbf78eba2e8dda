package com.belsatec.aids.HIV;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens this app's store page or a web address. Nothing happens when no app handles the intent.
 */
public class RateApp {

    /** The store app's page first; without a store app, the store's web page. */
    public static void rateApp(Activity activity) {
        String pkg = activity.getPackageName();
        if (!gotoUrl(activity, "market://details?id=" + pkg)) {
            gotoUrl(activity, "https://play.google.com/store/apps/details?id=" + pkg);
        }
    }

    /** Returns false when no app handles the address. */
    public static boolean gotoUrl(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
