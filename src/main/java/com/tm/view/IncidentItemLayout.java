/*
 * FrameLayout that keeps a checked flag and exposes it as the checked drawable state. This lets a
 * list in choice mode mark the row and lets state-list drawables on it react. Changing the flag
 * refreshes the drawable state, which calls onCreateDrawableState to add the checked state.
 */
package com.tm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;

public class IncidentItemLayout extends FrameLayout implements Checkable {
    /**
     * The single state merged in while the layout is checked.
     */
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private boolean checked = false;

    public IncidentItemLayout(Context context) {
        super(context);
    }

    public IncidentItemLayout(Context context,
                              AttributeSet attrs) {
        super(context, attrs);
    }

    public IncidentItemLayout(Context context,
                              AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
    }

    // ///////////////////////////////////////////////////////////////////////
    // Implementation of the Interface Checkable
    // ///////////////////////////////////////////////////////////////////////

    @Override
    public void setChecked(boolean checked) {
        // An unchanged value returns early, avoiding a redundant drawable-state rebuild.
        if (checked == this.checked) {
            return;
        }
        this.checked = checked;
        // Triggers onCreateDrawableState so that backgrounds pick up the new state.
        refreshDrawableState();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    // ///////////////////////////////////////////////////////////////////////
    // End of the Implementation of the Interface Checkable
    // ///////////////////////////////////////////////////////////////////////

    // ///////////////////////////////////////////////////////////////////////
    // Implementation of methods of FrameLayout to handle Checkable correctly
    // ///////////////////////////////////////////////////////////////////////

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved because mergeDrawableStates writes the checked state into
        // free space at the end of the array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        // When unchecked, the array is returned with that slot unused.
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
