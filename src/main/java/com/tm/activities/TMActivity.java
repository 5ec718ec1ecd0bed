/*
 * Base screen for the app's main activities. On creation it sends the user to the first pending
 * step: the EULA, the permission route, the setup wizard, the what's-new pager, or the splash
 * screen that waits for NetPerform opt-in. When no step is pending, the subclass carries on. It
 * also installs the layout's toolbar as the action bar in onStart, attaches the FooterBar instance
 * on each resume, treats the home button as back, and now and then asks for an app rating.
 * Subclasses must call super in onCreate, onStart and onResume, and their layout needs a view with
 * id toolbar.
 */
package com.tm.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.evnedex.tmplus.R;
import com.tm.AppContext;
import com.tm.FooterBar;
import com.tm.PreferenceStore;
import com.tm.collection.DataCollectionToggle;
import com.tm.permission.PermissionHandlingActivity;
import com.tm.util.RatingDialogs;
import com.tm.util.StateStore;
import com.tm.util.ThemeManager;
import com.tm.util.Utils2;
import com.ixvoza.netperform.NetPerformContext;

public abstract class TMActivity extends PermissionHandlingActivity implements SectionHost {

    /**
     * Built from the runtime class name; for example, it is "TM.SpeedTestResultActivity" in that
     * subclass.
     */
    protected final String logTag = "TM." + this.getClass().getSimpleName();
    private Toolbar toolbar;
    private FooterBar activityTracker;

    @Override
    @CallSuper
    protected void onCreate(Bundle savedInstance) {

        // Applied before super.onCreate so the theme is in place when the window is set up.
        ThemeManager.applyTheme(this);

        super.onCreate(savedInstance);

        // The checks run in this order and only the first match acts. In each branch except the
        // permission one, another activity is started and this one finishes, yet the subclass's
        // own onCreate code after super still runs.
        if (!Utils2.isFeatureEnabled()) {
            showTestStarted();
        } else if (!hasPermissions()) {
            checkAndRoute();
        } else if (PreferenceStore.getWizardShow()) {
            showCancelled();
        } else if (PreferenceStore.getShowWhatsNew()) {
            showFinished();
        } else if (!NetPerformContext.isOptedIn()) {
            // NetPerform may be started here before the opt-in screen is shown.
            showPlaybackStarted();
            showMobileNetwork();
        }
    }

    private void showPlaybackStarted() {
        // NetPerform is started when the stored state is true or when DataCollectionToggle reports
        // collection as disabled.
        if (StateStore.readState() || !DataCollectionToggle.isEnabled()) {
            NetPerformContext.start(AppContext.getInstance());
        }
    }

    @Override
    @CallSuper
    protected void onStart() {
        super.onStart();
        // Done in onStart, after the subclass has set its content view in onCreate, so
        // findViewById can find the toolbar.
        showTransferDone();
    }

    @Override
    @CallSuper
    protected void onResume() {
        super.onResume();

        activityTracker = FooterBar.getInstance();
        activityTracker.attach(this);
        // Each resume resets the stored crash count to 0.
        PreferenceStore.setAppCrashCount(0);

        // shouldPromptUser changes stored state on every call, so the count advances once per
        // resume.
        if (shouldPromptUser()) {
            //show user rating dialog for app
            RatingDialogs.showRatingDialog(this);
        }
    }

    private void showTransferDone() {
        toolbar = findViewById(R.id.toolbar);
        if (toolbar == null) {
            throw new NullPointerException("Toolbar element (+id/toolbar) must be provided in the layout!");
        }
        setSupportActionBar(toolbar);


    }

    public void setToolbarTitle(String title) {
        if (toolbar != null) {
            // An empty title keeps the toolbar's current title; title must not be null, since
            // equals is called on it.
            if (title.equals("")) {
                title = toolbar.getTitle().toString();
            }
            toolbar.setTitle(title);
        }
    }

    protected Toolbar getToolbar() {
        return toolbar;
    }

    protected FooterBar getActivityTracker() {
        return activityTracker;
    }

    protected void enableHomeUp() {
        // getSupportActionBar returns null when no action bar has been set.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * What the screens opened from another one do on each resume: the up arrow.
     */
    protected void refreshOnResume() {
        enableHomeUp();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home arrow acts exactly like the back button instead of moving to a parent
            // activity.
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void showTestStarted() {
        Intent i = new Intent(this, EULAActivity.class);
        startActivity(i);
        finish();
    }

    private void showFinished() {
        Intent i = new Intent(this, StartupActivity.class);
        startActivity(i);
        finish();
    }

    private void showCancelled() {

        Intent i = SetupWizardActivity.usageIntent(this);

        startActivity(i);
        finish();
    }

    private void showMobileNetwork() {
        final Intent mobileNetworkSettings = new Intent(this, SplashScreenActivity.class);
        // These flags start SplashScreenActivity in a new task and clear the current one, so going
        // back cannot return to this screen.
        mobileNetworkSettings.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mobileNetworkSettings);
        finish();
    }

    /**
     * @return should the user be asked for rating the app
     */
    protected boolean shouldPromptUser() {

        boolean result = false;

        if (!PreferenceStore.isRatingDone()) {
            // The counter goes up on every call until rating is done; for example, counts 20, 40
            // and 60 return true, and 21 returns false.
            int ratingCount = PreferenceStore.incrementRatingCount();
            // ask on every 20th count
            if (ratingCount % 20 == 0) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Accepts every section by default.
     */
    @Override
    public boolean accepts(Section section) {
        return true;
    }
}
