/*
 * Forwards exceptions, plain text and level-and-tag messages unchanged to the matching static
 * methods of AppLog.
 */
package com.belsatec.imusic.mp3.player.storage;

import com.lansalor.allatin.AppLog;

public class LogUtils {

    public static void logException(Throwable exception) {
        AppLog.exception(exception);
    }

    public static void logText(String message) {
        AppLog.logText(message);
    }

    public static void logMessage(int level, String tag, String message) {
        AppLog.logMessage(level, tag, message);
    }
}
