/*
 * Tracks which list positions are selected and whether selection mode is active. Mode turns on
 * with the first selection and off when the last one is removed, unless locked, which keeps it on
 * even with nothing selected. SparseBooleanArray keeps its keys sorted, so the first and last
 * selected positions are its first and last keys.
 */
package com.belsatec.imusic.mp3.player.list;

import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

public class SelectionManager {

    public interface SelectionListener {
        void onSelectionChanged(boolean finished, int count);
    }

    private boolean active = false;
    private SparseBooleanArray selectedPositions = new SparseBooleanArray();
    private boolean locked = false;

    public void setSelectionLocked(boolean locked) {
        this.locked = locked;
        // Locking switches the mode on; unlocking leaves active unchanged until the next toggle or
        // clear.
        if (locked)
            active = true;
    }

    public boolean isSelectionLocked() {
        return locked;
    }

    public boolean isActive() {
        return active;
    }

    public void toggleSelection(int pos) {
        if (active) {
            // Deleting rather than storing false keeps size() equal to the number of selected
            // positions.
            if (selectedPositions.get(pos)) {
                selectedPositions.delete(pos);
                if (!locked && selectedPositions.size() == 0)
                    active = false;
            }
            else
                selectedPositions.put(pos, true);
        }
        else {
            selectedPositions.put(pos, true);
            active = true;
        }
    }

    public boolean isSelected(int pos) {
        return selectedPositions.get(pos);
    }

    public List<Integer> getSelectedPositions() {
        List<Integer> items = new ArrayList<>();
        for (int i = 0; i < selectedPositions.size(); i++)
            items.add(selectedPositions.keyAt(i));

        return items;
    }

    public int getSelectedCount() {
        return selectedPositions.size();
    }

    public int getFirstSelected() {
        // The lowest selected position; call only when hasSelection is true.
        return selectedPositions.keyAt(0);
    }

    public int getLastSelected() {
        return selectedPositions.keyAt(selectedPositions.size() - 1);
    }

    public boolean hasSelection() {
        return selectedPositions.size() > 0;
    }

    /**
     * Adds the position without a toggle, so calling it twice leaves it selected.
     */
    public void select(int pos) {
        active = true;
        selectedPositions.put(pos, true);
    }

    public void clearSelection() {
        selectedPositions.clear();
        // A locked manager stays active after clearing.
        if (!locked)
            active = false;
    }
}
