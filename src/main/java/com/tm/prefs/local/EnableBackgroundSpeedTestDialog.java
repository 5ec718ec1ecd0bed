/*
 * Binds a settings dialog that switches the background speed notification on or off and picks its
 * icon size, icon style and notification style. Each choice is written straight to
 * LocalPreferences and then applied to the shared SpeedNotification instance with
 * updateNotification(null, 0) followed by updateNotification(null, 1). onBindDialogView wires the
 * checkbox first. setSpinner then fills the three spinners and keeps them in fields, so the
 * checkbox listener can later resync them through updateSpinner.
 */
package com.tm.prefs.local;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TableLayout;

import com.tm.view.R;
import com.tm.widget.SpeedNotification;

public class EnableBackgroundSpeedTestDialog extends DialogPreference{

	/**
	 * These spinner fields stay null until setSpinner runs during binding, which is why
	 * updateSpinner checks each one.
	 */
	Spinner mSpinnerIconSize;
	Spinner mSpinnerIconStyle;
	Spinner mSpinnerNotificationStyle;	
	/**
	 * Context kept from the constructor, used to get the SpeedNotification instance and to build
	 * the spinner adapters.
	 */
	Context mCtx;
	
	public EnableBackgroundSpeedTestDialog(Context context, AttributeSet attrs) 
	{		
		super(context, attrs);
		mCtx = context;
		setDialogLayoutResource(R.layout.dialog_settings_enable_backgroundspeed);
	}
	
