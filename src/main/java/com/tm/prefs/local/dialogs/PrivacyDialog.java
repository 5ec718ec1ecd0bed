/*
 * Shows privacy text in a preference dialog. onBindDialogView keeps the bound view, creates a
 * Handler with this class as its callback, and calls execute on a FaqLoader built with that
 * handler, the context and "Privacy.txt". handleMessage reads a JSON string under KEY_PRIVACY_DATA
 * from a message's data bundle and puts its privacy field into the privacy_text view.
 */
package com.tm.prefs.local.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tm.prefs.local.FaqLoader;
import com.tm.res.IdRes;
import com.tm.res.LayoutIds;

import org.json.JSONObject;

public class PrivacyDialog extends DialogPreference implements Handler.Callback
{
	private Handler	handler;
	/**
	 * Set in onBindDialogView; handleMessage writes to it only while it is non-null.
	 */
	private View	view;
	
	public PrivacyDialog(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		setDialogLayoutResource(LayoutIds.dialog_settings_privacy);
	}
	
	@Override
	public boolean handleMessage(final Message msg)
	{
		switch (msg.what)
		{
			case 300:
				final Bundle bundle = msg.getData();
	
				String privacydata = bundle.getString("KEY_PRIVACY_DATA");
				// Bad JSON ends in the catch below and leaves the text view as it was.
				try
				{
					JSONObject json = new JSONObject(privacydata);
					if (json.has("privacy"))
					{
						String privacy = json.optString("privacy", "");
						
						if(view != null)
						{
							final TextView privText = (TextView)view.findViewById(IdRes.privacy_text);
							privText.setText(privacy);
						}
					}

				}
				catch (Exception e)
				{
					e.getMessage();
				}							
				break;
		}
		// Returning false lets the Handler go on to its own handleMessage after this callback.
		return false;
	}


	@Override
	public void onBindDialogView(View view)
	{
		final Button okButton = (Button) view.findViewById(IdRes.info_ok);
		okButton.setOnClickListener(new PrivacyOkListener(this));
		
		this.view = view;
		
		handler = new Handler(this);
		FaqLoader loader = new FaqLoader(handler, getContext(), "Privacy.txt");
		loader.execute();
		
		super.onBindDialogView(view);
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		builder.setTitle("");
		builder.setPositiveButton(null, null);
		builder.setNegativeButton(null, null);
		super.onPrepareDialogBuilder(builder);
	}
}
