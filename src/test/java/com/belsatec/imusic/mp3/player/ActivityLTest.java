package com.belsatec.imusic.mp3.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.belsatec.imusic.mp3.player.storage.Settings2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityLTest {

    @Test
    public void lockScreenShowsThePlayingSongAndSendsItsControls() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Settings2.setShuffle(app, false);
        ServiceMusic service = Robolectric.buildService(ServiceMusic.class).create().get();
        service.setPlaylist(ServiceMusicTest.playlist());
        service.onStartCommand(new Intent(app, ServiceMusic.class).setAction("_extra_play_pause"), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        ActivityL activity = Robolectric.buildActivity(ActivityL.class).setup().get();
        assertEquals("Title 0", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("Artist 0", ((TextView) activity.findViewById(R.id.artist)).getText().toString());
        activity.findViewById(R.id.next).performClick();
        assertEquals("_extra_next_", shadowOf(app).getNextStartedService().getAction());
        activity.findViewById(R.id.playpause).performClick();
        assertEquals("_extra_play_pause", shadowOf(app).getNextStartedService().getAction());
        // Quitting the player closes the lock screen.
        service.onStartCommand(new Intent(app, ServiceMusic.class).setAction("_extra_quit_"), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
