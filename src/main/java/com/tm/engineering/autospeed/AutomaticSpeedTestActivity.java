/*
 * Runs the settings screen for the periodic automatic speed test: onCreate binds the setting rows
 * to stored preferences and attaches listener objects, and startSequence turns those preferences
 * into a periodic AUTOSPEEDTEST plan handed to the monitor service's test manager. Test callbacks
 * are filtered to that type and forwarded through postStateChange, which runs a SpeedStateUpdater
 * on the UI thread. Progress toward the next run is redrawn by a self-repeating Handler message 0:
 * refreshProgress reposts it every second, handleMessage routes it back, and stopProgressUpdates
 * removes it. onResume registers the activity as a test listener and onDestroy removes it, both
 * only when a test manager was found.
 */
package com.tm.engineering.autospeed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.evnedex.tmplus.R;
import com.tm.autotest.SpeedTestConfig;
import com.tm.autotest.TaskStep;
import com.tm.autotest.TestListener;
import com.tm.autotest.TestManager;
import com.tm.autotest.TestPlan;
import com.tm.autotest.TestTask;
import com.tm.autotest.TestType;
import com.tm.engineering.callgen.CallMode;
import com.tm.engineering.gui.SettingsLayoutCheckBox;
import com.tm.engineering.gui.SettingsLayoutProgressBar;
import com.tm.engineering.gui.SettingsLayoutSpinner;
import com.tm.engineering.gui.SettingsLayoutToggleButton;
import com.tm.engineering.state.EventState;
import com.tm.monitoring.BatteryState;
import com.tm.monitoring.MeasurementStore;
import com.tm.monitoring.MonitorService;
import com.tm.prefs.local.Prefs;
import com.tm.scheduling.StartTrigger;
import com.tm.speedtest.HistoryActivity;
import com.tm.tracking.ActivityTracker;
import com.tm.util.DialogHelper;
import com.tm.util.DialogParams;
import com.tm.util.TimeFormatter;

/**
 * Automatic speedtest activity class
 *
 */
public class AutomaticSpeedTestActivity extends Activity implements Handler.Callback, TestListener
{
    /**
     * Handler with this activity as its callback; it carries only message 0, the one-second
     * progress tick.
     */
    Handler             handler;
    /**
     * Start of the last automatic run and the expected next start, in epoch milliseconds; both are
     * overwritten on every refreshProgress call.
     */
    long                startTime           = 0;
    long                endTime             = 0;
    /**
     * Battery percentage at or below which checkBatteryLevel blocks an unplugged start;
     * startSequence also copies it into the task config.
     */
    int                 minBatteryLevel     = 25;
    /**
     * Stays null when no monitor service existed at onCreate; startSequence and stopSequence call
     * it without a null check.
     */
    TestManager         testManager         = null;

    SettingsLayoutProgressBar progressBar;
    SettingsLayoutToggleButton    enableToggle;
    SettingsLayoutSpinner         intervalSpinner;
    SettingsLayoutCheckBox        speedTaskCheck;
    SettingsLayoutCheckBox        websiteTaskCheck;
    SettingsLayoutCheckBox        videoTaskCheck;
    View                          separatorView;
    SettingsLayoutSpinner         websiteSpinner;

    /**
     * Refresh GUI
     */
    final void refreshProgress()
    {
        // Without a monitor service there is no test manager and no start time to show.
        if (testManager == null)
            return;
        // Progress is the elapsed share of the interval since the last run: with a 15 minute
        // interval endTime is start plus 900000 ms, and 450000 ms after the start p is
        // 450000*100/900000 = 50.
        long now = System.currentTimeMillis();

        startTime = testManager.getLastStartTime(TestType.AUTOSPEEDTEST);
        // The interval preference is in minutes, so it is scaled by 60*1000 to milliseconds.
        endTime = startTime + (Prefs.getSpeedTestInterval()*60*1000L);

        int p = ( int ) ( Math.abs( now - startTime ) * 100 / Math.abs( endTime - startTime ) );
        // Once the expected start has passed, p exceeds 100, so the bar switches to indeterminate
        // with a fixed "Starts soon" text until the test manager reports a newer start time.
        if (p <= 100)
        {
            progressBar.getProgressBar().setIndeterminate(false);
            progressBar.setProgress( p );

            // Remaining time in seconds for the summary; for example, 450000 ms left gives 450.0.
            double diff = Math.abs(endTime -now) * 0.001;

            progressBar.setSummary(getString(R.string.evnedex_auto_st_info_starts_in) + ": " + TimeFormatter.formatSeconds(diff));
        }
        else
        {
            progressBar.setSummary("Starts soon");
            progressBar.setProgress( 100 );
            progressBar.getProgressBar().setIndeterminate(true);
        }

        // Reposts the tick so the view refreshes about once a second; the early return above ends
        // the loop when there is no test manager, and stopProgressUpdates cancels it.
        handler.sendEmptyMessageDelayed(0, 1000);
    }

