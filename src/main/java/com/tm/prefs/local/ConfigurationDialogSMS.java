/*
 * Edits one SMS-related setting per instance, selected by the preference key, in a dialog that
 * carries its own OK and Cancel buttons. onCreateDialogView inflates the layout and fills the
 * pickers and texts from SharedPreferences, and onBindDialogView wires the buttons on that same
 * view. OK reads the pickers at click time, stores the value under the key and commits, and both
 * buttons then dismiss. SMS limits are plain counts, stored as long and read back as int.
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
import com.tm.util.LOG;
import com.tm.view.R;

/**
 * Start days and day counts are stored as int and SMS limits as long, and each key's load and save
 * must use the same type.
 */
public class ConfigurationDialogSMS extends DialogPreference {
    
    public final String TAG = "ConfigurationDialogSMS";
    /**
     * Used only to load the title and info strings.
     */
    Context _ctx;

    public ConfigurationDialogSMS(Context context, AttributeSet attrs) {
        super(context, attrs);
        this._ctx = context; 
    }
    
    
    /**
     * Clears the title and both system buttons, so only the layout's OK and Cancel remain.
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Disable the system buttons
        builder.setTitle("");
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
        super.onPrepareDialogBuilder(builder);
    }
    
    
    /**
     * Listeners look pickers up through getDialog() when clicked, not through the view passed in
     * here.
     */
    @Override
    public void onBindDialogView(View view) {

        // Cancel Button
        Button cancelBtn = (Button) view.findViewById(R.id.info_cancel);
        // Closes without touching SharedPreferences, discarding picker changes.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        
        // OK Button
        Button okBtn = (Button) view.findViewById(R.id.info_ok);
        // getDialog() is set here because the click comes from the dialog being shown.
        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// A failure inside, such as a null key or a picker missing from the layout, is
            	// logged and skips commit, so nothing is stored; dismiss still follows.
            	try {
            	String key = getKey();
                SharedPreferences mSharedPrefs = getSharedPreferences();
                SharedPreferences.Editor editor = mSharedPrefs.edit();
                if (key.equals("PREF_STARTDAY_MONTH_SMS")) {
                NumberPicker startday_picker = (NumberPicker)getDialog().findViewById(R.id.start_day);
                int day = startday_picker.getCurrent();
                // The SMS month start day is only stored; no other component is told here.
                editor.putInt("PREF_STARTDAY_MONTH_SMS", startday_picker.getCurrent());} else 
                if (key.equals("PREF_SMSLIMIT_MONTH")) {
                NumberPicker SMS_number = (NumberPicker)getDialog().findViewById(R.id.number_picker);
                // The int picker value widens to long, so the stored limit is exactly the shown
                // count; for example, 250 is saved as 250L.
                editor.putLong("PREF_SMSLIMIT_MONTH", SMS_number.getCurrent());} else				// RadioOption - Add here your preference to save the data
                if (key.equals("PREF_SMSLIMIT_DAY")) {
                    NumberPicker SMS_number = (NumberPicker)getDialog().findViewById(R.id.number_picker);
                    editor.putLong("PREF_SMSLIMIT_DAY", SMS_number.getCurrent());} else
                if (key.equals("PREF_STARTDAY_WEEK_SMS")) {
                    DayPicker startday_picker = (DayPicker)getDialog().findViewById(R.id.start_dayofweek);
                    int day = startday_picker.getCurrent();
                    editor.putInt("PREF_STARTDAY_WEEK_SMS", startday_picker.getCurrent());} else 
                if (key.equals("PREF_SMSLIMIT_WEEK")) {
                    NumberPicker SMS_number = (NumberPicker)getDialog().findViewById(R.id.number_picker);
                    editor.putLong("PREF_SMSLIMIT_WEEK", SMS_number.getCurrent());} else
                if (key.equals("PREF_STARTDAY_CUSTOM_SMS")) {
                    NumberPicker startday_picker = (NumberPicker)getDialog().findViewById(R.id.start_day);
                    editor.putInt("PREF_STARTDAY_CUSTOM_SMS", startday_picker.getCurrent());} else
                if (key.equals("PREF_SMSLIMIT_CUSTOM")) {
                    NumberPicker SMS_number = (NumberPicker)getDialog().findViewById(R.id.number_picker);
                    editor.putLong("PREF_SMSLIMIT_CUSTOM", SMS_number.getCurrent());} else
                if (key.equals("PREF_NUMBERDAY_CUSTOM_SMS")) {
                    NumberPicker startday_picker = (NumberPicker)getDialog().findViewById(R.id.start_day);
                    editor.putInt("PREF_NUMBERDAY_CUSTOM_SMS", startday_picker.getCurrent());}
                // If no branch matched, an empty edit is committed synchronously.
                editor.commit();}
                
                catch (Exception x) {
            		LOG.stackTrace(TAG, x);}
                
                // Placed after the catch, so a failed save still closes the dialog.
                getDialog().dismiss();
            }
        });
        
        super.onBindDialogView(view);
    }
    
    
    /**
     * Sets the title and info text for limit keys and positions the pickers from stored values,
     * defaulting to 0; there is no try here, so a null key or a missing view throws during dialog
     * creation.
     */
    @Override
    protected View onCreateDialogView() {
        View view = super.onCreateDialogView();
        
        SharedPreferences mSharedPrefs = getSharedPreferences();
        String key = getKey();
        // Keys and branch order match the OK handler, keeping each save and load paired.
        if (key.equals("PREF_STARTDAY_MONTH_SMS")) {
        	NumberPicker startday = (NumberPicker)view.findViewById(R.id.start_day);
        	int day = mSharedPrefs.getInt("PREF_STARTDAY_MONTH_SMS", 0); 
        	startday.setCurrent(day);} else
         if (key.equals("PREF_SMSLIMIT_MONTH")) {
            TextView tv = (TextView)view.findViewById(R.id.title);
            tv.setText(_ctx.getString(R.string.evnedex_config_smslimit_month_t));
            TextView tv1 = (TextView)view.findViewById(R.id.info_txt);
            tv1.setText(_ctx.getString(R.string.evnedex_sms_alarm_limit_d)); 
            NumberPicker SMS_number = (NumberPicker)view.findViewById(R.id.number_picker);
            long SMSlimit = mSharedPrefs.getLong("PREF_SMSLIMIT_MONTH", 0);
            // Narrowing cast back to int: values written by the OK handler came from an int
            // picker, so they fit, while a long beyond int range would wrap.
            int sms = (int) SMSlimit;
            SMS_number.setCurrent(sms);} else
         if (key.equals("PREF_SMSLIMIT_DAY")) {
            TextView tv = (TextView)view.findViewById(R.id.title);
            tv.setText(_ctx.getString(R.string.evnedex_config_smslimit_day_t));
            TextView tv1 = (TextView)view.findViewById(R.id.info_txt);
            tv1.setText(_ctx.getString(R.string.evnedex_sms_alarm_limit_d)); 
            NumberPicker SMS_number = (NumberPicker)view.findViewById(R.id.number_picker);
            long SMSlimit = mSharedPrefs.getLong("PREF_SMSLIMIT_DAY", 0); 
            int sms = (int) SMSlimit;
            SMS_number.setCurrent(sms);} else
         if (key.equals("PREF_STARTDAY_WEEK_SMS")) {
             // The weekday start uses a DayPicker under start_dayofweek rather than the start_day
             // NumberPicker.
             DayPicker startday = (DayPicker)view.findViewById(R.id.start_dayofweek);
             int day = mSharedPrefs.getInt("PREF_STARTDAY_WEEK_SMS", 0); 
             startday.setCurrent(day);} else
         if (key.equals("PREF_SMSLIMIT_WEEK")) {
             TextView tv = (TextView)view.findViewById(R.id.title);
             tv.setText(_ctx.getString(R.string.evnedex_config_smslimit_week_t));
             TextView tv1 = (TextView)view.findViewById(R.id.info_txt);
             tv1.setText(_ctx.getString(R.string.evnedex_sms_alarm_limit_d)); 
             NumberPicker SMS_number = (NumberPicker)view.findViewById(R.id.number_picker);
             long SMSlimit = mSharedPrefs.getLong("PREF_SMSLIMIT_WEEK", 0); 
            int sms = (int) SMSlimit;
             SMS_number.setCurrent(sms);} else
         if (key.equals("PREF_STARTDAY_CUSTOM_SMS")) {
             NumberPicker startday = (NumberPicker)view.findViewById(R.id.start_day);
             int day = mSharedPrefs.getInt("PREF_STARTDAY_CUSTOM_SMS", 0); 
             startday.setCurrent(day);} else
         if (key.equals("PREF_SMSLIMIT_CUSTOM")) {
             TextView tv = (TextView)view.findViewById(R.id.title);
             tv.setText(_ctx.getString(R.string.evnedex_config_trafficlimit_custom_t));
             TextView tv1 = (TextView)view.findViewById(R.id.info_txt);
             tv1.setText(_ctx.getString(R.string.evnedex_sms_alarm_limit_d)); 
             NumberPicker SMS_number = (NumberPicker)view.findViewById(R.id.number_picker);
             long SMSlimit = mSharedPrefs.getLong("PREF_SMSLIMIT_CUSTOM", 0); 
             int sms = (int) SMSlimit;
             SMS_number.setCurrent(sms);} else
         if (key.equals("PREF_NUMBERDAY_CUSTOM_SMS")) {
             // The custom day count reuses the start_day picker id, so its layout must supply a
             // NumberPicker there.
             NumberPicker startday = (NumberPicker)view.findViewById(R.id.start_day);
             int day = mSharedPrefs.getInt("PREF_NUMBERDAY_CUSTOM_SMS", 0); 
             startday.setCurrent(day);}
           // RadioOption - Add here your preference to  populate the data
          
        return view;
    }
        



}
