/*
 * Keeps in-memory lists of the data, call and SMS limits read from MonitoringManager, and exposes
 * them through one lazily created instance. The getters pick the first non-roaming or roaming plan
 * of each kind and build an unsaved default plan when none matches. The constructor calls
 * reload(), and any later reload() replaces the list contents from the same source. getActivePlan
 * looks for the id stored as primary in PreferenceStore across all three lists.
 */
package com.tm.util.dataplan;

import android.support.annotation.Nullable;

import com.tm.PreferenceStore;
import com.tm.limit.CallLimit;
import com.tm.limit.DataLimit;
import com.tm.limit.Limit;
import com.tm.limit.SmsLimit;
import com.tm.monitoring.MonitoringManager;
import com.tm.util.TimeFormat;

import java.util.ArrayList;
import java.util.List;

public class DataPlanManager {

    /**
     * Created on the first getInstance call and returned unchanged on every later call.
     */
    private static DataPlanManager instance;

    private List<DataLimit> dataPlans;
    /**
     * Holds CallLimit entries, despite the field name.
     */
    private List<CallLimit> trafficPlans;
    /**
     * Holds SmsLimit entries, despite the field name.
     */
    private List<SmsLimit> quotaPlans;

    /**
     * Static, so its value is shared by every reference to the class; this class only stores it
     * and reads it back.
     */
    private static boolean initialized;

    private DataPlanManager() {
        dataPlans = new ArrayList<>();
        trafficPlans = new ArrayList<>();
        quotaPlans = new ArrayList<>();

        // Loading here means the first getInstance call already sees the stored limits when
        // MonitoringManager is available.
        reload();
    }

    public static DataPlanManager getInstance() {

        if (instance != null) {
            return instance;
        }

        instance = new DataPlanManager();
        return instance;
    }

    public void reload() {
        MonitoringManager monitoringManager = MonitoringManager.getInstance();

        // Returns without touching the lists, so plans loaded earlier stay in place (on first
        // construction the lists stay empty).
        if (monitoringManager == null) {

            return;
        }

        loadDataPlans(monitoringManager);
        loadTrafficPlans(monitoringManager);
        loadQuotaPlans(monitoringManager);
    }

    private void loadDataPlans(MonitoringManager monitoringManager) {
        // Clearing first makes a repeated reload replace the entries rather than append
        // duplicates.
        dataPlans.clear();
        dataPlans.addAll(monitoringManager.getDataLimits());
    }

    private void loadTrafficPlans(MonitoringManager monitoringManager) {
        trafficPlans.clear();
        trafficPlans.addAll(monitoringManager.getCallLimits());
    }

    private void loadQuotaPlans(MonitoringManager monitoringManager) {
        quotaPlans.clear();
        quotaPlans.addAll(monitoringManager.getSmsLimits());
    }

    /**
     * Searches the data, call and SMS lists in that order and returns the first plan whose id
     * matches, so a data limit wins over a call or SMS limit with the same id; null when none
     * matches.
     */
    @Nullable
    private Limit findPlanById(final long id) {
        for (Limit plan : dataPlans) {
            if (plan.getId() == id) return plan;
        }
        for (Limit plan : trafficPlans) {
            if (plan.getId() == id) return plan;
        }
        for (Limit plan : quotaPlans) {
            if (plan.getId() == id) return plan;
        }

        return null;
    }

    @Nullable
    public Limit getActivePlan() {
        // Null when the saved primary id matches no loaded plan, for example before any reload
        // found MonitoringManager.
        return findPlanById(PreferenceStore.getLimitPrimary());
    }

    /**
     * Returns the first non-roaming data limit in list order; otherwise a fresh DataLimit that is
     * not added to the list, whose period stays at DataLimit's default.
     */
    public DataLimit getMobileDataPlan() {

        List<DataLimit> plans = findDataPlans(Limit.Location2.NON_ROAMING);
        if (plans == null || plans.isEmpty()) {

            long defaultStartTime = TimeFormat.getPeriodStart(1, Limit.Period.MONTH, 1);
            DataLimit plan = new DataLimit();
            plan.setStartTime(defaultStartTime);
            // 500 * 1024 * 1024 = 524,288,000, which is computed in int arithmetic and stays
            // within the int range.
            plan.setLimit(500 * 1024 * 1024);

            return plan;
        } else {
            return plans.get(0);
        }
    }

