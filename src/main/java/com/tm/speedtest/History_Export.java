package com.tm.speedtest;

import android.content.Context;
import android.util.SparseArray;

import com.tm.util.LOG;
import com.tm.util.Utils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * History_Export
 * This class provides the functions to export the provided history data (see SpeedtestEntry) to a file (which may
 * subsequently sent with email (see sendMail()))
 * 
 */
public class History_Export {

	private static final String	TAG				= "History_Export";
	private static String		numberFormat	= "%.1f";

	/**
	 * startExport - saves given param to file which can be send by email
	 * 
	 * @param ctx
	 *            - needed to access data directory
	 * @param speedtestEntries
	 *            - Array of all Speedtest Entries (history)
	 *            
	 */

	public static void startExport(Context ctx, SpeedtestEntry speedtestEntries[]) {
		try {
			/**
			 * Create a new file where the history is written to
			 */
			SimpleDateFormat df = new SimpleDateFormat("yyy-MM-dd HH_mm_ss");
			Date timestamp = new Date();
			String filename = "tm_speedtest_history " + df.format(timestamp) + ".txt";

			FileOutputStream stream = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
			PrintWriter pw = new PrintWriter(stream);

			/**
			 * Write out the actual date and time
			 */
			SimpleDateFormat df1 = new SimpleDateFormat("yyy-MM-dd");
			pw.print("Date: " + df1.format(timestamp));
			SimpleDateFormat df2 = new SimpleDateFormat("HH:mm:ss");
			pw.print("  ;Time: " + df2.format(timestamp) + "\n");

			SimpleDateFormat df3 = new SimpleDateFormat("yyy-MM-dd HH:mm:ss");
			pw.print("Date;" +
					"Downloadspeed [kbps];" +
					"Uploadspeed [kbps];" +
					"Ping [ms];" +
					"Website [ms];" +
					"Latitude;" +
					"Longitude;\n" );

			for ( int i=0; i < speedtestEntries.length; i++) {
				pw.print(df3.format(speedtestEntries[i].getTime()) + ";");
				pw.print(speedtestEntries[i].getSpeed() + ";");
				pw.print(speedtestEntries[i].getSpeedUpload() + ";");
				pw.print(getPingMin(speedtestEntries[i]) + ";");
				pw.print(speedtestEntries[i].getWebsiteTime() + ";");
				pw.print(speedtestEntries[i].getLatitude() + ";");
				pw.print(speedtestEntries[i].getLongitude() +";\n");
			}
			pw.println("");

			pw.println();
			pw.flush();
			stream.close();

			// mail container keys: 0 = title, 1 = summary, 2 = attachment
			SparseArray<String> mailContainer = new SparseArray<String>(3);
			mailContainer.put(1, "Summary of speedtest history");
			mailContainer.put(0, "Traffic Monitor - Speedtest History");
			mailContainer.put(2, filename);
			Utils.sendMail(mailContainer);

		} catch (FileNotFoundException e) {
			LOG.dd(TAG, "DumpTrace could not open logfile ");
		} catch (IOException e) {
			LOG.dd(TAG, "Command top could not issued");
		} catch (Exception e) {
			LOG.stackTrace(TAG, e, "Could not dump to logfile.");
		}
	}

	private static String getPingMin(SpeedtestEntry entry) {
		double combinedValue = entry.getMin();
		int httpPingMin = (int) (combinedValue / 100000.0);
		double pingMin = combinedValue - (httpPingMin * 100000);

		boolean usePingValue = true;
		if (pingMin == 0 || (httpPingMin > 0 && pingMin > httpPingMin)) {
			// if no pingMin is supported use ping region
			// assumption, pingmin has to be smaller than http ping
			usePingValue = false;
		}

		// If usePingValue is not taken, take the http ping value instead
		if (!usePingValue) {
			pingMin = httpPingMin;
		}
		return String.format(Locale.US, numberFormat, pingMin);
	}
}
