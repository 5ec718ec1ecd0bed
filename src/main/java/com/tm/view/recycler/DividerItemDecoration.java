/*
 * Draws a themed line under each visible RecyclerView child whose adapter position is at least
 * startPosition, across the parent's padded width plus an optional extra left inset. The drawable
 * is loaded and tinted once in the constructor, and onDrawOver reuses that one instance, moving
 * its bounds for each child before drawing it over the items.
 */
package com.tm.view.recycler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.evnedex.tmplus.R;
import com.tm.util.ThemeManager;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;

    private int dividerColor;

    private int insetLeft = 0;

    private int startPosition = 0;

    public DividerItemDecoration(Context context) {
        initDivider(context);
    }

    public DividerItemDecoration(Context context, float insetLeftPx, int startPosition) {
        initDivider(context);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // With COMPLEX_UNIT_PX the value passes through unchanged, so this only rounds it, e.g.
        // 16.6 becomes 17.
        insetLeft = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, insetLeftPx, metrics));

        this.startPosition = startPosition;
    }

    private void initDivider(Context context) {
        divider = context.getResources().getDrawable(R.drawable.line_divider);
        dividerColor = context.getResources().getColor(R.color.divider_dark);
        dividerColor = ThemeManager.resolveThemeAttribute(context, R.attr.divider_color, dividerColor);
        // SRC mode makes the filter color replace the drawable's own color.
        divider.setColorFilter(dividerColor, PorterDuff.Mode.SRC);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            // Children still awaiting layout report NO_POSITION (-1), which is below any
            // non-negative startPosition, so they get no divider.
            int position = parent.getChildViewHolder(child).getAdapterPosition();
            if (position >= startPosition) {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + divider.getIntrinsicHeight();
                // E.g. left padding 8 and inset 16 start the line at x 24; its top sits just below
                // the child's bottom margin.
                divider.setBounds(insetLeft + left, top, right, bottom);
                divider.draw(c);
            }
        }
    }
}