    /**
     *
     * @param message State message
     * @param task Task that identifies the event
     */
    final void postStateChange(final int message, TestTask task)
    {
        // runOnUiThread lets test callbacks from any thread change the views; SpeedStateUpdater
        // gets this activity, the EventState code and the task, which may be null.
        runOnUiThread( new SpeedStateUpdater( this, message, task));
    }

    /**
     * Posts a state change that is not bound to a task
     * @param message State message
     */
    void postStateChange(int message)
    {
        postStateChange(message, null);
    }


    /**
     * This function enables or disables the controls
     * @param enabled If true the view will be enabled
     */
    void setControlsEnabled(boolean enabled)
    {
        // Each row is null-checked so the method can run before onCreate has bound the views;
        // onResume uses it to lock the settings while the sequence is enabled.
        if(intervalSpinner != null)
            intervalSpinner.setEnabled(enabled);

        if(speedTaskCheck != null)
            speedTaskCheck.setEnabled(enabled);

        if(websiteTaskCheck != null)
            websiteTaskCheck.setEnabled(enabled);

        if(websiteSpinner != null)
            websiteSpinner.setEnabled(enabled);

        if(videoTaskCheck != null)
            videoTaskCheck.setEnabled(enabled);
    }

    /**
     * Shows a dialog if the call generator sequence is active
     * @return True if the call generator sequence is active
     */
    boolean checkCallGeneratorActive()
    {
        boolean active;
        // Any call mode other than OFF, MO or MT alike, counts as active, keeping the speed
        // sequence and the call sequence apart.
        if (Prefs.getCallMode() != CallMode.OFF)
        {
            DialogParams params = new DialogParams();
            params.setStyle(DialogHelper.getDefaultStyle());
            params.setTitle(getString(R.string.evnedex_auto_st_info_no_st_possible_title));
            params.setMessage("Please,disable the Callgenerator sequence to perform a automatic speedtest sequence");
            DialogHelper.show(this, params);
            active = true;
        }
        else
        {
            active = false;
        }
        return active;
    }

    /**
     * Shows a dialog if the device is not charging and the battery level is too low
     * @return True if a speedtest is possible
     */
    boolean checkBatteryLevel()
    {
        boolean possible;
        // Only an unplugged device is checked: plug state 0 with a level of 25 or less fails, so
        // 25 % blocks and 26 % passes, while a charging device passes at any level.
        if (BatteryState.getPlugState() == 0 && BatteryState.getLevel() <= minBatteryLevel)
        {
            DialogParams params = new DialogParams();
            params.setStyle(DialogHelper.getDefaultStyle());
            params.setTitle(getString(R.string.evnedex_auto_st_info_no_st_possible_title));
            params.setMessage(getString(R.string.evnedex_auto_st_info_no_st_possible_content));
            DialogHelper.show(this, params);
            possible = false;
        }
        else
        {
            possible = true;
        }
        return possible;
    }

    /**
     * Builds the automatic speedtest task from the preferences and starts it
     */
    void startSequence()
    {
        TestPlan plan = new TestPlan();
        // The plan is marked periodic and holds exactly this one task.
        plan.periodic = true;

        TestTask task = new TestTask(TestType.AUTOSPEEDTEST);
        // Interval in milliseconds, timeout in seconds at 80 % of the interval: 15 minutes gives
        // 900000 ms and a timeout of 900 * 0.8 = 720.
        task.interval = Prefs.getSpeedTestInterval() * 60 * 1000L;
        task.timeout = (int) (task.interval / 1000L * 0.8);

        SpeedTestConfig config = new SpeedTestConfig();
        // One speed-task preference switches download, upload, both ping kinds and the speed test
        // together; the website and video tests have their own preferences.
        boolean speedEnabled = Prefs.isSpeedTaskEnabled();
        config.setDownloadEnabled(speedEnabled);
        config.setUploadEnabled(speedEnabled);
        config.setIcmpPingEnabled(speedEnabled);
        config.setHttpPingEnabled(speedEnabled);
        config.setSpeedTestEnabled(speedEnabled);
        config.setWebsiteTestEnabled(Prefs.isWebsiteTaskEnabled());
        config.setVideoTestEnabled(Prefs.isVideoTaskEnabled());
        config.setMinBatteryLevel(minBatteryLevel);
        config.setAutomatic(true);
        task.speedConfig = config;

        plan.addTask(task);
        // Replaces the manager's plan and starts it; testManager must be non-null here.
        testManager.setTestPlan(plan);
        testManager.start(new StartTrigger());
    }

