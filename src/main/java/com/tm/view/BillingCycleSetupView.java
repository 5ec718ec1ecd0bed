/*
 * A settings panel for a billing cycle. It inflates its layout, binds spinners for the period
 * type, the cycle length in days, the monthly start day and the weekly start day, and adds a
 * custom start-date label with a date picker. A caller must hand in a CycleItem with
 * setBillingCycleConfig before calling refresh. refresh copies the config into the spinners and
 * only then attaches the listeners. Each listener writes the user's choice back into that shared
 * CycleItem. The start date is kept inside a window from minDate to maxDate, which is recomputed
 * whenever the cycle length changes.
 */
package com.tm.view;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evnedex.tmplus.R;
import com.squareup.timessquare.CalendarPickerView;
import com.tm.monitoring.CoreMediator;
import com.tm.setup.CyclePageProvider;
import com.tm.util.RatingDialogs;
import com.tm.util.quota.DataLimitUtils;
import com.tm.util.TimeFormat;

import java.util.Calendar;
import java.util.Date;

public class BillingCycleSetupView extends LinearLayout {
    @BindView(R.id.spinner_billing_period)
    Spinner mSpinnerBillingPeriod;

    @BindView(R.id.spinner_num_of_days)
    Spinner mSpinnerNumOfDays;

    @BindView(R.id.spinner_start_day_monthly)
    Spinner mSpinnerStartDayMonthly;

    @BindView(R.id.spinner_start_day_week)
    Spinner mSpinnerStartDayWeek;

    @BindView(R.id.num_of_days_wrapper)
    View mWrapperDuration;

    @BindView(R.id.start_day_monthly_wrapper)
    View mWrapperStartDayMonthly;

    @BindView(R.id.start_day_week_wrapper)
    View mWrapperStartDayWeek;

    @BindView(R.id.start_day_other_wrapper)
    View mWrapperStartDayCustom;

    @BindView(R.id.text_startday_custom)
    TextView mTextCustomStartDate;

    /**
     * Shared, mutable config that every listener writes into; it is null until
     * setBillingCycleConfig runs, and almost every method dereferences it.
     */
    private CyclePageProvider.CycleItem billingCycleConfig;
    /**
     * Custom cycle start; updateDateRange keeps it between minDate and maxDate, and setStartDate
     * keeps it in step with the config's first value and the label.
     */
    private Date startDate;
    private Date minDate;
    private Date maxDate;

    public BillingCycleSetupView(Context context) {
        super(context);

        initView(context);
    }

