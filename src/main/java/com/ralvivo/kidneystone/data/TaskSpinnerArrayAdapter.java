/*
 * Lists task-type labels in a Spinner with an icon beside each one. The closed view and the
 * drop-down rows are both built by getCustomView. It inflates a row, sets the label at that
 * position, and picks the icon by matching the position to the DoctorTask type constants.
 */
package com.ralvivo.kidneystone.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvivo.kidneystone.R;

public class TaskSpinnerArrayAdapter extends ArrayAdapter<String> {
    public String[] labels;

    public TaskSpinnerArrayAdapter(Context context, int textViewResourceId, String[] objects) {
        super(context, textViewResourceId, objects);
        // The same array given to the superclass is kept, so positions here line up with the
        // adapter's items.
        labels = objects;
    }

    /*
        Builds a spinner row with the task type label and its icon.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View row = inflater.inflate(R.layout.item_spinner_task_row, parent, false);

        TextView label = (TextView) row.findViewById(R.id.spinner_text);
        ImageView icon = (ImageView) row.findViewById(R.id.spinner_icon);
        label.setText(labels[position]);

        // Icon chosen by the task type position
        switch (position) {
            // Positions are matched against the DoctorTask type constants, so the labels array
            // must follow those constants' order. Any position that matches none of them gets the
            // fallback icon.
            case DoctorTask.TYPE_TEXT:
                icon.setImageResource(R.drawable.ic_task_type_text);
                break;
            case DoctorTask.TYPE_DRUG:
                icon.setImageResource(R.drawable.ic_pills);
                break;
            case DoctorTask.TYPE_STUDY:
                icon.setImageResource(R.drawable.ic_study);
                break;
            case DoctorTask.TYPE_ANALYSIS:
                icon.setImageResource(R.drawable.ic_analysis);
                break;
            case DoctorTask.TYPE_POOL:
                icon.setImageResource(R.drawable.ic_go_doctor);
                break;
            default:
                icon.setImageResource(R.drawable.ic_message_read);
        }

        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows use the same layout and icon as the selected view.
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }
}
