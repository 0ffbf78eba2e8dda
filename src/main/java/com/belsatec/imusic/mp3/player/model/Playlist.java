/*
 * Holds a playlist's identity (id, kind, path), its name, sort order and Song list. isSameAs
 * compares only kind, id and path, ignoring name and songs. copy gives the new Playlist its own
 * list holding the same Song objects, so reordering one list leaves the other untouched.
 */
package com.belsatec.imusic.mp3.player.model;

import java.util.ArrayList;
import java.util.List;

public class Playlist {

    public long id;
    public String name;
    public List<Song> songs;
    public int kind = 0;
    public String path;
    public int sortOrder = -1;

    public Playlist(long id, String name, List<Song> songs) {
        this.id = id;
        this.name = name;
        this.songs = songs;
    }

    public Playlist(long id, String name) {
        this.id = id;
        this.name = name;
        this.songs = new ArrayList<>();
    }

    public Playlist() {
        this.id = -1;
        this.name = "";
        this.songs = new ArrayList<>();
    }

    public boolean isSameAs(Playlist target) {
        boolean isSame = false;
        if (target == null || kind != target.kind || id != target.id) {
            isSame = false;
        } else if (path != null) {
            isSame = path.equals(target.path);
        } else if (target.path == null) {
            isSame = true;
        }
        return isSame;
    }

    public Playlist copy() {
        Playlist newPlaylist = new Playlist(id, name, new ArrayList<>(songs));
        newPlaylist.kind = kind;
        newPlaylist.path = path;
        newPlaylist.sortOrder = sortOrder;
        return newPlaylist;
    }
}
