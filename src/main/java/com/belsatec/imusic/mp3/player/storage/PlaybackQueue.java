package com.belsatec.imusic.mp3.player.storage;

import android.content.Context;

import com.belsatec.imusic.mp3.player.model.Playlist;
import com.belsatec.imusic.mp3.player.model.Song;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The play order over ServiceMusic's playlist. Shuffle plays a random order that starts at the
 * current entry; repeat is 0 off, 1 the whole list, 2 one song. Both start from the saved settings
 * (p_shf_mode, p_rep_mode), which PlayerController writes.
 */
public class PlaybackQueue {
    private final Random random = new Random();
    private List<Song> songs = new ArrayList<>();
    /**
     * Indices into songs in play order; cursor is the place of the current entry in it, -1 for none.
     */
    private int[] order = new int[0];
    private int cursor = -1;
    private boolean shuffle;
    private int repeatMode;

    public PlaybackQueue(Context context) {
        shuffle = Settings2.isShuffle(context);
        repeatMode = Settings2.getRepeatMode(context);
    }

    /**
     * A new list starts with no current entry.
     */
    public void setPlaylist(Playlist playlist) {
        songs = playlist.songs;
        reorder(-1);
    }

    /**
     * Replaces the list and keeps pointing at the song with this id, if the list holds it.
     */
    public void setPlaylist(Playlist playlist, long songId) {
        songs = playlist.songs;
        int index = -1;
        for (int i = songs.size(); i-- > 0; ) {
            if (songs.get(i).id == songId)
                index = i;
        }
        reorder(index);
    }

    /**
     * Makes the entry at index the current one; with shuffle on, a new order starts at it.
     */
    public void setPosition(int index) {
        if (shuffle || order.length != songs.size())
            reorder(index);
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index)
                cursor = i;
        }
    }

    /**
     * Index of the current entry in the playlist, or -1 when there is none.
     */
    public int currentIndex() {
        return cursor < 0 || cursor >= order.length || order[cursor] >= songs.size() ? -1 : order[cursor];
    }

    /**
     * The next entry in play order; after the last one the first. With no current entry, the first.
     */
    public void moveToNext() {
        step(1);
    }

    public void moveToPrevious() {
        step(-1);
    }

    /**
     * On a track's completion: moves to the entry that plays next and returns true, or returns false
     * at the end of the queue (repeat off), where the queue goes back to its first entry.
     */
    public boolean canAdvance() {
        if (repeatMode == 2)
            return true;
        if (cursor + 1 < order.length) {
            cursor++;
            return true;
        }
        cursor = 0;
        return repeatMode == 1;
    }

    /**
     * Toggles shuffle and returns the new state; the current entry stays current.
     */
    public boolean toggleShuffle() {
        shuffle = !shuffle;
        reorder(currentIndex());
        return shuffle;
    }

    /**
     * Cycles repeat (0 off, 1 list, 2 one song) and returns the new mode.
     */
    public int cycleRepeatMode() {
        repeatMode = (repeatMode + 1) % 3;
        return repeatMode;
    }

    /**
     * Whether shuffle is on.
     */
    public boolean isShuffle() {
        return shuffle;
    }

    /**
     * The repeat mode.
     */
    public int getRepeatMode() {
        return repeatMode;
    }

    private void step(int direction) {
        if (order.length != songs.size())
            reorder(currentIndex());
        if (order.length == 0)
            cursor = -1;
        else if (cursor < 0)
            cursor = 0;
        else
            cursor = (cursor + direction + order.length) % order.length;
    }

    /**
     * Builds the play order with the entry at index current (or none, for -1) as the current one.
     * A shuffled order starts at that entry.
     */
    private void reorder(int current) {
        order = new int[songs.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
        cursor = current < order.length ? current : -1;
        if (shuffle) {
            for (int i = order.length; i-- > 1; ) {
                int j = random.nextInt(i + 1);
                int swap = order[i];
                order[i] = order[j];
                order[j] = swap;
            }
            for (int i = 0; current > -1 && i < order.length; i++) {
                if (order[i] == current) {
                    order[i] = order[0];
                    order[0] = current;
                    cursor = 0;
                }
            }
        }
    }
}
