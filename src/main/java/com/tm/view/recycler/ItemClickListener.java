/*
 * Relays a view click to a callback along with a position captured once at construction; that same
 * position is passed on every click, even if the item later moves.
 */
package com.tm.view.recycler;

import android.view.View;

public class ItemClickListener implements View.OnClickListener {

    public interface OnItemClickCallback {
        void onItemClick(View view, int position);
    }

    private int position;

    private OnItemClickCallback callback;

    public ItemClickListener(int position, OnItemClickCallback callback) {
        this.position = position;
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        callback.onItemClick(v, position);
    }
}
