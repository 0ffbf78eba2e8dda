/*
 * Checks MediaDbHelper's library lists, length and folder filters, playlist edits, lyrics and file
 * deletion against real tagged MP3 files. setUp writes a fixed tree of five songs and an M3U list
 * into a new folder, registers that folder with MediaProvider, grants storage reading and resets
 * the helper singleton. Each test then asserts counts, order and Song fields that follow from that
 * tree. The helpers titles and idOf turn results into titles and look songs up by title.
 */
package com.belsatec.imusic.mp3.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.android.providers.media.MediaProvider;
import com.belsatec.imusic.mp3.player.list.AlbumInfo;
import com.belsatec.imusic.mp3.player.list.ArtistInfo;
import com.belsatec.imusic.mp3.player.list.FolderInfo;
import com.belsatec.imusic.mp3.player.list.GenreInfo;
import com.belsatec.imusic.mp3.player.model.Playlist;
import com.belsatec.imusic.mp3.player.model.PlaylistInfo;
import com.belsatec.imusic.mp3.player.model.Song;
import com.belsatec.imusic.mp3.player.storage.TrackSorter;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The library jobs of MediaDbHelper on a folder of tagged files served by the media provider stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MediaDbHelperTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    /**
     * Folder path with a trailing slash, the prefix of every expected folder and file path below.
     */
    private String root;
    private MediaDbHelper db;

    /** A/ holds two songs of Alb1, B/ a Jazz song and a 5 s clip, B/Sub/ another Alb2 song; Mix.m3u lists two. */
    public static File files(File music) throws Exception {
        // After the title the tags are artist, album, genre, track and year, so this song has
        // track "2" and year "1999"; a2 below gets no genre.
        TestAudio.mp3(new File(music, "A"), "a1.mp3", 30, "One", "Art1", "Alb1", "Rock", "2", "1999");
        File old = TestAudio.mp3(new File(music, "A"), "a2.mp3", 25, "Two", "Art1", "Alb1", null, "1");
        // Thirty days is 30 * 24 * 3600 * 1000 = 2,592,000,000 ms, above the int maximum, so the L
        // keeps the product in long; this aged file is the one getRecentSongs leaves out.
        old.setLastModified(System.currentTimeMillis() - 30L * 24 * 3600 * 1000);
        TestAudio.mp3(new File(music, "B"), "b1.mp3", 40, "Three", "Art2", "Alb2", "Jazz");
        TestAudio.mp3(new File(music, "B"), "short.mp3", 5, "Short", "Art3", "Alb3", "Jazz");
        TestAudio.mp3(new File(music, "B/Sub"), "c1.mp3", 30, "Four", "Art2", "Alb2", "Rock");
        // The list names its songs by paths relative to the music folder.
        try (FileWriter w = new FileWriter(new File(music, "Mix.m3u"))) { w.write("#EXTM3U\nB/b1.mp3\nA/a1.mp3\n"); }
        return music;
    }

    /** The helper is a process-wide singleton; each test starts it on its own application. */
    public static MediaDbHelper freshHelper() throws Exception {
        // Clearing the private static instance makes getInstance build a new helper on the current
        // application; otherwise a helper from an earlier test and its folder would be reused.
        Field instance = MediaDbHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return MediaDbHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File music = files(tmp.newFolder("Music"));
        root = music.getPath() + "/";
        MediaProvider.register(music);
        // Loads check this permission; the last test denies it to get an empty result.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        db = freshHelper();
    }

    private static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Song s : songs) { titles.add(s.title); }
        return titles;
    }

    private long idOf(String title) {
        // A null path lists every song that passes the filters; the cast picks the String
        // overload, and a title that is not found fails the test naming it.
        for (Song s : db.querySongsByPath((String) null)) { if (s.title.equals(title)) { return s.id; } }
        throw new AssertionError(title);
    }

    @Test
    public void listsAlbumsArtistsGenresFoldersAndTheirSongs() {
        // Only two albums, because Alb3's only song is the 5 s clip that the default minimum
        // length hides; Alb1 holds One and Two.
        List<AlbumInfo> albums = db.getAlbums();
        assertEquals(2, albums.size());
        assertEquals("Alb1", albums.get(0).name);
        assertEquals(2, albums.get(0).count);
        List<ArtistInfo> artists = db.getArtists();
        assertEquals("Art2", artists.get(1).name);
        assertEquals(2, artists.get(1).count);

        // Genres come back in name order: Two, with no genre tag, falls under "<unknown>", Jazz
        // holds only Three, and Rock holds One and Four.
        List<GenreInfo> genres = db.getGenres();
        assertEquals("<unknown>", genres.get(0).name);
        assertEquals(1, genres.get(0).count);
        assertEquals("Rock", genres.get(2).name);
        assertEquals(2, genres.get(2).count);
        assertEquals(Arrays.asList("Two"), titles(db.getGenreSongs(genres.get(0).id)));
        assertEquals(Arrays.asList("One", "Four"), titles(db.getGenreSongs(genres.get(2).id)));

        // Without subfolders B/ counts only Three; with them c1 in B/Sub/ makes 2, and the name is
        // the path relative to the music folder.
        List<FolderInfo> folders = db.getFolders(false);
        assertEquals(root + "B/", folders.get(1).path);
        assertEquals("/B", folders.get(1).name);
        assertEquals(1, folders.get(1).count);
        assertEquals(2, db.getFolders(true).get(1).count);

        // These asserts fix where each tag lands in Song: the file path in album, the album name
        // in path, the track tag in playCount, the year in trackNumber and the album id in
        // lastPlayed.
        Song one = db.querySongsByAlbum(albums.get(0).id).get(0);
        assertEquals(root + "A/a1.mp3", one.album);
        assertEquals("Alb1", one.path);
        assertEquals(2, one.playCount);
        assertEquals(1999, one.trackNumber);
        assertEquals(albums.get(0).id, one.lastPlayed);
        assertEquals(Arrays.asList("Four", "Three"), titles(db.querySongsByArtist(artists.get(1).id)));
        // Two is missing since its file was dated back a month; the order is not part of the
        // contract, hence the sort.
        List<String> recent = titles(db.getRecentSongs());
        Collections.sort(recent);
        assertEquals(Arrays.asList("Four", "One", "Three"), recent);

        // Kind 2 with an album id reloads the album's group, kind 1 with a folder path the
        // folder's, and the folder group includes the song of its subfolder.
        Playlist album = new Playlist(albums.get(0).id, "");
        album.kind = 2;
        assertEquals("Alb1", db.reloadGroup(album).name);
        Playlist folder = new Playlist();
        folder.kind = 1;
        folder.path = root + "B/";
        Playlist group = db.reloadGroup(folder);
        assertEquals("/B", group.name);
        assertEquals(Arrays.asList("Four", "Three"), titles(group.songs));
    }

    @Test
    public void minimumLengthAndExcludedFoldersFilterTheSongs() {
        // The 5 s clip is under the default minimum length, so 4 of the 5 files are listed.
        assertEquals(4, db.querySongsByPath((String) null).size());
        MediaDbHelper.setMinDuration(0);
        assertEquals(5, db.querySongsByPath((String) null).size());
        // Excluding B/ drops Three and Short but keeps Four from B/Sub/, so the exclusion covers
        // the folder itself and not its subfolders; Alb2 survives through Four.
        assertTrue(db.addExcludedDir(root + "B/"));
        assertEquals(Arrays.asList("One", "Two", "Four"), titles(db.querySongsByPath((String) null)));
        assertEquals(2, db.getAlbums().size());
        assertTrue(db.removeExcludedDir(root + "B/"));
        assertEquals(5, db.querySongsByPath((String) null).size());
    }

    @Test
    public void playlistsAreCreatedEditedAndKept() throws Exception {
        // Durations come from whole frames: 40 s gives 40000 / 36 = 1111 frames and 30 s gives
        // 833, about 39.996 s and 29.988 s, so the list shows 69 s and not 70.
        long id = db.savePlaylist("Road", Arrays.asList(idOf("Three"), idOf("One")));
        List<PlaylistInfo> infos = db.getPlaylistInfos(true);
        // Two lists exist before this save, so the new one is third.
        assertEquals(3, infos.size());
        assertEquals("Road", infos.get(2).name);
        assertEquals(2, infos.get(2).count);
        assertEquals(69, infos.get(2).duration);

        db.addToPlaylist(id, Arrays.asList(idOf("Four")));
        List<Song> songs = db.getGroup(id).songs;
        assertEquals(Arrays.asList("Three", "One", "Four"), titles(songs));
        // Moving the last song to the front gives Four, Three, One before One is removed.
        List<Song> moved = new ArrayList<>(songs);
        moved.add(0, moved.remove(2));
        db.setPlaylistSongs(id, moved, -1, 0, 0);
        db.removeFromPlaylist(id, Arrays.asList(idOf("One")));
        db.renamePlaylist(id, "Trip");

        // A new helper reads the playlist back, so the edits must have been stored rather than
        // held in the old instance.
        db = freshHelper();
        assertEquals("Trip", db.getGroup(id).name);
        assertEquals(Arrays.asList("Four", "Three"), titles(db.getGroup(id).songs));
        // Saving under an existing name with true returns that list's id and replaces its songs.
        assertEquals(id, db.savePlaylist("Trip", Arrays.asList(idOf("Two")), true));
        assertEquals(Arrays.asList("Two"), titles(db.getGroup(id).songs));
        db.deletePlaylist(id);
        assertEquals(2, db.getPlaylistInfos(true).size());
    }

    @Test
    public void aPlaylistKeepsItsSortByAlbumAndTrack() {
        long id = db.savePlaylist("Albums", Arrays.asList(idOf("One")));
        // Sort order 2 is stored with the list and still applies to the songs added after it.
        db.setPlaylistSongs(id, db.getGroup(id).songs, 2, 0, 0);
        db.addToPlaylist(id, Arrays.asList(idOf("Four"), idOf("Two")));
        Playlist group = db.getGroup(id);
        TrackSorter.sortTracks(group.sortOrder, group.songs);
        // Albums come first, then tracks: Alb1's Two (track 1) and One (track 2), then Alb2's
        // Four; the lowercase filter still finds Alb2's song.
        assertEquals(Arrays.asList("Two", "One", "Four"), titles(group.songs));
        assertEquals(Arrays.asList("Four"), titles(TrackSorter.filterTracks(group.songs, "alb2")));
    }

    @Test
    public void lyricsComeFromTheTagAndASongFileIsDeleted() throws Exception {
        // A path argument made of a song id selects that one song.
        Song one = db.querySongsByPath("" + idOf("One")).get(0);
        AudioFile af = AudioFileIO.read(new File(one.album));
        af.getTag().setField(FieldKey.LYRICS, "la\r\nla");
        af.commit();
        // The tag's CRLF line break comes back as a plain LF.
        assertEquals("la\nla", MediaDbHelper.getLyrics(one));

        assertTrue(MediaDbHelper.deleteSongFile(app, null, one));
        assertFalse(new File(one.album).exists());
        // The deleted song is gone from the next query as well.
        assertEquals(Arrays.asList("Two", "Four", "Three"), titles(db.querySongsByPath((String) null)));
    }

    /** Without storage access a load from a worker thread, as the lists make it, is empty and says why. */
    @Test
    public void aLoadWithoutStorageAccessIsEmptyAndSaysSo() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        List<Song> songs = new ArrayList<>();
        // The load runs on a worker thread as the lists make it, and join makes the filled list
        // visible to this thread.
        Thread worker = new Thread(() -> songs.addAll(db.querySongsByPath((String) null)));
        worker.start();
        worker.join();
        // The message is posted to the main thread, so the looper has to run before the toast
        // exists.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, songs.size());
        assertEquals(app.getString(R.string.access_denied), ShadowToast.getTextOfLatestToast());
    }
}
