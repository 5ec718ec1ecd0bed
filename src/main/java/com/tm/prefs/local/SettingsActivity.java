/*
 * Builds a settings list whose sections can be folded open and shut, and keeps each row's summary
 * in step with the stored values. onCreate inflates the sections into one flat list and caches the
 * sub-items in fields. It then detaches those sub-items so every section starts collapsed, and
 * wires each header row so a click attaches or detaches its children and flips a boolean. Rows are
 * opened from code by computing flat list positions: getFirstLevelScreenMapping counts each
 * category header plus its attached children, and that position is passed to onItemClick. onResume
 * refreshes every summary and registers the change listener, whose handler re-renders only what
 * the changed key touches; onDestroy unregisters it. Voice, SMS, engineering and friendly user
 * parts are built only when the configuration reports the plus variant.
 */
package com.tm.prefs.local;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListView;
import android.widget.TextView;

import com.tm.gui.Footerbar;
import com.tm.location.LocTrafficMediator;
import com.tm.monitoring.TMCoreMediator;
import com.tm.util.Dialog;
import com.tm.util.LOG;
import com.tm.util.Tools;
import com.tm.util.Utils;
import com.tm.view.R;

import java.util.HashMap;

/**
 * Settings screen with collapsible general, traffic, voice, SMS, speed test,
 * engineering and friendly user sections.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Log tag passed to LOG.stackTrace when a summary or mapping step fails.
     */
    private static final String TAG = "Settings";
    /**
     * Intent string extra naming a category key; onCreate scrolls to that category, and
     * expandPreferenceGroup searches it for the child named by the next extra.
     */
    public static String sIntentPreferenceGroupExtra = "preference";
    /**
     * Intent string extra naming a child key inside the category given by the previous extra; when
     * present, that child's row is clicked open.
     */
    public static String sIntentPreferenceExtra = "subPreference";
    /**
     * Intent int extra read by openChildPrefs; its value is compared against the LAUNCH_ constants
     * below.
     */
    public static final String LAUNCH_MODE = "LAUNCH_MODE";

    /**
     * A LAUNCH_MODE value that matches none of these constants falls through every branch of
     * openChildPrefs and opens nothing, just like LAUNCH_DEFAULT.
     */
    public static final int LAUNCH_DEFAULT = 0;
    public static final int LAUNCH_DATA = 1;
    public static final int LAUNCH_VOICE = 2;
    public static final int LAUNCH_SMS = 3;
    public static final int LAUNCH_SPEEDTEST_LOTTERY = 14;
    public static final int LAUNCH_TRAFFIC_LOCATION_HOME = 15;
    public static final int LAUNCH_TRAFFIC_LOCATION_WORK = 16;
    public static final int LAUNCH_BACKGROUND_SPEEDTEST = 17;

    /**
     * Preferences read by every summary method and observed through onSharedPreferenceChanged. It
     * is assigned only after addPreferences, so nothing before that call may read it.
     */
    SharedPreferences mSharedPrefs;
    /**
     * The preference fields hold rows cached by the link methods. Once removePreference detaches a
     * row from its category, the field is the only handle left, and the toggles pass it back to
     * addPreference.
     */
    PreferenceScreen mSetDataPlan;
    ListPreference mAggregationPeriod;
    ListPreference mTrafficSort;
    SetDataDialog mSetTraffic;
    Preference mExportTraffic;
    Preference mClearDataTraffic;
    PreferenceScreen mPlanTraffic;
    /**
     * True means the plan sub-items are detached, so the next header click attaches them.
     * initViews sets it true, and each click of the header inverts it.
     */
    boolean bTogglePlanTraffic;
    PreferenceScreen mPlanVoice;
    PreferenceScreen mSetVoice;
    Preference mExportVoice;
    Preference mClearDataVoice;
    ListPreference mAggregationPeriodVoice;
    /**
     * Footer bar obtained and attached in onCreate.
     */
    Footerbar footerbar;
    /**
     * The activity's own list view, which jumpToPreference scrolls.
     */
    ListView lvPrefs;
    /**
     * Position written just before the scroll runnable is posted, and read when that runnable
     * runs.
     */
    int focus_position;
    PreferenceScreen mViewTraffic;
    /**
     * Same meaning as bTogglePlanTraffic, for the aggregation and sort rows.
     */
    boolean bToggleViewTraffic;
    private PreferenceScreen mPlanSMS;
    private PreferenceScreen mSetSMS;
    Preference mExportSMS;
    private Preference mClearDataSMS;
    private ListPreference mAggregationPeriodSMS;
    private PreferenceScreen mViewSMS;
    /**
     * True means the SMS plan rows are detached; inverted on each click of the SMS plan header.
     */
    boolean bTogglePlanSMS;
    boolean bToggleViewSMS;
    Preference mTiming;
    PreferenceScreen mViewVoice;
    /**
     * True means the voice plan rows are detached; inverted on each click of the voice plan
     * header.
     */
    boolean bTogglePlanVoice;
    boolean bToggleViewVoice;
    PreferenceScreen mSetSMSPlan;
    PreferenceScreen mSetVoicePlan;
    ListPreference mWidgetStyle;
    /**
     * Reference to this activity, set in onCreate.
     */
    Activity _activity;
    Preference mEnableManualVideoTest;
    PreferenceScreen mWhatsNew;
    CheckBoxPreference mAuthentication;
    PreferenceScreen mSetupWizzard;
    Preference mEnableVideoTest;
    Preference mVideotestResolution;
    /**
     * True means the home and work location rows are detached from the traffic category.
     */
    boolean bToggleLocationTraffic;
    Preference mEnableWebsitetest;
    Preference mEnableSpeedtest;
    /**
     * Row whose summary shows the description, the version name and the version code.
     */
    InfoDialog mInfoDialog;
    /**
     * Lottery row in the speed test category. It may be detached by initViews and re-added by
     * setSpeedtestSummaries.
     */
    LotteryInfoDialog mLotteryInfoDialog;
    Preference mUserName;
    Preference mSpeedtestInterval;
    Preference mSpeedtestReferencePage;
    /**
     * Home and work location rows, kept here so the location toggle can re-add them after
     * initViews detaches them.
     */
    SetLocationHomeDialog mSetLocationTrafficHome;
    SetLocationWorkDialog mSetLocationTrafficWork;
    PreferenceScreen mLocationTraffic;


    /**
     * The order of the calls here matters. The hierarchy must exist before any findPreference
     * call, the fields must be linked before they are collapsed or wired, and the position maps
     * depend on which rows are attached when they are computed.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _activity = this;
        setContentView(R.layout.activity_settings);

        footerbar = Footerbar.getInstance(this);
        footerbar.addFooterbar();

        // The version name is shown under the list as "v " followed by the name.
        TextView tv = (TextView) findViewById(R.id.versionInfo);
        tv.setText("v " + Utils.getVersionName());

        lvPrefs = getListView();

        // Inflates every section and binds the rows to the configured preferences file; every
        // later lookup depends on this.
        addPreferences();
        mSharedPrefs = LocalPreferences.getSharedPreferences();
        linkPreferenceScreens();
        // Runs before initViews, so the offsets it computes count every child the XML declares,
        // not the collapsed list.
        openChildPrefs();
        // Detaches the sub-items and sets every toggle flag to true, so each section starts
        // collapsed.
        initViews();
        // The click handlers are wired only after collapsing, because each one assumes its flag is
        // true while its rows are detached.
        addTrafficPlanToggle();
        addTrafficViewToggle();
        addLocationTrafficToggle();

        // The voice and SMS fields are linked only in the plus configuration; outside it they stay
        // null, so their toggles must not be wired.
        if (TMCoreMediator.getTMConfiguration().isTMPlus()) {
            addVoicePlanToggle();
            addVoiceViewToggle();
            addSMSPlanToggle();
            addSMSViewToggle();
        }

        // Computed after initViews, so each offset counts a category header plus only the children
        // still attached.
        HashMap<String, Integer> firstLevelScreenMapping = getFirstLevelScreenMapping();
        String focusedPreferenceGroup = getIntent().getStringExtra(sIntentPreferenceGroupExtra);
        String focusedPreference = getIntent().getStringExtra(sIntentPreferenceExtra);

        // Opens the requested child row first and then scrolls to its category. With no child
        // extra only the scroll happens, and with no group extra nothing happens.
        expandPreferenceGroup(firstLevelScreenMapping, focusedPreferenceGroup, focusedPreference);
        jumpToPreference(focusedPreferenceGroup, firstLevelScreenMapping);
    }

    /**
     * Taps the row of focusedPreference inside focusedPreferenceGroup so that it opens. Nothing
     * happens when no child key is given. When a child key is given, the group key must name a
     * category present in the mapping and the child must exist in it, or a NullPointerException
     * follows. The row is the header row plus the child's index among the attached children plus
     * one.
     */
    private void expandPreferenceGroup(HashMap<String, Integer> aFirstLevelScreenMapping, String focusedPreferenceGroup, String focusedPreference) {
        if (focusedPreference != null) {
            PreferenceGroup currentPreferenceHandle = (PreferenceGroup) getPreferenceScreen().findPreference(focusedPreferenceGroup);
            Preference target = currentPreferenceHandle.findPreference(focusedPreference);
            // Falls back to the child's order value when the target is not a direct child of the
            // group, for example when it sits inside a nested group.
            int order = target.getOrder();
            for (int i = 0; i < currentPreferenceHandle.getPreferenceCount(); i++) {
                if (currentPreferenceHandle.getPreference(i) == target) {
                    order = i;
                    break;
                }
            }
            // For example, a category header at flat position 5 and a target at index 2 give 5 + 2
            // + 1 = 8, where the + 1 skips the header row itself.
            int pos = aFirstLevelScreenMapping.get(focusedPreferenceGroup) + order + 1;
            PreferenceScreen collapsedScreen = getPreferenceScreen();
            // The position is an index into the screen's root adapter, which lists the category
            // headers and their children as one flat sequence.
            collapsedScreen.onItemClick(null, null, pos, 0);
        }
    }

    /**
     * Convenience overload that rebuilds the position map, so it reflects the rows attached at the
     * moment of the call.
     */
    private void jumpToPreference(String strPreference) {
        HashMap<String, Integer> firstLevelScreenMapping = getFirstLevelScreenMapping();
        jumpToPreference(strPreference, firstLevelScreenMapping);
    }

    /**
     * Scrolls so the category header becomes the selected row. A null key, or a key that is not in
     * the map, leaves the list where it is.
     */
    private void jumpToPreference(String strPreference, HashMap<String, Integer> a_firstLevelScreenMapping) {
        if (strPreference != null) {
            Integer nPosition = a_firstLevelScreenMapping.get(strPreference);
            if (nPosition != null) {
                focus_position = a_firstLevelScreenMapping.get(strPreference);
                // Posting to the list view runs the selection later on the UI thread, after the
                // current setup work has finished and the list has its rows.
                lvPrefs.post(new Runnable() {
                    @Override
                    public void run() {
                        // Select the focused category so it will scroll into view
                        lvPrefs.setSelection(focus_position);
                    }
                });
            }
        }
    }

    /**
     * Maps each top-level category key to the flat position of its header. For example, if general
     * has 3 attached children and traffic has 2, general maps to 0, traffic to 0 + 3 + 1 = 4, and
     * the next category to 4 + 2 + 1 = 7. The key order must match the order in which
     * addPreferences inflates the resources, or every offset after the first mismatch is wrong.
     */
    private HashMap<String, Integer> getFirstLevelScreenMapping() {
        HashMap<String, Integer> mapping = new HashMap<String, Integer>();
        String[] strPreferencesToMap;
        if (TMCoreMediator.getTMConfiguration().isTMPlus()) {
            // Same order as addPreferences in the plus configuration: general, traffic, voice,
            // SMS, speed test, QoS, engineering, friendly user.
            strPreferencesToMap = new String[]{"PREFKEY_GENERAL_CATEGORY", "PREFKEY_TRAFFIC_CATEGORY", "PREFKEY_VOICE_CATEGORY", "PREFKEY_SMS_CATEGORY", "PREFKEY_SPEEDTEST_CATEGORY", "PREFKEY_QOS_CATEGORY", "PREFKEY_ENGINEERING_CATEGORY", "PREFKEY_FRIENDLYUSERMODE_CATEGORY"};
        } else {
            // Outside the plus configuration only these four sections are inflated.
            strPreferencesToMap = new String[]{"PREFKEY_GENERAL_CATEGORY", "PREFKEY_TRAFFIC_CATEGORY", "PREFKEY_SPEEDTEST_CATEGORY", "PREFKEY_QOS_CATEGORY"};

        }
        int nNumOfPreferences = 0;
        PreferenceGroup currentPreferenceHandle;
        // If a category key is not in the hierarchy, the cast result is null and the exception is
        // caught. That key is already mapped, because put runs first, but every key after it is
        // absent from the map.
        try {
            for (int i = 0; i < strPreferencesToMap.length; i++) {
                mapping.put(strPreferencesToMap[i], nNumOfPreferences);
                currentPreferenceHandle = (PreferenceGroup) getPreferenceScreen().findPreference(strPreferencesToMap[i]);
                // The + 1 counts the category's own header row; the child count includes only rows
                // currently attached.
                nNumOfPreferences += currentPreferenceHandle.getPreferenceCount() + 1;
            }
        } catch (Exception e) {
            LOG.stackTrace(TAG, e);
        }
        return mapping;
    }

    /**
     * Fills the preference fields. It must run before initViews, the toggles and any summary
     * method, since they all dereference these fields. Outside the plus configuration the voice,
     * SMS, engineering and friendly user fields stay null.
     */
    private void linkPreferenceScreens() {
        linkPreferencesTrafficSection();
        linkPreferencesSpeedTestSection();
        linkPreferencesGeneralSection();
        if (TMCoreMediator.getTMConfiguration().isTMPlus()) {
            linkPreferencesVoiceSection();
            linkPreferencesSMSSection();
            linkPreferencesFriendlyUserSection();
            linkPreferencesEngineeringSection();
        }
    }

    private void linkPreferencesGeneralSection() {
        // The casts require the XML to declare these keys with matching types, or a
        // ClassCastException is thrown here.
        mInfoDialog = (InfoDialog) getPreferenceScreen().findPreference("INFO_DIALOG");
        mWidgetStyle = (ListPreference) getPreferenceScreen().findPreference("PREFKEY_WIDGET_STYLE");
        mSetupWizzard = (PreferenceScreen) getPreferenceScreen().findPreference("SETUP_WIZZARD");
        final Activity activity = this;

        // Each listener returns false, which leaves the click unconsumed, so the framework's
        // default click handling for the row still runs after the wizard or dialog is shown.
        mSetupWizzard.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SetupWizzard wizzard = new SetupWizzard(activity);
                wizzard.show();
                return false;
            }
        });
        mWhatsNew = (PreferenceScreen) getPreferenceScreen().findPreference("WHATS_NEW_DIALOG");
        mWhatsNew.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Dialog.showWhatsNewDialog(activity);
                return false;
            }

        });
    }

    /**
     * The info summary reads "<description> v <versionName> (vc <versionCode>)", with a different
     * description for the plus configuration.
     */
    private void setGeneralSummaries(Resources res) {
        String summary;
        if (TMCoreMediator.getTMConfiguration().isTMPlus()) {
            summary = getString(R.string.app_plus_descrip) + " v " + Utils.getVersionName() + " (vc " + Utils.getVersionCode() + ")";
        } else {
            summary = getString(R.string.app_descrip) + " v " + Utils.getVersionName() + " (vc " + Utils.getVersionCode() + ")";
        }
        mInfoDialog.setSummary(summary);
        String period[] = res.getStringArray(R.array.evnedex_config_widget_styles);
        // The widget style is stored as a numeric string indexing the styles array; for example,
        // "2" selects the third entry. A value that does not parse, or is out of range, throws.
        int index = Integer.parseInt(mSharedPrefs.getString("PREFKEY_WIDGET_STYLE", "0"));
        mWidgetStyle.setSummary(period[index]);
    }

    private void linkPreferencesSpeedTestSection() {
        mLotteryInfoDialog = (LotteryInfoDialog) getPreferenceScreen().findPreference("INFO_DIALOG_LOTTERY");
    }

    private void linkPreferencesEngineeringSection() {
        // The activity's own findPreference searches the same root screen as
        // getPreferenceScreen().findPreference.
        mSpeedtestInterval = findPreference("KEY_SPEEDTEST_TRIGGER");
        mSpeedtestReferencePage = findPreference("KEY_SPEEDTEST_REFERENCEPAGE");
        mEnableSpeedtest = findPreference("PREF_SET_ENABLE_SPEEDTEST");
        mEnableWebsitetest = findPreference("PREF_SET_ENABLE_WEBSITETEST");
        mEnableVideoTest = findPreference("PREF_SET_ENABLE_VIDEOTEST");
        mEnableManualVideoTest = findPreference("PREF_SET_ENABLE_MANUAL_VIDEOTEST");
        mVideotestResolution = findPreference("PREF_SET_VIDEO_RESOLUTION");
    }

    private void linkPreferencesFriendlyUserSection() {
        mUserName = findPreference("PREFKEY_CUSTOMER_SET_DOMAIN");
        mAuthentication = (CheckBoxPreference) findPreference("PREFKEY_CUSTOMER_ENABLE");
    }

    /**
     * Wires the voice section; its clicks open the setup assistant restricted to voice limits.
     */
    private void linkPreferencesVoiceSection() {
        final Activity activity = this;
        PreferenceScreen screen = getPreferenceScreen();
        mPlanVoice = (PreferenceScreen) screen.findPreference("PLAN_VOICE");
        // Cached only so initViews can detach it; no toggle attaches it again.
        mSetVoice = (PreferenceScreen) getPreferenceScreen().findPreference("SET_VOICE_SCREEN");
        mExportVoice = (Preference) screen.findPreference("EXPORT_TRAFFIC_VOICE");
        mClearDataVoice = (Preference) screen.findPreference("CLEAR_VOICE_DATA");
        mViewVoice = (PreferenceScreen) getPreferenceScreen().findPreference("VIEW_VOICE");
        mAggregationPeriodVoice = (ListPreference) screen.findPreference("PREF_VOICE_AGGREGATION");
        mTiming = (Preference) findPreference("PREF_SET_TIMING_INTERVAL");
        mSetVoicePlan = (PreferenceScreen) screen.findPreference("SET_VOICE_PLAN");
        mSetVoicePlan.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SetupAssistant assistant = new SetupAssistant(activity);
                assistant.showVoiceOnly();
                return false;
            }
        });
    }

    /**
     * Wires the SMS section; mSetSMS, like the voice screen above, is cached so initViews can
     * detach it.
     */
    private void linkPreferencesSMSSection() {

        final Activity activity = this;
        PreferenceScreen screen = getPreferenceScreen();
        mPlanSMS = (PreferenceScreen) screen.findPreference("PLAN_SMS");
        mSetSMS = (PreferenceScreen) getPreferenceScreen().findPreference("SET_SMS_SCREEN");
        mExportSMS = screen.findPreference("EXPORT_TRAFFIC_SMS");
        mClearDataSMS = screen.findPreference("CLEAR_SMS_DATA");
        mViewSMS = (PreferenceScreen) screen.findPreference("VIEW_SMS");
        mAggregationPeriodSMS = (ListPreference) screen.findPreference("PREF_SMS_AGGREGATION");
        mSetSMSPlan = (PreferenceScreen) screen.findPreference("SET_SMS_PLAN");
        mSetSMSPlan.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                SetupAssistant assistant = new SetupAssistant(activity);
                assistant.showSMSOnly();
                return false;
            }
        });
    }

    /**
     * Caches the traffic rows, including the location rows and the custom dialog subclasses, which
     * the XML must declare with these exact types.
     */
    private void linkPreferencesTrafficSection() {
        final Activity activity = this;
        PreferenceScreen screen = getPreferenceScreen();

        mPlanTraffic = (PreferenceScreen) screen.findPreference("PLAN_TRAFFIC");
        mSetTraffic = (SetDataDialog) screen.findPreference("SET_TRAFFIC_SCREEN");
        mExportTraffic = (Preference) screen.findPreference("EXPORT_TRAFFIC_DATA");
        mClearDataTraffic = (Preference) screen.findPreference("CLEAR_TRAFFIC_DATA");
        mViewTraffic = (PreferenceScreen) screen.findPreference("VIEW_TRAFFIC");
        mAggregationPeriod = (ListPreference) screen.findPreference("PREF_TRAFFIC_AGGREGATION");
        mTrafficSort = (ListPreference) screen.findPreference("PREF_TRAFFIC_SORT");
        mLocationTraffic = (PreferenceScreen) screen.findPreference("LOCATION_TRAFFIC");
        mSetLocationTrafficHome = (SetLocationHomeDialog) screen.findPreference("SET_LOCATION_HOME");
        mSetLocationTrafficWork = (SetLocationWorkDialog) screen.findPreference("SET_LOCATION_WORK");

        mSetDataPlan = (PreferenceScreen) screen.findPreference("SET_DATA_PLAN");
        // Opens the setup assistant restricted to data limits.
        mSetDataPlan.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SetupAssistant assistant = new SetupAssistant(activity);
                assistant.showDataOnly();
                return false;
            }
        });
    }

    /**
     * Chooses the lottery row's text from two stored flags. If the info pop-up is on and the user
     * takes part without having won, the row gets the normal layout and the participate text. If
     * the info pop-up is on otherwise, the row gets the not-participate text. If only the winner
     * flag is on, the row gets the red layout and the win text. If neither flag is on, the row is
     * left unchanged.
     */
    private void setSpeedtestSummaries() {
        if (LocalPreferences.getShowPopUpOnViewStateLotteryInfo()) {
            if (LocalPreferences.takePartOnCompetition() && !LocalPreferences.getShowPopUpOnViewStateLotteryWinner()) {
                String strSummary = getString(R.string.evnedex_lottery_settings_summary_participate);
                getPreferenceScreen().findPreference("INFO_DIALOG_LOTTERY").setLayoutResource(R.layout.elem_settings_screen_main);
                mLotteryInfoDialog.setSummary(strSummary);
            } else {
                String strSummary = getString(R.string.evnedex_lottery_settings_summary_not_participate);
                mLotteryInfoDialog.setSummary(strSummary);
            }
        } else if (LocalPreferences.getShowPopUpOnViewStateLotteryWinner()) {
            String strSummary = getString(R.string.evnedex_lottery_you_win);
            PreferenceScreen screen = getPreferenceScreen();
            Preference pref = screen.findPreference("INFO_DIALOG_LOTTERY");
            if (pref != null) {
                pref.setLayoutResource(R.layout.elem_settings_screen_main_red);
                mLotteryInfoDialog.setSummary(strSummary);
            } else {
                PreferenceGroup speedtest = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_SPEEDTEST_CATEGORY");
                // The cached dialog is attached again because initViews may have detached it. Once
                // attached, the following findPreference resolves it so its layout can be set.
                speedtest.addPreference(mLotteryInfoDialog);
                screen.findPreference("INFO_DIALOG_LOTTERY").setLayoutResource(R.layout.elem_settings_screen_main_red);
                mLotteryInfoDialog.setSummary(strSummary);
            }
        }
    }

    /**
     * Only the competition participation and winning-state keys change the lottery row; every
     * other key is ignored here.
     */
    private void setSpeedtestSummariesOnSharedPreferenceChanged(String key) {
        LOG.dd("Settings.speed", key);
        if (key.equals("KEY_SPEEDTEST_COMPETITION_TAKE_PART") || key.equals("KEY_SPEEDTEST_COMPETITION_WINNING_STATE")) {
            setSpeedtestSummaries();
        }
    }

    /**
     * Nothing is updated when the core has no location mediator. The titles use entries 1 and 2 of
     * evnedex_loc_traffic for home and work, and the parent summary joins both values as "home;
     * work".
     */
    private void setLocationTrafficSummaries() {
        LocTrafficMediator mLocTraffic = TMCoreMediator.getInstance().getLocTrafficMediator();
        if (mLocTraffic != null) {
            // For example, with home configured and work not, the summary reads "<home text>;
            // <not-configured text>".
            mLocationTraffic.setSummary(getLocationTrafficSummariesHome(mLocTraffic)+"; "+getLocationTrafficSummariesWork(mLocTraffic));

            // Index 1 of the location array supplies the home label and index 2 the work label, so
            // the array needs at least three entries.
            String mLocation = getApplicationContext().getResources().getStringArray(R.array.evnedex_loc_traffic)[1];
            mSetLocationTrafficHome.setTitle(getString(R.string.evnedex_device_tabicon_location) + ": " + mLocation);
            mSetLocationTrafficHome.setSummary(getLocationTrafficSummariesHome(mLocTraffic));

            mLocation = getApplicationContext().getResources().getStringArray(R.array.evnedex_loc_traffic)[2];
            mSetLocationTrafficWork.setTitle(getString(R.string.evnedex_device_tabicon_location) + ": " + mLocation);
            mSetLocationTrafficWork.setSummary(getLocationTrafficSummariesWork(mLocTraffic));
        }
    }

    private String getLocationTrafficSummariesHome(LocTrafficMediator mLocTraffic) {
        // Shows the stored home text only when the mediator reports home as set; otherwise shows
        // the localized not-configured text.
        return mLocTraffic.isHOME() ? mLocTraffic.getHOME() : (String) getApplicationContext().getString(R.string.evnedex_loc_not_configured);
    }

    private String getLocationTrafficSummariesWork(LocTrafficMediator mLocTraffic) {
        return mLocTraffic.isWORK() ? mLocTraffic.getWORK() : (String) getApplicationContext().getString(R.string.evnedex_loc_not_configured);
    }

    /**
     * Clicks the row named by LAUNCH_MODE. Each position is the child's order value, plus the
     * category offset, plus 1 for the header. For example, traffic at offset 4 and SET_DATA_PLAN
     * with order 1 give 6. The formula relies on each child's order equalling its index in the
     * category. It runs before initViews, so all the XML children are still attached.
     */
    private void openChildPrefs() {
        int start_mode = getIntent().getIntExtra(LAUNCH_MODE, LAUNCH_DEFAULT);
        LOG.dd("Settings.startmode", "" + start_mode);
        if (start_mode == LAUNCH_DATA) {
            int offset = getFirstLevelScreenMapping().get("PREFKEY_TRAFFIC_CATEGORY");
            PreferenceScreen screen = getPreferenceScreen();
            screen.onItemClick(null, null, screen.findPreference("SET_DATA_PLAN").getOrder() + 1 + offset, 0);
        } else if (start_mode == LAUNCH_VOICE) {

            // The voice category is mapped only in the plus configuration, so LAUNCH_VOICE and
            // LAUNCH_SMS need that configuration; unboxing a missing offset throws.
            int offset = getFirstLevelScreenMapping().get("PREFKEY_VOICE_CATEGORY");
            PreferenceScreen screen = getPreferenceScreen();
            screen.onItemClick(null, null, screen.findPreference("SET_VOICE_PLAN").getOrder() + offset + 1, 0);
        } else if (start_mode == LAUNCH_SMS) {
            int offset = getFirstLevelScreenMapping().get("PREFKEY_SMS_CATEGORY");
            PreferenceScreen screen = getPreferenceScreen();
            screen.onItemClick(null, null, screen.findPreference("SET_SMS_PLAN").getOrder() + offset + 1, 0);
        } else if (start_mode == LAUNCH_SPEEDTEST_LOTTERY) {
            // The lottery row is opened only in the winner state and only when the row is
            // attached; otherwise nothing is clicked.
            if (LocalPreferences.getShowPopUpOnViewStateLotteryWinner()) {
                int offset = getFirstLevelScreenMapping().get("PREFKEY_SPEEDTEST_CATEGORY");
                PreferenceScreen screen = getPreferenceScreen();
                Preference pref = screen.findPreference("INFO_DIALOG_LOTTERY");
                if (pref != null) {
                    screen.onItemClick(null, null, pref.getOrder() + offset + 1, 0);
                }
            }
        } else if (start_mode == LAUNCH_TRAFFIC_LOCATION_HOME) {
            int offset = getFirstLevelScreenMapping().get("PREFKEY_TRAFFIC_CATEGORY");
            PreferenceScreen screenOpen = getPreferenceScreen();
            screenOpen.onItemClick(null, null, screenOpen.findPreference("SET_LOCATION_HOME").getOrder() + 1 + offset, 0);
        } else if (start_mode == LAUNCH_TRAFFIC_LOCATION_WORK) {
            int offset = getFirstLevelScreenMapping().get("PREFKEY_TRAFFIC_CATEGORY");
            PreferenceScreen screenOpen = getPreferenceScreen();
            screenOpen.onItemClick(null, null, screenOpen.findPreference("SET_LOCATION_WORK").getOrder() + 1 + offset, 0);
        } else if (start_mode == LAUNCH_BACKGROUND_SPEEDTEST) {
            int offset = getFirstLevelScreenMapping().get("PREFKEY_SPEEDTEST_CATEGORY");
            PreferenceScreen screen = getPreferenceScreen();
            // When the background speed test row is not in the hierarchy, nothing is clicked.
            Preference pref = screen.findPreference("ENABLE_BACKGROUND_SPEEDTEST");
            if (pref != null) {
                int click = pref.getOrder() + offset + 1;
                screen.onItemClick(null, null, click, 0);
            }
        }
    }

    /**
     * Sets the preferences file name and private mode before any resource is inflated, so the
     * inflated rows read and write that file. The inflation order below fixes the flat order that
     * getFirstLevelScreenMapping's key arrays mirror.
     */
    private void addPreferences() {
        PreferenceManager prefMgr = getPreferenceManager();
        prefMgr.setSharedPreferencesName(TMCoreMediator.getTMConfiguration().getPrefsName());
        prefMgr.setSharedPreferencesMode(MODE_PRIVATE);

        boolean isTMPlus = TMCoreMediator.getTMConfiguration().isTMPlus();

        addPreferencesFromResource(com.tm.view.R.xml.preferences_general);
        addPreferencesFromResource(R.xml.preferences_traffic);
        if (isTMPlus) {
            addPreferencesFromResource(com.tm.view.R.xml.preferences_voice);
            addPreferencesFromResource(com.tm.view.R.xml.preferences_sms);
        }
        addPreferencesFromResource(com.tm.view.R.xml.preferences_speedtest);
        addPreferencesFromResource(R.xml.preferences_qos);
        if (isTMPlus) {
            addPreferencesFromResource(R.xml.preferences_engineering);
            addPreferencesFromResource(R.xml.preferences_friendly_user);
        }
    }

    /**
     * A click with the flag true attaches the aggregation and sort rows and turns the header blue.
     * A click with the flag false detaches them and restores the normal layout. Re-added rows keep
     * their order values, and the group sorts children by order, so they return to their original
     * slots.
     */
    private void addTrafficViewToggle() {
        mViewTraffic.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (bToggleViewTraffic) {
                    mViewTraffic.setLayoutResource(R.layout.elem_settings_screen_main_blue);
                    PreferenceGroup traffic = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_TRAFFIC_CATEGORY");
                    traffic.addPreference(mAggregationPeriod);
                    traffic.addPreference(mTrafficSort);
                    bToggleViewTraffic = false;
                } else {
                    mViewTraffic.setLayoutResource(R.layout.elem_settings_screen_main);
                    PreferenceGroup traffic = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_TRAFFIC_CATEGORY");
                    traffic.removePreference(mAggregationPeriod);
                    traffic.removePreference(mTrafficSort);
                    bToggleViewTraffic = true;
                }

                // Returning false leaves the click unconsumed, so the framework's default handling
                // of the header row still runs.
                return false;
            }
        });
    }

    /**
     * Same expand and collapse pattern as the traffic view toggle, applied to the home and work
     * location rows.
     */
    private void addLocationTrafficToggle() {
        mLocationTraffic.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (bToggleLocationTraffic) {

                    mLocationTraffic.setLayoutResource(R.layout.elem_settings_screen_main_blue);
                    PreferenceGroup traffic = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_TRAFFIC_CATEGORY");
                    traffic.addPreference(mSetLocationTrafficHome);
                    traffic.addPreference(mSetLocationTrafficWork);
                    bToggleLocationTraffic = false;
                } else {

                    mLocationTraffic.setLayoutResource(R.layout.elem_settings_screen_main);
                    PreferenceGroup traffic = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_TRAFFIC_CATEGORY");
                    traffic.removePreference(mSetLocationTrafficHome);
                    traffic.removePreference(mSetLocationTrafficWork);

                    bToggleLocationTraffic = true;
                }

                return false;
            }
        });
    }

    /**
     * Expands or collapses the four traffic plan rows: the plan assistant, the data dialog, the
     * export row and the clear row. The blue layout marks the expanded state.
     */
    private void addTrafficPlanToggle() {

        mPlanTraffic.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (bTogglePlanTraffic) {

                    mPlanTraffic.setLayoutResource(R.layout.elem_settings_screen_main_blue);
                    PreferenceGroup traffic = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_TRAFFIC_CATEGORY");
                    traffic.addPreference(mSetDataPlan);
                    traffic.addPreference(mSetTraffic);
                    traffic.addPreference(mExportTraffic);
                    traffic.addPreference(mClearDataTraffic);
                    bTogglePlanTraffic = false;
                } else {

                    mPlanTraffic.setLayoutResource(R.layout.elem_settings_screen_main);
                    PreferenceGroup traffic = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_TRAFFIC_CATEGORY");
                    traffic.removePreference(mSetDataPlan);
                    traffic.removePreference(mSetTraffic);
                    traffic.removePreference(mExportTraffic);
                    traffic.removePreference(mClearDataTraffic);

                    bTogglePlanTraffic = true;
                }

                return false;
            }
        });
    }

    /**
     * Expands or collapses the single voice aggregation row.
     */
    private void addVoiceViewToggle() {
        mViewVoice.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (bToggleViewVoice) {
                    mViewVoice.setLayoutResource(R.layout.elem_settings_screen_main_blue);
                    PreferenceGroup voice = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_VOICE_CATEGORY");
                    voice.addPreference(mAggregationPeriodVoice);
                    bToggleViewVoice = false;
                } else {
                    mViewVoice.setLayoutResource(R.layout.elem_settings_screen_main);
                    PreferenceGroup voice = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_VOICE_CATEGORY");
                    voice.removePreference(mAggregationPeriodVoice);
                    bToggleViewVoice = true;
                }

                return false;
            }
        });
    }

    /**
     * Expands or collapses the voice plan rows, including the timing row. mSetVoice is not among
     * them, so after initViews it stays detached.
     */
    private void addVoicePlanToggle() {
        mPlanVoice.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (bTogglePlanVoice) {
                    mPlanVoice.setLayoutResource(R.layout.elem_settings_screen_main_blue);
                    PreferenceGroup voice = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_VOICE_CATEGORY");
                    voice.addPreference(mSetVoicePlan);
                    voice.addPreference(mExportVoice);
                    voice.addPreference(mClearDataVoice);
                    voice.addPreference(mTiming);
                    bTogglePlanVoice = false;
                } else {
                    mPlanVoice.setLayoutResource(R.layout.elem_settings_screen_main);
                    PreferenceGroup voice = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_VOICE_CATEGORY");
                    voice.removePreference(mSetVoicePlan);
                    voice.removePreference(mExportVoice);
                    voice.removePreference(mClearDataVoice);
                    voice.removePreference(mTiming);

                    bTogglePlanVoice = true;
                }
                return false;
            }
        });
    }

    /**
     * Expands or collapses the single SMS aggregation row.
     */
    private void addSMSViewToggle() {

        mViewSMS.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (bToggleViewSMS) {
                    mViewSMS.setLayoutResource(R.layout.elem_settings_screen_main_blue);
                    PreferenceGroup sms = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_SMS_CATEGORY");
                    sms.addPreference(mAggregationPeriodSMS);
                    bToggleViewSMS = false;
                } else {
                    mViewSMS.setLayoutResource(R.layout.elem_settings_screen_main);
                    PreferenceGroup sms = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_SMS_CATEGORY");
                    sms.removePreference(mAggregationPeriodSMS);
                    bToggleViewSMS = true;
                }

                return false;
            }
        });
    }

    /**
     * Expands or collapses the SMS plan rows. As with voice, mSetSMS is not re-added here.
     */
    private void addSMSPlanToggle() {
        mPlanSMS.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (bTogglePlanSMS) {

                    mPlanSMS.setLayoutResource(R.layout.elem_settings_screen_main_blue);
                    PreferenceGroup SMS = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_SMS_CATEGORY");
                    SMS.addPreference(mSetSMSPlan);
                    SMS.addPreference(mExportSMS);
                    SMS.addPreference(mClearDataSMS);
                    bTogglePlanSMS = false;
                } else {
                    mPlanSMS.setLayoutResource(R.layout.elem_settings_screen_main);
                    PreferenceGroup SMS = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_SMS_CATEGORY");
                    SMS.removePreference(mSetSMSPlan);
                    SMS.removePreference(mExportSMS);
                    SMS.removePreference(mClearDataSMS);
                    bTogglePlanSMS = true;
                }

                return false;
            }
        });
    }

    /**
     * Collapses every section by detaching the cached sub-items and setting each toggle flag to
     * true, which is the state the click handlers expect. In the plus configuration it also
     * applies the engineering and friendly user visibility. Last, it decides whether the lottery
     * row stays attached.
     */
    private void initViews() {

        PreferenceGroup traffic = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_TRAFFIC_CATEGORY");

        traffic.removePreference(mSetDataPlan);
        traffic.removePreference(mSetTraffic);
        traffic.removePreference(mExportTraffic);
        traffic.removePreference(mClearDataTraffic);
        traffic.removePreference(mAggregationPeriod);
        traffic.removePreference(mTrafficSort);
        traffic.removePreference(mSetLocationTrafficHome);
        traffic.removePreference(mSetLocationTrafficWork);

        bTogglePlanTraffic = true;
        bToggleViewTraffic = true;
        bToggleLocationTraffic = true;

        if (TMCoreMediator.getTMConfiguration().isTMPlus()) {
            PreferenceGroup voice = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_VOICE_CATEGORY");
            voice.removePreference(mSetVoicePlan);
            voice.removePreference(mSetVoice);
            voice.removePreference(mExportVoice);
            voice.removePreference(mClearDataVoice);
            voice.removePreference(mTiming);
            voice.removePreference(mAggregationPeriodVoice);

            bTogglePlanVoice = true;
            bToggleViewVoice = true;

            PreferenceGroup sms = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_SMS_CATEGORY");
            sms.removePreference(mSetSMSPlan);
            sms.removePreference(mSetSMS);
            sms.removePreference(mExportSMS);
            sms.removePreference(mClearDataSMS);
            sms.removePreference(mAggregationPeriodSMS);

            bTogglePlanSMS = true;
            bToggleViewSMS = true;

            setEngineeringPrefs();
            setFriendlyUserPrefs();
        }

        // The current time is compared with the info pop-up's valid-until timestamp.
        long currentTs = System.currentTimeMillis();

        // The lottery row is kept when the info pop-up is on and not yet expired, or when the
        // winner flag is set. Otherwise it is detached and the three lottery flags are cleared.
        // For example, with the info pop-up on, its valid-until timestamp earlier than now and no
        // win, the row is removed.
        if (!((LocalPreferences.getShowPopUpOnViewStateLotteryInfo() && LocalPreferences.getPopUpValidUntilLotteryInfo() >= currentTs) || LocalPreferences.getShowPopUpOnViewStateLotteryWinner())) {
            PreferenceGroup speedtest = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_SPEEDTEST_CATEGORY");
            speedtest.removePreference(mLotteryInfoDialog);
            LocalPreferences.updateShowCompetitionDialog(false);
            LocalPreferences.updateShowPopUpOnViewStateLotteryInfo(false);
            LocalPreferences.updateTakePartOnCompetition(false);
        } else if ((!LocalPreferences.getShowPopUpOnViewStateLotteryInfo() || LocalPreferences.getPopUpValidUntilLotteryInfo() < currentTs) && LocalPreferences.getShowPopUpOnViewStateLotteryWinner()) {
            LocalPreferences.updateShowCompetitionDialog(false);
            LocalPreferences.updateShowPopUpOnViewStateLotteryInfo(false);
            LocalPreferences.updateTakePartOnCompetition(false);
        }
    }

    /**
     * The engineering rows are shown only when the configuration allows engineering mode and its
     * stored state is non-zero. This runs from initViews, onResume, onPause and on key changes;
     * adding a row that is already attached does not add it twice.
     */
    private void setEngineeringPrefs() {
        if (TMCoreMediator.getTMConfiguration().isEngineeringMode() && LocalPreferences.getEngineeringModeState() != 0) {
            PreferenceGroup engineering = (PreferenceGroup) this.findPreference("PREFKEY_ENGINEERING_CATEGORY");
            engineering.setLayoutResource(R.layout.elem_settings_category);
            engineering.addPreference(mSpeedtestInterval);
            engineering.addPreference(mSpeedtestReferencePage);
            engineering.addPreference(mEnableSpeedtest);
            engineering.addPreference(mEnableWebsitetest);
            engineering.addPreference(mEnableVideoTest);
            engineering.addPreference(mEnableManualVideoTest);
            engineering.addPreference(mVideotestResolution);
            engineering.setTitle("Engineering");

            updateEngineeringModeSummaries();
        } else {
            PreferenceGroup engineering = (PreferenceGroup) this.findPreference("PREFKEY_ENGINEERING_CATEGORY");
            // When hidden, the category keeps an empty title and the empty layout, so it takes no
            // visible space.
            engineering.removeAll();
            engineering.setTitle("");
            engineering.setLayoutResource(R.layout.elem_settings_category_empty);

            // Only one of the two values is reset per call. If both are non-zero, the reference
            // page is reset on a later call, such as the next onPause or onResume.
            if (LocalPreferences.getSpeedtestTrigger() != 0) {
                LocalPreferences.updateSpeedtestTrigger(0);
            } else if (LocalPreferences.getSpeedtestReferencePage() != 0) {
                LocalPreferences.updateSpeedtestReferencePage(0);
            }
        }
    }

    /**
     * Copies the stored reference-page and video-resolution choices into LocalPreferences when
     * they differ, then renders their summaries. The last reference-page entry is shown with the
     * custom page appended after two spaces.
     */
    private void updateEngineeringModeSummaries() {
        mSpeedtestInterval.setSummary("" + LocalPreferences.getSpeedtestTrigger());
        try {
            Resources res = getResources();
            String period[] = res.getStringArray(R.array.st_pages);
            int index = Integer.parseInt(mSharedPrefs.getString("KEY_SPEEDTEST_REFERENCEPAGE", "0"));
            if (LocalPreferences.getSpeedtestReferencePage() != index) {
                LocalPreferences.updateSpeedtestReferencePage(index);
            }
            period[period.length - 1] = period[period.length - 1] + "  " + LocalPreferences.getSpeedtestCustomPage();
            ((ListPreference) mSpeedtestReferencePage).setEntries(period);
            index = LocalPreferences.getSpeedtestReferencePage();
            // The summary index is read back from LocalPreferences, which the step above has just
            // synchronized with the shared preferences.
            mSpeedtestReferencePage.setSummary(period[index]);

            // Resolution values are one-based, with a default of "3": a stored "3" selects the
            // resolution array's third entry, at index 2.
            index = Integer.parseInt(mSharedPrefs.getString("PREF_SET_VIDEO_RESOLUTION", "3"));
            if (LocalPreferences.getVideotestResolution() != index) {
                LocalPreferences.updateVideotestResolution(index);
            }
            period = res.getStringArray(R.array.resolution);
            mVideotestResolution.setSummary(period[index - 1]);
        } catch (NumberFormatException e) {
            LOG.stackTrace(TAG, e);

        } catch (android.content.res.Resources.NotFoundException e) {
            LOG.stackTrace(TAG, e);
        }
    }

    /**
     * With the friendly user mode state at 0, the customer flag and domain are cleared and the
     * category is hidden. Otherwise the category is shown. If the customer flag is off, the domain
     * is cleared and the name row is disabled. If the flag is on, the device id is written as the
     * domain the first time the row is enabled. Because the row's enabled state records that first
     * time, later calls keep a domain the user has edited.
     */
    private void setFriendlyUserPrefs() {
        if (LocalPreferences.getFriendlyUserModeState() == 0) {
            if (LocalPreferences.getCustomerEnable()) {
                mAuthentication.setChecked(false);
                LocalPreferences.updateCustomerEnable(false);
            }
            if (LocalPreferences.getCustomerDomain().length() != 0) {
                LocalPreferences.updateCustomerDomain("");
            }
            PreferenceGroup friendlyUser = (PreferenceGroup) this.findPreference("PREFKEY_FRIENDLYUSERMODE_CATEGORY");
            friendlyUser.removePreference(mUserName);
            friendlyUser.removePreference(mAuthentication);
            friendlyUser.setTitle("");
            friendlyUser.setLayoutResource(R.layout.elem_settings_category_empty);

        } else {
            PreferenceGroup friendlyUser = (PreferenceGroup) this.findPreference("PREFKEY_FRIENDLYUSERMODE_CATEGORY");
            friendlyUser.setLayoutResource(R.layout.elem_settings_category);
            friendlyUser.addPreference(mUserName);
            friendlyUser.addPreference(mAuthentication);
            friendlyUser.setTitle("Friendly User Mode");
            if (!LocalPreferences.getCustomerEnable()) {
                if (LocalPreferences.getCustomerDomain().length() != 0) {
                    LocalPreferences.updateCustomerDomain("");
                }
                updateFriendlyUserModeSummaries();
                mUserName.setEnabled(false);
            } else {
                if (!mUserName.isEnabled()) {
                    mUserName.setEnabled(true);
                    LocalPreferences.updateCustomerDomain(LocalPreferences.getDeviceId());
                }
                updateFriendlyUserModeSummaries();
            }
        }
    }

    /**
     * An empty domain gives a single space as the summary; otherwise the summary is the domain
     * itself.
     */
    private void updateFriendlyUserModeSummaries() {
        try {
            if (LocalPreferences.getCustomerDomain().length() == 0) {
                mUserName.setSummary(" ");
            } else {
                mUserName.setSummary(LocalPreferences.getCustomerDomain());
            }
        } catch (NumberFormatException e) {
            LOG.stackTrace(TAG, e);

        } catch (android.content.res.Resources.NotFoundException e) {
            LOG.stackTrace(TAG, e);
        }
    }

    /**
     * Re-renders every summary because values may have changed while the activity was paused, for
     * example through the setup assistant. The listener is registered last, so these refreshes do
     * not trigger callbacks.
     */
    protected void onResume() {
        super.onResume();
        Resources res = getResources();
        setTrafficSummaries(res);
        setLocationTrafficSummaries();
        setSpeedtestSummaries();
        setGeneralSummaries(res);
        if (TMCoreMediator.getTMConfiguration().isTMPlus()) {
            setVoiceSummaries(res);
            setSMSSummaries(res);
            setFriendlyUserPrefs();
            setEngineeringPrefs();
        }
        // Set up a listener whenever a key changes
        mSharedPrefs.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Joins each enabled voice limit in the order month, week, day, custom. For example, month at
     * 100 and custom at 30 over 7 days give "100 min <month>; 30 min 7d; ". With no limit enabled,
     * the summary is empty.
     */
    private void setVoiceSummaries(Resources res) {
        String[] period;
        String strSummary = "";
        if (mSharedPrefs.getBoolean("PREF_VOICELIMIT_MONTH_ENABLED", false)) {
            long voice_limit = mSharedPrefs.getLong("PREF_VOICELIMIT_MONTH", 0);
            strSummary = voice_limit + " min " + res.getString(R.string.evnedex_config_aggregation_period_month) + "; ";
        }
        if (mSharedPrefs.getBoolean("PREF_VOICELIMIT_WEEK_ENABLED", false)) {
            long voice_limit = mSharedPrefs.getLong("PREF_VOICELIMIT_WEEK", 0);
            strSummary = strSummary + voice_limit + " min " + res.getString(R.string.evnedex_config_aggregation_period_week) + "; ";
        }
        if (mSharedPrefs.getBoolean("PREF_VOICELIMIT_DAY_ENABLED", false)) {
            long voice_limit = mSharedPrefs.getLong("PREF_VOICELIMIT_DAY", 0);
            strSummary = strSummary + voice_limit + " min " + res.getString(R.string.evnedex_config_aggregation_period_day) + "; ";
        }
        if (mSharedPrefs.getBoolean("PREF_VOICELIMIT_CUSTOM_ENABLED", false)) {
            long voice_limit = mSharedPrefs.getLong("PREF_VOICELIMIT_CUSTOM", 0);
            strSummary = strSummary + voice_limit + " min " + ((Long) Long.valueOf(mSharedPrefs.getInt("PREF_NUMBERDAY_CUSTOM_VOICE", 0))).toString() + "d; ";
        }
        mPlanVoice.setSummary(strSummary);
        // The aggregation choice is a numeric string index into the period array, with a default
        // of "0"; the same text is used for the view header.
        period = res.getStringArray(R.array.evnedex_config_aggregation_period);
        int index = Integer.parseInt(mSharedPrefs.getString("PREF_VOICE_AGGREGATION", "0"));
        mAggregationPeriodVoice.setSummary(period[index]);

        strSummary = period[index];
        mViewVoice.setSummary(strSummary);
        // Shown as the first interval, a slash, then the next interval.
        mTiming.setSummary(LocalPreferences.getTaktFirst() + "/" + LocalPreferences.getTaktNext());
    }

    /**
     * Same layout as the voice summary, but each count has no unit and is followed by two spaces.
     */
    private void setSMSSummaries(Resources res) {
        String[] period;
        String strSummary = "";
        if (mSharedPrefs.getBoolean("PREF_SMSLIMIT_MONTH_ENABLED", false)) {
            long SMS_limit = mSharedPrefs.getLong("PREF_SMSLIMIT_MONTH", 0);
            strSummary = SMS_limit + "  " + res.getString(R.string.evnedex_config_aggregation_period_month) + "; ";
        }
        if (mSharedPrefs.getBoolean("PREF_SMSLIMIT_WEEK_ENABLED", false)) {
            long SMS_limit = mSharedPrefs.getLong("PREF_SMSLIMIT_WEEK", 0);
            strSummary = strSummary + SMS_limit + "  " + res.getString(R.string.evnedex_config_aggregation_period_week) + "; ";
        }
        if (mSharedPrefs.getBoolean("PREF_SMSLIMIT_DAY_ENABLED", false)) {
            long SMS_limit = mSharedPrefs.getLong("PREF_SMSLIMIT_DAY", 0);
            strSummary = strSummary + SMS_limit + "  " + res.getString(R.string.evnedex_config_aggregation_period_day) + "; ";
        }
        if (mSharedPrefs.getBoolean("PREF_SMSLIMIT_CUSTOM_ENABLED", false)) {
            long SMS_limit = mSharedPrefs.getLong("PREF_SMSLIMIT_CUSTOM", 0);
            strSummary = strSummary + SMS_limit + "  " + ((Long) Long.valueOf(mSharedPrefs.getInt("PREF_NUMBERDAY_CUSTOM_SMS", 0))).toString() + "d; ";
        }
        mPlanSMS.setSummary(strSummary);
        period = res.getStringArray(R.array.evnedex_config_aggregation_period);
        int index = Integer.parseInt(mSharedPrefs.getString("PREF_SMS_AGGREGATION", "0"));
        mAggregationPeriodSMS.setSummary(period[index]);

        strSummary = period[index];
        mViewSMS.setSummary(strSummary);
    }

    /**
     * Joins each enabled traffic limit, formatted by Tools.getTraffic_Limit, in the order month,
     * week, day, custom. The view header then reads "<aggregation>; <sorting>; ", where the
     * sorting default is index "1".
     */
    private void setTrafficSummaries(Resources res) {
        String[] period;
        String strSummary = "";
        if (mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_MONTH_ENABLED", false)) {
            long traffic_limit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_MONTH", 0);
            strSummary = Tools.getTraffic_Limit(traffic_limit) + " " + res.getString(R.string.evnedex_config_aggregation_period_month) + "; ";
        }
        if (mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_WEEK_ENABLED", false)) {
            long traffic_limit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_WEEK", 0);

            strSummary = strSummary + Tools.getTraffic_Limit(traffic_limit) + " " + res.getString(R.string.evnedex_config_aggregation_period_week) + "; ";
        }
        if (mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_DAY_ENABLED", false)) {
            long traffic_limit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_DAY", 0);
            strSummary = strSummary + Tools.getTraffic_Limit(traffic_limit) + " " + res.getString(R.string.evnedex_config_aggregation_period_day) + "; ";
        }
        if (mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_CUSTOM_ENABLED", false)) {
            long traffic_limit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_CUSTOM", 0);
            strSummary = strSummary + Tools.getTraffic_Limit(traffic_limit) + " " + ((Long) Long.valueOf(mSharedPrefs.getInt("PREF_NUMBERDAY_CUSTOM", 0))).toString() + "d; ";
        }
        mPlanTraffic.setSummary(strSummary);
        period = res.getStringArray(R.array.evnedex_config_aggregation_period);
        int index = Integer.parseInt(mSharedPrefs.getString("PREF_TRAFFIC_AGGREGATION", "0"));
        mAggregationPeriod.setSummary(period[index]);
        strSummary = period[index] + "; ";

        period = res.getStringArray(R.array.evnedex_config_sorting);
        index = Integer.parseInt(mSharedPrefs.getString("PREF_TRAFFIC_SORT", "1"));
        mTrafficSort.setSummary(period[index]);
        strSummary = strSummary + period[index] + "; ";

        mViewTraffic.setSummary(strSummary);
    }

    /**
     * Applies the engineering and friendly user rules again before leaving, so the resets they
     * make when a mode is off are stored even if no key change arrived.
     */
    protected void onPause() {
        super.onPause();
        if (TMCoreMediator.getTMConfiguration().isTMPlus()) {
            setEngineeringPrefs();
            setFriendlyUserPrefs();
        }
    }

    protected void onStop() {
        super.onStop();
    }

    /**
     * Registration happens in onResume but removal only here, so summaries keep updating while the
     * activity is paused.
     */
    protected void onDestroy() {
        super.onDestroy();
        // Unregister the listener when the activity is destroyed
        mSharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Updates the summaries of the affected sections when a preference changes
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Resources res = getResources();
        LOG.dd("Settings.OnSharedPreferenceChanged ", key);
        // Each helper checks the key itself. The traffic, voice and SMS helpers also rebuild their
        // plan and view summaries on any key, so the limit summaries update without matching
        // specific limit keys.
        setTrafficSummariesOnSharedPreferenceChanged(key, res);
        setGeneralSummariesOnSharedPreferencesChanged(key, res);
        setSpeedtestSummariesOnSharedPreferenceChanged(key);
        if (TMCoreMediator.getTMConfiguration().isTMPlus()) {
            setVoiceSummariesOnSharedPreferenceChanged(key, res);
            setSMSSummariesOnSharedPreferenceChanged(key, res);
            setEngineeringSummariesOnSharedPreferenceChanged(key);
            setFriendlyUserSummariesOnSharedPreferenceChanged(key);
        }
    }

    /**
     * On the voice aggregation key, the row summary is updated and the core mediator is notified.
     * The plan, view and timing summaries are rebuilt for every key.
     */
    private void setVoiceSummariesOnSharedPreferenceChanged(String key, Resources res) {
        String[] period;
        if (key.equals("PREF_VOICE_AGGREGATION")) {
            period = res.getStringArray(R.array.evnedex_config_aggregation_period);
            int index = Integer.parseInt(mSharedPrefs.getString("PREF_VOICE_AGGREGATION", "0"));
            mAggregationPeriodVoice.setSummary(period[index]);
            TMCoreMediator.getInstance().onCallChanged();
        }
        String strSummary = "";
        if (mSharedPrefs.getBoolean("PREF_VOICELIMIT_MONTH_ENABLED", false)) {
            long voice_limit = mSharedPrefs.getLong("PREF_VOICELIMIT_MONTH", 0);
            strSummary = voice_limit + " min " + res.getString(R.string.evnedex_config_aggregation_period_month) + "; ";
        }
        if (mSharedPrefs.getBoolean("PREF_VOICELIMIT_WEEK_ENABLED", false)) {
            long voice_limit = mSharedPrefs.getLong("PREF_VOICELIMIT_WEEK", 0);
            strSummary = strSummary + voice_limit + " min " + res.getString(R.string.evnedex_config_aggregation_period_week) + "; ";
        }
        if (mSharedPrefs.getBoolean("PREF_VOICELIMIT_DAY_ENABLED", false)) {
            long voice_limit = mSharedPrefs.getLong("PREF_VOICELIMIT_DAY", 0);
            strSummary = strSummary + voice_limit + " min " + res.getString(R.string.evnedex_config_aggregation_period_day) + "; ";
        }
        if (mSharedPrefs.getBoolean("PREF_VOICELIMIT_CUSTOM_ENABLED", false)) {
            long voice_limit = mSharedPrefs.getLong("PREF_VOICELIMIT_CUSTOM", 0);
            strSummary = strSummary + voice_limit + " min " + ((Long) Long.valueOf(mSharedPrefs.getInt("PREF_NUMBERDAY_CUSTOM_VOICE", 0))).toString() + "d; ";
        }
        mPlanVoice.setSummary(strSummary);
        period = res.getStringArray(R.array.evnedex_config_aggregation_period);
        int index = Integer.parseInt(mSharedPrefs.getString("PREF_VOICE_AGGREGATION", "0"));

        strSummary = period[index];
        mViewVoice.setSummary(strSummary);
        mTiming.setSummary(LocalPreferences.getTaktFirst() + "/" + LocalPreferences.getTaktNext());
    }

    private void setGeneralSummariesOnSharedPreferencesChanged(String key, Resources res) {
        if (key.equals("PREFKEY_WIDGET_STYLE")) {
            // Sends an explicit broadcast with the style-update action to each widget class the
            // configuration lists, then refreshes the general summaries.
            Class<?>[] Listeners = TMCoreMediator.getTMConfiguration().getWidgetTraffic();
            for (Class<?> clazz : Listeners) {
                Intent result = new Intent(TMCoreMediator.getAppContext(), clazz);
                result.setAction("com.tm.intent.style.update");
                TMCoreMediator.getAppContext().sendBroadcast(result);
            }
            setGeneralSummaries(res);
        }
    }

    /**
     * Mirrors the voice handler: the aggregation key updates the row and notifies the core
     * mediator, and the plan and view summaries are rebuilt for every key.
     */
    private void setSMSSummariesOnSharedPreferenceChanged(String key, Resources res) {
        String[] period;
        if (key.equals("PREF_SMS_AGGREGATION")) {
            period = res.getStringArray(R.array.evnedex_config_aggregation_period);
            int index = Integer.parseInt(mSharedPrefs.getString("PREF_SMS_AGGREGATION", "0"));
            mAggregationPeriodSMS.setSummary(period[index]);
            TMCoreMediator.getInstance().onSMSChanged();
        }
        String strSummary = "";
        if (mSharedPrefs.getBoolean("PREF_SMSLIMIT_MONTH_ENABLED", false)) {
            long SMS_limit = mSharedPrefs.getLong("PREF_SMSLIMIT_MONTH", 0);
            strSummary = SMS_limit + "  " + res.getString(R.string.evnedex_config_aggregation_period_month) + "; ";
        }
        if (mSharedPrefs.getBoolean("PREF_SMSLIMIT_WEEK_ENABLED", false)) {
            long SMS_limit = mSharedPrefs.getLong("PREF_SMSLIMIT_WEEK", 0);
            strSummary = strSummary + SMS_limit + "  " + res.getString(R.string.evnedex_config_aggregation_period_week) + "; ";
        }
        if (mSharedPrefs.getBoolean("PREF_SMSLIMIT_DAY_ENABLED", false)) {
            long SMS_limit = mSharedPrefs.getLong("PREF_SMSLIMIT_DAY", 0);
            strSummary = strSummary + SMS_limit + "  " + res.getString(R.string.evnedex_config_aggregation_period_day) + "; ";
        }
        if (mSharedPrefs.getBoolean("PREF_SMSLIMIT_CUSTOM_ENABLED", false)) {
            long SMS_limit = mSharedPrefs.getLong("PREF_SMSLIMIT_CUSTOM", 0);
            strSummary = strSummary + SMS_limit + "  " + ((Long) Long.valueOf(mSharedPrefs.getInt("PREF_NUMBERDAY_CUSTOM_SMS", 0))).toString() + "d; ";
        }
        mPlanSMS.setSummary(strSummary);
        period = res.getStringArray(R.array.evnedex_config_aggregation_period);
        int index = Integer.parseInt(mSharedPrefs.getString("PREF_SMS_AGGREGATION", "0"));

        strSummary = period[index];
        mViewSMS.setSummary(strSummary);
    }

    private void setFriendlyUserSummariesOnSharedPreferenceChanged(String key) {
        // Each change event for the checkbox key inverts the LocalPreferences customer flag; the
        // checkbox's own stored value is not read here.
        if (key.equals("PREFKEY_CUSTOMER_ENABLE")) {
            if (!LocalPreferences.getCustomerEnable()) {
                LocalPreferences.updateCustomerEnable(true);
            } else {
                LocalPreferences.updateCustomerEnable(false);
            }
        }
        // The mode switch or the checkbox redoes the section's visibility and enabling; a domain
        // edit only refreshes the name summary.
        if (key.equals("KEY_ENABLE_FRIENDLYUSER_MODE") || key.equals("PREFKEY_CUSTOMER_ENABLE")) {
            setFriendlyUserPrefs();
        } else if (key.equals("PREFKEY_CUSTOMER_SET_DOMAIN")) {
            updateFriendlyUserModeSummaries();
        }
    }

    /**
     * The engineering mode switch redoes the section's visibility. Changes to the trigger,
     * reference page, custom page or resolution only re-render their summaries.
     */
    private void setEngineeringSummariesOnSharedPreferenceChanged(String key) {
        if (key.equals("KEY_ENABLE_ENGINEERING_MODE")) {
            setEngineeringPrefs();
        } else if (key.equals("KEY_SPEEDTEST_TRIGGER") || key.equals("KEY_SPEEDTEST_REFERENCEPAGE") || key.equals("PREF_SET_VIDEO_RESOLUTION") || key.equals("KEY_SPEEDTEST_CUSTOMPAGE")) {
            updateEngineeringModeSummaries();
        }

    }

    /**
     * Aggregation and sort changes update their own row and notify the core mediator. Location key
     * changes refresh the location texts. The plan and view summaries are rebuilt afterwards for
     * every key.
     */
    private void setTrafficSummariesOnSharedPreferenceChanged(String key, Resources res) {
        String[] period;

        if (key.equals("PREF_TRAFFIC_AGGREGATION")) {
            period = res.getStringArray(R.array.evnedex_config_aggregation_period);
            int index = Integer.parseInt(mSharedPrefs.getString("PREF_TRAFFIC_AGGREGATION", "0"));

            mAggregationPeriod.setSummary(period[index]);

            TMCoreMediator.getInstance().onTrafficAggregationChanged();
        } else if (key.equals("PREF_TRAFFIC_SORT")) {
            period = res.getStringArray(R.array.evnedex_config_sorting);
            int index = Integer.parseInt(mSharedPrefs.getString("PREF_TRAFFIC_SORT", "1"));
            mTrafficSort.setSummary(period[index]);
            TMCoreMediator.getInstance().onTrafficSortChanged();
        } else if (key.equals("SET_LOCATION_HOME") || key.equals("SET_LOCATION_WORK")) {
            setLocationTrafficSummaries();
        }
        String strSummary = "";
        if (mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_MONTH_ENABLED", false)) {
            long traffic_limit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_MONTH", 0);
            strSummary = Tools.getTraffic_Limit(traffic_limit) + " " + res.getString(R.string.evnedex_config_aggregation_period_month) + "; ";
        }
        if (mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_WEEK_ENABLED", false)) {
            long traffic_limit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_WEEK", 0);
            strSummary = strSummary + Tools.getTraffic_Limit(traffic_limit) + " " + res.getString(R.string.evnedex_config_aggregation_period_week) + "; ";
        }
        if (mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_DAY_ENABLED", false)) {
            long traffic_limit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_DAY", 0);
            strSummary = strSummary + Tools.getTraffic_Limit(traffic_limit) + " " + res.getString(R.string.evnedex_config_aggregation_period_day) + "; ";
        }
        if (mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_CUSTOM_ENABLED", false)) {
            long traffic_limit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_CUSTOM", 0);
            strSummary = strSummary + Tools.getTraffic_Limit(traffic_limit) + " " + ((Long) Long.valueOf(mSharedPrefs.getInt("PREF_NUMBERDAY_CUSTOM", 0))).toString() + "d; ";
        }
        mPlanTraffic.setSummary(strSummary);
        period = res.getStringArray(R.array.evnedex_config_aggregation_period);
        int index = Integer.parseInt(mSharedPrefs.getString("PREF_TRAFFIC_AGGREGATION", "0"));
        strSummary = period[index] + "; ";
        period = res.getStringArray(R.array.evnedex_config_sorting);
        index = Integer.parseInt(mSharedPrefs.getString("PREF_TRAFFIC_SORT", "1"));
        strSummary = strSummary + period[index] + "; ";

        mViewTraffic.setSummary(strSummary);
    }

    /**
     * Returns the short day name for the given day index, or null if out of range
     */
    static String addDayToSummary(long lkey) {
        // Index 0 is Sunday; for example, an index of 3 returns "Wed".
        String[] strDayValues = {"Sun", "Mo", "Tue", "Wed", "Thu", "Fri", "Sat"};
        String strValue = null;
        for (int i = 0; i < strDayValues.length; i++) {
            if (i == lkey) strValue = strDayValues[i];
        }
        return strValue;

    }
}
