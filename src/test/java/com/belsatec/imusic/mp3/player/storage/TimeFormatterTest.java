package com.belsatec.imusic.mp3.player.storage;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void durationsShowMinutesAndSecondsThenHours() {
        assertEquals("0:00", TimeFormatter.formatSeconds(0));
        assertEquals("3:07", TimeFormatter.formatMillis(187_900));
        assertEquals("59:59", TimeFormatter.formatSeconds(3599));
        assertEquals("1:02:05", TimeFormatter.formatSeconds(3725));
    }
}
