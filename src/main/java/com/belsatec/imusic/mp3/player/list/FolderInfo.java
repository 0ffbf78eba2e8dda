package com.belsatec.imusic.mp3.player.list;

/**
 * A folder row. path is the full parent with its trailing slash (what a folder request plays),
 * name its last segment ("/Music"), label the shortened path the search filter matches, and key
 * the row identity (its hashCode is the row id). index is the position in the unfiltered list.
 */
public class FolderInfo {

    public String path;
    public String name;
    public String label;
    public String key;
    public int count;
    public long index;

    public FolderInfo(String path, String name, String label, int count) {
        this.path = path;
        this.name = name;
        this.label = label;
        this.key = path;
        this.count = count;
    }
}
