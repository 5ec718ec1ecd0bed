/*
 * Binds AppUsageActivity's annotated view fields from the inflated layout and connects the
 * usage-type spinner to onSubscriptionSelected, in ButterKnife's Unbinder form. The constructor
 * fills six fields of target and keeps the spinner view. unbind later clears those fields and the
 * spinner listener, so it may be called only once.
 */
package com.tm.usage.apps;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.c.d_2;

import com.evnedex.tmplus.R;
import com.tm.view.BottomAlertView;
import com.tm.view.MaterialProgressBar;
import com.tm.view.PeriodSelectorView;

public class AppUsageActivity_ViewBinding implements Unbinder {
    private AppUsageActivity target;
    /**
     * Kept so that unbind can detach the item-selected listener after the target's fields have
     * been cleared.
     */
    private View typeSpinnerView;

    public AppUsageActivity_ViewBinding(AppUsageActivity target, View source) {
        this.target = target;

        View view;
        view = d_2.c(source, R.id.spinner_usage_type, "field 'typeSpinner' and method 'onSubscriptionSelected'");
        target.typeSpinner = d_2.b(view, R.id.spinner_usage_type, "field 'typeSpinner'", Spinner.class);
        typeSpinnerView = view;
        ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> p0, View p1, int p2,
                                       long p3) {
                target.onSubscriptionSelected(p2);
            }

            @Override
            public void onNothingSelected(AdapterView<?> p0) {
            }
        });
        target.periodSelector = d_2.d(source, R.id.period_selector_usage, "field 'periodSelector'", PeriodSelectorView.class);
        target.progressBar = d_2.d(source, R.id.progress_bar, "field 'progressBar'", MaterialProgressBar.class);
        target.warningLayout = d_2.d(source, R.id.nougat_permission_warning, "field 'warningLayout'", BottomAlertView.class);
        target.appsListView = d_2.d(source, R.id.app_list, "field 'appsListView'", RecyclerView.class);
        target.textEmptyState = d_2.d(source, R.id.apps_empty, "field 'textEmptyState'", TextView.class);
    }

    @Override
    public void unbind() {
        AppUsageActivity target = this.target;
        // A second call fails here, because the first call sets target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.typeSpinner = null;
        target.periodSelector = null;
        target.progressBar = null;
        target.warningLayout = null;
        target.appsListView = null;
        target.textEmptyState = null;

        ((AdapterView<?>) typeSpinnerView).setOnItemSelectedListener(null);
        typeSpinnerView = null;
    }
}
