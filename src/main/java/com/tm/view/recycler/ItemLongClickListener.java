/*
 * Relays a long click to a callback with a position fixed at construction.
 */
package com.tm.view.recycler;

import android.view.View;

public class ItemLongClickListener implements View.OnLongClickListener {

    public interface OnItemLongClickCallback {
        void onItemLongClick(View view, int position);
    }

    private int position;

    private OnItemLongClickCallback callback;

    public ItemLongClickListener(int position, OnItemLongClickCallback callback) {
        this.position = position;
        this.callback = callback;
    }

    @Override
    public boolean onLongClick(View v) {
        callback.onItemLongClick(v, position);
        // Returning true consumes the long press, so no ordinary click is also delivered for it.
        return true;
    }
}
