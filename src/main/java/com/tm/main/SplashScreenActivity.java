/*
 * Shows a splash screen with a progress bar until the monitor is configured and initialized, then
 * hands off to the usage screen. When the monitor is not configured, onStart opens the
 * configuration screen for a result, and onActivityResult finishes the splash if configuration is
 * still missing. When initialization is pending, the activity observes ServiceObservable, and
 * update starts the usage screen once AppState reports it is initialized; onDestroy removes that
 * observer.
 */
package com.tm.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.tm.c.AppState;
import com.tm.monitoring.Monitor;
import com.tm.res.IdRes;
import com.tm.res.LayoutIds;
import com.tm.usage.UsageActivity;
import com.tm.widget.MonitorWidgetConfigure;

import java.util.Observable;
import java.util.Observer;

public class SplashScreenActivity extends Activity implements Observer
{
	ProgressBar progressBar;

	private void startUsageActivity()
	{
		final Intent mainIntent = new Intent(getApplicationContext(),
				UsageActivity.class);
		// The launch goes through UsageLaunchThread, which gets this activity and the prepared
		// intent.
		new UsageLaunchThread(this, mainIntent).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 1 is the one onStart passes when it opens the configuration screen.
		if (1 == requestCode)
		{
			if (!Monitor.getInstance().isConfigured())
				finish();
			else
			{
				if (!AppState.isInitialized())
					Monitor.getInstance().initialize();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activity_splashscreen);
		progressBar = (ProgressBar) findViewById(IdRes.progressBar);
		// If the app is already initialized there is nothing to wait for; otherwise update starts
		// the usage screen once a notification arrives.
		if (AppState.isInitialized())
		{
			startUsageActivity();
		}
		else
			ServiceObservable.getInstance().addObserver(this);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		try
		{
			progressBar.setVisibility(View.GONE);
			ServiceObservable.getInstance().deleteObserver(this);
		}
		catch (Exception e)
		{
			e.toString();
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		if (!Monitor.getInstance().isConfigured())
		{
			Intent startWidgetConfiguration = new Intent(
					getApplicationContext(), MonitorWidgetConfigure.class);
			// The extra widget id and the request code are both 1, and onActivityResult only
			// reacts to request code 1.
			startWidgetConfiguration.putExtra("appWidgetId", 1);
			startActivityForResult(startWidgetConfiguration, 1);

		}
		else
		{
			if (!AppState.isInitialized())
				Monitor.getInstance().initialize();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		try
		{
			progressBar.setVisibility(View.GONE);
		}
		catch (Exception e)
		{
			e.toString();
		}
		// Finishing on stop keeps the splash screen out of the back stack once it is hidden,
		// except while it waits for the configuration screen's result.
		if (Monitor.getInstance().isConfigured())
			finish();
	}

	@Override
	public void update(Observable observable, Object data)
	{
		// Notifications can arrive before initialization is finished, so the state is checked
		// again before leaving the splash.
		if (AppState.isInitialized())
			startUsageActivity();
	}
}
