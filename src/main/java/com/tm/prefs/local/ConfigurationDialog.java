/*
 * Edits one stored setting per instance, chosen by the preference key, in a dialog with its own OK
 * and Cancel buttons. onCreateDialogView inflates the layout and fills its pickers and texts from
 * SharedPreferences, and onBindDialogView, which the base dialog calls on that same view, wires
 * the buttons. OK reads the pickers at click time, writes the value under the same key, commits
 * and dismisses, while Cancel only dismisses. Traffic limits are stored as one long built from a
 * number and a unit, and are split back into the two when the dialog opens.
 */
package com.tm.prefs.local;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belvelio.android.picker.DayPicker;
import com.belvelio.android.picker.NumberPicker;
import com.belvelio.android.picker.UnitPicker;
import com.tm.monitoring.TMCoreMediator;
import com.tm.util.LOG;
import com.tm.util.Tools;
import com.tm.view.R;

/**
 * Branches on getKey() in both directions, so each key it handles must be read and written under
 * the same name and type: int for start days and day counts, long for traffic limits.
 */
public class ConfigurationDialog extends DialogPreference {
    
    public final String TAG = "ConfigurationDialog";
    /**
     * Context kept from construction, used only to load the title and info strings.
     */
    Context _ctx;

    /**
     * Keeps the context for string lookups and leaves attribute handling, including the dialog
     * layout and the key, to DialogPreference.
     */
    public ConfigurationDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        this._ctx = context; 
    }
    
    
    /**
     * Blanks the title and removes the positive and negative buttons, so only the layout's own OK
     * and Cancel buttons act on the value.
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Disable the system buttons
        builder.setTitle("");
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
        super.onPrepareDialogBuilder(builder);
    }
    
    
    @Override
    public void onBindDialogView(View view) {

        // Cancel Button
        Button cancelBtn = (Button) view.findViewById(R.id.info_cancel);
        // Dismissing without writing leaves the stored value unchanged and drops any picker edits.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        
        // OK Button
        Button okBtn = (Button) view.findViewById(R.id.info_ok);
        // Pickers are fetched from the dialog when OK is clicked, so their current values are
        // saved, not the ones set in onCreateDialogView.
        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Any exception, such as a null key or a layout lacking the picker a branch
            	// expects, is logged and skips commit, so nothing is saved; the dialog is
            	// dismissed either way.
            	try {
            	String key = getKey();
                SharedPreferences mSharedPrefs = getSharedPreferences();
                SharedPreferences.Editor editor = mSharedPrefs.edit();
                // Only the month start day is also pushed to TMCoreMediator at once; the other
                // keys are just stored.
                if (key.equals("PREF_STARTDAY_MONTH")) {
                NumberPicker startday_picker = (NumberPicker)getDialog().findViewById(R.id.start_day);
                int day = startday_picker.getCurrent();
                TMCoreMediator.getInstance().setStartDay(day);
                editor.putInt("PREF_STARTDAY_MONTH", startday_picker.getCurrent());} else 
                if (key.equals("PREF_TRAFFICLIMIT_MONTH")) {
                NumberPicker traffic_number = (NumberPicker)getDialog().findViewById(R.id.number_picker);
                UnitPicker traffic_unit = (UnitPicker)getDialog().findViewById(R.id.unit_picker);
                // Tools.getTraffic_Limit folds the shown number and the chosen unit into one long,
                // which onCreateDialogView splits back with getTraffic_Limit_Scaled and
                // getTraffic_Limit_Unit.
                long trafficlimit = Tools.getTraffic_Limit(traffic_number.getCurrent(), traffic_unit.getCurrentUnit());
                 editor.putLong("PREF_TRAFFICLIMIT_MONTH", trafficlimit);} else				// RadioOption - Add here your preference to save the data
                if (key.equals("PREF_TRAFFICLIMIT_DAY")) {
                    NumberPicker traffic_number = (NumberPicker)getDialog().findViewById(R.id.number_picker);
                    UnitPicker traffic_unit = (UnitPicker)getDialog().findViewById(R.id.unit_picker);
                    long trafficlimit = Tools.getTraffic_Limit(traffic_number.getCurrent(), traffic_unit.getCurrentUnit());
                     editor.putLong("PREF_TRAFFICLIMIT_DAY", trafficlimit);} else
                if (key.equals("PREF_STARTDAY_WEEK")) {
                    DayPicker startday_picker = (DayPicker)getDialog().findViewById(R.id.start_dayofweek);
                    int day = startday_picker.getCurrent();
                    editor.putInt("PREF_STARTDAY_WEEK", day);} else 
                if (key.equals("PREF_TRAFFICLIMIT_WEEK")) {
                    NumberPicker traffic_number = (NumberPicker)getDialog().findViewById(R.id.number_picker);
                    UnitPicker traffic_unit = (UnitPicker)getDialog().findViewById(R.id.unit_picker);
                    long trafficlimit = Tools.getTraffic_Limit(traffic_number.getCurrent(), traffic_unit.getCurrentUnit());
                     editor.putLong("PREF_TRAFFICLIMIT_WEEK", trafficlimit);} else
                if (key.equals("PREF_STARTDAY_CUSTOM")) {
                    NumberPicker startday_picker = (NumberPicker)getDialog().findViewById(R.id.start_day);
                    editor.putInt("PREF_STARTDAY_CUSTOM", startday_picker.getCurrent());} else
                if (key.equals("PREF_TRAFFICLIMIT_CUSTOM")) {
                    NumberPicker traffic_number = (NumberPicker)getDialog().findViewById(R.id.number_picker);
                    UnitPicker traffic_unit = (UnitPicker)getDialog().findViewById(R.id.unit_picker);
                    long trafficlimit = Tools.getTraffic_Limit(traffic_number.getCurrent(), traffic_unit.getCurrentUnit());
                     editor.putLong("PREF_TRAFFICLIMIT_CUSTOM", trafficlimit);} else
                if (key.equals("PREF_NUMBERDAY_CUSTOM")) {
                    NumberPicker startday_picker = (NumberPicker)getDialog().findViewById(R.id.start_day);
                    editor.putInt("PREF_NUMBERDAY_CUSTOM", startday_picker.getCurrent());}
                // Runs even when no branch matched, committing an empty edit; commit writes
                // synchronously before the dialog closes.
                editor.commit();}
                
                catch (Exception x) {
            		LOG.stackTrace(TAG, x);}
                
                // Outside the try, so the dialog also closes after a failed save.
                getDialog().dismiss();
            }
        });
        
        super.onBindDialogView(view);
    }
    
    
    /**
     * Inflates the layout through the base class, then, per key, sets the title and info text for
     * limit dialogs and positions the pickers at the stored value, defaulting to 0 when nothing is
     * stored. Unlike the OK handler this has no try, so a null key or a missing view throws here.
     */
    @Override
    protected View onCreateDialogView() {
        View view = super.onCreateDialogView();
        
        SharedPreferences mSharedPrefs = getSharedPreferences();
        String key = getKey();
        // Same keys and branch order as the OK handler, which keeps each load paired with its
        // save.
        if (key.equals("PREF_STARTDAY_MONTH")) {
        	NumberPicker startday = (NumberPicker)view.findViewById(R.id.start_day);
        	// A missing value yields 0, which is passed to the picker as is, whether or not the
        	// picker's range includes it.
        	int day = mSharedPrefs.getInt("PREF_STARTDAY_MONTH", 0); 
        	startday.setCurrent(day);} else
         if (key.equals("PREF_TRAFFICLIMIT_MONTH")) {
            TextView tv = (TextView)view.findViewById(R.id.title);
            tv.setText(_ctx.getString(R.string.evnedex_config_trafficlimit_month_t));
            TextView tv1 = (TextView)view.findViewById(R.id.info_txt);
            tv1.setText(_ctx.getString(R.string.evnedex_traffic_alarm_limit_d)); 
            NumberPicker traffic_number = (NumberPicker)view.findViewById(R.id.number_picker);
            UnitPicker traffic_unit = (UnitPicker)view.findViewById(R.id.unit_picker);
            long trafficlimit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_MONTH", 0); 
            // The stored long is split back into the number shown and the unit selected, mirroring
            // the OK handler's getTraffic_Limit step; a stored 0 goes through the same two calls.
            traffic_number.setCurrent(Tools.getTraffic_Limit_Scaled(trafficlimit));
            traffic_unit.setCurrent(Tools.getTraffic_Limit_Unit(trafficlimit));} else
         if (key.equals("PREF_TRAFFICLIMIT_DAY")) {
            TextView tv = (TextView)view.findViewById(R.id.title);
            tv.setText(_ctx.getString(R.string.evnedex_config_trafficlimit_day_t));
            TextView tv1 = (TextView)view.findViewById(R.id.info_txt);
            tv1.setText(_ctx.getString(R.string.evnedex_traffic_alarm_limit_d)); 
            NumberPicker traffic_number = (NumberPicker)view.findViewById(R.id.number_picker);
            UnitPicker traffic_unit = (UnitPicker)view.findViewById(R.id.unit_picker);
            long trafficlimit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_DAY", 0); 
            traffic_number.setCurrent(Tools.getTraffic_Limit_Scaled(trafficlimit));
            traffic_unit.setCurrent(Tools.getTraffic_Limit_Unit(trafficlimit));} else
         if (key.equals("PREF_STARTDAY_WEEK")) {
             // The day of the week uses its own DayPicker under R.id.start_dayofweek, not the
             // start_day NumberPicker.
             DayPicker startday = (DayPicker)view.findViewById(R.id.start_dayofweek);
             int day = mSharedPrefs.getInt("PREF_STARTDAY_WEEK", 0); 
             startday.setCurrent(day);} else
         if (key.equals("PREF_TRAFFICLIMIT_WEEK")) {
             TextView tv = (TextView)view.findViewById(R.id.title);
             tv.setText(_ctx.getString(R.string.evnedex_config_trafficlimit_week_t));
             TextView tv1 = (TextView)view.findViewById(R.id.info_txt);
             tv1.setText(_ctx.getString(R.string.evnedex_traffic_alarm_limit_d)); 
             NumberPicker traffic_number = (NumberPicker)view.findViewById(R.id.number_picker);
             UnitPicker traffic_unit = (UnitPicker)view.findViewById(R.id.unit_picker);
             long trafficlimit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_WEEK", 0); 
             traffic_number.setCurrent(Tools.getTraffic_Limit_Scaled(trafficlimit));
             traffic_unit.setCurrent(Tools.getTraffic_Limit_Unit(trafficlimit));} else
         if (key.equals("PREF_STARTDAY_CUSTOM")) {
             NumberPicker startday = (NumberPicker)view.findViewById(R.id.start_day);
             int day = mSharedPrefs.getInt("PREF_STARTDAY_CUSTOM", 0); 
             startday.setCurrent(day);} else
         if (key.equals("PREF_TRAFFICLIMIT_CUSTOM")) {
             TextView tv = (TextView)view.findViewById(R.id.title);
             tv.setText(_ctx.getString(R.string.evnedex_config_trafficlimit_custom_t));
             TextView tv1 = (TextView)view.findViewById(R.id.info_txt);
             tv1.setText(_ctx.getString(R.string.evnedex_traffic_alarm_limit_d)); 
             NumberPicker traffic_number = (NumberPicker)view.findViewById(R.id.number_picker);
             UnitPicker traffic_unit = (UnitPicker)view.findViewById(R.id.unit_picker);
             long trafficlimit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_CUSTOM", 0); 
             traffic_number.setCurrent(Tools.getTraffic_Limit_Scaled(trafficlimit));
             traffic_unit.setCurrent(Tools.getTraffic_Limit_Unit(trafficlimit));} else
         if (key.equals("PREF_NUMBERDAY_CUSTOM")) {
             NumberPicker startday = (NumberPicker)view.findViewById(R.id.start_day);
             int day = mSharedPrefs.getInt("PREF_NUMBERDAY_CUSTOM", 0); 
             startday.setCurrent(day);}
           // RadioOption - Add here your preference to  populate the data
          
        return view;
    }
        



}
