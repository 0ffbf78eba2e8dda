package com.belsatec.imusic.mp3.player.model;

public class LyricLine {

    public long id;
    public String name;
    public int kind = 0;
    public String path;

    /**
     * The arguments come in the order id, kind, name, path, which is not the order of the
     * fields.
     */
    public LyricLine(long id, int kind, String name,String path) {
        this.id = id;
        this.name = name;
        this.kind = kind;
        this.path = path;
    }
}
