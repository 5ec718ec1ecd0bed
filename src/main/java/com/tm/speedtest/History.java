/*
 * Shows stored speed test results in a multi-choice list and offers map, export and delete
 * actions. onCreate configures the list and adapter, then posts loadHistory, which copies the
 * samples held by Monitor into the adapter and, when the intent asks for it, scrolls to the entry
 * whose timestamp matches the "time" extra. updateButtons dims and disables export and delete
 * whenever the list is empty; it runs after loading, clearing, item clicks and resume. Export and
 * delete both act on the samples held by Monitor, not just on the list contents.
 */
package com.tm.speedtest;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;

import com.tm.location.DeviceLocationView;
import com.tm.monitoring.Monitor;
import com.tm.util.DialogBuilder;
import com.tm.util.DialogHelper;
import com.tm.resources.IdRes;
import com.tm.resources.LayoutIds;
import com.tm.resources.StringIds;

public final class History extends ListActivity
{
	HistoryAdapter adapter;
	ListView listView;
	boolean toggleEnabled;
	/**
	 * Index of the sample whose timestamp equals the "time" extra; it stays 0 when nothing
	 * matches, so the list then scrolls to the top.
	 */
	int matchedIndex;

	/**
	 * The map icon always gets alpha 204, while export and delete drop to 77 and become
	 * unclickable when the list is empty. On older versions the same levels are applied as a white
	 * SRC_IN color filter, whose CC and 4D alpha bytes equal 204 and 77.
	 */
	final void updateButtons()
	{
		ImageView iViewMap = (ImageView)findViewById(IdRes.evnedex_speedtest_map_iv);
		ImageView iViewExport = (ImageView)findViewById(IdRes.evnedex_speedtest_export_iv);
		ImageView iViewDelete = (ImageView)findViewById(IdRes.evnedex_speedtest_delete_iv);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			iViewMap.setAlpha(204);
			if(listView.getCount() > 0){
				iViewExport.setAlpha(204);
				iViewDelete.setAlpha(204);
			}else{
				iViewExport.setAlpha(77);
				iViewDelete.setAlpha(77);
			}
		} else {
			iViewMap.setColorFilter(Color.parseColor("#CCFFFFFF"), PorterDuff.Mode.SRC_IN);
			if(listView.getCount() > 0){
				iViewExport.setColorFilter(Color.parseColor("#CCFFFFFF"), PorterDuff.Mode.SRC_IN);
				iViewDelete.setColorFilter(Color.parseColor("#CCFFFFFF"), PorterDuff.Mode.SRC_IN);
			}else{
				iViewExport.setColorFilter(Color.parseColor("#4DFFFFFF"), PorterDuff.Mode.SRC_IN);
				iViewDelete.setColorFilter(Color.parseColor("#4DFFFFFF"), PorterDuff.Mode.SRC_IN);
			}
		}

		if(listView.getCount() > 0){
			findViewById(IdRes.evnedex_speedtest_export).setClickable(true);
			findViewById(IdRes.evnedex_speedtest_delete).setClickable(true);
		}else{
			findViewById(IdRes.evnedex_speedtest_export).setClickable(false);
			findViewById(IdRes.evnedex_speedtest_delete).setClickable(false);
		}
	}

	// fills the list with the stored results and remembers the entry matching the "time" extra
	private void loadHistory()
	{
		SpeedSample[] samples = Monitor.getInstance().getSpeedSamples();
		// Change notifications are suspended so each add does not refresh the list; the single
		// notifyDataSetChanged after the loop refreshes it once.
		adapter.setNotifyOnChange(false);
		Intent intent = getIntent();
		long time = intent.getLongExtra("time", 0L);
		// The scroll to a matched entry happens only when the "toogle" extra is true.
		toggleEnabled = intent.getBooleanExtra("toogle", false);
		for (int i = 0; i < samples.length; i++)
		{
			// If several samples share the timestamp, the last one wins.
			if (toggleEnabled && samples[i].getTimestamp() == time)
			{
				matchedIndex = i;
			}
			adapter.add(samples[i]);
		}
		adapter.setNotifyOnChange(true);
		adapter.notifyDataSetChanged();
		updateButtons();
		if (toggleEnabled)
		{
			// Posted so the selection is applied after the list has taken in the new adapter
			// contents.
			listView.post(new Runnable()
			{
				@Override
				public void run()
				{
					listView.setSelectionFromTop(matchedIndex, 0);
				}
			});
		}
	}

	public final void deleteData(View v)
	{
		DialogBuilder builder = new DialogBuilder();
		builder.setTitle(getString(StringIds.evnedex_general_warning_hint));
		builder.setMessage(getString(StringIds.evnedex_speedo_history_clear_confirm));
		builder.setPositiveListener(new Runnable()
		{
			public void run()
			{
				// The view is cleared before the stored samples, so updateButtons sees an empty
				// list and disables export and delete.
				adapter.clear();
				listView.clearChoices();
				updateButtons();
				Monitor.getInstance().clearSpeedSamples();
			}
		});
		builder.setStyle(DialogHelper.getStyle());
		DialogHelper.show(this, builder);
	}

	public final void exportData(View v)
	{
		SpeedSample[] samples = Monitor.getInstance().getSpeedSamples();
		HistoryExporter.export(this.getApplicationContext(), samples);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.activity_speed_test_history);

		listView = getListView();
		listView.setCacheColorHint(getResources().getColor(android.R.color.transparent));
		listView.setDividerHeight(0);
		listView.setDivider(null);
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setSelector(getResources().getDrawable(android.R.color.transparent));

		adapter = new HistoryAdapter(getApplicationContext(), LayoutIds.elem_speedtest_history_entry);
		listView.setAdapter(adapter);
		
		listView.setTextFilterEnabled(true);

		// Loading runs later from the list's message queue, so the list can still be empty when
		// onResume first calls updateButtons; loadHistory calls updateButtons again afterwards.
		listView.post(new Runnable()
		{
			@Override
			public void run()
			{
				loadHistory();
			}
		});
		
		listView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
			{
				// Clicks only toggle the multi-choice checks and refresh the buttons; no detail
				// screen opens.
				updateButtons();
			}			
		});	
	}

	@Override
	protected final void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected final void onResume()
	{
		super.onResume();
		updateButtons();
		
		DeviceLocationView.getInstance(this).refresh();
	}
	
	public final void showMap(View v)
	{
		Intent myIntent = new Intent(getApplicationContext(), HistoryMapActivity.class);		
		startActivity(myIntent);
	}
}
