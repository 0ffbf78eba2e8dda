package com.belsatec.imusic.mp3.player.list;

/**
 * A genre row: MediaStore genre id (-2 for the unknown genre), name and song count.
 */
public class GenreInfo {

    public long id;
    public String name;
    public int count;

    public GenreInfo(long id, String name, int count) {
        this.id = id;
        this.name = name;
        this.count = count;
    }
}