    void stopSequence()
    {
        // Only the test manager is stopped; no preference is changed here.
        testManager.stopTests();
    }

    /**
     * @param task Running task
     * @return Display name of the current step of the task, empty if unknown
     */
    static String getTaskName(TestTask task)
    {
        // A null task or a negative currentStep gives the empty string; otherwise currentStep is
        // mapped through TaskStep.values() and TaskStepMap.steps, indexed one below the step, to a
        // code from 1 to 6 that picks the label, and any other code also gives the empty string.
        String name = "";
        if (task != null && task.currentStep >= 0)
        {
            int step = TaskStep.values()[task.currentStep];
            switch (TaskStepMap.steps[step - 1])
            {
                case 1:
                    name = "Download";
                    break;
                case 2:
                    name = "Upload";
                    break;
                case 3:
                    name = "Ping (ICMP)";
                    break;
                case 4:
                    name = "Ping (HTTP)";
                    break;
                case 5:
                    name = "WebsiteTest";
                    break;
                case 6:
                    name = "VideoTest";
                    break;
                default:
                    name = "";
                    break;
            }
        }
        return name;
    }

    void stopProgressUpdates()
    {
        // Removes only pending tick messages (what 0), which ends the refreshProgress loop.
        handler.removeMessages(0);
    }

    @Override
    public final void onTestStarted( TestTask task )
    {

        // Each callback forwards only AUTOSPEEDTEST tasks, so other test types reported by the
        // same manager leave this screen unchanged.
        if( task.getType() == TestType.AUTOSPEEDTEST)
        {
            postStateChange( EventState.RUNNING, task );
        }
    }

    @Override
    public final void onTestFinished( TestTask task )
    {
        if( task.getType() == TestType.AUTOSPEEDTEST )
        {
            postStateChange( EventState.FINISHED, task );
        }
    }

    @Override
    public final void onTestFailed( TestTask task )
    {
        if( task.getType() == TestType.AUTOSPEEDTEST )
        {
            postStateChange( EventState.FAILED, task );
        }
    }

    @Override
    public final void onTestCancelled( TestTask task )
    {
        if( task.getType() == TestType.AUTOSPEEDTEST )
        {
            postStateChange( EventState.CANCELLED, task );
        }
    }

    @Override
    public boolean handleMessage( Message msg )
    {
        int what = msg.what;
        if(what == 0)
        {
            refreshProgress();
        }
        // Returning false lets the Handler fall through to its own handleMessage, which does
        // nothing for a plain Handler.
        return false;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_automatic_speedtest );

        // Created on the UI thread during onCreate, so the ticks and therefore refreshProgress run
        // on the UI thread's looper.
        handler = new Handler( this );

        // testManager is set only when a monitor service exists; onResume and onDestroy skip the
        // listener when it is not set.
        MonitorService mService = MeasurementStore.getMonitorService();
        if(mService != null)
            testManager = mService.getTestManager();

        progressBar = (SettingsLayoutProgressBar) findViewById( R.id.auto_speed_progress_lt );
        separatorView = findViewById(R.id.auto_speed_separator_main);

        /**
         * SPEED TEST ENABLE
         */
        enableToggle = (SettingsLayoutToggleButton) findViewById(R.id.auto_speed_enable);
        enableToggle.setTitle(getString(R.string.evnedex_auto_st_speed_enable_title) );

        /**
         * Interval spinner
         */
        intervalSpinner = (SettingsLayoutSpinner) findViewById((R.id.auto_speed_interval));
        intervalSpinner.setTitle(getString(R.string.evnedex_auto_st_speed_interval_title));
        intervalSpinner.setSummary(getString(R.string.evnedex_auto_st_speed_interval_summary));

