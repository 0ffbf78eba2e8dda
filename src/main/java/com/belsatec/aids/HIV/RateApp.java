package com.belsatec.aids.HIV;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.belsatec.imusic.mp3.player.storage.Scrobbler;

/**
 * Opens this app's store page or a web address. Nothing happens when no app handles the intent.
 */
public class RateApp {

    public static void rateApp(Activity activity) {
        Scrobbler.openPlayStore(activity, activity.getPackageName());
    }

    public static void gotoUrl(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // no app for this address
        }
    }
}
