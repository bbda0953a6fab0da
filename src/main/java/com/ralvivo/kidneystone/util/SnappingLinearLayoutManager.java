/*
 * A linear layout manager whose animated scroll to a position stops with the target item lined up
 * against the end edge of the list instead of the nearest edge.
 */
package com.ralvivo.kidneystone.util;

import android.content.Context;
import android.graphics.PointF;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class SnappingLinearLayoutManager extends LinearLayoutManager {

    public SnappingLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // A new scroller is created for each request, with the outer manager computing the
        // direction.
        RecyclerView.SmoothScroller smoothScroller = new EndSnappedSmoothScroller(recyclerView.getContext());
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    public class EndSnappedSmoothScroller extends LinearSmoothScroller {
        public EndSnappedSmoothScroller(Context context) { super(context); }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            // Delegates to the outer manager, which accounts for orientation and reverse layout.
            return SnappingLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
        }

        @Override
        public int getVerticalSnapPreference() { return SNAP_TO_END; }
    }
}
