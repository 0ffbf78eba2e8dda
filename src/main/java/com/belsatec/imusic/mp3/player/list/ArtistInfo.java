package com.belsatec.imusic.mp3.player.list;

/**
 * An artist row: MediaStore artist id, name and the number of its songs that pass the library
 * filters.
 */
public class ArtistInfo {

    public long id;
    public String name;
    public int count;

    /**
     * The third argument (an album count, passed as -1 for unknown) is not kept: nothing shows it.
     */
    public ArtistInfo(long id, String name, int albumCount, int count) {
        this.id = id;
        this.name = name;
        this.count = count;
    }
}
