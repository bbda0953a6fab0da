/*
 * ArrayAdapter for auto-complete that matches any part of an entry, ignoring case. getFilter
 * returns nameFilter, which searches itemsAll, a copy of the list taken at construction. Its
 * results replace the adapter's shown items, but only when there is at least one match. getView
 * shows each entry as wrapped, multi-line text instead of one truncated line.
 */
package com.ralvivo.kidneystone.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.ralvivo.kidneystone.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class AutoCompleteCustomAdapter extends ArrayAdapter<String> {

    public int viewResourceId;
    public ArrayList<String> items;
    /**
     * The unfiltered snapshot that every filtering pass searches, so entries stay findable after
     * publishResults has cleared the adapter's own list.
     */
    public ArrayList<String> itemsAll;
    public ArrayList<String> suggestions;

    public AutoCompleteCustomAdapter(Context context, int viewResourceId, List<String> objects) {
        super(context, viewResourceId, objects);
        this.items = new ArrayList<>(objects);
        this.viewResourceId = viewResourceId;
        this.itemsAll = new ArrayList<>(objects);
        this.suggestions = new ArrayList<>();
    }

    @Override
    @NotNull
    public View getView(int position, View convertView, @NotNull ViewGroup parent) {
        View v = convertView;
        if (v == null) {

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh view is inflated only when there is no recycled convertView to reuse.
            v = inflater.inflate(viewResourceId, null);

        }

        String item = "";
        // A position past the adapter's items leaves item empty and the text untouched.
        if (position < getCount())
            item = getItem(position);

        if (!StringUtils.isEmpty(item)) {

            // Turning off ellipsizing and single-line mode lets a long entry wrap so it can be
            // read in full.
            TextView label = (TextView) v.findViewById(R.id.text);
            label.setEllipsize(null);
            label.setHorizontallyScrolling(false);
            label.setSingleLine(false);
            label.setText(item);


        }

        return v;
    }

    @NotNull
    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    public Filter nameFilter = new Filter() {
        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            // A null constraint gives empty results with count 0, and publishResults leaves the
            // list unchanged for those.
            if (constraint != null) {
                // A new list each pass, as the previous pass's list may still be published.
                suggestions = new ArrayList<>();
                for (String item : itemsAll) {
                    // Both sides are lowercased. For example, the constraint "ox" matches "Calcium
                    // Oxalate" because "calcium oxalate" contains "ox".
                    if (item.toLowerCase().contains(constraint.toString().toLowerCase()))
                        suggestions.add(item);
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                return new FilterResults();
            }
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<String> filteredList = (ArrayList<String>) results.values;
            // With zero matches, the items shown before stay in place rather than the list being
            // emptied.
            if (results.count > 0) {
                // The adapter's contents are replaced by the matches in filter order, then
                // listeners are told the data changed.
                clear();
                for (String c : filteredList) {
                    add(c);
                }
                notifyDataSetChanged();
            }
        }
    };
}