        /**
         * Speed task checkbox
         */
        speedTaskCheck = (SettingsLayoutCheckBox) findViewById(R.id.auto_speed_speed_task_enable);
        speedTaskCheck.setTitle(getString(R.string.evnedex_auto_st_speed_task_enable_title));
        speedTaskCheck.setSummary(getString(R.string.evnedex_auto_st_speed_task_enable_summary));

        /**
         * Website task checkbox
         */
        websiteTaskCheck = (SettingsLayoutCheckBox) findViewById(R.id.auto_speed_website_task_enable);
        websiteTaskCheck.setTitle(getString(R.string.evnedex_auto_st_website_task_enable_title));
        websiteTaskCheck.setSummary(getString(R.string.evnedex_auto_st_website_task_enable_summary));

        /**
         * Configure website
         */
        websiteSpinner = (SettingsLayoutSpinner) findViewById(R.id.auto_speed_website_configure);
        websiteSpinner.setTitle(getString(R.string.evnedex_auto_st_website_configure_title));

        /**
         * Video task check
         */
        videoTaskCheck = (SettingsLayoutCheckBox) findViewById(R.id.auto_speed_video_task_enable);
        videoTaskCheck.setTitle("Video Test");
        videoTaskCheck.setSummary("Enables periodic video streaming as part of this sequence");


        /**
         * Retrieve enable state from local preferences and write to gui
         */
        boolean enabled = Prefs.isAutoSpeedTestEnabled();

        // Each stored state is written before its listener is attached, so restoring it here does
        // not pass through the listeners.
        enableToggle.setChecked(enabled);
        enableToggle.setSummary("State: " + ( enabled ? "Enabled" : "Disabled" ));
        enableToggle.setOnCheckedChangeListener( new SpeedEnableListener(this));


        /**
         * Configure speed test task
         */
        speedTaskCheck.setChecked(Prefs.isSpeedTaskEnabled());
        speedTaskCheck.setOnCheckedChangeListener(new SpeedTaskListener(this));

        /**
         * Configure website task
         */
        websiteTaskCheck.setChecked(Prefs.isWebsiteTaskEnabled());
        websiteTaskCheck.setOnCheckedChangeListener(new WebsiteTaskListener(this));


        /**
         * Configure video test
         */
        videoTaskCheck.setChecked(Prefs.isVideoTaskEnabled());
        videoTaskCheck.setOnCheckedChangeListener(new VideoTaskListener(this));


        /**
         * Configure interval
         */
        intervalSpinner.setUpSpinnerAdapter(R.array.st_intervals);
        // The value array is passed with the stored interval so the spinner can select the
        // matching entry; the visible labels come from st_intervals.
        intervalSpinner.setSelection( getResources().getStringArray( R.array.st_intervals_values ), Prefs.getSpeedTestInterval());
        intervalSpinner.setOnItemSelectedListener(new IntervalSelectListener(this));


        /**
         * Configure website task input data
         */
        websiteSpinner.setUpSpinnerAdapter(R.array.st_pages);
        websiteSpinner.setSelection(Prefs.getWebsitePage());
        websiteSpinner.setOnItemSelectedListener(new WebsiteSelectListener(this));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Cancels the pending tick so no refresh runs against a destroyed activity, then
        // unregisters from the test manager.
        stopProgressUpdates();
        if (testManager != null)
            testManager.removeListener(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        ActivityTracker.getInstance( this ).track();

        // Registration happens on every resume and is undone only in onDestroy.
        if (testManager != null)
            testManager.addListener(this);
        // The enable preference, not the test manager, decides whether the screen shows SCHEDULED
        // or IDLE.
        boolean isRunning = Prefs.isAutoSpeedTestEnabled();

        if ( isRunning )
        {
            postStateChange(EventState.SCHEDULED, null);
        }
        else
        {
            postStateChange(EventState.IDLE, null);
        }

        // Settings are locked while the sequence is enabled; the enable toggle is left out so it
        // can still be switched off.
        setControlsEnabled(!isRunning);
    }


    public void openHistory(View view)
    {
        // Opens the speed test history screen; the View parameter matches the signature Android
        // uses for a layout onClick handler.
        startActivity(new Intent(getApplicationContext(), HistoryActivity.class));
    }
}
