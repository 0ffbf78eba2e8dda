/*
 * Keeps the app's own playlists and per-item settings in a small SQLite database, and reads songs,
 * folders, albums, artists and genres from the platform MediaStore. A playlist is a row of tpls2
 * whose song list is a comma-separated string of MediaStore audio ids. querySongs turns such a
 * string, or a folder, album or artist filter, into Song objects through readSongs, which also
 * drops songs whose parent folder is in the excluded set. That set is a newline-delimited string
 * in Settings2; it is parsed lazily into excludedDirs and parsed again whenever the dialog or the
 * add and remove methods change it. Most public readers first call isMediaUnavailable and return
 * empty results without read permission, and the static minDuration and subdirMode settings apply
 * to every query of the single shared instance.
 */
package com.belsatec.imusic.mp3.player;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.RequestManager;
import com.belsatec.imusic.mp3.player.list.AlbumInfo;
import com.belsatec.imusic.mp3.player.list.ArtistInfo;
import com.belsatec.imusic.mp3.player.list.FolderInfo;
import com.belsatec.imusic.mp3.player.list.GenreInfo;
import com.belsatec.imusic.mp3.player.model.HistoryStack;
import com.belsatec.imusic.mp3.player.model.Playlist;
import com.belsatec.imusic.mp3.player.model.PlaylistInfo;
import com.belsatec.imusic.mp3.player.model.Song;
import com.belsatec.imusic.mp3.player.model.SongGroup;
import com.belsatec.imusic.mp3.player.storage.KeyboardUtils;
import com.belsatec.imusic.mp3.player.storage.LogUtils;
import com.belsatec.imusic.mp3.player.storage.Settings2;
import com.belsatec.imusic.mp3.player.storage.StorageUtils;
import com.belsatec.imusic.mp3.player.storage.TrackSorter;
import com.belsatec.imusic.mp3.player.ui.CustomDialogBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

/**
 * Single shared SQLiteOpenHelper. Its database holds tpls2 for playlists and tsw for per-item
 * settings; createTables builds both and upgradeTables extends older files.
 */
public class MediaDbHelper extends SQLiteOpenHelper {
    private final static String DB_NAME = "MyDB";
    /**
     * Raising this makes onUpgrade run. upgradeTables applies each step whose old version is
     * lower, so a version 1 file gets both the tsw cvw column and the tpls2 cp2st column.
     */
    private static final int DB_VERSION = 3;
    /**
     * Monitor held only while getInstance builds the first helper.
     */
    private final static Object lock = new Object();
    /**
     * volatile, so a thread that skips the lock in getInstance still sees a fully built helper.
     */
    private static volatile MediaDbHelper instance = null;
    /**
     * Caps how many songs getRecentSongs reads. At 0 or below there is no cap, because readSongs
     * then uses the cursor's row count.
     */
    public static int maxResults = 0;
    /**
     * Column names of tpls2: CP2T holds the playlist name, CP2S the comma-separated audio ids,
     * CP2SA how many ids, CP2D the total length in seconds, and CP2ST the sort state, where -1
     * keeps songs in their stored order.
     */
    private static final String CP2T = "cp2t";
    private static final String CP2S = "cp2s";
    private static final String CP2SA = "cp2sa";
    private static final String CP2D = "cp2d";
    private static final String CP2ST = "cp2st";
    /**
     * Measured in seconds because it is subtracted from a seconds value and compared with
     * MediaStore DATE_ADDED, which is also in seconds: 60*60*24*14 = 1,209,600.
     */
    public static long recentWindow = 60 * 60 * 24 * 14; // 2 weeks
    /**
     * Column names of tsw: CIW is the unique item id key, CSW the text value and CVW an integer
     * kept beside it.
     */
    private static final String CIW = "ciw";
    private static final String CSW = "csw";
    private static final String CVW = "cvw";
    /**
     * Base URI for album art. ContentUris appends the album id, so album 42 gives this path ending
     * in /42, which is used for lookups, updates and Glide loads.
     */
    public static final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
    /**
     * Orders playlists by name without regard to case by lower-casing both names before comparing.
     */
    private static final Comparator playlistNameComparator = new Comparator<Playlist>() {
        @Override
        public int compare(Playlist p1, Playlist p2) {
            return p1.name.toLowerCase().compareTo(p2.name.toLowerCase());
        }
    };
    private static final Comparator playlistInfoComparator = new Comparator<PlaylistInfo>() {
        @Override
        public int compare(PlaylistInfo p1, PlaylistInfo p2) {
            return p1.name.toLowerCase().compareTo(p2.name.toLowerCase());
        }
    };
    /**
     * Maps an album id to the version string used as its Glide signature. It is static, so entries
     * live as long as the process and are shared by every caller.
     */
    private static android.support.v4.util.LongSparseArray<String> albumArtCache = new android.support.v4.util.LongSparseArray<>();
    /**
     * Covers the members of every genre at once, so the queries here pick a genre with genre_id in
     * the selection instead of using a per-genre URI.
     */
    public static final Uri genreMembersUri = Uri.parse("content://media/external/audio/genres/all/members");

    /**
     * Minimum song length in milliseconds. The duration selections in this class compare DURATION
     * against it, so shorter files are treated as non-music.
     */
    private static long minDuration;
    /**
     * Read only by querySongsByDir. Zero lists only songs sitting directly in the folder; any
     * other value also takes in its subfolders.
     */
    private static int subdirMode;
    /**
     * Application context, so a helper held in a static field does not keep an Activity alive.
     */
    private @NonNull final Context appContext;

    /**
     * Values of Playlist.kind. loadPlaylistSongs, reloadGroup, buildGroup and findGroup switch on
     * them to pick the matching song query.
     */
    static final int TYPE_PLAYLIST = 0;
    static final int TYPE_FOLDER = 1;
    static final int TYPE_ALBUM = 2;
    static final int TYPE_ARTIST = 3;
    static final int TYPE_GENRE = 4;

    /**
     * The defaults stand when loadPlaylistState finds no row: state -1 means stored order and
     * songs "" means no ids.
     */
    public class PlaylistState { public int state = -1; @NonNull public String songs = ""; }

    /**
     * MediaStore column names in one place. DATA is written out as "_data", the file path column
     * of the audio table.
     */
    private static final class SongColumns {
        public static final String ID = MediaStore.Audio.AudioColumns._ID;
        public static final String TITLE = MediaStore.Audio.AudioColumns.TITLE;
        public static final String ARTIST = MediaStore.Audio.AudioColumns.ARTIST;
        public static final String ARTIST_ID = MediaStore.Audio.AudioColumns.ARTIST_ID;
        public static final String DURATION = MediaStore.Audio.AudioColumns.DURATION;
        public static final String ALBUM = MediaStore.Audio.AudioColumns.ALBUM;
        public static final String ALBUM_ID = MediaStore.Audio.AudioColumns.ALBUM_ID;
        public static final String TRACK = MediaStore.Audio.AudioColumns.TRACK;
        public static final String DATE_ADDED = MediaStore.Audio.AudioColumns.DATE_ADDED;
        public static final String DATE_MODIFIED = MediaStore.Audio.AudioColumns.DATE_MODIFIED;
        public static final String DATA = "_data";
        public static final String YEAR = MediaStore.Audio.AudioColumns.YEAR;
    }

    /**
     * Pseudo group ids. 0 means all songs and matches the placeholder row 0 in tpls2, -10 means
     * recently added, and -2 is the genre bucket for songs that belong to no genre.
     */
    private static final class GroupIds {
        public static final long ALL_SONGS = 0L;
        public static final long RECENTLY_ADDED = -10L;
        public static final long UNKNOWN = -2L;
    }

    /**
     * Folder filter for readSongs. path is a folder ending in '/'. When recursive is true a song
     * matches if its parent folder starts with path; when false its parent must equal path
     * exactly.
     */
    private static final class PathFilter {
        public @NonNull String path;
        public boolean recursive = true;

        public PathFilter(@NonNull String path, boolean recursive) {
            this.path = path;
            this.recursive = recursive;
        }
    }

    /**
     * Columns that readSongs reads. It looks each one up by name, so the order here does not
     * matter, but a column missing from this array reads as index -1.
     */
    private static final @NonNull String[] songProjection = new String[] {
            SongColumns.ID,
            SongColumns.TITLE,
            SongColumns.ARTIST,
            SongColumns.DURATION,
            SongColumns.ALBUM,
            SongColumns.ALBUM_ID,
            SongColumns.TRACK,
            SongColumns.DATE_ADDED,
            SongColumns.DATE_MODIFIED,
            SongColumns.DATA,
            SongColumns.YEAR
    };

    /**
     * Null until first needed. Keys are folder paths with a trailing slash, matched exactly
     * against a song's parent folder, so excluding "/a/" does not hide songs in "/a/b/".
     */
    private HashMap<String, Boolean> excludedDirs = null;
    private StringBuilder scratchBuilder = new StringBuilder();

    /**
     * Takes seconds and stores milliseconds, so 30 becomes 30000. It is static, so the new limit
     * applies to every later query.
     */
    public static void setMinDuration(long seconds) {
        minDuration = seconds * 1000;
    }
    /**
     * Changes apply to the next querySongsByDir call; groups built earlier keep their songs.
     */
    public static void setSubdirMode(int mode) {
        MediaDbHelper.subdirMode = mode;
    }

    /**
     * Calling getWritableDatabase here opens the file at once, so onCreate or onUpgrade runs while
     * the helper is being built and not during the first query. The static settings are read first
     * so that queries made from onReady see them.
     */
    private MediaDbHelper(Context c) {
        super(c.getApplicationContext(), DB_NAME, null, DB_VERSION);
        appContext = c.getApplicationContext();
        setMinDuration(Settings2.getMinSongMs(appContext));
        setSubdirMode(Settings2.getFoldersMode(appContext));
        getWritableDatabase();
        onReady();
    }