    /**
     * Without a stored roaming plan, returns a 30-day window starting 29 days ago; it runs until
     * one day after now, so the present lies in its last day. No limit amount is set.
     */
    public DataLimit getRoamingDataPlan() {
        List<DataLimit> plans = findDataPlans(Limit.Location2.ROAMING);
        if ((plans == null) || (plans.isEmpty())) {

            // The L suffix forces long arithmetic: 29 days in milliseconds is 2,505,600,000, more
            // than the int maximum.
            long defaultStartTime = System.currentTimeMillis() - (29L * 24 * 60 * 60 * 1000);

            DataLimit plan = new DataLimit();
            plan.setStartTime(defaultStartTime);
            plan.setPeriod(Limit.Period.NUMBER_OF_DAYS);
            plan.setNumDays(30);

            return plan;
        } else {
            return plans.get(0);
        }
    }

    /**
     * Always returns a new list, never null, holding the matching plans in stored order; it is
     * empty when nothing matches.
     */
    private List<DataLimit> findDataPlans(Limit.Location2 location) {
        final List<DataLimit> plans = new ArrayList<>();
        if (dataPlans == null || dataPlans.isEmpty()) {
            return plans;
        }
        for (DataLimit plan : dataPlans) {
            if (plan.getLocation() == location) plans.add(plan);
        }
        return plans;
    }

    /**
     * Same selection as for data, using call limits; the default plan has a limit of 100.
     */
    public CallLimit getMobileTrafficPlan() {

        List<CallLimit> plans = findTrafficPlans(Limit.Location2.NON_ROAMING);
        if ((plans == null) || (plans.isEmpty())) {

            long defaultStartTime = TimeFormat.getPeriodStart(1, Limit.Period.MONTH, 1);

            CallLimit plan = new CallLimit();
            plan.setStartTime(defaultStartTime);
            plan.setLimit(100);

            return plan;
        } else {
            return plans.get(0);
        }
    }

    /**
     * Same 30-day roaming default as for data, built as a CallLimit.
     */
    public CallLimit getRoamingTrafficPlan() {
        List<CallLimit> plans = findTrafficPlans(Limit.Location2.ROAMING);
        if ((plans == null) || (plans.isEmpty())) {

            long defaultStartTime = System.currentTimeMillis() - (29L * 24 * 60 * 60 * 1000);

            CallLimit plan = new CallLimit();
            plan.setStartTime(defaultStartTime);
            plan.setPeriod(Limit.Period.NUMBER_OF_DAYS);
            plan.setNumDays(30);

            return plan;
        } else {
            return plans.get(0);
        }
    }

    private List<CallLimit> findTrafficPlans(Limit.Location2 location) {
        final List<CallLimit> plans = new ArrayList<>();
        if (trafficPlans == null || trafficPlans.isEmpty()) {
            return plans;
        }
        for (CallLimit plan : trafficPlans) {
            if (plan.getLocation() == location) plans.add(plan);
        }
        return plans;
    }

    /**
     * Same selection using SMS limits; the default plan has a limit of 100.
     */
    public SmsLimit getMobileQuotaPlan() {

        List<SmsLimit> plans = findQuotaPlans(Limit.Location2.NON_ROAMING);
        if ((plans == null) || (plans.isEmpty())) {

            long defaultStartTime = TimeFormat.getPeriodStart(1, Limit.Period.MONTH, 1);

            SmsLimit plan = new SmsLimit();
            plan.setStartTime(defaultStartTime);
            plan.setLimit(100);

            return plan;
        } else {
            return plans.get(0);
        }
    }

    /**
     * Same 30-day roaming default, built as an SmsLimit.
     */
    public SmsLimit getRoamingQuotaPlan() {
        List<SmsLimit> plans = findQuotaPlans(Limit.Location2.ROAMING);
        if ((plans == null) || (plans.isEmpty())) {

            long defaultStartTime = System.currentTimeMillis() - (29L * 24 * 60 * 60 * 1000);

            SmsLimit plan = new SmsLimit();
            plan.setStartTime(defaultStartTime);
            plan.setPeriod(Limit.Period.NUMBER_OF_DAYS);
            plan.setNumDays(30);

            return plan;
        } else {
            return plans.get(0);
        }
    }

    private List<SmsLimit> findQuotaPlans(Limit.Location2 location) {
        final List<SmsLimit> plans = new ArrayList<>();
        if (quotaPlans == null || quotaPlans.isEmpty()) {
            return plans;
        }
        for (SmsLimit plan : quotaPlans) {
            if (plan.getLocation() == location) plans.add(plan);
        }
        return plans;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        DataPlanManager.initialized = initialized;
    }
}
