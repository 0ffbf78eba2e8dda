package com.belsatec.imusic.mp3.player.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belsatec.imusic.mp3.player.model.Playlist;
import com.belsatec.imusic.mp3.player.model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaybackQueueTest {

    private static Playlist playlist(int size) {
        Playlist playlist = new Playlist(1, "list");
        for (int i = 0; i < size; i++)
            playlist.songs.add(new Song(100 + i, "t" + i, "a", 1000, "/music/" + i + ".mp3", "album", 0, 0, i));
        return playlist;
    }

    /** Shuffle and repeat off as saved: the queue plays in order and stops after the last entry. */
    private static PlaybackQueue inOrder(int size) {
        Context context = RuntimeEnvironment.getApplication();
        Settings2.setShuffle(context, false);
        Settings2.setRepeatMode(context, 0);
        PlaybackQueue queue = new PlaybackQueue(context);
        queue.setPlaylist(playlist(size));
        return queue;
    }

    @Test
    public void repeatModesDecideWhatFollowsATrackAndTheEndOfTheQueue() {
        PlaybackQueue queue = inOrder(3);
        assertFalse(queue.hasPrevious());
        assertEquals(0, queue.getQueueSize());
        assertEquals(-1, queue.currentIndex());
        queue.moveToNext();
        assertEquals(0, queue.currentIndex());
        queue.moveToPrevious();
        assertEquals(2, queue.currentIndex());
        // Repeat off: the end of the queue answers false and goes back to the first entry.
        assertFalse(queue.canAdvance());
        assertEquals(0, queue.currentIndex());
        assertTrue(queue.canAdvance());
        assertEquals(1, queue.currentIndex());
        // Repeat the list: after the last entry comes the first.
        assertEquals(1, queue.getQueueIndex());
        queue.setPosition(2);
        assertTrue(queue.canAdvance());
        assertEquals(0, queue.currentIndex());
        // Repeat one song: it stays; then the mode cycles back to off.
        assertEquals(2, queue.getQueueIndex());
        assertTrue(queue.canAdvance());
        assertEquals(0, queue.currentIndex());
        assertEquals(0, queue.getQueueIndex());
        // A replaced list keeps pointing at the current song.
        queue.setPlaylist(playlist(5), 103);
        assertEquals(3, queue.currentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentSongAndPlaysEachEntryOncePerRound() {
        PlaybackQueue queue = inOrder(20);
        queue.setPosition(7);
        assertTrue(queue.hasNext());
        assertTrue(queue.hasPrevious());
        assertEquals(7, queue.currentIndex());
        Set<Integer> played = new HashSet<>();
        played.add(queue.currentIndex());
        while (queue.canAdvance())
            assertTrue(played.add(queue.currentIndex()));
        assertEquals(20, played.size());
        // Shuffle off again: the order is the list's, from the current entry.
        assertFalse(queue.hasNext());
        int current = queue.currentIndex();
        queue.moveToNext();
        assertEquals((current + 1) % 20, queue.currentIndex());
    }
}
