/*
 * Lists running processes in a RecyclerView with tap-to-expand details and a multi-select mode
 * driven by a MultiSelector. A long click on a row enables selection mode on the shared selector
 * and selects that row; after that, taps toggle selection instead of expanding. Each TaskEntry
 * keeps its own selected, checked and expanded flags, mirrors them into the icon and detail views,
 * and reports selection changes to TaskManagerActivity. Expanded state is remembered per adapter
 * position in expandedPositions, so recycled holders restore it on bind.
 */
package com.tm.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bignerdranch.android.multiselector.MultiSelector;
import com.bignerdranch.android.multiselector.MultiSelectorBindingHolder;
import com.evnedex.tmplus.R;
import com.tm.activities.TaskManagerActivity;
import com.tm.ui.ProcessInfo;
import com.tm.util.TrafficFormat;
import com.tm.view.LabelTextView;

import java.util.ArrayList;
import java.util.List;

public class TaskManagerAdapter extends RecyclerView.Adapter {
	/**
	 * Static, so this flag is shared by every adapter instance rather than held per list.
	 */
	static boolean selectionMode;
	protected List<ProcessInfo> tasks;
	protected TaskManagerActivity activity;
	protected MultiSelector selectionManager;
	/**
	 * Maps an adapter position to whether its details are shown; positions not present read as
	 * collapsed.
	 */
	protected SparseBooleanArray expandedPositions = new SparseBooleanArray();


	public TaskManagerAdapter(TaskManagerActivity activity, @NonNull List<ProcessInfo> tasks, MultiSelector selectionManager) {
		this.tasks = tasks;
		this.activity = activity;
		this.selectionManager = selectionManager;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createEntry(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindEntry((TaskEntry) holder, position);
	}

	public TaskEntry createEntry(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.elem_task_manager, parent, false);

		return new TaskEntry(v);
	}

	public void bindEntry(@NonNull TaskEntry entry, int position) {
		entry.bind(tasks.get(position));
	}

	@Override
	public int getItemCount() {
		return tasks.size();
	}

	protected void setSelectionMode(boolean selectionMode) {
		TaskManagerAdapter.selectionMode = selectionMode;
		selectionManager.setSelectable(selectionMode);
	}

	public List<ProcessInfo> getTasks() {
		return tasks;
	}

	public List<ProcessInfo> getSelectedTasks() {
		// Positions index into tasks, so selecting rows 0 and 3 returns the first and fourth
		// ProcessInfo, in the selector's order.
		List<Integer> selectedPositions = selectionManager.getSelectedPositions();
		List<ProcessInfo> selectedProcesses = new ArrayList<>(selectedPositions.size());

		for (int position : selectedPositions) {
			selectedProcesses.add(tasks.get(position));
		}
		return selectedProcesses;
	}

	public void setTasks(@NonNull List<ProcessInfo> tasks) {
		this.tasks = tasks;
		// Expanded flags are keyed by position and would point at different processes in the new
		// list, so they are dropped.
		expandedPositions.clear();
	}

	public class TaskEntry extends MultiSelectorBindingHolder implements View.OnClickListener, View.OnLongClickListener {

		@BindView(android.support.compat.R.id.icon)
		ImageView icon;
		@BindView(R.id.process)
		TextView process;
		@BindView(R.id.process_type)
		TextView processType;
		@BindView(R.id.ram_usage)
		TextView ramUsage;
		@BindView(R.id.package_name)
		LabelTextView packageName;
		@BindView(R.id.package_uid)
		LabelTextView uid;
		@BindView(R.id.expanded_info)
		LinearLayout info;
		ProcessInfo task;

		boolean selected = false;
		boolean checked = false;
		boolean expanded = false;

		public TaskEntry(View itemView) {
			super(itemView, selectionManager);
			ButterKnife.bind(this, itemView);
			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);
		}

		public void bind(@NonNull ProcessInfo task) {
			this.task = task;
			process.setText(task.appLabel);
			processType.setText(task.importanceLabel);
			ramUsage.setText(TrafficFormat.formatBytes(activity, task.memoryBytes, 0));
			packageName.setText(task.packageName);
			uid.setText(String.valueOf(task.uid));
			updateIcon();

			// A holder recycled while checked redraws the check image, because updateIcon just
			// replaced the image with either the selector background or the task icon.
			if (checked)
				updateCheckState();

			// Restores the remembered expansion for this position, defaulting to collapsed.
			setExpanded(expandedPositions.get(getAdapterPosition(), false));
		}

		@Override
		public void onClick(View v) {
			if (selectionManager.isSelectable()) {
				selectionManager.tapSelection(this);
			} else {
				toggleExpanded();
			}
		}

		@Override
		public boolean onLongClick(View v) {
			// abort if selection mode is already active
			if (selectionManager.isSelectable())
				return false;

			// notify the activity that selection mode starts
			activity.onSelectionModeStarted();

			// enable selection mode
			setSelectionMode(true);

			// directly select the item by long clicking on it
			selectionManager.setSelected(this, true);
			// Consuming the long click keeps it from also being delivered as a tap.
			return true;
		}

		private void toggleExpanded() {
			setExpanded(!expanded);
		}

		private void updateInfoVisibility() {
			if (!expanded) {
				info.setVisibility(View.GONE);
			} else {
				info.setVisibility(View.VISIBLE);
			}
		}

		private void setExpanded(boolean expanded) {
			// no change - avoid overhead of unnecessary view changes
			if (this.expanded == expanded)
				return;

			this.expanded = expanded;

			updateInfoVisibility();

			// Records the new state so that a later bind of this position, in any holder, restores
			// it.
			expandedPositions.append(getAdapterPosition(), this.expanded);
		}

		@Override
		public void setSelectable(boolean selected) {
			// no change - avoid unnecessary data updates
			if (this.selected == selected)
				return;

			this.selected = selected;

			updateIcon();
		}

		private void updateIcon() {
			if (task == null)
				return;

			if (selected) {
				// In selection mode the icon shows the selector background instead of the app
				// icon, and the details collapse.
				icon.setBackgroundResource(R.drawable.selector_task);
				icon.setImageDrawable(null);
				setExpanded(false);
			} else {
				icon.setBackground(null);
				icon.setImageDrawable(task.icon);
			}
			icon.refreshDrawableState();
		}

		@Override
		public boolean isSelectable() {
			return selected;
		}

		@Override
		public void setActivated(boolean checked) {
			// no change - avoid unnecessary data updates
			if (this.checked == checked)
				return;

			// The checked flag drives the check image and the icon's selected state, and the
			// activity is told after each actual change.
			this.checked = checked;

			updateCheckState();

			activity.onSelectionChanged();
		}

		@Override
		public boolean isActivated() {
			return checked;
		}

		private void updateCheckState() {
			icon.setSelected(checked);
			if (checked) {
				icon.setImageResource(R.drawable.ic_check);
			} else {
				icon.setImageDrawable(null);
			}
		}
	}
}
