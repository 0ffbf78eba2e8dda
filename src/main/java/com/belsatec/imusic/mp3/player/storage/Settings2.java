/*
 * Stores the player's preferences in the default shared preferences, with a getter and usually a
 * setter per key, each read passing its own default. A few values are also mirrored in static
 * fields. Theme and audio-focus data are loaded into memory once and kept in step by their
 * setters. Folder mode and minimum song length are pushed into the media database helper before
 * being saved. Writes use apply, which returns at once and persists in the background, except
 * saveSource, which can commit synchronously. Each playlist is kept as three keys and read back
 * through one shared helper.
 */
package com.belsatec.imusic.mp3.player.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belsatec.imusic.mp3.player.MediaDbHelper;
import com.belsatec.imusic.mp3.player.model.Playlist;

public class Settings2 {

    /**
     * -1 marks the theme as not yet loaded; loadTheme uses this value as its only-once flag.
     */
    public static int themeMode = -1;
    public static int themeIndex = -1;

    public static boolean trackStatsEnabled = true;
    public static boolean audioFocusForce = false;

    /**
     * Guards loadAudioFocus so the stored values are read into memory at most once per process.
     */
    private static boolean prefsLoaded = false;
    private static int noveltyCount = 0;

    private static SharedPreferences cachedPrefs;

    public static SharedPreferences getPrefs(Context context) {
        // Built from the application context, so the cache does not keep a reference to whichever
        // activity called first.
        if (cachedPrefs == null)
            cachedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return cachedPrefs;
    }

    public static SharedPreferences.Editor edit2(Context context) {
        return getPrefs(context).edit();
    }

    public static void setTheme(Context context, int themeMode, int themeIndex) {
        // The assignments inside the arguments update the in-memory theme in the same step that
        // queues the write.
        edit2(context).putInt("p_th_m", Settings2.themeMode = themeMode).putInt("p_th", Settings2.themeIndex = themeIndex).apply();
    }

    public static boolean loadTheme(Context context) {
        // Returns false once the theme is in memory, whether from an earlier load or from
        // setTheme. True means the values were just read.
        if (themeMode != -1)
            return false;
        SharedPreferences prefs = getPrefs(context);
        themeMode = prefs.getInt("p_th_m", 0);
        // Clamps the stored index into the color table. With six colors, a stored 9 becomes 5 and
        // a stored -2 becomes 0.
        themeIndex = Math.max(0, Math.min(prefs.getInt("p_th", 0), ThemeColors.themeColorValues.length-1));
        return true;
    }

    public static String getLocale(Context context) {
        return getPrefs(context).getString("p_locale", "");
    }

    public static void setLocale(Context context, String locale) {
        getPrefs(context).edit().putString("p_locale", locale).apply();
    }

    public static String getEqualizer(Context context) {
        // Returns null, not an empty string, when no equalizer value was ever saved.
        return getPrefs(context).getString("p_equalizer", null);
    }

    public static void setEqualizer(Context context, String eq) {
        edit2(context).putString("p_equalizer", eq).apply();
    }

    public static boolean isEqualizerEnabled(Context context) {
        return getPrefs(context).getBoolean("p_eq", true);
    }

    public static void setEqualizerEnabled(Context context, boolean enabled) {
        edit2(context).putBoolean("p_eq", enabled).apply();
    }

    public static void setPlaylist(Context context, Playlist playlist) {
        // The playlist must be non-null. Its three keys go into one editor and are applied
        // together.
        edit2(context).putLong("p_pl_id", playlist.id).putInt("p_pl_t", playlist.kind).putString("p_pl_d", playlist.path).apply();
    }

    public static Playlist getPlaylist(Context context) {
        return readPlaylist(context, "p_pl_id", "p_pl_t", "p_pl_d");
    }

    private static Playlist readPlaylist(Context context, String id, String type, String dir) {
        Playlist playlist = new Playlist();
        SharedPreferences prefs = getPrefs(context);
        playlist.id = prefs.getLong(id, 0);
        playlist.kind = prefs.getInt(type, 0);
        playlist.path = prefs.getString(dir, "");
        // A kind-1 playlist with no stored path is reset to id 0, kind 0 and an empty path, the
        // same values a fresh install reads.
        if (playlist.path.isEmpty() && playlist.kind == 1) {
            playlist.id = 0;
            playlist.kind = 0;
            playlist.path = "";
        }
        return playlist;
    }

    public static int getAlbumSort(Context context) {
        return getPrefs(context).getInt("p_sort_albums", 0);
    }

    public static void setAlbumSort(Context context, int albumSort) {
        edit2(context).putInt("p_sort_albums", albumSort).apply();
    }

