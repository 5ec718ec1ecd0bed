/*
 * Fills the four view fields of an AppUsageViewHolder from its row view and clears them again on
 * unbind, in ButterKnife's Unbinder form. unbind throws IllegalStateException if the bindings were
 * already cleared.
 */
package com.tm.usage.apps;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.c.d_2;

import com.evnedex.tmplus.R;

public class AppUsageListAdapter$AppUsageViewHolder_ViewBinding implements Unbinder {
    private AppUsageListAdapter.AppUsageViewHolder target;

    public AppUsageListAdapter$AppUsageViewHolder_ViewBinding(
            AppUsageListAdapter.AppUsageViewHolder target, View source) {
        this.target = target;

        target.appName = d_2.d(source, R.id.app_name, "field 'appName'", TextView.class);
        target.appUsage = d_2.d(source, R.id.app_usage, "field 'appUsage'", TextView.class);
        // The icon id comes from butterknife.R rather than the app's R, matching the holder's
        // annotation.
        target.iconView = d_2.d(source, butterknife.R.id.icon, "field 'iconView'", ImageView.class);
        target.progress = d_2.d(source, R.id.progress, "field 'progress'", ProgressBar.class);
    }

    @Override
    public void unbind() {
        AppUsageListAdapter.AppUsageViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.appName = null;
        target.appUsage = null;
        target.iconView = null;
        target.progress = null;
    }
}
