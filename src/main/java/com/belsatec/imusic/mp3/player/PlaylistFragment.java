/*
 * Lists the saved playlists in a RecyclerView, loading them off the main thread with an AsyncTask
 * that queries MediaDbHelper. A tap plays the playlist and a long press opens its menu, both
 * through ActivityMain. The flags needsReload and loadPending tie loading to visibility and
 * attachment: setUserVisibleHint starts a load when the page becomes visible with stale data, and
 * if no Context exists yet, onAttach runs the deferred load. refresh() either loads at once or
 * marks the data stale. The adapter outlives view recreation, so an unchanged list is redrawn
 * without querying again.
 */
package com.belsatec.imusic.mp3.player;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.belsatec.imusic.mp3.player.list.DividerItemDecoration;
import com.belsatec.imusic.mp3.player.list.PlaylistAdapter;
import com.belsatec.imusic.mp3.player.model.LyricLine;
import com.belsatec.imusic.mp3.player.model.PlaylistInfo;
import com.belsatec.imusic.mp3.player.storage.ThemeColors;

import java.util.List;

public class PlaylistFragment extends EmptyStateFragment {

    /**
     * Starts true so the first time the page is shown triggers a load; it is cleared when a load
     * starts, not when it finishes.
     */
    private boolean needsReload = true;
    /**
     * Set when visibility arrives before the fragment has a Context, so onAttach knows to run the
     * load it missed.
     */
    private boolean loadPending = false;
    private PlaylistAdapter adapter;

    public static PlaylistFragment newInstance(int sectionNumber) {
        return new PlaylistFragment();
    }

    @Override
    protected void setupViews(View rootView) {
        Context context = getContext();
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);

        RecyclerView listView = (RecyclerView) rootView.findViewById(R.id.list);
        listView.setLayoutManager(layoutManager);
        // Dividers are white when the foreground is light and black otherwise, both with an alpha
        // of only 0x0f.
        listView.addItemDecoration(new DividerItemDecoration(context, false, ThemeColors.isLightForeground ? 0x0fffffff : 0x0f000000));

        emptyTextRes = R.string.info_empty_playlists;

        // The adapter is built only once, so its items and click listener survive the view being
        // destroyed and recreated.
        boolean isNewAdapter = adapter == null;
        if (isNewAdapter) {
            adapter = new PlaylistAdapter(context, new PlaylistAdapter.OnPlaylistItemListener() {
                @Override
                public void onItemClick(View view, int position) {
                    playPlaylist(position);
                }

                @Override
                public boolean onItemLongClick(View view, int position) {
                    openPlaylistDetails(position);
                    return true;
                }
            });
            adapter.setHasStableIds(true);
        }
        listView.setAdapter(adapter);

        // The activity's selection for playlists is reapplied on every view creation, because the
        // adapter may have been created for an earlier view.
        long[] selectedIds = ((ActivityMain) getActivity()).getSelectedIds(MediaDbHelper.TYPE_PLAYLIST);
        adapter.setSelectionIds(selectedIds[0], selectedIds[1]);

        // With a reused adapter and fresh data no load task will run, so the empty state and
        // progress view must be settled here; otherwise showPlaylists does it when the task
        // finishes.
        if (!isNewAdapter && !needsReload) {
            updateEmptyState(adapter.getItemCount());
            hideProgress(rootView);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && needsReload) {
            if (getContext() != null) {
                loadPlaylists();
            } else {
                loadPending = true;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The flag is cleared first so the deferred load runs only once; needsReload is checked
        // again because a load may have begun in the meantime.
        if (loadPending) {
            loadPending = false;
            if (needsReload) {
                loadPlaylists();
            }
        }
    }

    /**
     * A null argument falls back to getView(). The root is cast to ViewGroup to remove the child. Once
     * the child is gone, later calls find nothing and do nothing.
     */
    private void hideProgress(View view) {
        View rootView = view == null ? getView() : view;
        if (rootView != null) {
            View progressView = rootView.findViewById(R.id.progress);
            if (progressView != null) {
                ((ViewGroup) rootView).removeView(progressView);
            }
        }
    }

    /**
     * Loads at once when isAdded() is true. Otherwise only marks the data stale, and the next
     * setUserVisibleHint(true) loads it.
     */
    public void refresh() {
        if (isAdded()) {
            loadPlaylists();
        } else {
            needsReload = true;
        }
    }

    private void loadPlaylists() {
        // Cleared before the task starts, so further visibility changes during the query do not
        // start a second task.
        this.needsReload = false;
        new LoadPlaylistsTask().execute(MediaDbHelper.getInstance(getContext()));
    }

    private void playPlaylist(int position) {
        ((ActivityMain) getActivity()).playFromRequest(toPlaylistItem(position));
    }

    private void openPlaylistDetails(int position) {
        PlaylistInfo playlist = adapter.getItem(position);
        ((ActivityMain) getActivity()).showPlaylistMenu(playlist);
    }

    private LyricLine toPlaylistItem(int position) {
        PlaylistInfo playlist = adapter.getItem(position);
        // Turns the row into a play request carrying the playlist id, the playlist type constant
        // and its name.
        return new LyricLine(playlist.id, MediaDbHelper.TYPE_PLAYLIST, playlist.name, null);
    }

    public void highlightPlaylist(long playlistId) {
        // Does nothing until setupViews has created the adapter.
        if (adapter != null) {
            adapter.setSelectedId(playlistId);
        }
    }

    public void unhighlightPlaylist(long playlistId) {
        if (adapter != null) {
            adapter.setBackgroundId(playlistId);
        }
    }

    private class LoadPlaylistsTask extends AsyncTask<MediaDbHelper, Void, List<PlaylistInfo>> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<PlaylistInfo> doInBackground(MediaDbHelper... params) {
            return queryPlaylists(params);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            onProgress(values);
        }

        @Override
        protected void onPostExecute(List<PlaylistInfo> playlists) {
            showPlaylists(playlists);
        }

        @Override
        protected void onCancelled() {
        }

        protected List<PlaylistInfo> queryPlaylists(MediaDbHelper... params) {
            return params[0].getPlaylistInfos(true);
        }

        protected void onProgress(Void... values) {
        }

        protected void showPlaylists(List<PlaylistInfo> playlists) {
            // A null adapter means no view was ever set up, so the result is dropped;
            // hideProgress(null) falls back to getView().
            if (adapter != null) {
                hideProgress(null);
                adapter.setItems(playlists);
                updateEmptyState(playlists.size());
            }
        }
    }
}