    public static String getSorting(Context context) {
        return getPrefs(context).getString("p_sorting", "");
    }

    public static void setSorting(Context context, String sorting) {
        edit2(context).putString("p_sorting", sorting).apply();
    }

    public static int getSideList(Context context) {
        return getPrefs(context).getInt("p_side_list", 0);
    }

    public static void setSideList(Context context, int list) {
        edit2(context).putInt("p_side_list", list).apply();
    }

    public static int getFoldersMode(Context context) {
        return getPrefs(context).getInt("p_folders_mode", 1);
    }

    public static void setFoldersMode(Context context, int mode) {
        // Updates the media database helper's mode before persisting it, so the in-process value
        // and the stored one stay in step.
        MediaDbHelper.setSubdirMode(mode);
        edit2(context).putInt("p_folders_mode", mode).apply();
    }

    public static int getOnceMode(Context context) {
        return getPrefs(context).getInt("p_once", 0);
    }

    public static void setOnceMode(Context context, int once) {
        edit2(context).putInt("p_once", once).apply();
    }

    public static boolean getDurationMode(Context context) {
        return getPrefs(context).getBoolean("p_dur_mode", false);
    }

    public static void setDurationMode(Context context, boolean dur) {
        edit2(context).putBoolean("p_dur_mode", dur).apply();
    }

    public static boolean isShuffle(Context context) {
        return getPrefs(context).getBoolean("p_shf_mode", true);
    }

    public static void setShuffle(Context context, boolean shf) {
        edit2(context).putBoolean("p_shf_mode", shf).apply();
    }

    public static int getRepeatMode(Context context) {
        return getPrefs(context).getInt("p_rep_mode", 1);
    }

    public static void setRepeatMode(Context context, int repeat) {
        edit2(context).putInt("p_rep_mode", repeat).apply();
    }

    public static boolean isLockMode(Context context) {
        return getPrefs(context).getBoolean("p_l_mode", false);
    }

    public static void setLockMode(Context context, boolean lock) {
        edit2(context).putBoolean("p_l_mode", lock).apply();
    }

    public static boolean isAudioFocusForce(Context context) {
       return getPrefs(context).getBoolean("p_audio_focus_force", false);
    }

    public static void loadAudioFocus(Context context) {
        if (prefsLoaded)
            return;
        SharedPreferences prefs = getPrefs(context);
        // audioFocusForce mirrors the stored flag, while isAudioFocusForce reads the preference
        // directly each time.
        audioFocusForce = prefs.getBoolean("p_audio_focus_force", false);
        noveltyCount = prefs.getInt("p_audio_nov_at_spannn", 0);
        prefsLoaded = true;
    }

    public static void setAudioFocusForce(Context context, boolean enabled) {
        // Updates the static mirror and the stored value in one expression.
        edit2(context).putBoolean("p_audio_focus_force", audioFocusForce = enabled).apply();
    }

    public static boolean shouldShowNovelty() {
        // Novelty is shown while fewer than 5 views have been recorded.
        return noveltyCount < 5;
    }

    public static void recordNovelty(Context context, boolean leave) {
        // Leaving pins the count at 5, which turns shouldShowNovelty off for good; otherwise the
        // count rises by one. Both branches start from the in-memory count, so loadAudioFocus must
        // run first, or the stored count is overwritten starting from 0.
        edit2(context).putInt("p_audio_nov_at_spannn", leave ? (noveltyCount = 5) : (++noveltyCount)).apply();
    }

    public static boolean isFullScreen(Context context) {
        return getPrefs(context).getBoolean("p_full_screen", false);
    }

    public static int getNowPlayingTab(Context context) {
        return getPrefs(context).getInt("p_now_playing", 1);
    }

    public static boolean isNowPlayingOnStart(Context context) {
        return getPrefs(context).getBoolean("p_now_playing_on_start", false);
    }

    public static int getMinSongMs(Context context) {
        return getPrefs(context).getInt("p_s_min_ms", 21);
    }

    public static void setMinSongMs(Context context, int minDuration) {
        // Follows the same order as setFoldersMode: the helper gets the value before the
        // preference is written.
        MediaDbHelper.setMinDuration(minDuration);
        edit2(context).putInt("p_s_min_ms", minDuration).apply();
    }

    public static long getPrevPlaybackTime(Context context) {
        return getPrefs(context).getLong("p_prev_playback_time", 10);
    }

    public static void setPrevPlaybackTime(Context context, long sec) {
        edit2(context).putLong("p_prev_playback_time", sec).apply();
    }

