/*
 * Runs the call generator screen, which configures either an automatic outgoing (MO) call sequence
 * or automatic answering of incoming (MT) calls, with one of two setting sections shown at a time.
 * showMOSettings and showMTSettings swap the sections and call configureMoSettings or
 * configureMtSettings, which load preferences into the rows and attach toggle and spinner listener
 * objects; onResume does the same for whichever section is visible. startCallSequence builds a
 * periodic CALLEVENT plan from the MO preferences, and stopCallSequence resets the call mode and
 * stops the tests. CALLEVENT callbacks go through refreshState to a CallStateUpdater on the UI
 * thread, and Handler message 0 drives the once-a-second refreshProgress loop.
 */
package com.tm.engineering.callgen;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.evnedex.tmplus.R;
import com.tm.autotest.CallConfig;
import com.tm.autotest.CallConfig.CallType;
import com.tm.autotest.TestListener;
import com.tm.autotest.TestManager;
import com.tm.autotest.TestPlan;
import com.tm.autotest.TestTask;
import com.tm.autotest.TestType;
import com.tm.engineering.gui.SettingsLayoutEditText;
import com.tm.engineering.gui.SettingsLayoutProgressBar;
import com.tm.engineering.gui.SettingsLayoutSpinner;
import com.tm.engineering.gui.SettingsLayoutToggleButton;
import com.tm.engineering.state.EventState;
import com.tm.monitoring.BatteryState;
import com.tm.monitoring.MeasurementStore;
import com.tm.monitoring.MonitorService;
import com.tm.prefs.local.Prefs;
import com.tm.scheduling.StartTrigger;
import com.tm.tracking.ActivityTracker;
import com.tm.util.DialogHelper;
import com.tm.util.DialogParams;
import com.tm.util.TimeFormatter;

/**
 * Call generator activity
 *
 */
public class CallgeneratorActivity extends Activity implements Handler.Callback, TestListener
{
    @SuppressWarnings("unused")
    private final boolean enabledFlag = true;
    @SuppressWarnings("unused")
    private final boolean pausedFlag = false;

    /**
     * Containers for the MO and MT setting sections; their visibility decides which configure
     * method onResume runs.
     */
    LinearLayout moSettingsLayout;
    LinearLayout mtSettingsLayout;

    Handler         handler;
    Animation       blinkAnimation;
    long startTime = 0;
    long endTime = 0;
    /**
     * Battery threshold shared by checkBatteryLevel and the call config built in
     * startCallSequence.
     */
    int minBatteryLevel = 25;
    /**
     * Null when no monitor service existed at onCreate; startCallSequence and stopCallSequence use
     * it without a check.
     */
    TestManager testManager;

    /**
     * Both fields are assigned only in refreshState, so refreshProgress relies on refreshState
     * having run first.
     */
    SettingsLayoutProgressBar progressBar;
    View buttonsView;

    SharedPreferences prefs;


    /**
     * Call duration that configureMoSettings copies from preferences, exposed through public
     * accessors.
     */
    private long duration = 0;

    public final long getDuration()
    {
        return duration;
    }

    public final void setDuration(long duration)
    {
        this.duration = duration;
    }

    /**
     * Call interval in seconds, the unit that refreshProgress and startCallSequence assume when
     * they multiply the preference by 1000; configureMoSettings loads it from preferences.
     */
    private long interval = 0;

    public final long getInterval()
    {
        return interval;
    }

    public final void setInterval(long interval)
    {
        this.interval = interval;
    }

    @Override
    public final void onTestStarted( TestTask task )
    {

        // Only CALLEVENT tasks update this screen; refreshState gets the state code alone, without
        // the task.
        if( task.getType() == TestType.CALLEVENT)
        {
            refreshState( EventState.RUNNING );
        }
    }

    @Override
    public final void onTestFinished( TestTask task )
    {
        if( task.getType() == TestType.CALLEVENT )
        {
            refreshState( EventState.FINISHED );
        }
    }

    @Override
    public final void onTestFailed( TestTask task )
    {
        if( task.getType() == TestType.CALLEVENT )
        {
            refreshState( EventState.FAILED );
        }
    }

    @Override
    public final void onTestCancelled( TestTask task )
    {
        if( task.getType() == TestType.CALLEVENT )
        {
            refreshState( EventState.CANCELLED );
        }
    }


    private void refreshState(int eventState)
    {
        // The views are looked up fresh on each call; the buttonsView field receives the separator
        // view, not the buttons row that onCreate hides.
        progressBar = (SettingsLayoutProgressBar) findViewById( R.id.call_gen_progress_lt );
        buttonsView = findViewById(R.id.call_gen_separator_main);

        // Posting to the UI thread lets callbacks from any thread change the views.
        runOnUiThread( new CallStateUpdater(this, eventState));
    }

