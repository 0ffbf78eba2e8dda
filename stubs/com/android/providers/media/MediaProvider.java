/*
 * Unlike the device's provider, this one keeps everything in an in-memory SQLite database. It is
 * filled once, when the provider is created, from the folder last given to register, so nothing
 * survives a new instance and later file changes appear only through scanFile.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.robolectric.Robolectric;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device's media provider (authority "media"), which is not rebuilt here. It
 * scans one folder of audio files, reads each file's tags with jaudiotagger and keeps them in an
 * in-memory SQLite database, so the app's MediaStore queries (audio media, files by parent folder,
 * albums and artists through the audio rows, genres and their members, playlists from .m3u files
 * and their members, album art) run as real SQL, a GROUP BY written into a selection included.
 * A run or a test registers it in Robolectric with {@link #register(File)}.
 */
public class MediaProvider extends ContentProvider {

    private static final int AUDIO = 1, AUDIO_ID = 2, AUDIO_GENRES = 3, GENRES = 4, GENRE_MEMBERS_ALL = 5,
            GENRE_MEMBERS = 6, PLAYLISTS = 7, PLAYLIST_MEMBERS = 8, ALBUM_ART = 9, ALBUM_ART_ID = 10, FILES = 11;
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        matcher.addURI("media", "external/audio/media", AUDIO);
        matcher.addURI("media", "external/audio/media/#", AUDIO_ID);
        matcher.addURI("media", "external/audio/media/#/genres", AUDIO_GENRES);
        matcher.addURI("media", "external/audio/genres", GENRES);
        matcher.addURI("media", "external/audio/genres/all/members", GENRE_MEMBERS_ALL);
        matcher.addURI("media", "external/audio/genres/#/members", GENRE_MEMBERS);
        matcher.addURI("media", "external/audio/playlists", PLAYLISTS);
        matcher.addURI("media", "external/audio/playlists/#/members", PLAYLIST_MEMBERS);
        matcher.addURI("media", "external/audio/albumart", ALBUM_ART);
        matcher.addURI("media", "external/audio/albumart/#", ALBUM_ART_ID);
        // The files uri reads only the audio table, so it lists no folders or other media, and
        // parent holds the numbers idOf gives each folder rather than the _id of a folder row as
        // on a device.
        matcher.addURI("media", "external/file", FILES);
        // after the external ones, so that only another volume (internal) takes these
        matcher.addURI("media", "*/audio/media", AUDIO);
        matcher.addURI("media", "*/audio/media/#", AUDIO_ID);
    }

    private static File folder;
    private SQLiteDatabase db;

    /**
     * Scans the audio files under the folder (and its subfolders) and registers the provider for
     * the authority "media" in Robolectric. Call it inside a Robolectric environment.
     */
    public static MediaProvider register(File musicFolder) {
        folder = musicFolder;
        return Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, _display_name TEXT,"
                + " _size INTEGER, title TEXT, artist TEXT, artist_id INTEGER, album TEXT, album_id INTEGER,"
                + " album_artist TEXT, duration INTEGER, track INTEGER, year INTEGER, date_added INTEGER,"
                + " date_modified INTEGER, is_music INTEGER DEFAULT 1, media_type INTEGER DEFAULT 2, mime_type TEXT,"
                + " is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
                + " parent INTEGER, storage_id INTEGER DEFAULT 1, bucket_display_name TEXT)");
        db.execSQL("CREATE TABLE audio_genres (_id INTEGER PRIMARY KEY, name TEXT UNIQUE)");
        db.execSQL("CREATE TABLE audio_genres_map (audio_id INTEGER, genre_id INTEGER)");
        db.execSQL("CREATE TABLE audio_playlists (_id INTEGER PRIMARY KEY, name TEXT, _data TEXT)");
        db.execSQL("CREATE TABLE audio_playlists_map (audio_id INTEGER, playlist_id INTEGER, play_order INTEGER)");
        db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)");
        if (folder != null) {
            // Playlists are read after every audio file is in, so their members can be found.
            List<File> playlists = new ArrayList<>();
            scan(folder, playlists);
            for (File f : playlists) { scanPlaylist(f); }
        }
        return true;
    }

    private final Map<String, Long> ids = new HashMap<>();

    /** The id of a name within a kind ("album", "artist", "folder"), given in order of first use. */
    private long idOf(String kind, String name) {
        String key = kind + '\n' + name;
        Long id = ids.get(key);
        if (id == null) { ids.put(key, id = (long) ids.size() + 1); }
        return id;
    }

    private void scan(File dir, List<File> playlists) {
        File[] files = dir.listFiles();
        if (files == null) { return; }
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) { scan(f, playlists); }
            else if (f.getName().toLowerCase().endsWith(".m3u")) { playlists.add(f); }
            else { scanFile(f); }
        }
    }

    /**
     * Reads one file's tags into its row, a new one or (on a rescan) the one it has, and returns
     * the row's uri; null when the file is not audio.
     */
    public Uri scanFile(File f) {
        AudioFile af;
        try { af = AudioFileIO.read(f); } catch (Exception e) { return null; }
        Tag tag = af.getTag();
        File dir = f.getParentFile();
        String name = f.getName();
        String title = field(tag, FieldKey.TITLE, name.replaceFirst("\\.[^.]*$", ""));
        String artist = field(tag, FieldKey.ARTIST, "<unknown>");
        String album = field(tag, FieldKey.ALBUM, dir.getName());
        ContentValues cv = new ContentValues();
        cv.put("_data", f.getAbsolutePath());
        cv.put("_display_name", name);
        cv.put("_size", f.length());
        cv.put("title", title);
        cv.put("artist", artist);
        cv.put("artist_id", idOf("artist", artist));
        cv.put("album", album);
        long albumId = idOf("album", album);
        cv.put("album_id", albumId);
        cv.put("album_artist", field(tag, FieldKey.ALBUM_ARTIST, null));
        cv.put("duration", Math.round(af.getAudioHeader().getPreciseTrackLength() * 1000));
        cv.put("track", number(field(tag, FieldKey.TRACK, null)));
        cv.put("year", number(field(tag, FieldKey.YEAR, null)));
        cv.put("date_modified", f.lastModified() / 1000);
        cv.put("parent", idOf("folder", dir.getAbsolutePath()));
        cv.put("bucket_display_name", dir.getName());
        String[] path = { f.getAbsolutePath() };
        long audioId;
        Cursor c = db.rawQuery("SELECT _id FROM audio WHERE _data=?", path);
        if (c.moveToFirst()) {
            audioId = c.getLong(0);
            db.update("audio", cv, "_data=?", path);
            db.delete("audio_genres_map", "audio_id=?", new String[] { String.valueOf(audioId) });
        } else {
            // The file's time stands for the time it came to the device.
            cv.put("date_added", f.lastModified() / 1000);
            audioId = db.insert("audio", null, cv);
        }
        c.close();
        String genre = field(tag, FieldKey.GENRE, null);
        if (genre != null) {
            ContentValues g = new ContentValues();
            g.put("name", genre);
            db.insertWithOnConflict("audio_genres", null, g, SQLiteDatabase.CONFLICT_IGNORE);
            db.execSQL("INSERT INTO audio_genres_map SELECT ?, _id FROM audio_genres WHERE name=?",
                    new Object[] { audioId, genre });
        }
        Artwork art = tag == null ? null : tag.getFirstArtwork();
        if (art != null && art.getBinaryData() != null && albumArt(String.valueOf(albumId)) == null) {
            File cover = new File(getContext().getCacheDir(), "albumart" + albumId);
            try (FileOutputStream out = new FileOutputStream(cover)) {
                out.write(art.getBinaryData());
                db.execSQL("INSERT INTO album_art VALUES (?, ?)", new Object[] { albumId, cover.getPath() });
            } catch (Exception e) { }
        }
        return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/media"), audioId);
    }

    /** Each .m3u file is a playlist named by the file; its lines name member files. */
    private void scanPlaylist(File f) {
        ContentValues cv = new ContentValues();
        cv.put("name", f.getName().substring(0, f.getName().length() - 4));
        cv.put("_data", f.getAbsolutePath());
        long playlistId = db.insert("audio_playlists", null, cv);
        try (BufferedReader in = new BufferedReader(new FileReader(f))) {
            int order = 0;
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) { continue; }
                File member = line.startsWith("/") ? new File(line) : new File(f.getParentFile(), line);
                db.execSQL("INSERT INTO audio_playlists_map SELECT _id, ?, ? FROM audio WHERE _data=?",
                        new Object[] { playlistId, order++, member.getAbsolutePath() });
            }
        } catch (Exception e) { }
    }

    private static String field(Tag tag, FieldKey key, String fallback) {
        String value = null;
        try { value = tag == null ? null : tag.getFirst(key); } catch (Exception e) { }
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    private static int number(String value) {
        if (value == null) { return 0; }
        String digits = value.replaceFirst("^\\D*(\\d{0,9}).*$", "$1");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private String albumArt(String albumId) {
        Cursor c = db.rawQuery("SELECT _data FROM album_art WHERE album_id=?", new String[] { albumId });
        String path = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return path;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // the column that the id in the uri selects, if any
        String key = null;
        switch (matcher.match(uri)) {
            case AUDIO: case FILES: qb.setTables("audio"); break;
            case AUDIO_ID: qb.setTables("audio"); key = "_id"; break;
            case AUDIO_GENRES:
                qb.setTables("audio_genres JOIN audio_genres_map ON audio_genres._id=genre_id");
                key = "audio_id";
                break;
            case GENRES: qb.setTables("audio_genres"); break;
            case GENRE_MEMBERS_ALL: qb.setTables("audio_genres_map JOIN audio ON audio._id=audio_id"); break;
            case GENRE_MEMBERS:
                qb.setTables("audio_genres_map JOIN audio ON audio._id=audio_id");
                key = "genre_id";
                break;
            case PLAYLISTS: qb.setTables("audio_playlists"); break;
            case PLAYLIST_MEMBERS:
                qb.setTables("audio_playlists_map JOIN audio ON audio._id=audio_id");
                key = "playlist_id";
                if (sortOrder == null) { sortOrder = "play_order"; }
                break;
            case ALBUM_ART: qb.setTables("album_art"); break;
            case ALBUM_ART_ID: qb.setTables("album_art"); key = "album_id"; break;
            // A uri outside the table above gives null here, where the device's provider throws.
            default: return null;
        }
        if (key != null) {
            // The builder puts its own clause first, so the id is the first argument.
            qb.appendWhere(key + "=?");
            selectionArgs = withId(uri, selectionArgs);
        }
        return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only album art can be inserted here; audio, playlist and member uris give null, where
        // the device adds rows.
        if (matcher.match(uri) != ALBUM_ART) { return null; }
        long row = db.insertWithOnConflict("album_art", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return row < 0 ? null : ContentUris.withAppendedId(uri, values.getAsLong("album_id"));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // An audio row by id is not updated here and gives 0, unlike on a device.
        switch (matcher.match(uri)) {
            case AUDIO: return db.update("audio", values, selection, selectionArgs);
            case ALBUM_ART_ID:
                return db.update("album_art", values, where("album_id", selection), withId(uri, selectionArgs));
            default: return 0;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (matcher.match(uri)) {
            // Deleting the row leaves the file on disk, which the device's provider removes along
            // with its row.
            case AUDIO_ID:
                String[] id = withId(uri, null);
                db.delete("audio_genres_map", "audio_id=?", id);
                db.delete("audio_playlists_map", "audio_id=?", id);
                return db.delete("audio", where("_id", selection), withId(uri, selectionArgs));
            case GENRE_MEMBERS:
                return db.delete("audio_genres_map", where("genre_id", selection), withId(uri, selectionArgs));
            case ALBUM_ART_ID:
                return db.delete("album_art", where("album_id", selection), withId(uri, selectionArgs));
            default: return 0;
        }
    }

    private static String where(String key, String selection) {
        return key + "=?" + (selection == null || selection.isEmpty() ? "" : " AND (" + selection + ")");
    }

    /** The id in the uri (the fourth path segment in every uri that has one), then the caller's arguments. */
    private static String[] withId(Uri uri, String[] args) {
        String[] all = new String[1 + (args == null ? 0 : args.length)];
        all[0] = uri.getPathSegments().get(3);
        if (args != null) { System.arraycopy(args, 0, all, 1, args.length); }
        return all;
    }

    /** Album art is read as a file, as Glide does through the content resolver. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only album art opens here; an audio uri throws, though the device opens the track's
        // file.
        String path = matcher.match(uri) == ALBUM_ART_ID ? albumArt(uri.getLastPathSegment()) : null;
        if (path == null) { throw new FileNotFoundException(uri.toString()); }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // scanFile never fills mime_type, so it stays null unless an update sets it, where the
        // device gives the file's type; list uris give null too.
        if (matcher.match(uri) != AUDIO_ID) { return null; }
        Cursor c = db.rawQuery("SELECT mime_type FROM audio WHERE _id=?", withId(uri, null));
        String type = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return type;
    }
}
