/*
 * Names a set of songs by their ids rather than holding Song objects; the no-argument form gives
 * id -1, an empty name and an empty list.
 */
package com.belsatec.imusic.mp3.player.model;

import java.util.ArrayList;
import java.util.List;

public class SongGroup {

    public long id;
    public String name;
    public List<Long> songIds;

    public SongGroup(long id, String name, List<Long> songIds) {
        this.id = id;
        this.name = name;
        this.songIds = songIds;
    }

    public SongGroup() {
        this.id = -1;
        this.name = "";
        this.songIds = new ArrayList<>();
    }
}