    /**
     * Builds the MO call task from the preferences and starts it
     */
    void startCallSequence()
    {
        TestPlan plan = new TestPlan();
        plan.periodic = true;

        TestTask task = new TestTask(TestType.CALLEVENT);
        // The call interval preference is in seconds: 60 becomes 60000 ms.
        task.interval = Prefs.getCallInterval() * 1000L;
        // Unlike the speed test, the timeout here is not derived from the interval.
        task.timeout = -1L;

        CallConfig config = new CallConfig();
        // The task always places an MO call to the stored outgoing number; nothing in this plan
        // covers MT calls.
        config.putCallType("core.call.gen", CallType.MO_CALL);
        config.setDuration(Prefs.getCallDuration());
        config.putValue("core.call.mo.num", Prefs.getOutgoingNumber());
        config.setAutomatic(true);
        config.setMinBatteryLevel(minBatteryLevel);
        task.callConfig = config;

        plan.addTask(task);
        // Replaces the manager's plan and starts it; testManager must be non-null here.
        testManager.setTestPlan(plan);
        testManager.start(new StartTrigger());
    }

    /**
     * Unchecks the button and shows a dialog if the automatic speedtest sequence is active
     * @return True if the automatic speedtest sequence is active
     */
    boolean isSpeedTestRunning(CompoundButton button)
    {
        boolean running = false;
        // Mirrors checkCallGeneratorActive on the speed screen: while the speed sequence is
        // enabled, the toggle is forced back off and a dialog explains why, so the call sequence
        // is not started alongside it.
        if (Prefs.isAutoSpeedTestEnabled())
        {
            button.setChecked(false);
            DialogParams params = new DialogParams();
            params.setStyle(DialogHelper.getDefaultStyle());
            params.setTitle("Sequence aborted");
            params.setMessage("Please, disable the automatic speedtest sequence to perform a call sequence");
            DialogHelper.show(this, params);
            running = true;
        }
        return running;
    }

    void stopCallSequence()
    {
        // The mode is reset before stopping, so checkCallGeneratorActive on the speed screen and
        // configureMoSettings here see OFF at once.
        Prefs.setCallMode(CallMode.OFF);
        testManager.stopTests();
    }


    final void configureMtSettings()
    {
        /**
         * MT settings
         */
        boolean mtEnabled = (Prefs.getCallMode() == CallMode.MT) ? true : false;

        String msisdn = Prefs.getIncomingNumber();
        final String number = "Incoming MSISDN";
        final SettingsLayoutEditText numberText = (SettingsLayoutEditText) findViewById(R.id.call_gen_number_in);
        numberText.setTitle(number);
        numberText.setSummary("Take calls only for incoming MSISDN");
        numberText.setEditText(msisdn);
        numberText.setInputType(InputType.TYPE_CLASS_PHONE);

        SettingsLayoutToggleButton mtToggle = (SettingsLayoutToggleButton) findViewById(R.id.call_gen_mt_enable);
        mtToggle.setTitle("Take automatically MT calls");
        mtToggle.setSummary("State: " + ( mtEnabled ? "Enabled" : "Disabled" ));
        mtToggle.setChecked(mtEnabled);
        // MtToggleListener gets the number field as well as the activity.
        mtToggle.setOnCheckedChangeListener( new MtToggleListener( this, numberText ));
    }

    final void configureMoSettings()
    {
        /**
         * MO settings
         */
        boolean enabled = (Prefs.getCallMode() == CallMode.MO) ? true : false;

        String msisdn = Prefs.getOutgoingNumber();
        // Loads interval and duration into the fields so the spinners below preselect the stored
        // values.
        interval = Prefs.getCallInterval();
        this.duration = Prefs.getCallDuration();

        /**
         * Refresh state
         */
        refreshState( enabled ? EventState.SCHEDULED : EventState.IDLE );


        /**
         * MO Interval
         */
        SettingsLayoutSpinner intervalSpinner = (SettingsLayoutSpinner) findViewById((R.id.call_gen_interval));
        intervalSpinner.setTitle("Call generator Interval");
        intervalSpinner.setSummary("Recurring period");
        intervalSpinner.setUpSpinnerAdapter(R.array.call_intervals);
        intervalSpinner.setSelection( getResources().getStringArray( R.array.call_intervals_values ), this.interval );
        intervalSpinner.setOnItemSelectedListener( new CallIntervalSelectListener(this) );
        intervalSpinner.setEnabled(!enabled);


        /**
         * Call duration
         */
        SettingsLayoutSpinner durationSpinner = (SettingsLayoutSpinner) findViewById((R.id.call_gen_duration));
        durationSpinner.setTitle("Call Duration");
        durationSpinner.setUpSpinnerAdapter(R.array.call_duration);
        durationSpinner.setSelection(getResources().getStringArray(R.array.call_duration_values), this.duration);
        durationSpinner.setOnItemSelectedListener( new DurationSelectListener(this) );
        durationSpinner.setEnabled(!enabled);


        /**
         * MO destination number
         */
        final String number = "Outgoing MSISDN";
        SettingsLayoutEditText numberText = (SettingsLayoutEditText) findViewById(R.id.call_gen_number_out);
        numberText.setTitle(number);
        numberText.setSummary("Call specified MSISDN");
        numberText.setEditText(msisdn);
        numberText.setInputType(InputType.TYPE_CLASS_PHONE);
        numberText.setEnabled(!enabled);


        /**
         * Enable MO call sequence
         */
        SettingsLayoutToggleButton enableToggle = (SettingsLayoutToggleButton) findViewById(R.id.call_gen_mo_enable);

        enableToggle.setTitle("Start automatic MO call sequence");
        enableToggle.setSummary("State: " + ( enabled ? "Enabled" : "Disabled" ));
        enableToggle.setChecked(enabled);
        // MoToggleListener gets the outgoing number field as well as the activity.
        enableToggle.setOnCheckedChangeListener( new MoToggleListener( this, numberText ));
    }

