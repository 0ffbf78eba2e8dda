/*
 * Binds a list of AlbumInfo to RecyclerView rows showing name, artist, track count and cover art,
 * and forwards row clicks and long clicks to a listener as list positions. Two ids control how a
 * row looks, both compared with AlbumInfo.id on every bind: selectedId changes the title colour
 * and backgroundId paints a highlight behind the row. Theme colours are resolved once in the
 * constructor into colorAttrs, and cover art goes through a Glide manager tied to the activity
 * passed at construction.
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.belsatec.imusic.mp3.player.MediaDbHelper;
import com.belsatec.imusic.mp3.player.R;
import com.belsatec.imusic.mp3.player.storage.ThemeColors;
import com.belsatec.imusic.mp3.player.ui.DBFrameLayout;

import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter {

    private List<AlbumInfo> items;
    private Context context;

    private final RequestManager glideManager;
    private OnAlbumItemListener listener;
    private long backgroundId = -1;
    private long selectedId = -1;
    /**
     * Holds theme attribute ids until the constructor resolves them. After that, bind uses the
     * entries as colours: 0 for normal text, 2 for selected text and 3 for the highlighted row
     * background.
     */
    private int[] colorAttrs = {
            R.attr.c_side_list_text_1, R.attr.c_side_list_text_2, R.attr.c_side_list_text_sel, R.attr.c_side_list_back
    };


    public AlbumAdapter(Context context, OnAlbumItemListener listener, Activity em) {
        this.context = context;
        this.listener = listener;
        // Must run before any row is bound, since bind hands these entries straight to
        // setTextColor and setBackColor.
        ThemeColors.resolveThemeAttributes(context, colorAttrs);

        // Glide.with(activity) ties art requests to that activity's lifecycle, so they pause and
        // clear with it.
        glideManager = Glide.with(em);
    }


    public void setItems(List<AlbumInfo> items) {
        // The list is kept by reference, so changes made to it later show only after a notify
        // call.
        this.items = items;
        notifyDataSetChanged();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAlbumViewHolder(parent, viewType);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindAlbum((AlbumViewHolder) holder, position);
    }


    public AlbumViewHolder createAlbumViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.item_f_album, parent, false);
        return new AlbumViewHolder(v);
    }


    public void bindAlbum(AlbumViewHolder holder, int position) {
        AlbumInfo info = items.get(position);
        holder.albumView.setText(info.name);
        holder.artistView.setText(info.artist);
        // Concatenating with "" hands setText a String. A bare int would select setText(int) and
        // be looked up as a resource id.
        holder.countView.setText(info.count + "");

        // Art is requested on every bind, so a recycled row starts a new load for the album it now
        // shows.
        MediaDbHelper.loadAlbumArt(glideManager, info.id, holder.iconView, R.drawable.c_no_33);

        // selection color
        holder.albumView.setTextColor(info.id == selectedId ? colorAttrs[2] : colorAttrs[0]);
        // playing item mask
        holder.background.setBackColor(info.id == backgroundId ? colorAttrs[3] : Color.TRANSPARENT);
    }


    @Override
    public int getItemCount() {
        // A null list, before setItems is called, shows as an empty list.
        return items == null ? 0 : items.size();
    }


    @Override
    public long getItemId(int pos) {
        return items.get(pos).id;
    }


    public AlbumInfo getItem(int p) {
        // Returns null only when no list has been set. An out-of-range position still throws from
        // List.get.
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
     * Unlike the two setters above, this does not notify, so new colours appear only at the next
     * bind; pair it with setItems or a notify call.
     */
    public void setSelectionIds(long bgId, long selId) {
        backgroundId = bgId;
        selectedId = selId;
    }



    /**
     * Looks up the row's child views once per inflated row and acts as that row's click and
     * long-click listener.
     */
    public class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView albumView;
        TextView artistView;
        TextView countView;
        ImageView iconView;
        private DBFrameLayout background;

        public AlbumViewHolder(View v) {
            super(v);
            background = (DBFrameLayout) v.findViewById(R.id.for_bg);

            albumView = (TextView) v.findViewById(R.id.album);
            artistView = (TextView) v.findViewById(R.id.artist);
            countView = (TextView) v.findViewById(R.id.amount);
            iconView = (ImageView) v.findViewById(R.id.icon);

            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // getAdapterPosition is -1 while a layout is pending or the row is gone. The range
                // check drops such clicks instead of passing a bad index on.
                int p = getAdapterPosition();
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
            // Returning false leaves the long press unconsumed when there is no listener or no
            // valid position.
            return false;
        }
    }

    /**
     * Receives positions into the current list, which getItem turns back into AlbumInfo; the
     * long-click return decides whether the press counts as handled.
     */
    public interface OnAlbumItemListener {
        void onItemClick(View v, int pos);
        boolean onItemLongClick(View v, int pos);
    }
}
