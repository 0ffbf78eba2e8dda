/*
 * Base fragment that inflates the shared recycler-with-empty layout, keeps its empty-text view,
 * and runs the setupViews hook before returning the view.
 */
package com.belsatec.imusic.mp3.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class EmptyStateFragment extends android.support.v4.app.Fragment {
  /**
   * String resource shown when the list is empty; -1 is not a valid resource, so it must be set
   * before updateEmptyState runs with no items.
   */
  protected int emptyTextRes = -1;
  protected TextView emptyView;

  @Override
  public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
    View view = layoutInflater.inflate(R.layout.f_recycler_with_empty, viewGroup, false);
    this.emptyView = (TextView) view.findViewById(R.id.tvEmpty);
    setupViews(view);
    return view;
  }

  protected void setupViews(View view) {}

  protected void updateEmptyState(int itemCount) {
    if (itemCount > 0)
      this.emptyView.setVisibility(View.GONE);
    else {
      this.emptyView.setText(this.emptyTextRes);
      this.emptyView.setVisibility(View.VISIBLE);
    }
  }
}
