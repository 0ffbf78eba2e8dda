// Stand-in for the ad helper that shows an interstitial after a number of calls (an outside ad
// service): no ads; each call only writes a log line.
package com.belsatec.aids.HIV;

import android.app.Activity;
import android.util.Log;

public class iUtil {

    public static void showAfterNumber(int step, int number, Activity activity,
                                       String fbPlacementId, String admobUnitId) {
        Log.i("iUtil", "showAfterNumber " + step + "/" + number);
    }
}