    /**
     * Double-checked locking: only the first call builds the helper, and later calls return it
     * whatever Context they pass.
     */
    public static MediaDbHelper getInstance(Context c) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) { instance = new MediaDbHelper(c.getApplicationContext()); }
            }
        }
        return instance;
    }

    /**
     * Builds the comma list stored in CP2S and placed inside IN (...) selections: [4, 9, 12] gives
     * "4,9,12". An empty list gives "", which callers treat as no songs. The capacity of six
     * characters per id is only a starting size.
     */
    public static final @NonNull String joinIds(@NonNull List<Long> audioIds) {
        if (audioIds.isEmpty()) { return ""; }
        StringBuilder sb = new StringBuilder(audioIds.size() * 6);
        sb.append(audioIds.get(0));
        for (int i = 1, a = audioIds.size(); i < a; i++) {
            sb.append(',').append(audioIds.get(i));
        }
        return sb.toString();
    }

    /**
     * Same format as joinIds, taken from each Song's id in list order, so a sorted song list is
     * stored in that order.
     */
    public static final @NonNull String joinSongIds(@NonNull List<Song> songs) {
        if (songs.isEmpty()) { return ""; }
        StringBuilder sb = new StringBuilder(songs.size() * 6);
        sb.append(songs.get(0).id);
        for (int i = 1, a = songs.size(); i < a; i++) {
            sb.append(',').append(songs.get(i).id);
        }
        return sb.toString();
    }

    /**
     * Never replaces: a new row is inserted even if a playlist with the same name already exists.
     */
    public final long savePlaylist(@NonNull String name, @Nullable List<Long> audioIds) {
        return savePlaylist(name, audioIds, false);
    }

    /**
     * With allowReplace, the first playlist (id>0) whose name matches exactly is overwritten and
     * its id returned. Otherwise a new row is inserted and the id from SQLiteDatabase.insert comes
     * back, which is -1 on failure.
     */
    public final long savePlaylist(@NonNull String name, @Nullable List<Long> audioIds, boolean allowReplace) {
        ContentValues cv = new ContentValues();
        cv.put(CP2T, name);
        // A null or empty list sets only the name. A replaced playlist then keeps its old songs,
        // and a new one gets the column defaults: an empty list, count 0 and length 0.
        if (audioIds != null && !audioIds.isEmpty()) {
            String songs = joinIds(audioIds);
            cv.put(CP2S, songs);
            cv.put(CP2SA, audioIds.size());
            // The length is summed from the songs MediaStore still has, so ids with no media row
            // add nothing, while CP2SA still counts every id given.
            cv.put(CP2D, totalSeconds(querySongsByPath(songs)));
            // -1 marks the list as unsorted, so later readers restore this exact id order.
            cv.put(CP2ST, -1);
        }
        SQLiteDatabase db = getWritableDatabase();
        long playlistId = -1;
        if (allowReplace) {
            Cursor c = db.rawQuery("SELECT id FROM tpls2 WHERE id>0 AND cp2t=? LIMIT 1;", new String[] {name });
            playlistId = c.moveToFirst() ? c.getLong(0) : -1;
            c.close();
            // The update runs only when a matching row was found; otherwise playlistId stays -1
            // and the insert below runs.
            if (playlistId > -1) { db.update("tpls2", cv, "id=" + playlistId, null); }
        }
        if (playlistId < 0) {
            playlistId = db.insert("tpls2", null, cv);
        }
        return playlistId;
    }

    /**
     * Integer division drops the fraction: three songs of 61,500 ms sum to 184,500 ms, which gives
     * 184 seconds.
     */
    private long totalSeconds(@NonNull List<Song> songs) {
        long millis = 0;
        for (Song song : songs) { millis += song.duration; }
        return millis / 1000;
    }

    /**
     * Changes only the name; nothing stops two playlists from sharing a name.
     */
    public void renamePlaylist(long playlistId, @NonNull String name) {
        ContentValues cv = new ContentValues();
        cv.put(CP2T, name);
        getWritableDatabase().update("tpls2", cv, "id=" + playlistId, null);
    }

    /**
     * Appends the new ids after the stored ones, then rebuilds the list from MediaStore. The saved
     * list therefore loses ids with no media row and keeps each song only once, since an IN query
     * returns each matching row once.
     */
    public void addToPlaylist(long playlistId, @NonNull List<Long> audioIds) {
        if (audioIds == null || audioIds.isEmpty()) { return; }
        PlaylistState ps = loadPlaylistState(playlistId);
        // Adds the separator only between two non-empty parts, so an empty playlist never starts
        // with a comma.
        if (!ps.songs.isEmpty()) { ps.songs += ","; }
        ps.songs += joinIds(audioIds);
        // With no saved sort state (state < 0), the second argument makes querySongs put the songs
        // back into the joined id order. With a saved state, TrackSorter reorders them by that
        // state instead.
        List<Song> songs = querySongsByPath(ps.songs, ps.state < 0);
        if (ps.state > -1) { TrackSorter.sortTracks(ps.state, songs); }
        ContentValues cv = new ContentValues();
        cv.put(CP2S, joinSongIds(songs));
        cv.put(CP2SA, songs.size());
        cv.put(CP2D, totalSeconds(songs));
        cv.put(CP2ST, ps.state);
        getWritableDatabase().update("tpls2", cv, "id=" + playlistId, null);
    }

    /**
     * Overwrites the whole row with the given songs in the given order, recomputing the count and
     * length and storing the sort state.
     */
    public void setPlaylistSongs(long playlistId, @NonNull List<Song> songs, int state, int decade, int year) {
        ContentValues cv = new ContentValues();
        cv.put(CP2S, joinSongIds(songs));
        cv.put(CP2SA, songs.size());
        cv.put(CP2D, totalSeconds(songs));
        cv.put(CP2ST, state);
        getWritableDatabase().update("tpls2", cv, "id=" + playlistId, null);
    }

    /**
     * Returns "" when no row has this id.
     */
    @NonNull private String getPlaylistSongs(long playlistId) {
        String sql = "SELECT cp2s FROM tpls2 WHERE id=" + playlistId;
        Cursor cursor = getReadableDatabase().rawQuery(sql, null);
        String songs = cursor.moveToFirst() ? cursor.getString(0) : "";
        cursor.close();
        return songs;
    }

    /**
     * Reads the id list and sort state together so that addToPlaylist can append ids and re-sort
     * them in one pass.
     */
    @NonNull private PlaylistState loadPlaylistState(long playlistId) {
        PlaylistState ps = new PlaylistState();
        String sql = "SELECT " + CP2S + "," + CP2ST + " FROM tpls2 WHERE id=" + playlistId;
        Cursor cursor = getReadableDatabase().rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            ps.songs = cursor.getString(0);
            ps.state = cursor.getInt(1);
        }
        cursor.close();
        return ps;
    }

    public boolean deletePlaylist(long playlistId) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM tpls2 WHERE id=" + playlistId);
        return true;
    }

    /**
     * Drops every occurrence of each given id and keeps the rest in stored order. The sort state
     * is not changed.
     */
    public void removeFromPlaylist(long playlistId, @NonNull List<Long> audioIds) {
        List<Long> remainingIds = new ArrayList<>();
        String sql = "SELECT cp2s FROM tpls2 WHERE id=" + playlistId;
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            // An empty stored list splits into one empty token; it fails to parse and is skipped,
            // so remainingIds stays empty.
            String[] split = cursor.getString(0).split(",");
            for (String sa : split) {
                try {
                    long audioId = Long.parseLong(sa);
                    // indexOf boxes audioId to a Long, and Long.equals compares values, so
                    // separate boxed objects still match.
                    if (audioIds.indexOf(audioId) < 0) { remainingIds.add(audioId); }
                } catch (Exception e) { continue; }
            }
        }
        cursor.close();
        ContentValues cv = new ContentValues();
        String songs = joinIds(remainingIds);
        cv.put(CP2S, songs);
        cv.put(CP2SA, remainingIds.size());
        // The length is recomputed from the songs that remain, or set to 0 when none remain,
        // without querying MediaStore.
        cv.put(CP2D, (remainingIds.size() > 0) ? totalSeconds(querySongsByPath(songs, true)) : 0);
        db.update("tpls2", cv, "id=" + playlistId, null);
    }

    /**
     * Lists stored playlists sorted by lower-cased name in SQL, leaving out one id. Row 0 is
     * hidden by id>0.
     */
    @NonNull public List<Playlist> getPlaylistsExcluding(long excludePlaylistId) {
        List<Playlist> list = new ArrayList<>();
        String sql = "SELECT id,cp2t"
                + " FROM tpls2"
                + " WHERE id>0"
                + " ORDER BY LOWER(cp2t)";
        Cursor c = getReadableDatabase().rawQuery(sql, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    long playlistId = c.getLong(0);
                    if (playlistId != excludePlaylistId) { list.add(new Playlist(playlistId, c.getString(1))); }
                } while (c.moveToNext());
            }
            c.close();
        }
        return list;
    }

    @NonNull public List<PlaylistInfo> getPlaylistInfos(boolean sort) {
        List<PlaylistInfo> list = new ArrayList<>();
        // The two pseudo entries use ids 0 and -10, matching GroupIds.ALL_SONGS and
        // RECENTLY_ADDED. Stored playlists follow, with id>0 hiding the placeholder row.
        list.add(new PlaylistInfo(GroupIds.ALL_SONGS, appContext.getString(R.string.playlist_all_songs), -1, -1));
        list.add(new PlaylistInfo(GroupIds.RECENTLY_ADDED, appContext.getString(R.string.playlist_recently_added), 0, -1));
        String sql = "SELECT id,cp2t,cp2sa,cp2d FROM tpls2 WHERE id>0";
        // Without sort, rows come in whatever order SQLite returns them.
        if (sort) { sql += " ORDER BY LOWER(cp2t) ASC"; }
        Cursor c = getReadableDatabase().rawQuery(sql, null);
        if (c.moveToFirst()) {
            do {
                list.add(new PlaylistInfo(c.getLong(0), c.getString(1), c.getInt(2), c.getLong(3)));
            } while (c.moveToNext());
        }
        c.close();
        return list;
    }

    /**
     * Exact stored names, which hasExistingPlaylist uses for its case-sensitive duplicate check.
     */
    @NonNull private List<String> getPlaylistNames() {
        List<String> names = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT cp2t FROM tpls2 WHERE id>0;", null);
        if (c.moveToFirst()) {
            do { names.add(c.getString(0)); } while (c.moveToNext());
        }
        c.close();
        return names;
    }

    /**
     * Returns a copy of the playlist carrying freshly queried songs, or null when the kind is
     * unknown or its query gave null. For TYPE_PLAYLIST, getSongsForGroup answers only ALL_SONGS
     * and RECENTLY_ADDED, so a stored playlist id yields null here, as does missing read
     * permission.
     */
    @Nullable public Playlist loadPlaylistSongs(@NonNull Playlist playlist) {
        Playlist playlist2 = null;
        List<Song> songs;
        switch (playlist.kind) {
            case TYPE_PLAYLIST: songs = getSongsForGroup(playlist.id); break;
            case TYPE_FOLDER: songs = querySongsByDir(playlist.path); break;
            case TYPE_ALBUM: songs = querySongsByAlbum(playlist.id); break;
            case TYPE_ARTIST: songs = querySongsByArtist(playlist.id); break;
            case TYPE_GENRE: songs = getGenreSongs(playlist.id); break;
            default: songs = null;
        }
        if (songs != null) {
            playlist2 = new Playlist(playlist.id, playlist.name, songs);
            playlist2.kind = playlist.kind;
            playlist2.path = playlist.path;
            playlist2.sortOrder = playlist.sortOrder;
        }
        return playlist2;
    }

    /**
     * Rebuilds a group from the current media. Stored playlists go through getGroup and the other
     * kinds through buildGroup without the empty check, so this never returns null from those
     * branches; an unknown kind gives an empty Playlist.
     */
    @NonNull public Playlist reloadGroup(@NonNull Playlist playlist) {
        switch (playlist.kind) {
            case TYPE_PLAYLIST: return getGroup(playlist.id);
            case TYPE_FOLDER: return buildGroup(playlist, false);
            case TYPE_ALBUM: return buildGroup(playlist, false);
            case TYPE_ARTIST: return buildGroup(playlist, false);
            case TYPE_GENRE: return buildGroup(playlist, false);
            default: return new Playlist();
        }
    }

    /**
     * Builds a fresh Playlist for a folder, album, artist or genre group, naming it from the data
     * found. With searchOnly, an empty result gives null so that findGroupOrDefault can try the
     * next candidate.
     */
    @Nullable private Playlist buildGroup(@NonNull Playlist playlist, boolean searchOnly) {
        Playlist stats = new Playlist();
        stats.id = playlist.id;
        stats.kind = playlist.kind;
        stats.path = null;
        switch (playlist.kind) {
            case TYPE_FOLDER:
                // Folder groups carry id -1 and are identified by path alone.
                stats.id = -1;
                stats.path = playlist.path;
                stats.songs = querySongsByDir(playlist.path);
                // The name is the last path segment with its leading slash: "/storage/music/rock/"
                // gives "/rock".
                stats.name = MediaDbHelper.getFolderSuffix(playlist.path);
                break;
            case TYPE_ALBUM:
                stats.songs = querySongsByAlbum(playlist.id);
                // The album name comes from the first song's path field, so an empty album leaves
                // the name as Playlist() set it.
                if (stats.songs.size() > 0) { stats.name = stats.songs.get(0).path; }
                break;
            case TYPE_ARTIST:
                stats.songs = querySongsByArtist(playlist.id);
                if (stats.songs.size() > 0) { stats.name = stats.songs.get(0).artist; }
                break;
            case TYPE_GENRE:
                stats.songs = getGenreSongs(playlist.id);
                stats.name = getGenreName(playlist.id);
                break;
        }
        // Only reached with a kind handled above; any other kind leaves stats.songs as Playlist()
        // created it.
        if (searchOnly && stats.songs.isEmpty()) { return null; }
        return stats;
    }

    /**
     * Loads the first stored playlist found among the given ids, preferring the order in which
     * they are given. Zero, negative or missing ids fall back to the all-songs group, and -10 in
     * the first position returns the recently-added group.
     */
    @Nullable public Playlist getGroup(long... playlistIds) {
        // Only the first id is checked for the recently-added pseudo id.
        if (playlistIds[0] == GroupIds.RECENTLY_ADDED) { return getRecentGroup(playlistIds[0]); }
        Playlist p = new Playlist();
        String audioIds = null;
        int valids = 0;
        // Counts stored playlist ids (those above 0). When there are none, no SQL runs and the
        // group falls through to all songs.
        for (long playlistId : playlistIds) {
            if (playlistId > 0) {
                valids++;
            }
        }
        long[] filtered = null;
        if (valids > 0) {
            filtered = new long[valids];
            int next = 0;
            for (long id : playlistIds) if (id > 0) {
                filtered[next++] = id;
            }
        }
        if (filtered != null) {
            // When several ids are given, the CASE clause ranks rows by their position in the
            // argument list, so the first given id that exists wins. For ids 7 and 3 the clause
            // reads ORDER BY CASE id WHEN 7 THEN 0 WHEN 3 THEN 1 END.
            String sql = "SELECT id,cp2t,cp2s,cp2st FROM tpls2 WHERE id IN ("
                            + joinLongIds(playlistIds) + ")";
            if (playlistIds.length > 1) {
                sql += " ORDER BY CASE id";
                int j = 0;
                for (long id : playlistIds) { sql += " WHEN " + id + " THEN " + j++; }
                sql += " END";
            }
            Cursor c = getReadableDatabase().rawQuery(sql, null);
            // Only the first row is read.
            if (c.moveToFirst()) {
                p.id = c.getLong(0);
                p.name = c.getString(1);
                audioIds = c.getString(2);
                p.sortOrder = c.getInt(3);
            }
            c.close();
        }
        // A negative id, or the placeholder 0, turns the group into all songs. Setting audioIds to
        // null makes querySongs select every song of at least minDuration.
        if (p.id < 0 || p.id == GroupIds.ALL_SONGS) {
            p.id = GroupIds.ALL_SONGS;
            p.name = appContext.getString(R.string.playlist_all_songs);
            audioIds = null;
        }
        // An empty stored list skips the query, leaving p.songs as Playlist() set it. The int
        // overload passes sortOrder < 0 as useBuiltInSort, so -1 restores the stored id order
        // while 0 or more keeps MediaStore's order.
        if (audioIds == null || !audioIds.isEmpty()) { p.songs = querySongsByPath(audioIds, p.sortOrder); }
        return p;
    }

    /**
     * Looks up one song by its exact file path. It returns an empty Song, not null, when there is
     * no permission or no match.
     */
    @Nullable public Song getSongByPath(@NonNull String path) {
        if (isMediaUnavailable()) { return new Song(); }
        ContentResolver cr = appContext.getContentResolver();
        Cursor c = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                songProjection,
                "_data=?",
                new String[] { path }, null);
        List<Song> list = null;
        if (c != null) {
            // filterDir is false, so a song in an excluded folder is still found by its path.
            if (c.moveToFirst()) { list = readSongs(c, false, null, -1); }
            c.close();
        }
        return (list != null && list.size() > 0) ? list.get(0) : new Song();
    }

    /**
     * Search form of the group loaders: every branch returns null when it finds no songs, so the
     * caller can try another group.
     */
    @Nullable private Playlist findGroup(@NonNull Playlist queryGroup) {
        switch (queryGroup.kind) {
            case TYPE_FOLDER: return buildGroup(queryGroup, true);
            case TYPE_ALBUM: return buildGroup(queryGroup, true);
            case TYPE_ARTIST: return buildGroup(queryGroup, true);
            case TYPE_GENRE: return buildGroup(queryGroup, true);
        }
        if (queryGroup.id == GroupIds.RECENTLY_ADDED) {
            return getRecentGroup(GroupIds.RECENTLY_ADDED);
        }
        long playlistId = queryGroup.id;
        Playlist p = new Playlist();
        p.id = playlistId;
        String songs = null;
        // Unlike getGroup, a stored playlist that has no row or an empty list gives null here.
        if (playlistId > 0) {
            String sql = "SELECT id,cp2t,cp2s,cp2st FROM tpls2 WHERE id=" + playlistId + ";";
            Cursor c = getReadableDatabase().rawQuery(sql, null);
            if (c.moveToFirst()) {
                p.name = c.getString(1);
                songs = c.getString(2);
                p.sortOrder = c.getInt(3);
            }
            c.close();
            if (songs == null || songs.isEmpty()) { return null; } // must have results
        } else {
            // Zero and negative ids other than -10 mean all songs; songs stays null, so the query
            // below selects every song.
            p.id = GroupIds.ALL_SONGS;
            p.name = appContext.getString(R.string.playlist_all_songs);
        }
        p.path = null;
        // true restores the stored id order through sortByOrder, which returns at once when songs
        // is null.
        p.songs = querySongsByPath(songs, true);
        return p;
    }

    /**
     * Tries the playlist first, then the album group, and finally builds all songs in MediaStore
     * order, so the result is never null.
     */
    @NonNull public Playlist findGroupOrDefault(@Nullable Playlist queryPlaylist, @Nullable Playlist queryAlbum) {
        Playlist group = findGroup(queryPlaylist);
        if (group == null) { group = findGroup(queryAlbum); }
        if (group == null) {
            group = new Playlist(GroupIds.ALL_SONGS, appContext.getString(R.string.playlist_all_songs), querySongsByPath(null));
        }
        return group;
    }

    /**
     * Answers only the two pseudo ids; any other id, or missing permission, gives null.
     */
    @Nullable public List<Song> getSongsForGroup(long playlistId) {
        List<Song> ss = null;
        if (isMediaUnavailable()) { return ss; }
        if (playlistId == GroupIds.ALL_SONGS) {
            ss = querySongsByPath(null);
        } else if (playlistId == GroupIds.RECENTLY_ADDED) {
            ss = getRecentSongs();
        }
        return ss;
    }

    /**
     * Always returns a group; without permission its song list is empty.
     */
    @NonNull public Playlist getRecentGroup(long playlistId) {
        Playlist p = new Playlist();
        p.id = playlistId;
        p.name = appContext.getString(R.string.playlist_recently_added);
        if (isMediaUnavailable()) {
            p.songs = new ArrayList<>();
        } else {
            p.songs = getRecentSongs();
        }
        return p;
    }

    /**
     * now/1000 turns milliseconds into seconds, and subtracting recentWindow keeps songs added in
     * the last 14 days. Rows come newest first, with ties broken by title ignoring case.
     */
    @NonNull public List<Song> getRecentSongs() {
        List<Song> ss = null;
        long now = System.currentTimeMillis();
        String sql = SongColumns.DURATION + ">=" + minDuration
                + " AND " + SongColumns.DATE_ADDED + ">" + (now / 1000 - recentWindow);
        Cursor c = appContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                songProjection, sql, null,
                SongColumns.DATE_ADDED + " DESC"
                        + ',' + SongColumns.TITLE + " COLLATE NOCASE");
        if (c != null) {
            if (c.moveToFirst()) {
                // At most maxResults songs are read; excluded folders are skipped because
                // filterDir is true.
                ss = readSongs(c, true, null, maxResults);
            }
            c.close();
        }
        if (ss == null) { ss = new ArrayList<>(); }
        return ss;
    }

    /**
     * Asks StorageUtils to turn the album-art URI for this album into a file path.
     */
    public static String getAlbumArtPath(@NonNull Context context, long albumId) {
        return StorageUtils.getPathFromUri(context, ContentUris.withAppendedId(albumArtUri, albumId));
    }

    /**
     * Resolves the same album-art URI as the two-argument form.
     */
    @Nullable public static String getAlbumArtPath(@NonNull Context context, String anyPathFromAlbum, long albumId) {
        return StorageUtils.getPathFromUri(context, ContentUris.withAppendedId(albumArtUri, albumId));
    }

    /**
     * Turns Windows "\r\n" and lone "\r" into "\n": "a\r\nb\rc" becomes "a\nb\nc". null passes
     * through.
     */
    public static @Nullable String normalizeNewlines(@Nullable String ln) {
        if (ln == null) { return null; }
        return ln.replaceAll("\\r\\n?", "\n"); // replace windows & classic mac newline with unix
    }

    /**
     * Opens the file named by s.album with jaudiotagger and returns the first LYRICS field with
     * its newlines normalized. A missing file, an unreadable file or a null tag all end in the
     * catch, which gives null.
     */
    @Nullable public static String getLyrics(@NonNull Song s) {
        String lyrics = null;
        if (s.album != null) {
            try {
                Tag tag = null;
                AudioFile af;
                af = AudioFileIO.read(new File(s.album));
                tag = af.getTag();
                if (tag.hasField(FieldKey.LYRICS)) { lyrics = tag.getFirst(FieldKey.LYRICS); }
            } catch (Throwable e) { }
        }
        return normalizeNewlines(lyrics);
    }

    /**
     * Besides answering, it shows the storage-denied message on every call made without
     * permission, so each public reader that checks it can show the message again.
     */
    private boolean isMediaUnavailable() {
        if (!PermissionChecker.hasReadStoragePermission(appContext)) {
            KeyboardUtils.showStorageDenied(appContext);
            return true;
        }
        return false;
    }

    /**
     * Core song query. audioIds, the path filter and the album/artist filter pick the MediaStore
     * selection; readSongs applies the folder and exclusion filters; and useBuiltInSort puts the
     * songs back into audioIds order. It returns an empty list, never null.
     */
    public @NonNull List<Song> querySongs(
            @Nullable String audioIds,
            boolean killExcluded,
            boolean includeAlways,
            @Nullable PathFilter pathFilter,
            @Nullable AlbumArtistFilter albumArtistFilter,
            boolean useBuiltInSort) {
        if (isMediaUnavailable()) { return new ArrayList<>(); }

        // While the setting is on, every call starts a new background diagnostics thread.
        if (Settings2.shouldShowNovelty()) { startDiagnostics(); }

        // An id list goes to the database only when no other filter is given; with a filter
        // present, the ids are ignored and the filter decides.
        boolean byDatabase = (audioIds != null && !audioIds.isEmpty())
                && pathFilter == null
                && albumArtistFilter == null;
        // Where the duration clause is added below, this value equals minDuration.
        long durationLimit = byDatabase && !includeAlways ? 0 : minDuration;

        String where = null;
        // killExcluded true selects the listed ids; false selects every song except them, as
        // querySongsByPlaylist uses it.
        if (byDatabase) {
            where = "_id" + (killExcluded ? " IN (" : " NOT IN (") + audioIds + ")";
        }
        // For an id list without includeAlways, no duration clause is added, so listed songs
        // shorter than minDuration still appear. If both ids are set, the album filter wins over
        // the artist filter.
        if (!byDatabase || includeAlways) {
            if (where == null) { where = ""; }
            else if (!where.isEmpty()) { where += " AND "; }
            where += SongColumns.DURATION + ">=" + durationLimit;
            if (albumArtistFilter != null) {
                if (albumArtistFilter.albumId > -1) { where += " AND " + SongColumns.ALBUM_ID + "=" + albumArtistFilter.albumId; }
                else if (albumArtistFilter.artistId > -1) { where += " AND artist_id=" + albumArtistFilter.artistId; }
            }
        }

        List<Song> result = null;
        Cursor c = appContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                songProjection, where, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                // The folder exclusion is skipped only for a plain IN list, so playlist songs stay
                // visible even when their folder is excluded later.
                result = readSongs(c, !byDatabase || !killExcluded, pathFilter, -1);
                int state;
                // After a non-empty result, HistoryStack's position is set to 2, 3 or 0 from the
                // value of HistoryStack.getDefault(1) and the current position; any other value
                // sets 0.
                switch ((Integer) HistoryStack.getDefault(1)) {
                    case 1:
                        state = HistoryStack.getPosition() > 0 ? 2 : 0;
                        break;
                    case 2:
                        state = HistoryStack.getPosition() < 0 ? 3 : 0;
                        break;
                    default:
                        state = 0;
                        break;
                }
                HistoryStack.setPosition(state);
            }
            c.close();
        }
        // result is still null when the cursor was null or had no rows.
        if (result == null) {
            result = new ArrayList<>();
        } else if (useBuiltInSort) {
            sortByOrder(audioIds, result);
        }
        return result;
    }

    /**
     * killExcluded is false, so this returns songs that are not in the playlist's list and that
     * pass the duration and folder filters. An empty stored list makes byDatabase false, so every
     * song comes back.
     */
    @NonNull public List<Song> querySongsByPlaylist(long playlistId) {
        return querySongs(getPlaylistSongs(playlistId), false, true, null, null, false);
    }

    /**
     * Selects the listed ids with no duration limit and keeps MediaStore's order; null or ""
     * selects all songs of at least minDuration.
     */
    @NonNull public List<Song> querySongsByPath(@Nullable String audioIds) {
        return querySongs(audioIds, true, false, null, null, false);
    }

    /**
     * The second argument becomes useBuiltInSort, not includeAlways: true restores the order of
     * audioIds.
     */
    @NonNull public List<Song> querySongsByPath(@Nullable String audioIds, boolean includeAlways) {
        return querySongs(audioIds, true, false, null, null, includeAlways);
    }

    /**
     * Reads rows from the current position into Song objects. It skips rows with no path and, when
     * filtering, rows outside filterPath or in an excluded folder. The caller must have moved the
     * cursor to a row first, because the do-while reads before it advances.
     */
    @NonNull private List<Song> readSongs(@NonNull Cursor c, boolean filterDir, @Nullable PathFilter filterPath, int max) {
        // max <= 0 means read every row; it also sizes the list.
        if (max <= 0) { max = c.getCount(); }
        List<Song> songs = new ArrayList<>(max);
        int idx_id = c.getColumnIndex(SongColumns.ID);
        int idx_artist = c.getColumnIndex(SongColumns.ARTIST);
        int idx_album = c.getColumnIndex(SongColumns.ALBUM);
        int idx_album_id = c.getColumnIndex(SongColumns.ALBUM_ID);
        int idx_title = c.getColumnIndex(SongColumns.TITLE);
        int idx_duration = c.getColumnIndex(SongColumns.DURATION);
        int idx_path = c.getColumnIndex(SongColumns.DATA);
        int idx_track = c.getColumnIndex(SongColumns.TRACK);
        int idx_year = c.getColumnIndex(SongColumns.YEAR);
        int idx_date_added = c.getColumnIndex(SongColumns.DATE_ADDED);
        int idx_date_modified = c.getColumnIndex(SongColumns.DATE_MODIFIED);
        // A cursor without a _data column gives an empty list, because every filter depends on the
        // path.
        if (idx_path <= -1) { return songs; }
        ensureExcludedLoaded();
        do {
            String path = c.getString(idx_path);
            // continue in a do-while still evaluates the loop condition, which calls moveToNext,
            // so skipped rows do not stall the loop.
            if (path == null || path.isEmpty()) { continue; }
            if (filterDir || filterPath != null) {
                int slash = path.lastIndexOf('/');
                if (slash > -1) {
                    String parent = path.substring(0, slash + 1);
                    // A filter "/music/" with recursive true accepts parent "/music/live/"; with
                    // recursive false only parent "/music/" passes.
                    if (filterPath != null && (filterPath.recursive
                            ? !parent.startsWith(filterPath.path)
                            : !filterPath.path.equals(parent))) { continue; }
                    // Exact match on the parent folder; paths without any '/' skip both checks.
                    if (excludedDirs.get(parent) != null) { continue; }
                }
            }
            long songId = c.getLong(idx_id);
            long duration = c.getLong(idx_duration);
            String title = c.getString(idx_title);
            String artist = c.getString(idx_artist);
            String album = c.getString(idx_album);
            if (title == null) { title = ""; }
            if (artist == null) { artist = ""; }
            if (album == null) { album = ""; }
            long albumId = c.getLong(idx_album_id);
            long added = -1;
            if (idx_date_added > -1) { added = c.getLong(idx_date_added); }
            long modified = -1;
            if (idx_date_modified > -1) { modified = c.getLong(idx_date_modified); }
            // The album id and track number are carried on the Song in its lastPlayed and
            // playCount fields.
            Song song = new Song(songId, title, artist, duration, path, album, added, modified, c.getInt(idx_year));
            song.lastPlayed = albumId;
            song.playCount = c.getInt(idx_track);
            songs.add(song);
        } while (songs.size() < max && c.moveToNext());
        return songs;
    }

    /**
     * A negative recursive value becomes useBuiltInSort, restoring the order of audioIds; any
     * other value keeps MediaStore's order.
     */
    @Nullable public List<Song> querySongsByPath(@Nullable String audioIds, int recursive) {
        return querySongs(audioIds, true, false, null, null, recursive < 0);
    }

    /**
     * Reorders songs to match their position in the comma list. For "5,3,9" the map is 5→0, 3→1,
     * 9→2, so songs come out in the order 5, 3, 9. If an id appears twice, its last position
     * counts.
     */
    private void sortByOrder(@Nullable String audioIds, @NonNull List<Song> songs) {
        if (audioIds == null || audioIds.isEmpty() || songs.isEmpty()) { return; }
        String[] sortOrder = audioIds.split(",");
        final HashMap<Long, Integer> orderMap = new HashMap<>(sortOrder.length);
        int i = 0;
        for (String id : sortOrder) { orderMap.put(Long.parseLong(id), i++); }
        Collections.sort(songs, new Comparator<Song>() {
            @Override
            public int compare(Song ps1, Song ps2) {
                int p1 = orderMap.get(ps1.id);
                int p2 = orderMap.get(ps2.id);
                return p1 - p2;
            }
        });
    }

    /**
     * Columns requested by runDiagnostics when it probes the audio table.
     */
    private static final @NonNull String[] scanColumns = new String[] {
            SongColumns.DATA,
            SongColumns.DATE_ADDED,
            SongColumns.DATE_MODIFIED,
            "_display_name",
            "_size",
            SongColumns.DURATION,
            SongColumns.TITLE,
            SongColumns.ALBUM,
            SongColumns.ARTIST,
            "album_artist",
            SongColumns.TRACK,
            SongColumns.YEAR,
            SongColumns.ALBUM_ID
    };
    /**
     * scanColumns plus genre_id, filled in by the static block. runDiagnostics checks whether the
     * genre members cursor has all of them.
     */
    private static final @NonNull String[] allColumnsProjection = Arrays.copyOf(scanColumns, scanColumns.length + 1);
    static { allColumnsProjection[allColumnsProjection.length - 1] = "genre_id"; }

    /**
     * ids is a comma list of the counted songs, "" when none, and count is how many ids it holds.
     */
    public static final class ScanResult {
        @NonNull public String ids = "";
        public int count = 0;
    }

    /**
     * Collects the ids of every song of at least minDuration that lies outside the excluded
     * folders. Genre queries use the result both as an IN list and as the total song count.
     */
    @NonNull public ScanResult scanSongIds() {
        if (isMediaUnavailable()) { return new ScanResult(); }
        final @NonNull String sql = new StringBuilder()
                .append(SongColumns.DURATION).append('>').append('=')
                .append(minDuration).toString();
        ContentResolver cr = appContext.getContentResolver();
        final String[] sp = new String[] {
                SongColumns.ID, SongColumns.DATA };
        Cursor c = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                sp, sql, null, null);
        ScanResult scanResult = new ScanResult();

        if (c != null) {
            // Capacity of seven characters per row is only a starting guess; sb is null when the
            // cursor has no rows.
            final StringBuilder sb = c.moveToFirst() ? new StringBuilder(c.getCount() * 7) : null;
            boolean append = false;
            if (sb != null) {
                int idx_id = c.getColumnIndex(SongColumns.ID);
                int idx_data = c.getColumnIndex(SongColumns.DATA);
                ensureExcludedLoaded();
                do {
                    String path = c.getString(idx_data);
                    if (path == null || path.isEmpty()) { continue; }
                    int slash = path.lastIndexOf('/');
                    if (slash > -1) {
                        String parent = path.substring(0, slash + 1);
                        if (excludedDirs.get(parent) != null) { continue; }
                    }
                    scanResult.count++;
                    // Adds a comma before every id except the first.
                    if (!append) { append = true; } else { sb.append(','); }
                    sb.append(c.getLong(idx_id));
                } while (c.moveToNext());
            }
            c.close();
            // ids stays "" unless at least one song was counted.
            if (sb != null && scanResult.count > 0) { scanResult.ids = sb.toString(); }
        }
        return scanResult;
    }

    /**
     * Uses s.resumePosition as the genre id, as fillGenre stores it; a negative value skips the
     * delete.
     */
    public static void deleteGenreMembership(@NonNull Context c, @NonNull Song s) {
        if (s.resumePosition >= 0) {
            Uri geUri = MediaStore.Audio.Genres.Members.getContentUri("external", s.resumePosition);
            c.getContentResolver().delete(geUri, "audio_id=" + s.id, null);
        }
    }

    /**
     * Stores the song's first genre on the Song: the genre id in resumePosition and its name in
     * coverPath. It logs along the way.
     */
    public void fillGenre(@NonNull Song s) {
        Cursor c = null;
        ContentResolver cr = appContext.getContentResolver();
        Uri uri = MediaStore.Audio.Genres.getContentUriForAudioId("external", (int) s.id);
        int cnt = 0;
        // Tries the query at most twice while the resolver returns null.
        while (c == null && cnt < 2) {
            c = cr.query(uri, new String[] {
                    MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME }, null, null, null);
            cnt++;
        }
        LogUtils.logMessage(Log.INFO, "D.G", "g.f: " + s.path);
        if (c != null) {
            LogUtils.logMessage(Log.INFO, "D.G", "gs: " + c.getCount());
            if (c.moveToFirst()) {
                s.resumePosition = c.getLong(0);
                s.coverPath = c.getString(1);
                LogUtils.logMessage(Log.INFO, "D.G", "g: " + s.coverPath);
            }
            c.close();
        }
        // Logs a marker exception carrying the attempt count on every call, whether or not a genre
        // was found.
        LogUtils.logException(new NullPointerException("b" + "Gts" + cnt));
    }

    /**
     * Deletes the file, through the DocumentFile when one is given or else the path in song.album.
     * Only on success are its MediaStore row removed and observers notified; any error from
     * File.delete counts as failure.
     */
    public static boolean deleteSongFile(@NonNull Context context, @Nullable android.support.v4.provider.DocumentFile sdSafe, @NonNull Song song) {
        boolean ok;
        if (sdSafe == null) { try { ok = new File(song.album).delete(); } catch (Throwable e) { ok = false; }}
        else { ok = sdSafe.delete(); }
        if (ok) {
            ContentResolver resolver = context.getContentResolver();
            Uri media = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.id);
            resolver.delete(media, null, null);
            resolver.notifyChange(media, null);
        }
        return ok;
    }

    /**
     * Reads the platform's MediaStore playlists, keeps those with members, and shows a
     * multi-choice dialog. Checked ones are saved into tpls2, asking first whether to replace or
     * duplicate when a chosen name already exists. onDb runs after saving.
     */
    public void importPlaylists(@NonNull final Activity activity, @Nullable final Runnable onDb) {
        if (isMediaUnavailable()) { return; }
        final List<SongGroup> sgs;
        sgs = new ArrayList<>();
        final Uri plUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        final String[] plp = new String[] { SongColumns.ID, "name" };
        final ContentResolver cr = appContext.getContentResolver();
        Cursor cursor = cr.query(plUri, plp, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int keyId = cursor.getColumnIndex(SongColumns.ID);
                int keyName = cursor.getColumnIndex("name");
                do {
                    long srcPlaylistId = cursor.getLong(keyId);
                    List<Long> audioIds = getPlaylistAudioIds(cr, srcPlaylistId);
                    // Playlists without members are not offered.
                    if (audioIds.size() > 0) {
                        String name = cursor.getString(keyName);
                        sgs.add(new SongGroup(srcPlaylistId, name, audioIds));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        if (sgs.isEmpty()) {
            KeyboardUtils.showToast(appContext, R.string.import_playlists_not_found);
        } else {
            CharSequence[] els = new CharSequence[sgs.size()];
            for (int i = 0; i < els.length; i++) { els[i] = sgs.get(i).name; }
            new CustomDialogBuilder(activity)
                    .setTitle(R.string.dlg_title_import_pl)
                    .setMultiChoiceItems(els, null)
                    .setMultiChoiceConfirm(R.string.dlg_import, new CustomDialogBuilder.MultiChoiceListener() {
                        @Override
                        public void onConfirm(@NonNull final boolean[] checkedItems) {
                            boolean anyChecked = false;
                            for (int i = 0; i < checkedItems.length; i++) {
                                if (checkedItems[i]) { anyChecked = true; break; }
                            }
                            // Confirming with nothing checked does nothing and does not run onDb.
                            if (!anyChecked) { return; }
                            // Replace overwrites only the first stored playlist of each matching
                            // name; create-new inserts another row with the same name.
                            if (hasExistingPlaylist(sgs, checkedItems)) {
                                new CustomDialogBuilder(activity)
                                        .setMessage(R.string.import_playlists_replace_or_create)
                                        .setPositiveButton(R.string.dlg_replace, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                importSelected(sgs, checkedItems, true, onDb);
                                            }
                                        })
                                        .setNegativeButton(R.string.dlg_create_new, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                importSelected(sgs, checkedItems, false, onDb);
                                            }
                                        })
                                        .show();
                            } else {
                                importSelected(sgs, checkedItems, false, onDb);
                            }
                        }
                    })
                    .setNegativeButton(R.string.dlg_cancel, null)
                    .show();
        }
    }

    /**
     * Index i of checkedItems matches sgs because the dialog items were built from sgs in order.
     */
    private void importSelected(@NonNull final List<SongGroup> sgs, @NonNull boolean[] checkedItems,
                                  boolean allowReplace, @Nullable Runnable onDb) {
        for (int i = 0; i < checkedItems.length; i++) {
            if (!checkedItems[i]) { continue; }
            SongGroup sg = sgs.get(i);
            savePlaylist(sg.name, sg.songIds, allowReplace);
        }
        if (onDb != null) { onDb.run(); }
    }

    /**
     * Compares names exactly, so "Rock" and "rock" count as different playlists.
     */
    private boolean hasExistingPlaylist(@NonNull List<SongGroup> sgs, @NonNull boolean[] checkedItems) {
        List<String> names = getPlaylistNames();
        for (int i = checkedItems.length; i-- > 0;) {
            if (checkedItems[i] && names.indexOf(sgs.get(i).name) > -1) { return true; }
        }
        return false;
    }

    /**
     * Returns member audio ids in the order the provider gives them; a null resolver is replaced
     * with the app's own.
     */
    @NonNull
    private List<Long> getPlaylistAudioIds(@Nullable ContentResolver cr, long playlistId) {
        if (cr == null) { cr = appContext.getContentResolver(); }
        List<Long> list = new ArrayList<>();
        Cursor c = cr.query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                                    new String[] { "audio_id", "is_music" }, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                int idx = c.getColumnIndex("audio_id");
                do { list.add(c.getLong(idx)); } while (c.moveToNext());
            }
            c.close();
        }
        return list;
    }

    /**
     * Lists every folder holding audio, pre-checks those not yet excluded, and on confirm saves
     * the unchecked ones as the new excluded set. The new string holds only folders shown in this
     * dialog, so excluded folders that no longer hold audio drop out of it.
     */
    public void editExcludedDirs(@NonNull final Activity activity, @Nullable final Runnable onDb) {
        if (isMediaUnavailable()) { return; }
        String sql;
        final List<String> folders = new ArrayList<>();
        Map<String, Boolean> dirMap = new HashMap<>();
        sql = null;
        final ContentResolver cr = appContext.getContentResolver();
        Cursor c;
        // A null projection returns every column; only _data is read. dirMap keeps one entry per
        // parent folder.
        c = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, sql, null, SongColumns.DATA + " ASC");
        if (c != null) {
            if (c.moveToFirst()) {
                int idx = c.getColumnIndex(SongColumns.DATA);
                if (idx > -1) {
                    do {
                        String path = c.getString(idx);
                        if (path != null) {
                            int endSlash = path.lastIndexOf('/');
                            if (endSlash >= 0) {
                                String parent = path.substring(0, endSlash + 1);
                                if (!dirMap.containsKey(parent)) {
                                    dirMap.put(parent, true);
                                    folders.add(parent);
                                }
                            }
                        }
                    } while (c.moveToNext());
                }
            }
            c.close();
        }
        // Sorted ignoring case, which also sets the order of the indices in keepPreChecked.
        Collections.sort(folders, new Comparator<String>() {
            @Override
            public int compare(String f1, String f2) {
                return f1.compareToIgnoreCase(f2);
            }
        });
        List<Integer> keepPreChecked = new ArrayList<>();
        String dirs =
                Settings2.getDirs(appContext);
        List<CustomDialogBuilder.TwoLineItem> folderPairs = new ArrayList<>();
        CharSequence[] twoLines = new CharSequence[folders.size()];
        for (int i = 0; i < twoLines.length; i++) {
            String dir = folders.get(i);
            twoLines[i] = dir;
            // The stored string wraps each folder in newlines, so this exact test matches only
            // whole entries: "/a/" does not match "/a/b/".
            if (dirs.indexOf("\n" + twoLines[i] + "\n") < 0) {
                keepPreChecked.add(i);
            }
            folderPairs.add(new CustomDialogBuilder.TwoLineItem(
                    getFolderSuffix(dir), dir));
        }
        new CustomDialogBuilder(activity)
                .setTitle(R.string.dlg_title_white_dirs)
                .setCustomMultiChoiceItems(folderPairs, keepPreChecked)
                .setMultiChoiceConfirm(R.string.dlg_apply, new CustomDialogBuilder.MultiChoiceListener() {
                    @Override
                    public void onConfirm(@NonNull boolean[] keepChecked) {
                        // Rebuilt from scratch: folders ["/a/", "/b/"] with keepChecked [true,
                        // false] give "\n/b/\n".
                        String dirs =
                                "\n";
                        for (int i = 0; i < keepChecked.length; i++) {
                            if (!keepChecked[i]) {
                                dirs += (folders.get(i)) + "\n";
                            }
                        }
                        Settings2.setDirs(appContext, dirs);
                        // Parsing at once updates excludedDirs before onDb runs, so a reload in
                        // onDb already sees the new set.
                        parseExcludedDirs(dirs);
                        if (onDb != null) { onDb.run(); }
                    }
                })
                .setNegativeButton(R.string.dlg_cancel, null)
                .show();
    }

    /**
     * Adds one folder to the excluded set and returns whether it was accepted. The folder must end
     * in '/', so "/a/b" is rejected and "/a/b/" accepted. A duplicate entry is harmless because
     * parsing collapses it into one key.
     */
    public boolean addExcludedDir(String dir) {
        boolean ok = false;
        if (dir != null) {
            int lastSlash = dir.lastIndexOf('/');
            if (lastSlash == dir.length() - 1) {
                String dirs =
                        "\n" + Settings2.getDirs(appContext).trim() + "\n" + dir + "\n";
                Settings2.setDirs(appContext, dirs);
                parseExcludedDirs(dirs);
                ok = true;
            }
        }
        return ok;
    }

    /**
     * Removes the first whole entry equal to dir. For "\n/a/\n/b/\n" and "/a/", i is 0, and the
     * pieces "\n" and "/b/\n" join into "\n/b/\n". It returns false when dir lacks a trailing
     * slash or is not listed.
     */
    public boolean removeExcludedDir(String dir) {
        boolean ok = false;
        if (dir != null) {
            int lastSlash = dir.lastIndexOf('/');
            if (lastSlash == dir.length() - 1) {
                String dirs =
                        "\n" + Settings2.getDirs(appContext).trim() + "\n";
                int i = dirs.indexOf("\n" + dir + "\n");
                if (i > -1) {
                    dirs = dirs.substring(0, i + 1) + dirs.substring(i + 1 + dir.length() + 1);
                    Settings2.setDirs(appContext, dirs);
                    parseExcludedDirs(dirs);
                    ok = true;
                }
            }
        }
        return ok;
    }

    /**
     * Loads from Settings2 only the first time; later changes come in through parseExcludedDirs.
     */
    private void ensureExcludedLoaded() {
        if (excludedDirs == null) {
            loadExcludedDirs();
        }
    }

    private void loadExcludedDirs() {
        String excluded =
                Settings2.getDirs(appContext);
        parseExcludedDirs(excluded);
    }

    /**
     * Replaces the whole map, splitting on newlines and skipping blank entries such as the leading
     * one.
     */
    private void parseExcludedDirs(@NonNull String excluded) {
        excludedDirs = new HashMap<>();
        for (String path : excluded.trim().split("\\n")) {
            if (!path.isEmpty()) { excludedDirs.put(path, true); }
        }
    }

    /**
     * Returns the song's parent folder with its trailing slash, or null when the path is null, has
     * no '/' or lies in an excluded folder.
     */
    @Nullable public String getIncludableDir(String path) {
        String dir = getParentDir(path);
        if (dir != null) {
            ensureExcludedLoaded();
            if (excludedDirs.get(dir) == null) { return dir; }
        }
        return null;
    }

    /**
     * "/a/b.mp3" gives "/a/"; a path with no '/' gives null.
     */
    @Nullable private String getParentDir(String path) {
        String dir = null;
        if (path != null) {
            int lastSlash = path.lastIndexOf('/');
            if (lastSlash >= 0) { dir = path.substring(0, lastSlash + 1); }
        }
        return dir;
    }

    /**
     * Lists folders holding songs of at least minDuration, one entry per provider group, with song
     * counts, sorted by path ignoring case. With subdirCounts each folder's count also takes in
     * the folders listed under it.
     */
    @NonNull public List<FolderInfo> getFolders(boolean subdirCounts) {
        final List<FolderInfo> folders;
        folders = new ArrayList<>();
        if (isMediaUnavailable()) { return folders; }
        String sql = null;

        Cursor cread;
        {
            // the selection closes the provider's WHERE parenthesis to append a GROUP BY
            sql = SongColumns.DURATION + ">=" + minDuration
                    + " AND media_type=2"
                    + ") GROUP BY storage_id, parent, (bucket_display_name";
            // Queries the Files table, whose rows carry parent and storage columns; media_type=2
            // is the platform's audio media type. Each row gives one file path from its group and
            // count(parent), the group's song count.
            cread = appContext.getContentResolver().query(
                    MediaStore.Files.getContentUri("external"),
                    new String[] { SongColumns.DATA, "count(parent)" }, sql, null,
                    null);
        }
        if (cread != null) {
            if (cread.moveToFirst()) {
                do {
                    String parent = getIncludableDir(cread.getString(0));
                    if (parent != null) {
                        // Strips the 9-character "/storage/" prefix for display.
                        String shortParent = parent.startsWith("/storage/") ? parent.substring(9) : parent;
                        FolderInfo fi = new FolderInfo(parent,
                                getFolderSuffix(parent), shortParent, cread.getInt(1));
                        folders.add(fi);
                    }
                } while (cread.moveToNext());
            }
            cread.close();
        }
        // Sorting first places each folder directly before the folders whose paths begin with it,
        // which the summing loop below relies on.
        Collections.sort(folders, folderPathComparator);
        // Inner loops read counts only from later entries, which are still unmodified: "/a/" 2,
        // "/a/b/" 3, "/c/" 1 makes "/a/" 5. The scan stops at the first path outside the prefix.
        if (subdirCounts) {
            int itemCount = folders.size();
            for (int i = 0; i < itemCount; i++) {
                FolderInfo a = folders.get(i);
                int sum = a.count;
                for (int j = i + 1; j < itemCount; j++) {
                    FolderInfo b = folders.get(j);
                    if (b.path.startsWith(a.path)) { sum += b.count; }
                    else { break; }
                }
                a.count = sum;
            }
        }
        return folders;
    }

    /**
     * Last segment of a folder path that ends in '/', keeping its leading slash: "/music/rock/"
     * gives "/rock". Paths of length 2 or less, or without an earlier slash, give "". parent must
     * not be null.
     */
    @NonNull public static String getFolderSuffix(String parent) {
        String suffix = "";
        int len = parent.length();
        if (len > 2) {
            int lastSlash = parent.lastIndexOf('/', len - 2);
            if (lastSlash > -1) { if (lastSlash + 1 < len - 1) { suffix = parent.substring(lastSlash, len - 1); }}
        }
        return suffix;
    }

    @NonNull private static final Comparator<FolderInfo> folderPathComparator = new Comparator<FolderInfo>() {
        @Override
        public int compare(FolderInfo a, FolderInfo b) {
            return a.path.compareToIgnoreCase(b.path);
        }
    };

    /**
     * Song filters come only from the folder: there are no ids, and the duration limit applies.
     * Recursion follows subdirMode.
     */
    @Nullable public List<Song> querySongsByDir(@Nullable String folderPath) {
        return querySongs(null, true, true,
                new PathFilter(folderPath, subdirMode != 0), null, false);
    }

    @NonNull public List<AlbumInfo> getAlbums() { return queryAlbums(); }

    private static final String[] albumProjection = new String[] {
            SongColumns.ALBUM_ID, SongColumns.DATA, SongColumns.ALBUM, SongColumns.ARTIST };

    /**
     * Selects by album id with the duration limit; excluded folders are skipped by readSongs.
     */
    @Nullable public List<Song> querySongsByAlbum(long albumId) {
        return querySongs(null, true, true,
                null, new AlbumArtistFilter(albumId, -1), false);
    }

    /**
     * Builds one AlbumInfo per album id from a single scan of the audio table, counting only songs
     * of at least minDuration outside excluded folders. The result is sorted by the Settings2
     * choice.
     */
    @NonNull public List<AlbumInfo> queryAlbums() {
        List<AlbumInfo> albums = new ArrayList<>();
        if (isMediaUnavailable()) { return albums; }
        final String musicOnly = SongColumns.DURATION + ">=" + minDuration;
        Cursor cui = appContext.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, albumProjection, musicOnly, null, null);
        android.support.v4.util.LongSparseArray ma = new android.support.v4.util.LongSparseArray();
        if (cui != null) {
            if (cui.moveToFirst()) {
                int idx_album_id = cui.getColumnIndex(SongColumns.ALBUM_ID);
                int idx_path = cui.getColumnIndex(SongColumns.DATA);
                int idx_album = cui.getColumnIndex(SongColumns.ALBUM);
                int idx_artist = cui.getColumnIndex(SongColumns.ARTIST);
                if (idx_path > -1) {
                    do {
                        String path = cui.getString(idx_path);
                        String dir = getIncludableDir(path);
                        if (dir == null) { continue; }
                        long id = cui.getLong(idx_album_id);
                        // Groups by album id; name and artist come from the first row seen for
                        // each album.
                        AlbumInfo album = (AlbumInfo) ma.get(id);
                        if (album == null) {
                            String name = cui.getString(idx_album);
                            // A row with a null album name is skipped unless its album already
                            // exists, so a later row with a name can still create it.
                            if (name == null) { continue; }
                            String artist = cui.getString(idx_artist);
                            if (artist == null) { artist = ""; }
                            album = new AlbumInfo(id, name, artist, 0, "");
                            ma.put(id, album);
                            albums.add(album);
                        }
                        album.count++;
                    } while (cui.moveToNext());
                }
            }
            cui.close();
        }
        // Setting 0 sorts by album name; any other value sorts by artist, then by album name.
        Collections.sort(albums, Settings2.getAlbumSort(appContext) == 0
                ? albumNameComparator : albumArtistComparator);
        return albums;
    }

    @NonNull private static final Comparator<AlbumInfo> albumNameComparator = new Comparator<AlbumInfo>() {
        @Override
        public int compare(AlbumInfo i1, AlbumInfo i2) {
            return i1.name.compareToIgnoreCase(i2.name);
        }
    };

    /**
     * Artist first, album name breaking ties, both ignoring case.
     */
    @NonNull private static final Comparator<AlbumInfo> albumArtistComparator = new Comparator<AlbumInfo>() {
        @Override
        public int compare(AlbumInfo i1, AlbumInfo i2) {
            int result = i1.artist.compareToIgnoreCase(i2.artist);
            if (result == 0) { result = i1.name.compareToIgnoreCase(i2.name); }
            return result;
        }
    };

    @NonNull public List<ArtistInfo> getArtists() {
        return queryArtists();
    }

    private static final String[] artistProjection = new String[] {
            SongColumns.ARTIST_ID, SongColumns.DATA, SongColumns.ARTIST, SongColumns.ALBUM_ID
    };

    @Nullable public List<Song> querySongsByArtist(long artistId) {
        return querySongs(null, true,
                true, null, new AlbumArtistFilter(-1, artistId), false);
    }

    /**
     * Same single-scan grouping as queryAlbums, keyed by artist id and counting songs per artist.
     */
    @NonNull public List<ArtistInfo> queryArtists() {
        List<ArtistInfo> artists = new ArrayList<>();
        if (isMediaUnavailable()) { return artists; }
        final String musicOnly = SongColumns.DURATION + ">=" + minDuration;
        Cursor cui = appContext.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, artistProjection, musicOnly, null, null);
        android.support.v4.util.LongSparseArray ma = new android.support.v4.util.LongSparseArray();
        if (cui != null) {
            if (cui.moveToFirst()) {
                int idx_artist_id = cui.getColumnIndex(SongColumns.ARTIST_ID);
                int idx_path = cui.getColumnIndex(SongColumns.DATA);
                int idx_artist = cui.getColumnIndex(SongColumns.ARTIST);
                if (idx_path > -1) {
                    do {
                        String path = cui.getString(idx_path);
                        String dir = getIncludableDir(path);
                        if (dir == null) { continue; }
                        long id = cui.getLong(idx_artist_id);
                        ArtistInfo artist = (ArtistInfo) ma.get(id);
                        if (artist == null) {
                            String name = cui.getString(idx_artist);
                            if (name == null) { continue; }
                            artist = new ArtistInfo(id, name, -1, 0);
                            ma.put(id, artist);
                            artists.add(artist);
                        }
                        artist.count++;
                    } while (cui.moveToNext());
                }
            }
            cui.close();
        }
        Collections.sort(artists, artistNameComparator);
        return artists;
    }

    @NonNull private static final Comparator<ArtistInfo> artistNameComparator = new Comparator<ArtistInfo>() {
        @Override
        public int compare(ArtistInfo i1, ArtistInfo i2) {
            return i1.name.compareToIgnoreCase(i2.name);
        }
    };

    /**
     * -1 marks an unused id; querySongs checks albumId first.
     */
    private static final class AlbumArtistFilter {
        public long albumId, artistId;

        public AlbumArtistFilter(long albumId, long artistId) {
            this.albumId = albumId;
            this.artistId = artistId;
        }
    }

    private static final String[] allGenreProjection = new String[] { "_id", "name" };

    public List<GenreInfo> getGenres() {
        return queryGenres();
    }

    public List<Song> getGenreSongs(long genreId) {
        return queryGenreSongs(genreId);
    }

    /**
     * Static and changed by getGenreName after a failed lookup, so the change lasts for the rest
     * of the process.
     */
    private static String genreIdWhere = MediaStore.Audio.Genres._ID + "=";
    /**
     * Allows the qualified column retry in getGenreName at most once per process.
     */
    private static boolean genreFallback = true;

    /**
     * Returns songs of one genre, or for GroupIds.UNKNOWN the songs found in no genre. It returns
     * an empty list without permission or matches.
     */
    private @Nullable List<Song> queryGenreSongs(long genreId) {
        List<Song> list = null;
        if (isMediaUnavailable()) { return new ArrayList<>(); }
        ContentResolver cr = appContext.getContentResolver();
        // The selection embeds a subquery on audio_genres_map, so it relies on the provider
        // passing it through to SQL.
        if (genreId == GroupIds.UNKNOWN) {
            final @NonNull String sql = new StringBuilder()
                    .append(SongColumns.DURATION).append('>').append('=')
                    .append(minDuration)
                    .append(" AND _id NOT IN (SELECT audio_id FROM audio_genres_map)")
                    .toString();
            final Cursor c = cr.query(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            songProjection, sql, null, null);
            if (c != null) {
                if (c.moveToFirst()) { list = readSongs(c, true, null, -1); }
                c.close();
            }
            if (list == null) { list = new ArrayList<>(); }
        } else {
            // The scanned ids limit genre members to songs that pass the duration limit and lie
            // outside excluded folders; the songs are then loaded in MediaStore order.
            ScanResult scr = scanSongIds();
            List<Long> audioIds = new ArrayList<>();
            final String[] geProjection = new String[] {
                    MediaStore.Audio.Genres.Members.AUDIO_ID };
            final String sql = MediaStore.Audio.Genres.Members.GENRE_ID
                    + "=" + genreId
                    + " AND " + MediaStore.Audio.Genres.Members.AUDIO_ID + " IN (" + scr.ids + ")";
            Cursor c = cr.query(genreMembersUri, geProjection, sql, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        audioIds.add(c.getLong(0));
                    } while (c.moveToNext());
                }
                c.close();
            }
            if (!audioIds.isEmpty()) { list = querySongsByPath(joinIds(audioIds)); }
            else { list = new ArrayList<>(); }
        }
        return list;
    }

    /**
     * Counts songs per genre with one grouped members query, then names genres from the genre
     * table. Genres with no counted songs are left out, and an "<unknown>" entry covers songs in
     * no genre. Sorted by name ignoring case.
     */
    @NonNull public List<GenreInfo> queryGenres() {
        List<GenreInfo> genres = new ArrayList<>();
        if (isMediaUnavailable()) { return genres; }
        ContentResolver cr = appContext.getContentResolver();
        final ScanResult songIds = scanSongIds();
        // the selection closes the provider's WHERE parenthesis to append a GROUP BY
        final String audioIds = MediaStore.Audio.Genres.Members.AUDIO_ID + " IN (" + songIds.ids + "))";
        // With the provider's wrapping this reads WHERE (audio_id IN (...)) GROUP BY (genre_id),
        // giving one row per genre with its member count.
        String sql = audioIds + " GROUP BY (" + MediaStore.Audio.Genres.Members.GENRE_ID;
        String[] geProjection = new String[] {
                MediaStore.Audio.Genres.Members.GENRE_ID, "count(" + MediaStore.Audio.Genres.Members.GENRE_ID + ")" };

        Cursor c = cr.query(genreMembersUri, geProjection, sql, null, null);
        android.support.v4.util.LongSparseArray counts = null;
        int groupedCount = 0;

        if (c != null) {
            if (c.moveToFirst()) {
                counts = new android.support.v4.util.LongSparseArray(
                        c.getCount());
                do {
                    int count = c.getInt(1);
                    groupedCount += count;
                    counts.put(c.getLong(0), Integer.valueOf(count));
                } while (c.moveToNext());
            }
            c.close();
        }
        if (counts == null) { counts = new android.support.v4.util.LongSparseArray(); }
        Cursor cgenre = cr.query(
                MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                allGenreProjection, null, null, null);
        // A song in two genres is counted twice, so this is approximate: 100 scanned songs with 80
        // grouped memberships give 20 unknown, and if the memberships reach 100 or more, no entry
        // is added.
        int unknownCount = songIds.count - groupedCount;
        if (unknownCount > 0) { genres.add(new GenreInfo(GroupIds.UNKNOWN, "<unknown>", unknownCount)); }
        if (cgenre != null) {
            if (cgenre.moveToFirst()) {
                do {
                    String name = cgenre.getString(1);
                    Integer count;
                    if (name != null) {
                        long genreId = cgenre.getLong(0);
                        count = (Integer) counts.get(genreId);
                        if (count == null) { count = 0; }
                        // Genres whose songs all fall below the duration limit or lie in excluded
                        // folders get count 0 and are left out.
                        if (count > 0) { genres.add(new GenreInfo(genreId, name, count)); }
                    } else {
                        count = (Integer) counts.get(cgenre.getLong(0));
                    }
                } while (cgenre.moveToNext());
            }
            cgenre.close();
        }
        Collections.sort(genres, new Comparator<GenreInfo>() {
            @Override
            public int compare(GenreInfo g1, GenreInfo g2) {
                return g1.name.compareToIgnoreCase(g2.name);
            }
        });
        return genres;
    }

    /**
     * Returns the genre's name, "" when no row matches, or "<unknown>" for the pseudo genre.
     */
    private @Nullable String getGenreName(long itemId) {
        String name;
        // -2 is GroupIds.UNKNOWN, which has no row in the genres table.
        if (itemId == GroupIds.UNKNOWN) { return "<unknown>"; }
        String[] geNameProjection = new String[] { MediaStore.Audio.Genres.NAME };
        ContentResolver cr = appContext.getContentResolver();
        Cursor cgenre;
        // On the first failure, the id column is qualified with the table name and the query tried
        // once more; later calls use the qualified form directly. An exception from the retry is
        // not caught here.
        try {
            cgenre = cr.query(
                    MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                    geNameProjection, genreIdWhere + itemId, null, null);
        } catch (Throwable whateverCrashTheyFeelLikeGivingMe) {
            cgenre = null;
            if (genreFallback) {
                genreFallback = false;
                genreIdWhere = "audio_genres." + genreIdWhere;
                LogUtils.logMessage(Log.INFO, "D.Gn", "chd...");
                LogUtils.logException(whateverCrashTheyFeelLikeGivingMe);
                cgenre = cr.query(
                        MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                        geNameProjection, genreIdWhere + itemId, null, null);
            }
        }
        if (cgenre != null) {
            name = cgenre.moveToFirst()
                    ? cgenre.getString(cgenre.getColumnIndex(MediaStore.Audio.Genres.NAME))
                    : "";
            cgenre.close();
        } else {
            name = "";
        }
        return name;
    }

    /**
     * {3, 7} gives "3,7" and an empty array gives "".
     */
    public static String joinLongIds(long[] longIds) {
        StringBuilder sb;
        if (longIds.length < 1) {
            return "";
        }
        sb = new StringBuilder(longIds.length * 6);
        sb.append(longIds[0]);
        for (int i = 1; i < longIds.length; i++) {
            sb.append(',').append(longIds[i]);
        }
        return sb.toString();
    }

    /**
     * INSERT OR REPLACE together with the UNIQUE ciw column keeps one row per item id, replacing
     * the old value. The text is bound as a parameter.
     */
    public void saveSetting(long itemId, @NonNull String csw, int cvw) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("INSERT OR REPLACE INTO tsw VALUES ("
                        + itemId + ", ?, " + cvw + ");",
                new String[] { csw });
    }

    /**
     * Returns null when no setting is stored for the item.
     */
    @Nullable public String getSetting(long itemId) {
        String csw = null;
        final String sql = "SELECT csw FROM tsw WHERE ciw=" + itemId;
        Cursor c = getReadableDatabase().rawQuery(sql, null);
        if (c.moveToFirst()) {
            csw = c.getString(0);
        }
        c.close();
        return csw;
    }

    /**
     * Points the album's art entry at a new file path, inserting one when no row exists. It
     * returns false only when a null path finds no row or the insert fails, and observers are
     * notified of the changed URI.
     */
    public static boolean updateAlbumArtPath(@NonNull Context context, long albumId, @Nullable String path) {
        ContentResolver resolver = context.getContentResolver();
        final Uri localUri = ContentUris.withAppendedId(albumArtUri, albumId);
        ContentValues values = new ContentValues();
        values.put(SongColumns.DATA, path);
        int rows = 0;
        // If the update throws, the row is deleted and rows stays 0, so a non-null path goes on to
        // be inserted afresh.
        try { rows = resolver.update(localUri, values, null, null); } catch (Throwable e) { resolver.delete(localUri, null, null); }
        if (rows == 0) {
            if (path == null) {
                return false;
            } else {
                values.put(SongColumns.ALBUM_ID, Long.valueOf(albumId));
                Uri newUri = resolver.insert(albumArtUri, values);
                if (newUri == null) { return false; }
                resolver.notifyChange(newUri, null);
            }
        } else {
            resolver.notifyChange(localUri, null);
        }
        return true;
    }

    /**
     * Dropping the version makes the next load stamp a new one, so Glide treats it as a different
     * image instead of serving its cached copy.
     */
    public static void evictAlbumArt(long albumId) { albumArtCache.remove(albumId); }

    /**
     * The first request for an album stamps the current time; later requests reuse it until
     * evictAlbumArt clears it.
     */
    @NonNull private static String getAlbumArtVersion(long albumId) {
        String v = albumArtCache.get(albumId);
        if (v == null) {
            v = String.valueOf(System.currentTimeMillis());
            albumArtCache.put(albumId, v);
        }
        return v;
    }

    /**
     * Loads album art into the view with the versioned signature, showing fallback while loading
     * and cross-fading over 333 ms.
     */
    public static void loadAlbumArt(@NonNull RequestManager gm, long albumId, @NonNull ImageView iv, int fallback) {
        gm.load(ContentUris.withAppendedId(albumArtUri, albumId))
                .signature(new com.bumptech.glide.signature.StringSignature(getAlbumArtVersion(albumId)))
                .placeholder(fallback)
                .crossFade(333)
                .centerCrop()
                .into(iv);
    }

    /**
     * Starts a preload with the same signature as loadAlbumArt, so a later display of the same
     * album can reuse the cached result; the listener receives the outcome.
     */
    @NonNull
    public static com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> loadAlbumArtTarget(
            @NonNull RequestManager gm, long albumId,
            @NonNull com.bumptech.glide.request.RequestListener<Uri, com.bumptech.glide.load.resource.drawable.GlideDrawable> listener) {
        return gm
                .load(ContentUris.withAppendedId(albumArtUri, albumId))
                .signature(new com.bumptech.glide.signature.StringSignature(getAlbumArtVersion(albumId)))
                .listener(listener)
                .preload();
    }

    /**
     * Called at the end of the constructor; empty here.
     */
    public void onReady() { }

    /**
     * Runs diagnostics on a new thread so the provider queries it makes do not delay querySongs.
     */
    private void startDiagnostics() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runDiagnostics();
            }
        }).start();
    }

    /**
     * Times three steps: a song query with a genre subquery, a genre members query with
     * allColumnsProjection, and a check of that cursor's columns. It logs the timings. semiOpt
     * ends true when the members cursor is empty or has every requested column, and the outcome is
     * recorded through Settings2.recordNovelty.
     */
    private void runDiagnostics() {
        ContentResolver cr = appContext.getContentResolver();
        StringBuilder sb = new StringBuilder();
        boolean semiOpt = false;
        final long t0 = System.currentTimeMillis();
        Cursor c0 = null, c = null;
        boolean crash0 = false;
        try {
            String sql = SongColumns.ID + " NOT IN ("
                    + "SELECT audio_id FROM audio_genres_map" + ")";
            c0 = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    scanColumns, sql, null, null);
        } catch (Throwable e) {
            crash0 = true;
            LogUtils.logException(e);
        }
        if (c0 != null) {
            sb.append("c0:").append(c0.getCount()).append(",cc0:").append(c0.getColumnCount());
            c0.close();
        } else {
            sb.append(crash0 ? "c0:crsh" : "c0:null");
        }
        sb.append(", 0:").append(System.currentTimeMillis() - t0);
        final long t10 = System.currentTimeMillis();
        sb.append(",, ");
        boolean crash = false;
        try {
            c = cr.query(genreMembersUri,
                    allColumnsProjection, null, null, null);
        } catch (Throwable e) {
            crash = true;
            LogUtils.logException(e);
        }
        if (c != null) {
            sb.append("c:").append(c.getCount()).append(",cc:").append(c.getColumnCount());
            // An empty members cursor sets semiOpt now; with rows, it is decided by the column
            // check below.
            semiOpt = c.getCount() == 0;
        } else {
            sb.append(crash ? "c:crsh" : "c:null");
        }
        sb.append(", 1:").append(System.currentTimeMillis() - t10);
        final long t20 = System.currentTimeMillis();
        if (c != null) {
            if (c.moveToFirst()) {
                boolean columnMatch = true;
                StringBuilder sbc = new StringBuilder();
                for (int i = 0; i < allColumnsProjection.length; i++) {
                    int result = c.getColumnIndex(allColumnsProjection[i]);
                    if (result < 0) {
                        sbc.append(',').append(allColumnsProjection[i]);
                        columnMatch = false;
                    }
                }
                if (columnMatch) {
                    semiOpt = true;
                } else {
                    // Lists the missing column names in the log line.
                    sb.append(", --- ").append(sbc.toString()).append(" ---");
                }
            }
            c.close();
        }
        sb.append(", 2:").append(System.currentTimeMillis() - t20);
        Settings2.recordNovelty(appContext, semiOpt);
        LogUtils.logMessage(Log.ERROR, "EGt", sb.toString());
        // The true and false outcomes are logged as different marker exceptions.
        if (semiOpt) { LogUtils.logException(new NullPointerException("okdb")); }
        else { reportDbState(false); }
    }

    /**
     * Always returns false; with sqlOk false it also logs a marker exception.
     */
    private boolean reportDbState(boolean sqlOk) {
        if (!sqlOk) { LogUtils.logException(new SQLiteException("wrdb ---")); }
        return false;
    }

    /**
     * Runs once, when no database file exists.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    /**
     * Runs when the stored version is lower than DB_VERSION.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        upgradeTables(db, oldVersion, newVersion);
    }

    /**
     * Creates tpls2 with its placeholder row and tsw. It returns false if any statement throws,
     * leaving whatever tables were already made.
     */
    private boolean createTables(SQLiteDatabase db) {
        boolean ok = false;
        try {
            String sql = "CREATE TABLE tpls2 ( "
                    + "id INTEGER PRIMARY KEY, "
                    + CP2T + " TEXT, "
                    + CP2S + " TEXT NOT NULL DEFAULT '', "
                    + CP2SA + " INTEGER DEFAULT 0, "
                    + CP2D + " INTEGER DEFAULT 0, "
                    + CP2ST + " INTEGER DEFAULT -1)";
            db.execSQL(sql);
            // Row 0 is a placeholder matching GroupIds.ALL_SONGS. Every listing query filters id>0
            // to hide it, and because it exists, rows added by insert get ids above 0.
            sql = "INSERT INTO tpls2 (id, " + CP2T + ") VALUES"
                    + " (0, '')";
            db.execSQL(sql);
            // The UNIQUE constraint on CIW is what lets saveSetting replace a row instead of
            // adding another.
            sql = "CREATE TABLE tsw (" + CIW + " INTEGER UNIQUE, " + CSW
                                + " TEXT, " + CVW + " INTEGER)";
            db.execSQL(sql);
            ok = true;
        } catch (Throwable e) { }
        return ok;
    }

    /**
     * Each step is guarded by the old version, so an upgrade from any older version applies only
     * the missing columns, in order. A failing step stops the rest and returns false.
     */
    private boolean upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
        boolean ok = false;
        try {
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE tsw ADD COLUMN " + CVW + " INTEGER;");
            }
            if (oldVersion < 3) {
                db.execSQL("ALTER TABLE tpls2 ADD COLUMN " + CP2ST + " INTEGER DEFAULT -1;");
            }
            ok = true;
        } catch (Throwable e) { }
        return ok;
    }
}
