/*
 * Describes one track: identity and file details are final and set once, while lastPlayed,
 * resumePosition, coverPath, trackNumber and playCount stay mutable. Both constructors set
 * resumePosition to -1 and coverPath to an empty string, and the field initializers start
 * lastPlayed at -1 and playCount at 0.
 */
package com.belsatec.imusic.mp3.player.model;

public class Song {

    final public long id;
    final public String title;
    final public String artist;
    final public long duration;
    final public String album;
    final public String path;
    final public long addedTime;
    final public long modifiedTime;
    public long lastPlayed = -1;
    public long resumePosition;
    public String coverPath;
    public int trackNumber;
    public int playCount = 0;

    /**
     * Builds a placeholder whose id and both timestamps are -1 and whose text fields are empty.
     */
    public Song() {
        this.id = -1;
        this.title = "";
        this.artist = "";
        this.duration = 0L;
        this.album = "";
        this.path = "";
        this.addedTime = -1;
        this.modifiedTime = -1;
        this.resumePosition = -1;
        this.coverPath = "";
        this.trackNumber = 0;
    }

    public Song(long id, String title, String artist, long duration, String albumName, String path,
                long addedTime, long modifiedTime, int trackNumber) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.duration = duration;
        this.album = albumName;
        this.path = path;
        this.addedTime = addedTime;
        this.modifiedTime = modifiedTime;
        this.resumePosition = -1;
        this.coverPath = "";
        this.trackNumber = trackNumber;
    }

}
