/*
 * Supplies the main screen's five pages to a FragmentPagerAdapter, creating one list or search
 * fragment for each position. A parallel static icon array lets other code label each position.
 */
package com.belsatec.imusic.mp3.player.ui;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.belsatec.imusic.mp3.player.AlbumListFragment;
import com.belsatec.imusic.mp3.player.ArtistListFragment;
import com.belsatec.imusic.mp3.player.GenreListFragment;
import com.belsatec.imusic.mp3.player.PlaylistFragment;
import com.belsatec.imusic.mp3.player.R;
import com.belsatec.imusic.mp3.player.SearchFragment;

public class MainPagerAdapter extends FragmentPagerAdapter   {
    private Context context;

    /**
     * The base adapter calls getItem to create each page's fragment when it needs one.
     */
    public MainPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    @Override
    public int getCount() {
        // The page count follows pageIcons, so its length must match the cases handled in getItem().
        return pageIcons.length;
    }

    @Override
    public Fragment getItem(int j) {
        // Each fragment receives its own position. Positions outside 0 to 4 match no case and
        // return null.
        Fragment fragment = null;

        switch (j) {
            case 0:
                fragment = PlaylistFragment.newInstance(j);
                break;

            case 1:
                fragment = AlbumListFragment.newInstance(j);
                break;

            case 2:
                fragment = ArtistListFragment.newInstance(j);
                break;

            case 3:
                fragment = GenreListFragment.newInstance(j);
                break;

            case 4:
                fragment = SearchFragment.newInstance(j);
                break;

        }


        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Every position gets an empty title.
        return "";
    }

    /**
     * Entry order must match the fragment order in getItem(): playlist, album, artist, genre, search.
     */
    public static final int[] pageIcons = new int[]{
            R.drawable.g_playlist2,
            R.drawable.g_album_24,
            R.drawable.g_artist,
            R.drawable.g_audiotrack_24,
            R.drawable.g_folder_24
    };

}
