/*
 * Stand-in for the flipboard bottomsheet library (com.flipboard.bottomsheet), which is not served:
 * only the members the app calls, written from those callers.
 */
package com.flipboard.bottomsheet;

public interface OnSheetDismissedListener {
    void onDismissed(BottomSheetLayout bottomSheetLayout);
}
