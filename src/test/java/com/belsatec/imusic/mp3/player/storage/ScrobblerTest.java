/*
 * Checks that Scrobbler sends a playback change as a broadcast whose format depends on what is
 * installed. Without the scrobbler package the generic music broadcast carries the song's texts,
 * the duration in ms and the position. Once that package is installed, its own play-state
 * broadcast goes out, with the duration in whole seconds and the sending app's package and name.
 */
package com.belsatec.imusic.mp3.player.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.belsatec.imusic.mp3.player.R;
import com.belsatec.imusic.mp3.player.model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScrobblerTest {

    @Test
    public void playbackChangesGoOutInTheFormatOfTheInstalledScrobbler() {
        Application app = RuntimeEnvironment.getApplication();
        // Scrobbler setting 1 turns broadcasting on for both cases below.
        Settings2.setScrobbler(app, 1);
        Song song = new Song(3, "Track", "Artist", 215500, "/music/t.mp3", "Album", 0, 0, 1);
        // State 0 is sent as playing, the position as given in ms.
        new Scrobbler(app).notifyPlaybackChanged(song, 0, 1234);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast is the one this call sent.
        Intent meta = sent.get(sent.size() - 1);
        assertEquals("com.android.music.metachanged", meta.getAction());
        assertTrue(meta.getBooleanExtra("playing", false));
        assertEquals("Artist", meta.getStringExtra("artist"));
        assertEquals("Album", meta.getStringExtra("album"));
        assertEquals("Track", meta.getStringExtra("track"));
        assertEquals(215500, meta.getLongExtra("duration", 0));
        assertEquals(1234, meta.getIntExtra("position", 0));

        // With the scrobbler app installed its own broadcast goes out, the duration in seconds.
        PackageInfo scrobbler = new PackageInfo();
        scrobbler.packageName = "com.adam.aslfms";
        scrobbler.applicationInfo = new ApplicationInfo();
        scrobbler.applicationInfo.packageName = scrobbler.packageName;
        scrobbler.applicationInfo.enabled = true;
        // The package is installed enabled, so Scrobbler finds it and switches format.
        shadowOf(app.getPackageManager()).installPackage(scrobbler);
        new Scrobbler(app).notifyPlaybackChanged(song, 2, 5000);
        sent = shadowOf(app).getBroadcastIntents();
        Intent state = sent.get(sent.size() - 1);
        assertEquals("com.adam.aslfms.notify.playstatechanged", state.getAction());
        assertEquals(2, state.getIntExtra("state", -1));
        // 215500 ms divided into whole seconds is 215.
        assertEquals(215, state.getIntExtra("duration", 0));
        assertEquals(app.getPackageName(), state.getStringExtra("app-package"));
        assertEquals(app.getString(R.string.app_name), state.getStringExtra("app-name"));
    }
}
