/*
 * Shows a confirmation dialog on the settings screen that wipes all stored monitoring data through
 * TMCoreMediator.resetAllData when the user confirms. The dialog body comes entirely from the
 * layout resource, and the builder's title and buttons are blanked so only the layout's own
 * buttons act.
 */
package com.tm.prefs.local;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.tm.monitoring.TMCoreMediator;
import com.tm.view.R;

public class CleardataDialogAll extends DialogPreference{

	
	public CleardataDialogAll(Context context, AttributeSet attrs) {
			super(context, attrs);
			setDialogLayoutResource(R.layout.dialog_settings_clear_data);
	}
	
    /**
     * Blanking the title and clearing the default positive and negative buttons before calling
     * super leaves the layout's info_ok and info_cancel as the only actions.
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
        
        Button btn_cancel = (Button)view.findViewById(R.id.info_cancel);
       
        btn_cancel.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	getDialog().dismiss();
		    }
		});
        
        Button btn_ok = (Button)view.findViewById(R.id.info_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    // The reset runs before the dismiss, so the data is cleared even when getDialog
		    // returns null and nothing is dismissed.
		    TMCoreMediator.getInstance().resetAllData();
		    Dialog dl =  getDialog();
			if(dl != null){
				getDialog().dismiss();
			}
		   }
		});
         
        super.onBindDialogView(view);
    }

}
