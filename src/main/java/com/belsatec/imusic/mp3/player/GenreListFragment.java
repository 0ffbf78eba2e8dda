/*
 * Presents the library's genres as a list and passes a tapped genre to ActivityMain to play, or a
 * long-pressed one to its library menu. A background AsyncTask calls MediaDbHelper.getGenres(),
 * and its result reaches the adapter on the UI thread. needsReload and pendingLoad coordinate
 * setUserVisibleHint, onAttach, reload and startLoad: a load begins when the page is visible with
 * stale data or when reload() runs while added, and a request made before attachment waits for
 * onAttach. The adapter is kept for the fragment's lifetime, so a recreated view shows the rows
 * already loaded.
 */
package com.belsatec.imusic.mp3.player;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belsatec.imusic.mp3.player.list.DividerItemDecoration;
import com.belsatec.imusic.mp3.player.list.GenreAdapter;
import com.belsatec.imusic.mp3.player.list.GenreInfo;
import com.belsatec.imusic.mp3.player.model.LyricLine;
import com.belsatec.imusic.mp3.player.storage.ThemeColors;

import java.util.List;

public class GenreListFragment extends android.support.v4.app.Fragment {
  private GenreAdapter adapter;
  private TextView emptyView;
  /**
   * Marks the genre list as stale; startLoad clears it and reload() while detached sets it again.
   */
  private boolean needsReload = true;
  /**
   * Records a visibility request made before any context existed, for onAttach to act on.
   */
  private boolean pendingLoad = false;

  public static GenreListFragment newInstance(int sectionNumber) {
    return new GenreListFragment();
  }

  // Removes the progress indicator from the given root, or from the fragment's view when null.
  private void hideProgress(View view) {
    View rootView;
    if (view == null)
      rootView = getView();
    else
      rootView = view;
    if (rootView != null) {
      View progressView = rootView.findViewById(R.id.progress);
      // The root is cast to ViewGroup to drop the progress view; after the first removal, calls
      // find nothing.
      if (progressView != null)
        ((ViewGroup) rootView).removeView(progressView);
    }
  }

  /**
   * Request for the genre at this adapter position: id, genre type and name, path left null.
   */
  private LyricLine buildItem(int position) {
    GenreInfo genre = adapter.getItem(position);
    return new LyricLine(genre.id, MediaDbHelper.TYPE_GENRE, genre.name, null);
  }

  private void onItemClick(int position) {
    ((ActivityMain)getActivity()).playFromRequest(buildItem(position));
  }

  private void onItemLongClick(int position) {
    ((ActivityMain)getActivity()).showLibraryMenu(buildItem(position));
  }

  private void setupList(View rootView) {
    Context context = getContext();
    LinearLayoutManager layoutManager = new LinearLayoutManager(context);
    RecyclerView listView = (RecyclerView)rootView.findViewById(R.id.list);
    listView.setLayoutManager(layoutManager);
    // The divider uses one of two constants, depending on ThemeColors.isLightForeground.
    listView.addItemDecoration(new DividerItemDecoration(context, false, ThemeColors.isLightForeground ? 268435455 : 251658240));
    this.emptyView = ((TextView)rootView.findViewById(R.id.tvEmpty));
    // True only on the first view of this instance; afterwards the existing adapter and its loaded
    // items are reused.
    boolean adapterCreated = this.adapter == null;
      if (adapterCreated)
      {
          GenreListFragment.this.adapter = new GenreAdapter(context, new GenreAdapter.OnGenreItemListener()
          {
              @Override
              public void onItemClick(View view, int position) {
                  GenreListFragment.this.onItemClick(position);
              }

              @Override
              public boolean onItemLongClick(View view, int position) {
                  GenreListFragment.this.onItemLongClick(position);
                  // Reports the long press as consumed.
                  return true;
              }
          }
                  , getActivity());
          this.adapter.setHasStableIds(true);
      }
    listView.setAdapter(this.adapter);
    // Needs an ActivityMain host whose result has at least two entries; these become the adapter's
    // selection ids.
    long[] selectedIds = ((ActivityMain)getActivity()).getSelectedIds(MediaDbHelper.TYPE_GENRE);
    this.adapter.setSelectionIds(selectedIds[0], selectedIds[1]);
    // Both checks together mean a reused adapter with current data: nothing else will refresh the
    // screen, so the empty view uses the adapter count and progress is removed here.
    if (!adapterCreated) {
      if (!this.needsReload) {
        updateEmptyView(-1);
        hideProgress(rootView);
      }
    }
  }

