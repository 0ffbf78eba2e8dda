/*
 * Drives the widget colour screen through Robolectric: it sets the background seek bars and the
 * corner box, presses the positive button, then checks the saved preferences and the result handed
 * back to the widget host.
 */
package com.belsatec.imusic.mp3.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.belsatec.imusic.mp3.player.storage.Settings2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityWTest {

    @Test
    public void appliedColoursAreSavedAndTheWidgetIdIsReturned() {
        // The widget id travels in the standard extra, as a widget host would pass it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityW.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 42);
        ActivityW activity = Robolectric.buildActivity(ActivityW.class, intent).setup().get();
        ((SeekBar) activity.findViewById(R.id.wc_back_o)).setProgress(128);
        ((SeekBar) activity.findViewById(R.id.wc_back_r)).setProgress(255);
        ((SeekBar) activity.findViewById(R.id.wc_back_g)).setProgress(68);
        ((SeekBar) activity.findViewById(R.id.wc_back_b)).setProgress(68);
        ((CheckBox) activity.findViewById(R.id.w_round_corner)).setChecked(false);
        activity.findViewById(R.id.bPositive).performClick();

        SharedPreferences prefs = Settings2.getPrefs(activity);
        // Alpha 128, red 255, green 68 and blue 68 pack as 0x80, 0xFF, 0x44 and 0x44 into the one
        // ARGB int 0x80FF4444.
        assertEquals(0x80FF4444, prefs.getInt("wi_c_back", 0));
        // A default of -1 makes a missing key fail rather than pass as 0; the unchecked box must
        // be stored as 0.
        assertEquals(0, prefs.getInt("wi_rounded", -1));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The same id must come back so the host can match the result to its widget.
        assertEquals(42, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(activity.isFinishing());
    }
}
