package com.tm.quality;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.evnedex.tmplus.R;
import com.tm.monitoring.feedback.IncidentTicket;
import com.tm.util.DeviceInfo;
import com.tm.util.DialogBuilder;
import com.tm.util.DialogHelper;
import com.tm.util.Utils2;
import com.tm.util.incident.IncidentReporter;

import java.util.List;

/**
 * Reports a new network incident from the incident map, as the current incident screen does: the
 * user picks one of the problems found now, and the ticket with the place, time and operator is
 * stored in the engine's incident store, which sends it with the report. Without a data connection
 * (report not allowed) the report waits in the message store and the result says so.
 */
class ReportFeedbackTask {

	AlertDialog selectionDialog;
	AlertDialog progressDialog;
	AlertDialog resultDialog;

	private final QualityUserFeedback activity;
	private final boolean reportAllowed;
	private final IncidentReporter reporter = new IncidentReporter();

	ReportFeedbackTask(QualityUserFeedback activity, boolean reportAllowed) {
		this.activity = activity;
		this.reportAllowed = reportAllowed;
	}

	void start() {
		final List<Integer> types = reporter.getMissingTypes();
		if (types.isEmpty()) {
			showResult(R.string.incident_report_no_problems);
		} else if (reporter.hasRecentIncident()) {
			showResult(R.string.incident_report_60_min_limit);
		} else if (!DeviceInfo.hasSim()) {
			showResult(R.string.incident_report_no_sim);
		} else {
			final String[] names = new String[types.size()];
			for (int i = 0; i < names.length; i++) {
				names[i] = activity.incidentTypeNames[types.get(i)];
			}
			selectionDialog = new AlertDialog.Builder(activity)
					.setTitle(R.string.evnedex_quality_report_incident)
					.setItems(names, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							report(types.get(which));
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.show();
		}
	}

	/**
	 * Stores and sends the ticket off the main thread while a wait dialog shows.
	 */
	private void report(int type) {
		final IncidentTicket ticket = reporter.createIncident();
		ticket.setType(type);
		DialogBuilder wait = new DialogBuilder();
		wait.setText(activity.getString(R.string.evnedex_speedo_wait_for_feedback));
		wait.setWaitStyle(DialogHelper.getDefaultStyle());
		progressDialog = DialogHelper.createDialog(activity, wait);
		if (progressDialog != null) {
			progressDialog.show();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				reporter.saveIncident(ticket);
				Utils2.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						if (activity.isFinishing()) {
							return;
						}
						showResult(reportAllowed ? R.string.incident_created
								: R.string.evnedex_quality_incident_new_dialog_no_data_connection);
						activity.loadMyIncidents();
					}
				});
			}
		}).start();
	}

	private void showResult(int messageId) {
		resultDialog = new AlertDialog.Builder(activity)
				.setMessage(messageId)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
