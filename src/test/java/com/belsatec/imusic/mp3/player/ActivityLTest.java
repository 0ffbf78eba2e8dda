/*
 * Robolectric test of the lock screen ActivityL. A song with a two-coloured cover is made, put
 * first in a playlist and played through ServiceMusic; turning the screen off must start the lock
 * screen. A fresh ActivityL is then built and checked for the song's title and artist, a square
 * cover, a blurred background in the screen's shape and control buttons that send their actions to
 * the service. Quitting the player must close it.
 */
package com.belsatec.imusic.mp3.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.belsatec.imusic.mp3.player.model.Playlist;
import com.belsatec.imusic.mp3.player.model.Song;
import com.belsatec.imusic.mp3.player.storage.Settings2;
import com.belsatec.imusic.mp3.player.ui.DCImageView;
import com.belsatec.imusic.mp3.player.ui.DConstraintLayout_new;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityLTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A song whose cover is 200x100, red on the left half and blue on the right. */
    private Song songWithCover(Application app) throws Exception {
        // The file gets its title, artist and album tags here; the lock screen later shows the
        // first two.
        File file = TestAudio.mp3(tmp.getRoot(), "covered.mp3", 30, "Title 0", "Artist 0", "Album 0");
        Bitmap halves = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        halves.eraseColor(Color.RED);
        // Columns 100 to 199 turn blue, so any crop that keeps part of both halves is red at its
        // left edge and blue at its right.
        for (int x = 100; x < 200; x++)
            for (int y = 0; y < 100; y++) halves.setPixel(x, y, Color.BLUE);
        TestAudio.cover(file, halves);
        MediaProvider.register(tmp.getRoot());
        // Gives the shadow player a 30000 ms length for this path; without registered media info
        // the shadow player does not accept the path as a data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(30000, 0));
        // The song is looked up in the media database only after the folder is registered and the
        // file tagged, so it carries the tags and cover set above.
        return MediaDbHelper.getInstance(app).getSongByPath(file.getPath());
    }

    @Test
    public void lockScreenShowsThePlayingSongAndSendsItsControls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Reading the music library needs this permission before the service loads songs.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Shuffle is turned off so that play/pause follows the playlist's order, where the covered
        // song sits first at index 0.
        Settings2.setShuffle(app, false);
        ServiceMusic service = Robolectric.buildService(ServiceMusic.class).create().get();
        Playlist playlist = ServiceMusicTest.playlist();
        playlist.songs.set(0, songWithCover(app));
        service.setPlaylist(playlist);
        // Sent as a start command with start id 1; the later quit uses id 2.
        service.onStartCommand(new Intent(app, ServiceMusic.class).setAction("_extra_play_pause"), 0, 1);
        // Runs the work the service posted to the main looper, so playback has actually begun
        // before the screen goes off.
        shadowOf(Looper.getMainLooper()).idle();

        // Turning the screen off while playing brings up the lock screen.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // The broadcast only records the start request; Robolectric launches nothing, which is why
        // the activity is built by hand on the next line.
        assertEquals(ActivityL.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // setup() runs create, start and resume, so the views are filled from the playing song.
        ActivityL activity = Robolectric.buildActivity(ActivityL.class).setup().get();
        assertEquals("Title 0", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("Artist 0", ((TextView) activity.findViewById(R.id.artist)).getText().toString());
        // The cover is the file's art cut to a square and stays shown while the background is made from it.
        Bitmap cover = ReflectionHelpers.getField(((DCImageView) activity.findViewById(R.id.cover)).getRenderer(), "targetBitmap");
        // Equal sides show the 200x100 art was cut to a square.
        assertEquals(cover.getWidth(), cover.getHeight());
        assertEquals(Color.RED, cover.getPixel(10, 5));
        assertEquals(Color.BLUE, cover.getPixel(cover.getWidth() - 10, 5));
        // The cover bitmap is also the source for the background, and it must not be recycled once
        // that has been made.
        assertFalse(cover.isRecycled());
        // The background is the centre of the square cover (144 px) in the screen's shape, blurred.
        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screen);
        Bitmap background = ReflectionHelpers.getField(
                ((DConstraintLayout_new) activity.findViewById(R.id.layout_root)).getRenderer(), "targetBitmap");
        // Whatever the cover's size, the background is 144 px high.
        assertEquals(144, background.getHeight());
        // Its width follows the screen's aspect in integer arithmetic: a 320x470 screen gives 144
        // * 320 / 470 = 98 px.
        assertEquals(144 * screen.x / screen.y, background.getWidth());
        // Row 72 is the middle row; red still wins at the left column and blue at the right, so
        // the blur keeps the cover's halves on their sides.
        assertTrue(Color.red(background.getPixel(0, 72)) > Color.blue(background.getPixel(0, 72)));
        assertTrue(Color.red(background.getPixel(background.getWidth() - 1, 72)) < Color.blue(background.getPixel(background.getWidth() - 1, 72)));
        activity.findViewById(R.id.next).performClick();
        // Each control button starts the service with its own action string instead of calling it
        // directly.
        assertEquals("_extra_next_", shadowOf(app).getNextStartedService().getAction());
        activity.findViewById(R.id.playpause).performClick();
        assertEquals("_extra_play_pause", shadowOf(app).getNextStartedService().getAction());
        // Quitting the player closes the lock screen.
        service.onStartCommand(new Intent(app, ServiceMusic.class).setAction("_extra_quit_"), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // The quit command reaches the open lock screen and finishes it.
        assertTrue(activity.isFinishing());
    }
}
