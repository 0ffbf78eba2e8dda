/*
 * Displays GenreInfo entries as RecyclerView rows with the genre name and a song count that is
 * blank when zero. Clicks and long clicks go to the listener as positions in the current list. On
 * every bind, GenreInfo.id is compared with selectedId to pick the name colour and with
 * backgroundId to decide whether the row background is filled. The colours come from the theme
 * once, in the constructor.
 */
package com.belsatec.imusic.mp3.player.list;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsatec.imusic.mp3.player.R;
import com.belsatec.imusic.mp3.player.storage.ThemeColors;
import com.belsatec.imusic.mp3.player.ui.DBFrameLayout;

import java.util.List;

public class GenreAdapter extends RecyclerView.Adapter {

    private List<GenreInfo> items;
    private Context context;

    private OnGenreItemListener listener;
    private long backgroundId = -1;
    private long selectedId = -1;
    /**
     * Theme attribute ids turned into colours by the constructor: 0 normal text, 2 selected text,
     * 3 row background fill.
     */
    private int[] colorAttrs = {
            R.attr.c_side_list_text_1, R.attr.c_side_list_text_2, R.attr.c_side_list_text_sel,
            R.attr.c_side_list_back
    };


    public GenreAdapter(Context context, OnGenreItemListener listener, Activity activity) {
        this.context = context;
        this.listener = listener;
        // Needs to run before binding starts, since the entries are later used directly as
        // colours.
        ThemeColors.resolveThemeAttributes(context, colorAttrs);
    }


    public void setItems(List<GenreInfo> items) {
        // A new list redraws all rows; null leaves the list empty.
        this.items = items;
        notifyDataSetChanged();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createGenreViewHolder(parent, viewType);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindGenre((GenreViewHolder) holder, position);
    }


    public GenreViewHolder createGenreViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.item_f_genre, parent, false);
        return new GenreViewHolder(v);
    }


    /**
     * Text and both colours are reset on every bind because holders are recycled, and the empty
     * count string clears the number a reused row showed before.
     */
    public void bindGenre(GenreViewHolder holder, int position) {
        GenreInfo info = items.get(position);
        holder.genreView.setText(info.name);
        // no songs - no count
        holder.countView.setText(info.count > 0 ? info.count + "" : "");

        // selection color
        holder.genreView.setTextColor(info.id == selectedId ? colorAttrs[2] : colorAttrs[0]);
        // playing item mask
        holder.background.setBackColor(info.id == backgroundId ? colorAttrs[3] : Color.TRANSPARENT);
    }


    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }


    @Override
    public long getItemId(int pos) {
        // RecyclerView ids come directly from GenreInfo.id.
        return items.get(pos).id;
    }


    public GenreInfo getItem(int p) {
        // Null only when no list has been set.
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
     * Changes both ids without notifying; rows pick up the new colours only when rebound.
     */
    public void setSelectionIds(long bgId, long selId) {
        backgroundId = bgId;
        selectedId = selId;
    }



    /**
     * Holds the genre row's views, found once per inflated row, and handles taps on the row.
     */
    public class GenreViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView genreView;
        TextView countView;
        ImageView iconView;
        private DBFrameLayout background;

        public GenreViewHolder(View v) {
            super(v);
            background = (DBFrameLayout) v.findViewById(R.id.for_bg);

            genreView = (TextView) v.findViewById(R.id.genre);
            countView = (TextView) v.findViewById(R.id.amount_songs);
            iconView = (ImageView) v.findViewById(R.id.icon);

            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                int p = getAdapterPosition();
                // Ignores -1 (position not yet known) and positions beyond the current list.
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
            // false reports the long press as not consumed.
            return false;
        }
    }

    /**
     * The position passed in refers to the list given to setItems.
     */
    public interface OnGenreItemListener {
        void onItemClick(View v, int pos);
        boolean onItemLongClick(View v, int pos);
    }
}
