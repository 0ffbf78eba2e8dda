/*
 * Connects ItemTouchHelper to DraggableSongAdapter for reordering only. Long-press drag and swipe
 * are off, so a drag must be started explicitly through ItemTouchHelper.startDrag. Each move step
 * swaps rows via swapSongs, and the change from dragging to idle calls commitDrag once.
 * fromPosition and toPosition hold the last swapped pair, so a repeat of that pair is ignored.
 */
package com.belsatec.imusic.mp3.player.list;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class ReorderCallback extends ItemTouchHelper.Callback {

    private final DraggableSongAdapter adapter;

    private int dragState = ItemTouchHelper.ACTION_STATE_IDLE;

    public ReorderCallback(DraggableSongAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int interpolateOutOfBoundsScroll(RecyclerView recyclerView, int actionState, int x, int y, long timeSinceLastCheckInMs) {
        // Returns the second int argument divided by 11 with integer division, ignoring the other
        // arguments and the elapsed time; 110 gives 10.
        return x / 11;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        // Rows move left and right in a horizontal LinearLayoutManager and up and down otherwise;
        // 0 for swipe flags disables swiping.
        return makeMovementFlags(layoutManager instanceof LinearLayoutManager && ((LinearLayoutManager) layoutManager).getOrientation() == LinearLayoutManager.HORIZONTAL
                ? ItemTouchHelper.START | ItemTouchHelper.END : ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    private int fromPosition;
    private int toPosition;

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Only rows of the same view type can trade places, so a song never swaps with a header.
        if (source.getItemViewType() == target.getItemViewType()) {
            int newFrom = source.getAdapterPosition();
            int newTo = target.getAdapterPosition();
            // A call with the same pair as the last swap is skipped, because swapping it again
            // would put the rows back.
            if (newFrom != fromPosition || newTo != toPosition) {
                fromPosition = newFrom;
                toPosition = newTo;

                return adapter.swapSongs(fromPosition, toPosition);
            }
        }

        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);

        // -2 matches no adapter position, since a missing position is -1, so the first move of the
        // next drag is never skipped.
        toPosition = -2;
        fromPosition = -2;

        // Notify adapter only when movement was finished
        if (actionState == ItemTouchHelper.ACTION_STATE_IDLE && dragState == ItemTouchHelper.ACTION_STATE_DRAG)
            adapter.commitDrag();

        dragState = actionState;
    }

}
