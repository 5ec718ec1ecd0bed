/*
 * Shows an about dialog from a custom layout with the app version, a description and a contact
 * row. The description is chosen by whether the configuration reports the Plus variant. Tapping
 * the contact row closes the dialog and starts an email through Tools.sendEmail.
 */
package com.tm.prefs.local;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.monitoring.TMCoreMediator;
import com.tm.util.Tools;
import com.tm.util.Utils;
import com.tm.view.R;

public class InfoDialog extends DialogPreference{

	Context ctx;
	
	public InfoDialog(Context context, AttributeSet attrs) {
			super(context, attrs);
			ctx = context;
			setDialogLayoutResource(R.layout.dialog_settings_info);
	}
	
    /**
     * A blank title and no builder buttons leave the layout's info_ok button and contact row as
     * the dialog's only actions.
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
        
        Button btn= (Button)view.findViewById(R.id.info_ok);
        btn.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
				Dialog dl =  getDialog();
				if(dl != null){
					getDialog().dismiss();
				}
		    }
		});
         
        TextView tv = (TextView)view.findViewById(R.id.app_version_long);
        // The version line is filled only if the layout has the view, giving text of the form
        // "version name (vc code)".
        if(tv != null)
        {
        	tv.setText("version " + Utils.getVersionName() + " (vc " + Utils.getVersionCode() +")");
        }
        
        TextView tv1 = (TextView)view.findViewById(R.id.title_info);
        String summary;
        
        // isTMPlus selects app_plus_descrip; otherwise app_descrip is shown.
        if(TMCoreMediator.getTMConfiguration().isTMPlus())
        	summary = ctx.getString(R.string.app_plus_descrip);
        else
        	summary = ctx.getString(R.string.app_descrip);
        tv1.setText(summary);

        RelativeLayout lMailTo 	 = (RelativeLayout)view.findViewById(R.id.email);       
        lMailTo.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
				Dialog dl =  getDialog();
				if(dl != null){
					// cancel closes the dialog before Tools.sendEmail runs, and it also fires any
					// cancel listener that is set, which dismiss would not.
					getDialog().cancel();
				}
		    	Tools.sendEmail(ctx);        		
		    }
		});
                
        super.onBindDialogView(view);
    }

}
