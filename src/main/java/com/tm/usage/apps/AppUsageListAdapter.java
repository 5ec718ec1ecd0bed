/*
 * Turns app usage items into list rows, built on HeaderFooterAdapter's header and footer support.
 * setItems keeps the sum of all item usages so that each row can show its share as a progress bar.
 * The adapter also tracks one selected row, whose highlight setSelectedPosition moves.
 * AppUsageActivity feeds it pages through setItems and addItems and routes row clicks through the
 * supplied callback.
 */
package com.tm.usage.apps;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evnedex.tmplus.R;
import com.tm.adapter.HeaderFooterAdapter;
import com.tm.util.VolumeFormatter;
import com.tm.view.list.ItemClickListener;

import java.util.List;

public class AppUsageListAdapter extends HeaderFooterAdapter<AppUsageItem, AppUsageListAdapter.AppUsageViewHolder> {


    /**
     * Sum of getUsage over the items last passed to setItems; each row's progress is measured
     * against it.
     */
    private double totalUsage = 0.0;

    /**
     * -1 means no row is selected; setItems resets it to that value.
     */
    private int selectedPosition = -1;

    AppUsageListAdapter(Context context, List<AppUsageItem> dataList, ItemClickListener.Callback itemClickListener) {
        super(context, dataList, itemClickListener);
    }

    @Override
    public void setItems(List<AppUsageItem> data) {
        // Summed as a long before setItems stores it as a double.
        long newTotal = 0;
        for (AppUsageItem item : data) {
            newTotal += item.getUsage();
        }
        super.setItems(data);

        totalUsage = newTotal;
        selectedPosition = -1;
    }

    @Override
    protected void onBindItem(AppUsageViewHolder holder, int position) {
        holder.bind(context, getItem(position), totalUsage);
        holder.itemView.setOnClickListener(new ItemClickListener(position, clickCallback));
        holder.itemView.setSelected(selectedPosition == position);
    }

    @Override
    public AppUsageViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.elem_app_usage_entry, parent, false);
        return new AppUsageViewHolder(v);
    }

    void setSelectedPosition(int position) {
        // Redraws the previously selected row to clear its highlight, then the new one; when the
        // position is unchanged, only one redraw happens.
        if (selectedPosition != position) {
            refreshItem(selectedPosition);
        }
        selectedPosition = position;
        refreshItem(selectedPosition);
    }

    public static class AppUsageViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.app_name)
        TextView appName;

        @BindView(R.id.app_usage)
        TextView appUsage;

        @BindView(butterknife.R.id.icon)
        ImageView iconView;

        @BindView(R.id.progress)
        ProgressBar progress;

        AppUsageViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void bind(Context context, AppUsageItem item, double total) {
            appName.setText(item.getName());

            String text = VolumeFormatter.formatVolume(context, item.getUsage(), 1);

            appUsage.setText(text);

            // Share of this app in the total usage, in percent
            int progressPercent = total > 0 ? (int) Math.round(item.getUsage() * 100.0 / total) : 0;
            progress.setProgress(progressPercent);

            Drawable icon = item.getIcon();

            if (icon != null) {
                iconView.setImageDrawable(icon);
            } else {
                // Falls back to the ic_android drawable when the item has no icon.
                iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_android));
            }
        }

    }
}
