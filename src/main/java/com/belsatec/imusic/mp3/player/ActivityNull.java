/*
 * Finishes in onCreate right after it starts, so launching it shows no screen and leaves no
 * activity behind.
 */
package com.belsatec.imusic.mp3.player;

import android.app.Activity;
import android.os.Bundle;

public class ActivityNull extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
