/*
 * Drives ServiceMusic through start intents, direct calls and audio focus changes and checks the
 * current song, position and play state through its static getters. Robolectric's
 * ShadowMediaPlayer plays every track, so each data source first needs registered media info.
 * setUp turns shuffle off, sets repeat mode 1, creates the service and hands it the three 60 s
 * tracks of playlist(), ids 10 to 12. send delivers an action and runs the main looper so posted
 * work is done before the asserts, and complete seeks to 60000 to end a track. The remaining tests
 * cover the media button and headset receivers, the notification, the 4x1 widget and the restore
 * of the last song.
 */
package com.belsatec.imusic.mp3.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belsatec.imusic.mp3.player.model.Playlist;
import com.belsatec.imusic.mp3.player.model.Song;
import com.belsatec.imusic.mp3.player.storage.Settings2;
import com.belsatec.imusic.mp3.player.ui.player.PlayerBase;
import com.belsatec.imusic.mp3.player.widget.WProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import com.android.providers.media.MediaProvider;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ServiceMusicTest {
    private Application app;
    private ServiceMusic service;

    /** Three registered tracks of 60 s in a playlist that the service plays in order, repeating. */
    static Playlist playlist() {
        // Ids and paths differ per track, so songId and the asserts can tell the tracks apart.
        Playlist playlist = new Playlist(5, "Mix");
        for (int i = 0; i < 3; i++) {
            String path = "/music/track" + i + ".mp3";
            // MediaInfo gives the shadow player a 60000 ms duration and no preparation delay for
            // this path; a path without media info is unknown to the shadow player.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
            // Song keeps the file path in album and the album name in path.
            playlist.songs.add(new Song(10 + i, "Title " + i, "Artist " + i, 60000, path, "Album " + i, 0, 0, i + 1));
        }
        return playlist;
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Settings are set before the service is created; mode 1 repeats the list, and
        // cycleRepeatMode goes from 1 to 2 (one song) to 0 (off).
        Settings2.setShuffle(app, false);
        Settings2.setRepeatMode(app, 1);
        // create() runs onCreate, so the service is ready before a playlist is set.
        service = Robolectric.buildService(ServiceMusic.class).create().get();
        service.setPlaylist(playlist());
    }

    @Test
    public void aStartWithoutActionRestoresTheLastSongAndPosition() throws Exception {
        for (String title : new String[]{"First", "Second"}) {
            File file = TestAudio.mp3(folder.getRoot(), title + ".mp3", 30, title, "Band", "Record");
            // Each file gets 60 s of media info though it holds 30 s, so the saved position of 20
            // s falls inside the track.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        MediaProvider.register(folder.getRoot());
        Song second = null;
        // Two empty playlists make findGroupOrDefault return the group of every song, where the
        // song titled Second is found.
        for (Song song : MediaDbHelper.getInstance(app).findGroupOrDefault(new Playlist(), new Playlist()).songs)
            if (song.title.equals("Second"))
                second = song;
        Settings2.saveSource(app, new Playlist(), second.id, 20000, true);

        // A new service is built after the save, so it starts from the stored source and not the
        // setUp playlist.
        service = Robolectric.buildService(ServiceMusic.class).create().get();
        service.onStartCommand(new Intent(app, ServiceMusic.class), 0, 1);
        idle(0);
        assertEquals(second.id, songId());
        assertFalse(ServiceMusic.isPlaying());
        assertEquals(20000, service.getCurrentPosition());
        send("_extra_play_pause");
        assertTrue(ServiceMusic.isPlaying());
        assertEquals(second.id, songId());
        // The position may only move forward once the player runs.
        assertTrue(service.getCurrentPosition() >= 20000);
    }

    private void send(String action) {
        service.onStartCommand(new Intent(app, ServiceMusic.class).setAction(action), 0, 1);
        idle(0);
    }

    private static void idle(long ms) {
        // idleFor moves the looper clock on and runs every task due in that time, so the 300 ms
        // and 2000 ms waits below count as time that passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static long songId() {
        // Fails with a NullPointerException when the service has no current song.
        return ServiceMusic.getCurrentSong().id;
    }

    @Test
    public void intentActionsPlayPauseSkipAndSeek() {
        send("_extra_play_pause");
        assertTrue(ServiceMusic.isPlaying());
        assertEquals(10, songId());
        send("_extra_play_pause");
        assertFalse(ServiceMusic.isPlaying());
        // After a pause, play resumes the same song and does not move on.
        send("_extra_play");
        assertTrue(ServiceMusic.isPlaying());
        assertEquals(10, songId());
        send("_extra_next_");
        assertEquals(11, songId());
        assertTrue(ServiceMusic.isPlaying());
        // Past the rewind threshold "previous" restarts the song, within it the song before plays.
        service.seekTo(30000);
        assertTrue(service.getCurrentPosition() >= 30000);
        send("_extra_prev_");
        assertEquals(11, songId());
        assertTrue(service.getCurrentPosition() < 10000);
        send("_extra_prev_");
        assertEquals(10, songId());
        // A seek to the end completes the song and the next one plays.
        service.seekTo(60000);
        idle(0);
        assertEquals(11, songId());
        assertTrue(ServiceMusic.isPlaying());
        send("_extra_pause");
        assertFalse(ServiceMusic.isPlaying());
    }

    private void complete() {
        service.seekTo(60000);
        idle(0);
    }

    /** The repeat modes decide what follows a song and the end of the list; shuffle keeps the song and plays each once a round. */
    @Test
    public void repeatAndShuffleDecideWhatFollowsASong() {
        send("_extra_play_pause");
        // "previous" at the start of the first song wraps to the last, 12.
        send("_extra_prev_");
        assertEquals(12, songId());
        // Repeat the list: after the last song comes the first.
        complete();
        assertEquals(10, songId());
        // Repeat one song: it plays again.
        assertEquals(2, service.cycleRepeatMode());
        complete();
        assertEquals(10, songId());
        assertTrue(ServiceMusic.isPlaying());
        // Repeat off: the last song ends the playback, back at the first.
        assertEquals(0, service.cycleRepeatMode());
        // From song 10 "previous" goes to 12, so the completion below ends on the last song.
        send("_extra_prev_");
        complete();
        assertEquals(10, songId());
        assertFalse(ServiceMusic.isPlaying());
        // A reordered list keeps pointing at the playing song.
        Playlist reordered = playlist();
        // The reordered list is 11, 10, 12; the service stays on 10, so "next" gives 12.
        reordered.songs.add(0, reordered.songs.remove(1));
        service.replacePlaylist(reordered);
        send("_extra_next_");
        assertEquals(12, songId());

        assertTrue(service.toggleShuffle());
        assertTrue(service.isShuffle());
        assertEquals(12, songId());
        // With repeat off a round plays each of the three once: two more completions give two new
        // ids, since add returns false for a repeat, and the third stops playback.
        Set<Long> played = new HashSet<>(Collections.singleton(12L));
        for (int i = 0; i < 2; i++) {
            complete();
            assertTrue(played.add(songId()));
        }
        complete();
        assertFalse(ServiceMusic.isPlaying());
        // A song picked with shuffle on starts a new round from it: every song plays once more.
        for (int pick = 0; pick < 3; pick++) {
            played.clear();
            played.add(service.playSongAt(pick).id);
            for (int i = 0; i < 2; i++) {
                complete();
                assertTrue(ServiceMusic.isPlaying());
                assertTrue(played.add(songId()));
            }
        }
        // Shuffle off: the list's order from the playing song.
        assertFalse(service.toggleShuffle());
        long current = songId();
        send("_extra_next_");
        // The list is still 11, 10, 12, so after 12 comes 11 at the wrap, after 11 comes 10 and
        // after 10 comes 12.
        assertEquals(current == 12 ? 11 : current == 11 ? 10 : 12, songId());
    }

    /** The player engine: a stopped track plays again from its start. */
    @Test
    public void aStoppedTrackStartsAgain() {
        send("_extra_play_pause");
        // Reflection reaches the private PlayerBase of the service and its MediaPlayer.
        PlayerBase backend = ReflectionHelpers.getField(service, "player");
        MediaPlayer player = ReflectionHelpers.getField(backend, "player");
        // as a device: a call in a state that doesn't allow it fails
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // A MediaPlayer that was stopped cannot start without being prepared again, so start after
        // stop has to bring the track back from 0 without the error path that would move to
        // another song.
        backend.stop();
        backend.start();
        idle(0);
        assertTrue(player.isPlaying());
        assertEquals(0, player.getCurrentPosition());
        // not failed over to the next song
        assertEquals(10, songId());
    }

    @Test
    public void audioFocusLossPausesADuckLowersAndGainRestores() {
        send("_extra_play_pause");
        MediaPlayer player = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "player"), "player");
        // Ducking lowers the volume to 0.1 and playback goes on.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, shadowOf(player).getLeftVolume(), 0.001f);
        assertTrue(ServiceMusic.isPlaying());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // The volume is checked only after two seconds of looper time have passed since the focus
        // came back.
        idle(2000);
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0.001f);
        // A transient loss pauses, and the next gain resumes the same song.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(ServiceMusic.isPlaying());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(0);
        assertTrue(ServiceMusic.isPlaying());
        assertEquals(10, songId());
    }

    @Test
    public void headsetPressesWithinHalfASecondAreCounted() {
        ReceiverRemoteControl receiver = new ReceiverRemoteControl();
        String[] actions = {"_extra_play_pause", "_extra_next_", "_extra_prev_"};
        for (int presses = 1; presses <= 3; presses++) {
            for (int i = 0; i < presses; i++) {
                receiver.onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
                // Presses are 300 ms apart, so each round's presses count together, and nothing
                // starts while a press is still recent.
                idle(300);
            }
            assertNull(shadowOf(app).getNextStartedService());
            // 600 ms after the last press the count is done: 1 press sends play/pause, 2 next, 3
            // previous.
            idle(300);
            assertEquals(actions[presses - 1], shadowOf(app).getNextStartedService().getAction());
        }
        // A becoming-noisy broadcast pauses at once, without the counting delay.
        receiver.onReceive(app, new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertEquals("_extra_pause", shadowOf(app).getNextStartedService().getAction());
        // Plugging a wired headset plays when that is the configured plug action.
        Settings2.setHeadsetPlugAction(app, 2);
        new ReceiverHeadsetPlug().onReceive(app, new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertEquals("_extra_play", shadowOf(app).getNextStartedService().getAction());
        // The stored plug action goes back to 0 once this check is done.
        Settings2.setHeadsetPlugAction(app, 0);
    }

    @Test
    public void notificationAndWidgetShowTheSongAndTheirButtonsSendActions() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The widget must exist before playback so the service's update names it.
        int widget = widgets.createWidget(WProvider.class, R.layout.l_widget_4x1_2);
        send("_extra_play_pause");

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(721, shadowOf(service).getLastForegroundNotificationId());
        // The big view is inflated under a FrameLayout parent so its texts and buttons can be read
        // and clicked.
        View big = notification.bigContentView.apply(app, new FrameLayout(app));
        assertEquals("Title 0", ((TextView) big.findViewById(R.id.n_title)).getText().toString());
        assertEquals("Artist 0 - Album 0", ((TextView) big.findViewById(R.id.n_artist)).getText().toString());
        // The click fires the button's pending intent, which starts the service with the next
        // action.
        big.findViewById(R.id.n_next).performClick();
        assertEquals("_extra_next_", shadowOf(app).getNextStartedService().getAction());

        // Robolectric hands an explicit broadcast to every receiver of its action, so the update
        // that the service sent to the 4x1 provider is delivered to that provider alone here.
        Intent update = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            if (sent.getComponent() != null && WProvider.class.getName().equals(sent.getComponent().getClassName()))
                update = sent;
        // The update carries exactly the one 4x1 widget created above; without such a broadcast,
        // update stays null and this line fails.
        assertArrayEquals(new int[]{widget}, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        // Running the provider on that update draws the song into the widget's view.
        new WProvider().onReceive(app, update);
        View view = widgets.getViewFor(widget);
        assertEquals("Title 0", ((TextView) view.findViewById(R.id.wi_label_title)).getText().toString());
        assertEquals("Album 0", ((TextView) view.findViewById(R.id.wi_label_album)).getText().toString());
        view.findViewById(R.id.wi_btn_prev).performClick();
        assertEquals("_extra_prev_", shadowOf(app).getNextStartedService().getAction());
    }
}
