package com.tm.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evnedex.tmplus.R;
import com.tm.activities.AppUsageActivity;
import com.tm.traffic2.AppTraffic;
import com.tm.util.TrafficFormat;
import com.tm.view.recycler.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * App traffic rows for one UsageFilter between the inherited header and footer rows. Rows past the
 * first page are set with setItems and listed only after showAll. Each row's bar is its share of
 * the primary entry, the total of all apps.
 */
public class AppUsageAdapter extends HeaderFooterAdapter {

	private List<AppTraffic> items;

	private List<AppTraffic> moreItems = new ArrayList<>(0);

	private AppTraffic primary;

	private ItemClickListener.OnItemClickCallback clickListener;

	private AppUsageActivity.UsageFilter usageType;

	protected Context context;

	public AppUsageAdapter(Context context, List<AppTraffic> items,
	                       ItemClickListener.OnItemClickCallback clickListener, AppUsageActivity.UsageFilter usageType) {
		this.context = context;
		// Own copy, so showAll can append without touching the caller's (sub)list.
		this.items = new ArrayList<>(items);
		this.clickListener = clickListener;
		this.usageType = usageType;
	}

	public AppTraffic getItem(int position) {
		return items.get(position);
	}

	public void addHeader(View header) {
		addHeaderView(header);
	}

	public void addFooter(View footer) {
		addFooterView(footer);
	}

	/**
	 * Rows kept back until showAll lists them after the current ones.
	 */
	public void setItems(List<AppTraffic> moreItems) {
		this.moreItems = moreItems;
	}

	/**
	 * Lists the rows set by setItems and drops the footer.
	 */
	public void showAll() {
		clearFooterViews();
		items.addAll(moreItems);
		moreItems = new ArrayList<>(0);
		notifyDataSetChanged();
	}

	public void setPrimary(AppTraffic primary) {
		this.primary = primary;
	}

	@Override
	int getContentCount() {
		return items.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// 333 is the content type from HeaderFooterAdapter. Header and footer types both get an
		// empty frame.
		if (viewType == 333) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.elem_app_usage, parent, false);
			return new AppUsageViewHolder(view);
		} else {
			FrameLayout layout = new FrameLayout(parent.getContext());
			layout.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT
			));
			return new FrameViewHolder(layout);
		}
	}

	@Override
	void bindContentHolder(RecyclerView.ViewHolder holder, int position) {
		AppTraffic item = items.get(position);
		((AppUsageViewHolder) holder).bind(item);
		// The listener keeps the content position given at bind time, which getItem takes.
		holder.itemView.setOnClickListener(new ItemClickListener(position, clickListener));
	}

	/**
	 * MOBILE counts the foreground total, WIFI the background total and WIFI_MOBILE both.
	 */
	private long usageOf(AppTraffic item) {
		if (item == null || usageType == null) {
			return 0L;
		}
		switch (usageType) {
			case MOBILE:
				return item.getForegroundTotal();
			case WIFI:
				return item.getBackgroundTotal();
			default:
				return item.getForegroundTotal() + item.getBackgroundTotal();
		}
	}

	public class AppUsageViewHolder extends RecyclerView.ViewHolder {

		ImageView icon;
		TextView name;
		TextView bytes;
		ProgressBar share;

		public AppUsageViewHolder(View view) {
			super(view);
			icon = (ImageView) view.findViewById(R.id.iv_app_icon);
			name = (TextView) view.findViewById(R.id.tv_app_name);
			bytes = (TextView) view.findViewById(R.id.tv_app_usage);
			share = (ProgressBar) view.findViewById(R.id.pb_app_usage);
		}

		public void bind(AppTraffic item) {
			icon.setImageDrawable(item.getIcon());
			name.setText(item.getName());
			long usage = usageOf(item);
			bytes.setText(TrafficFormat.formatBytes(context, usage, 2));
			long total = usageOf(primary);
			share.setProgress(total > 0 ? (int) Math.min(100L, usage * 100 / total) : 0);
		}
	}
}
