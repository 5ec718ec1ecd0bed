/*
 * Builds the row views of a list of trace entries, filling one recycled or newly inflated
 * RelativeLayout per ViewTraceEntries_ListElement. getView picks a main colour from the entry's
 * network (orange for "Mobile", grey otherwise). It writes the name, date, times, byte counts,
 * usage time and transfer counter into fixed text views, and shows the uncleansed byte rows in
 * yellow only when either uncleansed count is positive. Because rows are reused, every optional
 * field is written on each call, either with a value or blanked and hidden, so no earlier entry's
 * data stays visible.
 */
package com.tm.tracing;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.view.R;

import java.util.List;

public class ViewTraceEntries_ArrayAdapter extends
		ArrayAdapter<ViewTraceEntries_ListElement>
{
	/**
	 * Layout resource id inflated for each new row; the same id is also handed to the superclass.
	 */
	int resource;
	/**
	 * Context kept for looking up the colour resources in getView.
	 */
	Context context;

	public ViewTraceEntries_ArrayAdapter(Context _context, int _resource,
			List<ViewTraceEntries_ListElement> arrayList)
	{
		super(_context, _resource, arrayList);

		resource = _resource;
		context = _context;
	}

	/**
	 * Reuses convertView when one is given; the cast assumes recycled views were created by this
	 * method as RelativeLayout wrappers.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{

		final Resources res = context.getResources();

		// sets the layout (Color,...)

		RelativeLayout newView = null;
		final ViewTraceEntries_ListElement classInstance = getItem(position);

		if (convertView == null)
		{
			// The layout is inflated into a fresh RelativeLayout with attachToRoot true, so the
			// returned row is this wrapper, not the layout's own root.
			newView = new RelativeLayout(getContext());
			final String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					inflater);
			vi.inflate(resource, newView, true);
		}
		else
		{
			newView = (RelativeLayout) convertView;
		}

		/*
		 * Define Colors. The default one is determined, depending on the
		 * network
		 */

		final boolean bIsMobile = classInstance.Network.equals("Mobile");
		int mainColour = bIsMobile ? res.getColor(R.color.evnedex_orange)
				: res.getColor(R.color.grey);
		final int adviceColour = res.getColor(R.color.yellow);

		/*
		 * Display the uncleansed traffic in a new line, if available
		 */

		if (classInstance.getCleansed())
		{
			final TextView tvTrafficEntryName = (TextView) newView
					.findViewById(R.id.TrafficName);
			// Example: a cleansed, merge-processed entry on "Mobile" whose getDisplayOn returns
			// "x" is shown as "Mobile [cl|x|m]"; without the merge flag the "|m" is left out.
			final String MergePostfix = classInstance.mergeProcessed ? "|m"
					: "";
			tvTrafficEntryName.setText(classInstance.Network + " [cl|"
					+ classInstance.getDisplayOn() + MergePostfix + "]");
			tvTrafficEntryName.setTextColor(mainColour);
		}
		else
		{
			final TextView tvTrafficEntryName = (TextView) newView
					.findViewById(R.id.TrafficName);
			tvTrafficEntryName.setText(classInstance.Network);
			tvTrafficEntryName.setTextColor(mainColour);
		}

		// The uncleansed block appears when either the received or the sent uncleansed count is
		// above zero; label and value views are forced visible because a recycled row may have
		// them hidden.
		if (classInstance.getRxBytesUncleansedD() > 0
				|| classInstance.getTxBytesUncleansedD() > 0)
		{
			final TextView tvTrafficEntryUnclRxLbl = (TextView) newView
					.findViewById(R.id.labelTrafficEntryUnclRx0);
			tvTrafficEntryUnclRxLbl.setText("UnclRx");
			tvTrafficEntryUnclRxLbl.setVisibility(View.VISIBLE);
			tvTrafficEntryUnclRxLbl.setTextColor(adviceColour);

			final TextView tvTrafficEntryUnclRxEntry = (TextView) newView
					.findViewById(R.id.tvTrafficEntryUnclRx);
			tvTrafficEntryUnclRxEntry.setText(classInstance
					.getRxBytesUncleansed());
			tvTrafficEntryUnclRxEntry.setVisibility(View.VISIBLE);
			tvTrafficEntryUnclRxEntry.setTextColor(adviceColour);

			final TextView tvTrafficEntryUnclTxLbl = (TextView) newView
					.findViewById(R.id.labelTrafficEntryUnclTx0);
			tvTrafficEntryUnclTxLbl.setText("UnclTx");
			tvTrafficEntryUnclTxLbl.setVisibility(View.VISIBLE);
			tvTrafficEntryUnclTxLbl.setTextColor(adviceColour);

			final TextView tvTrafficEntryUnclTxEntry = (TextView) newView
					.findViewById(R.id.tvTrafficEntryUnclTx);
			tvTrafficEntryUnclTxEntry.setText(classInstance
					.getTxBytesUncleansed());
			tvTrafficEntryUnclTxEntry.setVisibility(View.VISIBLE);
			tvTrafficEntryUnclTxEntry.setTextColor(adviceColour);
		}
		else
		{
			// Clears and hides the four uncleansed views so a row that showed them for an earlier
			// entry keeps no stale values; GONE also frees their space in the layout.
			final TextView tvTrafficEntryUnclRxLbl = (TextView) newView
					.findViewById(R.id.labelTrafficEntryUnclRx0);
			tvTrafficEntryUnclRxLbl.setText("");
			tvTrafficEntryUnclRxLbl.setVisibility(View.GONE);

			final TextView tvTrafficEntryUnclRxEntry = (TextView) newView
					.findViewById(R.id.tvTrafficEntryUnclRx);
			tvTrafficEntryUnclRxEntry.setText("");
			tvTrafficEntryUnclRxEntry.setVisibility(View.GONE);

			final TextView tvTrafficEntryUnclTxLbl = (TextView) newView
					.findViewById(R.id.labelTrafficEntryUnclTx0);
			tvTrafficEntryUnclTxLbl.setText("");
			tvTrafficEntryUnclTxLbl.setVisibility(View.GONE);

			final TextView tvTrafficEntryUnclTxEntry = (TextView) newView
					.findViewById(R.id.tvTrafficEntryUnclTx);
			tvTrafficEntryUnclTxEntry.setText("");
			tvTrafficEntryUnclTxEntry.setVisibility(View.GONE);
		}

		/* Date at the top */

		final TextView tvTrafficEntryDate = (TextView) newView
				.findViewById(R.id.Date);
		tvTrafficEntryDate.setText(classInstance.getStartDate());
		tvTrafficEntryDate.setTextColor(mainColour);

		/* Duration in it's own line */

		final TextView tvTrafficEntryDuration = (TextView) newView
				.findViewById(R.id.tvTrafficEntryDuration);
		tvTrafficEntryDuration.setText(classInstance.getDuration());

		// Overlong entries are marked red: a mobile entry when its duration exceeds
		// APP_DATA_TRAFFIC_TIME_THRESHOLD plus 32000 ms, any other network when it exceeds the
		// threshold plus 302000 ms. With a threshold of T ms, a mobile entry lasting T + 32001 ms
		// turns red, while T + 32000 ms keeps the main colour.
		final long dur = classInstance.getDurationMillis();
		if ((bIsMobile && dur > Trace.APP_DATA_TRAFFIC_TIME_THRESHOLD
				+ 30000L + 2000L)
				|| (!bIsMobile && dur > Trace.APP_DATA_TRAFFIC_TIME_THRESHOLD
						+ 300000L + 2000L))
		{
			tvTrafficEntryDuration.setTextColor(res.getColor(R.color.red));
		}
		else
		{
			tvTrafficEntryDuration.setTextColor(mainColour);
		}

		/* display the attached temporary comment */

		final TextView tvUserComment = (TextView) newView
				.findViewById(R.id.tvTrafficEntryComment);
		// A null comment is written as empty text so a reused row does not show the previous
		// entry's comment.
		if (classInstance.Comment != null)
		{
			tvUserComment.setText(classInstance.Comment);
		}
		else
		{
			tvUserComment.setText("");
		}

		/*
		 * To keep it compact, the start and stop time are only displayed as
		 * time, but not as date (pls refer to the date above the start and
		 * stop).
		 */

		final TextView tvTrafficEntryStart = (TextView) newView
				.findViewById(R.id.tvTrafficEntryStart);
		tvTrafficEntryStart.setText(classInstance.getStartTime());
		tvTrafficEntryStart.setTextColor(mainColour);

		final TextView tvTrafficEntryStop = (TextView) newView
				.findViewById(R.id.tvTrafficEntryStop);
		tvTrafficEntryStop.setText(classInstance.getStopTime());
		tvTrafficEntryStop.setTextColor(mainColour);

		/* Rx and Tx Bytes */

		final TextView tvTrafficEntryRx = (TextView) newView
				.findViewById(R.id.tvTrafficEntryRx);
		tvTrafficEntryRx.setText(classInstance.getRxBytes());
		tvTrafficEntryRx.setTextColor(mainColour);

		final TextView tvTrafficEntryTx = (TextView) newView
				.findViewById(R.id.tvTrafficEntryTx);
		tvTrafficEntryTx.setText(classInstance.getTxBytes());
		tvTrafficEntryTx.setTextColor(mainColour);

		final TextView tvUsageTime = (TextView) newView
				.findViewById(R.id.tvUsageTime);
		tvUsageTime.setText(classInstance.getUsageTime());
		tvUsageTime.setTextColor(mainColour);

		final TextView tvTransferCounter = (TextView) newView
				.findViewById(R.id.tvTransferCounter);
		tvTransferCounter.setText(classInstance.getTransferCounter());
		tvTransferCounter.setTextColor(mainColour);
		return newView;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{

	}
}
