/*
 * Lists MenuItem2 entries in two styles chosen per item by getItemViewType. Items with a non-empty
 * summary become type 111, which inflates a subheader row showing that summary. All other items
 * become type 222, a full card with a title, an optional icon, a subtitle, an optional action
 * button and a divider. onBindViewHolder picks the bind call by holder class, and both holder
 * types read the same items list.
 */
package com.tm.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evnedex.tmplus.R;
import com.tm.ui.MenuItem2;

import java.util.List;

public class WhatsNewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private List<MenuItem2> items;

	protected Context context;

	public WhatsNewAdapter(Context context, List<MenuItem2> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == 111) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.elem_header_incidents, parent, false);
			return new SubHeaderViewHolder(view);
		} else if (viewType == 222) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.elem_whats_new, parent, false);
			return new WhatsNewViewHolder(view);
		} else {
			return null;
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof WhatsNewViewHolder) {
			((WhatsNewViewHolder) holder).bind(items.get(position));
		} else if (holder instanceof SubHeaderViewHolder) {
			((SubHeaderViewHolder) holder).bind(items.get(position));
		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		// TextUtils.isEmpty treats a null summary as empty, so such an item gets the card layout.
		if (!TextUtils.isEmpty(items.get(position).getSummary())) {
			return 111;
		} else {
			return 222;
		}
	}

	public class WhatsNewViewHolder extends RecyclerView.ViewHolder {

		@BindView(R.id.tv_title)
		TextView title;
		@BindView(R.id.iv_image)
		ImageView image;
		@BindView(R.id.tv_summary)
		TextView summary;
		@BindView(R.id.tv_action)
		Button button;
		@BindView(R.id.divider)
		View divider;

		public WhatsNewViewHolder(View view) {
			super(view);
			ButterKnife.bind(this, view);
		}

		public void bind(MenuItem2 item) {
			title.setText(item.getTitle());
			// getIconRes can be null; the image is then hidden, so a recycled row does not keep
			// the previous item's icon.
			if (item.getIconRes() != null) {
				image.setImageResource(item.getIconRes());
				image.setVisibility(View.VISIBLE);
			} else {
				image.setVisibility(View.GONE);
			}
			summary.setText(item.getSubtitle());

			// The button starts the item's intent from the adapter's context; without an intent,
			// the button is hidden.
			if (item.getIntent() != null) {
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						context.startActivity(item.getIntent());
					}
				});
				button.setVisibility(View.VISIBLE);
			} else {
				button.setVisibility(View.GONE);
			}

			// Only the last row hides its divider, so with five items only position 4 has none;
			// getItemCount here is the adapter's.
			if (getAdapterPosition() == getItemCount() - 1) {
				divider.setVisibility(View.GONE);
			} else {
				divider.setVisibility(View.VISIBLE);
			}
		}
	}

	public static class SubHeaderViewHolder extends RecyclerView.ViewHolder {

		@BindView(R.id.tv_subheader)
		TextView subheader;

		public SubHeaderViewHolder(View view) {
			super(view);
			ButterKnife.bind(this, view);
		}

		public void bind(MenuItem2 item) {
			// The subheader row shows the item's summary field, not its title.
			subheader.setText(item.getSummary());
		}
	}
}
