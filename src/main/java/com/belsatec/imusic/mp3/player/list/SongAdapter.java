/*
 * Shows a flat list of songs in a RecyclerView with tap handling, long-press multi-selection and
 * one highlighted song, with no grouping or dragging. Adapter positions index songs directly, so
 * click positions and selection keys can be used on songs as they are. Selection state lives in a
 * SelectionManager, and each change is reported to the selection listener. setSelectionMode locks
 * selection mode on so that taps always toggle rows.
 */
package com.belsatec.imusic.mp3.player.list;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.belsatec.imusic.mp3.player.MediaDbHelper;
import com.belsatec.imusic.mp3.player.R;
import com.belsatec.imusic.mp3.player.model.Song;
import com.belsatec.imusic.mp3.player.storage.ThemeColors;
import com.belsatec.imusic.mp3.player.storage.TimeFormatter;

import java.util.ArrayList;
import java.util.List;

public class SongAdapter extends RecyclerView.Adapter<SongAdapter.SongViewHolder> {

    public class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        TextView titleView;
        TextView artistView;
        TextView durationView;

        public FrameLayout background;
        ImageView coverView;

        long songId;
        long albumId;

        public SongViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.song_title);
            artistView = (TextView) itemView.findViewById(R.id.song_artist);
            durationView = (TextView) itemView.findViewById(R.id.song_duration);
            background = (FrameLayout) itemView.findViewById(R.id.for_bg);
            coverView = (ImageView) itemView.findViewById(R.id.song_cover);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            initialize();
        }

        private void initialize() {}

        @Override
        public void onClick(View view) {
            int pos = getAdapterPosition();
            if (pos >= 0) {
                // While selection mode is active a tap toggles this row and reports finished as
                // true once the last selected row is cleared; otherwise the tap goes to the
                // listener.
                if (selection.isActive()) {
                    selection.toggleSelection(pos);
                    updateBackground();

                    int count = selection.getSelectedCount();
                    selectionListener.onSelectionChanged(count == 0, count);
                }
                else {
                    listener.onItemClick(view, pos);
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            boolean consumed = false;

            int pos = getAdapterPosition();
            if (pos >= 0) {
                // Unlocked: a long press toggles this row and reports whether selection mode
                // switched on or off. The first long press reports true, a second one on another
                // row false, and clearing the only selected row true again. Locked: it is
                // forwarded to the listener.
                if (!selection.isSelectionLocked()) {
                    boolean active = selection.isActive();

                    selection.toggleSelection(pos);
                    updateBackground();

                    int count = selection.getSelectedCount();
                    selectionListener.onSelectionChanged(selection.isActive() != active, count);
                }
                else {
                    listener.onItemLongClick(view, pos);
                }

                // Every long press on a row that still has a position is consumed.
                consumed = true;
            }

            return consumed;
        }

        public void updateBackground() {
            int pos = getAdapterPosition();
            if (pos >= 0) {
                int color;
                // Selection takes precedence over the highlight; selected rows alternate two theme
                // tints by even or odd position.
                if (selection.isSelected(pos))
                    color = (pos % 2 == 0) ? ThemeColors.themeTintLow : ThemeColors.themeTintHigh;
                else if (selectedId == songId)
                    color = 0x33000000;
                else
                    color = 0;

                background.setBackgroundColor(color);
            }

        }
    }

    private int overlayColor = 0xaa000000;
    private int noPosition = -1;
    private float pressedScale = 0.93333334f;
    private float hoverAlpha = 1 / 1.5f;
    private float disabledAlpha = 0.46666667f;

    /**
     * Selection keys are indices into songs.
     */
    private SelectionManager selection = new SelectionManager();

    private SongClickListener listener;
    private SelectionManager.SelectionListener selectionListener;

    private final RequestManager requestManager;

    private List<Song> songs = new ArrayList<>();

    /**
     * Id and position of the highlighted song; -1 means none.
     */
    private long selectedId = -1;
    private int selectedPosition = -1;

    public SongAdapter(SongClickListener songClickListener, SelectionManager.SelectionListener selectionListener, Activity activity) {
        this.listener = songClickListener;
        this.selectionListener = selectionListener;

        this.requestManager = Glide.with(activity);
    }

    public void setSongs(List<Song> songs) {
        // The caller's list is held by reference. The highlight and any selection are reset
        // because the old positions no longer apply; finished is reported only if something was
        // selected.
        this.songs = songs;
        selectedId = -1;
        selectedPosition = -1;

        if (selection.hasSelection()) {
            selection.clearSelection();
            selectionListener.onSelectionChanged(true, 0);
        }

        notifyDataSetChanged();
        if (listener != null)
            listener.onSelectionChanged(this.songs.isEmpty());
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.song5, parent, false);
        return new SongViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SongViewHolder holder, int position) {
        Song song = songs.get(position);
        holder.titleView.setText(song.title);

        String artistText = song.artist;
        if (!song.path.isEmpty()) {
            artistText += " - " + song.path;
        }
        holder.artistView.setText(artistText);

        holder.durationView.setText(TimeFormatter.formatMillis(song.duration));
        holder.songId = song.id;
        holder.albumId = song.lastPlayed;

        // The cover is looked up by song.lastPlayed, the same value stored as albumId, with a
        // different placeholder than DraggableSongAdapter.
        MediaDbHelper.loadAlbumArt(requestManager, song.lastPlayed, holder.coverView, R.drawable.c_no);

        holder.updateBackground();
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    public long getItemId(int position) {
        return songs.get(position).id;
    }

    public Song getSong(int position) {
        return songs.get(position);
    }

    /**
     * Searches songs for the id and refreshes only the old and new rows. An id not in the list is
     * still stored, with selectedPosition -1.
     */
    public void setSelectedId(long id) {
        if (id == selectedId)
            return;

        int oldPos = selectedPosition;
        selectedId = id;
        selectedPosition = -1;

        int size = songs.size();
        for (int i = 0; i < size; i++)
            if (songs.get(i).id == id) {
                selectedPosition = i;
                break;
            }

        if (oldPos > -1)
            notifyItemChanged(oldPos);

        if (selectedPosition > -1)
            notifyItemChanged(selectedPosition);
    }

    /**
     * Highlights a known position without a search and without the unchanged check; position must
     * be valid because the id is read from songs.
     */
    public void selectAt(int position) {
        int oldPos = selectedPosition;
        selectedId = songs.get(position).id;
        selectedPosition = position;

        notifyItemChanged(oldPos);
        notifyItemChanged(position);
    }

    public List<Long> getSelectedSongIds() {
        List<Long> songIds = new ArrayList<>();

        // Keys are indices into songs, so they read the ids directly.
        for (int pos : selection.getSelectedPositions())
            songIds.add(songs.get(pos).id);

        return songIds;
    }

    private void clearSelection() {
        selection.clearSelection();
        selectionListener.onSelectionChanged(true, 0);
    }

    public void setSelectionMode(boolean selectionMode) {
        // true keeps selection mode on even with nothing selected, so taps toggle rows instead of
        // reaching the listener.
        selection.setSelectionLocked(selectionMode);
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
     * Positions passed to onItemClick and onItemLongClick are indices into songs.
     */
    public interface SongClickListener {
        void onItemClick(View view, int position);

        void onSelectionChanged(boolean isEmpty);

        boolean onItemLongClick(View view, int position);
    }
}
