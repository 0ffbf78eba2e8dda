package com.belsatec.imusic.mp3.player.model;

public class LyricLine {

    public long timeMs;
    public String text;
    public int lineNumber = 0;
    public String translation;

    /**
     * The arguments come in the order time, line number, text, translation, which is not the order
     * of the fields.
     */
    public LyricLine(long timeMs, int lineNumber, String text,String translation) {
        this.timeMs = timeMs;
        this.text = text;
        this.lineNumber = lineNumber;
        this.translation = translation;
    }
}
