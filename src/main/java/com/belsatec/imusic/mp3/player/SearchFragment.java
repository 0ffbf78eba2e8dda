/*
 * Shows the library's folders with an optional search bar that narrows rows by folder label, and
 * passes a chosen folder to ActivityMain for playback or its library menu. SearchLoadTask fetches
 * and numbers the folders in the background and stores them in allSongs. applyFilter,
 * afterTextChanged and setSearchVisible then rebuild the adapter's rows from allSongs without
 * querying again. A load starts when the page is visible with needsReload set or when reload()
 * runs while added, and pendingLoad carries a pre-attach request to onAttach. The clear button
 * first empties the query, then hides the bar.
 */
package com.belsatec.imusic.mp3.player;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsatec.imusic.mp3.player.list.DividerItemDecoration;
import com.belsatec.imusic.mp3.player.list.FolderAdapter;
import com.belsatec.imusic.mp3.player.list.FolderInfo;
import com.belsatec.imusic.mp3.player.model.LyricLine;
import com.belsatec.imusic.mp3.player.storage.KeyboardUtils;
import com.belsatec.imusic.mp3.player.storage.Settings2;
import com.belsatec.imusic.mp3.player.storage.ThemeColors;
import com.belsatec.imusic.mp3.player.ui.DEditText;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Folder list with a text filter. allSongs keeps the full loaded list, while the adapter shows
 * either that list or a filtered copy. Search visibility and query come from Settings2 and are
 * written back in onPause().
 */
public class SearchFragment extends android.support.v4.app.Fragment implements TextWatcher, View.OnClickListener, View.OnLongClickListener {
  private FolderAdapter adapter;
  private List<FolderInfo> allSongs;
  private ImageButton clearButton;
  private TextView emptyView;
  private ProgressBar progressBar;
  private boolean needsReload = true;
  private boolean pendingLoad = false;
  private DEditText searchBox;
  private boolean searchVisible = true;
  /**
   * null means the saved query has not been read yet; setupList reads Settings2 only then, so the
   * in-memory query survives view recreation.
   */
  private String searchText = null;

  public static SearchFragment newInstance(int sectionNumber) {
    return new SearchFragment();
  }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.f_recycler_with_empty_search, container, false);
        setupList(rootView);
        return rootView;
    }

  @Override
public void onTextChanged(CharSequence s, int start, int before, int count)
  {
  }

/**
 * Does nothing until a load has filled allSongs. A null or empty filter shows the full list, and
 * the empty view then reads the adapter's new count.
 */
private void applyFilter(String filter) {
    if ((this.adapter != null) && (this.allSongs != null)) {
        this.adapter.setFilter(filter);
        this.adapter.setItems(filterSongs(this.allSongs, filter));
        updateEmptyView(-1);
    }
}

