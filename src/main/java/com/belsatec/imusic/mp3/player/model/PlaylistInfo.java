package com.belsatec.imusic.mp3.player.model;

/**
 * A row of the playlist tab: a stored playlist (tpls2) or one of the pseudo rows "All songs" (id 0)
 * and "Recently added" (id -10). count is the stored song count (-1 = not known), duration the
 * stored total in seconds (-1 = not known).
 */
public class PlaylistInfo {

    public long id;
    public String name;
    public int count;
    public long duration;

    public PlaylistInfo(long id, String name, int count, long duration) {
        this.id = id;
        this.name = name;
        this.count = count;
        this.duration = duration;
    }
}
