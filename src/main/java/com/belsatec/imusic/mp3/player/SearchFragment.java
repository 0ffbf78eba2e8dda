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
   * null means the saved state has not been read yet. setupList reads it from Settings2 only while
   * this is still null.
   */
  private String searchText = null;

  public static SearchFragment newInstance(int paramInt) {
    return new SearchFragment();
  }

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
        SearchFragment localSearchFragment = this;
        View localView = paramLayoutInflater.inflate(R.layout.f_recycler_with_empty_search, paramViewGroup, false);
        localSearchFragment.setupList(localView);
        return localView;
    }

  @Override
public void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3)
  {
  }

/**
 * Does nothing until both an adapter and a finished load exist. A null or empty filter shows every
 * folder.
 */
private void applyFilter(String paramString) {
    if ((this.adapter != null) && (this.allSongs != null)) {
        this.adapter.setFilter(paramString);
        this.adapter.setItems(filterSongs(this.allSongs, paramString));
        updateEmptyView(-1);
    }
}

@Override
public void afterTextChanged(Editable paramEditable) {
    String str = paramEditable.toString().trim();
    // The text is trimmed first, so edits that only add or remove outer spaces do not refilter.
    if (!str.equals(this.searchText)) {
        this.searchText = str;
        applyFilter(str);
    }
 }

  // Removes the progress indicator from the given root, or from the fragment's view when null.
  private void hideProgress(View paramView) {
    View localView;
    if (paramView == null)
      localView = getView();
    else
      localView = paramView;
    if (localView != null) {
      View progressView = localView.findViewById(R.id.progress);
      if (progressView != null)
        ((ViewGroup) localView).removeView(progressView);
    }
  }

  private LyricLine buildItem(int paramInt) {
    FolderInfo localFolderInfo = adapter.getItem(paramInt);
    // Folders carry no id. Type 1 with id -1 and the folder path identify the request, and the
    // same 1 selects ids in setupList.
    return new LyricLine(-1L, 1, localFolderInfo.name, localFolderInfo.path);
  }

  private void onItemClick(int paramInt) {
    ((ActivityMain)getActivity()).playFromRequest(buildItem(paramInt));
  }

  private void onItemLongClick(int paramInt) {
    ((ActivityMain)getActivity()).showLibraryMenu(buildItem(paramInt));
  }

  private void setSearchVisible(boolean paramBoolean)
  {
    View localView = getView();
    // With no view, nothing changes, not even searchVisible.
    if (localView == null)
      return;
    this.searchVisible = paramBoolean;
    updateSearchVisibility(localView);
    if (paramBoolean) {
      applyFilter(this.searchText);
      // Focus and keyboard are requested only when there is no query. An existing query is just
      // reapplied.
      if ((this.searchText == null) || (this.searchText.trim().isEmpty()))
      {
        this.searchBox.requestFocus();
        KeyboardUtils.showKeyboard(getActivity(), this.searchBox);
      }
    }
    else {
        // Hiding the search shows the full list but keeps searchText, so reopening restores the
        // same filter.
        applyFilter((String)null);
        KeyboardUtils.hideKeyboard(getActivity());
    }
  }

  private void setupList(View paramView) {
    Context localContext1 = getContext();
    LinearLayoutManager localLinearLayoutManager = new LinearLayoutManager(localContext1);
    RecyclerView localRecyclerView = (RecyclerView)paramView.findViewById(R.id.list);
    localRecyclerView.setLayoutManager(localLinearLayoutManager);
    localRecyclerView.addItemDecoration(new DividerItemDecoration(localContext1, false, ThemeColors.isLightForeground ? 268435455 : 251658240));
    this.emptyView = ((TextView)paramView.findViewById(R.id.tvEmpty));
    boolean adapterCreated = this.adapter == null;
    if (adapterCreated) {
      this.adapter = new FolderAdapter(localContext1, new FolderAdapter.OnFolderItemListener() {
        @Override
        public void onItemClick(View paramAnonymousView, int paramAnonymousInt) {
          SearchFragment.this.onItemClick(paramAnonymousInt);
        }

        @Override
        public boolean onItemLongClick(View paramAnonymousView, int paramAnonymousInt) {
          SearchFragment.this.onItemLongClick(paramAnonymousInt);
          return true;
        }
      });
      this.adapter.setHasStableIds(true);
    }
    if (this.searchText == null)
    {
        this.searchVisible = Settings2.isSearchFolders(localContext1);
        this.searchText = Settings2.getSearchFoldersQuery(localContext1);
    }
    this.searchBox = ((DEditText) paramView.findViewById(R.id.search_edittext));
    this.searchBox.setText(this.searchText);
    // The listener is added after setText, so restoring the saved query does not trigger
    // afterTextChanged.
    this.searchBox.addTextChangedListener(this);
    this.searchBox.setWatchedView(paramView);
    localRecyclerView.setAdapter(this.adapter);
    this.progressBar = ((ProgressBar) paramView.findViewById(R.id.progress));
    long[] arrayOfLong = ((ActivityMain)getActivity()).getSelectedIds(1);
    this.adapter.setSelectionIds(arrayOfLong[0], arrayOfLong[1]);
    this.clearButton = ((ImageButton)paramView.findViewById(R.id.clear_search));
    this.clearButton.setOnClickListener(this);
    this.clearButton.setOnLongClickListener(this);
    updateSearchVisibility(paramView);
    // On a rebuilt view, the progress bar is always removed, but the empty message is only updated
    // when data was already loaded.
    if (!adapterCreated) {
      if (!this.needsReload) {
        updateEmptyView(-1);
      }
      hideProgress(paramView);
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
      Context localContext = this.emptyView.getContext();
      // With search hidden or no query typed, the folder hint is shown. With a query that matches
      // nothing, only the nothing-here text is shown.
      if ((!this.searchVisible) || (this.searchBox == null) || (this.searchBox.getText().toString().trim().isEmpty()))

      {
          String str = localContext.getString(R.string.info_empty_folders) + "\n\n" + localContext.getString(R.string.info_change_lib_settings);
          this.emptyView.setText(str);
          this.emptyView.setVisibility(View.VISIBLE);
      }
      else {
          this.emptyView.setText(localContext.getString(R.string.info_nothing_here));
          this.emptyView.setVisibility(View.VISIBLE);
      }
    }
  }

  private void updateSearchVisibility(View paramView) {
    int i;
    if (this.searchVisible)
      i = View.VISIBLE;
    else
      i = View.GONE;
    paramView.findViewById(R.id.search_shadow).setVisibility(i);
    paramView.findViewById(R.id.search_layout).setVisibility(i);
  }

  @Override
  public void onAttach(Context paramContext) {
    super.onAttach(paramContext);
    if ((this.pendingLoad) && (this.needsReload)) {
      this.pendingLoad = false;
      startLoad();
    } else {
      this.pendingLoad = false;
      return;
    }
  }

  @Override
  public void setUserVisibleHint(boolean paramBoolean) {
    super.setUserVisibleHint(paramBoolean);
    if ((paramBoolean) && (this.needsReload))
      if (getContext() != null) {
        startLoad();
      } else {
        // Not attached yet; load once a context is available.
        this.pendingLoad = true;
        return;
      }
  }

  @Override
  public void onClick(View paramView)
  {
    if (paramView.getId() != R.id.clear_search) {
      return;
    }
    // A first tap clears the text, and a tap on an already empty box closes the search.
    if (searchBox.getText().length() > 0) {
        searchBox.setText("");
        return;
    }
    setSearchVisible(false);
  }

  @Override
  public boolean onLongClick(View paramView)
  {
    if (paramView.getId() != R.id.clear_search) {
      return false;
    }
    // A long press clears and closes in one step.
    this.searchBox.setText("");
    setSearchVisible(false);
    return false;
  }

  @Override
  public void onPause() {
    super.onPause();
    Settings2.setSearchFolders(getContext(), this.searchVisible, this.searchText);
  }

  public void reload() {
    if (isAdded())
      startLoad();
    else {
      this.needsReload = true;
      return;
    }
  }

  public static List<FolderInfo> filterSongs(List<FolderInfo> paramList, String paramString) {

    // Returns the same list, not a copy, when the query is null or empty. Matching is a
    // case-insensitive substring test on label using the default locale.
    if ((paramString == null) || (paramString.isEmpty()))
      return paramList;

    String str = paramString.toLowerCase();
    List<FolderInfo> localList = new ArrayList<>();
    Iterator localIterator = paramList.iterator();
    while (localIterator.hasNext()) {
      FolderInfo localFolderInfo = (FolderInfo) localIterator.next();
      if (localFolderInfo.label.toLowerCase().contains(str))
        localList.add(localFolderInfo);
    }

    return localList;
  }

  public void setPlayingId(long paramLong) {
    if (this.adapter != null) {
      this.adapter.setBackgroundId(paramLong);
    }
  }

  public void setSelectedId(long paramLong) {
    if (this.adapter != null) {
      this.adapter.setSelectedId(paramLong);
    }
  }

  public void toggleSearch() {
    setSearchVisible(!this.searchVisible);
  }

    @Override
    public void beforeTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {

    }

    /**
     * Loads folders on a worker thread, then applies the current search state to the result on
     * completion.
     */
    private class SearchLoadTask
          extends AsyncTask<MediaDbHelper, Void, List<FolderInfo>> {
    private SearchLoadTask() {
    }

    @Override
    protected List<FolderInfo> doInBackground(MediaDbHelper... paramArrayOfMediaDbHelper) {
      return loadData(paramArrayOfMediaDbHelper);
    }

    @Override
    protected void onPostExecute(List<FolderInfo> paramList) {
      applyResult(paramList);
    }

    @Override
    protected void onProgressUpdate(Void... paramArrayOfVoid) {
      onProgress(paramArrayOfVoid);
    }

    protected List<FolderInfo> loadData(MediaDbHelper[] paramArrayOfMediaDbHelper)
    {
      // Any folders mode other than 0 is passed to getFolders as true.
      boolean bool = (Settings2.getFoldersMode(SearchFragment.this.getContext()) != 0);
      System.nanoTime();
      // Stored in allSongs by applyResult, on the UI thread, so later filter changes can reuse it
      // without another load.
      List<FolderInfo> localList = paramArrayOfMediaDbHelper[0].getFolders(bool);
      long l = 0L;
      Iterator localIterator = localList.iterator();
      // Numbers folders 0, 1, 2, and so on in load order before any filtering, so a filtered item
      // still carries its position in the full list.
      while (localIterator.hasNext())
      {
        ((FolderInfo)localIterator.next()).index = l;
        l += 1L;
      }
      return localList;
    }

    protected void applyResult(List<FolderInfo> paramList) {
      SearchFragment.this.allSongs = paramList;
      if (SearchFragment.this.adapter != null) {
        hideProgress(null);
        String str = null;
        // The filter applies only while search is shown. When search is hidden, every folder is
        // shown and the adapter's filter is set to null.
        if (searchVisible) {
          paramList = SearchFragment.filterSongs(paramList, searchText);
          str = SearchFragment.this.searchText;
        }
        SearchFragment.this.adapter.setFilter(str);
        SearchFragment.this.adapter.setItems(paramList);
        SearchFragment.this.updateEmptyView(paramList.size());
      }
    }

    @Override
    protected void onCancelled() {

    }

    @Override
    protected void onPreExecute() {
    }

    protected void onProgress(Void[] paramArrayOfVoid) {
    }
  }
}
