package com.ralvivo.kidneystone.pool;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A list of groups: a header item followed by the rows under it, up to the next item of the
 * header's type. Groups start closed; a tap on a header shows or hides its rows. In accordion mode
 * (setMode(MODE_ACCORDION)) opening a group closes the others.
 */
public abstract class ExpandableRecyclerAdapter<T extends ExpandableRecyclerAdapter.ListItem>
        extends RecyclerView.Adapter<ExpandableRecyclerAdapter.ViewHolder> {

    public static final int MODE_NORMAL = 0;
    public static final int MODE_ACCORDION = 1;

    public Context mContext;
    public List<T> allItems = new ArrayList<>();
    public List<T> visibleItems = new ArrayList<>();
    public Set<T> expandedHeaders = new HashSet<>();
    public int mode = MODE_NORMAL;

    public static class ListItem {
        public int ItemType;

        public ListItem(int itemType) {
            ItemType = itemType;
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View view) {
            super(view);
        }
    }

    public class HeaderViewHolder extends ViewHolder {
        public ImageView arrow;

        public HeaderViewHolder(View view, ImageView arrow) {
            super(view);
            this.arrow = arrow;
        }

        /**
         * Turns the arrow to the group's state and makes a tap open or close the group.
         */
        public void bind(int pos) {
            T header = visibleItems.get(pos);
            if (arrow != null) {
                arrow.setRotation(expandedHeaders.contains(header) ? 180 : 0);
            }
            itemView.setOnClickListener(v -> toggle(header));
        }
    }

    public ExpandableRecyclerAdapter(Context context) {
        mContext = context;
    }

    public View inflate(int layout, ViewGroup parent) {
        return LayoutInflater.from(mContext).inflate(layout, parent, false);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Replaces the items; every group starts closed.
     */
    public void setItems(List<T> items) {
        allItems = new ArrayList<>(items);
        expandedHeaders.clear();
        updateVisibleItems();
    }

    public void toggle(T header) {
        if (expandedHeaders.contains(header)) {
            expandedHeaders.remove(header);
        } else {
            if (mode == MODE_ACCORDION) {
                expandedHeaders.clear();
            }
            expandedHeaders.add(header);
        }
        updateVisibleItems();
    }

    /**
     * Headers are the first item and every item of the same type as the first; the rows under a
     * closed header are left out.
     */
    public void updateVisibleItems() {
        visibleItems = new ArrayList<>();
        T header = null;
        for (T item : allItems) {
            if (header == null || item.ItemType == header.ItemType) {
                header = item;
                visibleItems.add(item);
            } else if (expandedHeaders.contains(header)) {
                visibleItems.add(item);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return visibleItems.get(position).ItemType;
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }
}