    public static long getPrevTime(Context context) {
        return getPrefs(context).getLong("p_prev_time", -1);
    }

    public static void setPrevTime(Context context, long prevTime) {
        edit2(context).putLong("p_prev_time", prevTime).apply();
    }

    public static long getSourceId(Context context) {
        return getPrefs(context).getLong("p_src_sid", -1);
    }

    public static int getSourcePosition(Context context) {
        return getPrefs(context).getInt("p_src_sp", -1);
    }

    public static Playlist getSourcePlaylist(Context context) {
        return readPlaylist(context, "p_src_pl", "p_src_pt", "p_src_pd");
    }

    /**
     * Saves the source playlist, source id and position in one editor. With fast set, commit
     * writes synchronously and blocks until the data is stored; otherwise apply queues the write.
     */
    public static void saveSource(Context context, Playlist playlist, long sourceId, int position, boolean fast) {
        SharedPreferences.Editor editor = getPrefs(context).edit()
                .putLong("p_src_pl", playlist.id).putLong("p_src_sid", sourceId)
                .putInt("p_src_sp", position)
                .putInt("p_src_pt", playlist.kind).putString("p_src_pd", playlist.path);
        if (fast)
            editor.commit();
        else
            editor.apply();
    }

    public static String getDirs(Context context) {
        return getPrefs(context).getString("p_dirs", "");
    }

    public static void setDirs(Context context, String dirs) {
        edit2(context).putString("p_dirs", dirs).apply();
    }

    public static boolean isVolumeFadeUp(Context context) {
        return getPrefs(context).getBoolean("p_volume_fade_up", true);
    }

    public static int getHeadsetPlugAction(Context context) {
        return getPrefs(context).getInt("p_headset_plug_action", 0);
    }

    public static void setHeadsetPlugAction(Context context, int action) {
        edit2(context).putInt("p_headset_plug_action", action).apply();
    }

    public static int getHeadsetBtPlugAction(Context context) {
        return getPrefs(context).getInt("p_headset_bt_plug_action", 0);
    }

    public static void setHeadsetBtPlugAction(Context context, int action) {
        edit2(context).putInt("p_headset_bt_plug_action", action).apply();
    }

    public static boolean isSleepActive(Context context) {
        long v = getPrefs(context).getLong("p_sleep_time", 0);
        // -1 means the timer is on. Any other value is the time it was turned off, and the timer
        // still counts as active for 25252525 ms after that; turned off at T and checked at T plus
        // 1000, it returns true. The default 0 lies far outside the window, so an unset key reads
        // as inactive.
        return v < 0 || System.currentTimeMillis() - v < 25252525L;
    }

    public static void setSleepTimer(Context context, boolean active) {
        // Turning the timer on stores -1. Turning it off stores the current time, which starts the
        // window that isSleepActive checks.
        edit2(context).putLong("p_sleep_time", active ? -1 : System.currentTimeMillis()).apply();
    }

    public static boolean isHeadset23Enabled(Context context) {
        return getPrefs(context).getBoolean("p_headset_23", true);
    }

    public static boolean isLockScreenShown(Context context) {
        return getPrefs(context).getBoolean("p_ls_show", true);
    }

    public static boolean isLockScreenWhilePlaying(Context context) {
        return getPrefs(context).getBoolean("p_ls_if_playing", true);
    }

    public static boolean isNotificationCloseEnabled(Context context) {
        return getPrefs(context).getBoolean("p_noti_close", false);
    }

    public static boolean isNotificationTransparent(Context context) {
        return getPrefs(context).getBoolean("p_noti_b_transparent", false);
    }

    public static boolean isNotificationDark(Context context) {
        return getPrefs(context).getBoolean("p_noti_l_dark", false);
    }

    public static String getSearchFoldersQuery(Context context) {
        return getPrefs(context).getString("p_search_folders_query", "");
    }

    public static boolean isSearchFolders(Context context) {
        return getPrefs(context).getBoolean("p_search_folders", true);
    }

    public static void setSearchFolders(Context context, boolean foldersEnabled, String query) {
        edit2(context).putBoolean("p_search_folders", foldersEnabled).putString("p_search_folders_query", query).apply();
    }

    public static int getScrobbler(Context context) {
        // Read by Scrobbler.initMode. The default 1 selects the standard music broadcast format.
        return getPrefs(context).getInt("p_scrbblr", 1);
    }

    public static void setScrobbler(Context context, int value) {
        getPrefs(context).edit().putInt("p_scrbblr", value).apply();
    }

    public static boolean isQuitOnTaskRemoved(Context context) {
        return getPrefs(context).getBoolean("p_quit_task_removed", false);
    }
}
