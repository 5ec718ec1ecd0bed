/*
 * Stand-in for the flipboard bottomsheet library (com.flipboard.bottomsheet), which is not served:
 * only the members the app calls, written from those callers.
 */
package com.flipboard.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Layout that shows a sheet view over its content, sliding up from the bottom: first peeked (at
 * most half the height), then expanded. A tap on the dimmed content dismisses the sheet.
 */
public class BottomSheetLayout extends FrameLayout {

    public enum State {
        HIDDEN, PREPARING, PEEKED, EXPANDED
    }

    public interface OnSheetStateChangeListener {
        void onSheetStateChanged(State state);
    }

    private static final long ANIMATION_DURATION = 250;

    private final CopyOnWriteArraySet<OnSheetStateChangeListener> stateListeners = new CopyOnWriteArraySet<>();
    private State state = State.HIDDEN;
    private View sheetView;
    private View dimView;
    private OnSheetDismissedListener dismissedListener;

    public BottomSheetLayout(Context context) {
        super(context);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public State getState() {
        return state;
    }

    public void addOnSheetStateChangeListener(OnSheetStateChangeListener listener) {
        stateListeners.add(listener);
    }

    public void showWithSheetView(View sheetView) {
        showWithSheetView(sheetView, null);
    }

    /** Replaces any sheet shown and peeks the new one. */
    public void showWithSheetView(View sheetView, OnSheetDismissedListener onSheetDismissedListener) {
        if (this.sheetView != null) {
            removeSheet();
        }
        setState(State.PREPARING);
        dismissedListener = onSheetDismissedListener;
        dimView = new View(getContext());
        dimView.setBackgroundColor(Color.argb(100, 0, 0, 0));
        dimView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSheet();
            }
        });
        addView(dimView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.sheetView = sheetView;
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        addView(sheetView, params);
        sheetView.setClickable(true);
        sheetView.setTranslationY(getHeight());
        // Peeks once the sheet is laid out, so its height is known.
        final View shown = sheetView;
        post(new Runnable() {
            @Override
            public void run() {
                if (BottomSheetLayout.this.sheetView == shown && state == State.PREPARING) {
                    setState(State.PEEKED);
                    if (state == State.PEEKED) {
                        slideTo(peekTranslation());
                    }
                }
            }
        });
    }

    public void expandSheet() {
        if (sheetView == null) {
            return;
        }
        slideTo(0f);
        setState(State.EXPANDED);
    }

    public void dismissSheet() {
        if (sheetView == null) {
            return;
        }
        final View sheet = sheetView;
        final OnSheetDismissedListener listener = dismissedListener;
        sheet.animate().translationY(getHeight()).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                removeView(sheet);
            }
        }).start();
        removeView(dimView);
        dimView = null;
        sheetView = null;
        dismissedListener = null;
        setState(State.HIDDEN);
        if (listener != null) {
            listener.onDismissed(this);
        }
    }

    public boolean isSheetShowing() {
        return state != State.HIDDEN;
    }

    private void removeSheet() {
        removeView(sheetView);
        removeView(dimView);
        sheetView = null;
        dimView = null;
    }

    /** Shows at most half of the layout's height of the sheet. */
    private float peekTranslation() {
        int sheetHeight = sheetView.getHeight();
        int peek = getHeight() / 2;
        return sheetHeight > peek ? sheetHeight - peek : 0f;
    }

    private void slideTo(float translationY) {
        sheetView.animate().translationY(translationY).setDuration(ANIMATION_DURATION).start();
    }

    private void setState(State newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        for (OnSheetStateChangeListener listener : stateListeners) {
            listener.onSheetStateChanged(newState);
        }
    }
}
