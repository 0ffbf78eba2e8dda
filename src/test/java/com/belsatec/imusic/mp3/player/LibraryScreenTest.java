/*
 * Starts ActivityMain through AppHost on a temporary music folder and checks what the user sees
 * and what gets stored: empty tabs, a settings change that reloads the lists, a MediaStore
 * playlist import, an album cover and the excluded-folder dialog. The executor override in setUp
 * runs AsyncTask bodies inline, so loads finish before the assertions; one test swaps in its own
 * collecting executor. A tab is reached by moving the ViewPager and taking the fragment whose
 * user-visible hint is set.
 */
package com.belsatec.imusic.mp3.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belsatec.imusic.mp3.player.model.PlaylistInfo;
import com.belsatec.imusic.mp3.player.storage.Settings2;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The library tabs, the settings, the playlist import and the folder dialog as ActivityMain joins them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryScreenTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File music;

    @Before
    public void setUp() throws Exception {
        // Running each AsyncTask body at once on the caller lets a reload finish before the next
        // assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        music = tmp.newFolder("Music");
    }

    private ActivityMain start() throws Exception {
        // A null launcher picks the app's own launcher activity, which this cast expects to be
        // ActivityMain.
        return (ActivityMain) AppHost.start(music, null).get();
    }

    /** The list and empty text of a tab, shown as the user swipes to it. */
    private View tab(ActivityMain activity, int index) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(index);
        // Idling lets the page change and the fragments' visibility hints take effect before the
        // search.
        shadowOf(Looper.getMainLooper()).idle();
        View page = null;
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // The last matching fragment with a view wins; if none match, null is returned.
            if (f.getUserVisibleHint() && f.getView() != null) { page = f.getView(); }
        }
        return page;
    }

    @Test
    public void anEmptyLibraryShowsTheEmptyStateInEachTab() throws Exception {
        ActivityMain activity = start();
        // Tabs 1 to 4 are the media lists; tab 0 holds the playlists and is checked on its own.
        for (int i = 1; i < 5; i++) {
            TextView empty = tab(activity, i).findViewById(R.id.tvEmpty);
            assertEquals(View.VISIBLE, empty.getVisibility());
            assertTrue(empty.getText().length() > 0);
        }
        RecyclerView playlists = tab(activity, 0).findViewById(R.id.list);
        // Even an empty library shows two playlist rows.
        assertEquals(2, playlists.getAdapter().getItemCount());
    }

    /** An empty tab load that ends after the user has left the screen finds no context there. */
    @Test
    public void aLoadThatEndsAfterTheScreenIsLeftIsDropped() throws Exception {
        ActivityController<?> controller = AppHost.start(music, null);
        List<Runnable> later = new ArrayList<>();
        // Loads are now queued instead of run, so they can be released only after the activity is
        // destroyed.
        ShadowPausedAsyncTask.overrideExecutor(later::add);
        ((ActivityMain) controller.get()).reload();
        controller.pause().stop().destroy();
        // The test passes if these late loads and their posted results throw nothing; it makes no
        // assertion.
        for (Runnable load : later) { load.run(); }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theMinimumLengthSetInSettingsReloadsTheLists() throws Exception {
        MediaDbHelperTest.files(music);
        ActivityMain activity = start();
        RecyclerView albums = tab(activity, 1).findViewById(R.id.list);
        // Two albums pass the default minimum length; after the minimum is set to 0, a third
        // appears.
        assertEquals(2, albums.getAdapter().getItemCount());
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_settings, 0);
        // Runs the main-looper tasks that fall due within the next two seconds, so the settings
        // fragment is in place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fr_container);
        Preference minimum = settings.findPreference("p_s_min_ms");
        // Opening the preference through its click listener shows a dialog, picked up below as the
        // latest one.
        minimum.getOnPreferenceClickListener().onPreferenceClick(minimum);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextInputLayout) dialog.findViewById(R.id.edit_field_lay)).getEditText().setText("0");
        dialog.findViewById(R.id.bPositive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, albums.getAdapter().getItemCount());
    }

    @Test
    public void mediaStorePlaylistsAreImported() throws Exception {
        MediaDbHelperTest.files(music);
        ActivityMain activity = start();
        MediaDbHelper db = MediaDbHelper.getInstance(activity);
        final boolean[] done = { false };
        // The callback flips done only when the import ends, which the positive-button click below
        // brings about synchronously.
        db.importPlaylists(activity, () -> done[0] = true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView items = dialog.findViewById(R.id.list);
        // Clicking row 0 selects the first MediaStore playlist offered.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        dialog.findViewById(R.id.bPositive).performClick();
        assertTrue(done[0]);
        List<PlaylistInfo> infos = db.getPlaylistInfos(true);
        // Index 2 follows the two rows an empty library already has; the imported Mix holds two
        // songs.
        assertEquals("Mix", infos.get(2).name);
        assertEquals(2, infos.get(2).count);
    }

    @Test
    public void anAlbumRowShowsTheCoverOfItsFile() throws Exception {
        File a1 = TestAudio.mp3(new File(music, "A"), "a1.mp3", 30, "One", "Art1", "Alb1");
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        TestAudio.cover(a1, red);
        ActivityMain activity = start();
        RecyclerView list = tab(activity, 1).findViewById(R.id.list);
        ImageView icon = list.getChildAt(0).findViewById(R.id.icon);
        // Glide decodes on its own threads and fades the cover in over the placeholder.
        Bitmap shown = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // Polls up to 100 times, 50 ms apart, redrawing the current drawable each time, because
        // the fade-in leaves the centre pixel blended until it ends.
        for (int i = 0; i < 100 && shown.getPixel(20, 20) != Color.RED; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            icon.getDrawable().setBounds(0, 0, 40, 40);
            icon.getDrawable().draw(new Canvas(shown));
        }
        assertEquals(Color.RED, shown.getPixel(20, 20));
    }

    @Test
    public void aFolderUncheckedInTheFolderDialogIsExcluded() throws Exception {
        String root = MediaDbHelperTest.files(music).getPath() + "/";
        ActivityMain activity = start();
        MediaDbHelper db = MediaDbHelper.getInstance(activity);
        db.editExcludedDirs(activity, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView items = dialog.findViewById(R.id.list);
        // Clicking row 1 unchecks that folder; the stored dirs then read the root plus B/, wrapped
        // in newlines.
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
        dialog.findViewById(R.id.bPositive).performClick();
        assertEquals("\n" + root + "B/\n", Settings2.getDirs(activity));
        // Three songs remain once folder B is excluded.
        assertEquals(3, db.querySongsByPath((String) null).size());
    }
}
