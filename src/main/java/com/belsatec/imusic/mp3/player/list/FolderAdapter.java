/*
 * Shows FolderInfo rows with name, path and count. It can mark where a lower-cased filter string
 * occurs in each path, and it reports row clicks by position. A folder is identified by the hash
 * code of FolderInfo.key, which serves as the RecyclerView item id and as the value compared with
 * selectedId and backgroundId, so the selection setters must be given those hashes. setFilter
 * stores the filter, and highlightMatch applies it when rows are bound.
 */
package com.belsatec.imusic.mp3.player.list;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belsatec.imusic.mp3.player.R;
import com.belsatec.imusic.mp3.player.storage.ThemeColors;
import com.belsatec.imusic.mp3.player.ui.DBFrameLayout;

import java.util.List;

public class FolderAdapter extends RecyclerView.Adapter {
    private List<FolderInfo> items;
    private Context context;

    private OnFolderItemListener listener;
    private long backgroundId = -1;
    private long selectedId = -1;
    private int[] colorAttrs = {
            R.attr.c_side_list_text_1, R.attr.c_side_list_text_2, R.attr.c_side_list_text_sel, R.attr.c_side_list_back
    };
    private String filter = null;
    /**
     * Placeholder replaced in the constructor by a colour derived from the theme.
     */
    private int highlightColor = 0x33000000;


    public FolderAdapter(Context context, OnFolderItemListener listener) {
        this.context = context;
        this.listener = listener;

        ThemeColors.resolveThemeAttributes(context, colorAttrs);
        // Keeps the theme colour's RGB and forces alpha to 0x55. For example, 0xFF2196F3 becomes
        // 0x552196F3.
        highlightColor = (ThemeColors.themeColor & 0xffffff) | 0x55000000;
    }


    public void setItems(List<FolderInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFolderViewHolder(parent, viewType);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFolder((FolderViewHolder) holder, position);
    }


    public FolderViewHolder createFolderViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.item_f_folder, parent, false);
        return new FolderViewHolder(v);
    }


    public void bindFolder(FolderViewHolder holder, int position) {
        FolderInfo info = items.get(position);
        holder.nameView.setText(info.name);

        if (filter == null) {
            // Plain text with no filter; setText replaces any span left by an earlier filtered
            // bind of this holder.
            holder.pathView.setText(info.path);
        } else {
            holder.pathView.setText(highlightMatch(info.path));
        }
        // Counts of zero or less show as an empty string.
        holder.countView.setText(info.count > 0 ? info.count + "" : "");

        // The int hash is widened to long and must equal the value the caller passed to the
        // selection setters.
        long itemId = info.key.hashCode();
        holder.nameView.setTextColor(itemId == selectedId ? colorAttrs[2] : colorAttrs[0]);
        holder.background.setBackColor(itemId == backgroundId ? colorAttrs[3] : Color.TRANSPARENT);
    }


    /**
     * Stores the filter lower-cased so highlightMatch can compare it with lower-cased paths. It
     * does not notify, so rows change only when rebound, and null turns marking off.
     */
    public void setFilter(String filter) {
        // lower-case
        this.filter = filter != null ? filter.toLowerCase() : null;
    }


    /**
     * Marks only the first case-insensitive occurrence. Example: path "/Music/Rock" with filter
     * "rock" finds index 7 in "/music/rock" and spans 7 to 11, which covers "Rock".
     */
    private Spannable highlightMatch(String text) {
        Spannable result = new SpannableString(text);
        String lctext = text.toLowerCase();
        int idx = lctext.indexOf(filter);
        // -1 means no match, and the path is returned without a span.
        if (idx > -1) {
            result.setSpan(new BackgroundColorSpan(highlightColor), idx, idx + filter.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }


    @Override
    public long getItemId(int pos) {
        return items.get(pos).key.hashCode();
    }


    public FolderInfo getItem(int p) {
        // Null only before any list is set.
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
     * No notify here, so rows keep their previous marking until rebound.
     */
    public void setSelectionIds(long bgId, long selId) {
        backgroundId = bgId;
        selectedId = selId;
    }



    /**
     * Finds the row's name, path and count views once and listens for taps on the whole row.
     */
    public class FolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView nameView;
        TextView pathView;
        TextView countView;
        private DBFrameLayout background;


        public FolderViewHolder(View v) {
            super(v);
            background = (DBFrameLayout) v.findViewById(R.id.for_bg);
            nameView = (TextView) v.findViewById(R.id.name);
            pathView = (TextView) v.findViewById(R.id.path);
            countView = (TextView) v.findViewById(R.id.amount);

            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                int p = getAdapterPosition();
                // Drops -1 (no position yet) and any position past the current list.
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
     * Positions index the list given to setItems; getItem maps them back to FolderInfo.
     */
    public interface OnFolderItemListener {
        void onItemClick(View v, int pos);
        boolean onItemLongClick(View v, int pos);
    }
}
