/*
 * Gives every item the same pixel offset on all four sides.
 */
package com.tm.view.recycler;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.DimenRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Drawing spacing around recycler view items.
 *
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public SpacingItemDecoration(Context context, @DimenRes int spacingId) {
        spacing = context.getResources().getDimensionPixelOffset(spacingId);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Neighbours each add their own offset, so with spacing 8 the gap between two items is 16
        // while the outer edges get 8.
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
