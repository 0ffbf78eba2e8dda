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

import com.belsatec.imusic.mp3.player.list.ArtistAdapter;
import com.belsatec.imusic.mp3.player.list.ArtistInfo;
import com.belsatec.imusic.mp3.player.list.DividerItemDecoration;
import com.belsatec.imusic.mp3.player.model.LyricLine;
import com.belsatec.imusic.mp3.player.storage.ThemeColors;

import java.util.List;

/**
 * Artist list loaded in the background. needsReload marks the data as stale, and pendingLoad holds
 * a load requested while no context was available.
 */
public class ArtistListFragment extends android.support.v4.app.Fragment {
  private ArtistAdapter adapter;
  private TextView emptyView;
  private boolean needsReload = true;
  private boolean pendingLoad = false;

  public static ArtistListFragment newInstance(int paramInt) {
    return new ArtistListFragment();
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
    ArtistInfo localArtistInfo = adapter.getItem(paramInt);
    // Type code 3 marks an artist request. The same 3 is passed to getSelectedIds, so the two must
    // stay in step.
    return new LyricLine(localArtistInfo.id, 3, localArtistInfo.name, null);
  }

  private void onItemClick(int paramInt) {
    ((ActivityMain)getActivity()).playFromRequest(buildItem(paramInt));
  }

  private void onItemLongClick(int paramInt) {
    ((ActivityMain)getActivity()).showLibraryMenu(buildItem(paramInt));
  }

  private void setupList(View paramView) {
    Context localContext = getContext();
    LinearLayoutManager localLinearLayoutManager = new LinearLayoutManager(localContext);
    RecyclerView localRecyclerView = (RecyclerView)paramView.findViewById(R.id.list);
    localRecyclerView.setLayoutManager(localLinearLayoutManager);
    localRecyclerView.addItemDecoration(new DividerItemDecoration(localContext, false, ThemeColors.isLightForeground ? 268435455 : 251658240));
    this.emptyView = ((TextView)paramView.findViewById(R.id.tvEmpty));
    // The adapter outlives the view. It is created once and reused when the view is rebuilt, so
    // loaded artists survive a rebuild.
    boolean adapterCreated = this.adapter == null;
    if (adapterCreated) {
      this.adapter = new ArtistAdapter(localContext, new ArtistAdapter.OnArtistItemListener()
      {
        @Override
        public void onItemClick(View paramAnonymousView, int paramAnonymousInt) {
          ArtistListFragment.this.onItemClick(paramAnonymousInt);
        }

        @Override
        public boolean onItemLongClick(View paramAnonymousView, int paramAnonymousInt) {
          ArtistListFragment.this.onItemLongClick(paramAnonymousInt);
          // Every long press is reported as handled.
          return true;
        }
      }
      , getActivity());
      this.adapter.setHasStableIds(true);
    }
    localRecyclerView.setAdapter(this.adapter);
    long[] arrayOfLong = ((ActivityMain)getActivity()).getSelectedIds(3);
    // The returned array must hold at least two entries. Index 0 and 1 feed setSelectionIds.
    this.adapter.setSelectionIds(arrayOfLong[0], arrayOfLong[1]);
    // On a rebuilt view with data already loaded, no task will run, so the empty message and
    // progress are settled here. Otherwise applyResult does it.
    if ((!adapterCreated) && (!this.needsReload)) {
        updateEmptyView(-1);
        hideProgress(paramView);
    }
  }

  private void startLoad() {
    // Cleared before the task starts, so a repeated true call does not start a second load until
    // reload marks the data stale again.
    this.needsReload = false;
    new LoadTask().execute(MediaDbHelper.getInstance(getContext()));
  }

  private void updateEmptyView(int itemCount) {
    // A negative count means the adapter's current size is used.
    if (itemCount < 0)
      itemCount = this.adapter.getItemCount();
    if (itemCount > 0)
      this.emptyView.setVisibility(8);
    else {
      Context localContext = this.emptyView.getContext();
      String str = localContext.getString(R.string.info_nothing_here) + "\n\n" + localContext.getString(R.string.info_change_lib_settings);
      this.emptyView.setText(str);
      this.emptyView.setVisibility(0);
    }
  }

  @Override
  public void onAttach(Context paramContext) {
    super.onAttach(paramContext);
    // The deferred load runs only if the data is still stale. pendingLoad is cleared either way,
    // so it fires at most once.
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
    // Loads only when true is passed and the data is stale. With no context yet, the load waits in
    // pendingLoad.
    if ((paramBoolean) && (this.needsReload))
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

  @Override
  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
    ArtistListFragment localArtistListFragment = this;
    View localView = paramLayoutInflater.inflate(R.layout.f_recycler_with_empty, paramViewGroup, false);
    localArtistListFragment.setupList(localView);
    return localView;
  }

  private class LoadTask extends AsyncTask<MediaDbHelper, Void, List<ArtistInfo>> {
    private LoadTask() {
    }

    @Override
    protected List<ArtistInfo> doInBackground(MediaDbHelper... paramArrayOfMediaDbHelper) {
      return loadData(paramArrayOfMediaDbHelper);
    }

    @Override
    protected void onPostExecute(List<ArtistInfo> paramList) {
      applyResult(paramList);
    }

    @Override
    protected void onProgressUpdate(Void... paramArrayOfVoid) {
      onProgress(paramArrayOfVoid);
    }

    protected List<ArtistInfo> loadData(MediaDbHelper[] paramArrayOfMediaDbHelper) {
      System.nanoTime();
      // Runs on the worker thread. Only the first helper passed is used.
      return paramArrayOfMediaDbHelper[0].getArtists();
    }

    protected void applyResult(List<ArtistInfo> paramList) {
      // The result is dropped if no adapter exists. getArtists must return a non-null list because
      // its size drives the empty message.
      if (ArtistListFragment.this.adapter != null) {
        ArtistListFragment.this.hideProgress(null);
        ArtistListFragment.this.adapter.setItems(paramList);
        ArtistListFragment.this.updateEmptyView(paramList.size());
      }
    }

    @Override
    protected void onPreExecute() {
    }

    protected void onProgress(Void[] paramArrayOfVoid) {
    }

    @Override
    protected void onCancelled() {
    }
  }
}
