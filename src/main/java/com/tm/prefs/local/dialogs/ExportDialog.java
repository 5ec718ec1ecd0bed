/*
 * Exports the data kind chosen in a radio group once the dialog is confirmed. Speed samples go to
 * SpeedTestExporter. App traffic, voice calls and SMS are each written as a semicolon-separated
 * text file in app-private storage, named with a timestamp, then passed with a localized subject
 * and text to ActivityLauncher.share. Voice and SMS choices are hidden outside plus builds. Every
 * failure is passed to Monitor.logError.
 */
package com.tm.prefs.local.dialogs;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.tm.appusage.AppUsageEntry;
import com.tm.util.ActivityLauncher;
import com.tm.res.IdRes;
import com.tm.res.LayoutIds;
import com.tm.res.StringIds;
import com.tm.monitoring.CallRecord;
import com.tm.monitoring.Monitor;
import com.tm.speedtest.SpeedSample;
import com.tm.speedtest.SpeedTestExporter;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ExportDialog extends TMDialogPreference {

	public ExportDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void exportSmsSummary() {
		try {
			final CallRecord[] smsRecords = Monitor.getInstance().getSmsRecords();

			// A year pattern of any length other than two prints the full year, so names read
			// "_day_month_year_hour_minute_second"; names are unique only to the second.
			SimpleDateFormat sdf = new SimpleDateFormat("_dd_MM_yyy_HH_mm_ss");
			Date date = new Date();

			final String fileName = "SMS_summary" + sdf.format(date) + ".txt";

			// MODE_PRIVATE replaces any existing file with the same name rather than appending to
			// it.
			final FileOutputStream baos = getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
			final PrintWriter p = new PrintWriter(baos);

			p.print("Date: " + new SimpleDateFormat("MM.dd.yyyy").format(date));
			p.print("  ;Time: " + new SimpleDateFormat("HH:mm:ss").format(date) + "\n");
			p.print("Date [ms];State ;Direction ;Count [n];\n");

			for (int i = 0; i < smsRecords.length; i++) {
				p.print(smsRecords[i].getTime() + ";");
				String value = "";
				// SMS states map 3 to OK and 4 to Failed; any other state leaves the column empty.
				if (smsRecords[i].getState() == 3) {
					value = "OK";
				}
				String state = smsRecords[i].getState() == 4 ? "Failed" : value;
				value = "";
				// Direction 1 is received and 0 is sent; other values leave the column empty. A
				// row reads e.g. "<time>;OK;sent;1;".
				if (smsRecords[i].getDirection() == 1) {
					value = "received";
				}
				if (smsRecords[i].getDirection() == 0) {
					value = "sent";
				}
				p.print(state + ";");
				p.print(value + ";");
				p.print(smsRecords[i].getValue() + ";\n");
			}
			p.println("");
			p.println();
			p.flush();
			// The writer is flushed before the underlying stream is closed, so buffered rows reach
			// the file.
			baos.close();

			// Subject goes under key 0, body text under key 1 and the file name under key 2 for
			// the share call.
			final SparseArray<String> data = new SparseArray<String>(3);
			data.put(1, getContext().getString(StringIds.evnedex_export_sms_text));
			data.put(0, getContext().getString(StringIds.evnedex_export_sms_subject));
			data.put(2, fileName);

			ActivityLauncher.share(data);
		} catch (FileNotFoundException e) {
			Monitor.logError(e);
		} catch (IOException e) {
			Monitor.logError(e);
		} catch (Exception e) {
			Monitor.logError(e);
		}
	}

	private void exportData() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("_dd_MM_yyy_HH_mm_ss");
			Date date = new Date();
			final String fileName = "traffic_summary" + sdf.format(date) + ".txt";

			final FileOutputStream baos = getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
			final PrintWriter r = new PrintWriter(baos);

			final List<AppUsageEntry> list = Monitor.getInstance().getAppUsage();

			r.print("Date: " + new SimpleDateFormat("MM.dd.yyyy").format(date));
			r.print("  ;Time: " + new SimpleDateFormat("HH:mm:ss").format(date) + "\n");
			// The header names nine columns, while each row's layout comes from
			// AppUsageEntry.writeTo.
			r.print("App Name;Package Name;Period;");
			r.print("TotalWifi;DownloadWifi;UploadWifi;");
			r.print("TotalMobile;DownloadMobile;UploadMobile\n");

			// Each entry writes its own row to the shared writer, so row format and column order
			// depend on writeTo.
			for (AppUsageEntry e : list) {
				e.writeTo(r);
			}

			r.println("");
			r.println();
			r.flush();
			baos.close();

			final SparseArray<String> data = new SparseArray<String>(3);
			data.put(1, getContext().getString(StringIds.evnedex_export_data_text));
			data.put(0, getContext().getString(StringIds.evnedex_export_data_subject));
			data.put(2, fileName);

			ActivityLauncher.share(data);
		} catch (FileNotFoundException e) {
			Monitor.logError(e);
		} catch (IOException e) {
			Monitor.logError(e);
		} catch (Exception e) {
			Monitor.logError(e);
		}
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		RelativeLayout dialogAnchor = (RelativeLayout) view.findViewById(IdRes.dialog_anchor);

		View aboutLayout = LayoutInflater.from(getContext()).inflate(
				LayoutIds.dialog_settings_export, null, false);
		aboutLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		dialogAnchor.addView(aboutLayout);
		
		final boolean isPlus = Monitor.getSettings().isPlus(); 
		
		// Voice and SMS options are hidden in non-plus builds, so only speeds and traffic can be
		// chosen there.
		if (!isPlus) {
			dialogAnchor.findViewById(IdRes.export_voice).setVisibility(View.GONE);
			dialogAnchor.findViewById(IdRes.export_sms).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {

		if (positiveResult) {
			final RadioGroup exportGroup = (RadioGroup) getDialogView().findViewById(IdRes.dialog_export_group);

			// getCheckedRadioButtonId returns -1 when nothing is checked; no branch then matches
			// and nothing is exported.
			final int id = exportGroup.getCheckedRadioButtonId();

			if (id == IdRes.export_speeds) {
				try {
					final SpeedSample[] speedSamples = Monitor.getInstance().getSpeedSamples();
					SpeedTestExporter.export(getContext(), speedSamples);
				} catch (Exception e) {
					Monitor.logError(e);
				}
			} else if (id == IdRes.export_data) {
				exportData();
			} else if (id == IdRes.export_voice) {
				try {
					final CallRecord[] voiceRecords = Monitor.getInstance().getVoiceRecords();

					SimpleDateFormat sdf = new SimpleDateFormat("_dd_MM_yyy_HH_mm_ss");
					Date date = new Date();

					final String fileName = "voice_summary" + sdf.format(date) + ".txt";

					final FileOutputStream baos = getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
					final PrintWriter p = new PrintWriter(baos);

					p.print("Date: " + new SimpleDateFormat("MM.dd.yyyy").format(date));
					p.print("  ;Time: " + new SimpleDateFormat("HH:mm:ss").format(date) + "\n");
					p.print("Date [ms];State ;Direction ;Duration [s];\n");
					for (int i = 0; i < voiceRecords.length; i++) {
						p.print(voiceRecords[i].getTime() + ";");
						String value = "";
						// Voice states map 0 to Attempt, 1 to OK and 2 to Failed; any other state
						// leaves the column empty.
						if (voiceRecords[i].getState() == 1) {
							value = "OK";
						}
						if (voiceRecords[i].getState() == 2) {
							value = "Failed";
						}
						String state = voiceRecords[i].getState() == 0 ? "Attempt" : value;
						value = "";
						// Direction 1 is incoming and 0 is outgoing, and the last column carries
						// the duration in seconds, as the header states.
						if (voiceRecords[i].getDirection() == 1) {
							value = "incoming";
						}
						if (voiceRecords[i].getDirection() == 0) {
							value = "outgoing";
						}
						p.print(state + ";");
						p.print(value + ";");
						p.print(voiceRecords[i].getValue() + ";\n");
					}
					p.println("");
					p.println();
					p.flush();
					baos.close();

					final SparseArray<String> data = new SparseArray<String>(3);
					data.put(1, getContext().getString(StringIds.evnedex_export_voice_text));
					data.put(0, getContext().getString(StringIds.evnedex_export_voice_subject));
					data.put(2, fileName);

					ActivityLauncher.share(data);
				} catch (FileNotFoundException e) {
					Monitor.logError(e);
				} catch (IOException e) {
					Monitor.logError(e);
				} catch (Exception e) {
					Monitor.logError(e);
				}
			} else if (id == IdRes.export_sms) {
				// The SMS export uses the same file and share steps as the inline voice branch
				// above.
				exportSmsSummary();
			}
		}
	}
}
