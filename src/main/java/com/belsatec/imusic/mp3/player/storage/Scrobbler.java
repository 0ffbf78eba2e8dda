/*
 * Announces song playback changes to other apps through system broadcasts, in one of two formats
 * chosen by a mode shared across the process. The mode comes from the saved scrobbler setting and
 * is refined by initMode. The constructor calls initMode, so creating a Scrobbler re-reads the
 * setting. notifyPlaybackChanged then routes each event to the matching sender, and a separate
 * static helper opens the store page for a package.
 */
package com.belsatec.imusic.mp3.player.storage;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.belsatec.imusic.mp3.player.model.Song;

public class Scrobbler {
    private Context context;
    private final String packageName;
    private final String appLabel;

    /**
     * Both fields are static, so every instance follows the most recent initMode call.
     * scrobbleMode is the value actually used for routing.
     */
    private static int defaultScrobbleMode = 1;
    private static int scrobbleMode = defaultScrobbleMode;

    public static void openPlayStore(Context context, String pkg) {
        try {
            //Open the app page in Play Store
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException anfe) {
            //Open the website
            try {
                // Reached only when no activity handles the market scheme. A failure of this web
                // fallback is swallowed silently.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + pkg)));
            } catch (Throwable ex) {
            } //ignore
        }
    }

    public Scrobbler(Context context) {
        this.context = context;
        this.packageName = context.getPackageName();
        // Resolves the application's label resource to text, which the second broadcast format
        // sends as the app name.
        this.appLabel = this.context.getString(context.getApplicationInfo().labelRes);
        initMode(context);
    }

    public static void initMode(Context context) {
        defaultScrobbleMode = Settings2.getScrobbler(context);
        // Mode 1 is raised to 2 when the package checked below is installed and enabled. Any other
        // stored value is kept as read.
        scrobbleMode = defaultScrobbleMode;
        // use the aslfms broadcast when that app is installed
        if (scrobbleMode == 1 && isPackageEnabled(context, "com.adam.aslfms"))
            scrobbleMode = 2;
    }

    public void notifyPlaybackChanged(Song song, int event, int position) {
        // Only modes 1 and 2 produce a broadcast. Any other stored value, such as 0, drops the
        // event without sending anything.
        switch (scrobbleMode) {
            case 1:
                sendMusicBroadcast(song, event, position);
                break;
            case 2:
                sendAslfmsBroadcast(song, event);
                break;
        }
    }

    private void sendAslfmsBroadcast(Song song, int event) {
        // Songs with a negative id are skipped by both senders.
        if (song.id < 0)
            return;
        Intent bcIntent = new Intent("com.adam.aslfms.notify.playstatechanged");
        bcIntent.putExtra("app-package", packageName);
        bcIntent.putExtra("app-name", appLabel);
        bcIntent.putExtra("state", event);
        bcIntent.putExtra("artist", song.artist);
        // The album extra carries the song's path in both broadcast formats.
        bcIntent.putExtra("album", song.path);
        bcIntent.putExtra("track", song.title);
        // Duration is sent as whole seconds, truncated, so 245900 becomes 245. The other format
        // sends the raw value.
        bcIntent.putExtra("duration", (int) (song.duration / 1000));
        context.sendBroadcast(bcIntent);
    }

    private void sendMusicBroadcast(Song song, int event, int progress) {
        if (song.id < 0)
            return;
        String action = null;
        final String API_ID_COM_ANDROID = "com.android.music.";
        // Event 0 maps to a metadata change, and events 1 to 3 map to a play-state change. Any
        // other event returns below without sending.
        switch (event) {
            case 0:
                action = API_ID_COM_ANDROID + "metachanged";
                break;
            case 1:
            case 2:
            case 3:
                action = API_ID_COM_ANDROID + "playstatechanged";
                break;
        }
        if (action == null)
            return;
        Intent bcIntent = new Intent(action);
        // Playing is true only for events 0 and 1, so events 2 and 3 report it as false.
        bcIntent.putExtra("playing", event == 0 || event == 1);
        bcIntent.putExtra("artist", song.artist);
        bcIntent.putExtra("album", song.path);
        bcIntent.putExtra("track", song.title);
        bcIntent.putExtra("duration", song.duration);
        bcIntent.putExtra("position", progress);
        context.sendBroadcast(bcIntent);
    }

    public static boolean isPackageEnabled(Context context, String packageName) {
        return checkPackageEnabled(context, packageName);
    }

    public static boolean checkPackageEnabled(Context context, String packageName) {
        try {
            if (TextUtils.isEmpty(packageName))
                return false;
            PackageManager pm = context.getPackageManager();
            // getPackageInfo throws when the package is not installed, which lands in the catch
            // and yields false. An installed but disabled app gives false through info.enabled.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            android.content.pm.ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return info.enabled;
        } catch (Throwable e) {
            // not installed or not accessible
        }
        return false;
    }
}
