/*
 * Lists PlaylistInfo entries in RecyclerView rows with a title and a count that is blank when
 * zero, and reports taps on a row by position. Each bind compares PlaylistInfo.id with selectedId
 * to pick the title colour and with backgroundId to fill the row background. The theme colours are
 * resolved in the constructor. Each new row holder also applies initial text colours itself.
 */
package com.belsatec.imusic.mp3.player.list;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belsatec.imusic.mp3.player.R;
import com.belsatec.imusic.mp3.player.model.PlaylistInfo;
import com.belsatec.imusic.mp3.player.storage.ThemeColors;
import com.belsatec.imusic.mp3.player.ui.DBFrameLayout;

import java.util.List;

public class PlaylistAdapter extends RecyclerView.Adapter {
    private List<PlaylistInfo> items;
    private Context context;

    private OnPlaylistItemListener listener;
    private long backgroundId = -1;
    private long selectedId = -1;
    /**
     * Attribute ids the constructor resolves to colours: 0 title text, 1 count text, 2 selected
     * title, 3 row background fill.
     */
    private int[] colorAttrs = {
            R.attr.c_side_list_text_1, R.attr.c_side_list_text_2,
            R.attr.c_side_list_text_sel, R.attr.c_side_list_back
    };



    public PlaylistAdapter(Context context, OnPlaylistItemListener listener) {
        this.context = context;
        this.listener = listener;

        // Must precede holder creation, because the holder constructor already reads these entries
        // as colours.
        ThemeColors.resolveThemeAttributes(context, colorAttrs);
    }


    public void setItems(List<PlaylistInfo> items) {
        // Redraws every row; null shows nothing.
        this.items = items;
        notifyDataSetChanged();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPlaylistViewHolder(parent, viewType);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPlaylist((PlaylistViewHolder) holder, position);
    }


    public PlaylistViewHolder createPlaylistViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.item_f_playlist, parent, false);
        return new PlaylistViewHolder(v);
    }


    public void bindPlaylist(PlaylistViewHolder holder, int position) {
        PlaylistInfo playlist = items.get(position);
        holder.titleView.setText(playlist.name);
        // Counts of zero or less give an empty string, which also clears a recycled row's old
        // number.
        String count = playlist.count > 0 ? playlist.count + "" : "";
        holder.countView.setText(count);

        // selection color
        holder.titleView.setTextColor(playlist.id == selectedId ? colorAttrs[2] : colorAttrs[0]);
        // playing item mask
        holder.background.setBackColor(playlist.id == backgroundId ? colorAttrs[3] : Color.TRANSPARENT);
    }


    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }


    @Override
    public long getItemId(int pos) {
        // Row ids are PlaylistInfo.id, the values bind compares with the selection ids.
        return items.get(pos).id;
    }


    public PlaylistInfo getItem(int p) {
        // Null only before the first setItems call.
        return items == null ? null : items.get(p);
    }


    // ----------------------------------------------------------
    public void setBackgroundId(long id) {
        backgroundId = id;
        notifyDataSetChanged();
    }
    public void setSelectedId(long id) {
        selectedId = id;
        notifyDataSetChanged();
    }
    /**
     * Unlike setBackgroundId and setSelectedId, this does not notify, so colours change only at
     * the next bind.
     */
    public void setSelectionIds(long bgId, long selId) {
        backgroundId = bgId;
        selectedId = selId;
    }



    public class PlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView titleView;
        TextView countView;
        private DBFrameLayout background;

        public PlaylistViewHolder(View v) {
            super(v);
            background = (DBFrameLayout) v.findViewById(R.id.for_bg);

            titleView = (TextView) v.findViewById(R.id.title);
            countView = (TextView) v.findViewById(R.id.amount);

            // Starting colours for a new row. Bind reassigns the title colour each time, but the
            // count keeps colorAttrs[1] from here.
            titleView.setTextColor(colorAttrs[0]);
            countView.setTextColor(colorAttrs[1]);

            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                int p = getAdapterPosition();
                // A position of -1 (layout pending) or past the end of the list never reaches the
                // listener.
                if (p > -1 && p < items.size()) {
                    listener.onItemClick(v, p);
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (listener != null) {
                int p = getAdapterPosition();
                if (p > -1 && p < items.size()) {
                    return listener.onItemLongClick(v, p);
                }
            }
            // false leaves the long press unconsumed.
            return false;
        }
    }

    /**
     * Positions index the list last passed to setItems.
     */
    public interface OnPlaylistItemListener {
        void onItemClick(View v, int pos);
        boolean onItemLongClick(View v, int pos);
    }
}
