package com.belsatec.imusic.mp3.player.list;

/**
 * An album row: MediaStore album id, album name, its artist and the number of its songs that pass
 * the library filters.
 */
public class AlbumInfo {

    public long id;
    public String name;
    public String artist;
    public int count;

    /**
     * The last argument (an art path, passed empty) is not kept: album art is loaded by id.
     */
    public AlbumInfo(long id, String name, String artist, int count, String artPath) {
        this.id = id;
        this.name = name;
        this.artist = artist;
        this.count = count;
    }
}
