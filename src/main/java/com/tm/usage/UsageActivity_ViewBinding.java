/*
 * Sets the viewPager and batteryWarning fields of a UsageActivity when constructed, passing the
 * root view, a layout id, a field description and the expected view class to a Utils helper; a()
 * later clears both fields.
 */
package com.tm.usage;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;
import com.tm.view.BottomAlertView;

public class UsageActivity_ViewBinding implements Unbinder {
    private UsageActivity activity;

    public UsageActivity_ViewBinding(UsageActivity activity, View view) {
        this.activity = activity;

        activity.viewPager = Utils.d(view, R.id.viewpager, "field 'viewPager'", ViewPager.class);
        activity.batteryWarning = Utils.d(view, R.id.battery_optimization_warning, "field 'batteryWarning'", BottomAlertView.class);
    }

    @Override
    public void a() {
        UsageActivity activity = this.activity;
        // The stored activity is nulled on the first call, so calling a() a second time throws.
        if (activity == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.activity = null;
            activity.viewPager = null;
            activity.batteryWarning = null;
        }
    }
}
