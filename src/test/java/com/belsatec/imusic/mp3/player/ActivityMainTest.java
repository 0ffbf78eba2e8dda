/*
 * Robolectric tests that drive ActivityMain, started through AppHost on a music folder holding
 * three tagged files in two subfolders. The helpers switch pager tabs, find rows by the text they
 * show, run toolbar actions and choose dialog entries; after each step they idle the main looper
 * and settle, so assertions read the state after posted work has run. Calling start() again builds
 * a fresh activity on the same stored settings and database, which is how the tests check that
 * choices survive a restart. State is read both from the screen and from MediaDbHelper, Settings2,
 * the audio files' tags and the playing service.
 */
package com.belsatec.imusic.mp3.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belsatec.imusic.mp3.player.list.DraggableSongAdapter;
import com.belsatec.imusic.mp3.player.model.Song;
import com.belsatec.imusic.mp3.player.storage.Settings2;
import com.belsatec.imusic.mp3.player.storage.TagEditor;
import com.belsatec.imusic.mp3.player.storage.ThemeColors;
import com.belsatec.imusic.mp3.player.ui.DEqSeekBar;
import com.belsatec.imusic.mp3.player.ui.DSlider;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The main screen as the app joins it, started through AppHost on three tagged files. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityMainTest {
    /**
     * Each test gets its own folder, so files and tag edits never carry over between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * All three files sit under music; one and two share folder A, so the folders tab lists A and
     * B.
     */
    private File music, one, two, three;
    private ActivityMain activity;

    /**
     * The last argument gives the track number: One is track 2 and Two is track 1 in album Alpha,
     * so track order lists Two before One.
     */
    @Before
    public void files() throws Exception {
        music = tmp.newFolder("music");
        one = TestAudio.mp3(new File(music, "A"), "one.mp3", 30, "One", "Ann", "Alpha", "Rock", "2");
        two = TestAudio.mp3(new File(music, "A"), "two.mp3", 30, "Two", "Ann", "Alpha", "Rock", "1");
        three = TestAudio.mp3(new File(music, "B"), "three.mp3", 30, "Three", "Bob", "Beta", "Jazz", "1");
    }

    /**
     * Stores the new activity in the field; later helpers all read that field, so a test that
     * restarts must use it after start() returns.
     */
    private ActivityController<?> start() throws Exception {
        ActivityController<?> controller = AppHost.start(music, null);
        activity = (ActivityMain) controller.get();
        return controller;
    }

    /**
     * Resolves the theme's list text colour; two activities built in different themes give
     * different values here.
     */
    private static int textColor(Activity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.c_side_list_text_1, value, true);
        return value.data;
    }

    /**
     * Returns the first fragment of the type among those the support manager holds, and fails
     * naming the type when none is there.
     */
    private <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError(type.getSimpleName());
    }

    /**
     * Switches pages without a smooth scroll and settles, so the page's fragment exists and has
     * its view before it is read.
     */
    private View page(int index, Class<? extends Fragment> type) throws Exception {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(index, false);
        AppHost.settle();
        return fragment(type).getView();
    }

    /**
     * Looks only at the rows laid out as children, so a row scrolled out of view is not found; the
     * failure lists every text the list shows.
     */
    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (AppHost.texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        throw new AssertionError(text + " not in " + AppHost.texts(list));
    }

    /**
     * Runs the toolbar item as if tapped, then lets its animations finish.
     */
    private void menu(int id) throws Exception {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        animate();
    }

    private PreferenceFragment settings() {
        // The settings panel is a framework PreferenceFragment in the activity's fragment manager,
        // not in the support one.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fr_container);
    }

    /** Taps the preference with this key in the open Settings. */
    private void clickPreference(String key) {
        // Walks the preference list from position 0 until an item's key matches, then clicks that
        // position; the key must be on the list.
        ListView prefs = settings().getView().findViewById(android.R.id.list);
        int position = 0;
        while (!key.equals(((android.preference.Preference) prefs.getItemAtPosition(position)).getKey()))
            position++;
        prefs.performItemClick(null, position, position);
    }

    private static void animate() throws Exception {
        // Two seconds of main-looper time cover the panel and item animations these tests start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppHost.settle();
    }

    private static void chooseInDialog(int position) throws Exception {
        // Clicks the entry at that position of the most recent dialog; the row must already be
        // laid out as a child of the list.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        list.performItemClick(list.getChildAt(position), position, position);
        AppHost.settle();
    }

    private List<String> songTitles() {
        // Titles come from the adapter rather than from the rows, so songs outside the visible
        // area are included.
        DraggableSongAdapter adapter = (DraggableSongAdapter) ((RecyclerView) activity.findViewById(R.id.songs)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getSongCount(); i++) titles.add(adapter.getSong(i).title);
        return titles;
    }

    /**
     * Looks up each file's song id by absolute path and stores the playlist in that order,
     * returning its id for later database checks.
     */
    private long savePlaylist(String name, File... files) {
        List<Long> ids = new ArrayList<>();
        for (File f : files)
            ids.add(MediaDbHelper.getInstance(activity).getSongByPath(f.getAbsolutePath()).id);
        long id = MediaDbHelper.getInstance(activity).savePlaylist(name, ids);
        return id;
    }

    private void openPlaylist(String name) throws Exception {
        // Refreshing makes a playlist saved behind the fragment's back show up before its row is
        // searched.
        fragment(PlaylistFragment.class).refresh();
        RecyclerView lists = page(0, PlaylistFragment.class).findViewById(R.id.list);
        row(lists, name).performClick();
        AppHost.settle();
    }

    /** Taps the album in its tab: it opens in the song list and plays. */
    private void playAlbum(String album) throws Exception {
        // Tab 1 holds the albums; tapping a row both fills the song list and starts playback.
        row(page(1, AlbumListFragment.class).findViewById(R.id.list), album).performClick();
        AppHost.settle();
    }

    /** Plays the album and opens the song menu of its first song. */
    private void openSongMenu(String album) throws Exception {
        playAlbum(album);
        // The more button opens the menu for the first song, so menu positions below refer to that
        // song.
        activity.findViewById(R.id.button_more).performClick();
    }

    private static void assertShows(View view, String... texts) {
        List<String> shown = AppHost.texts(view);
        // Passes when every text appears somewhere in the view, in any order and among any other
        // texts.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(texts)));
    }

    @Test
    public void theFiveTabsListTheLibrary() throws Exception {
        start();
        // Tab 0 lists playlists, with the built-in all-songs entry always present.
        assertShows(page(0, PlaylistFragment.class), activity.getString(R.string.playlist_all_songs));
        assertShows(page(1, AlbumListFragment.class), "Alpha", "Beta");
        assertShows(page(2, ArtistListFragment.class), "Ann", "Bob");
        assertShows(page(3, GenreListFragment.class), "Rock", "Jazz");
        View folders = page(4, SearchFragment.class);
        // Folders are shown relative to the music folder, as /A and /B.
        assertShows(folders, "/A", "/B");
        ((EditText) folders.findViewById(R.id.search_edittext)).setText("b");
        AppHost.settle();
        List<String> shown = AppHost.texts(folders.findViewById(R.id.list));
        // Typing b keeps /B and drops /A, so the filter works on folder names.
        assertTrue(shown.toString(), shown.contains("/B") && !shown.contains("/A"));
    }

    @Test
    public void tappingAnAlbumFillsTheSongListAndPlaysItsFirstSong() throws Exception {
        start();
        playAlbum("Alpha");
        // in track order, not by title
        assertEquals(Arrays.asList("Two", "One"), songTitles());
        assertEquals("Two", AppHost.service.getPlayingSong().title);
        assertTrue(AppHost.service.isPlayingNow());
        // Playback has just started, so the elapsed time still reads zero.
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_now)).getText().toString());
        // 833 frames of 36 ms
        assertEquals("0:29", ((TextView) activity.findViewById(R.id.time_all)).getText().toString());
        // the playing song's waveform reaches the slider
        DSlider slider = activity.findViewById(R.id.waveslider);
        // The waveform is made off the main thread; up to 100 settle rounds are allowed before the
        // saved state holds the "ww" array.
        for (int i = 0; i < 100 && slider.saveState().getFloatArray("ww") == null; i++) AppHost.settle();
        // The slider must have taken the playing song's waveform and not another song's.
        assertEquals(AppHost.service.getPlayingSong().id, slider.getSongId());
        assertNotNull(slider.saveState().getFloatArray("ww"));
        // The play button toggles, so a second press on a playing song pauses it.
        activity.findViewById(R.id.button_play).performClick();
        assertFalse(AppHost.service.isPlayingNow());
    }

    /** Next and previous change the song; shuffle and repeat change the mode, show it and keep it. */
    @Test
    public void theNowPlayingButtonsSkipAndSwitchShuffleAndRepeat() throws Exception {
        start();
        playAlbum("Alpha");
        activity.findViewById(R.id.b_next).performClick();
        AppHost.settle();
        // Next moves from Two to One in the album's track order, and previous goes back.
        assertEquals("One", ((TextView) activity.findViewById(R.id.song_name_0)).getText().toString());
        activity.findViewById(R.id.b_prev).performClick();
        AppHost.settle();
        assertEquals("Two", ((TextView) activity.findViewById(R.id.song_name_0)).getText().toString());

        boolean shuffle = Settings2.isShuffle(activity);
        View button = activity.findViewById(R.id.button_shuffle);
        button.performClick();
        assertEquals(!shuffle, Settings2.isShuffle(activity));
        // After the click the button is dim (0.2) when shuffle was on before and so is now off,
        // and fully opaque when it is now on.
        assertEquals(shuffle ? 0.2f : 1f, button.getAlpha(), 0f);
        assertEquals(activity.getString(shuffle ? R.string.ts_shuffle_off : R.string.ts_shuffle_on), ShadowToast.getTextOfLatestToast());
        button = activity.findViewById(R.id.button_repeat);
        // Three presses walk the repeat mode through all values 0, 1, 2 and back, leaving the
        // setting as it was.
        for (int i = 1; i <= 3; i++) {
            int repeat = Settings2.getRepeatMode(activity);
            button.performClick();
            // The mode wraps modulo 3, for example 2 becomes 0.
            assertEquals((repeat + 1) % 3, Settings2.getRepeatMode(activity));
            // Only the wrap back to mode 0 dims the button; modes 1 and 2 show it opaque.
            assertEquals(repeat == 2 ? 0.2f : 1f, button.getAlpha(), 0f);
        }
    }

    /** Before the service is bound (it binds later on a device) next and previous do nothing. */
    @Test
    public void nextAndPreviousBeforeTheServiceIsBoundDoNothing() throws Exception {
        // Binding to ServiceMusic now fails, so the activity has no service to call when the
        // buttons are pressed.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), ServiceMusic.class));
        start();
        activity.findViewById(R.id.b_next).performClick();
        activity.findViewById(R.id.b_prev).performClick();
        // The clicks return normally and nothing starts playing.
        assertFalse(AppHost.service.isPlayingNow());
    }

    @Test
    @Config(qualifiers = "h800dp-xxhdpi")
    public void aSongTappedPlaysAndADragReordersAStoredPlaylist() throws Exception {
        start();
        long id = savePlaylist("Dragged", one, two, three);
        openPlaylist("Dragged");
        List<String> order = songTitles();
        // The playlist keeps all three songs in the order they were saved.
        assertEquals(3, order.size());

        RecyclerView songs = activity.findViewById(R.id.songs);
        row(songs, "Two").performClick();
        AppHost.settle();
        assertEquals("Two", AppHost.service.getPlayingSong().title);
        // paused, so Two is still the song when the drags below have run for longer than it
        activity.findViewById(R.id.button_play).performClick();

        // dropped back where it was: nothing moves, and the next drag is still stored and moves the
        // highlight with Two (a list tall enough that no drag reaches its edges)
        drag(songs, 1, 2, true);
        assertEquals(order, songTitles());
        // Row 2 is dragged onto row 1, which must swap the two songs.
        drag(songs, 2, 1, false);
        Collections.swap(order, 1, 2);
        assertEquals(order, songTitles());
        // The playing highlight follows Two to its new row.
        assertEquals(order.indexOf("Two"), ((DraggableSongAdapter) songs.getAdapter()).getSelectedPosition());
        List<String> stored = new ArrayList<>();
        // The stored playlist has the new order too, not only the adapter.
        for (Song s : MediaDbHelper.getInstance(activity).getGroup(id).songs) stored.add(s.title);
        assertEquals(order, stored);
    }

    /**
     * Holds the row's cover (the drag handle), moves it over the row at to (and back, with back)
     * and lets go. The first move passes the adapter's 10 px before the list's own touch slop
     * (24 px at xxhdpi).
     */
    private static void drag(RecyclerView list, int from, int to, boolean back) throws Exception {
        // The drag starts on the cover, which serves as the row's handle.
        View handle = list.findViewHolderForAdapterPosition(from).itemView.findViewById(R.id.song_cover);
        int[] at = new int[2], origin = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // The finger starts at the handle's centre, in coordinates relative to the list.
        float x = at[0] - origin[0] + handle.getWidth() / 2f, y = at[1] - origin[1] + handle.getHeight() / 2f;
        // One step is the distance between the two rows' tops, negative when the drag goes up.
        float step = list.findViewHolderForAdapterPosition(to).itemView.getTop() - list.findViewHolderForAdapterPosition(from).itemView.getTop();
        // All events share this down time; each move adds 20 ms so they arrive in order.
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, x, y + 15, 0));
        // The offset is step * min(i, 12 - i) / 4. Without back, six moves reach 0.25, 0.5, and so
        // on up to 1.5 steps, and the finger lets go there. With back, the finger also reaches 1.5
        // steps at i = 6, then comes back to 0.25 steps at i = 11, 0 at 12 and -0.25 at 13, where
        // it lets go.
        int moves = back ? 13 : 6;
        for (int i = 1; i <= moves; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, MotionEvent.ACTION_MOVE, x, y + step * Math.min(i, 12 - i) / 4, 0));
            // Letting animations finish after each move lets the list swap rows before the next
            // move arrives.
            animate();
        }
        // The finger lifts at the same offset as the last move, so the drop lands where the drag
        // ended.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 300, MotionEvent.ACTION_UP, x, y + step * Math.min(moves, 12 - moves) / 4, 0));
        animate();
    }

    @Test
    public void theSettingsPanelOpensAndAPreferenceChangeTakesEffect() throws Exception {
        start();
        menu(R.id.menu_settings);
        // The flag is static on ServiceMusic, so its value is read before the click and compared
        // after it.
        boolean before = ServiceMusic.showCloseButton;
        clickPreference("p_noti_close");
        // One click flips the service's flag and the checkbox together.
        assertEquals(!before, ServiceMusic.showCloseButton);
        assertEquals(!before, ((CheckBoxPreference) settings().findPreference("p_noti_close")).isChecked());
    }

    /** The scrobbler app, chosen before it is installed, is set when the user comes back from the store with it. */
    @Test
    public void theScrobblerAppChosenBeforeItIsInstalledIsSetOnReturn() throws Exception {
        ActivityController<?> controller = start();
        menu(R.id.menu_settings);
        // Entry 2 of the scrobbler dialog is chosen while no matching app is installed.
        clickPreference("p_scrbblr");
        chooseInDialog(2);
        PackageInfo scrobbler = new PackageInfo();
        scrobbler.packageName = "com.adam.aslfms";
        // The package appears only after the choice; pausing and resuming makes the activity check
        // again and keep the choice.
        shadowOf(activity.getPackageManager()).installPackage(scrobbler);
        controller.pause().resume();
        assertEquals(2, Settings2.getScrobbler(activity));
        // The preference summary shows the same entry of the scrobbler array.
        assertEquals(activity.getResources().getStringArray(R.array._scrobblers)[2], settings().findPreference("p_scrbblr").getSummary());
    }

    /** The other now-playing style, chosen in Settings, rebuilds the screen on the now-playing view with Settings open again. */
    @Test
    public void aNowPlayingStyleChosenInSettingsRebuildsTheScreen() throws Exception {
        ActivityController<?> controller = start();
        menu(R.id.menu_settings);
        clickPreference("p_now_playing");
        // Whichever style is current, the image for the other one is clicked, so the setting
        // always changes.
        ShadowDialog.getLatestDialog().findViewById(Settings2.getNowPlayingTab(activity) == 0 ? R.id.image2 : R.id.image1).performClick();
        AppHost.settle();
        // The activity was recreated, so the controller now holds a new instance, taken for the
        // checks that follow.
        assertNotSame(activity, controller.get());
        activity = (ActivityMain) controller.get();
        assertTrue(settings().getView().isAttachedToWindow());
        // The library is hidden because the rebuilt screen opens on the now-playing view.
        assertEquals(View.GONE, activity.findViewById(R.id.library).getVisibility());
    }

    @Test
    public void theAddTracksPanelAddsSongsToTheOpenPlaylist() throws Exception {
        start();
        // The playlist starts with one song, so adding two makes three.
        long id = savePlaylist("Added", one);
        openPlaylist("Added");
        // a search typed while the songs still load filters them when they come
        List<Runnable> later = new ArrayList<>();
        // Song-loading tasks are queued instead of run, so the search below is typed while the
        // list is still loading.
        ShadowPausedAsyncTask.overrideExecutor(later::add);
        menu(R.id.menu_add_songs);
        ((EditText) activity.findViewById(R.id.add_tracks_search_edittext)).setText("t");
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The queued loads run only after the filter text is set, showing that loaded songs are
        // filtered when they arrive.
        for (Runnable load : later) load.run();
        animate();
        RecyclerView tracks = activity.findViewById(R.id.rvTracks);
        row(tracks, "Three").performClick();
        row(tracks, "Two").performClick();
        activity.findViewById(R.id.btnAddTrasks).performClick();
        animate();
        // Both the stored playlist and the open song list now hold three songs.
        assertEquals(3, MediaDbHelper.getInstance(activity).getGroup(id).songs.size());
        assertEquals(3, songTitles().size());
    }

    @Test
    public void theThemeDialogsApplyBringsTheScreenBackInTheNewTheme() throws Exception {
        ActivityController<?> controller = start();
        boolean light = ThemeColors.isLightForeground;
        menu(R.id.menu_theme);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The theme opposite to the current foreground is picked, so Apply always changes it.
        dialog.findViewById(light ? R.id.th_day : R.id.th_night).performClick();
        dialog.findViewById(R.id.bPositive).performClick();
        AppHost.settle();
        assertNotEquals(light, ThemeColors.isLightForeground);
        // themeMode becomes 1 when the foreground was light before and 0 otherwise.
        assertEquals(light ? 1 : 0, Settings2.themeMode);
        assertNotSame(activity, controller.get());
        // The old and the new activity resolve different text colours, so the screen was rebuilt
        // in the new theme.
        assertNotEquals(textColor(activity), textColor(controller.get()));
    }

    /** The edit is written to the file, the rescan reports the song back, and the lists show its new album and genre. */
    @Test
    public void aTagEditFromTheSongMenuIsSavedAndRescanned() throws Exception {
        start();
        openSongMenu("Beta");
        // Entry 2 of the song menu opens the tag editor for Three, Beta's only song.
        chooseInDialog(2);
        Dialog editor = ShadowDialog.getLatestDialog();
        assertEquals("Three", ((EditText) editor.findViewById(R.id.tag_title)).getText().toString());
        ((EditText) editor.findViewById(R.id.tag_title)).setText("Drei");
        ((EditText) editor.findViewById(R.id.tag_artist)).setText("Duo");
        ((EditText) editor.findViewById(R.id.tag_album)).setText("Tres");
        ((EditText) editor.findViewById(R.id.tag_album_track)).setText("7");
        ((EditText) editor.findViewById(R.id.tag_genre)).setText("Pop");
        ((TextInputLayout) editor.findViewById(R.id.tag_lyrics_wrapper)).getEditText().setText("la la");
        File cover = new File(music, "cover.png");
        try (FileOutputStream out = new FileOutputStream(cover)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // the picked image, as the picker hands it back
        activity.onActivityResult(TagEditor.PICK_ART_REQUEST_CODE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(cover)));
        editor.findViewById(R.id.bPositive).performClick();
        AppHost.settle();

        // The tags are read back from the file itself, so the edit reached the disk.
        Tag tag = AudioFileIO.read(three).getTag();
        assertEquals("Drei", tag.getFirst(FieldKey.TITLE));
        assertEquals("Duo", tag.getFirst(FieldKey.ARTIST));
        assertEquals("7", tag.getFirst(FieldKey.TRACK));
        assertEquals("la la", tag.getFirst(FieldKey.LYRICS));
        assertTrue(tag.getFirstArtwork().getBinaryData().length > 0);
        // The database was rescanned: looking the path up again gives the new title.
        Song song = MediaDbHelper.getInstance(activity).getSongByPath(three.getAbsolutePath());
        assertEquals("Drei", song.title);
        assertTrue(MediaDbHelper.getAlbumArtPath(activity, song.lastPlayed).contains("albumthumbs"));
        assertShows(page(1, AlbumListFragment.class), "Alpha", "Tres");
        List<String> genres = AppHost.texts(page(3, GenreListFragment.class));
        // Jazz disappears because its only song now has the genre Pop.
        assertTrue(genres.toString(), genres.contains("Pop") && !genres.contains("Jazz"));
    }

    /** "Sort albums by year", ticked in Settings, still orders an artist's songs newest album first after a new start. */
    @Test
    public void sortAlbumsByYearHoldsAfterARestart() throws Exception {
        // Four is Ann's only song with a year and its album Zeta is the only one dated, so
        // ordering by year puts it first.
        TestAudio.mp3(new File(music, "C"), "four.mp3", 30, "Four", "Ann", "Zeta", "Rock", "1", "2010");
        start();
        menu(R.id.menu_settings);
        clickPreference("p_sort_year_album");
        // A second start reads the ticked preference from storage, not from the first activity.
        start();
        RecyclerView genres = page(3, GenreListFragment.class).findViewById(R.id.list);
        row(genres, "Rock").performClick();
        AppHost.settle();
        // The Rock genre holds Ann's songs: Four from the 2010 album, then Alpha's in track order;
        // Three is Jazz and left out.
        assertEquals(Arrays.asList("Four", "Two", "One"), songTitles());
    }

    /** The tag editor's delete button shows for a song with a cover, and saving removes the cover from the file. */
    @Test
    public void aCoverIsRemovedInTheTagEditor() throws Exception {
        // The cover is written before start, so the library sees Three with art.
        TestAudio.cover(three, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        start();
        openSongMenu("Beta");
        chooseInDialog(2);
        Dialog editor = ShadowDialog.getLatestDialog();
        View delete = editor.findViewById(R.id.ib_art_del);
        assertTrue(delete.isShown());
        delete.performClick();
        editor.findViewById(R.id.bPositive).performClick();
        AppHost.settle();
        assertNull(AudioFileIO.read(three).getTag().getFirstArtwork());
    }

    /** A picked cover that is no image stops the save: no tag is written and no saving is shown. */
    @Test
    public void aTagSaveThatFailsWritesNoTag() throws Exception {
        start();
        openSongMenu("Beta");
        chooseInDialog(2);
        Dialog editor = ShadowDialog.getLatestDialog();
        ((EditText) editor.findViewById(R.id.tag_title)).setText("Drei");
        File cover = new File(music, "cover.png");
        // Three bytes that no decoder reads as an image.
        Files.write(cover.toPath(), new byte[] {1, 2, 3});
        activity.onActivityResult(TagEditor.PICK_ART_REQUEST_CODE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(cover)));
        editor.findViewById(R.id.bPositive).performClick();
        AppHost.settle();
        // The title edit was not written either, so the save stops as a whole.
        assertEquals("Three", AudioFileIO.read(three).getTag().getFirst(FieldKey.TITLE));
        assertNotEquals(activity.getString(R.string.te_toast_saving), ShadowToast.getTextOfLatestToast());
    }

    /** Share hands the song's file to the chooser; set as ringtone makes its copy the phone's ringtone. */
    @Test
    public void theSongMenuSharesAndSetsTheRingtone() throws Exception {
        start();
        openSongMenu("Beta");
        // Entry 3 shares; the chooser intent carries the send intent in EXTRA_INTENT, and its
        // stream is the song file.
        chooseInDialog(3);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(three), send.getParcelableExtra(Intent.EXTRA_STREAM));

        activity.findViewById(R.id.button_more).performClick();
        // Entry 4 sets the ringtone; the copy is made off the main thread, so up to 50 settle
        // rounds wait for the Done toast.
        chooseInDialog(4);
        for (int i = 0; i < 50 && !"Done".equals(ShadowToast.getTextOfLatestToast()); i++) AppHost.settle();
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
        // The default ringtone points at a media row whose path and ringtone flag are checked.
        try (Cursor c = activity.getContentResolver().query(ringtone, new String[]{"_data", "is_ringtone"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertTrue(c.getString(0).endsWith("ringtone.Mezzo.mp3"));
            assertEquals(1, c.getInt(1));
        }
    }

    @Test
    public void songsSelectedByALongPressGoToAPlaylistOrLeaveTheOpenOneAndBackEndsTheSelection() throws Exception {
        start();
        long mine = savePlaylist("Mine", one, two, three);
        long other = savePlaylist("Other", one);
        openPlaylist("Mine");
        RecyclerView songs = activity.findViewById(R.id.songs);
        // A long press starts the selection with Two, and a plain tap then adds Three.
        row(songs, "Two").performLongClick();
        row(songs, "Three").performClick();
        menu(R.id.menu_add_selected);
        // Entry 1 of the playlist dialog is Other, which gains the two songs and grows from one to
        // three.
        chooseInDialog(1);
        assertEquals(3, MediaDbHelper.getInstance(activity).getGroup(other).songs.size());

        // Back ends the selection instead of closing the screen.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertFalse(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_add_selected).isVisible());

        // a sort ends the selection rather than move it to other songs
        row(songs, "Two").performLongClick();
        menu(R.id.menu_sort);
        // Choosing sort entry 0 reorders the rows, so the selection is dropped rather than left on
        // other songs.
        chooseInDialog(0);
        assertFalse(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_add_selected).isVisible());

        row(songs, "One").performLongClick();
        menu(R.id.menu_select_all);
        // Select all followed by remove empties both the stored playlist and the shown list.
        menu(R.id.menu_remove_selected);
        assertTrue(MediaDbHelper.getInstance(activity).getGroup(mine).songs.isEmpty());
        assertTrue(songTitles().isEmpty());
    }

    /**
     * Robolectric gives the app no second volume, and the host may delete any of its files; a file
     * gone once the song menu is open stands for one on an SD card, which File.delete can't remove.
     */
    @Test
    public void aSongThatCantBeDeletedDirectlyOpensTheSdCardDialogAndThePickedTreeIsKept() throws Exception {
        start();
        openSongMenu("Beta");
        // Deleting the file first makes the app's own delete fail, as it would on an SD card.
        assertTrue(three.delete());
        chooseInDialog(5);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(((ImageView) dialog.findViewById(R.id.image)).getDrawable());
        dialog.findViewById(R.id.bPositive).performClick();
        // The dialog's positive button asks the user for a document tree.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A");
        // The tree is returned as the picker would return it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        // The app keeps a persisted grant for that tree with both read and write access.
        UriPermission grant = activity.getContentResolver().getPersistedUriPermissions().get(0);
        assertEquals(tree, grant.getUri());
        assertTrue(grant.isReadPermission() && grant.isWritePermission());
    }

    /** Español chosen in Settings rebuilds the screen in Spanish; English brings English back. */
    @Test
    public void aLanguageChosenInSettingsRebuildsTheScreenInIt() throws Exception {
        // Choosing a language changes the default locale, so it is saved here and restored in the
        // finally block for the tests after this one.
        Locale before = Locale.getDefault();
        ActivityController<?> controller = start();
        try {
            menu(R.id.menu_settings);
            clickPreference("p_locale");
            // Entry 2 is Español; the activity is rebuilt, so the new instance is taken from the
            // controller.
            chooseInDialog(2);
            activity = (ActivityMain) controller.get();
            Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
            assertEquals("Ajustes", menu.findItem(R.id.menu_settings).getTitle().toString());
            clickPreference("p_locale");
            assertShows(settings().getView(), "Idioma", "Español");
            // Entry 1 is English and rebuilds the screen once more.
            chooseInDialog(1);
            activity = (ActivityMain) controller.get();
            menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
            assertEquals("Settings", menu.findItem(R.id.menu_settings).getTitle().toString());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void aChosenSortOrderIsAppliedAtOnceAndKeptAfterARestart() throws Exception {
        // Zoo's artist Zed sorts last while its album Aardvark sorts first by name, which
        // separates sorting by artist from sorting by album name.
        TestAudio.mp3(new File(music, "Z"), "zoo.mp3", 30, "Zoo", "Zed", "Aardvark", "Pop", "1");
        start();
        playAlbum("Alpha");
        menu(R.id.menu_sort);
        // each row orders the list as its name says; no genre is loaded with the list
        List<String> orders = AppHost.texts(ShadowDialog.getLatestDialog().findViewById(R.id.list));
        // The sort dialog offers no genre entry.
        assertFalse(orders.contains(activity.getString(R.string.hint_genre)));
        chooseInDialog(orders.indexOf("Length"));
        // equal lengths go by title
        assertEquals(Arrays.asList("One", "Two"), songTitles());
        menu(R.id.menu_sort_albums);
        // Entry 1 of the album sort dialog orders albums by artist.
        chooseInDialog(1);
        start();
        playAlbum("Alpha");
        // After the restart the song list still follows the chosen sort.
        assertEquals(Arrays.asList("One", "Two"), songTitles());
        // by artist: Ann, Bob, then Zed's album
        List<String> albums = AppHost.texts(page(1, AlbumListFragment.class).findViewById(R.id.list));
        // Beta (Bob) comes before Aardvark (Zed) although Aardvark is first alphabetically.
        assertTrue(albums.toString(), albums.indexOf("Beta") < albums.indexOf("Aardvark"));
    }

    @Test
    public void theFoldersTabCountsEachFolderWithOrWithoutItsSubfolders() throws Exception {
        // A fourth song in A/C lets the count with subfolders differ from the count without them.
        TestAudio.mp3(new File(music, "A/C"), "four.mp3", 30, "Four", "Ann", "Alpha", "Rock", "3");
        start();
        RecyclerView folders = page(4, SearchFragment.class).findViewById(R.id.list);
        // With subfolders, A counts one, two and four.
        assertShows(row(folders, "/A"), "3");
        menu(R.id.menu_folders_mode);
        chooseInDialog(0);
        // Entry 0 counts only A's own files: one and two.
        assertShows(row(folders, "/A"), "2");
    }

    @Test
    public void theSleepTimerStopsPlaybackAfterTheChosenNumberOfSongs() throws Exception {
        start();
        playAlbum("Alpha");
        menu(R.id.menu_sleep_timer);
        // Entry 1 of the sleep timer menu is the stop-after-songs mode, which asks for a number.
        chooseInDialog(1);
        Dialog number = ShadowDialog.getLatestDialog();
        ((TextInputLayout) number.findViewById(R.id.edit_field_lay)).getEditText().setText("1");
        number.findViewById(R.id.bPositive).performClick();
        menu(R.id.menu_sleep_timer);
        // Reopening the dialog shows the timer set to one song.
        assertShows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.ms_sleep_songs, 1));
        // Forty seconds are longer than the playing song, so its end is reached and the timer
        // fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        AppHost.settle();
        // without the timer the album's second song would be playing
        assertFalse(AppHost.service.isPlayingNow());
        // the spent timer stops nothing more: the song played next goes on into the one after it
        activity.findViewById(R.id.button_play).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        AppHost.settle();
        // The spent timer does not stop playback a second time.
        assertTrue(AppHost.service.isPlayingNow());
    }

    /**
     * Collects the view and all its descendants of the given type, depth first, parents before
     * children.
     */
    private static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    /** The Equalizer on the player's audio session, as the service's controller holds it. */
    private static Equalizer sessionEqualizer() {
        return ReflectionHelpers.getField(AppHost.service.getEqualizer(), "equalizer");
    }

    @Test
    public void theEqualizerDialogSetsThePlayingSessionsEqualizerAndKeepsItAfterARestart() throws Exception {
        start();
        // a device's band range; Robolectric's equalizer reports none
        short[] range = EqualizerController.getBandLevelRange();
        range[0] = -1500;
        range[1] = 1500;
        menu(R.id.menu_equalizer);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The first checkbox in the dialog switches the equalizer on.
        views(dialog.getWindow().getDecorView(), CheckBox.class).get(0).setChecked(true);
        // Progress counts up from the range's minimum, so 2100 - 1500 gives band 1 a level of 600.
        views(dialog.getWindow().getDecorView(), DEqSeekBar.class).get(1).setProgress(2100);
        // Cancelling the dialog still keeps the settings made in it.
        dialog.cancel();
        AppHost.settle();
        assertTrue(sessionEqualizer().getEnabled());
        assertEquals(600, sessionEqualizer().getBandLevel((short) 1));
        // After a restart the player's session equalizer is on again with the same band level.
        start();
        assertTrue(sessionEqualizer().getEnabled());
        assertEquals(600, sessionEqualizer().getBandLevel((short) 1));
    }
}