    /**
     * Shows a dialog if the device is not charging and the battery level is too low
     * @return True if a call sequence is possible
     */
    boolean checkBatteryLevel()
    {
        boolean possible;
        // An unplugged device at 25 % or less fails and one at 26 % passes, while a charging
        // device passes at any level; the dialog reuses the speed test strings.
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
     * Refresh GUI
     */
    final void refreshProgress()
    {
        // Without a monitor service there is no test manager and no start time to show.
        if (testManager == null)
            return;
        long now = System.currentTimeMillis();

        // Progress over an interval given in seconds: with 60 s, 15000 ms after the last start p
        // is 15000*100/60000 = 25 and the summary shows 45 seconds left.
        startTime = testManager.getLastStartTime(TestType.CALLEVENT);
        endTime = startTime + Prefs.getCallInterval() * 1000L;


        int p = ( int ) ( Math.abs( now - startTime ) * 100 / Math.abs( endTime - startTime ) );
        // Past the expected start, p exceeds 100 and the bar goes indeterminate with "Starts
        // soon".
        if (p <= 100)
        {
            progressBar.getProgressBar().setIndeterminate(false);
            progressBar.setProgress( p );

            double diff = Math.abs(endTime -now) * 0.001;

            progressBar.setSummary(getString(R.string.evnedex_auto_st_info_starts_in) + ": " + TimeFormatter.formatSeconds(diff));
        }
        else
        {
            progressBar.setSummary("Starts soon");
            progressBar.setProgress( 100 );
            progressBar.getProgressBar().setIndeterminate(true);
        }

        // Reposts the tick each second until stopProgressUpdates or a missing test manager ends
        // the loop.
        handler.sendEmptyMessageDelayed(0, 1000);
    }

    void stopProgressUpdates()
    {
        handler.removeMessages(0);
    }

    @Override
    public boolean handleMessage( Message msg )
    {
        int what = msg.what;

        if(what == 0)
        {
            refreshProgress();
        }
        // Returning false lets the Handler fall through to its own empty handleMessage.
        return false;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_callgen );

        // Both sections are looked up once here; onResume and the show methods read their
        // visibility.
        moSettingsLayout = (LinearLayout) findViewById(R.id.elem_mo);
        mtSettingsLayout = (LinearLayout) findViewById(R.id.elem_mt);

        prefs = Prefs.getPreferences();
        handler = new Handler( this );

        // testManager is set only when a monitor service exists; onResume and onDestroy skip the
        // listener when it is not set.
        MonitorService mService = MeasurementStore.getMonitorService();
        if(mService != null)
            testManager = mService.getTestManager();

        /**
         * Blinking animation
         */
        blinkAnimation = AnimationUtils.loadAnimation( getApplicationContext(), R.anim.blink );


        /**
         * Buttons
         */
        View buttonsView = findViewById( R.id.buttons );
        buttonsView.setVisibility( View.GONE );
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        stopProgressUpdates();
        // Cancels the tick before unregistering, so no refresh runs after destruction.
        if (testManager != null)
            testManager.removeListener( this );
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        ActivityTracker.getInstance( this ).track();

        /**
         * Setup MO view
         */
        if(moSettingsLayout.getVisibility() == View.VISIBLE)
            configureMoSettings();

        /**
         * Setup MT view
         */
        if(mtSettingsLayout.getVisibility() == View.VISIBLE)
            configureMtSettings();


        // Added on each resume and removed only in onDestroy.
        if (testManager != null)
            testManager.addListener( this );
    }

    public void showMOSettings(View view)
    {
        // Shows MO and hides a visible MT section, keeping the two apart, then reloads the MO rows
        // from preferences.
        if(moSettingsLayout.getVisibility() == View.GONE)
            moSettingsLayout.setVisibility(View.VISIBLE);
        if(mtSettingsLayout.getVisibility() == View.VISIBLE)
            mtSettingsLayout.setVisibility(View.GONE);

        configureMoSettings();
    }

    public void showMTSettings(View view)
    {
        // Same swap in the other direction, followed by reloading the MT rows.
        if(mtSettingsLayout.getVisibility() == View.GONE)
            mtSettingsLayout.setVisibility(View.VISIBLE);
        if(moSettingsLayout.getVisibility() == View.VISIBLE)
            moSettingsLayout.setVisibility(View.GONE);

        configureMtSettings();
    }
}
