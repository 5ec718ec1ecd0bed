/*
 * Renders each What's New entry as a list row and wires its taps. getView reuses or inflates a
 * row, then sets every part from the entry's nullable fields: thumbnail, title, summary, action
 * arrow and section header, each hidden when its field is null. Tapping the thumbnail opens a
 * dialog showing the image enlarged, with a close button. Tapping the title, summary or arrow
 * starts the entry's Intent, unless that Intent targets the activity hosting the list. Entries
 * come from WhatsNew_Entry objects, which WhatsNew_Content builds.
 */
package com.tm.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.view.R;

final class WhatsNew_ArrayAdapter extends ArrayAdapter<WhatsNew_Entry> {

	/**
	 * Layout id inflated into every newly created row.
	 */
	private final int resource;
	private Context _ctx;
	private Activity _activity;

	/**
	 * The base adapter and _ctx get the application context, which is used for inflating rows and
	 * starting actions; the activity itself is kept for building dialogs and for the class-name
	 * comparison.
	 */
	public WhatsNew_ArrayAdapter(Activity activity, int textViewResourceId) {
		super(activity.getApplicationContext(), textViewResourceId);
		resource = textViewResourceId;
		_ctx = activity.getApplicationContext();
		_activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int _position = position;
		WhatsNew_Entry item = getItem(_position);
		RelativeLayout newView;
		
		// Rows are recycled, so a reused row still carries the previous entry's visibility and
		// listeners; every branch below sets both explicitly so nothing leaks from one entry to
		// the next.
		if (convertView == null) {
			newView = new RelativeLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
	        LayoutInflater vi;
	        vi = (LayoutInflater)getContext().getSystemService(inflater);
			// The layout is attached inside a fresh RelativeLayout wrapper, so a recycled
			// convertView can always be cast back to RelativeLayout.
			vi.inflate(resource, newView, true);
		}
		else {
			newView = (RelativeLayout) convertView;
		}

		// A null item leaves the row exactly as it was inflated or recycled.
		if(item != null)
		{
			//****************** Image ************************************//
			final Integer imageRes = item.getImageResource();
			RelativeLayout rlt = (RelativeLayout)newView.findViewById(R.id.imageThumbLt);
            final ImageView ivThumb = (ImageView)newView.findViewById(R.id.imageThumb);
            
            // Builds the zoom dialog on each tap from the activity, since a dialog needs an
            // activity window; the close icon dismisses that same dialog instance.
            View.OnClickListener zoomView = new View.OnClickListener(){
        		@Override
				public void onClick(View v) {
        			AlertDialog.Builder adb = new AlertDialog.Builder(_activity);  
        	        //Builder methods: setTitle, setIcon, setMessage, setPositiveButton, setNegativeButton, show, create  
        	        LayoutInflater inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        	        View infoLayout = inflater.inflate(R.layout.dialog_settings_whats_new_zoom, (ViewGroup) _activity.findViewById(R.id.layout_root));  
        	        final AlertDialog infoDialog = adb.create();  
        	        infoDialog.setView(infoLayout,0,0,0,0);
        	        ImageView iv = (ImageView) infoLayout.findViewById(R.id.zoomView); 		
        	        iv.setImageResource(imageRes);
					
        	        ImageView iv1 = (ImageView) infoLayout.findViewById(R.id.closeWindow);
        	        iv1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (infoDialog != null)
								infoDialog.dismiss();
						}
        	        });

            	     infoDialog.show();  
				}		
			};
            // No image hides both the thumbnail container and the image and removes the zoom
            // listener, so a recycled row cannot open an image from another entry.
            if(imageRes != null)
			{
            	rlt.setVisibility(View.VISIBLE);
            	rlt.setOnClickListener(zoomView);
            	ivThumb.setVisibility(View.VISIBLE);
            	ivThumb.setImageResource(imageRes);			
			}
			else
			{
				rlt.setOnClickListener(null);
				rlt.setVisibility(View.GONE);
				ivThumb.setVisibility(View.GONE);
			}
			//****************** Image ************************************//

			
			//****************** Title ************************************//
			String title = item.getTitle();
			TextView tvTitle = (TextView)newView.findViewById(R.id.title);
			if(title != null)
			{
				tvTitle.setVisibility(View.VISIBLE);
				tvTitle.setText(title);
			}
			else tvTitle.setVisibility(View.GONE);
			//****************** Title ************************************//		

			//****************** Action ***********************************//
			final Intent action = item.getAction();
			// Shared by the title, summary and arrow; starting from the application context works
			// because WhatsNew_Entry.setAction adds FLAG_ACTIVITY_NEW_TASK.
			View.OnClickListener jumpToFeature = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                	_ctx.startActivity(action);
				}
			};
			
            String summary = item.getSummary();
			TextView tvSummary = (TextView)newView.findViewById(R.id.summary);
			if(summary != null)
			{
				tvSummary.setVisibility(View.VISIBLE);
				tvSummary.setText(summary);
				// The summary starts out non-clickable and disabled, and becomes clickable only
				// when the action targets a different activity.
				tvSummary.setClickable(false);
				tvSummary.setEnabled(false);
				
				if(action != null)
				{
					// Compares the action's component class name with the hosting activity's local
					// class name; when they are equal, no link is offered for this entry.
					String jumpToClass =  action.getComponent().getClassName();
					String thisClass = _activity.getLocalClassName();
					if(!jumpToClass.equals(thisClass))
					{
						tvSummary.setClickable(true);
						tvSummary.setEnabled(true);
						tvSummary.setOnClickListener(jumpToFeature);
					}
					else {
							tvSummary.setClickable(false);
							tvSummary.setEnabled(false);
							tvSummary.setOnClickListener(null);						
						}
				}
			}
			else {
					tvSummary.setClickable(false);
					tvSummary.setEnabled(false);
					tvSummary.setVisibility(View.GONE);
					tvSummary.setOnClickListener(null);
				}
						
			ImageView ivAction = (ImageView)newView.findViewById(R.id.actionArrow);
			// This block sets the final listeners for the title, summary and arrow, overriding
			// whatever the summary block set. With a null action, or an action pointing at the
			// current activity, all three are cleared and the arrow is hidden.
			if(action != null)
			{
				String jumpToClass =  action.getComponent().getClassName();
				String thisClass = _activity.getLocalClassName();
				if(jumpToClass.equals(thisClass))
				{
					ivAction.setOnClickListener(null);
					ivAction.setVisibility(View.GONE);
					tvTitle.setOnClickListener(null);				
					tvSummary.setOnClickListener(null);				
				}
				else {
		            ivAction.setVisibility(View.VISIBLE);
		            ivAction.setOnClickListener(jumpToFeature);
					tvTitle.setOnClickListener(jumpToFeature);				
					tvSummary.setOnClickListener(jumpToFeature);				
				}
			}
			else
			{
				ivAction.setOnClickListener(null);
				ivAction.setVisibility(View.GONE);
				tvTitle.setOnClickListener(null);				
				tvSummary.setOnClickListener(null);				
			}
			//****************** Action ***********************************//

			
			String section = item.getSectionName();
			TextView tvSection = (TextView)newView.findViewById(R.id.sectionTitle);
			// Only entries that start a version group carry a section name, so the header appears
			// once per group.
			if(section != null)
			{
				tvSection.setVisibility(View.VISIBLE);
				tvSection.setText(section);
			}
			else tvSection.setVisibility(View.GONE);	
		}
		
		return newView;
	}
}