    /**
     * A blank title and no builder buttons leave the layout's info_ok button as the dialog's only
     * built-in close action.
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) { 
        builder.setTitle("");
        builder.setPositiveButton(null,null);
        builder.setNegativeButton(null,null);  
        super.onPrepareDialogBuilder(builder);
    }
    
    @Override
    public void onBindDialogView(View view) {
    	
		final SpeedNotification mSpeedNotification = SpeedNotification.getInstance(mCtx);
		final TableLayout mStyleLayout = (TableLayout) view.findViewById(R.id.notification_style);
    	
		CheckBox cbox = (CheckBox)view.findViewById(R.id.enable_speed_notification);	    
	    // The stored state is applied before the listener is attached, so this initial setChecked
	    // neither writes the preference nor touches the notification.
	    cbox.setChecked(LocalPreferences.showSpeedNotification());
		
		cbox.setOnCheckedChangeListener( new CheckBox.OnCheckedChangeListener()
        {
        	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
    		{
    			LocalPreferences.updateSpeedNotification(isChecked);
    			// Enabling shows the style table, re-reads the stored positions into the spinners
    			// and redraws the notification; disabling hides the table and calls
    			// disableNotification instead.
    			if(isChecked)
    			{
    				mStyleLayout.setVisibility(View.VISIBLE);
    				updateSpinner();
    				mSpeedNotification.updateNotification(null, 0);
    				mSpeedNotification.updateNotification(null, 1);
    			}
    			else
    			{
    				mStyleLayout.setVisibility(View.GONE);
    				mSpeedNotification.disableNotification();
    			}
    		}
        });
        
        // setSpinner also sets the style table's first visibility from the stored preference,
        // because the checkbox listener reacts only to later changes.
        setSpinner(mStyleLayout, view, mSpeedNotification);
        
        Button btn_ok = (Button)view.findViewById(R.id.info_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
				Dialog dl =  getDialog();
				if(dl != null){
					getDialog().dismiss();
				}
		    }
		});
		
        super.onBindDialogView(view);
    }
    
    /**
     * Each spinner position is stored as the preference value itself, so the item order in each
     * array resource must match the stored values; for example, picking the third icon size stores
     * 2.
     */
    private void setSpinner(TableLayout aStyleLayout, View aView, final SpeedNotification aSpeedNotification)
    {
        ArrayAdapter<CharSequence> adapter;

        if(!LocalPreferences.showSpeedNotification())
        {
			aStyleLayout.setVisibility(View.GONE);
		}
		else
		{
			aStyleLayout.setVisibility(View.VISIBLE);
		}
		
        mSpinnerIconSize = (Spinner) aView.findViewById(R.id.spinner_notification_icon_size);
    	adapter = ArrayAdapter.createFromResource(mCtx, R.array.evnedex_notification_icon_size, R.layout.elem_settings_wizzard_simple_spinner_item);
    	adapter.setDropDownViewResource(R.layout.elem_settings_wizzard_custom_spinner);
        mSpinnerIconSize.setAdapter(adapter);
        // A Spinner can report its current selection to a listener once it is laid out, so
        // comparing with the stored value keeps that report from rewriting the preference and
        // redrawing the notification.
        mSpinnerIconSize.setSelection(LocalPreferences.getBgSpeedIconSize());
        mSpinnerIconSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{		    
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
			{
				int IconSize = LocalPreferences.getBgSpeedIconSize();
				// Only a real change acts: with stored size 0 and position 1, it stores 1 and
				// refreshes the notification, while picking 0 again does nothing.
				if(position != IconSize )
				{					
					LocalPreferences.updateBgSpeedIconSize(position);
					aSpeedNotification.updateNotification(null, 0);
					aSpeedNotification.updateNotification(null, 1);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) 
			{}
		});
		
        mSpinnerIconStyle = (Spinner) aView.findViewById(R.id.spinner_notification_icon_style);
    	adapter = ArrayAdapter.createFromResource(mCtx,  R.array.evnedex_notification_icon_style, R.layout.elem_settings_wizzard_simple_spinner_item);
    	adapter.setDropDownViewResource(R.layout.elem_settings_wizzard_custom_spinner);
    	mSpinnerIconStyle.setAdapter(adapter);
    	mSpinnerIconStyle.setSelection(LocalPreferences.getBgSpeedIconStyle());
    	mSpinnerIconStyle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{		    
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
			{
				int IconStyle = LocalPreferences.getBgSpeedIconStyle();
				if(position != IconStyle)
				{					
					LocalPreferences.updateBgSpeedIconStyle(position);
					aSpeedNotification.updateNotification(null, 0);
					aSpeedNotification.updateNotification(null, 1);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) 
			{}
		});
    	
    	mSpinnerNotificationStyle = (Spinner) aView.findViewById(R.id.spinner_notification_style);
    	adapter = ArrayAdapter.createFromResource(mCtx,  R.array.evnedex_notification_style, R.layout.elem_settings_wizzard_simple_spinner_item);
    	adapter.setDropDownViewResource(R.layout.elem_settings_wizzard_custom_spinner);
    	mSpinnerNotificationStyle.setAdapter(adapter);
    	mSpinnerNotificationStyle.setSelection(LocalPreferences.getBgSpeedNotificationStyle());
    	mSpinnerNotificationStyle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{		    
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
			{
				int notificationStyle = LocalPreferences.getBgSpeedNotificationStyle();
				if(position != notificationStyle)
				{					
					LocalPreferences.updateBgSpeedNotificationStyle(position);
					// Unlike the icon changes, a style change first disables the current
					// notification and then rebuilds it with both update calls.
					aSpeedNotification.disableNotification();
					aSpeedNotification.updateNotification(null, 0);
					aSpeedNotification.updateNotification(null, 1);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) 
			{}
		});
    }

	/**
	 * Pulls the stored positions back into whichever spinners exist; it is called when the
	 * notification is switched on.
	 */
	private void updateSpinner()
	{
		if(mSpinnerIconSize != null)
		{
			mSpinnerIconSize.setSelection(LocalPreferences.getBgSpeedIconSize());
		}
		
		if(mSpinnerIconStyle != null)
		{
			mSpinnerIconStyle.setSelection(LocalPreferences.getBgSpeedIconStyle());
		}
		
		if(mSpinnerNotificationStyle != null)
		{
			mSpinnerNotificationStyle.setSelection(LocalPreferences.getBgSpeedNotificationStyle());
		}
	}
}
