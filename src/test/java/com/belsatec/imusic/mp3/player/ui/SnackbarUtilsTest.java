/*
 * Checks that SnackbarUtils.makeSnackbar builds a snackbar attached directly to the given parent,
 * that the snackbar shows, and that its text view holds the message.
 */
package com.belsatec.imusic.mp3.player.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belsatec.imusic.mp3.player.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SnackbarUtilsTest {

    @Test
    public void makesTheSnackbarAndShowsItInTheParent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);

        Snackbar snackbar = SnackbarUtils.makeSnackbar(parent, "Playlist saved", Snackbar.LENGTH_LONG);
        snackbar.show();
        // Showing is posted to the main looper, so the looper is run before isShown is asked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(snackbar.isShown());
        // The snackbar's view sits directly in the FrameLayout passed in, not in some other
        // ancestor.
        assertSame(parent, snackbar.getView().getParent());
        TextView text = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        assertEquals("Playlist saved", text.getText().toString());
    }
}