@Override
public void afterTextChanged(Editable s) {
    // The text is trimmed before comparing, so typing a trailing space after "rock" gives "rock"
    // again and does not re-filter.
    String str = s.toString().trim();
    if (!str.equals(this.searchText)) {
        this.searchText = str;
        applyFilter(str);
    }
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
      if (progressView != null)
        ((ViewGroup) rootView).removeView(progressView);
    }
  }

  private LyricLine buildItem(int position) {
    FolderInfo folder = adapter.getItem(position);
    // Folder requests carry no id; -1 plus the folder's path identify them.
    return new LyricLine(-1L, MediaDbHelper.TYPE_FOLDER, folder.name, folder.path);
  }

  private void onItemClick(int position) {
    ((ActivityMain)getActivity()).playFromRequest(buildItem(position));
  }

  private void onItemLongClick(int position) {
    ((ActivityMain)getActivity()).showLibraryMenu(buildItem(position));
  }

  private void setSearchVisible(boolean visible)
  {
    View rootView = getView();
    // Without a view nothing changes, not even searchVisible.
    if (rootView == null)
      return;
    this.searchVisible = visible;
    updateSearchVisibility(rootView);
    if (visible) {
      applyFilter(this.searchText);
      // The current query is re-applied, and the box is focused and the keyboard opened only when
      // the query is blank.
      if ((this.searchText == null) || (this.searchText.trim().isEmpty()))
      {
        this.searchBox.requestFocus();
        KeyboardUtils.showKeyboard(getActivity(), this.searchBox);
      }
    }
    else {
        // Hiding shows the full list but leaves searchText intact, so showing the bar again
        // restores the same filter.
        applyFilter(null);
        KeyboardUtils.hideKeyboard(getActivity());
    }
  }

  private void setupList(View rootView) {
    Context context = getContext();
    LinearLayoutManager layoutManager = new LinearLayoutManager(context);
    RecyclerView listView = (RecyclerView)rootView.findViewById(R.id.list);
    listView.setLayoutManager(layoutManager);
    listView.addItemDecoration(new DividerItemDecoration(context, false, ThemeColors.isLightForeground ? 268435455 : 251658240));
    this.emptyView = ((TextView)rootView.findViewById(R.id.tvEmpty));
    boolean adapterCreated = this.adapter == null;
    if (adapterCreated) {
      this.adapter = new FolderAdapter(context, new FolderAdapter.OnFolderItemListener() {
        @Override
        public void onItemClick(View view, int position) {
          SearchFragment.this.onItemClick(position);
        }

        @Override
        public boolean onItemLongClick(View view, int position) {
          SearchFragment.this.onItemLongClick(position);
          return true;
        }
      });
      this.adapter.setHasStableIds(true);
    }
    if (this.searchText == null)
    {
        this.searchVisible = Settings2.isSearchFolders(context);
        this.searchText = Settings2.getSearchFoldersQuery(context);
    }
    this.searchBox = ((DEditText) rootView.findViewById(R.id.search_edittext));
    // The text is set before the watcher is added, so restoring the query does not trigger
    // afterTextChanged.
    this.searchBox.setText(this.searchText);
    this.searchBox.addTextChangedListener(this);
    this.searchBox.setWatchedView(rootView);
    listView.setAdapter(this.adapter);
    this.progressBar = ((ProgressBar) rootView.findViewById(R.id.progress));
    long[] selectedIds = ((ActivityMain)getActivity()).getSelectedIds(MediaDbHelper.TYPE_FOLDER);
    this.adapter.setSelectionIds(selectedIds[0], selectedIds[1]);
    this.clearButton = ((ImageButton)rootView.findViewById(R.id.clear_search));
    this.clearButton.setOnClickListener(this);
    this.clearButton.setOnLongClickListener(this);
    updateSearchVisibility(rootView);
    // For a reused adapter the progress view is always removed, while the empty view is refreshed
    // only when no reload is pending.
    if (!adapterCreated) {
      if (!this.needsReload) {
        updateEmptyView(-1);
      }
      hideProgress(rootView);
    }
  }

  private void startLoad() {
    this.needsReload = false;
    new SearchLoadTask().execute(MediaDbHelper.getInstance(getContext()));
  }

  private void updateEmptyView(int itemCount)
  {
    if (itemCount < 0)
      itemCount = this.adapter.getItemCount();
    if (itemCount > 0)
      this.emptyView.setVisibility(View.GONE);
    else {
      Context context = this.emptyView.getContext();
      // With the bar hidden or a blank query, the folder list itself is empty, so the
      // library-settings hint is added; otherwise the query simply matched nothing.
      if ((!this.searchVisible) || (this.searchBox == null) || (this.searchBox.getText().toString().trim().isEmpty()))

      {
          String str = context.getString(R.string.info_empty_folders) + "\n\n" + context.getString(R.string.info_change_lib_settings);
          this.emptyView.setText(str);
          this.emptyView.setVisibility(View.VISIBLE);
      }
      else {
          this.emptyView.setText(context.getString(R.string.info_nothing_here));
          this.emptyView.setVisibility(View.VISIBLE);
      }
    }
  }

  private void updateSearchVisibility(View view) {
    int i;
    if (this.searchVisible)
      i = View.VISIBLE;
    else
      i = View.GONE;
    // The bar and its shadow are shown or hidden together.
    view.findViewById(R.id.search_shadow).setVisibility(i);
    view.findViewById(R.id.search_layout).setVisibility(i);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The deferred load runs only if data is still stale; pendingLoad is cleared either way.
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
    // Without a context MediaDbHelper cannot be obtained, so a visible page with stale data defers
    // its load to onAttach.
    if ((isVisibleToUser) && (this.needsReload))
      if (getContext() != null) {
        startLoad();
      } else {
        // Not attached yet; load once a context is available.
        this.pendingLoad = true;
        return;
      }
  }

  @Override
  public void onClick(View view)
  {
    if (view.getId() != R.id.clear_search) {
      return;
    }
    // A tap with text clears it, which reaches afterTextChanged and re-filters to the full list; a
    // tap on an empty box hides the bar.
    if (searchBox.getText().length() > 0) {
        searchBox.setText("");
        return;
    }
    setSearchVisible(false);
  }

  @Override
  public boolean onLongClick(View view)
  {
    if (view.getId() != R.id.clear_search) {
      return false;
    }
    // A long press clears and hides in one step.
    this.searchBox.setText("");
    setSearchVisible(false);
    return false;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saves bar state and query so that setupList can restore them for a new fragment instance.
    Settings2.setSearchFolders(getContext(), this.searchVisible, this.searchText);
  }

  public void reload() {
    // Loads at once when added, even if not visible; otherwise only marks the data stale for the
    // next visible hint or deferred attach.
    if (isAdded())
      startLoad();
    else {
      this.needsReload = true;
      return;
    }
  }

  public static List<FolderInfo> filterSongs(List<FolderInfo> folders, String filter) {

    // A null or empty filter returns the same list object, not a copy.
    if ((filter == null) || (filter.isEmpty()))
      return folders;

    String str = filter.toLowerCase();
    List<FolderInfo> matches = new ArrayList<>();
    Iterator iterator = folders.iterator();
    while (iterator.hasNext()) {
      FolderInfo folder = (FolderInfo) iterator.next();
      // Case-insensitive substring match on label, keeping input order: the filter "Rock" matches
      // the label "Classic rock".
      if (folder.label.toLowerCase().contains(str))
        matches.add(folder);
    }

    return matches;
  }

  public void setPlayingId(long id) {
    // Ignored until setupList has created the adapter.
    if (this.adapter != null) {
      this.adapter.setBackgroundId(id);
    }
  }

  public void setSelectedId(long id) {
    if (this.adapter != null) {
      this.adapter.setSelectedId(id);
    }
  }

  public void toggleSearch() {
    // Flips the bar's visibility; does nothing when the fragment has no view.
    setSearchVisible(!this.searchVisible);
  }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    private class SearchLoadTask
          extends AsyncTask<MediaDbHelper, Void, List<FolderInfo>> {
    private SearchLoadTask() {
    }

    @Override
    protected List<FolderInfo> doInBackground(MediaDbHelper... params) {
      return loadData(params);
    }

    @Override
    protected void onPostExecute(List<FolderInfo> folders) {
      applyResult(folders);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
      onProgress(values);
    }

    protected List<FolderInfo> loadData(MediaDbHelper[] params)
    {
      // Any nonzero folders mode sets the flag passed to getFolders.
      boolean subdirCounts = (Settings2.getFoldersMode(SearchFragment.this.getContext()) != 0);
      // Stored in allSongs by applyResult, on the UI thread, so later filter changes can reuse it
      // without another load.
      List<FolderInfo> folders = params[0].getFolders(subdirCounts);
      long index = 0L;
      Iterator iterator = folders.iterator();
      // Folders are numbered 0, 1, 2 and so on in load order, so each keeps its full-list position
      // inside a filtered copy: filtering three folders down to the last leaves its index at 2.
      while (iterator.hasNext())
      {
        ((FolderInfo)iterator.next()).index = index;
        index += 1L;
      }
      return folders;
    }

    protected void applyResult(List<FolderInfo> folders) {
      // Kept even when the adapter is null, so later filter changes have data to work from.
      SearchFragment.this.allSongs = folders;
      if (SearchFragment.this.adapter != null) {
        hideProgress(null);
        String str = null;
        // The query applies only while the bar is shown; with the bar hidden, the adapter gets the
        // full list and a null filter.
        if (searchVisible) {
          folders = SearchFragment.filterSongs(folders, searchText);
          str = SearchFragment.this.searchText;
        }
        SearchFragment.this.adapter.setFilter(str);
        SearchFragment.this.adapter.setItems(folders);
        // The count is the filtered size, so a query with no matches shows only the nothing-here
        // text.
        SearchFragment.this.updateEmptyView(folders.size());
      }
    }

    @Override
    protected void onCancelled() {

    }

    @Override
    protected void onPreExecute() {
    }

    protected void onProgress(Void[] values) {
    }
  }
}
