// Stand-in for com.prongbang.eptv.ExpandableTextView: a TextView shown collapsed to two lines that
// expandTextView() opens to all its lines and collapseTextView() closes again.
package com.prongbang.eptv;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class ExpandableTextView extends AppCompatTextView {
    private static final int COLLAPSED_LINES = 2;

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMaxLines(COLLAPSED_LINES);
    }

    public void expandTextView() {
        setMaxLines(Integer.MAX_VALUE);
    }

    public void collapseTextView() {
        setMaxLines(COLLAPSED_LINES);
    }
}
