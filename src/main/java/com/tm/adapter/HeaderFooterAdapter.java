package com.tm.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for RecyclerViews that should support header and footer views
 */
public abstract class HeaderFooterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Holder for header and footer rows. The item view must be a FrameLayout, because the
	 * constructor casts it.
	 */
	public static class FrameViewHolder extends RecyclerView.ViewHolder {

		FrameLayout frame;

		public FrameViewHolder(View itemView) {
			super(itemView);
			frame = (FrameLayout) itemView;
		}
	}

	/**
	 * Method to bind the content view holder
	 * <p>
	 *
	 * @param holder   recycled view holder (different from header and footer view holders)
	 * @param position index of the item in the content list
	 */
	abstract void bindContentHolder(RecyclerView.ViewHolder holder, int position);

	/**
	 * Returns the total number of items in the content list
	 *
	 * @return number of items
	 */
	abstract int getContentCount();

	private List<View> headerViews = new ArrayList<>();

	private List<View> footerViews = new ArrayList<>();

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Positions run headers, then content, then footers. With 2 headers, 5 items and 1 footer,
		// 0–1 are headers, 2–6 map to content 0–4, and 7 is footer 0.
		if (position < headerViews.size()) {
			View header = headerViews.get(position);
			// Header and footer positions must get a FrameViewHolder, or this cast throws.
			attachView((FrameViewHolder) holder, header);
		} else if (position >= headerViews.size() + getContentCount()) {
			View footer = footerViews.get(position - getContentCount() - headerViews.size());
			attachView((FrameViewHolder) holder, footer);
		} else {
			bindContentHolder(holder, position - headerViews.size());
		}
	}

	@Override
	public int getItemCount() {
		return headerViews.size() + getContentCount() + footerViews.size();
	}

	/**
	 * Attaches a header or footer view to a recycled frame layout.
	 *
	 * @param frameHolder recycled view holder.
	 * @param view        new header or footer view.
	 */
	private void attachView(FrameViewHolder frameHolder, View view) {
		// Empties the recycled frame so it never still shows a header or footer from an earlier
		// position.
		frameHolder.frame.removeAllViews();
		frameHolder.frame.addView(view);
	}

	@Override
	public int getItemViewType(int position) {
		if (position < headerViews.size()) {
			// 111 is header, 222 footer, 333 content. Subclasses must create a FrameViewHolder for
			// 111 and 222.
			return 111;
		} else if (position >= headerViews.size() + getContentCount()) {
			return 222;
		} else {
			return 333;
		}
	}

	/**
	 * Adds a header that already has a view.
	 * Header and footer views are recycled so use the same instance of each to avoid problems.
	 *
	 * @param header header view
	 */
	public void addHeaderView(View header) {
		// Adding the same view twice is ignored. A new header goes right after the existing ones.
		if (!headerViews.contains(header)) {
			headerViews.add(header);
			notifyItemInserted(headerViews.size() - 1);
		}
	}

	public void clearFooterViews() {
		int oldCount = footerViews.size();
		footerViews.clear();
		// Counted after clearing, so the range starts at the first former footer. With 2 headers,
		// 5 items and 3 footers it removes 7–9.
		notifyItemRangeRemoved(getItemCount(), oldCount);
	}

	/**
	 * Adds a footer that already has a view.
	 * Header and footer views are recycled so use the same instance of each to avoid problems.
	 *
	 * @param footer footer view
	 */
	public void addFooterView(View footer) {
		if (!footerViews.contains(footer)) {
			footerViews.add(footer);
			// A new footer is always the last item.
			notifyItemInserted(headerViews.size() + getContentCount() + footerViews.size() - 1);
		}
	}
}
