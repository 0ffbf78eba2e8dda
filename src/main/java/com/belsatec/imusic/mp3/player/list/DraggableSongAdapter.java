/*
 * Shows songs in a RecyclerView, optionally grouped under header rows, with multi-selection, one
 * highlighted song and drag reordering. It keeps two lists: songs is the caller's list, and
 * displayedItems is songs plus header rows (Songs with negative ids) inserted when groupMode is 1
 * to 4. View positions index displayedItems, and findGroupStart maps them to indices in songs.
 * Because swapSongs swaps the same index in both lists, starting a drag in a grouped list first
 * rebuilds it without headers. ReorderCallback calls swapSongs for each step and commitDrag at the
 * end, which moves the highlight and reports the move to the selection listener, which must also
 * be a DragListener.
 */
package com.belsatec.imusic.mp3.player.list;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.belsatec.imusic.mp3.player.ActivityMain;
import com.belsatec.imusic.mp3.player.MediaDbHelper;
import com.belsatec.imusic.mp3.player.R;
import com.belsatec.imusic.mp3.player.model.Song;
import com.belsatec.imusic.mp3.player.storage.ThemeColors;
import com.belsatec.imusic.mp3.player.storage.TimeFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DraggableSongAdapter extends RecyclerView.Adapter<DraggableSongAdapter.DraggableViewHolder> {

    /**
     * Holds one row: viewType 0 is a group header with title, count and background only, and any
     * other type is a song row that handles clicks, long clicks and drag touches.
     */
    public class DraggableViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {

        int viewType;

        TextView titleView;
        TextView artistView;
        TextView amountView;
        View dragHandle;

        public FrameLayout background;
        ImageView coverView;

        long songId;
        long albumId;

        boolean moved = false;
        float touchStartY;

        public DraggableViewHolder(View itemView, int viewType) {
            super(itemView);

            this.viewType = viewType;

            // A header row looks up only the three views its layout has; artistView, coverView and
            // dragHandle stay null, and no listeners are attached, so header rows never receive
            // clicks.
            if (viewType == 0) {
                titleView = (TextView) itemView.findViewById(R.id.text);
                amountView = (TextView) itemView.findViewById(R.id.amount);
                background = (FrameLayout) itemView.findViewById(R.id.for_bg);
            }
            else {
                titleView = (TextView) itemView.findViewById(R.id.song_title);
                artistView = (TextView) itemView.findViewById(R.id.song_artist);
                amountView = (TextView) itemView.findViewById(R.id.song_duration);
                background = (FrameLayout) itemView.findViewById(R.id.for_bg);
                coverView = (ImageView) itemView.findViewById(R.id.song_cover);

                dragHandle = itemView.findViewById(R.id.drag);
                if (!ThemeColors.isLightForeground) {
                    dragHandle.setBackgroundResource(R.drawable.g_menu_b_36);
                }

                // Reads the layout's default text colours once, from the first song row created,
                // into fields shared by the adapter; 0 means not yet read.
                if (normalTitleColor == 0) {
                    normalTitleColor = titleView.getCurrentTextColor();
                    normalAmountColor = amountView.getCurrentTextColor();
                }

                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);

                // The touch listener is on the cover image, so the cover is where a drag starts;
                // the row itself handles clicks.
                coverView.setOnTouchListener(this);

                initialize();
            }
        }

        private void initialize() {}

        @Override
        public void onClick(View view) {
            int pos = getAdapterPosition();
            if (pos >= 0) {
                // While selection mode is active, a tap toggles this row and reports finished as
                // true once the last selected row is cleared. Otherwise the tap goes to the
                // listener.
                if (selection.isActive()) {
                    selection.toggleSelection(pos);
                    updateBackground();

                    int count = selection.getSelectedCount();
                    selectionListener.onSelectionChanged(count == 0, count);
                }
                else {
                    // Converts the displayed position to the song's index in songs, which is what
                    // the listener receives.
                    pos = findGroupStart(pos);
                    listener.onItemClick(view, pos);
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            boolean consumed = false;

            int pos = getAdapterPosition();
            if (pos >= 0) {
                // When selection is not locked, a long press only starts selection mode with this
                // row selected; while a selection is already active it is ignored and not
                // consumed. When locked, it is always forwarded to the listener.
                if (!selection.isSelectionLocked()) {
                    if (!selection.isActive()) {
                        selection.toggleSelection(pos);
                        updateBackground();

                        pos = findGroupStart(pos);
                        listener.onItemLongClick(view, pos);

                        int count = selection.getSelectedCount();
                        selectionListener.onSelectionChanged(true, count);

                        consumed = true;
                    }
                }
                else {
                    pos = findGroupStart(pos);
                    listener.onItemLongClick(view, pos);

                    consumed = true;
                }
            }

            return consumed;
        }

        public void updateBackground() {
            int pos = getAdapterPosition();
            if (pos >= 0) {
                int color;
                // Header rows get a fixed translucent shade. Selected song rows alternate two
                // theme tints by even or odd position, the row holding selectedId gets a lighter
                // shade, and any other row is cleared. Selection is checked first, so a selected
                // highlighted row shows the tint.
                if (viewType == 0) {
                    color = 0x21000000;
                }
                else {
                    if (selection.isSelected(pos))
                        color = (pos % 2 == 0) ? ThemeColors.themeTintLow : ThemeColors.themeTintHigh;
                    else if (selectedId == songId)
                        color = 0x33000000;
                    else
                        color = 0;
                }

                background.setBackgroundColor(color);
                if (viewType == 0)
                    ;
            }
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // With dragging off the event is not consumed.
            if (!dragEnabled)
                return false;

            switch (motionEvent.getActionMasked()) {
                // ACTION_DOWN must be consumed for later MOVE events of the gesture to arrive
                // here. Raw Y is screen-relative, so the row moving during the drag does not shift
                // the measured distance.
                case MotionEvent.ACTION_DOWN: {
                    touchStartY = motionEvent.getRawY();
                    moved = false;

                    return true;
                }

                case MotionEvent.ACTION_MOVE :
                    // Once the gesture has started a drag, every later move is swallowed.
                    if (moved)
                        return true;
                    // Start dragging once the finger has moved vertically
                    if (Math.abs(motionEvent.getRawY() - touchStartY) > 10) {
                        // In a grouped list, passing the 10-pixel threshold does not start a drag.
                        // Instead the list is rebuilt without headers (groupMode -1) and scrolled
                        // to keep the top song in view. moved stays false, so a later move event
                        // takes the drag branch.
                        if (groupMode == 1
                                || groupMode == 2
                                || groupMode == 4
                                || groupMode == 3) {
                            // Grouped list: show it ungrouped first
                            RecyclerView.LayoutManager layoutManager = listener.getRecyclerView().getLayoutManager();
                            int firstPos = ((LinearLayoutManager)layoutManager).findFirstVisibleItemPosition();

                            // Taken before regrouping: findGroupStart maps the grouped display
                            // index to the song's index, which becomes its display index once the
                            // headers are gone.
                            int scrollTo = findGroupStart(firstPos);
                            // The ungrouped view lasts until setSongs or updateSongs reads the
                            // mode from the activity again.
                            groupMode = -1;

                            regroupSongs(songs);
                            notifyDataSetChanged();
                            updateSelectedPosition();
                            if (listener != null)
                                listener.onSelectionChanged(songs.isEmpty());
                            listener.getRecyclerView().scrollToPosition(scrollTo);
                        } else {
                            // Setting moved makes later moves return early. The selection listener
                            // is cast to DragListener here, so it must implement that interface.
                            moved = true;
                            ((DragListener)selectionListener).onStartDrag(this);
                        }
                    }
                    break;
            }

            return false;
        }
    }

    private int overlayColor = 0xaa000000;

    /**
     * -1 means ungrouped; 1 to 4 choose the grouping key in regroupSongs (artist, path, track
     * number plus path, coverPath).
     */
    private int groupMode = -1;
    /**
     * Compared with 2 and 3 in onBindViewHolder to leave the path or the artist out of a song
     * row's subtitle.
     */
    private int displayMode;

    private int highlightIndex = -1;

    /**
     * Default title and amount colours of a song row, filled in by the first song holder; 0 means
     * not yet read.
     */
    private int normalTitleColor = 0;
    private int normalAmountColor = 0;

    /**
     * Selection keys are positions in displayedItems, not indices into songs.
     */
    private SelectionManager selection = new SelectionManager();

    private boolean dragEnabled = true;

    private DraggableAdapterListener listener;
    private SelectionManager.SelectionListener selectionListener;

    private final RequestManager requestManager;

    /**
     * songs holds the caller's list by reference, and swapSongs reorders it in place;
     * displayedItems is rebuilt by regroupSongs.
     */
    private List<Song> songs = new ArrayList<>();
    private List<Song> displayedItems = new ArrayList<>();
    /**
     * True when displayedItems has no header rows, either because grouping is off or because a
     * list forming a single group had its only header removed.
     */
    private boolean groupsHidden = false;

    private ActivityMain activity;

    /**
     * Id and display position of the highlighted song; -1 means none.
     */
    private long selectedId = -1;
    private int selectedPosition = -1;

    public DraggableSongAdapter(DraggableAdapterListener songClickListener, SelectionManager.SelectionListener selectionListener, Activity activity) {
        this.listener = songClickListener;
        this.selectionListener = selectionListener;

        // The cast requires an ActivityMain, which supplies the group mode in setSongs and
        // updateSongs.
        this.activity = (ActivityMain) activity;

        // Glide.with(activity) ties the cover image loads to the activity's lifecycle.
        this.requestManager = Glide.with(activity);
    }

    public void setDragEnabled(boolean dragEnabled, boolean refresh) {
        this.dragEnabled = dragEnabled;
        if (refresh)
            notifyDataSetChanged();
    }

    public void setSongs(List<Song> songs, int displayMode) {
        this.groupMode = activity.getGroupMode();
        this.displayMode = displayMode;
        regroupSongs(songs);

        selectedId = -1;
        selectedPosition = -1;

        // Selection positions refer to the old rows, so any selection is cleared and reported as
        // finished with a count of 0.
        if (selection.hasSelection()) {
            selection.clearSelection();
            selectionListener.onSelectionChanged(true, 0);
        }

        notifyDataSetChanged();
        if (listener != null)
            listener.onSelectionChanged(songs.isEmpty());
    }

    /**
     * Unlike setSongs, keeps selectedId and the multi-selection. updateSelectedPosition runs after
     * the rebuild to find the highlighted song in the new displayedItems.
     */
    public void updateSongs(List<Song> songs, int displayMode) {
        this.groupMode = activity.getGroupMode();
        this.displayMode = displayMode;
        regroupSongs(songs);

        notifyDataSetChanged();
        updateSelectedPosition();
        if (listener != null)
            listener.onSelectionChanged(songs.isEmpty());
    }

    /**
     * For a song row, returns that song's index in songs; for a header row, returns pos unchanged;
     * returns -1 if the id is not found. Example: displayedItems [H-1, A, B, H-2, C] with songs
     * [A, B, C] maps 4 to 2 and 1 to 0.
     */
    private int findGroupStart(int pos) {
        long groupId = displayedItems.get(pos).id;
        if (groupId >= 0) {
            // A song's index in songs is never above its display index, because headers only add
            // rows before it. The search therefore starts there, clamped to the last song, and
            // walks backwards.
            if (pos > songs.size() - 1)
                pos = songs.size() - 1;
            while (pos >= 0 && songs.get(pos).id != groupId)
                pos--;
        }

        return pos;
    }

    private void regroupSongs(List<Song> songs) {
        this.songs = songs;

        displayedItems.clear();

        // No grouping
        if (groupMode != 1
                && groupMode != 2
                && groupMode != 4
                && groupMode != 3) {
            // Ungrouped: rows are the songs in the same order.
            for (Song song : this.songs)
                displayedItems.add(song);
        }
        // Song grouping
        else {
            // Count songs in each group
            String prevKey = null;
            // The first pass counts runs of consecutive songs that share a key. A key that
            // reappears after a different one starts a new group: artists A, A, B, A give counts
            // [2, 1, 1].
            int groupCount = 0;
            List<Integer> groupCounts = new ArrayList<>();

            for (Song song : this.songs) {
                // The key defaults to artist, used for mode 1. key.equals needs a non-null key, so
                // the chosen field must be set on every song.
                String key = song.artist;
                switch (groupMode) {
                    case 2 : key = song.path; break;
                    case 3 : key = (song.trackNumber > 0 ? song.trackNumber + "  |  " : "") + song.path; break;
                    case 4 : key = song.coverPath; break;
                }
                if (!key.equals(prevKey)) {
                    if (prevKey != null) {
                        groupCounts.add(groupCount);
                        groupCount = 0;
                    }

                    prevKey = key;
                }

                groupCount++;
            }

            if (prevKey != null)
                groupCounts.add(groupCount);

            // Build the list with group headers
            displayedItems = new ArrayList<>(this.songs.size() + groupCounts.size());
            prevKey = null;
            // Header ids run -1, -2, and so on; -idx - 1 turns an id into its group's index in
            // groupCounts, for example -2 gives 1.
            long idx = -1;
            for (Song song : this.songs) {
                String key = song.artist;
                switch (groupMode) {
                    case 2 : key = song.path; break;
                    case 3 : key = (song.trackNumber > 0 ? song.trackNumber + "  |  " : "") + song.path; break;
                    case 4 : key = song.coverPath; break;
                }
                if (!key.equals(prevKey)) {
                    // Header rows show only title and duration in onBindViewHolder, so the header
                    // carries the key and the group size there.
                    Song group = new Song(idx, key, null, groupCounts.get((int) -idx - 1), null, null, 0, 0, 0);
                    displayedItems.add(group);
                    idx--;

                    prevKey = key;
                }

                displayedItems.add(song);
            }

            // Exactly one header means the whole list is a single group, so that header is
            // dropped; an empty list has no header and skips this.
            if (displayedItems.size() - 1 == this.songs.size())
                displayedItems.remove(0);
        }

        groupsHidden = (displayedItems.size() == this.songs.size());
    }

    @Override
    public DraggableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // viewType 0 uses the header layout; any other type uses the song row layout.
        View itemView = inflater.inflate(viewType == 0 ? R.layout.item_song_s : R.layout.song5, parent, false);
        return new DraggableViewHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(DraggableViewHolder holder, int position) {
        Song song = displayedItems.get(position);
        // Negative id: a header row showing its key and song count.
        if (song.id < 0) {
            holder.titleView.setText(song.title);
            holder.amountView.setText("" + song.duration);
        }
        else {
            holder.titleView.setText(song.title);

            String artistText = "";
            // The artist is left out when displayMode is 3, or when the list is grouped by artist
            // with headers showing, since the header already names it.
            if (groupsHidden && displayMode != 3 || displayMode != 3 && groupMode != 1)
                artistText += song.artist;
            // The path is added when it is non-empty and the artist was left out. Otherwise it is
            // added unless displayMode is 2 or the list is grouped by path with headers showing.
            // Example: groupMode 1 with headers and displayMode 0 gives the path alone.
            if ((groupsHidden && displayMode != 2 || artistText.isEmpty() || groupMode != 2 && displayMode != 2)
                    && !song.path.isEmpty()) {
                if (!artistText.isEmpty())
                    artistText += " - ";
                artistText += song.path;
            }

            holder.artistView.setText(artistText);

            holder.amountView.setText(TimeFormatter.formatMillis(song.duration));
            holder.dragHandle.setVisibility(dragEnabled ? View.VISIBLE : View.GONE);
            holder.songId = song.id;
            // The cover is looked up by song.lastPlayed, the same value stored as albumId, with a
            // placeholder drawable.
            holder.albumId = song.lastPlayed;

            MediaDbHelper.loadAlbumArt(requestManager, song.lastPlayed, holder.coverView, R.drawable.mezzo_192_12);
        }

        // Runs for both row types, so a recycled holder never keeps another row's colour.
        holder.updateBackground();
    }

    @Override
    public int getItemViewType(int position) {
        // Negative ids mark header rows, created only by regroupSongs.
        return displayedItems.get(position).id < 0 ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return displayedItems.size();
    }

    public int getSongCount() {
        return songs.size();
    }

    @Override
    public long getItemId(int position) {
        // Reads displayedItems, so header rows return their negative ids.
        return displayedItems.get(position).id;
    }

    /**
     * Takes an index into songs, which differs from a display position while headers are shown.
     */
    public long getSongId(int position) {
        return songs.get(position).id;
    }

    public Song getDisplayedSong(int position) {
        return displayedItems.get(position);
    }

    public Song getSong(int position) {
        return songs.get(position);
    }

    /**
     * Searches displayedItems for the new id and refreshes only the old and new rows. An id not in
     * the list is still stored, with selectedPosition -1.
     */
    public void setSelectedId(long id) {
        if (id == selectedId)
            return;

        int oldPos = selectedPosition;
        selectedId = id;
        selectedPosition = -1;

        int size = displayedItems.size();
        for (int i = 0; i < size; i++)
            if (displayedItems.get(i).id == id) {
                selectedPosition = i;
                break;
            }

        if (oldPos > -1)
            notifyItemChanged(oldPos);

        if (selectedPosition > -1)
            notifyItemChanged(selectedPosition);
    }

    public void updateSelectedPosition() {
        if (selectedId < 0)
            return;

        int size = displayedItems.size();
        // Keeps selectedPosition if it still holds selectedId, otherwise scans for it; if no row
        // has that id, the previous value stays.
        if (!(selectedPosition > -1 && selectedPosition < size && displayedItems.get(selectedPosition).id == selectedId)) {
            for (int i = 0; i < size; i++)
                if (displayedItems.get(i).id == selectedId) {
                    selectedPosition = i;
                    break;
                }
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public List<Integer> getSelectedPositions() {
        return selection.getSelectedPositions();
    }

    public int getSelectedCount() {
        return selection.getSelectedCount();
    }

    public void selectAll() {
        int songCount = songs.size();
        int selectedCount = selection.getSelectedCount();
        // Compared with the song count because header rows are never selected. Example: 10 songs
        // with 3 selected selects all 10 song rows and reports (false, 10); finished is true only
        // if nothing was selected before.
        if (selectedCount != songCount) {
            int size = displayedItems.size();
            for (int i = 0; i < size; i++)
                if (displayedItems.get(i).id > -1)
                    selection.select(i);

            notifyDataSetChanged();
            selectionListener.onSelectionChanged(selectedCount == 0, songCount);
        }
    }

    public List<Long> getSelectedSongIds() {
        List<Long> songIds = new ArrayList<>();

        // Keys are display positions, so the ids are read from displayedItems.
        for (int pos : selection.getSelectedPositions())
            songIds.add(displayedItems.get(pos).id);

        return songIds;
    }

    private void clearSelection() {
        selection.clearSelection();
        selectionListener.onSelectionChanged(true, 0);
    }

    public void deselectAll() {
        // getSelectedPositions returns a new list, so the positions survive the clear and each of
        // those rows can be redrawn without its tint.
        List<Integer> selectedPositions = selection.getSelectedPositions();
        selection.clearSelection();
        for (int pos : selectedPositions)
            notifyItemChanged(pos);

        selectionListener.onSelectionChanged(true, 0);
    }

    public boolean selectToEnd() {
        boolean success = false;

        // Refreshes every row from the first to the last selected position, then clears the
        // selection and reports it. Returns false when nothing was selected.
        if (selection.hasSelection()) {
            int firstPos = selection.getFirstSelected();
            notifyItemRangeChanged(firstPos, selection.getLastSelected() - firstPos + 1);
            clearSelection();
            success = true;
        }

        return success;
    }

    /**
     * Called when an item is moved by user.
     */
    public boolean swapSongs(int fromPosition, int toPosition) {
        boolean success = false;

        // Out-of-range positions leave the lists untouched and return false. The same index is
        // swapped in both lists, which lines up only while no headers are shown.
        if (fromPosition < 0 || toPosition < 0
                || Math.max(fromPosition, toPosition) >= songs.size()
                || Math.max(fromPosition, toPosition) >= displayedItems.size())
            ;
        else {
            Collections.swap(songs, fromPosition, toPosition);
            Collections.swap(displayedItems, fromPosition, toPosition);

            // dragFrom keeps the first from-position of the gesture, while dragTo follows each
            // step, so steps 2→3 and then 3→4 record a net move of 2→4.
            if (dragFrom < 0)
                dragFrom = fromPosition;
            dragTo = toPosition;

            notifyItemMoved(fromPosition, toPosition);

            success = true;
        }

        return success;
    }


    /**
     * -1 means no drag is pending; finishDrag resets both values.
     */
    private int dragFrom = -1;
    private int dragTo = -1;

    public void commitDrag() {
        finishDrag();
    }

    /**
     * Called when drag operation is finished.
     */
    private void finishDrag() {
        // Item is dropped
        if (dragFrom >= 0 && dragTo >= 0 && dragFrom != dragTo) {
            // The highlight is unchanged when the drag stays entirely on one side of it, and also
            // when nothing is highlighted. Example: highlight at 5 and a drag from 2 to 7: rows 3
            // to 7 shift up, so the highlight becomes 4.
            if ((dragFrom < selectedPosition && dragTo < selectedPosition)
                    || (dragFrom > selectedPosition && dragTo > selectedPosition))
                ;
            else {
                // The dragged row was the highlighted one, so the highlight follows it to dragTo.
                if (dragFrom == selectedPosition) {
                    selectedPosition = dragTo;
                    selectedId = songs.get(selectedPosition).id;
                }
                else {
                    if (dragFrom < dragTo)
                        selectedPosition--;
                    else
                        selectedPosition++;

                    selectedId = songs.get(selectedPosition).id;
                }
            }

            ((DragListener) selectionListener).onSongMoved(songs, dragFrom, dragTo);
        }

        // Reset so the next gesture records its own start position, also after a drop back at the
        // start.
        dragFrom = -1;
        dragTo = -1;
    }

    /**
     * Must be implemented by the object passed as the selection listener; the adapter casts to it
     * when a drag starts and when it ends.
     */
    public interface DragListener {
        void onStartDrag(RecyclerView.ViewHolder viewHolder);

        void onSongMoved(List<Song> songs, int fromPosition, int toPosition);
    }

    /**
     * Positions passed to onItemClick and onItemLongClick are indices into songs. getRecyclerView
     * is used to scroll the list after a drag ungroups it.
     */
    public interface DraggableAdapterListener {
        RecyclerView getRecyclerView();

        void onItemClick(View view, int position);

        void onSelectionChanged(boolean isEmpty);

        boolean onItemLongClick(View view, int position);
    }

}
