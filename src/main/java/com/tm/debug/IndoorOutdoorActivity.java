package com.tm.debug;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import com.tm.monitoring.Monitor;
import com.tm.res.IdRes;
import com.tm.res.LayoutIds;
import com.tm.traffic.IODetector;

/**
 * Dialog with indoor and outdoor buttons. Both listeners get this activity and the one
 * IODetector from the Monitor, so either choice reaches the same detector.
 */
public class IndoorOutdoorActivity extends Activity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.dialog_call_inout);
		final IODetector inoutDetector = Monitor.getInstance().getInOutDetector();
		final Button indoor = (Button) findViewById(IdRes.indoor);
		final IndoorClickListener indoorClickListener = new IndoorClickListener(this, inoutDetector);
		indoor.setOnClickListener(indoorClickListener);
		final Button outdoor = (Button) findViewById(IdRes.outdoor);
		final OutdoorClickListener outdoorClickListener = new OutdoorClickListener(this,
				inoutDetector);
		outdoor.setOnClickListener(outdoorClickListener);

	}

}
