/*
 * Inflates the schedule layout and binds its one text view to the text LiveData of a
 * ScheduleViewModel.
 */
package com.ralvivo.kidneystone.ui.schedule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.ralvivo.kidneystone.R;

/**
 * The schedule tab: shows ScheduleViewModel's text.
 */
public class ScheduleFragment extends Fragment {

    public ScheduleViewModel scheduleViewModel;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ViewModelProviders.of(this) scopes the view model to this fragment, so it outlives view
        // recreation.
        scheduleViewModel = ViewModelProviders.of(this).get(ScheduleViewModel.class);
        View root = inflater.inflate(R.layout.fragment_schedule, container, false);
        final TextView textView = root.findViewById(R.id.text_schedule);
        // Observing with the view's lifecycle owner stops updates when the view is destroyed, so
        // recreated views do not stack observers.
        scheduleViewModel.getText().observe(getViewLifecycleOwner(), textView::setText);
        return root;
    }
}
