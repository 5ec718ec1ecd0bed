/*
 * Forwards a view click to a callback, passing the item position that was fixed when the listener
 * was built.
 */
package com.tm.view.util;

import android.view.View;

/**
 * Listener for RecyclerView items clicks
 */
public final class RecyclerViewItemClickListener implements View.OnClickListener {

	/**
	 * Set once in the constructor and never updated, so it stays at the value given even if the
	 * list later shifts.
	 */
	private int position;
	private OnItemClickCallback callback;

	public interface OnItemClickCallback {
		void onItemClick(int position);
	}

	public RecyclerViewItemClickListener(int position, OnItemClickCallback callback) {
		this.position = position;
		this.callback = callback;
	}

	@Override
	public final void onClick(View v) {
		callback.onItemClick(position);
	}
}