    public BillingCycleSetupView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    public BillingCycleSetupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BillingCycleSetupView(Context context, AttributeSet attrs, int defStyleAttr,
                                 int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.elem_billing_cycle_setup, this, true);
        ButterKnife.bind(this);
    }

    /**
     * Order matters: spinners are positioned from the config before the listeners are attached,
     * and the label is formatted last because it needs the startDate set in setUpSpinners.
     */
    public void refresh() {
        setUpSpinnersFromConfig();
        registerSpinnerListeners();
        updateCustomStartDateText();
    }

    /**
     * The period type is derived from the config's usage and total values rather than stored
     * directly.
     */
    private void setUpSpinnersFromConfig() {
        setUpSpinners(
                DataLimitUtils.periodFor(
                        billingCycleConfig.getUsage(),
                        billingCycleConfig.getTotal()));
    }

    /**
     * Spinner indices are zero-based while the config's total and count are one-based, hence the
     * minus one. An IndexOutOfBoundsException anywhere in this block is reported through
     * CoreMediator, and the remaining visibility steps are skipped.
     */
    private void setUpSpinners(DataLimitUtils.LimitPeriod limitPeriod) {
        // set values to spinners
        try {
            final int duration = billingCycleConfig.getTotal();
            // startDate must be assigned before updateDateRange, which compares it against the new
            // window.
            startDate = new Date(billingCycleConfig.getFirstValue());
            updateDateRange(duration);

            mSpinnerBillingPeriod.setSelection(limitPeriod.ordinal(), false);
            // A 30-day cycle selects index 29.
            mSpinnerNumOfDays.setSelection(duration - 1, false);

            // hide all start day views
            mWrapperStartDayMonthly.setVisibility(GONE);
            mWrapperStartDayWeek.setVisibility(GONE);
            mWrapperStartDayCustom.setVisibility(GONE);

            mWrapperDuration.setVisibility(GONE);

            switch (limitPeriod) {
                case MONTH:
                    mWrapperStartDayMonthly.setVisibility(VISIBLE);
                    mSpinnerStartDayMonthly
                            .setSelection(billingCycleConfig.getCount() - 1, false);
                    break;
                case WEEK:
                    mWrapperStartDayWeek.setVisibility(VISIBLE);
                    // A count above 7 has no weekday entry, so it falls back to the first one; for
                    // example, a count of 9 gives index 8, which is reset to 0.
                    int selectionIndex = billingCycleConfig.getCount() - 1;

                    if (selectionIndex > 6) {
                        selectionIndex = 0;
                    }

                    mSpinnerStartDayWeek.setSelection(selectionIndex, false);
                    break;
                case CUSTOM:
                    // Only the custom period shows both the free start date and the cycle-length
                    // spinner.
                    mWrapperStartDayCustom.setVisibility(VISIBLE);
                    mWrapperDuration.setVisibility(VISIBLE);
                    updateCustomStartDateText();
                    break;
            }
        } catch (IndexOutOfBoundsException e) {
            CoreMediator.reportException(e);
        }
    }

    /**
     * The monthly and weekly spinners share one listener because both report a one-based day
     * within the period.
     */
    private void registerSpinnerListeners() {
        mSpinnerBillingPeriod.setOnItemSelectedListener(billingPeriodListener);
        mSpinnerStartDayMonthly.setOnItemSelectedListener(startDayListener);
        mSpinnerStartDayWeek.setOnItemSelectedListener(startDayListener);
        mSpinnerNumOfDays.setOnItemSelectedListener(numOfDaysListener);
    }

    private AdapterView.OnItemSelectedListener billingPeriodListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The spinner position is mapped to a period and applied to the config, and the views
            // are then rebuilt from the updated config's total and first value.
            DataLimitUtils.LimitPeriod limitPeriod = DataLimitUtils.periodFromIndex(position);
            DataLimitUtils.applyPeriod(billingCycleConfig, limitPeriod);
            setUpSpinners(limitPeriod);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // do nothing
        }
    };

    private final AdapterView.OnItemSelectedListener startDayListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The position plus one is the day number; DataLimitUtils turns it into the period
            // start in milliseconds.
            final long firstValue =
                    DataLimitUtils.getPeriodStart(billingCycleConfig, position + 1);
            billingCycleConfig.setFirstValue(firstValue);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // do nothing
        }
    };

    private AdapterView.OnItemSelectedListener numOfDaysListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Position 0 means a one-day cycle.
            final int duration = position + 1;
            billingCycleConfig.setTotal(duration);

            // A new length changes the allowed start window and may move the start date.
            updateDateRange(duration);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // do nothing
        }
    };

    private void updateCustomStartDateText() {
        String formatDateLong = TimeFormat.formatDateLong(getContext(), startDate.getTime());
        mTextCustomStartDate.setText(formatDateLong);
    }

    @OnClick(R.id.pick_date)
    protected void showDatePickerDialog() {
        final CalendarPickerView calendarView = (CalendarPickerView) LayoutInflater
                .from(getContext())
                .inflate(R.layout.dialog_date_picker, null, false);

        // The calendar only offers dates inside the current window, with the current start date
        // preselected.
        calendarView.init(minDate, maxDate).withSelectedDate(startDate);

        final AlertDialog dialog = RatingDialogs.newDialogBuilder(getContext())
                .setTitle(R.string.wizard_datepicker_dialog_title)
                .setView(calendarView)
                .setPositiveButton(R.string.wizard_datepicker_dialog_ok,
                        new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                // Only the OK button stores a date; the cancel button has no
                                // listener, so the stored date stays unchanged.
                                setStartDate(calendarView.getSelectedDate());
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null).create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                // The calendar's size is adjusted only once the dialog is actually on screen.
                calendarView.fixDialogDimens();
            }
        });

        dialog.show();
    }

    /**
     * This is the single place that updates the field, the config's first value and the label
     * together.
     */
    void setStartDate(Date date) {
        startDate = date;
        billingCycleConfig.setFirstValue(startDate.getTime());
        updateCustomStartDateText();
    }

    /**
     * minDate is today minus (duration − 1) days and maxDate is tomorrow, both at the current time
     * of day. For example, with 7 days on the 10th the window runs from the 4th to the 11th, and a
     * cycle starting on the 4th covers the 4th through the 10th.
     */
    private void updateDateRange(int duration) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -duration + 1);
        minDate = c.getTime();

        c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        maxDate = c.getTime();

        // A start date that is too early is pulled up to minDate; one later than maxDate is reset
        // to now.
        if (startDate.before(minDate)) {
            setStartDate(minDate);
        } else if (startDate.after(maxDate)) {
            setStartDate(Calendar.getInstance().getTime());
        }
    }

    /**
     * The object is kept by reference, so the listeners' changes are visible to whoever supplied
     * it.
     */
    public void setBillingCycleConfig(CyclePageProvider.CycleItem billingCycleConfig) {
        this.billingCycleConfig = billingCycleConfig;
    }
}