  private void startLoad() {
    // Reset before the task starts so overlapping visibility hints cannot launch a second load;
    // every call makes a new task because an AsyncTask executes once.
    this.needsReload = false;
    new LoadTask().execute(MediaDbHelper.getInstance(getContext()));
  }

  /**
   * Negative means use the adapter's count. Zero genres show the nothing-here and library-settings
   * strings with a blank line between; more than zero hide the view.
   */
  private void updateEmptyView(int itemCount) {
    if (itemCount < 0)
      itemCount = this.adapter.getItemCount();
    if (itemCount > 0)
      this.emptyView.setVisibility(View.GONE);
    else {
      Context context = this.emptyView.getContext();
      String str = context.getString(R.string.info_nothing_here) + "\n\n" + context.getString(R.string.info_change_lib_settings);
      this.emptyView.setText(str);
      this.emptyView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Performs the load that setUserVisibleHint deferred, if the list is still stale; pendingLoad
    // is cleared regardless.
    if ((this.pendingLoad) && (this.needsReload)) {
      this.pendingLoad = false;
      startLoad();
    } else {
      this.pendingLoad = false;
      return;
    }
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    // With a context the load starts immediately; without one, MediaDbHelper cannot be obtained,
    // so pendingLoad defers it to onAttach.
    if ((isVisibleToUser) && (this.needsReload))
      if (getContext() != null) {
        startLoad();
      } else {
        // Not attached yet; load once a context is available.
        this.pendingLoad = true;
        return;
      }
  }

  public void reload() {
    // When isAdded() is false, the data is only marked stale, and the next true call or deferred attach
    // loads it.
    if (isAdded())
      startLoad();
    else {
      this.needsReload = true;
      return;
    }
  }

  public void setPlayingId(long id) {
    // A call before the first view exists is dropped, as the adapter is created in setupList.
    if (this.adapter != null) {
      this.adapter.setBackgroundId(id);
    }
  }

  public void setSelectedId(long id) {
    if (this.adapter != null) {
      this.adapter.setSelectedId(id);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.f_recycler_with_empty, container, false);
    setupList(rootView);
    return rootView;
  }

  private class LoadTask extends AsyncTask<MediaDbHelper, Void, List<GenreInfo>> {
    private LoadTask() {
    }

    @Override
    protected List<GenreInfo> doInBackground(MediaDbHelper... params) {
      return loadData(params);
    }

    @Override
    protected void onPostExecute(List<GenreInfo> genres) {
      applyResult(genres);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
      onProgress(values);
    }

    protected List<GenreInfo> loadData(MediaDbHelper[] params) {
      // Executed on the background thread against the helper passed to execute().
      return params[0].getGenres();
    }

    protected void applyResult(List<GenreInfo> genres) {
      // On the UI thread; emptyView is assigned alongside the adapter in setupList, so this check
      // guards both.
      if (GenreListFragment.this.adapter != null) {
        GenreListFragment.this.hideProgress(null);
        GenreListFragment.this.adapter.setItems(genres);
        GenreListFragment.this.updateEmptyView(genres.size());
      }
    }

    @Override
    protected void onPreExecute() {
    }

    protected void onProgress(Void[] values) {
    }

    @Override
    protected void onCancelled() {
    }
  }
}
