/*
 * Gives every item in a RecyclerView the same padding on all four sides, taken from pixels or a
 * dimension resource.
 */
package com.ralvivo.kidneystone.util;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.DimenRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class GridLayoutItemDecoration extends RecyclerView.ItemDecoration {
    public int mItemOffset;

    public GridLayoutItemDecoration(@NonNull Context context, @DimenRes int itemOffsetId) {
        this(context.getResources().getDimensionPixelSize(itemOffsetId));
    }

    public GridLayoutItemDecoration(int itemOffset) {
        mItemOffset = itemOffset;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Neighbouring items each add their offset, so the gap between them is double the edge
        // gap: an offset of 8 px gives 16 px between items and 8 px at the borders.
        outRect.set(mItemOffset, mItemOffset, mItemOffset, mItemOffset);
    }
}
