/*
 * Routes the user from the launcher to the monitor summary screen, depending on the core
 * mediator's state. onStart either shows a root-info dialog (TM Plus with root permission) and
 * flags the process to be killed on destroy, or asks for the EULA if needed, opens
 * ViewManageMonitorSummary and finishes. When the core throws NullPointerException, a progress
 * dialog and WaitForServiceThread take over, and the static listener opens the summary once the
 * thread reports the service started. onStop and onDestroy tear the dialog and thread down.
 */
package com.tm.monitoring;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.tm.traffic2.TotalTraffic;
import com.tm.util.LOG;
import com.tm.view.R;
import com.tm.widget.MonitorWidgetConfigure;

public class Main extends Activity 
{
	private static final String TAG = "RO.Main";
	private static final int VIEW_EULA = 1;
	private ProgressDialog progressDialog;
	protected AlertDialog infoDialog;
	private View infoLayout;
	/**
	 * Set only in the root branch of onStart; onDestroy then ends the whole process.
	 */
	boolean bkillProcess = false;
	private TotalTraffic _mTotalTraffic;
	/**
	 * Application context kept statically so the static listener below can start activities; it is
	 * set in onCreate, which runs before onStart can register that listener.
	 */
	private static Context ctx;

	private static WaitForServiceThread waitForService;
	/**
	 * Static so the thread can call it without a reference to this activity; because it starts
	 * from an application context, Android requires FLAG_ACTIVITY_NEW_TASK. A false value does
	 * nothing.
	 */
	private final static WaitForServiceThread.OnVariableChangeListener onStartServiceChangeListener = new WaitForServiceThread.OnVariableChangeListener()
	{
		public void onVariableChange(final boolean bStartService)
		{
			LOG.dd(TAG,"Variable Changed "+bStartService);
			if(bStartService)
			{
				try
				{
					final Intent startIntent = new Intent(ctx,ViewManageMonitorSummary.class);
		            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            ctx.startActivity(startIntent);
				}
				catch(final Exception e)
				{
					LOG.ee(TAG, e.toString());
				}
			}
        }
    };
    
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ctx = getApplicationContext();
	}

	@Override
	public void onStart()
	{	
		super.onStart();
		try
		{
			if (TMCoreMediator.getTMConfiguration().isTMPlus() && TMCoreMediator.getInstance().getPermissionByRoot())
			{
				bkillProcess = true;
				restartApp();
			}
			else
			{
				if(!TMCoreMediator.getInstance().startServiceIfEulaAccepted())
				{
					final Intent viewEULA = new Intent(getApplicationContext(), MonitorWidgetConfigure.class);
					// VIEW_EULA is sent as the widget id extra and also used as the request code,
					// so onActivityResult can recognise the returning call.
					viewEULA.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, VIEW_EULA);
					startActivityForResult(viewEULA, VIEW_EULA);	
				}
				_mTotalTraffic = TMCoreMediator.getInstance().getTotalTraffic();
				Intent startIntent = new Intent(ctx, ViewManageMonitorSummary.class);
				Main.this.startActivity(startIntent);
				// Main is removed from the back stack once the summary is open.
				finish();
			}
		}
		catch(final NullPointerException e)
		{//Core not ready yet: show progress and wait for the service.
			progressDialog = ProgressDialog.show(this, "", "Loading...");
			waitForService = new WaitForServiceThread(progressDialog);
			waitForService.start();
			WaitForServiceThread.setOnVariableChangeListener(onStartServiceChangeListener);
		}
	}

	private void restartApp()
	{
    	final LayoutInflater infoInflater  = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        infoLayout = infoInflater.inflate(R.layout.info_dialog_enable_root, (ViewGroup) this.findViewById(R.id.layout_root));
        final AlertDialog.Builder infoDialogBuilder = new AlertDialog.Builder(this);
        infoDialogBuilder.setView(infoLayout);
        infoDialog = infoDialogBuilder.create();
        infoDialog.show();
        final Button ok_button = (Button)infoLayout.findViewById(R.id.info_ok);
        // Passing false makes the OK button dismiss and finish, which reaches onDestroy with
        // bkillProcess true and kills the process.
        ok_button.setOnClickListener(new Main.CancelDialog_Listener(infoDialog,false));
	}
	
	class CancelDialog_Listener implements View.OnClickListener
	{
		private final AlertDialog mDialog;
		private final boolean mInfoDialogEnable;
		
		 public CancelDialog_Listener(final AlertDialog dialog, boolean binfoDialog) 
		 {
			mDialog = dialog;
			mInfoDialogEnable = binfoDialog;
		 }
		 @Override
		 public void onClick(View v)
		 {
			 if(mInfoDialogEnable )
			 {
				 mDialog.cancel();
			 }
			 else
			 {
				 mDialog.dismiss();
				 Main.this.finish();
			 }
		 }
		
	}

	@Override
    public void onDestroy()
	{
		super.onDestroy();
		try
		{
			// Both fields stay null unless onStart took the NullPointerException path, so the
			// resulting exception is caught and only logged; the same holds in onStop.
			progressDialog.dismiss();
			waitForService.interrupt();
		}
		catch(final Exception e)
		{
			LOG.ee(TAG, e.toString());
		}	
		if(bkillProcess)
		{
			android.os.Process.killProcess(android.os.Process.myPid()); 	
		}
	}
    @Override
    protected void onStop()
    {
    	super.onStop();
    	try
    	{
    		progressDialog.dismiss();
    		waitForService.interrupt();
    	}
    	catch(final Exception e)
    	{
    		LOG.ee(TAG, e.toString());
    	}
    	// Finishing on every stop means this activity never resumes from the background.
    	finish();
    }

	@Override
    protected void onActivityResult(int requestCode,int resultCode, Intent data)
	{
		if(VIEW_EULA == requestCode)
		{
			// resultCode is ignored; acceptance is read again from the mediator, and the activity
			// closes if the EULA is still not accepted.
			if(!TMCoreMediator.getInstance().startServiceIfEulaAccepted())
			{
				finish();
			}
		}
	}
}
