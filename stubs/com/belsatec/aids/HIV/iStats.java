// Stand-in for the stats wrapper over Flurry (an outside analytics service): no network; each call
// only writes a log line.
package com.belsatec.aids.HIV;

import android.app.Activity;
import android.util.Log;

public class iStats {

    public static void statsFlu(String apiKey, Activity activity) {
        Log.i("iStats", "statsFlu " + apiKey);
    }

    public static void flurryLogEvent(String event) {
        Log.i("iStats", "flurryLogEvent " + event);
    }
}
