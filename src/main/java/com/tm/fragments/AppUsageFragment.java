/*
 * Shows per-app traffic for one usage filter in a RecyclerView. The view has a header with one
 * chosen "primary" entry's total and a stacked bar chart, then up to five further apps, then a
 * footer that swaps in the rest. The filter and title come from the argument bundle built by
 * newInstance and read back in onCreate. The host pushes data through setUsageItems, which
 * rebuilds the recycler, splits the sorted non-zero entries into visible and hidden lists, then
 * adds the header. The chart reads visibleItems, so the list must be populated before the header
 * is built.
 */
package com.tm.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnedex.tmplus.R;
import com.tm.activities.AppUsageActivity;
import com.tm.activities.AppUsageDetailsActivity;
import com.tm.adapter.AppUsageAdapter;
import com.tm.ui.UsageRecord;
import com.tm.traffic2.AppTraffic;
import com.tm.util.TrafficFormat;
import com.tm.util.sort.AppComparator;
import com.tm.util.sort.AppMerger;
import com.tm.view.HorizontalUsageBarChart;
import com.tm.view.recycler.DividerItemDecoration;
import com.tm.view.recycler.ItemClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppUsageFragment extends Fragment implements UsagePeriod, Titled {
    private static final String TITLE_KEY = "AppUsageFragment.TITLE_KEY";
    private static final String VIEW_TYPE_KEY = "AppUsageFragment.VIEW_TYPE_KEY";
    /**
     * Number of apps listed above the footer; longer results are split at this index into
     * visibleItems and hiddenItems.
     */
    private static final int MAX_VISIBLE_ITEMS = 5;
    private AppUsageActivity.UsageFilter usageType;
    private RecyclerView recyclerView;
    private AppUsageAdapter adapter;
    private View footerView;
    private ItemClickListener.OnItemClickCallback itemListener;
    /**
     * Both lists are replaced on every populateList call. When more than MAX_VISIBLE_ITEMS apps
     * qualify, both are subList views of the same filtered list rather than independent lists.
     */
    private List<AppTraffic> visibleItems = new ArrayList<>();
    private List<AppTraffic> hiddenItems = new ArrayList<>();

    /**
     * Packs the title and filter into the fragment arguments. The filter is stored as a
     * Serializable and cast back in loadUsageType.
     */
    public static AppUsageFragment newInstance(
            String fragmentTitle,
            AppUsageActivity.UsageFilter viewTypeKey) {
        AppUsageFragment fragment = new AppUsageFragment();
        Bundle arguments = new Bundle();
        arguments.putString(TITLE_KEY, fragmentTitle);
        arguments.putSerializable(VIEW_TYPE_KEY, viewTypeKey);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        // Must run before setUsageItems, since sorting, filtering and byte totals all branch on
        // usageType.
        loadUsageType();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_app_usage, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.rv_app_usage);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
    }

    /**
     * Leaves usageType at null when the fragment was created without arguments.
     */
    private void loadUsageType() {
        if (getArguments() != null) {
            usageType = (AppUsageActivity.UsageFilter) getArguments().getSerializable(VIEW_TYPE_KEY);
        }
    }

    /**
     * Falls back to an empty title when no arguments were set.
     */
    private String getTitleArgument() {
        if (getArguments() != null) {
            return getArguments().getString(TITLE_KEY);
        }
        return "";
    }

    /**
     * Ignored until the fragment is attached. The caller's list is copied first because
     * populateList sorts it in place. The primary is picked from the full list before filtering;
     * it is removed from the rows and used for the header total.
     */
    public void setUsageItems(List<AppTraffic> usageItems) {
        if (isAdded()) {
            setupRecycler();
            usageItems = new ArrayList<>(usageItems);
            final AppTraffic primary = AppMerger.findPrimary(usageItems);
            populateList(usageItems, primary);
            addHeader(primary);
        }
    }

    /**
     * Returns early when the view has not been created yet. Otherwise it installs an empty
     * adapter, the click handler and a footer view.
     */
    private void setupRecycler() {
        if (recyclerView == null) {
            return;
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The handler reads the adapter field at click time, so it sees the adapter that
        // populateList installs later, not the empty one built here. The tapped entry is wrapped
        // as a UsageRecord and passed to the details screen under "EXTRA_APP_DETAILS".
        itemListener = (view, position) -> {
            final UsageRecord item = UsageRecord.fromTraffic(adapter.getItem(position));
            Intent intent = new Intent(getContext(), AppUsageDetailsActivity.class);
            intent.putExtra("EXTRA_APP_DETAILS", item);
            startActivity(intent);
        };

        adapter = new AppUsageAdapter(getContext(), new ArrayList<>(0), itemListener, usageType);
        recyclerView.setAdapter(adapter);

        footerView = LayoutInflater.from(getContext()).inflate(R.layout.elem_app_usage_footer, recyclerView, false);
        // Tapping the footer hands the adapter a copy of the hidden apps as its items, refreshes
        // it, then asks it to show all rows.
        footerView.setOnClickListener(v -> {
            adapter.setItems(new ArrayList<>(hiddenItems));
            adapter.notifyDataSetChanged();
            adapter.showAll();
        });
        adapter.addFooter(footerView);
    }

    /**
     * Must run after populateList, because drawChart reads visibleItems. The header total and the
     * chart's full width both come from the primary entry via bytesFor, which returns 0 for a null
     * primary and so hides the chart.
     */
    private void addHeader(final AppTraffic appTraffic) {
        View headerView = LayoutInflater.from(getContext()).inflate(R.layout.elem_app_usage_header, recyclerView, false);
        adapter.addHeader(headerView);

        TextView appUsageTotal = headerView.findViewById(R.id.app_usage_total);
        final long bytes = bytesFor(appTraffic, usageType);
        appUsageTotal.setText(TrafficFormat.formatBytes(getContext(), bytes, 2));

        HorizontalUsageBarChart chart = headerView.findViewById(R.id.app_usage_chart);
        drawChart(chart, bytes, usageType);
    }

    /**
     * Does nothing for a null or empty list, or before the view exists, leaving the adapter from
     * setupRecycler in place.
     */
    private void populateList(List<AppTraffic> allItems, final AppTraffic primary) {
        if (recyclerView == null || allItems == null || allItems.isEmpty()) {
            return;
        }

        // Sorts in place with the comparator mode that sortModeFor picks for the current filter.
        Collections.sort(allItems, new AppComparator(sortModeFor(usageType)));
        List<AppTraffic> nonZeroUsage = new ArrayList<>();
        for (AppTraffic item : allItems) { //keep only the non-zero usage
            if (usageOf(item) > 0) {
                nonZeroUsage.add(item);
            }
        }

        // remove(Object) matches by equals and drops the primary's first equal entry, so it is not
        // listed again below the header.
        nonZeroUsage.remove(primary);

        visibleItems = new ArrayList<>(MAX_VISIBLE_ITEMS);
        hiddenItems = new ArrayList<>(0);

        // Example: eight qualifying apps put indices 0 to 4 in visibleItems and 5 to 7 in
        // hiddenItems. Five or fewer are all copied into visibleItems, and hiddenItems stays
        // empty.
        if (!nonZeroUsage.isEmpty()) {
            final int size = nonZeroUsage.size();
            if (size <= MAX_VISIBLE_ITEMS) {
                visibleItems.addAll(nonZeroUsage);
            } else {
                visibleItems = nonZeroUsage.subList(0, MAX_VISIBLE_ITEMS);
                hiddenItems = nonZeroUsage.subList(MAX_VISIBLE_ITEMS, size);
            }
        }

        // A second adapter replaces the empty one from setupRecycler. The footer view built there
        // is reused, but it is attached only when there are hidden apps to reveal.
        adapter = new AppUsageAdapter(getContext(), visibleItems, itemListener, usageType);
        recyclerView.setAdapter(adapter);

        if (!hiddenItems.isEmpty()) {
            adapter.addFooter(footerView);
        }
        adapter.setPrimary(primary);
        adapter.notifyDataSetChanged();
    }

    /**
     * Filter-to-bytes mapping used for the non-zero test. WIFI_MOBILE adds the foreground and
     * background totals, MOBILE takes the foreground total, and every other filter takes the
     * background total.
     */
    private long usageOf(AppTraffic item) {
        return usageType == AppUsageActivity.UsageFilter.WIFI_MOBILE ?
                item.getForegroundTotal() + item.getBackgroundTotal() :
                usageType == AppUsageActivity.UsageFilter.MOBILE ? item.getForegroundTotal() : item.getBackgroundTotal();
    }

    /**
     * Hides the chart when the total is zero. Otherwise it adds one segment per visible app,
     * coloured with the icon's vibrant palette colour or the default usage colour, plus a final
     * "others" segment holding the remainder. For example, a total of 1000 bytes with visible apps
     * summing to 700 gives an others segment of 300.
     */
    private void drawChart(HorizontalUsageBarChart chart, long totalBytes, AppUsageActivity.UsageFilter type) {
        if (totalBytes == 0L) { //No data to show
            chart.setVisibility(View.GONE);
        } else {

            final int othersColor = getResources().getColor(R.color.default_usage_color);
            long localTotal = 0L;

            List<HorizontalUsageBarChart.UsageElement2> usageElements = new ArrayList<>();
            final List<AppTraffic> allAppsUsage = new ArrayList<>(visibleItems);
            for (AppTraffic entry : allAppsUsage) {
                long usage = usageFor(type, entry);

                localTotal += usage;

                Palette palette = null;
                Drawable drawable = entry.getIcon();
                // Only bitmap icons are sampled; any other drawable keeps palette null and gets
                // the default colour.
                if (drawable instanceof BitmapDrawable) {
                    palette = extractPalette((BitmapDrawable) drawable);
                }

                if (palette != null) {
                    int color = palette.getVibrantColor(othersColor);
                    usageElements.add(new HorizontalUsageBarChart.UsageElement2(usage, color));
                } else {
                    usageElements.add(new HorizontalUsageBarChart.UsageElement2(usage, othersColor));
                }
            }

            //Add others usage
            usageElements.add(new HorizontalUsageBarChart.UsageElement2(totalBytes - localTotal, getResources().getColor(R.color.others_usage_color)));
            chart.setAppUsageElements(usageElements);
        }
    }

    /**
     * Same result as usageOf for WIFI_MOBILE, MOBILE and WIFI, built from chained selections. For
     * WIFI, mobileUsage is 0, singleUsage becomes the background total, and that is returned. Any
     * other value would yield 0.
     */
    private long usageFor(AppUsageActivity.UsageFilter type, AppTraffic entry) {
        long mobileUsage = type == AppUsageActivity.UsageFilter.MOBILE ? entry.getForegroundTotal() : 0L;
        long singleUsage = type == AppUsageActivity.UsageFilter.WIFI ? entry.getBackgroundTotal() : mobileUsage;
        return type == AppUsageActivity.UsageFilter.WIFI_MOBILE ? entry.getBackgroundTotal() + entry.getForegroundTotal() : singleUsage;
    }

    /**
     * Returns null when the icon or its bitmap is missing, when the bitmap has a zero dimension,
     * or when palette generation throws. The exception is only printed, and drawChart then uses
     * the default colour.
     */
    @Nullable
    private Palette extractPalette(BitmapDrawable icon) {
        Palette palette = null;
        try {
            if (icon != null) {
                Bitmap iconBitmap = icon.getBitmap();
                if (isValidBitmap(iconBitmap)) {
                    palette = Palette.from(iconBitmap).generate();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return palette;
    }

    private boolean isValidBitmap(Bitmap iconBitmap) {
        return (iconBitmap != null && iconBitmap.getHeight() > 0 && iconBitmap.getWidth() > 0);
    }

    @Override
    public String getTitle() {
        return getTitleArgument();
    }

    /**
     * Header total for one entry. A null entry gives 0, and the switch adds bytes only for the
     * three listed filters, so any other value also leaves 0.
     */
    private static long bytesFor(AppTraffic entry, AppUsageActivity.UsageFilter type) {
        if (entry == null) {
            return 0L;
        }
        long bytes = 0;
        switch (type) {
            case WIFI_MOBILE:
                bytes += (entry.getForegroundTotal() + entry.getBackgroundTotal());
                break;
            case MOBILE:
                bytes += entry.getForegroundTotal();
                break;
            case WIFI:
                bytes += entry.getBackgroundTotal();
                break;
        }
        return bytes;
    }

    /**
     * Maps each filter to the comparator mode with the same meaning; unmatched values fall back to
     * WIFI_AND_MOBILE.
     */
    private static AppComparator.SortMode sortModeFor(AppUsageActivity.UsageFilter type) {
        AppComparator.SortMode sortMode;
        switch (type) {
            case WIFI_MOBILE:
                sortMode = AppComparator.SortMode.WIFI_AND_MOBILE;
                break;
            case MOBILE:
                sortMode = AppComparator.SortMode.MOBILE;
                break;
            case WIFI:
                sortMode = AppComparator.SortMode.WIFI;
                break;
            default:
                sortMode = AppComparator.SortMode.WIFI_AND_MOBILE;
        }
        return sortMode;
    }
}
