/*
 * Stand-in for the flipboard bottomsheet library (com.flipboard.bottomsheet), which is not served:
 * only the members the app calls, written from those callers.
 */
package com.flipboard.bottomsheet.commons;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Sheet listing the activities that can handle an intent; a tap on one reports it. */
public class IntentPickerSheetView extends LinearLayout {

    public interface OnIntentPickedListener {
        void onIntentPicked(ActivityInfo activityInfo);
    }

    public interface Filter {
        boolean include(ActivityInfo info);
    }

    /** One activity that handles the intent. */
    public static class ActivityInfo {
        public final Drawable icon;
        public final String label;
        public final ComponentName componentName;

        ActivityInfo(Drawable icon, String label, ComponentName componentName) {
            this.icon = icon;
            this.label = label;
            this.componentName = componentName;
        }

        /** The intent aimed at this activity. */
        public Intent getConcreteIntent(Intent intent) {
            Intent concrete = new Intent(intent);
            concrete.setComponent(componentName);
            return concrete;
        }
    }

    private final Intent intent;
    private final OnIntentPickedListener listener;
    private final LinearLayout list;
    private Filter filter;
    private Comparator sortMethod;

    public IntentPickerSheetView(Context context, Intent intent, String title, OnIntentPickedListener listener) {
        super(context);
        this.intent = intent;
        this.listener = listener;
        setOrientation(VERTICAL);
        setBackgroundColor(0xFFFFFFFF);
        int padding = dp(16);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setPadding(padding, padding, padding, padding);
        addView(titleView);
        ScrollView scroll = new ScrollView(context);
        list = new LinearLayout(context);
        list.setOrientation(VERTICAL);
        scroll.addView(list);
        addView(scroll);
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public void setSortMethod(Comparator sortMethod) {
        this.sortMethod = sortMethod;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        fillList();
    }

    @SuppressWarnings("unchecked")
    private void fillList() {
        list.removeAllViews();
        PackageManager pm = getContext().getPackageManager();
        List<ActivityInfo> infos = new ArrayList<>();
        for (ResolveInfo resolveInfo : pm.queryIntentActivities(intent, 0)) {
            ActivityInfo info = new ActivityInfo(resolveInfo.loadIcon(pm), String.valueOf(resolveInfo.loadLabel(pm)),
                    new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
            if (filter == null || filter.include(info)) {
                infos.add(info);
            }
        }
        if (sortMethod != null) {
            Collections.sort(infos, sortMethod);
        }
        int padding = dp(16);
        for (final ActivityInfo info : infos) {
            TextView row = new TextView(getContext());
            row.setText(info.label);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setCompoundDrawablePadding(padding);
            if (info.icon != null) {
                info.icon.setBounds(0, 0, dp(32), dp(32));
                row.setCompoundDrawables(info.icon, null, null, null);
            }
            row.setPadding(padding, padding / 2, padding, padding / 2);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onIntentPicked(info);
                    }
                }
            });
            list.addView(row);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
