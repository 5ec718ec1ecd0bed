package com.tm;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.evnedex.tmplus.R;
import com.tm.activities.AppUsageActivity;
import com.tm.activities.DebugActivity;
import com.tm.activities.DeviceActivity;
import com.tm.activities.QualityActivity;
import com.tm.activities.SectionHost;
import com.tm.activities.SectionHost.Section;
import com.tm.activities.SettingsActivity;
import com.tm.activities.SpeedTestActivity;
import com.tm.activities.TaskManagerActivity;
import com.tm.activities.UsageActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * One bar shared by all section activities for the whole process. Because it outlives each
 * activity, the scroll position and previous section carry over to the activity that is launched
 * next.
 */
@SuppressWarnings({"ForLoopReplaceableByForEach", "SpellCheckingInspection"})
public final class FooterBar implements View.OnClickListener {

    private static FooterBar instance;

    private Map<SectionHost.Section, FooterItem> items = new HashMap<>(7);

    // Static and set only by the constructor. attach() reads it to hide the tasks view in every
    // layout.
    private static boolean tasksRemoved;

    private Activity activity;

    private HorizontalScrollView scrollView;
    private int scrollPosition;

    private Section selectedItem;
    private Section previousItem;

    private class FooterItem {
        Section type;
        @IdRes int viewId;
        /**
         * Horizontal scroll position, in pixels, that the bar moves to when this section is shown.
         */
        int scrollOffset;
        Class<? extends Activity> activityClass;

        FooterItem(SectionHost.Section type, @IdRes int viewId, int scrollOffset, Class<? extends Activity> cls) {
            this.type = type;
            this.viewId = viewId;
            this.scrollOffset = scrollOffset;
            this.activityClass = cls;
        }
    }

    private FooterBar() {
        addItem(new FooterItem(SectionHost.Section.SPEED, R.id.footer_speed, 0, SpeedTestActivity.class));
        addItem(new FooterItem(SectionHost.Section.USAGE, R.id.footer_usage, 0, UsageActivity.class));
        addItem(new FooterItem(SectionHost.Section.APPS, R.id.footer_apps, 0, AppUsageActivity.class));
        addItem(new FooterItem(SectionHost.Section.QUALITY, R.id.footer_quality, 250, QualityActivity.class));
        addItem(new FooterItem(SectionHost.Section.DEVICE, R.id.footer_device, 400, DeviceActivity.class));
        // On API 21 and later the tasks item is hidden, and settings takes over its offset of
        // 600; the section stays known, so its intent still opens it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            addItem(new FooterItem(Section.TASKS, R.id.footer_tasks, 600, TaskManagerActivity.class));
            addItem(new FooterItem(SectionHost.Section.SETTINGS, R.id.footer_settings, 800, SettingsActivity.class));
        } else {
            tasksRemoved = true;
            addItem(new FooterItem(Section.TASKS, R.id.footer_tasks, 600, TaskManagerActivity.class));
            addItem(new FooterItem(SectionHost.Section.SETTINGS, R.id.footer_settings, 600, SettingsActivity.class));
        }
    }

    public static FooterBar getInstance() {
        if (instance == null) {
            instance = new FooterBar();
        }
        return instance;
    }

    // Each section activity calls this. It throws ClassCastException when the activity is not a
    // SectionHost.
    public void attach(@NonNull Activity activity) {
        if (!(activity instanceof SectionHost)) {
            throw new ClassCastException("Activity must implement FooterbarItem");
        }
        this.activity = activity;
        scrollView = (HorizontalScrollView) activity.findViewById(R.id.footerbar);
        // Runs before bindClickListeners so the debug view also gets a listener and a tag. Later
        // attaches replace the same map entry rather than adding another.
        addDebugItem();
        bindClickListeners();
        if (tasksRemoved) {
            hideTasks();
        }

        SectionHost host = toItemHost(activity);
        Section section = host.getSection();
        selectItem(section);
        // On the first attach previousItem is null, so the bar always scrolls. Later, previousItem
        // and scrollPosition are the values saved by the activity that launched this one.
        scrollToItem(previousItem, selectedItem);
    }

    private void addItem(FooterItem item) {
        items.put(item.type, item);
    }

    private void addDebugItem() {
        if (PreferenceStore.getDebugMode()) {
            addItem(new FooterItem(SectionHost.Section.DEBUG, R.id.footer_debug, 1000, DebugActivity.class));
            View debugView = scrollView.findViewById(R.id.footer_debug);
            debugView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Scrolls the footerbar to the given target position.
     * First it jumps to the current position and does a smooth scroll to the target afterwards
     * @param previous the previous item
     * @param item the target item to scroll to
     */
    private void scrollToItem(final Section previous, final Section item) {
        if (previous != item) {
            final Runnable scroll = new Runnable() {
                @Override
                public void run() {
                    // first scroll to the old (inactive) position
                    scrollView.scrollTo(scrollPosition, 0);
                    // then scroll smoothly to the new one (so the user can see it moving)
                    scrollView.smoothScrollTo(items.get(item).scrollOffset, 0);
                }
            };
            // Posted to the view's queue, so it runs after attach has returned.
            scrollView.post(scroll);
        }
    }

    /**
     * Marks the given section as active
     * @param section the target item to mark as active
     */
    public void selectItem(Section section) {
        selectedItem = section;
        clearSelection();
        // The section must be registered. For example, DEBUG with debug mode off gives null
        // here, and findItemView then throws a NullPointerException.
        FooterItem footerItem = items.get(section);
        View view = findItemView(footerItem);
        view.setSelected(true);
    }

    /**
     * Sets this bar as click listener of every item view and tags the view with its section
     */
    private void bindClickListeners() {
        for (FooterItem footerItem : items.values()) {
            View view = findItemView(footerItem);
            view.setOnClickListener(this);
            view.setTag(footerItem.type);
        }
    }

    @Override
    public void onClick(View view) {
        Section tag = (Section) view.getTag();

        // Clicks on the current section, and on sections the host refuses, are ignored.
        if (tag == selectedItem) {
            return;
        }

        SectionHost host = toItemHost(activity);
        if (!host.accepts(tag)) {
            return;
        }

        navigateTo(tag);

    }

    public void navigateTo(Section section) {
        if (section != selectedItem) {
            previousItem = selectedItem;
            launchItem(section);
        }
    }

    private void launchItem(Section section) {
        // Saved before finishing, so the next activity's attach can start its scroll from here.
        scrollPosition = scrollView.getScrollX();
        Intent intent = new Intent(activity, items.get(section).activityClass);
        // The flag and overridePendingTransition(0, 0) switch sections without an animation.
        // Finishing the current activity makes sections replace each other instead of stacking.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.overridePendingTransition(0, 0);
        activity.startActivity(intent);
        activity.finish();
        // Updated at once, so repeated navigateTo() calls for the same section do nothing.
        selectedItem = section;
    }

    private void hideTasks() {
        View tasksView = scrollView.findViewById(R.id.footer_tasks);
        tasksView.setVisibility(View.GONE);
    }

    private void clearSelection() {
        for (FooterItem entry : items.values()) {
            View view = findItemView(entry);
            view.setSelected(false);
        }
    }

    private View findItemView(FooterItem footerItem) {
        return activity.findViewById(footerItem.viewId);
    }

    @NonNull
    private static SectionHost toItemHost(@NonNull Activity activity) {
        return (SectionHost) activity;
    }
}
