/*
 * Forwards a long click to a callback, passing the pressed view and the item position fixed at
 * construction.
 */
package com.tm.view.util;

import android.view.View;

/**
 * Listener for RecyclerView items long clicks
 */
public final class RecyclerViewItemLongClickListener implements View.OnLongClickListener {

	private int position;
	private OnLongClickCallback callback;

	public interface OnLongClickCallback {
		void onItemLongClick(View v, int position);
	}

	public RecyclerViewItemLongClickListener(int position, OnLongClickCallback callback) {
		this.position = position;
		this.callback = callback;
	}

	@Override
	public final boolean onLongClick(View v) {
		callback.onItemLongClick(v, position);
		// Returning true marks the long click as consumed, so Android does not also deliver a
		// normal click for the same press.
		return true;
	}
}
