/*
 * Shows a list of incident tickets between the header and footer views managed by
 * HeaderFooterAdapter. The base class maps each adapter position to a view type and a content
 * index. onCreateViewHolder inflates an incident row for content type 333 and an empty FrameLayout
 * holder for the header and footer types. bindContentHolder fills the row by content index and
 * wires its click and long-click callbacks.
 */
package com.tm.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evnedex.tmplus.R;
import com.tm.monitoring.feedback.IncidentTicket;
import com.tm.util.TimeFormat;
import com.tm.view.IncidentItemLayout;
import com.tm.view.recycler.ItemClickListener;
import com.tm.view.recycler.ItemLongClickListener;

import java.util.List;

public class IncidentsAdapter extends HeaderFooterAdapter {

	private List<IncidentTicket> incidents;

	private ItemClickListener.OnItemClickCallback clickListener;

	private ItemLongClickListener.OnItemLongClickCallback longClickListener;

	protected Context context;

	public IncidentsAdapter(Context context, List<IncidentTicket> incidents,
	                        ItemClickListener.OnItemClickCallback clickListener, ItemLongClickListener.OnItemLongClickCallback longClickListener) {
		this.context = context;
		this.incidents = incidents;
		this.clickListener = clickListener;
		this.longClickListener = longClickListener;
	}

	@Override
	int getContentCount() {
		return incidents.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// 333 is the content type returned by the base class's getItemViewType; every other type
		// gets a frame that the base class later fills with a header or footer view.
		if (viewType == 333) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.elem_incident, parent, false);
			return new IncidentViewHolder(view);
		} else {
			return createFrameHolder(parent);
		}
	}

	private RecyclerView.ViewHolder createFrameHolder(ViewGroup parent) {
		FrameLayout layout = new FrameLayout(parent.getContext());
		layout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		));
		return new FrameViewHolder(layout);
	}

	@Override
	void bindContentHolder(RecyclerView.ViewHolder holder, int position) {

		IncidentTicket item = incidents.get(position);
		((IncidentViewHolder) holder).bind(item);

		// The listener receives the content index (adapter position minus header count), not the
		// adapter position.
		holder.itemView.setOnClickListener(new ItemClickListener(position, clickListener));
		// Tickets with status 1 are shown checked and get no long-click callback; all others are
		// unchecked and get one, and both branches reset whatever a recycled view carried before.
		if (item.getStatus() != 1) {
			holder.itemView.setOnLongClickListener(new ItemLongClickListener(position, longClickListener));
			((IncidentItemLayout) holder.itemView).setChecked(false);
		} else {
			holder.itemView.setOnLongClickListener(null);
			((IncidentItemLayout) holder.itemView).setChecked(true);
		}
	}

	public class IncidentViewHolder extends RecyclerView.ViewHolder {

		@BindView(R.id.tv_state)
		TextView title;
		@BindView(R.id.tv_date)
		TextView date;

		public IncidentViewHolder(View view) {
			super(view);
			ButterKnife.bind(this, view);
		}

		public void bind(IncidentTicket incidentTicket) {
			// The ticket type indexes the incident_types string array, so type 2 shows its third
			// entry.
			title.setText(context.getResources().getStringArray(R.array.incident_types)[incidentTicket.getType()]);
			date.setText(TimeFormat.formatDateAndTime(incidentTicket.getTimestamp()));
		}
	}
}
